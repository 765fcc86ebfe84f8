/*
 * Shows a bot card with a title, an optional image, a slider that picks one option or a range of
 * options, and a submit button. The constructor finds and styles the views once. bind configures
 * the RangeSeekBar from the message's options and the sliderType given at construction, fills the
 * min and max labels, and keeps the value label in step with the slider through its range
 * listener. Submit reads the slider's current values and sends them, with a type and a value, to
 * the CardListener. Image taps go to the MessageActionListener.
 */
package app.chat.audio;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.zoho.livechat.android.ui.customviews.slider.RangeSeekBar;

import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.ChatUtils;
import app.articles.ThemeUtils;
import app.chat.adapter.MessageAdapter;
import listeners.CardListener;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import models.MessageContent;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.StringRes;
import sdk.ViewIds;
import images.ImageLoader;
import json.JsonUtils;
import ui.UiUtils;

public class RangeSliderFieldHolder extends MessageViewHolder {
    private LinearLayout container;
    private CardListener valueListener;
    private MessageActionListener actionListener;
    private ImageView iconView;
    private TextView titleView, valueView, minView, maxView;
    private RelativeLayout seekBarContainer;
    private RangeSeekBar seekBar;
    private LinearLayout sliderContainer, submitButton;
    private TextView submitLabel;
    /**
     * 20 selects single-value mode and any other value selects range mode. This choice drives the
     * seek bar mode, the value label and the submitted data.
     */
    private int sliderType;

    public RangeSliderFieldHolder(View itemView, boolean incoming, CardListener listener, int cardSliderType, MessageActionListener messageActionListener) {
        super(itemView, incoming);
        // The CardListener goes to the base holder and is kept here for the submit button.
        super.setListener(listener);
        valueListener = listener;
        sliderType = cardSliderType;
        actionListener = messageActionListener;

        container = itemView.findViewById(ViewIds.sliderCardContainer);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        // Clears any click listener on the card container.
        container.setOnClickListener(null);

        iconView = itemView.findViewById(ViewIds.cardImage);

        titleView = itemView.findViewById(ViewIds.cardTitle);
        titleView.setTypeface(UiUtils.getRegularFont());
        enableLinks(titleView);

        sliderContainer = itemView.findViewById(ViewIds.sliderOptionsLayout);
        submitButton = itemView.findViewById(ViewIds.cardButton);
        submitLabel = itemView.findViewById(ViewIds.cardButtonText);
        submitButton.getBackground().setColorFilter(ThemeUtils.getColor(submitButton.getContext(), ColorRes.cardButtonBackground), PorterDuff.Mode.SRC_ATOP);
        submitLabel.setTypeface(UiUtils.boldTypeface());
        // The submit label is set here rather than in bind because it does not depend on the
        // message.
        submitLabel.setText(StringRes.sliderSubmit);
        submitLabel.setTextColor(ThemeUtils.getAccentColor(submitLabel.getContext()));

        seekBar = itemView.findViewById(ViewIds.rangeSeekBar);
        seekBarContainer = itemView.findViewById(ViewIds.seekBarLayout);
        // ViewCompat.setBackground applies the rounded shape from createBackground on every
        // supported API level.
        ViewCompat.setBackground(seekBarContainer, createBackground());

        valueView = itemView.findViewById(ViewIds.sliderValueText);
        valueView.setTypeface(UiUtils.getRegularFont());

        minView = itemView.findViewById(ViewIds.sliderMinText);
        minView.setTypeface(UiUtils.getRegularFont());

        maxView = itemView.findViewById(ViewIds.sliderMaxText);
        maxView.setTypeface(UiUtils.getRegularFont());
    }

    /**
     * Single mode shows only the first value, while range mode joins them all, so [2, 5] reads 2 -
     * 5.
     */
    private void showValues(ArrayList<String> values) {
        if (sliderType == 20) {
            valueView.setText(values.get(0));
        } else {
            String valuesString = TextUtils.join(" - ", values);
            valueView.setText(valuesString);
        }
    }

    /**
     * Builds a 4 dp rounded rectangle in the seek bar background color, creating a new one for
     * each holder.
     */
    private GradientDrawable createBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(UiUtils.dpToPx(4));
        shape.setColor(ThemeUtils.getColor(itemView.getContext(), ColorRes.seekBarBackground));
        return shape;
    }

    @Override
    public void bind(Chat chat, final ChatMessage message, boolean showAtLeastOneOption) {
        super.bind(chat, message, showAtLeastOneOption);

        MessageAdapter.setMessageText(titleView, message.getMessage(), incoming);
        titleView.setMaxWidth(getMaxWidth()- UiUtils.dpToPx(28));

        MessageContent content = message.getContent();
        boolean itemVisible = false;

        // The image counts toward full width only when the content, its image and the URL are all
        // non-null.
        if (content != null && content.getImage() != null && content.getImage().getUrl() != null) {
            itemVisible = true;
            iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(iconView, content.getImage().getUrl(), 12);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // Reset on every bind so a recycled holder opens the image of its current message, even
        // while the image is hidden.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.openBotCardImage(message);
            }
        });

        if (showAtLeastOneOption) {
            itemVisible = true;

            sliderContainer.setVisibility(View.VISIBLE);

            int color = ThemeUtils.getColor(itemView.getContext(), ColorRes.sliderAccent);
            // The track and dot colors are derived from the accent color, and from white, by
            // ThemeUtils.withAlpha with levels 14 and 54.
            int lineColor = ThemeUtils.withAlpha(color, 14);
            int dotColor = ThemeUtils.withAlpha(color, 54);
            int dotColorLight = ThemeUtils.withAlpha(Color.WHITE, 54);

            // The options become the tick mark labels, and the first and last also fill the min
            // and max labels. At least one option is therefore needed when the slider shows.
            final ArrayList<String> values = content.getInputField().getOptions();

            if (sliderType == 20) {
                seekBar.setSeekBarMode(1);
                seekBar.setTickMarkTextArray(values.toArray(new String[values.size()]));
            } else {
                seekBar.setSeekBarMode(2);
                seekBar.setTickMarkTextArray(values.toArray(new String[values.size()]));
                seekBar.setRangeInterval(1f);
            }

            seekBar.setIndicatorShowMode(1);
            seekBar.setIndicatorBackgroundColor(color);
            seekBar.setProgressColor(lineColor, color);
            seekBar.setDotColor(dotColor);
            seekBar.setDotColorLight(dotColorLight);
            seekBar.setProgressHeight(UiUtils.dpToPx(4));

            seekBar.setThumbDrawable(ChatUtils.getTintedDrawable(seekBar.getContext(), DrawableRes.sliderThumb, color));

            // Reads the slider at tap time rather than using values captured at bind, so the
            // current thumb positions are sent.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> values = seekBar.getValues();
                    // Nothing is sent when the slider returns no values or no listener is set.
                    if (values.size() > 0 && valueListener != null) {
                        Hashtable<String, String> data = new Hashtable<>();
                        String valuesString;
                        if (sliderType == 20) {
                            data.put("type", "slider");
                            valuesString = values.get(0);
                            data.put("value", valuesString);
                        } else {
                            data.put("type", "range-slider");
                            valuesString = TextUtils.join(" - ", values);
                            // Range mode shows the joined text but sends the values as JSON
                            // through JsonUtils, while single mode sends the plain first value.
                            // For values 2 and 5 the text is 2 - 5 and the value is their JSON
                            // list.
                            data.put("value", JsonUtils.toJson(values));
                        }

                        valueListener.handleSendFailure(valuesString, data);
                    }
                }
            });

            minView.setText(values.get(0));
            maxView.setText(values.get(values.size() - 1));

            // Shows the slider's current values now; after that, the range listener refreshes the
            // label with each new set of values.
            showValues(seekBar.getValues());
            seekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangedListener() {
                @Override
                public void onRangeChanged(ArrayList<String> columns) {
                    showValues(columns);
                }
            });

        } else {
            sliderContainer.setVisibility(View.GONE);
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
}
