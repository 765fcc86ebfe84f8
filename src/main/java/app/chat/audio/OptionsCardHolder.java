/*
 * Renders a bot message as a card with an optional image or video thumbnail, a title and a set of
 * tappable option chips, then reports the user's choice to a CardListener. bind resets per-message
 * state, lays out the media and builds one chip per option through createOptionView. With view
 * type 9 a chip tap sends its value at once; otherwise taps toggle entries in selectedItems
 * (options given as maps) or selectedValues (plain strings), and the submit bar, enabled only
 * while something is selected, sends them through onClick. Selection state lives in the holder and
 * is shared by all chips of the bound message.
 */
package app.chat.audio;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.zoho.livechat.android.ui.customviews.FlowLayout;

import java.util.ArrayList;
import java.util.Hashtable;

import models.Chat;
import models.ChatMessage;
import models.MessageContent;
import app.chat.adapter.MessageAdapter;
import listeners.CardListener;
import listeners.MessageActionListener;
import images.ImageLoader;
import json.JsonUtils;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.StringRes;
import sdk.ViewIds;
import ui.UiUtils;
import app.articles.ChatUtils;
import app.articles.ThemeUtils;

public class OptionsCardHolder extends MessageViewHolder implements View.OnClickListener {

    private ImageView thumbnail;
    private LinearLayout container;
    private TextView titleView;
    private FlowLayout optionsLayout;
    private final RelativeLayout videoContainer, playArea;
    private ImageView playIcon;
    private MessageActionListener actionCallback;
    private CardListener cardListener;
    /**
     * Compared with 9 (chips send on tap) and 13 (submit bar shown); any other value still toggles
     * selections but shows no submit bar.
     */
    private int viewType;
    private LinearLayout submitBar;
    private TextView submitView;
    /**
     * Texts picked from plain-string options; onClick sends these when no option of the message
     * was a map.
     */
    private ArrayList<String> selectedValues = new ArrayList<>();
    /**
     * Picks from map options, each entry holding the option's "id" and "text"; sent as JSON on
     * submit.
     */
    private ArrayList<Hashtable<String, String>> selectedItems = new ArrayList<>();
    /**
     * Set in bind when any option is a map; makes onClick send selectedItems instead of
     * selectedValues.
     */
    private boolean multiSelect = false;

    /**
     * Keeps the same CardListener both in the base class and here, and styles the fixed views once
     * so bind only has to fill them per message.
     */
    public OptionsCardHolder(View view, boolean incoming, CardListener bottomListener, int viewType, MessageActionListener messageActionListener) {
        super(view, incoming);
        super.setListener(bottomListener);
        this.cardListener = bottomListener;
        this.viewType = viewType;
        this.actionCallback = messageActionListener;
        this.container = view.findViewById(ViewIds.container);
        this.container.setOnClickListener(null);
        this.thumbnail = view.findViewById(ViewIds.thumbnail);
        this.titleView = view.findViewById(ViewIds.title);
        titleView.setTypeface(UiUtils.getRegularFont());
        enableLinks(titleView);
        optionsLayout = view.findViewById(ViewIds.options);
        videoContainer = view.findViewById(ViewIds.videoContainer);
        playArea = view.findViewById(ViewIds.playArea);
        playIcon = view.findViewById(ViewIds.playIcon);
        submitBar = view.findViewById(ViewIds.submitBar);
        // Tints the submit bar's background drawable with the theme colour, keeping the drawable's
        // shape while replacing its colour.
        submitBar.getBackground().setColorFilter(ThemeUtils.getColor(submitBar.getContext(), ColorRes.submitBarBackground), PorterDuff.Mode.SRC_ATOP);
        submitView = view.findViewById(ViewIds.submitText);
        submitView.setTypeface(UiUtils.getMediumTypeface());
    }

    /**
     * Builds one chip nested as RelativeLayout, then a flat transparent 16dp-radius card, then a
     * styled LinearLayout holding the label; count is the selection limit, where 0 means no limit.
     * The tap listener captures this chip's own card and label so only the tapped chip changes
     * colour, while the selection lists it edits are shared by every chip.
     */
    private View createOptionView(String text, String id, int count) {

        RelativeLayout parentLayout = new RelativeLayout(optionsLayout.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parentLayout.setLayoutParams(params);

        CardView optionView = new CardView(optionsLayout.getContext());
        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        optionView.setLayoutParams(cardParams);
        optionView.setRadius(UiUtils.dpToPx(16));
        optionView.setCardElevation(0);
        optionView.setCardBackgroundColor(Color.TRANSPARENT);

        LinearLayout wd_card = new LinearLayout(optionsLayout.getContext());
        FrameLayout.LayoutParams chipParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wd_card.setLayoutParams(chipParams);
        ChatUtils.styleOptionCard(wd_card);
        wd_card.setMinimumWidth(UiUtils.dpToPx(42));
        wd_card.setGravity(Gravity.CENTER_HORIZONTAL);

        // View type 9 uses its own chip colours; all other types start in the unselected colours
        // that toggling later restores.
        if (this.viewType == 9) {
            wd_card.setBackgroundColor(ThemeUtils.getColor(wd_card.getContext(), ColorRes.singleSelectOptionBackground));
        } else {
            wd_card.setBackgroundColor(ThemeUtils.getColor(wd_card.getContext(), ColorRes.optionBackground));
        }

        wd_card.setClickable(true);

        TextView wd_option = new TextView(optionsLayout.getContext());
        wd_option.setTypeface(UiUtils.getRegularFont());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(
                UiUtils.dpToPx(12),
                UiUtils.dpToPx(8),
                UiUtils.dpToPx(12),
                UiUtils.dpToPx(8)
        );
        wd_option.setLayoutParams(textParams);
        wd_option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        if (this.viewType == 9) {
            wd_option.setTextColor(ThemeUtils.getColor(wd_option.getContext(), ColorRes.singleSelectOptionText));
        } else {
            wd_option.setTextColor(ThemeUtils.getColor(wd_option.getContext(), ColorRes.optionText));
        }
        wd_option.setText(text);
        wd_option.setTypeface(UiUtils.getRegularFont());
        wd_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Single-select: the tap is reported straight away with type "select", the text as
                // value and the id when known; nothing is stored and the chip is not recoloured.
                if (OptionsCardHolder.this.viewType == 9) {
                    if (cardListener != null) {
                        Hashtable<String, String> itemList = new Hashtable<>();
                        itemList.put("type", "select");
                        itemList.put("value", text);
                        if (id != null)
                            itemList.put("id", id);
                        cardListener.handleSendFailure(text, itemList);
                    }
                } else {
                    // Map options have an id and go into selectedItems; plain strings (id null) go
                    // into selectedValues.
                    if (id != null) {
                        boolean isAdded = true;
                        // Matching is by text, ignoring case, so tapping a chip already selected
                        // removes that entry, restores the unselected colours and stops the scan.
                        for (int i = 0; i < selectedItems.size(); i++) {
                            Hashtable<String, String> currentHashtable = selectedItems.get(i);
                            if (currentHashtable != null && text.equalsIgnoreCase(ChatUtils.asText(currentHashtable.get("text")))) {
                                isAdded = false;
                                selectedItems.remove(i);
                                wd_card.setBackgroundColor(ThemeUtils.getColor(wd_card.getContext(), ColorRes.optionBackground));
                                wd_option.setTextColor(ThemeUtils.getColor(wd_option.getContext(), ColorRes.optionText));
                                break;
                            }
                        }
                        if (isAdded) {
                            // Example: with a limit of 3 and 3 items already picked, a fourth tap
                            // only shows a toast and selects nothing.
                            if (count != 0 && selectedItems.size() == count) {
                                Toast.makeText(optionView.getContext(), StringRes.selectionLimitReached, Toast.LENGTH_SHORT).show();
                            } else {
                                Hashtable<String, String> itemList = new Hashtable<>();
                                itemList.put("id", id);
                                itemList.put("text", text);
                                selectedItems.add(itemList);
                                wd_card.setBackgroundColor(ThemeUtils.getColor(wd_card.getContext(), ColorRes.selectedOptionBackground));
                                wd_option.setTextColor(ThemeUtils.getColor(wd_option.getContext(), ColorRes.selectedOptionText));
                            }
                        }
                        // The submit bar looks dimmed (alpha 0.38) and has no click listener while
                        // nothing is selected, so an empty selection cannot be sent from it.
                        if (selectedItems.isEmpty()) {
                            submitView.setAlpha(0.38f);
                            submitBar.setOnClickListener(null);
                        } else {
                            submitView.setAlpha(1f);
                            submitBar.setOnClickListener(OptionsCardHolder.this);
                        }
                    } else {
                        // Same toggle as above but keyed on the exact, case-sensitive text.
                        if (selectedValues.contains(text)) {
                            selectedValues.remove(text);
                            wd_card.setBackgroundColor(ThemeUtils.getColor(wd_card.getContext(), ColorRes.optionBackground));
                            wd_option.setTextColor(ThemeUtils.getColor(wd_option.getContext(), ColorRes.optionText));
                        } else {
                            if (count != 0 && selectedValues.size() == count) {
                                Toast.makeText(optionView.getContext(), StringRes.selectionLimitReached, Toast.LENGTH_SHORT).show();
                            } else {
                                selectedValues.add(text);
                                wd_card.setBackgroundColor(ThemeUtils.getColor(wd_card.getContext(), ColorRes.selectedOptionBackground));
                                wd_option.setTextColor(ThemeUtils.getColor(wd_option.getContext(), ColorRes.selectedOptionText));
                            }
                        }
                        if (selectedValues.isEmpty()) {
                            submitView.setAlpha(0.38f);
                            submitBar.setOnClickListener(null);
                        } else {
                            submitView.setAlpha(1f);
                            submitBar.setOnClickListener(OptionsCardHolder.this);
                        }
                    }
                }
            }
        });

        wd_card.addView(wd_option);
        optionView.addView(wd_card);
        parentLayout.addView(optionView);
        return parentLayout;
    }

    /**
     * Opens the "url" entry of the media data, only when an action callback is set and the entry
     * is present.
     */
    private void openVideoUrl(MessageContent messageContent, View view) {
        if (this.actionCallback != null) {
            Object referralUrl = messageContent.getMedia().getData().get("url");
            if (referralUrl != null) {
                final String url = ChatUtils.asText(referralUrl);
                ChatUtils.openUrl(url);
            }
        }
    }

    /**
     * Rebinds the recycled holder to a message: resets selection state, sets the title, shows or
     * hides media, rebuilds the option chips when the user may reply, and finally sizes the
     * container.
     */
    @Override
    public void bind(Chat chat, ChatMessage message, boolean canReply) {
        super.bind(chat, message, canReply);

        // Holders are reused for other messages, so picks from the previously bound message must
        // not survive into this one or be sent from it.
        selectedValues.clear();
        selectedItems.clear();
        multiSelect = false;
        MessageAdapter.setMessageText(titleView, message.getMessage(), this.incoming);
        // The title stays 28dp narrower than the widest the card may be.
        titleView.setMaxWidth(getMaxWidth() - UiUtils.dpToPx(28));
        // True when neither an image nor options are shown, so the container wraps its content
        boolean wrapContent = false;
        MessageContent messageContent = message.getContent();
        // Hidden first so a holder that last showed a video does not keep the play area for a
        // non-video message.
        videoContainer.setVisibility(View.GONE);
        // Media shows when there is an image URL or the media data carries a "thumbnail_url" key.
        if (messageContent != null && messageContent.getMedia() != null && (messageContent.getMedia().getImageUrl() != null || messageContent.getMedia().getData() != null && messageContent.getMedia().getData().containsKey("thumbnail_url"))) {
            String url = messageContent.getMedia().getImageUrl();
            // For video the thumbnail URL replaces the image URL, and tapping the play area opens
            // the video link.
            if (messageContent.getMedia().getType().equalsIgnoreCase("video")) {
                url = ChatUtils.asText(messageContent.getMedia().getData().get("thumbnail_url"));
                videoContainer.setVisibility(View.VISIBLE);
                playIcon.setImageResource(DrawableRes.playButton);
                playIcon.setPadding(0, 0, 0, 0);
                playArea.setOnClickListener((view) -> openVideoUrl(messageContent, view));
            }
            thumbnail.setVisibility(View.VISIBLE);
            ImageLoader.load(thumbnail, url, 12);
        } else {
            wrapContent = true;
            thumbnail.setVisibility(View.GONE);
        }
        // Set whether or not the thumbnail is visible; a tap passes the whole message to the
        // action callback.
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptionsCardHolder.this.actionCallback.openBotCardImage(message);
            }
        });
        // Both start hidden and appear only when options are built below, so a message without
        // reply rights or options shows neither.
        this.optionsLayout.setVisibility(View.GONE);
        this.submitBar.setVisibility(View.GONE);
        if (messageContent != null && canReply && messageContent.getInputField() != null) {
            // Old chips are removed only here; when this branch is skipped they stay but are
            // hidden.
            optionsLayout.removeAllViews();
            ArrayList options = messageContent.getInputField().getOptions();
            if (options != null && options.size() > 0) {
                wrapContent = false;
                optionsLayout.setVisibility(View.VISIBLE);
                // Only view type 13 shows the submit bar; the selection was cleared above, so it
                // always starts dimmed with no listener.
                if (this.viewType == 13) {
                    this.submitBar.setVisibility(View.VISIBLE);
                    if (selectedValues.isEmpty()) {
                        submitView.setAlpha(0.38f);
                        submitBar.setOnClickListener(null);
                    } else {
                        submitView.setAlpha(1f);
                        submitBar.setOnClickListener(OptionsCardHolder.this);
                    }
                }
                for (int i = 0; i < options.size(); i++) {
                    View optionView;
                    // A map option supplies "text" and "id" and switches the holder into
                    // multiSelect; a string option becomes both label and value with no id.
                    if (options.get(i) instanceof Hashtable) {
                        multiSelect = true;
                        Hashtable<String, String> currentHashtable = (Hashtable<String, String>) options.get(i);
                        optionView = createOptionView(currentHashtable.get("text"), currentHashtable.get("id"), messageContent.getInputField().getSelectionLimit());
                    } else {
                        optionView = createOptionView((String) options.get(i), null, messageContent.getInputField().getSelectionLimit());
                    }
                    optionsLayout.addView(optionView);
                }
            }
        }
        // Without media or options the card shrinks to its content; otherwise it takes the full
        // allowed width.
        if (wrapContent) {
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(containerParams);
        } else {
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(containerParams);
        }
    }

    /**
     * Acts only on the submit bar, whose listener is attached just while a selection list is
     * non-empty; the emptiness checks below guard the send as well.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == submitBar.getId()) {
            if (multiSelect) {
                if (!selectedItems.isEmpty()) {
                    if (cardListener != null) {
                        Hashtable<String, String> itemList = new Hashtable<>();
                        itemList.put("type", "multiple-select");
                        // Example: picks {id a, text Red} and {id b, text Blue} are sent with
                        // selectedItems serialised by JsonUtils.toJson as value and "Red, Blue" as
                        // the display text.
                        itemList.put("value", JsonUtils.toJson(selectedItems));
                        ArrayList<String> displayList = new ArrayList<>();
                        for (int i = 0; i < selectedItems.size(); i++) {
                            displayList.add(selectedItems.get(i).get("text"));
                        }
                        cardListener.handleSendFailure(TextUtils.join(", ", displayList), itemList);
                    }
                }
            } else {
                if (!selectedValues.isEmpty()) {
                    if (cardListener != null) {
                        Hashtable<String, String> itemList = new Hashtable<>();
                        itemList.put("type", "multiple-select");
                        itemList.put("value", JsonUtils.toJson(selectedValues));
                        // Plain-string picks go out the same way: the text list serialised as
                        // value and joined with ", " for display.
                        cardListener.handleSendFailure(TextUtils.join(", ", selectedValues), itemList);
                    }
                }
            }
        }
    }
}
