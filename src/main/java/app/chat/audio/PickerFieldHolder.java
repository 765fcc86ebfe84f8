/*
 * Shows a bot card with a title, an optional image and a picker button that opens a selection
 * screen. bind fills the views for a message and remembers it in boundItem. The holder itself is
 * the button's click listener: onClick waits 200 ms, then adds a SlotFragment over the window
 * content with the message content as its argument. The value chosen in that fragment goes to the
 * CardListener passed to the constructor, and image taps go to the MessageActionListener.
 */
package app.chat.audio;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Hashtable;

import app.articles.ThemeUtils;
import app.chat.adapter.MessageAdapter;
import listeners.CardListener;
import listeners.MessageActionListener;
import app.chat.listener.SelectionListener;
import models.Chat;
import models.ChatMessage;
import models.MessageContent;
import app.chat.ui.SlotFragment;
import sdk.ColorRes;
import sdk.StringRes;
import sdk.ViewIds;
import images.ImageLoader;
import ui.UiUtils;

public class PickerFieldHolder extends MessageViewHolder implements View.OnClickListener {
    private LinearLayout container;
    private CardListener valueListener;
    private MessageActionListener actionListener;
    private ImageView iconView;
    private TextView titleView, valueView;
    private LinearLayout pickerButton;
    private int type;
    /**
     * Message from the latest bind, read by onClick, because the holder-level listener has no
     * other link to the message.
     */
    private ChatMessage boundItem;

    public PickerFieldHolder(View itemView, boolean incoming, CardListener listener, int cardPickerType, MessageActionListener messageActionListener) {
        super(itemView, incoming);
        // The same CardListener is handed to the base holder and also kept here for the fragment
        // callback.
        super.setListener(listener);

        valueListener = listener;
        type = cardPickerType;
        actionListener = messageActionListener;

        container = itemView.findViewById(ViewIds.pickerCardContainer);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));

        iconView = itemView.findViewById(ViewIds.cardImage);

        titleView = itemView.findViewById(ViewIds.cardTitle);
        titleView.setTypeface(UiUtils.getRegularFont());
        enableLinks(titleView);

        pickerButton = itemView.findViewById(ViewIds.cardButton);
        pickerButton.getBackground().setColorFilter(ThemeUtils.getColor(pickerButton.getContext(), ColorRes.cardButtonBackground), PorterDuff.Mode.SRC_ATOP);
        valueView = itemView.findViewById(ViewIds.cardButtonText);
        valueView.setTypeface(UiUtils.boldTypeface());
    }

    @Override
    public void bind(Chat chat, final ChatMessage message, boolean showAtLeastOneOption) {
        super.bind(chat, message, showAtLeastOneOption);

        // Stored before the button gets its listener, so a tap always sees the message of this
        // bind.
        boundItem = message;

        MessageAdapter.setMessageText(titleView, message.getMessage(), incoming);
        titleView.setMaxWidth(getMaxWidth() - UiUtils.dpToPx(28));

        MessageContent content = message.getContent();

        boolean itemVisible = false;

        // The image shows only when the content, its image and the image URL are all non-null.
        // Otherwise it is hidden and does not count toward full width.
        if (content != null && content.getImage() != null && content.getImage().getUrl() != null) {
            itemVisible = true;
            iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(iconView, content.getImage().getUrl(), 12);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // Set on every bind, even when the image is hidden, so a recycled holder opens the image
        // of its current message.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.openBotCardImage(message);
            }
        });

        if (showAtLeastOneOption) {
            itemVisible = true;
            pickerButton.setVisibility(View.VISIBLE);

            // When the picker is shown, the content and its input field must be present. A missing
            // placeholder falls back to the default picker text.
            String defaultValue = content.getInputField().getPlaceholder();
            if (defaultValue == null) {
                valueView.setText(StringRes.pickerPlaceholder);
            } else {
                valueView.setText(defaultValue);
            }

            // The holder is the listener, so the tap is resolved through boundItem rather than
            // through a captured message.
            pickerButton.setOnClickListener(this);

        } else {
            pickerButton.setVisibility(View.GONE);
        }

        // Without an image or options the card wraps its content, otherwise it takes the full width
        if (!itemVisible) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the picker button is handled; other views using this listener are ignored.
        if (v.getId() == pickerButton.getId()) {
            // Runs 200 ms after the tap for the message bound at the tap, even if the holder is
            // rebound within that time.
            final ChatMessage tappedItem = boundItem;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The whole message content, as its toString text, becomes the fragment's data
                    // argument.
                    String defaultValues = tappedItem.getContent().toString();
                    // The button's context is cast to AppCompatActivity, so the holder must be
                    // inflated inside such an activity.
                    FragmentManager manager = ((AppCompatActivity) pickerButton.getContext()).getSupportFragmentManager();
                    SlotFragment slotFragment = new SlotFragment();
                    slotFragment.setCallback(new SelectionListener() {
                        @Override
                        public void onSelected(String selectedValue, Hashtable data) {
                            if (valueListener != null) {
                                // The selected value and its data go to the CardListener. When no
                                // listener is set, the choice is dropped.
                                valueListener.handleSendFailure(selectedValue, data);
                            }
                        }
                    });
                    Bundle data = new Bundle();
                    data.putString("data", defaultValues);
                    slotFragment.setArguments(data);
                    // Added over android.R.id.content, the whole window content, and put on the
                    // back stack so Back removes it. Each tap adds a new fragment. State loss is
                    // allowed, as the screen may have been left within the delay.
                    manager.beginTransaction().add(android.R.id.content, slotFragment).addToBackStack(null).commitAllowingStateLoss();
                }
            }, 200);
        }
    }
}
