/*
 * Lists the chats held by the chat content provider in a RecyclerView, ordered by last message
 * time, latest first. Each onResume runs a fresh query, builds a new list and swaps it into the
 * chats field before notifying the adapter. The inner adapter reads that field directly, so every
 * bind uses the latest list. A tap starts ChatActivity with the chat's id and conversation id as
 * the "chid" and "convID" extras.
 */
package app.chat.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.provider.DbContract;
import com.zoho.livechat.android.ui.activities.ChatActivity;

import java.util.ArrayList;

import models.Chat;
import sdk.LayoutRes;
import sdk.ViewIds;

/**
 * The conversations tab: the chats stored in the chat database, newest first. A tap opens the chat
 * screen for that chat.
 */
public class ConversationsFragment extends Fragment {

    /**
     * Replaced as a whole by onResume, never edited in place; it starts empty, so the list shows
     * no rows until the first resume.
     */
    private ArrayList<Chat> chats = new ArrayList<>();
    private ConversationAdapter adapter = new ConversationAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView listView = (RecyclerView) inflater.inflate(LayoutRes.fragment_list, container, false);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every return, so chats started or ended meanwhile show.
        ArrayList<Chat> stored = new ArrayList<>();
        // A null projection asks for every column; the sort order puts the chat with the latest
        // last-message time at position 0.
        Cursor cursor = getContext().getContentResolver().query(DbContract.ChatsTable.CONTENT_URI, null, null, null,
                DbContract.ChatsTable.LASTMSGTIME + " DESC");
        // A null cursor leaves stored empty, so the shown list is cleared instead of keeping the
        // old rows.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    stored.add(new Chat(cursor));
                }
            } finally {
                // Closing in finally releases the cursor even when building a Chat from a row
                // throws.
                cursor.close();
            }
        }
        chats = stored;
        // A full refresh is needed because the whole list object was swapped, not individual rows.
        adapter.notifyDataSetChanged();
    }

    class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationHolder> {

        @Override
        public ConversationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ConversationHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_conversation, parent, false));
        }

        @Override
        public void onBindViewHolder(ConversationHolder holder, int position) {
            final Chat chat = chats.get(position);
            holder.titleView.setText(chat.getQuestion());
            // A chat whose last message is still its question shows it once.
            holder.messageView.setText(chat.getLastMessage());
            // TextUtils.equals counts two nulls as equal, so a chat with neither a question nor a
            // last message also hides the second line.
            holder.messageView.setVisibility(TextUtils.equals(chat.getLastMessage(), chat.getQuestion()) ? View.GONE : View.VISIBLE);
            // Set on every bind because holders are recycled; the captured chat is the one for
            // this position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), ChatActivity.class);
                    intent.putExtra("chid", chat.getChatId());
                    intent.putExtra("convID", chat.getConversationId());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }

        class ConversationHolder extends RecyclerView.ViewHolder {
            TextView titleView, messageView;

            ConversationHolder(View view) {
                super(view);
                titleView = view.findViewById(ViewIds.primary_text);
                messageView = view.findViewById(ViewIds.secondary_text);
            }
        }
    }
}
