/*
 * Inflates the chat details layout and, when the "chid" argument names a chat that
 * ChatUtils.getChat finds, writes that chat's topic, attender name and conversation id into three
 * text views.
 */
package app.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.articles.ChatUtils;
import models.Chat;
import sdk.R;

/**
 * Details of one chat (argument "chid"): its title, the agent attending it and its conversation id.
 */
public class ChatDetailsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_details, container, false);
        // Without arguments, or when no stored chat matches the id, chat stays null and the layout
        // is returned with its text views left as inflated.
        Chat chat = getArguments() != null ? ChatUtils.getChat(getArguments().getString("chid")) : null;
        if (chat != null) {
            ((TextView) view.findViewById(R.id.details_title)).setText(chat.getTopic());
            ((TextView) view.findViewById(R.id.details_attender)).setText(chat.getAttenderName());
            ((TextView) view.findViewById(R.id.details_conversation)).setText(chat.getConversationId());
        }
        return view;
    }
}
