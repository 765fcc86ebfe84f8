/*
 * Renders a chat message bubble that can carry an image and, on the latest message only, an email
 * entry row with a send button. bind lays out the text, image and input row, and fills the field
 * from the adapter's shared metadata under the "value" key or from the input field's default. The
 * text watcher writes every edit back to that same key. The send button reads that key, checks it
 * against the platform email pattern, and either hands a trimmed value to the card listener or
 * shows a warning. The bubble width switches between a fixed maximum and wrap-content depending on
 * whether anything besides text is shown.
 */
package app.chat.audio;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.ChatUtils;
import app.articles.ThemeUtils;
import app.chat.adapter.MessageAdapter;
import ui.UiUtils;
import images.ImageLoader;
import models.Chat;
import models.ChatMessage;
import models.MessageContent;
import listeners.CardListener;
import listeners.MessageActionListener;
import sdk.ColorRes;
import sdk.StringRes;
import sdk.ViewIds;

/**
 * Acts as its own TextWatcher, so the field reports edits only while attachWatcher has registered
 * this holder.
 */
public class EmailInputHolder extends app.chat.audio.MessageViewHolder implements TextWatcher {
    private LinearLayout rootLayout;
    private CardListener submitListener;
    /**
     * Owns the metadata table that bind, onTextChanged and the send handler all read or replace;
     * between binds it is the only place the typed email is kept.
     */
    private MessageAdapter adapter;
    private ImageView iconView;
    private TextView titleView;
    private EditText inputView;
    private RelativeLayout sendContainer;
    private LinearLayout inputContainer;
    private TextView warningView;
    private MessageActionListener clickListener;

    public EmailInputHolder(View itemView, boolean incoming, CardListener submitListener, MessageAdapter adapter, MessageActionListener listener) {
        super(itemView, incoming);
        this.submitListener = submitListener;
        this.adapter = adapter;
        this.clickListener = listener;
        rootLayout = itemView.findViewById(ViewIds.emailCardLayout);
        // Starts at the fixed maximum width; bind later switches to wrap-content when the bubble
        // holds only text.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(layoutParams);
        iconView = itemView.findViewById(ViewIds.messageImage);
        titleView = itemView.findViewById(ViewIds.messageText);
        titleView.setTypeface(UiUtils.getRegularFont());
        enableLinks(titleView);
        inputView = itemView.findViewById(ViewIds.emailInput);
        Drawable background = ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getColor(inputView.getContext(), ColorRes.inputBorderColor), UiUtils.dpToPx(4), 0, 0);
        inputView.setBackground(background);
        inputView.setTypeface(UiUtils.getRegularFont());
        inputContainer = itemView.findViewById(ViewIds.emailInputLayout);
        sendContainer = itemView.findViewById(ViewIds.emailSendLayout);
        warningView = itemView.findViewById(ViewIds.emailErrorText);
        warningView.setTypeface(UiUtils.getRegularFont());
    }

    /**
     * Uses the first option from the input field as the warning text when one exists, and the
     * stock invalid-input string otherwise. Passing false only hides the view and never reads
     * content. When isVisible is true, content must have a non-null input field.
     */
    private void showWarning(boolean isVisible, MessageContent content) {
        if (isVisible) {
            warningView.setVisibility(View.VISIBLE);
            ArrayList<String> options = content.getInputField().getOptions();
            if (options != null && options.size() > 0) {
                warningView.setText(String.valueOf(options.get(0)));
            } else {
                warningView.setText(StringRes.invalidInputMessage);
            }
        } else {
            warningView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(Chat chat, ChatMessage message, boolean isLatest) {
        super.bind(chat, message, isLatest);
        // Wraps the bubble when neither the image nor the input row is shown
        boolean empty = true;
        MessageAdapter.setMessageText(titleView, message.getMessage(), incoming);
        // Leaves room for padding of 2 * (8 + 6) = 28 dp. For example, with a max width of 800 px
        // on a 2x screen, the text is capped at 800 - 56 = 744 px.
        titleView.setMaxWidth(getMaxWidth() - UiUtils.dpToPx(2 * (8 + 6)));
        MessageContent content = message.getContent();
        if (content != null && content.getImage() != null && content.getImage().getUrl() != null) {
            iconView.setVisibility(View.VISIBLE);
            empty = false;
            ImageLoader.load(iconView, content.getImage().getUrl(), 12);
        } else {
            iconView.setVisibility(View.GONE);
        }
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.openBotCardImage(message);
            }
        });
        // The input row appears only for the latest message, so older bubbles in the list stay
        // read-only.
        if (isLatest && content != null && content.getInputField() != null) {
            inputContainer.setVisibility(View.VISIBLE);
            empty = false;
            inputView.setHint(content.getInputField().getHint());
            String value = null;
            Hashtable<String, String> metadata = adapter.getMetadata();
            if (metadata != null) {
                value = metadata.get("value");
            }
            // A non-empty value in the adapter metadata wins, so text typed before the holder was
            // rebound comes back. The default is used only when that value is missing or empty.
            if (value != null && value.length() > 0) {
                inputView.setText(value);
                // Places the cursor after the restored text.
                inputView.setSelection(inputView.getText().toString().length());
            } else if (content.getInputField().getDefaultValue() != null) {
                // Seeds the metadata with the default so that pressing send without typing still
                // finds a value to validate.
                Hashtable<String, String> data = new Hashtable<>();
                data.put("value", content.getInputField().getDefaultValue());
                adapter.setMetadata(data);
                inputView.setText(content.getInputField().getDefaultValue());
                inputView.setSelection(inputView.getText().toString().length());
            } else {
                // Clears any text left over from an earlier binding of this recycled holder.
                inputView.setText(null);
            }
            // Posting runs the focus request and keyboard display on the view's message queue
            // after this bind call has returned.
            inputView.post(new Runnable() {
                @Override
                public void run() {
                    inputView.requestFocus();
                    ChatUtils.showKeyboard(inputView.getContext());
                }
            });
            String enteredText = inputView.getText().toString().trim();
            if ((enteredText.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(enteredText).matches())) {
                showWarning(true, content);
            } else {
                showWarning(false, content);
            }
            setRoundedBackground(sendContainer, UiUtils.dpToPx(3), ColorRes.sendButtonColor);
            sendContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the metadata rather than the EditText, so the value checked is
                    // whatever onTextChanged or the default seeding last stored.
                    String value = null;
                    Hashtable<String, String> metadata = adapter.getMetadata();
                    if (metadata != null) {
                        value = metadata.get("value");
                    }
                    if (value != null && value.trim().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches()) {
                        Hashtable<String, String> data = new Hashtable<>();
                        data.put("type", "email");
                        data.put("value", value.trim());
                        submitListener.handleSendFailure(value.trim(), data);
                        // Clears the shared value after handing it off, so a later bind does not
                        // restore the submitted text.
                        adapter.setMetadata(null);
                    } else {
                        showWarning(true, content);
                    }
                }
            });
        } else {
            inputContainer.setVisibility(View.GONE);
        }
        // For a text-only bubble, the layout wraps to the text instead of taking the full maximum
        // width.
        if (empty) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rootLayout.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            rootLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Hashtable<String, String> data = new Hashtable<>();
        data.put("value", s.toString());
        adapter.setMetadata(data);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int before) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        warningView.setVisibility(View.GONE);
    }

    /**
     * While this holder is registered, the setText calls made in bind also reach onTextChanged and
     * overwrite the metadata. Detaching before binding and attaching afterwards keeps those
     * programmatic changes out.
     */
    public void detachWatcher() {
        inputView.removeTextChangedListener(this);
    }

    /**
     * Registers this holder as the field's watcher. Adding it twice would deliver each edit twice.
     */
    public void attachWatcher() {
        inputView.addTextChangedListener(this);
    }
}
