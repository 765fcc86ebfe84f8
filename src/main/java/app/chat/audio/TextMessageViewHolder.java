/*
 * Binds a plain text chat message. In the normal state it turns the message into styled, linkified
 * text with a footer, and it routes long clicks through handleLongClick to the
 * MessageActionListener given at construction. When the base holder reports the expanded state,
 * the text is hidden and a sized divider is shown instead. The incoming flag inherited from
 * MessageViewHolder picks the text style and decides whether the extra row can appear.
 */
package app.chat.audio;

import android.graphics.PorterDuff;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.adapter.MessageAdapter;
import formatting.MessageFormatter;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import sdk.ColorRes;
import sdk.StyleRes;
import sdk.ViewIds;
import ui.UiUtils;
import app.articles.ChatUtils;
import app.articles.ThemeUtils;

public class TextMessageViewHolder extends MessageViewHolder {
    private TextView messageText;
    private View divider;
    private LinearLayout extraRow;
    private ImageView arrowIcon;
    private MessageActionListener actionListener;

    public TextMessageViewHolder(View mainView, boolean incoming, MessageActionListener actionListener) {
        super(mainView, incoming);
        this.actionListener = actionListener;
        messageText = mainView.findViewById(ViewIds.messageText);
        messageText.setTypeface(UiUtils.getRegularFont());
        enableLinks(messageText);
        divider = mainView.findViewById(ViewIds.messageDivider);
        extraRow = mainView.findViewById(ViewIds.messageExtraRow);
        arrowIcon = mainView.findViewById(ViewIds.messageArrowIcon);
    }

    @Override
    public void bind(Chat chat, final ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        // Each branch sets the visibility of the text, divider and extra row, so a recycled holder
        // never keeps the previous message's layout.
        if (!super.isExpanded()) {
            messageText.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            extraRow.setVisibility(View.GONE);
            String text = ChatUtils.decodeText(message.getMessage());
            if(incoming) {
                // setTextAppearance can replace the typeface, so the regular font is set again
                // just after.
                messageText.setTextAppearance(messageText.getContext(), StyleRes.incomingMessageText);
            } else {
                messageText.setTextAppearance(messageText.getContext(), StyleRes.outgoingMessageText);
            }
            messageText.setTypeface(UiUtils.getRegularFont());

            if (text != null) {
                SpannableStringBuilder spannable = new SpannableStringBuilder(MessageFormatter.getInstance().toSpannable(text));
                // appendFooter returns the builder that is used from here on, so the footer
                // becomes part of the text that is set and linkified.
                spannable = MessageAdapter.appendFooter(messageText.getContext(), incoming, spannable);
                // The extra row appears only for incoming messages whose content has a reference.
                // The text then switches to the secondary colour, overriding the one from the text
                // appearance.
                if(incoming && message.getContent() != null && message.getContent().getReference() != null) {
                    extraRow.setVisibility(View.VISIBLE);
                    messageText.setTextColor(ThemeUtils.getColor(messageText.getContext(), android.R.attr.textColorSecondary));
                    arrowIcon.setColorFilter(ThemeUtils.getColor(arrowIcon.getContext(), ColorRes.arrowTint), PorterDuff.Mode.SRC_ATOP);
                }
                int linkColor = MessageAdapter.getLinkColor(messageText.getContext(), incoming);
                // Re-installed on each bind so a long press reports this message, not one bound
                // earlier.
                messageText.setOnLongClickListener((v) -> {
                    return handleLongClick(message, v);
                });
                messageText.setText(spannable);
                // Linkify scans the text already in the view, so it must run after setText. The
                // link colour is applied afterwards to the spans it adds.
                Linkify.addLinks(messageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                messageText.setLinkTextColor(linkColor);
                // Caps the text width at the holder maximum less 28 dp, the same reduction used
                // for the divider below.
                messageText.setMaxWidth(getMaxWidth() - UiUtils.dpToPx(28));
            } else {
                // With no text, both the old text and the long-click handler are cleared so
                // neither stays from a previous message.
                messageText.setText(null);
                messageText.setOnLongClickListener(null);
            }
        } else {
            messageText.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
            extraRow.setVisibility(View.GONE);
            // For example, with a maximum width of 600 px and a density of 2, the divider is 600 −
            // 56 = 544 px wide and 4 px tall, with 20 px margins above and below.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getMaxWidth() - UiUtils.dpToPx(28), UiUtils.dpToPx(2));
            params.setMargins(0, UiUtils.dpToPx(10), 0, UiUtils.dpToPx(10));
            divider.setLayoutParams(params);
        }
    }

    /**
     * Always returns true, so the long press is consumed. The adapter position is passed as
     * reported and can be RecyclerView.NO_POSITION if the holder is no longer bound.
     */
    private boolean handleLongClick(ChatMessage message, View v) {
        if (actionListener != null) {
            actionListener.onMessageLongClick(message, getAdapterPosition());
        }
        return true;
    }
}
