/*
 * Shows a message with text, an optional image and a flow of tappable option chips built from the
 * message content. The constructor styles the bubble once; bind sets the text, loads or hides the
 * image, rebuilds the options and chooses the bubble width. Tapping a chip hands a drop-down reply
 * with the chip's text to the card listener.
 */
package app.chat.audio;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.livechat.android.ui.customviews.FlowLayout;

import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.ThemeUtils;
import app.chat.adapter.MessageAdapter;
import ui.UiUtils;
import images.ImageLoader;
import models.Chat;
import models.ChatMessage;
import listeners.CardListener;
import listeners.MessageActionListener;
import sdk.ColorRes;
import sdk.LayoutRes;
import sdk.ViewIds;

public class DropDownMessageHolder extends MessageViewHolder implements View.OnClickListener {
    private ImageView dropDownImage;
    private LinearLayout bubbleLayout;
    private LinearLayout contentLayout;
    private TextView messageText;
    private FlowLayout optionsLayout;
    private CardListener optionListener;
    private MessageActionListener actionListener;

    /**
     * The card listener is given to the base class and also kept for option taps; the action
     * listener handles image taps.
     */
    public DropDownMessageHolder(View itemView, boolean incoming, CardListener listener, MessageActionListener listeners) {
        super(itemView, incoming);
        super.setListener(listener);
        this.optionListener = listener;
        this.actionListener = listeners;
        dropDownImage = itemView.findViewById(ViewIds.dropDownImage);
        bubbleLayout = itemView.findViewById(ViewIds.dropDownBubble);
        bubbleLayout.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getColor(bubbleLayout.getContext(), ColorRes.dropDownBackground), UiUtils.dpToPx(12.0f), 0, 0));
        contentLayout = itemView.findViewById(ViewIds.dropDownContent);
        messageText = itemView.findViewById(ViewIds.dropDownText);
        messageText.setTypeface(UiUtils.getRegularFont());
        enableLinks(messageText);
        optionsLayout = itemView.findViewById(ViewIds.dropDownOptions);
    }

    @Override
    public void bind(final Chat chat, final ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        MessageAdapter.setMessageText(messageText, message.getMessage(), incoming);
        // The text is capped at 28 dp less than the maximum bubble width.
        messageText.setMaxWidth(getMaxWidth() - UiUtils.dpToPx(28.0f));
        // Ends true only when there is neither an image URL nor any option; in that case the
        // bubble wraps its content instead of taking the full width.
        boolean onlyDropDown = false;
        if (message.getContent() != null && message.getContent().getBody() != null && message.getContent().getBody().getImageUrl() != null) {
            dropDownImage.setVisibility(LinearLayout.VISIBLE);
            ImageLoader.load(dropDownImage, message.getContent().getBody().getImageUrl(), 12);
        } else {
            dropDownImage.setVisibility(LinearLayout.GONE);
            onlyDropDown = true;
        }
        // Set on every bind, even when the image is hidden; actionListener must be non-null when
        // the image is tapped.
        dropDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.openBotCardImage(message);
            }
        });
        // Recycled holders still hold the option views of their previous message, so they are
        // cleared before new ones are added, also when this message has none.
        optionsLayout.removeAllViews();
        if (message.getContent() != null && message.getContent().getBody() != null) {
            ArrayList options = message.getContent().getBody().getOptions();
            if (options != null && options.size() > 0) {
                optionsLayout.setVisibility(LinearLayout.VISIBLE);
                for (int i = 0; i < options.size(); i++) {
                    // Each option is read as a Hashtable whose "text" entry becomes the chip
                    // label; any other element type throws ClassCastException.
                    Hashtable option = (Hashtable) options.get(i);
                    final String text = (String) option.get("text");
                    View optionView = createOptionView(text);
                    optionsLayout.addView(optionView);
                }
                // Options take the full bubble width, with or without a preview image
                onlyDropDown = false;
            }
        }
        if (onlyDropDown) {
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bubbleLayout.setLayoutParams(contentParams);
        } else {
            // In the full-width case the content layout's background is also tinted with the
            // drop-down color.
            contentLayout.getBackground().setColorFilter(ThemeUtils.getColor(contentLayout.getContext(), ColorRes.dropDownBackground), PorterDuff.Mode.SRC_ATOP);
            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(getMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            bubbleLayout.setLayoutParams(contentParams);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The chip is inflated without a parent, so its inner layout gets explicit wrap-content
     * FrameLayout params instead of params from a parent.
     */
    private View createOptionView(final String text) {
        View optionView = LayoutInflater.from(itemView.getContext()).inflate(LayoutRes.dropDownOption, null);
        FrameLayout.LayoutParams optionParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout optionLayout = optionView.findViewById(ViewIds.optionLayout);
        optionLayout.setLayoutParams(optionParams);
        optionLayout.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getColor(optionLayout.getContext(), ColorRes.optionBackground), UiUtils.dpToPx(20.0f), UiUtils.dpToPx(1.5f), ThemeUtils.getColor(optionLayout.getContext(), ColorRes.optionStroke)));
        RelativeLayout textLayout = optionView.findViewById(ViewIds.optionTextLayout);
        TextView optionText = optionView.findViewById(ViewIds.optionText);
        optionText.setTypeface(UiUtils.getRegularFont());
        optionText.setText(text);
        // Each chip captures its own text. A tap sends a map with type "drop-down" and that text
        // as value, together with the text, to optionListener.handleSendFailure.
        textLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Hashtable<String, String> replyContent = new Hashtable<>();
                replyContent.put("type", "drop-down");
                replyContent.put("value", text);
                optionListener.handleSendFailure(text, replyContent);
            }
        });
        return optionView;
    }
}
