/*
 * Renders a bot message bubble with an optional image and, on the latest message, thumbs-up and
 * thumbs-down buttons. bind records the message in formState, shows or hides the image and
 * feedback row, and sizes the bubble the same way the email card does. A tap on either button
 * writes a "like" entry into that message's metadata and saves the message through the chat
 * database. It then passes an emoji-style token and the same data to the card listener. Until bind
 * has run, formState is null, so a tap skips the save.
 */
package app.chat.audio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Hashtable;

import app.articles.ChatUtils;
import app.articles.ThemeUtils;
import app.chat.adapter.MessageAdapter;
import ui.UiUtils;
import com.zoho.livechat.android.provider.ChatDatabase;
import images.ImageLoader;
import models.Chat;
import models.ChatMessage;
import models.MessageContent;
import listeners.CardListener;
import listeners.MessageActionListener;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.ViewIds;

public class ReactionFeedbackHolder extends MessageViewHolder implements View.OnClickListener {
    private LinearLayout rootLayout;
    private CardListener submitListener;
    private MessageActionListener clickListener;
    private ImageView iconView;
    private TextView titleView;
    private LinearLayout likeContainer, thumbsUpContainer, thumbsDownContainer;
    private ImageView thumbsUpIcon, thumbsDownIcon;
    private TextView thumbsUpCount, thumbsDownCount;
    /**
     * Holds the message from the most recent bind. onClick writes the reaction into it, so a
     * recycled holder must be rebound to point at the message it now shows.
     */
    private ChatMessage formState;

    public ReactionFeedbackHolder(View itemView, boolean incoming, CardListener submitListener, MessageActionListener clickListener) {
        super(itemView, incoming);
        super.setListener(submitListener);
        this.submitListener = submitListener;
        this.clickListener = clickListener;
        rootLayout = itemView.findViewById(ViewIds.feedbackCardLayout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(layoutParams);
        iconView = itemView.findViewById(ViewIds.messageImage);
        titleView = itemView.findViewById(ViewIds.messageText);
        titleView.setTypeface(UiUtils.getRegularFont());
        enableLinks(titleView);
        likeContainer = itemView.findViewById(ViewIds.feedbackLayout);
        thumbsUpContainer = itemView.findViewById(ViewIds.thumbsUpLayout);
        thumbsDownContainer = itemView.findViewById(ViewIds.thumbsDownLayout);
        thumbsUpIcon = itemView.findViewById(ViewIds.thumbsUpIcon);
        thumbsDownIcon = itemView.findViewById(ViewIds.thumbsDownIcon);
        thumbsUpIcon.setImageDrawable(ChatUtils.getTintedDrawable(thumbsUpIcon.getContext(), DrawableRes.likeIcon, ThemeUtils.getColor(thumbsUpIcon.getContext(), ColorRes.feedbackIconColor)));
        thumbsDownIcon.setImageDrawable(ChatUtils.getTintedDrawable(thumbsDownIcon.getContext(), DrawableRes.dislikeIcon, ThemeUtils.getColor(thumbsDownIcon.getContext(), ColorRes.feedbackIconColor)));
        thumbsUpCount = itemView.findViewById(ViewIds.thumbsUpText);
        thumbsUpCount.setTypeface(UiUtils.getRegularFont());
        thumbsDownCount = itemView.findViewById(ViewIds.thumbsDownText);
        thumbsDownCount.setTypeface(UiUtils.getRegularFont());
    }

    @Override
    public void bind(Chat chat, ChatMessage message, boolean isLatest) {
        super.bind(chat, message, isLatest);
        // Wraps the bubble when neither the image nor the feedback row is shown
        boolean empty = true;
        formState = message;
        MessageAdapter.setMessageText(titleView, message.getMessage(), incoming);
        // Uses the same 28 dp allowance as the email card: the text width is the max width minus
        // dpToPx(28).
        titleView.setMaxWidth(getMaxWidth() - UiUtils.dpToPx(2 * (8 + 6)));
        MessageContent content = message.getContent();
        if (content != null && content.getImage() != null && content.getImage().getUrl() != null) {
            iconView.setVisibility(View.VISIBLE);
            empty = false;
            ImageLoader.load(iconView, content.getImage().getUrl(), 12);
        } else {
            iconView.setVisibility(View.GONE);
        }
        // The buttons are live only on the latest message. On older messages the row is hidden, so
        // listeners left from an earlier binding cannot be tapped.
        if (isLatest) {
            thumbsUpContainer.setOnClickListener(this);
            thumbsDownContainer.setOnClickListener(this);
            likeContainer.setVisibility(View.VISIBLE);
            empty = false;
        } else {
            likeContainer.setVisibility(View.GONE);
        }
        // With neither the image nor the feedback row shown, the layout wraps to the text instead
        // of taking the full maximum width.
        if (empty) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rootLayout.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            rootLayout.setLayoutParams(layoutParams);
        }
        // Set again on each bind so a tap opens the image of the current message, not one from an
        // earlier binding.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.openBotCardImage(message);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // With no submit listener, a tap does nothing, not even the database update.
        if (submitListener != null) {
            String submittedValue = null;
            Hashtable<String, String> data = new Hashtable<>();
            data.put("type", "like");

            // Matches by view id, so the two containers need distinct ids. A tap from any other
            // view leaves submittedValue null and data holding only the type.
            if (view.getId() == thumbsUpContainer.getId()) {
                // Stored as the string "true" or "false" produced by Boolean.toString.
                data.put("value", Boolean.TRUE.toString());
                submittedValue = ":thumbsup:";
            } else if (view.getId() == thumbsDownContainer.getId()) {
                data.put("value", Boolean.FALSE.toString());
                submittedValue = ":thumbsdown:";
            }
            // Saves the reaction on the message before notifying the listener, so the stored copy
            // already reflects the choice when the listener runs.
            if (formState != null) {
                formState.updateMetadata(data);
                ChatDatabase.INSTANCE.updateMessage(itemView.getContext().getContentResolver(), formState);
            }
            submitListener.handleSendFailure(submittedValue, data);

        }
    }

}
