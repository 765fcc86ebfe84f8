package app.chat.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import com.zoho.livechat.android.ViewBotCardImageActivity;
import com.zoho.livechat.android.provider.a_2;
import com.zoho.livechat.android.provider.b_2;
import app.articles.ArticleCache;
import app.articles.AudioPlayer;
import app.articles.ChatStatusUtils;
import app.articles.ChatUtils;
import app.articles.DialogUtils;
import app.articles.PermissionUtils;
import app.articles.ThemeUtils;
import app.visitor.ActionSendTask;
import app.visitor.ChatSendTask;
import app.visitor.EmailSendTask;
import app.visitor.ProactiveQuestionTask;
import broadcast.BroadcastHelper;
import chat.api.ConnectionManager;
import chat.api.SendMessageThread;
import common.TimeUtils;
import common.UiUtils;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import image.ImageLoader;
import listener.AttachmentListener;
import listener.CardListener;
import listener.ChatActionListener;
import listener.ChatCallback;
import listener.ChatEventListener;
import listener.MessageActionListener;
import model.Chat;
import model.ChatMessage;
import model.ChatMessageBuilder;
import model.ChatOption;
import sdk.ChatSdk;
import sdk.ColorRes;
import sdk.Notifications;
import sdk.StringRes;
import sdk.ViewIds;
import widget.ChatViewHolder;
import widget.PrimaryCountdown;
import widget.SecondaryCountdown;
import widget.WaitingCountdown;

public class ChatFragment extends BaseChatFragment implements View.OnClickListener,
        TextWatcher, MessageActionListener, AttachmentListener, View.OnTouchListener, CardListener,
        ChatEventListener, ChatActionListener, ChatCallback {

    private ChatViewHolder views;
    private ChatHandler mHandler;
    private String draftText = "";
    private PrimaryCountdown countdownTimer;
    private SecondaryCountdown countdownTimer2;
    private WaitingCountdown waitTimer;
    public Handler handler;
    private boolean autoScrll = true;
    private Chat chat;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        }

        if (item.getItemId() == ViewIds.menuMore) {
            return true;
        }

        // menu items added in code: 2 ends the chat, 1 mails the conversation
        if (item.getItemId() == 2) {
            if (chat == null) {
                String convID = getArguments() != null ? getArguments().getString("convID", null) : null;
                String chid = getArguments() != null ? getArguments().getString("chid", null) : null;
                if (convID != null)
                    chat = ChatUtils.getChatByConversationId(convID);
                else
                    chat = ChatUtils.getChat(chid);
            }
            if (chat != null)
                showEndChatDialog();
            return true;
        }

        if (item.getItemId() == 1) {
            showEmailDialog();
            return true;
        }

        // false lets the activity or other fragments handle unknown items.
        return false;
    }

    /**
     * Tear-down mirrors onResume. It unregisters the receiver and stops all three timers before
     * the draft is saved and audio is released.
     */
    @Override
    public void I1() {
        super.I1();
        ChatUtils.hideKeyboard(views.getMessageInput());
        UiUtils.setActiveChat(false, "temp_chid");
        if (getActivity() != null) {
            BroadcastHelper.getInstance(getActivity()).unregisterReceiver(chatReceiver);
        }
        if (countdownTimer2 != null) {
            countdownTimer2.cancel();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (waitTimer != null) {
            waitTimer.cancel();
        }
        saveDraft();
        AudioPlayer.release();
    }

    /**
     * Formats the remaining time for the timer bar. Example: 125000 ms gives hours 0, minutes 2
     * and seconds 5, so "02:05" plus the minutes unit. 3725000 ms gives "01:02" plus the hours
     * unit, because seconds are dropped once hours is non-zero. 45000 ms gives "45" plus the
     * seconds unit.
     */
    @Override
    public void showDuration(long durationInMillis) {
        final NumberFormat f = new DecimalFormat("00");
        // Hours are not reduced modulo 24, so 90 hours prints as "90". The "00" pattern only pads
        // to at least two digits, so 100 hours prints as "100".
        long hours = (durationInMillis / (3600 * 1000));
        long minutes = (durationInMillis / (60 * 1000) % 60);
        long seconds = (durationInMillis / 1000) % 60;
        String durationStr = "";
        if (hours != 0)
            durationStr += f.format(hours);
        if (minutes != 0) {
            if (hours != 0)
                durationStr += ":";
            durationStr += f.format(minutes);
        }
        if (seconds != 0 && hours == 0) {
            if (minutes != 0)
                durationStr += ":";
            durationStr += f.format(seconds);
        }

        Context context = ChatSdk.getInstance().getApplication().getApplicationContext();
        if (hours != 0)
            durationStr = durationStr + " " + context.getString(StringRes.unitHours);
        else if (minutes != 0)
            durationStr = durationStr + " " + context.getString(StringRes.unitMinutes);
        else if (seconds != 0)
            durationStr = durationStr + " " + context.getString(StringRes.unitSeconds);

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        // Under one second every part is zero and the string stays empty. The timer text is then
        // left as it was.
        if (durationStr.length() > 0) {
            spannable.append(views.getTimerLayout().getContext().getResources().getString(StringRes.timerMessage, durationStr));
            // Bold starts at the first occurrence of the duration inside the formatted message.
            int start = spannable.toString().indexOf(durationStr);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start,
                    start + durationStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The colour span covers the last durationStr.length() characters. It lines up with
            // the bold range only when the message ends with the duration.
            spannable.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColor(views.getTimerLayout().getContext(), ColorRes.timerTextColor)),
                    spannable.length() - durationStr.length(), spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            views.getTimerText().setText(spannable);
            views.getTimerText().setTextColor(ThemeUtils.getThemeColor(views.getTimerText().getContext(), ColorRes.timerTextColor));
        }
    }

    /**
     * Three paths. A chat not yet started is started with this text. A pending department choice
     * takes the first department and stores the message as NOTSENT before the consent-aware send.
     * Otherwise the message is stored as SENT and handed to the bot question flow.
     */
    private void sendMessage2(String msg) {
        // A started chat that has ended or is locked sends nothing; the user only sees the
        // session-ended dialog.
        if (ChatUtils.isChatStarted() && (ChatUtils.isChatEnded() || ChatUtils.isChatLocked())) {
            showSessionEndedDialog();
            return;
        }

        ContentResolver resolver = getActivity().getContentResolver();
        if (!ChatUtils.isChatStarted()) {
            chat.setStatus(5);
            a_2.INSTANCE.z(resolver, chat);
            startChat(null, msg, null);
        } else if (ArticleCache.isDepartmentPending()) {
            // The pending flag is cleared before use, so the department fallback runs once per
            // pending state.
            ArticleCache.setDepartmentPending(false);
            ArrayList<ChatOption> dptList = ChatStatusUtils.getDepartments(true, null);
            chat.setDepartmentId(dptList.get(0).getId());
            chat.setDepartmentName(dptList.get(0).getName());
            chat.setLastMessage(msg);
            chat.setStatus(5);
            a_2.INSTANCE.z(resolver, chat);

            long timeStamp = TimeUtils.getCurrentTime();
            // The message id is the millisecond timestamp as text, the same value as both time
            // fields.
            a_2.INSTANCE.s(resolver, new ChatMessageBuilder(chat.getConversationId(),
                    chat.getChatId(), 1, ChatUtils.getUserId(), timeStamp, timeStamp, b_2.e_2.NOTSENT.f())
                    .setMessage(msg).setDisplayName(ChatUtils.getDisplayName()).setMessageId(String.valueOf(timeStamp)).build());

            // This sends whatever ChatUtils.getLastMessage returns for the conversation, so it
            // relies on the row stored just above being the latest one.
            sendWithConsent(chat, ChatUtils.getLastMessage(chat.getConversationId()), false, false);
        } else {
            chat.setDraft("");
            chat.setStatus(5);
            chat.setLastMessage(msg);
            chat.setQuestion(msg);
            a_2.INSTANCE.z(resolver, chat);
            long timeStamp = TimeUtils.getCurrentTime();
            a_2.INSTANCE.s(resolver, new ChatMessageBuilder(chat.getConversationId(),
                    chat.getChatId(), 1, ChatUtils.getUserId(), timeStamp, timeStamp, b_2.e_2.SENT.f())
                    .setMessage(msg).setDisplayName(ChatUtils.getDisplayName()).setMessageId(String.valueOf(timeStamp)).build());
            sendBotQuestions(true);
        }
    }

    /**
     * Same three paths as sendMessage2, with metaData carried into startChat or onto the stored
     * message. Here the built message itself goes to sendWithConsent.
     */
    private void sendMessageWithData(String msg, Hashtable metaData) {
        if (ChatUtils.isChatStarted() && (ChatUtils.isChatEnded() || ChatUtils.isChatLocked())) {
            showSessionEndedDialog();
            return;
        }

        ContentResolver resolver = getActivity().getContentResolver();
        if (!ChatUtils.isChatStarted()) {
            chat.setStatus(5);
            a_2.INSTANCE.z(resolver, chat);
            startChat(null, msg, metaData);
        } else if (ArticleCache.isDepartmentPending()) {
            ArticleCache.setDepartmentPending(false);
            ArrayList<ChatOption> dptList = ChatStatusUtils.getDepartments(true, null);
            chat.setDepartmentId(dptList.get(0).getId());
            chat.setDepartmentName(dptList.get(0).getName());
            chat.setLastMessage(msg);
            chat.setStatus(5);
            a_2.INSTANCE.z(resolver, chat);

            long timeStamp = TimeUtils.getCurrentTime();
            ChatMessage chatMessage = new ChatMessageBuilder(chat.getConversationId(),
                    chat.getChatId(), 1, ChatUtils.getUserId(), timeStamp, timeStamp, b_2.e_2.NOTSENT.f())
                    .setMessage(msg).setDisplayName(ChatUtils.getDisplayName()).setMessageId(String.valueOf(timeStamp)).setMeta(metaData).build();
            a_2.INSTANCE.s(resolver, chatMessage);

            sendWithConsent(chat, chatMessage, false, false);
        } else {
            chat.setDraft("");
            chat.setStatus(5);
            chat.setLastMessage(msg);
            chat.setQuestion(msg);
            a_2.INSTANCE.z(resolver, chat);
            long timeStamp = TimeUtils.getCurrentTime();
            a_2.INSTANCE.s(resolver, new ChatMessageBuilder(chat.getConversationId(),
                    chat.getChatId(), 1, ChatUtils.getUserId(), timeStamp, timeStamp, b_2.e_2.SENT.f())
                    .setMessage(msg).setDisplayName(ChatUtils.getDisplayName()).setMessageId(String.valueOf(timeStamp)).setMeta(metaData).build());
            sendBotQuestions(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 301) {
            // An empty permissions array, as with an interrupted request, skips the grant branch.
            // Only the first permission is checked.
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtils.showPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

        } else if (requestCode == 302) {
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                PermissionUtils.showPermissionDenied(Manifest.permission.CAMERA);
            }
        }
    }

    /**
     * Runs only for a chat with an attender. When offline, a reconnect is requested and the task
     * is queued to run later instead of being dropped.
     */
    public void showProactiveQuestion(final Chat chat) {
        if (chat.getAttenderId() != null) {
            SharedPreferences prefs = UiUtils.getPreferences();
            String from_time = prefs.getString("proactive_question_time", "");
            ProactiveQuestionTask task = new ProactiveQuestionTask(chat.getChannelId(), from_time, chat.getChatId(), chat.getConversationId());
            if (ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
                task.start();
            } else {
                TimeUtils.reconnect();
                TimeUtils.addPendingTask(task);
            }
        }
    }

    /**
     * When consent is required, it is saved before the conversation starts. Dismissing the dialog
     * starts nothing.
     */
    @Override
    public void selectAgent(final ChatOption option) {
        if (ChatUtils.isConsentRequired()) {
            showConsentDialog("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveConsent();
                    startConversation(option);
                }
            });
        } else {
            startConversation(option);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Status 4 chats, and chats without a pkid, keep the in-memory object. Others are re-read
        // so changes made while paused are seen. If no row matches or the query throws, the old
        // object stays.
        if (chat != null && chat.getStatus() != 4 && chat.getPkid() != null && !chat.getPkid().isEmpty()) {
            ChatUtils.log("UI | ChatFragment | onresume: pkid is not null");
            String query = "SELECT * FROM SIQ_CONVERSATIONS WHERE _id = '" + chat.getPkid() + "'";
            Cursor cursor = null;
            try {
                cursor = a_2.INSTANCE.m(query);
                if (cursor.moveToFirst()) {
                    chat = new Chat(cursor);
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        updateViews();
        updateInputState();
        // Marks this chat as on screen; with no chat yet the "temp_chid" key is used. Status 4
        // chats are never marked.
        if (chat == null || chat.getStatus() != 4) {
            UiUtils.setActiveChat(true, (chat != null ? chat.getChatId() : "temp_chid"));
        }

        if (getActivity() != null) {
            BroadcastHelper broadcastManager = BroadcastHelper.getInstance(getActivity());
            // Paired with the unregister in I1, so the receiver is only live while the fragment is
            // resumed.
            broadcastManager.registerReceiver(chatReceiver, new IntentFilter("receivelivechat"));
        }

        if (chat != null) {
            // Opening a chat clears its notifications and unread count, except for status 4.
            if (chat.getStatus() != 4) {
                a_2.INSTANCE.h(ChatSdk.getInstance().getApplication().getContentResolver(), b_2.g_2.a, null, null);
                Notifications.clear(getContext());
                chat.setUnreadCount(0);
                a_2.INSTANCE.z(ChatSdk.getInstance().getApplication().getContentResolver(), chat);

	            ChatUtils.refreshUnreadCount(ChatSdk.getInstance().getAppKey(), ChatSdk.Session.getAccessKey());
            }

	        if (chat.getStatus() == 2) {
		        startCountdown(chat.getCountdownStart(), chat.getCountdownDuration());
	        }

            if (chat.getStatus() == 1 || chat.getStatus() == 5 || chat.getStatus() == 2) {
                if (chat.isInQueue() ) {
                    // Queue countdown length is position times per-position wait, e.g. position 3
                    // with a wait of 20 gives 60, in whatever unit the chat stores.
                    startCountdown2(chat.getQueueStartTime(), ChatUtils.toInt(chat.getQueuePosition()*chat.getQueueWaitTime()));
                } else if (chat.getStatus() != 2 && chat.getWaitingStartTime() > 0 && ChatUtils.getWaitingTime() > 0) {
                    startWaitingTimer(chat.getWaitingStartTime(), ChatUtils.getWaitingTime());
                }
            }

            // Only a non-empty draft replaces the input; an empty one leaves the field untouched.
            if (chat.getDraft() != null && !(chat.getDraft().length()<=0)) {
                setInputText(views.getMessageInput(), chat.getDraft());
            }
        }
    }

    public void openConversation (String convId, String chat_id, String CNV) {
        Chat chatObj = ChatUtils.getChat(resolveChatId(convId, chat_id, CNV));
        // Only a chat with an attender and a status other than 7 is sent on. Anything else is
        // broadcast as onInvalidOperation and the pending action flag is cleared.
        if (chatObj != null && chatObj.getAttenderId() != null && chatObj.getStatus() != 7) {
            views.getMessageInput().setText("");
            new ChatSendTask(ChatUtils.getUserId(), chatObj.getChannelId(), chatObj.getAttenderId(), chatObj.getConversationId()).start();
        } else {
            Intent i = new Intent("receivelivechat");
            i.putExtra("message", "onInvalidOperation");
            BroadcastHelper broadcastManager = BroadcastHelper.getInstance(ChatSdk.getInstance().getApplication());
            broadcastManager.sendBroadcast(i);

            ArticleCache.setActionPending(false);
        }
    }

    public void sendActionRequest (String actionMessage, String dptValue, String text) {
        new ActionSendTask(dptValue,chat.getVisitorId(), text, chat.getChatId(), chat.getConversationId(),
                (message, status) -> handleChatStatus(message, status)).send();
    }

    @Override
    public void submitFeedback(String message, boolean resolved) {
        if (UiUtils.isConnected()) {
            if(views != null && views.getMessageInput() != null) {
                ChatUtils.hideKeyboard(views.getMessageInput());
            }
            // The pending message is stored before the thread starts. Its timestamp, passed as
            // text, ties the server reply to that row.
            long timeStamp = insertPendingMessage(message, getActivity().getContentResolver());
            updateViews();
            Chat tempChat=null;
            // The target chat falls back in order: the proactive chat only while the chat is
            // locked, then "temp_chid", then "trigger_temp_chid".
            String proactiveChid = UiUtils.getPreferences().getString("proactive_chid", null);
            if (proactiveChid != null && ChatUtils.isChatLocked()) {
                tempChat = ChatUtils.getChat(proactiveChid);
            }
            if (tempChat == null) {
                tempChat = ChatUtils.getChat("temp_chid");
            }
            if (tempChat ==null){
                tempChat=ChatUtils.getChat("trigger_temp_chid");
            }
            // The resolved flag is sent as the text "true" or "false".
            SendMessageThread thread = new SendMessageThread(tempChat, ChatUtils.getClientId(), String.valueOf(resolved), timeStamp + "");
            thread.setListener(this);
            thread.start();
        } else {
            Toast.makeText(getContext(), StringRes.noInternet, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void skipQuestion() {
        if (UiUtils.isConnected()) {
            if(views != null && views.getMessageInput() != null) {
                ChatUtils.hideKeyboard(views.getMessageInput());
            }
            ContentResolver resolver = getActivity().getContentResolver();
            chat.setDraft("");
            chat.setLastModifiedTime(TimeUtils.getCurrentTime());
            a_2.INSTANCE.z(resolver, chat);
            views.getMessageInput().setText("");
            // A skip is sent as the text "-" with meta type "skip". The draft is cleared and saved
            // first, so it does not return on resume.
            long timeStamp = insertPendingMessage("-", resolver);
            updateViews();
            SendMessageThread thread = new SendMessageThread(chat, ChatUtils.getClientId(), "-", timeStamp + "");
            Hashtable metaData = new Hashtable();
            metaData.put("type", "skip");
            metaData.put("value", "-");
            thread.setMeta(metaData);
            thread.setListener(this);
            thread.start();
        } else {
            Toast.makeText(getContext(), StringRes.noInternet, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Always false, so the back press still goes on to default handling after this
        // bookkeeping.
        boolean removed = false;
        try {
            ChatUtils.onChatClosed();
            ChatUtils.trackEvent("CHATVIEW_CLOSE", chat);
            if (chat != null && chat.getStatus() != 4) {
                chat.setUnreadCount(0);
                // The unread reset is written only when consent is not required. The count refresh
                // below runs either way.
                if (!ChatUtils.isConsentRequired()) {
                    a_2.INSTANCE.z(ChatSdk.getInstance().getApplication().getContentResolver(), chat);
                }
	            ChatUtils.refreshUnreadCount(ChatSdk.getInstance().getAppKey(), ChatSdk.Session.getAccessKey());
            }
            // A keyboard failure is logged on its own so it does not hide an earlier failure.
            try {
                ChatUtils.hideKeyboard(X0());
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        } catch (Exception e2) {
            ChatUtils.logException(e2);
        }
        // releaseSession is posted to the SDK handler, so it runs even when the steps above threw,
        // after the current work finishes.
        if (ChatSdk.getInstance() != null) {
            Handler handler = ChatSdk.getInstance().getHandler();
            handler.post(() -> releaseSession());
        }
        return removed;
    }

    @Override
    public void copyMessage(ChatMessage data) {
        // Only message types 1 and 2 are copied; other types are ignored. The text serves as both
        // clip label and content.
        if (data.getType() == 2 || data.getType() == 1) {
            if (getActivity() != null) {
                ClipboardManager clipboard=(ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip=ClipData.newPlainText(data.getMessage(), data.getMessage());
                if(clipboard!=null){
                    clipboard.setPrimaryClip(clip);
                }
            }
            Toast.makeText(getContext(), StringRes.messageCopied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void openBotCardImage(ChatMessage data) {
        // Any failure while building the intent, such as missing meta or card, is logged and no
        // viewer opens.
        try{
            ChatUtils.hideKeyboard(views.getMessageInput());
            Intent imageIntent = new Intent(getContext(), ViewBotCardImageActivity.class);
            String fileName = ImageLoader.getInstance().getFile(ChatUtils.decodeUrl(data.getContent())).toString();
            imageIntent.putExtra("IMAGEDNAME", fileName);
            imageIntent.putExtra("IMAGETIME", data.getTime());
            imageIntent.putExtra("IMAGEID", data.getMessageId());
            imageIntent.putExtra("IMAGEURI", data.getMeta().getDisplayCard().getImage());
            startActivity(imageIntent);
        }catch (Exception e){
            ChatUtils.logException(e);
        }
    }

    public void showEmailDialog() {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final EditText emailTxt = new EditText(getActivity());
        emailTxt.setTypeface(UiUtils.getTypeface());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(UiUtils.dpToPx(16), UiUtils.dpToPx(16), UiUtils.dpToPx(16), 0);
        emailTxt.setLayoutParams(lp);

        // The field is prefilled with the known visitor email.
        if (ChatSdk.VisitorInfo.getEmail() != null) {
            setInputText(emailTxt, ChatSdk.VisitorInfo.getEmail());
        }
        layout.addView(emailTxt);

        builder.setView(layout);
        builder.n(StringRes.emailDialogTitle);
        builder.setPositiveButton(StringRes.emailDialogSend, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatUtils.hideKeyboard(emailTxt);
                final String emailIds = emailTxt.getText().toString();
                boolean showError = false;
                // every comma separated address must be non-blank and valid
                if (emailIds.contains(",")) {
                    for (String emailId : emailIds.split(",")) {
                        if (emailId.trim().matches("") || !Patterns.EMAIL_ADDRESS.matcher(emailId).find()) {
                            showError = true;
                            break;
                        }
                    }
                } else if (emailIds.trim().matches("") || !Patterns.EMAIL_ADDRESS.matcher(emailIds).find()) {
                    showError = true;
                }
                if (showError) {
                    Toast.makeText(getContext(), StringRes.invalidEmail, Toast.LENGTH_SHORT).show();
                } else {

                    AlertDialog.Builder alert = DialogUtils.createDialogBuilder(getActivity());
                    alert.g(getString(StringRes.emailConfirmMessage, emailIds));
                    alert.setPositiveButton(StringRes.emailConfirmYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ArrayList<String> emailToSend = new ArrayList<String>();
                            if (emailIds.contains(",")) {
                                emailToSend.addAll(Arrays.asList(emailIds.split(",")));
                            } else {
                                emailToSend.add(emailIds);
                            }

                            new EmailSendTask(chat.getChatId(),chat.getVisitorId(), emailToSend,
                                    (message, status) -> handleChatStatus(message, status)).start();
                        }
                    });
                    alert.setNegativeButton(StringRes.emailConfirmEdit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Edit opens a fresh dialog, prefilled again from the visitor email
                            // rather than from the rejected text.
                            showEmailDialog();
                        }
                    });

                    AlertDialog alert1 = alert.create();
                    // Button colours are set in onShow because AlertDialog.getButton returns null
                    // until the dialog is shown.
                    alert1.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            alert1.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getThemeColor(getContext(), ColorRes.dialogButtonColor));
                            alert1.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getThemeColor(getContext(), ColorRes.dialogButtonColor));
                        }
                    });
                    alert1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    alert1.show();
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getThemeColor(getContext(), ColorRes.dialogButtonColor));
            }
        });
        alert.show();

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up so the address field can be typed into at once.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void requestCameraPermission() {
        if (PermissionUtils.shouldShowRationale(Manifest.permission.CAMERA)) {
            PermissionUtils.showRationaleDialog(getActivity(), 301,
                    getActivity().getString(StringRes.cameraPermissionRationale))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onActivityResult(302, 0, null);
                        }
                    });
        } else {
            // 302 is the code onRequestPermissionsResult routes to openCamera.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                    302);
        }
    }
}
