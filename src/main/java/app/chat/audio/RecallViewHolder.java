/*
 * Binds a message as formatted text with a strike-through line. The strike flag is set once in the
 * constructor, and bind applies styleTextView and the text on top of it.
 */
package app.chat.audio;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import formatting.MessageFormatter;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import sdk.ViewIds;

/**
 * A recalled message: its text struck through.
 */
public class RecallViewHolder extends MessageViewHolder {
    private final TextView recallText;

    public RecallViewHolder(View view, boolean incoming, MessageActionListener listener) {
        super(view, incoming);
        recallText = view.findViewById(ViewIds.recallText);
        // OR-ing keeps the view's existing paint flags and adds the strike-through bit.
        recallText.setPaintFlags(recallText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Override
    public void bind(Chat chat, ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        styleTextView(recallText);
        recallText.setText(MessageFormatter.getInstance().toSpannable(message.getMessage()));
    }
}
