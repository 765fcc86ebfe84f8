package app.chat.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zoho.livechat.android.provider.ChatContract.MessageStatus;
import com.zoho.livechat.android.provider.ChatDatabase;

import app.chat.adapter.MessageAdapter;

import broadcast.BroadcastHelper;

import helpers.TimeUtils;
import helpers.UiUtils;

import listeners.AttachmentListener;
import listeners.CardListener;
import listeners.ChatActionListener;
import listeners.ChatCallback;
import listeners.ChatEventListener;
import listeners.MessageActionListener;

import models.Agent;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;
import models.FormField;

import chat.api.ConnectionManager;
import chat.api.SendMessageThread;
import chat.api.TranscriptRequest;

import picker.PickerState;

import sdk.ChatSdk;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.LayoutRes;
import sdk.StringRes;
import sdk.ViewIds;

import app.visitor.ChatCardTask;
import app.visitor.DepartmentStatusTask;
import app.visitor.DraftSender;
import app.visitor.SyncTask;
import tasks.TranslationTask;

import app.articles.ArticleCache;
import app.articles.AudioRecorder;
import app.articles.ChatStatusUtils;
import app.articles.ChatUtils;
import app.articles.DialogUtils;
import app.articles.ThemeUtils;

import widgets.ChatPrefs;
import widgets.ChatViewHolder;
import widgets.ChatViewHolder2;
import widgets.QueueTimer;

/**
 * Chat screen for one conversation. Most of its state changes arrive as broadcasts handled by
 * chatReceiver, with the draft handler and the three timers on top. Every listener interface it
 * implements is served by this one instance.
 */
public class ChatFragment extends BaseChatFragment implements
        View.OnClickListener,
        TextWatcher,
        MessageActionListener,
        AttachmentListener,
        View.OnTouchListener,
        CardListener,
        ChatEventListener,
        ChatActionListener,
        ChatCallback {

    public Handler handler;
    private ChatViewHolder views;
    private LinearLayoutManager layoutManager;
    private MessageAdapter chatAdapter;
    private Chat chat;
    private boolean isRecording = false;
    private AudioRecorder audioRecorder;
    private long recordStartTime = 0;
    private String chatId;
    private String conversationId;
    private int pendingCount = 0;
    private int pollCount = 0;
    private AlertDialog dialog = null;
    private int elapsedTicks = 0;
    private int maxTicks = 3600;
    private boolean isLoading = false;
    private String draftText = "";
    private ActionBar actionBar;
    private Uri attachmentUri = null;
    private String errorMessage = null;
    private boolean autoScroll = true;

    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            if (message != null && message.equalsIgnoreCase("refreshchat")) {
                String receivedChatId = intent.getStringExtra("chid");
                String receivedConversationId = intent.getStringExtra("conversation_id");
                // Captured before any reload so the status check further down can tell a real
                // change from a repeat. It stays -1 when no chat is shown, so any later status
                // counts as a change.
                int oldStatus = -1;
                if (receivedChatId != null) {
                    if (chat != null) {
                        oldStatus = chat.getStatus();
                    }
                    // Matches either the same chat id, or a shown chat that still carries a
                    // placeholder id ("temp_chid" or "trigger_temp_chid"). The placeholder case
                    // applies only when the broadcast has no conversation id and chats are not
                    // blocked, so the placeholder can take over the stored chat for the
                    // broadcast's id.
                    if ((chatId != null && chatId.equals(receivedChatId)) ||
                            chat != null && receivedConversationId==null &&(chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) && !ChatUtils.isChatBlocked()) {
                        // Reload the chat only when it matches the one shown in this fragment

                        if (!intent.hasExtra("sentmail")) {
                            // Broadcasts with a "sentmail" extra skip the reload and the unread
                            // reset. Only the toast and updateViews further down act on them.
                            Chat chat2 = ChatUtils.getChat(receivedChatId);
                            // A missing stored chat leaves the previous chat in place rather than
                            // clearing it.
                            if (chat2 != null) {
                                chat = chat2;
                            }
                            ChatUtils.clearUnreadCount(receivedChatId);

                            if (chat != null && chat.getChatId() != null) {
                                // chatId follows the reloaded chat. After a placeholder is
                                // replaced, later broadcasts then match on the plain id
                                // comparison.
                                chatId = chat.getChatId();
                            }
                        }
                    }
                    // Second match path, by conversation id. It needs a non-empty id equal to
                    // either the fragment's conversationId or the chat's own (case-insensitive).
                    if(receivedConversationId!=null && !receivedConversationId.isEmpty() && ((conversationId!=null && conversationId.equals(receivedConversationId)) || (chat!=null && chat.getConversationId()!=null &&chat.getConversationId().equalsIgnoreCase(receivedConversationId)))) {
                        Chat chat2 = ChatUtils.getChatByConversationId(receivedConversationId);
                        if (chat2 != null) {
                            chat = chat2;
                        }
                            if (chat != null && chat.getChatId() != null) {
                                chatId = chat.getChatId();
                            }

                    }


                        // Everything below runs only when the broadcast's chat id is the chat now
                        // shown. Any other id is handled only for "offlinecase".
                        if (chat != null && receivedChatId.equalsIgnoreCase(chat.getChatId())) {
                            // Reload only on the transition into status 4, not on every refresh
                            // while the status is already 4.
                            if (chat.getStatus() == 4 && oldStatus!=chat.getStatus()) {
                                reloadChatIfNeeded();
                            }
                            updateTitle();
                            // Re-read after reloadChatIfNeeded and updateTitle, so the branches
                            // below see the latest stored state.
                            Chat chat2 = ChatUtils.getChat(receivedChatId);
                            if(chat2!=null)
                            {
                                chat = chat2;
                            }
                            if (intent.hasExtra("endchat")) {
                                // On end, hide the end timer and cancel all three timers so none
                                // of them fires against an ended chat.
                                views.getEndTimerView().setVisibility(View.GONE);
                                if(countdownTimer2!=null)
                                {
                                    countdownTimer2.cancel();
                                }
                                if(countdownTimer!= null)
                                {
                                    countdownTimer.cancel();
                                }
                                if(waitTimer != null)
                                {
                                    waitTimer.cancel();
                                }
                                ChatUtils.hideKeyboard(views.getMessageInput());

                                // A new reversed vertical layout manager replaces the old one
                                // before the refresh.
                                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
                                views.getRecyclerView().setLayoutManager(layoutManager);
                                refreshChatUi();

                                if (chatAdapter != null) {
                                    layoutManager.y1(0);
                                }

                            } else if (intent.hasExtra("sentmail")) {
                                if (intent.getBooleanExtra("sentmail", false)) {
                                    Toast.makeText(getContext(), StringRes.transcript_sent, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), StringRes.transcript_failed, Toast.LENGTH_SHORT).show();
                                }
                                updateViews();
                            } else if (intent.hasExtra("StartWaitingTimer")) {
                                if(chat!=null) {
                                    // The wait timer restarts only when both the queue start time
                                    // and the configured waiting time are positive. Otherwise it
                                    // is hidden, unless the chat still reports an active queue
                                    // timer.
                                    if (chat.getQueueStartTime() > 0 && ChatUtils.getWaitingTime() > 0) {
                                        startWaitingTimer(chat.getQueueStartTime(), ChatUtils.getWaitingTime());
                                    } else if (!chat.isQueueTimerActive()) {
                                        views.getWaitingTimerView().setVisibility(View.GONE);
                                        if (waitTimer != null) {
                                            waitTimer.cancel();
                                        }
                                    }
                                }
                                refreshChatUi();
                            } else if (intent.hasExtra("EndWaitingTimer")) {
                                if(countdownTimer2!= null)
                                {
                                    countdownTimer2.cancel();
                                }
                                refreshChatUi();
                            } else {
                                refreshChatUi();
                            }

                            // Runs after whichever branch above was taken, whenever "istranslated"
                            // is true.
                            if (intent.getBooleanExtra("istranslated", false)) {
                                String lang = intent.getStringExtra("lang");
                                AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
                                View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_translation, null);
                                builder.setView(view);
                                builder.setTitle(T0(StringRes.translation_title));

                                TextView textView = view.findViewById(ViewIds.translation_text);
                                textView.setTypeface(UiUtils.getRegularTypeface());
                                textView.setMovementMethod(LinkMovementMethod.getInstance());

                                String translationMessage = T0(StringRes.translation_message);
                                String linkText = T0(StringRes.know_more);
                                String knowMoreUrl=ChatUtils.getTranslationInfoUrl();

                                // With no info URL the message is shown as plain text, without a
                                // link.
                                if(TextUtils.isEmpty(knowMoreUrl))
                                {
                                    textView.setText(translationMessage);
                                }
                                else {
                                    // The link text follows one space, so the spans start at
                                    // translationMessage.length() + 1. Example: "Translated" (10
                                    // chars) + " " + "Know more" gives a 20-char string with the
                                    // link over 11..20.
                                    SpannableString spannableString = new SpannableString(translationMessage + " " + linkText);
                                    spannableString.setSpan(new ClickableSpan() {

                                        @Override
                                        public void updateDrawState(TextPaint ds) {
                                            super.updateDrawState(ds);
                                            ds.setColor(ThemeUtils.getAccentColor(getActivity()));
                                            ds.setUnderlineText(true);
                                        }

                                        @Override
                                        public void onClick(View v)
                                        {
                                                ChatUtils.openUrl(knowMoreUrl);
                                        }
                                    }, translationMessage.length() + 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    spannableString.setSpan(new ForegroundColorSpan(ThemeUtils.getAccentColor(getActivity())), translationMessage.length() + 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                    textView.setText(spannableString);
                                }

                                builder.setPositiveButton(StringRes.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Accept calls TranslationTask only in mode 2. In any
                                        // other mode the button just closes the dialog.
                                        if (ChatUtils.getTranslationMode() == 2) {
                                            new TranslationTask(chat.getVisitorChatId(), lang, true).execute();
                                        }
                                    }
                                });
                                // Only mode 2 adds the decline path, which sends false to
                                // TranslationTask.
                                if (ChatUtils.getTranslationMode() == 2) {
                                    builder.b(false);
                                    builder.setNegativeButton(StringRes.decline, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new TranslationTask(chat.getVisitorChatId(), lang, false).execute();
                                        }
                                    });
                                }

                                final AlertDialog alertDialog = builder.create();
                                // The button colour is set in onShow because AlertDialog creates
                                // its buttons only when shown. getButton returns null before that.
                                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAccentColor(getActivity()));
                                    }
                                });
                                // A touch outside the dialog does not dismiss it.
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.show();
                            }
                        } else {
                            if (intent.hasExtra("offlinecase")) {
                                // Replaces the shown chat with the stored chat for the broadcast's
                                // id. That result may be null.
                                chat = ChatUtils.getChat(receivedChatId);
                                refreshChatUi();
                            }
                        }

                }

            }
            else if (message != null && message.equalsIgnoreCase("refreshchatlist")) {
                updateViews();
                updateInputState();
            } else if (chat == null || chat.getStatus() != 4) {
                if (message.equalsIgnoreCase("closeui")) {
                    try {
                        // getActivity is null once detached. Any failure while finishing is
                        // logged, not rethrown.
                        if(getActivity() != null) getActivity().finish();
                    } catch (Exception e) {
                        ChatUtils.log(e);
                    }
                } else if (message.equalsIgnoreCase("checkandshareScreenshot")) {
                    sendPendingCameraImage();
                }  else if(message.equalsIgnoreCase("setTitle")) {
                    updateTitle();
                } else if(message.equalsIgnoreCase("chattimerstart")) {
                     String endTimerTime = intent.getStringExtra("endtimerstart");
                     String endTimerTotalTime = intent.getStringExtra("endtimertime");
                    // Both timer values arrive as strings and are converted before the countdown
                    // starts.
                    long timelimit = ChatUtils.toLong(endTimerTime);
                    int timelimittotal = ChatUtils.toInt(endTimerTotalTime);
                    String chId=intent.getStringExtra("chid");
                    startCountdown(timelimit,timelimittotal);
                    // After starting the countdown, a "refreshchat" for the same chid is
                    // broadcast. This receiver and any other registered one then reload that chat.
                    Intent intent1 = new Intent("receivelivechat");
                    intent1.putExtra("message", "refreshchat");
                    intent1.putExtra("chid", chId);
                    BroadcastHelper.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent1);
                }
                else if(message.equalsIgnoreCase("endchattimer")) {
                    views.getEndTimerView().setVisibility(View.GONE);
                    if(countdownTimer != null){
                        countdownTimer.cancel();
                    }
                    updateViews();
                } else if (message.equalsIgnoreCase("ontyping")) {
                    String ch = intent.getStringExtra("chid");
                    boolean typing = intent.getBooleanExtra("typing", false);
                    // The first branch is taken only for a typing event for this chat's remote id,
                    // while typing is true and the status is neither 4 nor 3. Every other case
                    // takes the second branch.
                    if (ch != null && chat != null && ch.equalsIgnoreCase(chat.getRemoteChatId()) && typing && chat.getStatus() != 4 && chat.getStatus() != 3) {
                        actionBar.E(StringRes.typing);
                    } else {
                        actionBar.F(null);
                    }
                } else if (message.equalsIgnoreCase("onInvalidOperation")) {
                    errorMessage = null;
                    Toast.makeText(ChatSdk.getInstance().getContext(), StringRes.invalid_operation, Toast.LENGTH_SHORT).show();
                    updateViews();
                } else if (message.equalsIgnoreCase("wmsconnect")) {
                    // On reconnect, refresh in the background and re-evaluate the send button.
                    refreshInBackground(false);
                    updateSendButtonState();
                    actionBar.F(null);
                    updateViews();
                } else if (message.equalsIgnoreCase("networkstatus")) {
                    updateInputState();
                }
            }
        }
    };

    private Handler statusHandler;
    /**
     * Every message, whatever its content, just re-evaluates the input state.
     */
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            updateInputState();
        }
    }

    // Sends the typed draft every 3 seconds when it has changed
    private class DraftSaveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (chat == null) {
                // With no chat yet, keep polling every 3 seconds without sending anything.
                sendEmptyMessageDelayed(0, 3000);
            } else {
                String str = views.getMessageInput().getText().toString().trim();
                // The text is trimmed and compared case-insensitively. Edits that change only case
                // or surrounding whitespace are never sent as a new draft.
                if (!draftText.equalsIgnoreCase(str)) {
                    new DraftSender(chat.getVisitorChatId(), str, ChatUtils.getVisitorId(), chat.getChatId()).send();
                    draftText = str;
                }
                // Reschedules itself, so the loop continues until its messages are removed from
                // this handler.
                sendEmptyMessageDelayed(0, 3000);
            }
        }
    }

    /**
     * Fails with an exception when no chat id is present. When only the chat id is given, the
     * conversation id is taken from the stored chat, if there is one.
     */
    private void loadChatFromArguments() throws Exception {
        if (q0() != null) {
            chatId = q0().getString("chid", null);
            conversationId = q0().getString("convID", null);
        }
        if (chatId != null) {
            if (conversationId == null) {
                chat = ChatUtils.getChat(chatId);
                if(chat != null)
                    conversationId = chat.getConversationId();
            }
            setupChat(chatId, conversationId);
        } else {
            throw new Exception("Chat id is empty");
        }
    }

    private void setupChat(String chatId, String conversationId) {
        // A conversation id, when known, takes precedence over the chat id for the lookup.
        if (conversationId != null) {
            chat = ChatUtils.getChatByConversationId(conversationId);
        } else {
            chat = ChatUtils.getChat(chatId);
        }

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);

        // With no stored chat, getMessages is called with null ids.
        chatAdapter = new MessageAdapter(ChatUtils.getMessages(chat!=null?chat.getChatId():null,chat!=null?chat.getConversationId():null), chat, layoutManager.n2(), this);
        chatAdapter.setListener(this);
        views.getRecyclerView().setAdapter(chatAdapter);

        views.getRecyclerView().setLayoutManager(layoutManager);

        // These handlers exist only after setupChat has run.
        handler = new DraftSaveHandler();
        closeHandler = new TimerHandler();
        statusHandler = new RefreshHandler();

        // The picker selection is cleared unless the picker is active. This happens before
        // sendPendingCameraImage runs.
        if(!PickerState.active)
        {
            PickerState.selection=null;
        }
        sendPendingCameraImage();

        if (views.getRootLayout() != null) {
            if (ThemeUtils.getThemeName(views.getRootLayout().getContext()).equalsIgnoreCase("DARK")) {
                views.getBackgroundView().setVisibility(View.GONE);
            } else {
                views.getBackgroundView().setVisibility(View.VISIBLE);
            }
        }

        if (chat != null) {
            // A "temp_chid" chat shows the chat layout even before it has any messages.
            if ("temp_chid".equals(chatId) || chatAdapter.getItemCount() != 0) {
                views.getEmptyStateView().setVisibility(View.GONE);
                views.getChatLayout().setVisibility(View.VISIBLE);
            } else {
                views.getEmptyStateView().setVisibility(View.VISIBLE);
                views.getChatLayout().setVisibility(View.GONE);
            }
            // Status 4 or 3 reloads. Status 1 or 5 may start sending. Other statuses fetch the
            // transcript when the id is valid. Status 7 joins a proactive chat only when the
            // "join_proactive_chat" flag is set.
            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
                views.getRecyclerView().setLayoutManager(layoutManager);
                reloadChatIfNeeded();
            } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {
                ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getConversationId());

                // A chat with no visitor chat id but a stored last message is sent on from here.
                // Blocked chats are left alone.
                if (chat.getVisitorChatId() == null && lastMessage != null) {
                    if(!ChatUtils.isChatBlocked()) {
                        // Sends when the department is available or no waiting time is configured.
                        // Otherwise the last message goes to openConversation.
                        if (ChatStatusUtils.forDepartment(chat.getDepartmentId()).isAvailable() || ChatUtils.getWaitingTime() <= 0) {
                            // Real ids show the proactive question unless a chat id or a form is
                            // pending. Placeholder ids store the last message as the question and
                            // send it.
                            if (chat.getChatId() != null && (!"temp_chid".equalsIgnoreCase(chat.getChatId()) && !"trigger_temp_chid".equalsIgnoreCase(chat.getChatId()))) {
                                if (TimeUtils.getPendingChatId() == null && !ArticleCache.isFormPending()) {
                                    showProactiveQuestion(chat);
                                }
                            } else {
                                if (TimeUtils.getPendingTrigger() == null && (!ArticleCache.isTriggerPending() || "temp_chid".equalsIgnoreCase(chat.getChatId()) || "trigger_temp_chid".equalsIgnoreCase(chat.getChatId())) && chat.getDepartmentId() != null) {
                                    // The question is persisted before sending, so the stored chat
                                    // already carries it.
                                    chat.setQuestion(lastMessage.getMessage());
                                    ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();
                                    ChatDatabase.INSTANCE.updateChat(cr, chat);
                                    sendWithConsent(chat, lastMessage, false, false);
                                }
                            }
                        } else {
                            openConversation(chat.getChatId(), conversationId, lastMessage.getMessage());
                        }
                    }
                } else {
                    String ques = q0().getString("question");
                    if (ques != null) {
                        ChatMessage msg = buildMessage(chat, TimeUtils.currentTime());
                        sendWithConsent(chat, msg, false, true);
                    } else {
                        // Fetches from offset 0, up to the configured transcript limit.
                        TranscriptRequest transcriptRequest = new TranscriptRequest(chat.getConversationId(), chat.getChatId(), chat.getVisitorChatId(), ChatUtils.getTranscriptLimit(), 0L);
                        transcriptRequest.fetchTranscript();
                    }
                }
            } else if (ChatUtils.isChatIdValid(chat.getChatId())) {
                // Status 2 without a connection triggers a reconnect before the transcript fetch.
                if (chat.getStatus() == 2 && !(ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED)) {
                    TimeUtils.reconnect();
                }
                TranscriptRequest transcriptRequest = new TranscriptRequest(chat.getConversationId(), chat.getChatId(), chat.getVisitorChatId(), ChatUtils.getTranscriptLimit(), 0L);
                transcriptRequest.fetchTranscript();
            } else if(chat.getStatus()==7 && q0().getBoolean("join_proactive_chat", false)) {
                checkConsentAndSend(chat, ChatUtils.getProactiveJoinMode());
            }
        } else {
            // No stored chat. The input is prefilled from the arguments' question, or else from
            // ChatSdk.Conversation.getQuestion().
            views.getEmptyStateView().setVisibility(View.GONE);
            views.getChatLayout().setVisibility(View.VISIBLE);
            boolean needSendMsg = true;
            String ques = q0().getString("question",null);
            if(ques==null)
            {
                ques = ChatSdk.Conversation.getQuestion();
            }
            if(ques!=null){
                setInputText(views.getMessageInput(), ques);
            }
            refreshChatUi();

            // Within this branch chat is null, so only the three flags decide whether departments
            // are loaded.
            if ((chat == null || (chat.getStatus() != 2 && chat.getStatus() != 7))
                    && ArticleCache.isDepartmentCheckEnabled() && !ChatUtils.isDepartmentsLoaded() && !ChatUtils.isOfflineMode()) {
                new DepartmentStatusTask(ChatUtils.getEmbedId()).start();
            }
            Agent agent = ArticleCache.getAgent();

            FormField formField = ArticleCache.getForm();
            // When a form or an agent exists but neither is configured, the question goes through
            // sendMessage instead of sendChatMessage (if the question flow is enabled).
            if (formField != null || agent != null) {
                if (!(ChatUtils.isFormConfigured(formField) || ChatUtils.isAgentConfigured(agent))) {
                    needSendMsg = false;
                }
            }

            // Only a question passed in the arguments is sent automatically. One taken from
            // ChatSdk.Conversation only fills the input.
            if(q0().getString("question",null)!=null){
                if(ChatUtils.isConsentRequired())
                {
                    // Copied into finals for the listener. When consent is required, nothing is
                    // sent until the dialog button is clicked.
                    boolean finalNeedSendMsg = needSendMsg;
                    String finalQues = ques;
                    showConsentDialog(ques, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveConsent();
                            if(ChatUtils.isQuestionFlowEnabled() && !finalNeedSendMsg)
                            {
                                sendMessage(finalQues);
                            }
                            else {
                                sendChatMessage(finalQues);
                            }
                        }
                    });
                }
                else {
                    if(ChatUtils.isQuestionFlowEnabled() && !needSendMsg)
                    {
                        sendMessage(ques);
                    }
                    else {
                        sendChatMessage(ques);
                    }
                }

            }
        }
    }

    private ChatPrefs countdownTimer2;
    private void startWaitingTimer(long endTimerTime, long totalTime) {
        // Any running wait timer is cancelled first, so at most one exists. Example: 30 seconds
        // remaining gives ChatPrefs(30000, 1000).
        int timelimit = ChatUtils.toInt(totalTime);
        int remainingTime = ChatUtils.getRemainingSeconds(endTimerTime, timelimit);
        if (countdownTimer2 != null) {
            countdownTimer2.cancel();
        }
        if (remainingTime > 0) {
            countdownTimer2 = new ChatPrefs(remainingTime * 1000, 1000L);
            countdownTimer2.setListener(this);
            countdownTimer2.start();
        }
        else {
            // Once the wait has already run out, chat data is resynced unless the status is 2.
            if ( chat != null && chat.getStatus() != 2) {
                SyncTask getChatData = new SyncTask(chat.getVisitorChatId(), true);
                getChatData.execute();
            }
        }
    }

    private Handler handler2;
    private ChatViewHolder2 countdownTimer;
    private TimerHandler closeHandler;

    private long insertPendingMessage(String text, ContentResolver cr) {
        // One timestamp fills both time fields and, as a decimal string, the client message id.
        // Example: 1234567 gives "1234567". It is returned so the caller can match the NOTSENT
        // row.
        long timestamp = TimeUtils.currentTime();
        ChatMessage msg = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
                2,
                ChatUtils.getVisitorName(),
                timestamp,
                timestamp,
                MessageStatus.NOTSENT.getValue()
        ).setMessage(text).setClientMessageId("" + timestamp).setMeta(ChatUtils.getMessageMeta()).build();
        ChatDatabase.INSTANCE.insertMessage(cr, msg);
        return timestamp;
    }

    private QueueTimer waitTimer;
    private void handleTriggerChat(Chat tempChat, ChatMessage msg) {
        // Does nothing when no form exists.
        if (ArticleCache.getForm() != null) {
            if (ChatUtils.isFormConfigured(ArticleCache.getForm())) {
                processChatItem(tempChat, msg, false, false);
            } else {
                sendBotQuestions("trigger_temp_chid".equalsIgnoreCase(tempChat.getChatId()));
            }
        }
    }

    private void updateSendButton(boolean textNotEmpty, boolean triggerQuestionsSent, boolean chatEnded) {
        // The icon's colour depends on whether text is present. When input cannot be sent, a
        // tinted disabled icon is used instead.
        if (canSendInput()) {
            views.getSendIcon().setImageResource(DrawableRes.ic_send);
            if (getContext() != null) {
                int colorId = textNotEmpty ? ColorRes.send_active : ColorRes.send_inactive;
                views.getSendIcon().getDrawable().setColorFilter(ThemeUtils.getColor(getContext(), colorId), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            if (getContext() != null) {
                views.getSendIcon().setImageDrawable(ChatUtils.getTintedDrawable(getContext(), DrawableRes.ic_send_disabled, ThemeUtils.getColor(getContext(), ColorRes.send_disabled)));
            }
        }

        // With text and sendable input a touch listener is attached. An ended chat gets a click
        // listener instead. Otherwise both listeners are removed, the background is cleared and
        // the icon dims to 0.52 alpha.
        if (canSendInput() && textNotEmpty && !triggerQuestionsSent) {
            views.getSendButton().setOnTouchListener(this);
            ChatUtils.applyRipple(views.getSendButton());
            views.getSendIcon().setAlpha(1f);
        } else if (chatEnded && !triggerQuestionsSent) {
            views.getSendButton().setOnClickListener(this);
            ChatUtils.applyRipple(views.getSendButton());
            views.getSendIcon().setAlpha(1f);
        } else {
            views.getSendButton().setOnClickListener(null);
            views.getSendButton().setOnTouchListener(null);
            views.getSendButton().setBackgroundResource(0);
            views.getSendIcon().setAlpha(0.52f);
        }
    }

    private void refreshSendButton(boolean triggerQuestionsSent) {
        // Both values are read on the calling thread. Only the view update is posted to handler2.
        final boolean textNotEmpty = shouldEnableSend();
        final boolean chatEnded = isEnabled();
        handler2.post(() -> updateSendButton(chatEnded, triggerQuestionsSent, textNotEmpty));
    }

    private void sendFromSheet(ChatMessage msg, BottomSheetDialog dialog, View view) {
        // The message is stored as SENDING with a fresh time before routing, so the list shows it
        // as sending whichever path runs.
        msg.setStatus(MessageStatus.SENDING.getValue());
        msg.setTime(TimeUtils.currentTime());
        ChatDatabase.INSTANCE.updateMessage(view.getContext().getContentResolver(), msg);
        Agent selfAgent = ArticleCache.getAgent();
        // Live chats outside statuses 2, 3 and 4 take the send path for type 1 messages, and for
        // type 2 ones when there is no agent or the agent's mode is "conversation". Everything
        // else goes to ChatCardTask.
        if (chat != null && chat.getStatus() != 2 && chat.getStatus() != 3 && chat.getStatus() != 4 && (msg.getMessageType() == 1 || (msg.getMessageType() == 2 && (selfAgent == null || "conversation".equalsIgnoreCase(selfAgent.getMode()))))) {
            if (ArticleCache.getForm() == null) {
                // A type 1 message is sent itself. A type 2 message resends the last stored
                // message of the conversation.
                sendWithConsent(chat, msg.getMessageType() == 1 ? msg : ChatUtils.getLastMessage(chat.getConversationId()), false, false);
            } else {
                if (ChatUtils.isFormConfigured(ArticleCache.getForm())) {
                    SendMessageThread thread = new SendMessageThread(chat, ChatUtils.getSenderName(), msg.getMessage(), msg.getMeta());
                    thread.setListener(this);
                    thread.start();
                } else {
                    sendBotQuestions("trigger_temp_chid".equalsIgnoreCase(chat.getChatId()));
                }
            }
        } else {
            new ChatCardTask(chat.getChatId(), msg, null, chat.getVisitorChatId()).start();
        }
        updateViews();
        dialog.dismiss();
        layoutManager.y1(0);
    }

    private void showError() {
        // The empty state is hidden before the error toast appears.
        views.getEmptyStateView().setVisibility(View.GONE);
        Toast.makeText(getContext(), T0(StringRes.chat_error), Toast.LENGTH_SHORT).show();
    }

    private void showErrorForChat(String chatId, int status) {
        // Acts only for the chat shown here. The error is posted to the UI thread, so this can be
        // called from any thread.
        if (chat.getChatId().equals(chatId)) {
            getActivity().runOnUiThread(() -> showError());
        }
    }
}
