/*
 * Binds one chat message row in a RecyclerView, with separate incoming and outgoing layouts picked
 * by the flag given at construction. The constructor looks up each child view once. bind then
 * hides the optional widgets (horizontal option list, flow layout of chips, action card, preview)
 * and rebuilds them from the message, so a recycled row carries nothing over. On the last incoming
 * message it can show reply options, department choices or suggestions, either as chips in the
 * flow layout or through one of three inner adapters, and each tap goes to the CardListener given
 * to setListener. Outgoing rows show a delivery status label or a failure icon instead, and both
 * directions end with a time label. Set state such as the bottom margin and avatar visibility
 * before calling bind, because bind and loadAvatar read it.
 */
package app.chat.audio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.provider.DbContract;
import com.zoho.livechat.android.ui.customviews.FlowLayout;

import app.articles.ChatStatusUtils;
import app.articles.ChatUtils;
import app.articles.ClickHandlerRegistry;
import app.articles.DialogUtils;
import app.articles.ThemeUtils;

import config.ServerConfig;
import androidx.core.content.ContextCompat;
import formatting.MessageFormatter;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import images.ImageLoader;
import listeners.CardListener;
import models.Chat;
import models.ChatMessage;
import models.ChatOption;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.LayoutRes;
import sdk.StringRes;
import sdk.StyleRes;
import sdk.ViewIds;
import ui.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    /**
     * Fixed at construction; it picks which half of bind runs, which text style styleTextView
     * applies, and what hasAvatarSlot reports.
     */
    boolean incoming;
    /**
     * Bottom margin in pixels put on the bubble at each bind, so a change through setBottomMargin
     * shows only after the next bind.
     */
    private int bottomMargin;
    private RelativeLayout previewLayout;
    private ImageView previewImage;
    private CardView cardView;
    private RelativeLayout actionButton;
    private TextView actionText;
    private LinearLayout actionLayout;
    private RelativeLayout bubbleLayout;
    private TextView messageText;
    private TextView timeText;
    /**
     * Held for callers through isExpanded and setExpanded; bind neither reads nor resets it, so a
     * recycled holder keeps the old value until a caller sets it.
     */
    private boolean expanded;
    /**
     * One horizontal manager per holder, handed to optionList by whichever branch of bind fills
     * that list.
     */
    private LinearLayoutManager layoutManager;
    private RecyclerView optionList;
    /**
     * May be null; each click handler in this class checks it before forwarding, so taps before
     * setListener do nothing.
     */
    private CardListener listener;
    private RelativeLayout avatarLayout;
    private ImageView avatarView;
    private FlowLayout flowLayout;
    private LinearLayout statusLayout;
    private TextView statusText;
    private LinearLayout timeLayout;
    private LinearLayout footerLayout;
    private ImageView statusIcon;
    /**
     * The message of the last bind, so a late download, upload or playback callback can tell
     * whether this recycled holder still shows its message.
     */
    ChatMessage boundMessage;

    /**
     * Looks up each child once so bind can reuse the references. The regular font is set here only
     * once because bind never changes these views' typefaces.
     */
    MessageViewHolder(View view, boolean incoming) {
        super(view);
        this.incoming = incoming;
        this.bubbleLayout = view.findViewById(ViewIds.zes_chatbubble);
        this.avatarView = view.findViewById(ViewIds.zes_bot_avathar);
        this.avatarLayout = view.findViewById(ViewIds.zes_bot_avathar_layout);
        this.timeLayout = view.findViewById(ViewIds.zes_timeviewLayout);
        this.timeText = view.findViewById(ViewIds.zes_timeText);
        this.timeText.setTypeface(UiUtils.getRegularFont());
        this.footerLayout = view.findViewById(ViewIds.zes_chat_footer_layout);
        this.messageText = view.findViewById(ViewIds.zes_chat_message);
        this.messageText.setTypeface(UiUtils.getRegularFont());
        this.optionList = view.findViewById(ViewIds.zes_chat_choicesList);
        this.layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
        this.flowLayout = view.findViewById(ViewIds.zes_chat_choicesFlowLayout);
        // The flow layout fills the row width and keeps 15 dp below itself, so chips wrap across
        // the full width and stay apart from what follows.
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.setMargins(0, 0, 0, UiUtils.dpToPx(15));
        this.flowLayout.setLayoutParams(layoutparams);
        this.cardView = view.findViewById(ViewIds.zes_chatActionCard);
        this.actionLayout = view.findViewById(ViewIds.zes_chatActionLayout);
        this.actionButton = view.findViewById(ViewIds.zes_action_button);
        this.actionText = view.findViewById(ViewIds.zes_action_text);
        this.actionText.setTypeface(UiUtils.getRegularFont());
        this.previewLayout = view.findViewById(ViewIds.zes_previewLayout);
        this.previewImage = view.findViewById(ViewIds.zes_previewImage);
        this.statusLayout = view.findViewById(ViewIds.zes_buble_statuslayout);
        this.statusText = view.findViewById(ViewIds.zes_status_text);
        this.statusText.setTypeface(UiUtils.getRegularFont());
        this.statusIcon = view.findViewById(ViewIds.zes_buble_status);
    }

    /**
     * Builds the preview background with 20 dp corners, except the bottom-right pair (entries 4
     * and 5 of the radii array), which is 3 dp. It is filled with the preview background color and
     * edged by a 0.67 dp stroke, and showPreview makes a fresh one on each call.
     */
    private GradientDrawable createPreviewBackground(Context context) {
        GradientDrawable gradientdrawable = new GradientDrawable();
        float radius = UiUtils.dpToPx(20F);
        gradientdrawable.setCornerRadii(new float[]{radius, radius, radius, radius, UiUtils.dpToPx(3F), UiUtils.dpToPx(3F), radius, radius});
        gradientdrawable.setColor(ThemeUtils.getColor(context, ColorRes.preview_background));
        gradientdrawable.setStroke(UiUtils.dpToPx(0.67F), ThemeUtils.getColor(context, ColorRes.preview_stroke));
        return gradientdrawable;
    }

    /**
     * Sets the avatar image for an incoming message. It returns at once when the avatar view is
     * not visible (0 is View.VISIBLE), so setAvatarVisibility must come before bind for an avatar
     * to load.
     */
    private void loadAvatar(ChatMessage message) {
        if (avatarView.getVisibility() != 0) {
            return;
        }
        // Tints the avatar's existing background with the item background color, so the avatar
        // view must already have a background drawable.
        avatarView.getBackground().setColorFilter(ThemeUtils.getColor(avatarView.getContext(), ColorRes.item_background), PorterDuff.Mode.SRC_ATOP);
        // Fallback image chosen by sender kind and theme: the bot avatar for bots, otherwise the
        // dark or light operator avatar. It is shown at once and shown again if the remote load
        // fails.
        final Drawable errorAvatarDrawable;
        if (message.isBot()) {
            errorAvatarDrawable = ContextCompat.getDrawable(avatarLayout.getContext(), DrawableRes.bot_avatar);
        } else {
            String theme = ThemeUtils.getThemeName(avatarLayout.getContext());
            if ("DARK".equalsIgnoreCase(theme)) {
                errorAvatarDrawable = ContextCompat.getDrawable(avatarLayout.getContext(), DrawableRes.operator_avatar_dark);
            } else {
                errorAvatarDrawable = ContextCompat.getDrawable(avatarLayout.getContext(), DrawableRes.operator_avatar);
            }
        }

        avatarView.setImageDrawable(errorAvatarDrawable);
        // A message whose content has an error and whose sender starts with "$" gets the system
        // avatar and no remote load; bind uses the same test to color the text red.
        if (message.getContent() != null && message.getContent().getError() != null && message.getSender() != null && message.getSender().startsWith("$")) {
            Drawable drawable;
            if (ThemeUtils.getThemeName(avatarView.getContext()).equalsIgnoreCase("DARK")) {
                drawable = ContextCompat.getDrawable(avatarLayout.getContext(), DrawableRes.system_avatar_dark);
            } else {
                drawable = ContextCompat.getDrawable(avatarLayout.getContext(), DrawableRes.system_avatar);
            }
            avatarView.setImageDrawable(drawable);
        } else if (message.getSender() != null && !message.getSender().equals("form_sender")) {
            final String avatarThumbnailUrl = ServerConfig.getAvatarUrl(message.getSender(), message.isBot());
            // Loads this sender's avatar URL from ServerConfig. Both callbacks return true, which
            // tells Glide the listener handled the result, so only the code below puts an image on
            // the view.
            ImageLoader.loadImage(avatarView, avatarThumbnailUrl, null, false, true, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                    avatarView.setImageDrawable(errorAvatarDrawable);
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Reference comparison: the image is applied only when Glide reports the same
                    // URL object that this call requested.
                    if (model == avatarThumbnailUrl) {
                        avatarView.setImageDrawable(resource);
                    }
                    return true;
                }
            }, errorAvatarDrawable, message.getSender());
        }
    }

    /**
     * Gives a view a filled background whose corners come from getCornerRadii, so the top corner
     * on the start side stays square in either layout direction. The color argument is resolved
     * through ThemeUtils.getColor.
     */
    void setRoundedBackground(View view, float radius, int color) {
        GradientDrawable gradientdrawable = new GradientDrawable();
        gradientdrawable.setCornerRadii(getCornerRadii(radius));
        gradientdrawable.setColor(ThemeUtils.getColor(view.getContext(), color));
        ViewCompat.setBackground(view, gradientdrawable);
    }
    
    /**
     * Fills the row for one message. The interactive widgets appear only when isLastMessage is
     * true on an incoming row, and a null chat skips them too.
     */
    public void bind(final Chat chat, final ChatMessage message, boolean isLastMessage) {
        boundMessage = message;
        // A recycled holder may still show widgets from an earlier message, so each optional
        // widget is hidden first and only the branches below turn it back on.
        optionList.setVisibility(View.GONE);
        flowLayout.setVisibility(View.GONE);
        cardView.setVisibility(View.GONE);
        previewLayout.setVisibility(View.GONE);
        LinearLayout.LayoutParams bubbleLayoutParams = (LinearLayout.LayoutParams) bubbleLayout.getLayoutParams();
        // Start and end are zeroed because no branch of bind sets side margins on the bubble, and
        // only the bottom margin comes from setBottomMargin.
        bubbleLayoutParams.setMargins(0, 0, 0, bottomMargin);
        bubbleLayoutParams.setMarginStart(0);
        bubbleLayoutParams.setMarginEnd(0);
        RelativeLayout.LayoutParams timeLayoutParams = (RelativeLayout.LayoutParams) timeLayout.getLayoutParams();
        RelativeLayout.LayoutParams footerParams = (RelativeLayout.LayoutParams) footerLayout.getLayoutParams();
        if (incoming){
            loadAvatar(message);
            messageText.setVisibility(View.VISIBLE);
            // The raw text is decoded first and then turned into formatted spans.
            Spannable spannable  = MessageFormatter.getInstance().toSpannable(ChatUtils.decodeText(message.getMessage()));
            messageText.setText(spannable);
            if (message.getContent() != null && message.getContent().getError() != null && message.getSender() != null && message.getSender().startsWith("$")) {
                messageText.setTextColor(Color.RED);
            } else {
                messageText.setTextColor(ThemeUtils.getColor(messageText.getContext(), ColorRes.incoming_message_text));
            }
            // Footer and time line up with the bubble text: 10 dp, plus 40 dp for the avatar
            // column when avatars are shown, for example 50 dp in all.
            int marginStart = UiUtils.dpToPx(10);
            if (ChatUtils.shouldShowAvatars()) {
                marginStart += UiUtils.dpToPx(40);
            }

            // Both the absolute margins and the start/end margins are written so the offset holds
            // in either layout direction.
            footerParams.setMargins(marginStart, 0, 0, UiUtils.dpToPx(4F));
            timeLayoutParams.setMargins(marginStart, UiUtils.dpToPx(4F), 0, 0);
            footerParams.setMarginStart(marginStart);
            footerParams.setMarginEnd(0);
            timeLayoutParams.setMarginStart(marginStart);
            timeLayoutParams.setMarginEnd(0);

            // For an attachment, msgLen is the message length capped at 18, and the threshold is
            // msgLen plus the time length minus 5. For example, a 30-char message gives 18, and
            // "09:30 AM" has 8 chars, so the threshold is 21 and "photo.jpg" (9 chars) qualifies.
            // An empty or null file name falls back to the label for the file type.
            if (message.getAttachment() != null && message.getAttachment().getFileType() != 0) {
                int msgLen = message.getMessage().length();
                if (msgLen > 18) {
                    msgLen = 18;
                }
                String time = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Long.valueOf(message.getTime()));

                String fileName = message.getAttachment().getFileName() != null && message.getAttachment().getFileName().length() > 0 ? message.getAttachment().getFileName() : ChatUtils.getAttachmentLabel(timeText.getContext(), message.getAttachment().getFileType());
                int fNameLen = fileName.length();
                // Short file names get a fixed bottom margin on the time layout
                if (fNameLen <= (msgLen + time.length() - 5)) {
                    // This is a raw 70 px, not converted from dp, and the call also zeroes the top
                    // and left margins set just above.
                    timeLayoutParams.setMargins(0, 0, 0, 70);
                }
            }
            // Interactive widgets need a chat whose status is not 4, the last message, non-null
            // content, and a message type other than 23.
            if (chat != null && chat.getStatus() != 4) {
                if (isLastMessage && message.getContent() != null && message.getType() != 23) {
                    // An input card shows choices when it has options or cannot be skipped; a
                    // skippable input card with no options shows only the action card.
                    if (message.getContent().isInputCard()) {
                        if (!message.getContent().isSkippable() || message.getContent().getOptions() != null) {
                            // With no suggestions, the card's own options go to the horizontal
                            // OptionAdapter. When suggestions are present, the list shown is the
                            // department list from ChatStatusUtils, not the suggestions.
                            if (message.getContent().getSuggestions() == null) {
                                if (message.getContent().getOptions() != null) {
                                    final ArrayList<String> options = message.getContent().getOptions();
                                    if (options != null) {
                                        optionList.setVisibility(View.VISIBLE);
                                        optionList.setPadding(UiUtils.dpToPx(44), 0, 0, 0);
                                        optionList.setClipToPadding(false);
                                        optionList.setLayoutManager(layoutManager);
                                        optionList.setAdapter(new OptionAdapter(options));
                                    }
                                }
                            } else {
                                // An empty department list shows nothing at all.
                                ArrayList<ChatOption> choices = ChatStatusUtils.getDepartments(false, null);
                                if (choices.size() > 0) {
                                    // VERTICAL orientation lays the choices out as wrapping chips
                                    // in the flow layout; any other value uses the horizontal
                                    // list.
                                    String optionType = ThemeUtils.getChoiceOrientation(bubbleLayout.getContext());
                                    if ("VERTICAL".equalsIgnoreCase(optionType)) {
                                        flowLayout.setVisibility(View.VISIBLE);
                                        // Cleared so that rebinding does not stack chips from an
                                        // earlier bind.
                                        flowLayout.removeAllViews();
                                        for (int i = 0; i < choices.size(); i++) {
                                            final ChatOption choice = choices.get(i);
                                            // Inflated with no parent, so layout params are set on
                                            // the inner layout by hand; the 6 dp end and bottom
                                            // margins space the chips apart.
                                            View dialogView = LayoutInflater.from(itemView.getContext()).inflate(LayoutRes.choice_list_item, null);
                                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                            params.setMargins(UiUtils.dpToPx(0), UiUtils.dpToPx(0), UiUtils.dpToPx(6), UiUtils.dpToPx(6));
                                            LinearLayout layout = dialogView.findViewById(ViewIds.zes_choice);
                                            layout.setLayoutParams(params);
                                            layout.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getColor(layout.getContext(), ColorRes.item_background),
                                                    UiUtils.dpToPx(20), UiUtils.dpToPx(1.5F), ThemeUtils.getColor(layout.getContext(), ColorRes.choice_stroke)));
                                            final LinearLayout chooseField = dialogView.findViewById(ViewIds.zes_choicesSaprator);
                                            View onlineIcon = dialogView.findViewById(ViewIds.zes_circleView);
                                            // Oval dot colored by the choice's availability, drawn
                                            // the same way ChoiceAdapter draws it.
                                            GradientDrawable dr = new GradientDrawable();
                                            dr.setShape(GradientDrawable.OVAL);
                                            if (choice.isAvailable()) {
                                                dr.setColor(ThemeUtils.getColor(onlineIcon.getContext(), ColorRes.status_online));
                                            } else {
                                                dr.setColor(ThemeUtils.getColor(onlineIcon.getContext(), ColorRes.status_offline));
                                            }
                                            ViewCompat.setBackground(onlineIcon, dr);
                                            TextView textView = dialogView.findViewById(ViewIds.zes_choiceText);
                                            // Falls back to the raw name when decoding returns
                                            // null.
                                            String choiceText = ChatUtils.decodeText(choice.getName());
                                            if (choiceText != null) {
                                                textView.setText(choiceText);
                                            } else {
                                                textView.setText(choice.getName());
                                            }
                                            flowLayout.addView(dialogView);
                                            // The click target is the inner separator layout, not
                                            // the whole chip; a tap passes this choice to
                                            // selectAgent.
                                            chooseField.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (listener != null) {
                                                        listener.selectAgent(choice);
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        optionList.setVisibility(View.VISIBLE);
                                        optionList.setPadding(UiUtils.dpToPx(44), 0, 0, 0);
                                        optionList.setClipToPadding(false);
                                        optionList.setLayoutManager(layoutManager);
                                        optionList.setAdapter(new ChoiceAdapter(choices));
                                    }
                                }
                            }
                        } else {
                            // Action card for a skippable input card without options; its button
                            // calls onActionClicked on the listener.
                            cardView.setVisibility(View.VISIBLE);
                            actionLayout.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getColor(actionLayout.getContext(), ColorRes.action_background), UiUtils.dpToPx(20),
                                    UiUtils.dpToPx(1.5F), ThemeUtils.getColor(cardView.getContext(), ColorRes.action_stroke)));
                            actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.onActionClicked();
                                    }
                                }
                            });
                        }
                    } else {
                        // For content that is not an input card, suggestions come first and a skip
                        // card may follow, so both can show at once.
                        if (message.getContent().getSuggestions() != null) {
                            ArrayList suggestions = message.getContent().getSuggestions();
                            if (suggestions.size() > 0) {
                                String optionType = ThemeUtils.getChoiceOrientation(bubbleLayout.getContext());
                                if ("VERTICAL".equalsIgnoreCase(optionType)) {
                                    flowLayout.setVisibility(View.VISIBLE);
                                    flowLayout.removeAllViews();
                                    for (int i = 0; i < suggestions.size(); i++) {
                                        final String title;
                                        final String id;
                                        // A suggestion is either a map with "text" and "id" keys
                                        // or a plain value, which becomes the title with an empty
                                        // id.
                                        if (suggestions.get(i) instanceof Hashtable) {
                                            Hashtable<String, String> suggestionMap = (Hashtable<String, String>) suggestions.get(i);
                                            title = ChatUtils.asText(suggestionMap.get("text"));
                                            id = ChatUtils.asText(suggestionMap.get("id"));
                                        } else {
                                            title = ChatUtils.asText(suggestions.get(i));
                                            id = "";
                                        }

                                        View dialogView = LayoutInflater.from(itemView.getContext()).inflate(LayoutRes.card_list_item, null);
                                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                        LinearLayout layout = dialogView.findViewById(ViewIds.zes_card_list_item_layout);
                                        layout.setLayoutParams(params);

                                        layout.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getColor(layout.getContext(), ColorRes.suggestion_background), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5F), ThemeUtils.getColor(layout.getContext(), ColorRes.suggestion_stroke)));
                                        final RelativeLayout chooseField = dialogView.findViewById(ViewIds.zes_card_clickview);
                                        TextView textView = dialogView.findViewById(ViewIds.zes_card_list_item_title_text);
                                        textView.setTypeface(UiUtils.getRegularFont());
                                        // Caps the chip text at getMaxWidth less 10 dp, which is
                                        // 260 dp.
                                        textView.setMaxWidth(getMaxWidth() - UiUtils.dpToPx(10));
                                        textView.setText(title);
                                        flowLayout.addView(dialogView);
                                        chooseField.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (listener != null) {
                                                    // The payload always has type "suggestions" and the
                                                    // title as its value; id is added only when
                                                    // non-empty, so plain suggestions send no id.
                                                    Hashtable<String, String> data = new Hashtable<String, String>();
                                                    data.put("type", "suggestions");
                                                    data.put("value", title);
                                                    if (id != null && id.length() > 0) {
                                                        data.put("id", id);
                                                    }
                                                    listener.onSuggestionSelected(title, data);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // Horizontal path: SuggestionAdapter gets the raw list and
                                    // sends a null payload on click, unlike the chips above.
                                    optionList.setVisibility(View.VISIBLE);
                                    optionList.setPadding(UiUtils.dpToPx(44), 0, 0, 0);
                                    optionList.setClipToPadding(false);
                                    optionList.setLayoutManager(layoutManager);
                                    optionList.setAdapter(new SuggestionAdapter(suggestions));
                                }
                            }
                        }
                        // A skippable question with an input field adds the action card, whose
                        // button calls skipQuestion.
                        if (message.getContent().getInputField() != null && message.getContent().isSkippable()) {
                            cardView.setVisibility(View.VISIBLE);
                            actionLayout.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getColor(cardView.getContext(), ColorRes.action_background), UiUtils.dpToPx(20),
                                    UiUtils.dpToPx(1.5F), ThemeUtils.getColor(cardView.getContext(), ColorRes.action_stroke)));
                            actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        Hashtable<String, String> data = new Hashtable<String, String>();
                                        data.put("type", "skip");
                                        data.put("value", "-");
                                        listener.skipQuestion();
                                    }
                                }
                            });
                        }
                    }
                }
            }


        } else {
            // Outgoing rows hide the failure icon first and show it again only for a failed
            // message.
            messageText.setVisibility(View.VISIBLE);
            statusIcon.setVisibility(View.GONE);
            // The text is shown only when message text is enabled and the message is not an
            // attachment; otherwise a fixed "file received" string is shown.
            if (ChatUtils.isMessageTextEnabled() && !ChatUtils.isAttachmentMessage(message.getMessage())) {
                Spannable spannable  = MessageFormatter.getInstance().toSpannable(ChatUtils.decodeText(message.getMessage()));
                messageText.setText(spannable);
            } else {
                messageText.setText(messageText.getContext().getResources().getString(StringRes.zes_chat_file_received));
            }
            // Outgoing footer, time and status sit 5 dp from the end edge, and absolute right
            // margins of 10 dp are also set.
            RelativeLayout.LayoutParams statusLayoutParams = (RelativeLayout.LayoutParams) statusLayout.getLayoutParams();

            timeLayoutParams.setMargins(0, UiUtils.dpToPx(4F), UiUtils.dpToPx(10), 0);
            footerParams.setMargins(0, 0, UiUtils.dpToPx(10), UiUtils.dpToPx(4F));
            timeLayoutParams.setMarginStart(0);
            timeLayoutParams.setMarginEnd(UiUtils.dpToPx(5F));
            footerParams.setMarginStart(0);
            footerParams.setMarginEnd(UiUtils.dpToPx(5F));
            statusLayoutParams.setMarginStart(0);
            statusLayoutParams.setMarginEnd(UiUtils.dpToPx(5F));
            // Delivered and sent both show the sent label. In-progress, sending and not-sent show
            // the sending label with "...", and failure hides the label and shows the icon. Any
            // other status leaves the label as an earlier bind set it.
            if (message.getStatus() != DbContract.MessageStatus.DELIVERED.getValue() && message.getStatus() != DbContract.MessageStatus.SENT.getValue()) {
                if (message.getStatus() == DbContract.MessageStatus.ONPROGRESS.getValue() || message.getStatus() == DbContract.MessageStatus.SENDING.getValue() || message.getStatus() == DbContract.MessageStatus.NOTSENT.getValue()) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(statusText.getContext().getResources().getString(StringRes.zes_message_sending) + "...");
                } else if (message.getStatus() == DbContract.MessageStatus.FAILURE.getValue()) {
                    this.statusText.setVisibility(View.GONE);
                    statusIcon.setVisibility(View.VISIBLE);
                }
            } else {
                this.statusText.setVisibility(View.VISIBLE);
                statusText.setText(statusText.getContext().getResources().getString(StringRes.zes_message_sent));
            }
        }
        // The date label is compared with the localized "today" string: today shows only the time,
        // and any other day shows "date, time".
        String date = ChatUtils.getDateLabel(timeText.getContext(), message.getTime());
        String time = ChatUtils.formatTime(message.getTime());
        if (date.equals(timeText.getContext().getResources().getString(StringRes.zes_chat_today))) {
            timeText.setText(time);
        } else {
            StringBuilder dateTime = new StringBuilder();
            dateTime.append(date);
            dateTime.append(", ");
            dateTime.append(time);
            timeText.setText(dateTime.toString());
        }
    }

    /**
     * Shows a preview image on a fresh preview background. bind hides the preview again, so this
     * must be called after bind.
     */
    void showPreview(Drawable drawable) {
        previewLayout.setVisibility(View.VISIBLE);
        previewImage.setImageDrawable(drawable);
        ViewCompat.setBackground(previewLayout, createPreviewBackground(previewLayout.getContext()));
    }

    /**
     * Radii come in x/y pairs going clockwise from top-left: top-left, top-right, bottom-right,
     * bottom-left. Left-to-right makes the top-left and bottom-left corners square; right-to-left
     * mirrors this and makes the top-right and bottom-right corners square.
     */
    private static float[] getCornerRadii(float radius) {
        float[] corners = null;
        if (DialogUtils.isRightToLeft()) {
            corners = new float[]{radius, radius, 0, 0, 0, 0, radius, radius};
        } else {
            corners = new float[]{0, 0, radius, radius, radius, radius, 0, 0};
        }

        return corners;
    }

    /**
     * Horizontal list of department choices; each item shows a decoded name and an availability
     * dot, and a tap calls selectAgent.
     */
    class ChoiceAdapter extends RecyclerView.Adapter<ChoiceAdapter.ChoiceViewHolder> {
        ArrayList<ChatOption> choices;

        ChoiceAdapter(ArrayList<ChatOption> choices) {
            this.choices = choices;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            if (this.choices == null) {
                return 0;
            } else {
                return this.choices.size();
            }
        }

        @Override
        public void onBindViewHolder(ChoiceViewHolder holder, int position) {
            final ChatOption choice = this.choices.get(position);

            String choiceText = ChatUtils.decodeText(choice.getName());
            if (choiceText != null) {
                holder.titleText.setText(choiceText);
            } else {
                holder.titleText.setText(choice.getName());
            }

            GradientDrawable dr = new GradientDrawable();
            dr.setShape(GradientDrawable.OVAL);

            if (choice.isAvailable()) {
                dr.setColor(ThemeUtils.getColor(holder.statusDot.getContext(), ColorRes.status_online));
            } else {
                dr.setColor(ThemeUtils.getColor(holder.statusDot.getContext(), ColorRes.status_offline));
            }
            ViewCompat.setBackground(holder.statusDot, dr);


            // The listener is read at click time, so a later setListener still applies to items
            // already bound.
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.selectAgent(choice);
                    }
                }
            });
        }

        @Override
        public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, so the layout's own params apply.
            return new ChoiceViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.choice_list_item, parent, false));
        }

        public class ChoiceViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout clickArea;
            View statusDot;
            TextView titleText;

            /**
             * The chip background is set once per created item holder because it does not depend
             * on the bound choice.
             */
            public ChoiceViewHolder(View view) {
                super(view);
                layout = view.findViewById(ViewIds.zes_choice);
                layout.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getColor(layout.getContext(), ColorRes.item_background),
                                UiUtils.dpToPx(20), UiUtils.dpToPx(1.5F), ThemeUtils.getColor(layout.getContext(), ColorRes.choice_stroke)));
                clickArea = view.findViewById(ViewIds.zes_choicesSaprator);
                titleText = view.findViewById(ViewIds.zes_choiceText);
                titleText.setTypeface(UiUtils.getRegularFont());
                statusDot = view.findViewById(ViewIds.zes_circleView);
            }
        }
    }

    /**
     * Horizontal list of suggestions, each either a map or a plain value.
     */
    class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {
        ArrayList suggestions;

        SuggestionAdapter(ArrayList suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public int getItemCount() {
            if (this.suggestions == null) {
                return 0;
            } else {
                return this.suggestions.size();
            }
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            // A map-shaped suggestion shows its "text", as in the flow-layout path.
            final Object suggestion = this.suggestions.get(position);
            final String title = ChatUtils.asText(suggestion instanceof Hashtable ? ((Hashtable) suggestion).get("text") : suggestion);
            holder.titleText.setText(title);
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (listener != null) {
                        // Sends a null payload, so the listener gets only the title here.
                        listener.onSuggestionSelected(title, null);
                    }
                }
            });
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SuggestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.card_list_item, parent, false));
        }

        public class SuggestionViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            RelativeLayout clickArea;
            TextView titleText;

            public SuggestionViewHolder(View view) {
                super(view);
                layout = view.findViewById(ViewIds.zes_card_list_item_layout);
                layout.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getColor(layout.getContext(), ColorRes.suggestion_background), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5F), ThemeUtils.getColor(layout.getContext(), ColorRes.suggestion_stroke)));
                clickArea = view.findViewById(ViewIds.zes_card_clickview);
                titleText = view.findViewById(ViewIds.zes_card_list_item_title_text);
                titleText.setTypeface(UiUtils.getRegularFont());
            }
        }
    }

    /**
     * Horizontal list of string options; the callback flags the first option.
     */
    class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {
        private ArrayList options;

        OptionAdapter(ArrayList options) {
            this.options = options;
        }

        @Override
        public int getItemCount() {
            if (this.options == null) {
                return 0;
            } else {
                return this.options.size();
            }
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, final int position) {
            // Items are cast to String, so the list must hold strings.
            final String title = (String) this.options.get(position);
            holder.titleText.setText(title);
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (listener != null) {
                        // The second argument is true only at position 0. For example, with
                        // ["Yes", "No"] a tap on Yes passes true and a tap on No passes false.
                        listener.submitFeedback(title, position == 0);
                    }
                }
            });
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.card_list_item, parent, false));
        }

        public class OptionViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            RelativeLayout clickArea;
            TextView titleText;

            public OptionViewHolder(View view) {
                super(view);
                layout = view.findViewById(ViewIds.zes_card_list_item_layout);
                layout.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getColor(layout.getContext(), ColorRes.suggestion_background),
                        UiUtils.dpToPx(20), UiUtils.dpToPx(1.5F), ThemeUtils.getColor(layout.getContext(), ColorRes.suggestion_stroke)));
                clickArea = view.findViewById(ViewIds.zes_card_clickview);
                titleText = view.findViewById(ViewIds.zes_card_list_item_title_text);
                titleText.setTypeface(UiUtils.getRegularFont());
            }
        }
    }

    /**
     * A fixed 270 dp in pixels; the suggestion chips subtract 10 dp from it for their text.
     */
    public int getMaxWidth() {
        return UiUtils.dpToPx(270);
    }

    /**
     * Sets the text appearance of this row's direction, keeping the view's typeface.
     */
    void styleTextView(TextView textView) {
        Typeface typeface = textView.getTypeface();
        textView.setTextAppearance(textView.getContext(), incoming ? StyleRes.incomingMessageText : StyleRes.outgoingMessageText);
        textView.setTypeface(typeface);
    }

    /**
     * Only incoming rows show the sender's avatar.
     */
    public boolean hasAvatarSlot() {
        return incoming;
    }

    /**
     * The bubble, which takes the row's clicks and long presses.
     */
    public View getContentView() {
        return bubbleLayout;
    }

    public ImageView getAvatarView() {
        return avatarView;
    }

    public RelativeLayout getBubbleLayout() {
        return bubbleLayout;
    }

    public ImageView getStatusIcon() {
        return statusIcon;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isIncoming() {
        return incoming;
    }

    /**
     * Must be set before bind, because loadAvatar does nothing unless this view is visible.
     */
    public void setAvatarVisibility(int visibility) {
        avatarView.setVisibility(visibility);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public void setFooterVisibility(int visibility) {
        footerLayout.setVisibility(visibility);
    }

    /**
     * Toggles the status layout, not the preview layout; showPreview and bind control the preview.
     */
    public void setPreviewVisibility(int visibility) {
        statusLayout.setVisibility(visibility);
    }

    /**
     * Installs the shared ClickHandlerRegistry instance as the text's movement method, which then
     * receives that text's touch events.
     */
    void enableLinks(TextView body) {
        body.setMovementMethod(ClickHandlerRegistry.getInstance());
    }

    public void setTimeVisibility(int visibility) {
        timeLayout.setVisibility(visibility);
    }

    /**
     * Replaces the listener for this holder and its inner adapters; null turns off each click
     * callback here.
     */
    public void setListener(CardListener listener) {
        this.listener = listener;
    }


}
