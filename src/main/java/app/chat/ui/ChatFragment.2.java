package app.chat.ui;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Objects;

import app.chat.adapter.MessageAdapter;
import chat.api.AddVisitHandler;
import chat.api.ConnectionManager;
import chat.api.SendMessageThread;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;
import constants.ConversationId;
import core.TimeUtils;
import core.UiUtils;
import holders.ChatPrefs;
import holders.ChatViewHolder;
import holders.ChatViewHolder2;
import holders.PlayerHelper;
import json.JsonUtils;
import listeners.AttachmentListener;
import listeners.CardListener;
import listeners.ChatActionListener;
import listeners.ChatCallback;
import listeners.ChatEventListener;
import listeners.MessageActionListener;
import model.Chat;
import model.ChatMessage;
import model.ChatMessageBuilder;
import model.ChatOption;
import model.FormField;
import model.MessageContent;
import sdk.ChatSdk;
import sdk.ColorRes;
import sdk.LayoutRes;
import sdk.StringRes;
import sdk.ViewIds;
import app.visitor.ChatCardTask;
import app.visitor.ChatSendTask2;
import app.articles.ArticleCache;
import app.articles.ChatStatusUtils;
import app.articles.ChatUtils;
import app.articles.DialogUtils;
import app.articles.ThemeUtils;

public class ChatFragment extends BaseChatFragment implements View.OnClickListener, TextWatcher, MessageActionListener, AttachmentListener, View.OnTouchListener, CardListener, ChatEventListener, ChatActionListener, ChatCallback {
    private ChatViewHolder views;
    private Chat chat;
    private int pollCount = 0;
    private long recordStartTime = 0L;
    private int elapsedTicks = 0;
    private LinearLayoutManager layoutManager;
    private MessageAdapter chatAdapter;
    private boolean isLoading = false;
    private ChatPrefs countdownTimer2;
    private PlayerHelper waitTimer;
    private ChatViewHolder2 countdownTimer;
    private Handler statusHandler;
    private Handler uiHandler;
    private String errorMessage = null;

    private void updateViews() {
        if (chatAdapter != null) {
            if (chat != null) {
                // A null chat swaps in a null cursor.
                chatAdapter.swapCursor(ChatUtils.getMessagesCursor(chat.getChatId(), chat.getSessionId()), chat, layoutManager.n2());
            } else {
                chatAdapter.swapCursor(null, null, layoutManager.n2());
            }
            // The empty state is only ever hidden here, never shown again.
            if (chatAdapter.getItemCount() > 0) {
                views.getEmptyState().setVisibility(8);
                views.getMessageList().setVisibility(0);
            }
        }
        boolean hasCard = false;
        String cardTitle = null;
        String cardSubtitle = null;
        // A card is only considered for status 2 bot chats whose actionable message has not been
        // dismissed.
        if (chat != null && chat.getStatus() == 2 && chat.isBotChat()) {
            ChatMessage message = ChatUtils.getActionableMessage(chat.getChatId());
            if (message != null && message.isActionable() && !ArticleCache.isDismissed(chat.getChatId())) {
                MessageContent content = message.getContent();
                if (content != null && content.hasCard()) {
                    hasCard = true;
                    MessageContent.CardField card = content.getCard();
                    if (card != null) {
                        cardTitle = card.getTitle();
                        cardSubtitle = card.getSubtitle();
                    }
                }
            }
        }
        // The banner depends only on the device type, not on the card.
        if (!UiUtils.isTablet()) {
            views.getBannerView().setVisibility(View.VISIBLE);
        } else {
            views.getBannerView().setVisibility(View.GONE);
        }
        // The options card is shown only on tablets. Its click listener is replaced on every
        // refresh.
        if (hasCard && UiUtils.isTablet()) {
            views.getOptionsContainer().setVisibility(View.VISIBLE);

            // An empty title or subtitle leaves the previous text in place.
            if (cardTitle != null && cardTitle.length() > 0) {
                views.getOptionTitle().setText(cardTitle);
            }
            if (cardSubtitle != null && cardSubtitle.length() > 0) {
                views.getOptionSubtitle().setText(cardSubtitle);
            }
            views.getOptionCard().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap does nothing unless connected. The container hides as soon as the task
                    // starts, before any result arrives.
                    if (ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
                        new ChatSendTask2(chat.getVisitorUid(), chat.getOptionKey(), chat.getChatId(), (msg, code) -> postError(msg, code)).execute();
                        views.getOptionsContainer().setVisibility(View.GONE);
                    }
                }

                private void postError(String errorMsg, int errorCode) {
                    // The error callback is routed through uiHandler so the toast is shown on that
                    // handler's thread.
                    uiHandler.post(() -> showErrorToast(errorCode));
                }

                private void showErrorToast(int errorCode) {
                    String msg;
                    if (errorCode == ConversationId.NO_ONLINE_USER_IN_DEPARTMENT.code) {
                        msg = getLocalizedString(StringRes.transferNoOnlineUser);
                    } else if (errorCode == ConversationId.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code) {
                        msg = getLocalizedString(StringRes.transferAlreadyInProgress);
                    } else {
                        msg = getLocalizedString(StringRes.transferFailed);
                    }
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            views.getOptionsContainer().setVisibility(View.GONE);
        }
        if (chat != null && chat.isTimerRunning()) {
            views.getTimerLayout().setVisibility(View.VISIBLE);
            // Pads to at least two digits, so 5 shows as "05" while 123 stays "123".
            String paddedMin = new DecimalFormat("00").format(ChatUtils.toDisplayValue(Integer.valueOf(chat.getTimerCount())));
            views.getTimerText().setText(paddedMin);
            // A countdown needs start, duration and count all positive. Otherwise the timer is
            // hidden and cancelled even though the chat reports it running.
            if (chat.getTimerStart() > 0 && chat.getTimerDuration() > 0 && chat.getTimerCount() > 0) {
                // The length passed is count times duration before conversion, for example 3 × 20
                // = 60.
                startCountdown2(chat.getTimerStart(), ChatUtils.toSeconds(chat.getTimerCount() * chat.getTimerDuration()));
            } else {
                views.getTimerLayout().setVisibility(View.GONE);
                if (waitTimer != null) {
                    waitTimer.cancel();
                }
            }
        } else {
            views.getTimerLayout().setVisibility(View.GONE);
            if (waitTimer != null) {
                waitTimer.cancel();
            }
        }
        // The options menu is rebuilt only while attached to an activity.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    private void clearInputState() {
        recordStartTime = 0L;
        elapsedTicks = 0;
        views.getInputBox().setText("");
    }

    private void resetSwipeState() {
        refreshInBackground(false);
        views.getSwipeTarget().setX(0.0F);
        views.getSwipeTarget().setAlpha(1.0F);
        views.getSwipeHint().setVisibility(View.GONE);
        views.getDefaultBar().setVisibility(View.VISIBLE);
        // Zero duration resets the icon scale immediately.
        views.getSwipeIcon().animate().scaleX(1.0F).setDuration(0L).start();
        views.getSwipeIcon().animate().scaleY(1.0F).setDuration(0L).start();
    }

    private void acceptConsentAndSend(Chat chat2) {
        // Consent is stored before the question is shown.
        saveConsent();
        showProactiveQuestion(chat2);
    }

    private void saveDraft() {
        // A draft is saved only for an existing chat whose status is not 4, with no consent
        // pending and input that is not blank. Blank input leaves any stored draft unchanged.
        if (chat != null && chat.getStatus() != 4 && !ChatUtils.isGdprConsentPending()) {
            String draft = views.getMessageInput().getText().toString();
            if (draft.trim().length() > 0) {
                chat.setDraft(draft);
                if (getContext() != null) {
                    ChatDatabase.INSTANCE.updateChat(getContext().getContentResolver(), chat);
                }
            }
        }
    }


    private void sendVisitorMessage(String text, ContentResolver resolver, String hashHint, boolean createLocal) {
        // With createLocal, a pending row is inserted and its result as text becomes the hash.
        // Otherwise hashHint is used as given.
        String resolvedHash = createLocal ? ChatUtils.toText(insertPendingMessage(text, resolver)) : hashHint;
        FormField formInput = ArticleCache.getActiveForm();
        if (formInput != null && formInput.getQuestion().getInput() != null) {
            String inputType = formInput.getQuestion().getInput().getFieldName();
            // Field names are matched ignoring case. Any other field name leaves the visitor
            // details untouched.
            if (inputType.equalsIgnoreCase("visitor_name")) {
                ChatSdk.Visitor.setName(text);
            } else if (inputType.equalsIgnoreCase("visitor_email")) {
                ChatSdk.Visitor.setEmail(text);
            } else if (inputType.equalsIgnoreCase("visitor_phone")) {
                ChatSdk.Visitor.setContactNumber(text);
            }
        }
        // Views are refreshed before the thread starts, so a newly inserted pending row is already
        // listed.
        updateViews();
        SendMessageThread thread = new SendMessageThread(chat, ChatUtils.getDeviceId(), text, resolvedHash);
        thread.setCallback(this);
        thread.start();
    }

    private void processChatItem(Chat chat2, ChatMessage message, boolean forceStart, boolean isNewMsg) {
        // The input is cleared even when chat2 is null.
        views.getMessageInput().setText("");
        if (chat2 != null) {
            if (isNewMsg) {
                ContentResolver resolver = getActivity().getContentResolver();
                ChatDatabase.INSTANCE.insertMessage(resolver, message);
                updateViews();
            }
            ChatOption optionItem = ChatStatusUtils.getOption(chat2.getOptionKey());
            // A null message falls back to the last stored message of the chat.
            if (message == null) {
                message = ChatDatabase.INSTANCE.getLastMessage(chat2.getChatId());
            }
            // message is reassigned above, so this effectively final copy is what the lambda
            // captures.
            ChatMessage finalMsg = message;
            // An unavailable option with a positive queue time opens the conversation instead of
            // starting a visit.
            if (optionItem != null && !optionItem.isAvailable() && ChatUtils.getQueueTime() > 0L) {
                ChatUtils.clearPendingState();
                openConversation(chat2.getChatId(), chat2.getSessionId(), finalMsg.getMessageText());
            } else if (chat2.getOptionKey() == null) {
                if (ArticleCache.getActiveForm() != null) {
                    // The flag is true only for the chat id "trigger_temp_chid", compared ignoring
                    // case.
                    sendBotQuestions("trigger_temp_chid".equalsIgnoreCase(chat2.getChatId()));
                } else {
                    ChatUtils.runAfterSync(() -> handleTriggerChat(chat2, finalMsg));
                }
            } else if (Objects.equals(errorMessage, chat2.getSessionId())) {
                return;
            } else if (ChatUtils.getLastMessage(chat2.getChatId()).getStatus() == DbContract.MessageStatus.FAILURE.getValue()) {
                return;
            } else {
                ChatUtils.clearPendingState();
                boolean isTriggerChat = chat2.getStatus() == 5;
                AddVisitHandler addVisitHandler = new AddVisitHandler(chat2, finalMsg, isTriggerChat, forceStart);
                if (ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
                    addVisitHandler.execute();
                } else {
                    TimeUtils.reconnect();
                    // When disconnected, the handler is queued behind a reconnect rather than
                    // dropped.
                    TimeUtils.enqueue(addVisitHandler);
                }
                // This is recorded only after the handler has been executed or queued.
                errorMessage = chat2.getSessionId();
            }
        }
    }

    private void sendCardMessage(String message, Hashtable cardData) {
        // Nothing is stored or sent when the text is null or the connection is not CONNECTED.
        if (message == null || ConnectionManager.getState() != ConnectionManager.ConnectionState.CONNECTED) {
            return;
        }
        if (views.getRecyclerView() != null) {
            views.getRecyclerView().l1(0);
        }
        long timestamp = TimeUtils.currentTime();
        MessageContent fallback = null;
        // Type 2 is the default. A card takes its type from the built content, still falling back
        // to 2.
        int messageType = 2;
        try {
            if (cardData != null) {
                Hashtable ht = new Hashtable();
                Hashtable cardDataHt = new Hashtable();
                // Only the "type" and "value" keys are copied. The value is parsed as JSON from
                // its text form.
                if (cardData.containsKey("type"))
                    cardDataHt.put("type", cardData.get("type"));
                if (cardData.containsKey("value"))
                    cardDataHt.put("value", JsonUtils.parse(ChatUtils.toText(cardData.get("value"))));
                ht.put("card_data", cardDataHt);
                fallback = new MessageContent(ht);
                messageType = fallback.getMessageType(2);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        // The timestamp serves as both times and, as text, as the message id. Two cards in the
        // same millisecond get the same id.
        ChatMessage msg = new ChatMessageBuilder(chat.getSessionId(), chat.getChatId(), messageType, ChatUtils.getVisitorId(), timestamp, timestamp, DbContract.MessageStatus.NOTSENT.getValue()).setText(message).setMessageId("" + timestamp).setMeta(ChatUtils.getMetaInfo()).build();
        if (fallback != null) {
            msg.setContent(fallback);
        }
        chat.setPendingMessage(message);
        chat.setPendingTime(timestamp);
        ContentResolver resolver = getActivity().getContentResolver();
        ChatDatabase.INSTANCE.insertMessage(resolver, msg);
        // The state is read again here. If it changed since the entry check, the message stays
        // stored as NOTSENT and no card task is started.
        if (ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
            new ChatCardTask(chat.getChatId(), msg, cardData, chat.getVisitorUid()).start();
        }
    }

    private void updateSendButtonState() {
        boolean shouldEnable = canShowSendButton();
        if (shouldEnable) {
            // A shown button is 50dp wide. Width 0 in the else branch collapses it.
            views.getSendButton().getLayoutParams().width = UiUtils.dpToPx(50.0F);
            boolean isActive = isSendEnabled();
            if (isActive) {
                views.getSendButton().setOnClickListener(this);
                ChatUtils.applyRipple(views.getSendButton());
                views.getSendIcon().setAlpha(1.0F);
            } else {
                // An inactive button loses its listener and clickability, and its icon is dimmed
                // to 38% alpha.
                views.getSendButton().setOnClickListener(null);
                views.getSendButton().setClickable(false);
                views.getSendButton().setBackgroundResource(0);
                views.getSendIcon().setAlpha(0.38F);
            }
            // The icon tint is applied only while a context is attached.
            if (getContext() != null) {
                int colorId = isActive ? ColorRes.sendIconEnabled : ColorRes.sendIconDisabled;
                int color = ThemeUtils.getColor(getContext(), colorId);
                views.getSendImage().getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            views.getSendButton().getLayoutParams().width = UiUtils.dpToPx(0.0F);
            views.getSendButton().setOnClickListener(null);
            views.getSendButton().setClickable(false);
            views.getSendButton().setBackgroundResource(0);
        }
    }

    private void showConsentDialog(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(LayoutRes.consentDialog, null);
        builder.setView(dialogView);
        builder.setTitle(getLocalizedString(StringRes.consentTitle));
        TextView dialogMessage = (TextView) dialogView.findViewById(ViewIds.consentMessage);
        dialogMessage.setTypeface(UiUtils.getRegularTypeface());
        dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
        String baseText = getLocalizedString(StringRes.consentMessage);
        String privacyText = getLocalizedString(StringRes.privacyPolicy);
        String url = ChatUtils.getPrivacyPolicyUrl();
        // Without a URL the message is plain text with no link.
        if (TextUtils.isEmpty(url)) {
            dialogMessage.setText(baseText);
        } else {
            SpannableString fullText = new SpannableString(baseText + " " + privacyText);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.BLACK);
                    ds.setUnderlineText(true);
                }

                @Override
                public void onClick(View widget) {
                    ChatUtils.openUrl(url);
                }
            };
            // Start skips the joining space. For example, a 20-character message and a
            // 14-character link text give the range 21 to 35.
            int start = baseText.length() + 1;
            int end = fullText.length();
            fullText.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int color = ThemeUtils.getAccentColor(getActivity());
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            fullText.setSpan(colorSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            dialogMessage.setText(fullText);
        }
        // Cancelling or declining puts the original text back into the input.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ChatFragment.this.setInputText(ChatFragment.this.views.getMessageInput(), message);
            }
        });
        builder.setPositiveButton(StringRes.consentAccept, onClickListener);
        builder.setNegativeButton(StringRes.consentDecline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatFragment.this.setInputText(ChatFragment.this.views.getMessageInput(), message);
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        // The dialog buttons exist only once shown, hence this listener. -2 is the negative button
        // and -1 the positive one.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog2) {
                Button negativeBtn = dialog.getButton(-2);
                negativeBtn.setTextColor(ThemeUtils.getColor(ChatFragment.this.getContext(), ColorRes.dialogButtonText));
                Button positiveBtn = dialog.getButton(-1);
                positiveBtn.setTextColor(ThemeUtils.getColor(ChatFragment.this.getContext(), ColorRes.dialogButtonText));
            }
        });
        dialog.show();
    }

    private void saveConsent() {
        SharedPreferences prefs = UiUtils.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // apply() writes asynchronously. This is the flag read when deciding whether to ask for
        // consent.
        editor.putBoolean("chat_gdpr_consent", true);
        editor.apply();
        if (chat != null) {
            ChatDatabase.INSTANCE.updateChat(getActivity().getContentResolver(), chat);
        }
    }

    private boolean isSendEnabled() {
        if (UiUtils.isTablet()) {
            // && binds tighter than ||, so an enabled bot alone is enough. Otherwise statuses 7,
            // 6, 3 and 4 block sending. On non-tablets the result is always false.
            boolean hasContent = ArticleCache.isBotEnabled() || chat != null && chat.getStatus() != 7 && chat.getStatus() != 6 && chat.getStatus() != 3 && chat.getStatus() != 4;
            if (hasContent) {
                hasContent = !hasPendingWait();
            }
            if (hasContent && (ChatUtils.isOfflineMode()
                    || chat != null && "temp_chid".equalsIgnoreCase(chat.getChatId()))) {
                hasContent = false;
            }
            if (hasContent && chat != null) {
                ChatMessage lastMsg = ChatUtils.getLastMessage(chat.getChatId());
                // A last message of type 23 disables sending.
                if (lastMsg != null && lastMsg.getType() == 23) {
                    return false;
                }
            }
            return hasContent;
        }
        return false;
    }

    private void setInputText(EditText field, String text) {
        field.setText(text);
        // Places the cursor after the restored text.
        field.setSelection(field.length());
    }

    private boolean shouldEnableSend() {
        boolean valid = false;
        if (UiUtils.isTablet()) {
            if (chat != null) {
                // Offline mode or status 6 needs only non-blank text. Otherwise a connection is
                // also required.
                if (ChatUtils.isOfflineMode() || chat.getStatus() == 6) {
                    valid = views.getMessageInput().getText().toString().trim().length() > 0;
                } else {
                    valid = ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED && views.getMessageInput().getText().toString().trim().length() > 0;
                }
                if (valid) {
                    valid = !hasPendingWait();
                }
                if (valid) {
                    ChatMessage lastMsg = ChatUtils.getLastMessage(chat.getChatId());
                    if (lastMsg == null) {
                        return valid;
                    }
                    String userId = ChatUtils.getVisitorId();
                    boolean offline = ChatUtils.isOfflineMode();
                    if ((offline && userId != null && userId.equalsIgnoreCase(lastMsg.getSenderId())) || lastMsg.getType() == 23) {
                        // The visitor's own last message only unlocks sending again after 30 seconds
                        if (userId != null && userId.equalsIgnoreCase(lastMsg.getSenderId()) && ArticleCache.getActiveForm() != null) {
                            // For a message sent at time t, sending unlocks once the current time
                            // passes t + 30000.
                            valid = lastMsg.getTimestamp() + 30000L < TimeUtils.currentTime();
                        } else {
                            valid = false;
                        }
                    }
                } else if (chat.getStatus() == 1) {
                    valid = ChatUtils.getVisitorId() != null && views.getMessageInput().getText().toString().trim().length() > 0;
                }
            } else {
                // Without a chat, a known visitor id and non-blank text are enough.
                valid = ChatUtils.getVisitorId() != null && views.getMessageInput().getText().toString().trim().length() > 0;
            }
        }
        return valid;
    }

    private void checkConsentAndSend(Chat chat2, int consentType) {
        boolean consented = UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false);
        // The dialog is shown only for consent type 1 with no stored consent. Otherwise the flow
        // goes straight on.
        if (consentType == 1 && !consented) {
            AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
            View dialogView = getActivity().getLayoutInflater().inflate(LayoutRes.consentDialog, null);
            builder.setView(dialogView);
            builder.setTitle(getLocalizedString(StringRes.consentTitle));
            TextView dialogMessage = (TextView) dialogView.findViewById(ViewIds.consentMessage);
            dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
            String baseText = getLocalizedString(StringRes.consentMessage);
            String privacyText = getLocalizedString(StringRes.privacyPolicy);
            String url = ChatUtils.getPrivacyPolicyUrl();
            if (TextUtils.isEmpty(url)) {
                dialogMessage.setText(baseText);
            } else {
                SpannableString fullText = new SpannableString(baseText + " " + privacyText);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.BLACK);
                        ds.setUnderlineText(true);
                    }

                    @Override
                    public void onClick(View widget) {
                        ChatUtils.openUrl(url);
                    }
                };
                int start = baseText.length() + 1;
                int end = fullText.length();
                fullText.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int color = ThemeUtils.getAccentColor(getActivity());
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
                fullText.setSpan(colorSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                dialogMessage.setText(fullText);
            }
            builder.setPositiveButton(StringRes.consentAccept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ChatFragment.this.acceptConsentAndSend(chat2);
                }
            });
            builder.setNegativeButton(StringRes.consentDecline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining sets status code 7 and an empty message.
                    chat2.setStatusCode(7);
                    chat2.setMessage("");
                    ContentResolver resolver = ChatSdk.getInstance().getApplication().getContentResolver();
                    ChatDatabase.INSTANCE.updateChat(resolver, ChatFragment.this.chat);
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog2) {
                    Button negativeBtn = dialog.getButton(-2);
                    negativeBtn.setTextColor(ThemeUtils.getAccentColor(ChatFragment.this.getContext()));
                    Button positiveBtn = dialog.getButton(-1);
                    positiveBtn.setTextColor(ThemeUtils.getAccentColor(ChatFragment.this.getContext()));
                }
            });
            dialog.show();
        } else {
            acceptConsentAndSend(chat2);
        }
    }

    private void sendWithConsent(Chat chat2, ChatMessage message, boolean forceStart, boolean isNewMsg) {
        if (ChatUtils.isGdprConsentPending()) {
            // On this path message must not be null, since its text is read to restore the input.
            showConsentDialog(message.getMessageText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ChatFragment.this.saveConsent();
                    ChatFragment.this.processChatItem(chat2, message, forceStart, isNewMsg);
                }
            });
        } else {
            processChatItem(chat2, message, forceStart, isNewMsg);
        }
    }

    private boolean hasPendingWait() {
        boolean pendingWait = false;
        if (chat != null && layoutManager != null) {
            Cursor cursor = ChatUtils.getMessagesCursor(chat.getChatId(), chat.getSessionId());
            if (cursor != null) {
                // Only the row the cursor yields first is examined. Which message that is depends
                // on the order returned by getMessagesCursor.
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    ChatMessage message = new ChatMessage(cursor);
                    if (chat.isBotChat()) {
                        // In bot chats a type 5 message never blocks input.
                        if (message.getType() == 5) {
                            pendingWait = false;
                        } else {
                            if (message.isFromVisitor()) {
                                pendingWait = true;
                            } else if (message.getContent() != null) {
                                String status = message.getContent().getStatus();
                                if (status != null && status.equalsIgnoreCase("pending")) {
                                    // A pending reply blocks input for up to three minutes
                                    long elapsed = TimeUtils.currentTime() - message.getCreatedTime();
                                    if (elapsed < 180000L) {
                                        // Any earlier wake-up is dropped first, so only one is
                                        // ever queued. For example, with a reply created 60000 ms
                                        // ago, message 0 fires after 120000 ms, exactly when the
                                        // three minutes run out.
                                        statusHandler.removeMessages(0);
                                        statusHandler.sendEmptyMessageDelayed(0, 180000L - elapsed);
                                        pendingWait = true;
                                    } else {
                                        pendingWait = false;
                                    }
                                } else if (message.getContent().isAwaitingResponse()) {
                                    pendingWait = true;
                                } else {
                                    pendingWait = false;
                                }
                            } else {
                                pendingWait = false;
                            }
                            // A system message or an unanswered wait_for_user_input overrides the
                            // result above. This holds even for a pending reply older than three
                            // minutes.
                            if (message.isSystemMessage() || message.getContent() != null && message.getContent().getType() != null
                                    && message.getContent().getType().equalsIgnoreCase("wait_for_user_input") && !message.getContent().isInputReceived()) {
                                pendingWait = true;
                            }
                        }
                    } else {
                        // Non-bot chats use the same three conditions but have no three-minute
                        // expiry for pending replies.
                        pendingWait = message.isSystemMessage()
                                || message.getContent() != null && message.getContent().isAwaitingResponse()
                                || message.getContent() != null && message.getContent().getType() != null
                                && message.getContent().getType().equalsIgnoreCase("wait_for_user_input") && !message.getContent().isInputReceived();
                    }
                }
            }
        }
        if (pendingWait) {
            // A detected wait blocks input only while the chat status is neither 4 nor 3. The
            // null-chat case cannot reach here with pendingWait set, because pendingWait is only
            // set to true inside the chat != null branch.
            return chat == null || chat.getStatus() != 4 && chat.getStatus() != 3;
        }
        return false;
    }
}
