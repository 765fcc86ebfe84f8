/*
 * Shows an action card with a fixed title and, only in chats whose type is 2, a button that
 * reports taps to the MessageActionListener given at construction. The constructor looks up and
 * styles the views once. bind runs each time the holder is reused for a message and decides
 * whether the button is shown.
 */
package app.chat.audio;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.articles.ThemeUtils;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import sdk.ColorRes;
import sdk.StringRes;
import sdk.ViewIds;
import ui.UiUtils;

public class ActionFieldHolder extends MessageViewHolder {
    private LinearLayout container;
    private MessageActionListener actionListener;
    private TextView titleView, buttonLabel;
    private LinearLayout buttonContainer, iconContainer;

    public ActionFieldHolder(View itemView, boolean incoming, MessageActionListener messageActionListener) {
        super(itemView, incoming);

        actionListener = messageActionListener;

        container = itemView.findViewById(ViewIds.actionCardContainer);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));

        titleView = itemView.findViewById(ViewIds.actionCardTitle);
        titleView.setTypeface(UiUtils.getRegularFont());

        buttonContainer = itemView.findViewById(ViewIds.actionCardButtonLayout);
        iconContainer = itemView.findViewById(ViewIds.actionCardButtonBackground);
        // Tints the button background with the theme's action button color. SRC_ATOP keeps the
        // drawable's shape and transparency while replacing its color.
        iconContainer.getBackground().setColorFilter(ThemeUtils.getColor(buttonContainer.getContext(), ColorRes.actionButtonBackground), PorterDuff.Mode.SRC_ATOP);
        buttonLabel = itemView.findViewById(ViewIds.actionCardButtonText);
        buttonLabel.setTypeface(UiUtils.boldTypeface());
    }

    @Override
    public void bind(Chat chat, final ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);

        titleView.setText(StringRes.actionCardMessage);
        // A null chat counts as not type 2, so the button is hidden. The click listener is set
        // again on every bind, and a null actionListener makes taps do nothing.
        if (chat != null && chat.getChatType() == 2) {
            buttonContainer.setVisibility(View.VISIBLE);
            buttonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onActionClick();
                    }
                }
            });
        } else {
            buttonContainer.setVisibility(View.GONE);
        }
    }
}
