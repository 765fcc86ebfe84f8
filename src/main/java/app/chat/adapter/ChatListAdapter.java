/*
 * Shows a list of ArticleData rows through OptionViewHolder. Each update swaps in the whole list
 * and redraws every row, and two flags decide whether the first row is highlighted and whether the
 * last row carries a footer.
 */
package app.chat.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.chat.audio.OptionViewHolder;

import models.ArticleData;

import listeners.ChatListListener;

import sdk.LayoutRes;

public class ChatListAdapter extends RecyclerView.Adapter<OptionViewHolder> {

    private ArrayList<ArticleData> items;
    /**
     * Set by updateItemsHighlightFirst and cleared by updateItems; updateItemsShowFooter leaves it
     * as it was.
     */
    private boolean highlightFirst = false;
    /**
     * Set to true by updateItemsShowFooter, and no method here sets it back, so it stays true
     * through later updateItems calls.
     */
    private boolean showFooter = false;
    private ChatListListener listener;

    public ChatListAdapter(ArrayList<ArticleData> items, ChatListListener listener) {

        this.listener = listener;
        this.items = items;
    }

    public void updateItems(ArrayList<ArticleData> data) {

        this.items = data;
        this.highlightFirst = false;

        notifyDataSetChanged();
    }

    public void updateItemsHighlightFirst(ArrayList<ArticleData> data) {

        this.items = data;
        this.highlightFirst = true;

        notifyDataSetChanged();
    }

    public void updateItemsShowFooter(ArrayList<ArticleData> data) {

        this.items = data;
        this.showFooter = true;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty, so no row of it is ever bound.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {

        // Only row 0 can be highlighted, and only the last row shows the footer.
        holder.bind(items.get(position), highlightFirst && position == 0, showFooter && position == getItemCount() - 1);
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Every holder gets the listener that was given to the constructor.
        return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.option_item, parent, false), listener);
    }
}
