package app.chat.audio;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import sdk.StringRes;
import sdk.ViewIds;

/**
 * A deleted message: a dimmed, italic note in place of the text.
 */
public class DeletedViewHolder extends MessageViewHolder {
    private final TextView deletedText;

    public DeletedViewHolder(View view, boolean incoming, MessageActionListener listener) {
        super(view, incoming);
        deletedText = view.findViewById(ViewIds.deletedText);
    }

    @Override
    public void bind(Chat chat, ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        styleTextView(deletedText);
        deletedText.setText(StringRes.message_deleted);
        deletedText.setTypeface(deletedText.getTypeface(), Typeface.ITALIC);
        deletedText.setAlpha(0.6f);
    }

    /**
     * Called when the row is recycled: undoes the dimming, so the view comes back plain.
     */
    public void restoreState() {
        deletedText.setAlpha(1f);
        deletedText.setTypeface(Typeface.create(deletedText.getTypeface(), Typeface.NORMAL));
    }
}
