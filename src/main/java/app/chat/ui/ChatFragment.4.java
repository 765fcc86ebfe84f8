package app.chat.ui;

import app.chat.adapter.MessageAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import broadcast.BroadcastHelper;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;
import common.TimeUtils;
import common.UiUtils;
import java.util.Hashtable;
import java.util.UUID;
import models.Agent;
import models.Attachment;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;
import models.ChatOption;
import models.FormField;
import models.MessageContent;
import chat.api.ConnectionManager;
import sdk.ChatSdk;
import sdk.StringRes;
import app.visitor.ChatCardTask;
import app.articles.ArticleCache;
import app.articles.AudioRecorder;
import app.articles.ChatStatusUtils;
import app.articles.ChatUtils;
import app.articles.DialogUtils;
import app.articles.PendingMessageTask;
import app.articles.ThemeUtils;
import app.articles.VisitorTranscriptTask;
import widgets.ChatViewHolder;
import widgets.ChatViewHolder2;
import widgets.PlayerHelper;

public  class ChatFragment extends BaseChatFragment implements
        View.OnClickListener,
        TextWatcher,
        listeners.MessageActionListener,
        listeners.AttachmentListener,
        View.OnTouchListener,
        listeners.CardListener,
        listeners.ChatEventListener,
        listeners.ChatActionListener,
        listeners.ChatCallback {

    private Chat chat;
    private String conversationId;

    private ChatViewHolder views;
    private androidx.appcompat.app.a_2 actionBar;
    private ChatViewHolder2 countdownTimer;

    private MessageAdapter chatAdapter;
    private AudioRecorder audioRecorder;
    private PlayerHelper waitTimer;

    private String  draftText  = "";
    private boolean isLoading  = false;
    /**
     * Every send resets autoScroll to true and clears draftText.
     */
    private boolean autoScroll = true;

    private void sendFirstMessage(String message) {
        ContentResolver resolver = getActivity().getContentResolver();
        // Every first message starts a new conversation id, which replaces any earlier value in
        // this field.
        conversationId = UUID.randomUUID().toString();

        // New chats start under the placeholder id "temp_chid" with status 1. The send paths below
        // compare against this id and route such chats through sendWithConsent.
        Chat newChat = new Chat(conversationId, "temp_chid", null, TimeUtils.getServerTime(), 1);
        newChat.setLastMessage(message);
        FormField form = ArticleCache.getForm();
        Agent agent = ArticleCache.getAgent();
        // questionId falls back to the default name when the form or agent name is null or blank.
        // It stays null when neither a form nor an agent is cached.
        String questionId = form != null ? form.getName() : null;
        if (form != null) {
            if (questionId == null || questionId.trim().isEmpty()) {
                questionId = localString(StringRes.default_name);
            }
        } else if (agent != null) {
            questionId = agent.getName();
            if (questionId == null || questionId.trim().isEmpty()) {
                questionId = localString(StringRes.default_name);
            }
        }
        newChat.setLastModifiedTime(TimeUtils.getServerTime());

        ChatDatabase db = ChatDatabase.INSTANCE;
        db.saveChat(resolver, newChat);

        // Falls back to the trigger chat when no temporary chat is stored
        chat = ChatUtils.getChat("temp_chid");
        if (chat == null) {
            chat = ChatUtils.getChat("trigger_temp_chid");
        }

        ChatMessageBuilder builder = new ChatMessageBuilder(
                newChat.getConversationId(),
                "temp_chid",
                1,
                ChatUtils.getVisitorId(),
                newChat.getLastModifiedTime(),
                newChat.getLastModifiedTime(),
                DbContract.MessageStatus.NOTSENT.getValue());
        builder.setMessage(newChat.getLastMessage());
        builder.setSenderName(ChatUtils.getVisitorName());
        // The message id is the modification time in text form, so two messages created in the
        // same millisecond get the same id.
        builder.setMessageId(String.valueOf(newChat.getLastModifiedTime()));
        ChatMessage msg = builder.build();

        boolean isBotExisting = ArticleCache.isInitialMessagePending();
        // A pending initial bot message, a configured form or a configured agent sends the visitor
        // text through the consent path. Otherwise the text is stored as already sent and the bot
        // questions are replayed locally.
        if (isBotExisting || ChatUtils.isFormConfigured(form) || ChatUtils.isAgentConfigured(agent)) {
            db.insertMessage(resolver, msg);
            ArticleCache.setInitialMessagePending(false);
            // Takes the first department returned, so the list must hold at least one entry or
            // get(0) throws.
            ChatOption botOption = (ChatOption) ChatStatusUtils.getDepartments(false, null).get(0);
            newChat.setDepartmentId(botOption.getId());
            newChat.setDepartmentName(botOption.getName());
            if (ArticleCache.isInitialMessagePending()) {
                newChat.setAttenderName(questionId);
            }
            newChat.setQuestion(message);
            newChat.setLastModifiedTime(TimeUtils.getServerTime());
            db.saveChat(resolver, newChat);
            chat = ChatUtils.getChat("temp_chid");

            sendWithConsent(newChat, ChatUtils.getConversationMessage(newChat.getConversationId()), false, false);
        } else {
            // Marked SENT before insertion because nothing in this branch passes the message to
            // sendWithConsent or a network task.
            msg.setStatus(DbContract.MessageStatus.SENT.getValue());
            db.insertMessage(resolver, msg);
            sendBotQuestions(false);
        }

    }

    private void reloadChatIfNeeded() {
        ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
        // Reloads the transcript when the list is empty or the stored last message time differs
        // from the chat's. A last message must exist for chat's id, since its time is read without
        // a null check.
        if (chatAdapter.getItemCount() == 0 || lastMessage.getMessageTime() != chat.getLastMessageTime()) {
            VisitorTranscriptTask task = new VisitorTranscriptTask(chat.getConversationId(), chat.getChatId(),
                    chat.getReferenceId(), null, 0L, true,
                    (msg, code) -> showErrorForChat(msg, code));
            task.start();
        }
    }

    private void sendBotQuestions(boolean isConnected) {
        views.getInputField().setText("");
        FormField form = ArticleCache.getForm();
        if (form != null) {
            String userName    = null;
            String questionId  = null;
            boolean isAnonymous = false;
            if (isConnected && chat != null) {
                userName    = chat.getAttenderName();
                isAnonymous = chat.isAnonymous();
                questionId  = chat.getSenderId();
            }
            if (questionId == null || questionId.trim().isEmpty()) {
                // Sender id defaults to "form_sender" when not connected, when there is no chat,
                // or when the chat's sender id is blank.
                questionId = "form_sender";
            }
            if (userName == null || userName.trim().isEmpty()) {
                userName = form.getName();
            }
            if (userName == null || userName.trim().isEmpty()) {
                userName = localString(StringRes.default_name);
            }
            // Form state is reset for every status except 7, so a proactive chat keeps its form
            // progress.
            if (chat.getStatus() != 7) {
                ChatUtils.resetFormState();
            }
            // The bot question is timed one millisecond after server time so it sorts after the
            // visitor message stored at server time. For example, visitor message at T, question
            // at T+1.
            long time = TimeUtils.getServerTime() + 1;
            // Suggestions take priority over an action. If the input card is null or has neither,
            // nothing is queued.
            if (form.getInputCard() != null && form.getInputCard().getSuggestions() != null) {
                ConnectionManager.getInstance().getExecutor().execute(
                        new PendingMessageTask(form.getMessage(), time, chat.getConversationId(), chat.getChatId(),
                                userName, ChatUtils.toMessageContent(form.getInputCard()), 2, null, isAnonymous,
                                questionId));
            } else if (form.getInputCard() != null && form.getInputCard().getAction() != null) {
                String action = form.getInputCard().getAction().getName();
                ConnectionManager.getInstance().getExecutor().execute(
                        new PendingMessageTask(form.getMessage(), time, chat.getConversationId(), chat.getChatId(),
                                userName, ChatUtils.toMessageContent(form.getInputCard()), 2, action, isAnonymous,
                                questionId));
            }
        } else {
            ChatUtils.resetFormState();
            Agent agent = ArticleCache.getAgent();
            String userName    = null;
            String questionId  = null;
            boolean isAnonymous = false;
            if (isConnected && chat != null) {
                userName    = chat.getAttenderName();
                isAnonymous = chat.isAnonymous();
                questionId  = chat.getSenderId();
            }
            if (questionId == null || questionId.trim().isEmpty()) {
                questionId = "form_sender";
            }
            if ((userName == null || userName.trim().isEmpty()) && agent != null) {
                userName = agent.getName();
            }
            if (userName == null || userName.trim().isEmpty()) {
                userName = localString(StringRes.default_name);
            }
            long time = TimeUtils.getServerTime() + 1;

            Hashtable<String, Object> meta = new Hashtable<>();
            meta.put("hide_input", Boolean.TRUE);
            MessageContent content = new MessageContent(meta);

            // Null or blank welcome messages, and a missing agent, all fall back to the default
            // intro text.
            String agentName = agent != null && agent.getWelcomeMessage() != null
                    ? (agent.getWelcomeMessage().trim().isEmpty()
                            ? localString(StringRes.default_intro_message) : agent.getWelcomeMessage())
                    : localString(StringRes.default_intro_message);
            PendingMessageTask task1 = new PendingMessageTask(agentName, time, chat.getConversationId(),
                    chat.getChatId(), userName,
                    content, 2, null, isAnonymous, questionId);
            // The follow-up is queued at time + 1 so it orders after the intro: visitor at T,
            // intro at T+1, follow-up at T+2. Both tasks share the same content object with
            // hide_input set.
            PendingMessageTask task2 = new PendingMessageTask(localString(StringRes.default_followup_message),
                    time + 1, chat.getConversationId(), chat.getChatId(), userName,
                    content, 31, null, isAnonymous, questionId);
            ConnectionManager.getInstance().getExecutor().execute(task1);
            ConnectionManager.getInstance().getExecutor().execute(task2);
        }
    }

    private void sendProactiveMessage(String message) {
        // Order matters here. Flow plus proactive ends the session first. Proactive disabled, an
        // active triggered agent, or an active form then sends through consent. Only the remaining
        // case stores the message locally.
        if (ChatUtils.isConversationFlowEnabled() && ChatUtils.isProactiveChatEnabled()) {
            showSessionEndedDialog();
        } else if (!ChatUtils.isProactiveChatEnabled()
                || chat != null && chat.getTriggerId() != null && ChatUtils.isAgentActive(ArticleCache.getAgent())
                || ChatUtils.isFormActive(ArticleCache.getForm())) {
            chat.setDraft("");
            chat.setStatus(1);
            chat.setLastMessage(message);
            checkConsentAndSend(chat, ChatUtils.getChatMode());
        } else {
            ContentResolver resolver = getActivity().getContentResolver();
            chat.setDraft("");
            // Status becomes 1 when an initial bot message is pending and 7 otherwise, so a later
            // send takes the matching branch in sendMessage.
            chat.setStatus(ArticleCache.isInitialMessagePending() ? 1 : 7);
            chat.setLastMessage(message);
            ChatDatabase db = ChatDatabase.INSTANCE;
            db.saveChat(resolver, chat);

            long time = TimeUtils.getServerTime();
            ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(),
                    chat.getChatId(), 1,
                    ChatUtils.getVisitorId(), time, time,
                    DbContract.MessageStatus.NOTSENT.getValue());
            builder.setMessage(chat.getLastMessage());
            builder.setSenderName(ChatUtils.getVisitorName());
            builder.setMessageId(String.valueOf(time));
            ChatMessage msg = builder.build();

            SharedPreferences.Editor editor = UiUtils.getPreferences().edit();
            // The question time is stored as text under "proactive_question_time". It is the same
            // value used for the message time and id.
            editor.putString("proactive_question_time", String.valueOf(time));
            editor.apply();

            if (ArticleCache.isInitialMessagePending()) {
                db.insertMessage(resolver, msg);
                ArticleCache.setInitialMessagePending(false);
                ChatOption botOption = (ChatOption) ChatStatusUtils.getDepartments(false, null).get(0);
                chat.setDepartmentId(botOption.getId());
                chat.setDepartmentName(botOption.getName());
                db.saveChat(resolver, chat);
                initiateChat(chat);
            } else if (ChatUtils.canSendDirectly() && message != null) {
                db.insertMessage(resolver, msg);
                sendVisitorMessage(message, getActivity().getContentResolver(), msg.getMessageId(), false);
            } else {
                msg.setStatus(DbContract.MessageStatus.SENT.getValue());
                db.insertMessage(resolver, msg);
                ChatUtils.resetProactiveState();
                sendBotQuestions(false);
            }
        }
    }

    /**
     * Gives the chat row matched by oldChatId a fresh UUID, then moves every message of
     * conversation newCid to that same id, so both tables agree on the returned value.
     */
    private String replaceChatId(String oldChatId, String newCid, String lastMessage) {
        String newChatId = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        ContentResolver resolver = ChatSdk.getInstance().getApplication().getContentResolver();

        values.put("CHATID", newChatId);
        values.put("LASTMSG", lastMessage);
        resolver.update(DbContract.ChatsTable.CONTENT_URI, values, "CHATID=?", new String[]{oldChatId});

        ContentValues messageValues = new ContentValues();
        messageValues.put("CHATID", newChatId);
        resolver.update(DbContract.MessagesTable.CONTENT_URI, messageValues, "CONVID=?", new String[]{newCid});

        return newChatId;
    }

    private void startCountdown2(long time, int period) {
        long seconds = ChatUtils.getRemainingSeconds(time, period);
        // Cancels any running countdown first so that only one timer ever reports to this
        // listener.
        if (waitTimer != null) {
            waitTimer.cancel();
        }
        // A negative remaining time still starts the wait timer, and a timer is still created
        // below with a duration of Long.MAX_VALUE.
        if (seconds < 0) {
            startWaitTimer();
        }
        // The guard turns a negative product into Long.MAX_VALUE, so the timer effectively never
        // finishes. This covers both a negative remaining time (-1 s gives -1000 ms) and a seconds
        // value large enough to overflow when multiplied by 1000.
        waitTimer = new PlayerHelper(seconds * 1000 < 0 ? Long.MAX_VALUE : seconds * 1000, 1000);
        waitTimer.setListener(this);
        waitTimer.start();
    }

    private void sendMessage(String message) {
        boolean scroll = true;
        autoScroll = true;
        draftText  = "";

        ContentResolver resolver = getActivity().getContentResolver();

        // Dispatch by chat status. Null starts a new chat. 2 validates against the last message. 7
        // is proactive. 6 uses sendMessage2. 3 and 4 reopen. 1 and 5 go to the flow or plain send.
        // Any other status does nothing.
        if (chat == null) {
            sendFirstMessage(message);
            updateViews();
            updateInputState();
        } else if (chat.getStatus() == 2) {
            // With input formatting enabled and the text needing it, the visitor chooses between
            // formatted and raw text. Either button clears the input before opening the chat.
            if (ChatUtils.isInputFormatEnabled() && ChatUtils.needsFormatting(message)) {
                AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
                builder.f(StringRes.format_prompt);
                builder.setPositiveButton(StringRes.format_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        views.getInputField().setText("");
                        openChatWithId(ChatUtils.formatInput(message));
                    }
                });
                builder.setNegativeButton(StringRes.format_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        views.getInputField().setText("");
                        openChatWithId(message);
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface d) {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(ThemeUtils.getAccentColor(getActivity()));
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(ThemeUtils.getAccentColor(getActivity()));
                    }
                });
                dialog.show();
            } else {
                boolean valid   = true;
                String errorMsg = null;
                ChatMessage lastMsg = ChatUtils.getLastMessage(chat.getChatId());
                // Validation applies only when the last message carries meta with an option.
                // Invalid input shows the option's error and keeps the typed text.
                if (lastMsg != null && lastMsg.hasMeta()) {
                    MessageContent content = lastMsg.getContent();
                    if (content != null) {
                        MessageContent.MetaData meta = content.getMetaData();
                        if (meta != null) {
                            MessageContent.MetaOption option = meta.getOption();
                            if (option != null) {
                                valid    = option.isValid(message);
                                errorMsg = option.getErrorMessage();
                            }
                        }
                    }
                }
                if (valid) {
                    chat.setDraft("");
                    ChatDatabase.INSTANCE.saveChat(resolver, chat);
                    views.getInputField().setText("");
                    openChatWithId(message);
                } else {
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (chat.getStatus() == 7) {
            views.getInputField().setText("");
            sendProactiveMessage(message);
            updateViews();
            updateInputState();
        } else if (chat.getStatus() == 6) {
            views.getInputField().setText("");
            sendMessage2(message);
            updateViews();
            updateInputState();
        } else if (chat.getStatus() != 1 && chat.getStatus() != 5) {
            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                // Reopening clears every attender field so the chat no longer shows the previous
                // agent.
                actionBar.G(StringRes.reopening_chat);
                chat.setDraft("");
                chat.setAttenderName("");
                chat.setAttenderId("");
                chat.setAttenderEmail("");
                chat.setAttenderImage("");
                views.getInputField().setText("");

                ContentResolver appResolver = ChatSdk.getInstance().getApplication().getContentResolver();
                long time = TimeUtils.getServerTime();
                Hashtable<String, Object> meta = new Hashtable<>();
                meta.put("mode", "REOPEN");
                // The reopen marker is type 5 with an empty sender, a second time argument of 0,
                // and DELIVERED status. It carries mode REOPEN as an attachment.
                ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(),
                        chat.getChatId(), 5, "", time, 0,
                        DbContract.MessageStatus.DELIVERED.getValue());
                builder.setAttachment(new Attachment(meta));
                builder.setMessageId(time + "");

                if (meta.containsKey("msg")) {
                    builder.setMessage(ChatUtils.toStringValue(meta.get("msg")));
                }

                // The marker is saved before the visitor message so it appears first in the
                // transcript.
                ChatMessage transferMsg = builder.build();
                ChatDatabase db = ChatDatabase.INSTANCE;
                db.saveMessage(appResolver, transferMsg);

                long msgTime = TimeUtils.getServerTime();
                ChatMessageBuilder msgBuilder = new ChatMessageBuilder(
                        chat.getConversationId(),
                        chat.getChatId(),
                        1,
                        ChatUtils.getVisitorId(),
                        msgTime,
                        msgTime,
                        DbContract.MessageStatus.NOTSENT.getValue()
                );
                msgBuilder.setMessage(message);
                msgBuilder.setSenderName(ChatUtils.getVisitorName());
                msgBuilder.setMessageId(String.valueOf(msgTime));

                ChatMessage msg = msgBuilder.build();
                db.insertMessage(resolver, msg);

                chat.setLastModifiedTime(TimeUtils.getServerTime());
                // Status is set to 1 before saving, so the next send skips the reopen branch.
                chat.setStatus(1);
                db.saveChat(appResolver, chat);

                // Broadcasts a refresh for this chat id so listeners reload the chat.
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "refreshchat");
                intent.putExtra("chid", chat.getChatId());
                BroadcastHelper.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent);

                // Removes the feedback message stored under the fixed id "feedback_message_id" for
                // this chat.
                db.delete(resolver, DbContract.MessagesTable.CONTENT_URI,
                        "MSGID=? AND CHATID=?",
                        new String[]{"feedback_message_id", chat.getChatId()});

                // The request carries msgTime as the message id, matching the NOTSENT row inserted
                // above.
                sendActionRequest(chat.getChatId(), message, String.valueOf(msgTime));
            }
        } else if (ChatUtils.isConversationFlowEnabled()) {
            boolean valid   = true;
            String errorMsg = null;
            ChatMessage lastMsg = ChatUtils.getLastMessage(chat.getChatId());
            // Unlike the status 2 branch, this check does not require hasMeta before reading the
            // option.
            if (lastMsg != null) {
                MessageContent content = lastMsg.getContent();
                if (content != null) {
                    MessageContent.MetaData meta = content.getMetaData();
                    if (meta != null) {
                        MessageContent.MetaOption option = meta.getOption();
                        if (option != null) {
                            valid    = option.isValid(message);
                            errorMsg = option.getErrorMessage();
                        }
                    }
                }
            }
            if (valid) {
                chat.setDraft("");
                ChatDatabase.INSTANCE.saveChat(resolver, chat);
                views.getInputField().setText("");
                String targetMessage = message;
                // With an active form and a non-empty pending message, the typed text is only
                // inserted locally. The pending message is what gets sent, and scrolling is
                // suppressed.
                if (ChatUtils.isFormActive(ArticleCache.getForm()) && chat.getPendingMessage() != null
                        && !chat.getPendingMessage().isEmpty()) {
                    insertPendingMessage(message, resolver);
                    targetMessage = chat.getPendingMessage();
                    scroll        = false;
                }
                sendVisitorMessage(targetMessage, resolver, null, scroll);
            } else {
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        } else {
            chat.setDraft("");
            chat.setLastMessage(message);
            ChatDatabase db = ChatDatabase.INSTANCE;
            db.saveChat(resolver, chat);
            views.getInputField().setText("");

            long time = TimeUtils.getServerTime();
            ChatMessageBuilder builder = new ChatMessageBuilder(
                    chat.getConversationId(),
                    chat.getChatId(),
                    2,
                    ChatUtils.getVisitorId(),
                    time,
                    time,
                    DbContract.MessageStatus.NOTSENT.getValue()
            );
            builder.setMessage(message);
            builder.setMessageId(time + "");
            builder.setSenderName(ChatUtils.getVisitorName());

            ChatMessage msg = builder.build();
            // Offline chats and chats still on a placeholder id go through sendWithConsent. The
            // placeholder ids are compared ignoring case. Only connected chats with a real id are
            // inserted here and sent through ChatCardTask.
            if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED
                    || chat.getChatId().equalsIgnoreCase("temp_chid")
                    || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                sendWithConsent(chat, msg, false, true);
            } else {
                db.insertMessage(resolver, msg);
                updateViews();
                new ChatCardTask(chat.getChatId(), msg, null, chat.getReferenceId()).start();
            }
        }
    }

    private void sendChatMessage(String message) {
        autoScroll = true;
        draftText  = "";

        ContentResolver resolver = getActivity().getContentResolver();

        if (chat == null) {
            conversationId = UUID.randomUUID().toString();
            Chat newChat = new Chat(conversationId, "temp_chid",
                    null, TimeUtils.getServerTime(), 1);
            newChat.setLastMessage(message);
            newChat.setLastModifiedTime(TimeUtils.getServerTime());

            // In memory mode the new chat is held in the field and not stored in the database.
            // Otherwise it is stored and the field stays null; startChat receives newChat either
            // way.
            if (!(ChatUtils.isChatInMemory())) {
                ChatDatabase.INSTANCE.saveChat(resolver, newChat);
            } else {
                chat = newChat;
            }
            startChat(newChat, message, null);
            updateViews();
            updateInputState();
        } else if (chat.getStatus() == 2) {
            if (ChatUtils.isInputFormatEnabled() && ChatUtils.needsFormatting(message)) {
                AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
                builder.f(StringRes.format_prompt);
                builder.setPositiveButton(StringRes.format_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        views.getInputField().setText("");
                        openChatWithId(ChatUtils.formatInput(message));
                    }
                });
                builder.setNegativeButton(StringRes.format_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        views.getInputField().setText("");
                        openChatWithId(message);
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface d) {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(ThemeUtils.getAccentColor(getActivity()));
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(ThemeUtils.getAccentColor(getActivity()));
                    }
                });
                dialog.show();
            } else {
                boolean valid   = true;
                String errorMsg = null;
                ChatMessage lastMsg = ChatUtils.getLastMessage(chat.getChatId());
                if (lastMsg != null && lastMsg.hasMeta()) {
                    MessageContent content = lastMsg.getContent();
                    if (content != null) {
                        MessageContent.MetaData meta = content.getMetaData();
                        if (meta != null) {
                            MessageContent.MetaOption option = meta.getOption();
                            if (option != null) {
                                valid    = option.isValid(message);
                                errorMsg = option.getErrorMessage();
                            }
                        }
                    }
                }
                if (valid) {
                    chat.setDraft("");
                    ChatDatabase.INSTANCE.saveChat(resolver, chat);
                    views.getInputField().setText("");
                    openChatWithId(message);
                } else {
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (chat.getStatus() == 7) {
            views.getInputField().setText("");
            sendProactiveMessage(message);
            updateViews();
            updateInputState();
        } else if (chat.getStatus() == 6) {
            views.getInputField().setText("");
            sendMessage2(message);
            updateViews();
            updateInputState();
        } else if (chat.getStatus() != 1 && chat.getStatus() != 5) {
            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                actionBar.G(StringRes.reopening_chat);
                chat.setDraft("");
                chat.setAttenderName("");
                chat.setAttenderId("");
                chat.setAttenderEmail("");
                chat.setAttenderImage("");
                views.getInputField().setText("");
                // Unlike sendMessage, the reopen path here also hides the keyboard.
                ChatUtils.hideKeyboard(views.getInputField());

                ContentResolver appResolver = ChatSdk.getInstance().getApplication().getContentResolver();
                long time = TimeUtils.getServerTime();
                Hashtable<String, Object> meta = new Hashtable<>();
                meta.put("mode", "REOPEN");
                ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(),
                        chat.getChatId(), 5, "", time, 0,
                        DbContract.MessageStatus.DELIVERED.getValue());
                builder.setAttachment(new Attachment(meta));
                builder.setMessageId(time + "");

                if (meta.containsKey("msg")) {
                    builder.setMessage(ChatUtils.toStringValue(meta.get("msg")));
                }

                ChatMessage transferMsg = builder.build();
                ChatDatabase db = ChatDatabase.INSTANCE;
                db.saveMessage(appResolver, transferMsg);

                long msgTime = TimeUtils.getServerTime();
                ChatMessageBuilder msgBuilder = new ChatMessageBuilder(
                        chat.getConversationId(),
                        chat.getChatId(),
                        1,
                        ChatUtils.getVisitorId(),
                        msgTime,
                        msgTime,
                        DbContract.MessageStatus.NOTSENT.getValue()
                );
                msgBuilder.setMessage(message);
                msgBuilder.setSenderName(ChatUtils.getVisitorName());
                msgBuilder.setMessageId(String.valueOf(msgTime));

                ChatMessage msg = msgBuilder.build();
                db.insertMessage(resolver, msg);

                chat.setLastModifiedTime(TimeUtils.getServerTime());
                chat.setStatus(1);
                db.saveChat(appResolver, chat);

                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "refreshchat");
                intent.putExtra("chid", chat.getChatId());
                BroadcastHelper.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent);

                db.delete(resolver, DbContract.MessagesTable.CONTENT_URI,
                        "MSGID=? AND CHATID=?",
                        new String[]{"feedback_message_id", chat.getChatId()});

                sendActionRequest(chat.getChatId(), message, String.valueOf(msgTime));
            }
        } else {
            chat.setDraft("");
            // In memory mode the draft is cleared only on the object, not persisted.
            if (!(ChatUtils.isChatInMemory())) {
                ChatDatabase.INSTANCE.saveChat(resolver, chat);
            }

            long time = TimeUtils.getServerTime();
            ChatMessageBuilder builder = new ChatMessageBuilder(
                    chat.getConversationId(),
                    chat.getChatId(),
                    2,
                    ChatUtils.getVisitorId(),
                    time,
                    time,
                    DbContract.MessageStatus.NOTSENT.getValue()
            );
            builder.setMessage(message);
            builder.setMessageId(time + "");
            builder.setSenderName(ChatUtils.getVisitorName());

            ChatMessage msg = builder.build();
            // The last message is updated on the object only after the message is built. It is not
            // saved here.
            chat.setLastMessage(msg.getMessage());

            if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED
                    || chat.getChatId().equalsIgnoreCase("temp_chid")
                    || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                sendWithConsent(chat, msg, false, true);
            } else {
                ChatDatabase.INSTANCE.insertMessage(resolver, msg);
                updateViews();
                // The input is cleared only on the connected path; the sendWithConsent path leaves
                // the text in place.
                views.getInputField().setText("");
                new ChatCardTask(chat.getChatId(), msg, null, chat.getReferenceId()).start();
            }
        }
    }

}
