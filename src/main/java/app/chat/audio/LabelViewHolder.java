/*
 * Holds one list row whose label shows text formatted from a chat message's attachment, in the
 * regular font set once at construction.
 */
package app.chat.audio;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import models.Attachment;
import models.ChatMessage;
import sdk.ViewIds;
import ui.UiUtils;
import utils.MessageUtils;

public class LabelViewHolder extends RecyclerView.ViewHolder {

    public TextView labelView;

    public LabelViewHolder(View view) {
        super(view);
        labelView = view.findViewById(ViewIds.label);
        labelView.setTypeface(UiUtils.getRegularFont());
    }

    public void bindText(ChatMessage message) {
        // Cleared first so a recycled row never keeps old text; it stays empty without an
        // attachment or formatted text.
        labelView.setText(null);
        Attachment attachment = message.getAttachment();
        String formattedText;
        if (attachment != null) {
            formattedText = MessageUtils.MessageTextFormatter.format(labelView.getContext(), attachment);
            if (formattedText != null)
                labelView.setText(formattedText);
        }
    }

}
