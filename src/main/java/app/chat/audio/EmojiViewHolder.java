/*
 * Binds a message by running its text through the shared MessageFormatter and setting the
 * resulting spannable on a single text view. Unlike the recalled row, it applies no text styling
 * during bind.
 */
package app.chat.audio;

import android.view.View;
import android.widget.TextView;

import formatting.MessageFormatter;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import sdk.ViewIds;

/**
 * A message made only of emoji, drawn large without a text bubble.
 */
public class EmojiViewHolder extends MessageViewHolder {
    private final TextView emojiText;

    public EmojiViewHolder(View view, boolean incoming, MessageActionListener listener) {
        super(view, incoming);
        emojiText = view.findViewById(ViewIds.emojiText);
    }

    @Override
    public void bind(Chat chat, ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        emojiText.setText(MessageFormatter.getInstance().toSpannable(message.getMessage()));
    }
}
