/*
 * Binds a chat message that shows its text, an image thumbnail when the content has an image URL,
 * and a details button that appears only on the last message of a chat that exists and is not in
 * status 3 or 4. bind stores the message in a field that onClick reads later, so a button tap
 * depends on bind having run first. A thumbnail tap hands the message to the action listener. A
 * button tap passes the content's string form as "data" to a new AttachmentDetailFragment, which
 * is added over android.R.id.content on the back stack. Form results from that fragment go to the
 * card listener's handleSendFailure.
 */
package app.chat.audio;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.chat.adapter.MessageAdapter;
import app.chat.ui.AttachmentDetailFragment;
import images.ImageLoader;
import listeners.CardListener;
import listeners.FormResultListener;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import models.MessageContent;
import sdk.ColorRes;
import sdk.StringRes;
import sdk.ViewIds;
import ui.UiUtils;
import app.articles.ThemeUtils;

import java.util.Hashtable;

/**
 * Message with an optional thumbnail and, on the last message, a details button. The button opens
 * AttachmentDetailFragment and passes its form results on to the card listener.
 */
public class DetailedMessageHolder extends MessageViewHolder implements View.OnClickListener {

    private LinearLayout container, detailsLayout;
    private ImageView thumbnail, arrowIcon;
    private TextView messageText, detailsText;
    private CardListener conversationListener;
    /**
     * Message from the most recent bind call; onClick reads its content, so it must be set before
     * the button can be tapped.
     */
    private ChatMessage message;
    private MessageActionListener fileListener;

    public DetailedMessageHolder(View view, boolean incoming, CardListener listener, int type, MessageActionListener fileListener) {
        super(view, incoming);
        super.setListener(listener);
        this.conversationListener = listener;
        this.fileListener = fileListener;

        container = view.findViewById(ViewIds.detailsContainer);
        thumbnail = view.findViewById(ViewIds.detailsThumbnail);
        messageText = view.findViewById(ViewIds.detailsMessageText);
        messageText.setTypeface(UiUtils.getRegularFont());
        styleTextView(messageText);
        detailsLayout = view.findViewById(ViewIds.detailsButton);
        // SRC_ATOP keeps the shape of the button's background drawable and replaces its color with
        // the themed one.
        detailsLayout.getBackground().setColorFilter(ThemeUtils.getColor(detailsLayout.getContext(), ColorRes.detailsButtonColor), PorterDuff.Mode.SRC_ATOP);
        detailsText = view.findViewById(ViewIds.detailsButtonText);
        detailsText.setTypeface(UiUtils.getMediumTypeface());
        arrowIcon = view.findViewById(ViewIds.detailsArrowIcon);
        arrowIcon.setColorFilter(ThemeUtils.getIconColor(view.getContext()));
    }


    @Override
    public void bind(Chat chat, final ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);

        this.message = message;

        MessageAdapter.setMessageText(messageText, message.getMessage(), this.incoming);
        // Caps the text width at 28dp below the bubble's max width; for example, a 300px max at
        // density 2 leaves 300 - 56 = 244px.
        messageText.setMaxWidth(getMaxWidth() - UiUtils.dpToPx(28.0F));

        MessageContent c = message.getContent();
        boolean setContentWrap = false;
        boolean hasNoThumbnail = false;

        // A thumbnail needs content, an image and a URL; if any of them is missing, the thumbnail
        // is hidden and the message is flagged as having none, which later decides the container
        // width.
        if (c != null && c.getImage() != null && c.getImage().getUrl() != null) {
            thumbnail.setVisibility(View.VISIBLE);
            ImageLoader.load(thumbnail, c.getImage().getUrl(), 12);
        } else {
            hasNoThumbnail = true;
            thumbnail.setVisibility(View.GONE);
        }

        // The thumbnail listener is replaced on every bind, so when the holder is recycled a tap
        // reports the message now shown.
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fileListener.openBotCardImage(message);
            }
        });

        if (isLastMessage) {
            detailsLayout.setVisibility(View.VISIBLE);
            // The last message must carry content with a button, because c and getButton() are
            // used here without null checks.
            String detailText = c.getButton().getLabel();

            // A button without a label falls back to the default details string.
            if (detailText == null) {
                detailsText.setText(StringRes.detailsDefaultText);
            } else {
                detailsText.setText(detailText);
            }

            // With no chat, or a chat in status 3 or 4, the button is hidden and no listener is
            // attached in this bind.
            if (chat == null || chat.getStatus() == 4 || chat.getStatus() == 3) {
                detailsLayout.setVisibility(View.GONE);
            } else {
                detailsLayout.setOnClickListener(this);
            }
        } else {
            detailsLayout.setVisibility(View.GONE);
            // Only messages without details button and thumbnail shrink to their content
            setContentWrap = hasNoThumbnail;
        }

        // Example: a message that is not the last and has no image wraps to its text. A last
        // message, or one with a thumbnail, takes the full max width, even when the button was
        // hidden because of the chat status.
        if (setContentWrap) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(lp);
        } else
            container.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));

    }

    @Override
    public void onClick(View view) {
        // Only the details button registers this holder as its click listener, so the id check
        // skips any other view.
        if (view.getId() == detailsLayout.getId()) {
            String data = message.getContent().toString();
            // Assumes the view's context is an AppCompatActivity; any other context makes this
            // cast fail.
            FragmentManager fm = ((AppCompatActivity) detailsLayout.getContext()).getSupportFragmentManager();
            AttachmentDetailFragment attachmentDetailFragment = new AttachmentDetailFragment();

            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            attachmentDetailFragment.setArguments(bundle);

            fm.beginTransaction().add(android.R.id.content, attachmentDetailFragment).addToBackStack(AttachmentDetailFragment.class.getName()).commit();
            // The listener is attached after commit, which only schedules the transaction, so it
            // is in place before the fragment runs.
            attachmentDetailFragment.setFormResultListener(new FormResultListener() {
                @Override
                public void onResult(String formId, Hashtable data) {
                    if (conversationListener != null) {
                        // Results are dropped when no card listener was given, or when the form id
                        // or the data is null.
                        if (formId != null && data != null) {
                            conversationListener.handleSendFailure(formId, data);
                        }
                    }
                }
            });
        }
    }
}
