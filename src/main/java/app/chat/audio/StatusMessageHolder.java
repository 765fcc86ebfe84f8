/*
 * Shows a status line with a title and a tappable action, choosing the text and icon from the
 * attachment's status code and status message. The constructor sizes and themes the views once.
 * bind then picks the title from one of three sources and shows the action only when there is
 * neither a nonzero code nor a non-empty message.
 */
package app.chat.audio;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.articles.ChatUtils;
import app.articles.ThemeUtils;
import ui.UiUtils;
import models.Chat;
import models.ChatMessage;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.ViewIds;

public class StatusMessageHolder extends MessageViewHolder {
    private LinearLayout rootLayout;
    private LinearLayout statusAction;
    private TextView titleText;
    private TextView subtitleText;

    public StatusMessageHolder(View itemView, boolean incoming) {
        super(itemView, incoming);
        rootLayout = itemView.findViewById(ViewIds.statusRoot);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        statusAction = itemView.findViewById(ViewIds.statusAction);
        statusAction.getBackground().setColorFilter(ThemeUtils.getColor(statusAction.getContext(), ColorRes.statusActionColor), PorterDuff.Mode.SRC_ATOP);
        titleText = itemView.findViewById(ViewIds.statusTitle);
        titleText.setTypeface(UiUtils.getRegularFont());
        titleText.setMaxWidth(getMaxWidth()- UiUtils.dpToPx(28.0f));
        subtitleText = itemView.findViewById(ViewIds.statusSubtitle);
        subtitleText.setTypeface(UiUtils.getMediumTypeface());
    }

    @Override
    public void bind(final Chat chat, ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        Drawable drawable = null;
        // Without an attachment, the status stays 0 and the text stays null, which leads to the
        // default text with the action shown.
        int status = 0;
        String statusText = null;
        if (message.getAttachment() != null) {
            status = message.getAttachment().getStatusCode();
            statusText = message.getAttachment().getStatusMessage();
        }
        // The action opens message info for the chat; the handler is set even when the action ends
        // up hidden.
        statusAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatUtils.showMessageInfo(statusAction.getContext(),chat);
            }
        });
        // Codes 1, 2 and 3 each pick an icon; any other nonzero code leaves the drawable null,
        // which is still passed to showPreview.
        switch (status) {
            case 3:
                drawable = statusAction.getContext().getResources().getDrawable(DrawableRes.scheduledIcon);
                break;
            case 1:
                drawable = statusAction.getContext().getResources().getDrawable(DrawableRes.acceptedIcon);
                break;
            case 2:
                drawable = statusAction.getContext().getResources().getDrawable(DrawableRes.cancelledIcon);
                break;
        }
        if (status != 0) {
            titleText.setText(ChatUtils.getStatusText(statusAction.getContext(), status));
            showPreview(drawable);
            statusAction.setVisibility(View.GONE);
        } else if(statusText != null && statusText.length() > 0){
            // The status message only selects this case; the title itself comes from
            // ChatUtils.getMessageText for the chat.
            titleText.setText(ChatUtils.getMessageText(chat, titleText.getContext()));
            statusAction.setVisibility(View.GONE);
        } else{
            titleText.setText(ChatUtils.getDefaultStatusText(chat, titleText.getContext()));
            statusAction.setVisibility(View.VISIBLE);
        }
    }

}
