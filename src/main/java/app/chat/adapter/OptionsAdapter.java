/*
 * Holds the attachment options in an internal list that grows only through addItem, which
 * announces each insertion so the RecyclerView adds the new row. Each bound row shows the option's
 * icon resource and title. Its click handler forwards the row's current adapter position to the
 * listener set with setOnOptionClickListener, and getItem maps that position back to the option.
 */
package app.chat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import models.AttachmentOption;
import sdk.R;

/**
 * Rows of the attachment menu, one per option (icon and title). A tap reports the row's position.
 */
public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionHolder> {

    public interface OnOptionClickListener {
        void onOptionClick(int position);
    }

    private final ArrayList<AttachmentOption> items = new ArrayList<>();
    /**
     * Null until set; while it is null, clicks are ignored.
     */
    private OnOptionClickListener listener;

    public void addItem(AttachmentOption item) {
        items.add(item);
        // The new item is always last, so its position is size - 1; for example, the third add
        // notifies position 2.
        notifyItemInserted(items.size() - 1);
    }

    public AttachmentOption getItem(int position) {
        return items.get(position);
    }

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public OptionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OptionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.attach_option_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OptionHolder holder, int position) {
        AttachmentOption item = items.get(position);
        holder.icon.setImageResource(item.getIconRes());
        holder.title.setText(item.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, since rows can
                // move after binding. NO_POSITION means the holder no longer maps to a row, so the
                // click is dropped.
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onOptionClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class OptionHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        OptionHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.attach_option_icon);
            title = itemView.findViewById(R.id.attach_option_title);
        }
    }
}
