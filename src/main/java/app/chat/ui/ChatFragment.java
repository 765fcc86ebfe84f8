/*
 * Runs the visitor's chat screen: loadChatFromArguments and setupChat pick one chat from the
 * fragment arguments, bind its stored messages to a reverse-layout list, and decide by the chat's
 * numeric status whether to fetch a transcript, resume a pending start or prefill a question.
 * Nearly every send path writes a message row to the local database first and then starts a task
 * or thread, so updateViews can redraw from the database. A local broadcast receiver, live between
 * onResume and onPause, applies server events to the shared chat field, the input state, the title
 * and the countdown timers. Consent dialogs hold sends back until their accept button stores
 * consent.
 */
package app.chat.ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zoho.livechat.android.ViewBotCardImageActivity;
import com.zoho.livechat.android.ViewChatImagesActivity;
import com.zoho.livechat.android.provider.DbContract;
import com.zoho.livechat.android.provider.DbContract.MessageStatus;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.customviews.ZoomableImageView;

import app.chat.adapter.ChatOptionAdapter;
import app.chat.adapter.MessageAdapter;
import app.chat.adapter.OptionsAdapter;

import common.TimeUtils;
import ui.UiUtils;

import errors.ConversationId;
import formatting.MessageFormatter;
import json.JsonUtils;
import utils.CustomTypefaceSpan;
import utils.MessageUtils;

import listeners.AttachmentListener;
import listeners.CardListener;
import listeners.ChatActionListener;
import listeners.ChatCallback;
import listeners.ChatEventListener;
import listeners.MessageActionListener;

import models.Agent;
import models.Attachment;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;
import models.ChatOption;
import models.FormField;
import models.AttachmentOption;
import models.MessageContent;

import chat.api.AddVisitHandler;
import chat.api.ConnectionManager;
import chat.api.SendMessageThread;
import chat.api.TranscriptRequest;

import picker.PickerState;

import sdk.ChatSdk;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.LayoutRes;
import sdk.Notifications;
import sdk.R;
import sdk.StringRes;
import sdk.ViewIds;

import app.visitor.ActionSendTask;
import app.visitor.ChatCardTask;
import app.visitor.ChatSendTask;
import app.visitor.ChatTransferTask;
import app.visitor.DeleteTask;
import app.visitor.DepartmentStatusTask;
import app.visitor.DraftSender;
import app.visitor.EmailSendTask;
import app.visitor.ProactiveQuestionTask;
import app.visitor.SyncTask;
import tasks.TranslationTask;

import app.articles.ArticleCache;
import app.articles.AudioPlayer;
import app.articles.AudioRecorder;
import app.articles.ChatStatusUtils;
import app.articles.ChatUtils;
import app.articles.DialogUtils;
import app.articles.DownloadManager;
import app.articles.FileStorage;
import app.articles.PendingMessageTask;
import app.articles.PermissionUtils;
import app.articles.ThemeUtils;
import app.articles.UploadTracker;
import app.articles.VisitorTranscriptTask;

import holder.PlayerHelper;
import holders.ChatPrefs;
import widgets.ChatViewHolder;
import widgets.ChatCountdownTimer;
import widgets.ItemSelectionDialog;

/**
 * One instance serves as listener for the message adapter, the send threads, the countdown timers,
 * the text field and the send button. That is why callbacks such as onTick, showDuration,
 * formatElapsed, startWaitTimer and retryFailedMessage all work on the same chat field and views.
 * Most methods expect onCreateView to have built views and uiHandler, and setupChat to have built
 * the adapter, the layout manager and the three handlers, before they run.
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

    /**
     * Set to a DraftSaveHandler in setupChat. onTextChanged starts its loop while draftText is
     * still empty, and from then on the handler reposts itself every 3000 ms.
     */
    public Handler handler;
    /**
     * Built from the inflated layout in onCreateView. Nearly every method reads it without a null
     * check, so the fragment's view must exist before they run.
     */
    private ChatViewHolder views;
    /**
     * Recreated with reverseLayout true in several places. With a reversed vertical layout,
     * adapter position 0 sits at the bottom of the list, so every "show the latest" step calls
     * scrollToPosition(0).
     */
    private LinearLayoutManager layoutManager;
    private MessageAdapter chatAdapter;
    /**
     * The chat shown on screen. It stays null until a first message or attachment creates a
     * temporary chat, and the receiver and many send paths replace it with a fresh copy read from
     * the database.
     */
    private Chat chat;
    /**
     * True from startVoiceRecording until stopVoiceRecording. ACTION_UP reads it before stopping,
     * so a recording that was already cancelled by sliding is not sent.
     */
    private boolean isRecording = false;
    private AudioRecorder audioRecorder;
    /**
     * Wall-clock milliseconds at the start of a recording. TimerHandler subtracts it from the
     * current time to draw the elapsed-time text, and 0 means no recording is running.
     */
    private long recordStartTime = 0;
    private String chatId;
    private String conversationId;
    /**
     * Raw screen X where the record press began. ACTION_MOVE measures the slide from this point.
     */
    private int slideStartX = 0;
    /**
     * Slide length in pixels that cancels a recording. It is set on each press and also divides
     * the slide distance to fade the slide view.
     */
    private int slideCancelDistance = 0;
    private AlertDialog dialog = null;
    /**
     * Counted up once per TimerHandler message, so each tick stands for about 100 ms.
     * getElapsedSeconds divides it by 10, and the loop ends the recording once it reaches
     * maxTicks.
     */
    private int elapsedTicks = 0;
    // Maximum recording length in timer ticks of 100 ms.
    private int maxTicks = 3600;
    /**
     * Guard for the TimerHandler loop. startRecordTimer sets it and stopRecordTimer clears it, so
     * a message already queued when recording stops does nothing and is not reposted.
     */
    private boolean isLoading = false;
    /**
     * Trimmed text most recently sent as a draft. Each send resets it to "", which lets
     * onTextChanged restart the draft loop, and the loop compares against it so an unchanged field
     * sends nothing.
     */
    private String draftText = "";
    private ActionBar actionBar;
    /**
     * File Uri of the voice note being recorded. startVoiceRecording sets it, and the ACTION_UP
     * branch of onTouch reads it to send the file.
     */
    private Uri attachmentUri = null;
    /**
     * Holds the conversation id of the chat for which processChatItem last sent an add-visit. A
     * second call for the same conversation returns early. The onInvalidOperation broadcast sets
     * it back to null.
     */
    private String errorMessage = null;
    /**
     * While true, updateInputState hides the input for ended chats (status 3 or 4) and offers the
     * reopen button. The reopen tap sets it to false, so later refreshes leave the reopened input
     * visible. Each new send sets it to true again.
     */
    private boolean autoScroll = true;

    /**
     * Handles the "receivelivechat" local broadcasts. "refreshchat" reloads the matching chat and
     * then reacts to the endchat, sentmail, StartWaitingTimer, EndWaitingTimer, istranslated and
     * offlinecase extras. "refreshchatlist" only refreshes the list and the input. Every other
     * message is handled only while there is no chat or the chat is not in status 4.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            if (message != null && message.equalsIgnoreCase("refreshchat")) {
                String receivedChatId = intent.getStringExtra("chid");
                String receivedConversationId = intent.getStringExtra("conversation_id");
                // Status before any reload, so the check below can tell a chat that has just moved
                // into status 4 from one that was already there.
                int oldStatus = -1;
                if (receivedChatId != null) {
                    if (chat != null) {
                        oldStatus = chat.getStatus();
                    }
                    // Matches when the chid equals this screen's chatId. It also matches a
                    // broadcast with no conversation id while the shown chat still has a temporary
                    // id and chatting is not blocked, so a refresh for any chid is accepted then.
                    // The reload below then moves chatId to the stored chat's id.
                    if ((chatId != null && chatId.equals(receivedChatId)) ||
                            chat != null && receivedConversationId==null &&(chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) && !ChatUtils.isChatBlocked()) {
                        // Reload the chat only when it matches the one shown in this fragment

                        if (!intent.hasExtra("sentmail")) {
                            Chat storedChat = ChatUtils.getChat(receivedChatId);
                            if (storedChat != null) {
                                chat = storedChat;
                            }
                            // Opening the refreshed chat on screen counts its messages as read.
                            ChatUtils.clearUnreadCount(receivedChatId);

                            if (chat != null && chat.getChatId() != null) {
                                chatId = chat.getChatId();
                            }
                        }
                    }
                    // A second way to match: a non-empty conversation id equal to this screen's
                    // conversationId or to the loaded chat's conversation id. It reloads by
                    // conversation id, which can replace a temporary chid with the stored one.
                    if(receivedConversationId!=null && !receivedConversationId.isEmpty() && ((conversationId!=null && conversationId.equals(receivedConversationId)) || (chat!=null && chat.getConversationId()!=null &&chat.getConversationId().equalsIgnoreCase(receivedConversationId)))) {
                        Chat storedChat = ChatUtils.getChatByConversationId(receivedConversationId);
                        if (storedChat != null) {
                            chat = storedChat;
                        }
                            if (chat != null && chat.getChatId() != null) {
                                chatId = chat.getChatId();
                            }

                    }


                        // Runs whenever the broadcast had a chid, whether or not either match
                        // above fired. The rest applies only if that chid equals the current
                        // chat's id, ignoring case. Any other chid is acted on only when an
                        // offlinecase extra is present.
                        if (chat != null && receivedChatId.equalsIgnoreCase(chat.getChatId())) {
                            // The transcript is fetched again only on the change into status 4,
                            // not on every refresh of a chat that is already closed.
                            if (chat.getStatus() == 4 && oldStatus!=chat.getStatus()) {
                                reloadChatIfNeeded();
                            }
                            updateTitle();
                            // Read once more after updateTitle, so the extra handling below works
                            // on the newest stored copy.
                            Chat storedChat = ChatUtils.getChat(receivedChatId);
                            if(storedChat!=null)
                            {
                                chat = storedChat;
                            }
                            // End of chat: hides the end-timer bar, cancels all four countdowns so
                            // none keeps ticking, closes the keyboard, then rebuilds the list with
                            // a fresh reversed layout manager and scrolls to the bottom.
                            if (intent.hasExtra("endchat")) {
                                views.getEndTimerView().setVisibility(View.GONE);
                                if(waitingTimer!=null)
                                {
                                    waitingTimer.cancel();
                                }
                                if(countdownTimer!= null)
                                {
                                    countdownTimer.cancel();
                                }
                                if(waitTimer != null)
                                {
                                    waitTimer.cancel();
                                }
                                if (waitRefreshTimer != null) {
                                    waitRefreshTimer.cancel();
                                }
                                ChatUtils.hideKeyboard(views.getInputField());

                                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
                                views.getRecyclerView().setLayoutManager(layoutManager);
                                refreshChatUi();

                                if (chatAdapter != null) {
                                    layoutManager.scrollToPosition(0);
                                }

                            } else if (intent.hasExtra("sentmail")) {
                                // The boolean value of sentmail says whether the transcript mail
                                // succeeded. It picks the toast text.
                                if (intent.getBooleanExtra("sentmail", false)) {
                                    Toast.makeText(getContext(), StringRes.transcript_sent, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), StringRes.transcript_failed, Toast.LENGTH_SHORT).show();
                                }
                                updateViews();
                            } else if (intent.hasExtra("StartWaitingTimer")) {
                                // Starts the waiting timer only when both the chat's waiting start
                                // time and the configured waiting time are positive. Otherwise, if
                                // the chat is no longer queued, the wait banner and the queue
                                // countdown are removed.
                                if(chat!=null) {
                                    if (chat.getWaitingStartTime() > 0 && ChatUtils.getWaitingTime() > 0) {
                                        startWaitingTimer(chat.getWaitingStartTime(), ChatUtils.getWaitingTime());
                                    } else if (!chat.isInQueue()) {
                                        views.getWaitLayout().setVisibility(View.GONE);
                                        if (waitTimer != null) {
                                            waitTimer.cancel();
                                        }
                                    }
                                }
                                refreshChatUi();
                            } else if (intent.hasExtra("EndWaitingTimer")) {
                                if(waitingTimer!= null)
                                {
                                    waitingTimer.cancel();
                                }
                                refreshChatUi();
                            } else {
                                refreshChatUi();
                            }

                            // Shown when the server reports that the conversation was translated.
                            // The "know more" link is appended only when a translation info URL
                            // exists.
                            if (intent.getBooleanExtra("istranslated", false)) {
                                String lang = intent.getStringExtra("lang");
                                AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                                View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_translation, null);
                                builder.setView(view);
                                builder.setTitle(getString(StringRes.translation_title));

                                TextView textView = view.findViewById(ViewIds.translation_text);
                                textView.setTypeface(UiUtils.getRegularFont());
                                textView.setMovementMethod(LinkMovementMethod.getInstance());

                                String translationMessage = getString(StringRes.translation_message);
                                String linkText = getString(StringRes.know_more);
                                String knowMoreUrl=ChatUtils.getTranslationInfoUrl();

                                if(TextUtils.isEmpty(knowMoreUrl))
                                {
                                    textView.setText(translationMessage);
                                }
                                else {
                                    // The link text follows the message after one space, so both
                                    // spans start at translationMessage.length() + 1. A
                                    // 20-character message gives a link span from 21 to the end.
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
                                        // Only in translation mode 2 does accepting send a
                                        // TranslationTask with true. In any other mode the accept
                                        // button just closes the dialog.
                                        if (ChatUtils.getTranslationMode() == 2) {
                                            new TranslationTask(chat.getVisitorId(), lang, true).execute();
                                        }
                                    }
                                });
                                // In mode 2 the visitor must choose: the dialog cannot be
                                // cancelled, and a decline button sends the same task with false.
                                if (ChatUtils.getTranslationMode() == 2) {
                                    builder.setCancelable(false);
                                    builder.setNegativeButton(StringRes.decline, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new TranslationTask(chat.getVisitorId(), lang, false).execute();
                                        }
                                    });
                                }

                                // The accent colour is set in the show listener because the
                                // dialog's buttons can only be fetched once it is shown.
                                final AlertDialog alertDialog = builder.create();
                                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAccentColor(getActivity()));
                                    }
                                });
                                // Touches outside the dialog do not close it, so the visitor has
                                // to use a button.
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.show();
                            }
                        } else {
                            // A chid that is not the current chat's only matters with the
                            // offlinecase extra. The chat field is then replaced by the chat
                            // stored under that chid.
                            if (intent.hasExtra("offlinecase")) {
                                chat = ChatUtils.getChat(receivedChatId);
                                refreshChatUi();
                            }
                        }

                }

            }
            else if (message != null && message.equalsIgnoreCase("refreshchatlist")) {
                // A change to the chat list can change the last message and the status, so the
                // list and the input state are both redrawn.
                updateViews();
                updateInputState();
            } else if (message != null && (chat == null || chat.getStatus() != 4)) {
                if (message.equalsIgnoreCase("closeui")) {
                    try {
                        if(getActivity() != null) getActivity().finish();
                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }
                } else if (message.equalsIgnoreCase("checkandshareScreenshot")) {
                    // Sends a screenshot or photo left waiting in PickerState, if there is one.
                    sendPendingCameraImage();
                }  else if(message.equalsIgnoreCase("setTitle")) {
                    updateTitle();
                } else if(message.equalsIgnoreCase("chattimerstart")) {
                     // Both extras are strings: the start time is converted with toLong and the
                     // total with toInt, and then the end-chat countdown starts. The refreshchat
                     // rebroadcast is delivered later, because local broadcasts are queued, and it
                     // runs the refresh branch of this same receiver for that chid.
                     String endTimerTime = intent.getStringExtra("endtimerstart");
                     String endTimerTotalTime = intent.getStringExtra("endtimertime");
                    long timelimit = ChatUtils.toLong(endTimerTime);
                    int timelimittotal = ChatUtils.toInt(endTimerTotalTime);
                    String chId=intent.getStringExtra("chid");
                    startCountdown(timelimit,timelimittotal);
                    Intent intent1 = new Intent("receivelivechat");
                    intent1.putExtra("message", "refreshchat");
                    intent1.putExtra("chid", chId);
                    LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent1);
                }
                else if(message.equalsIgnoreCase("endchattimer")) {
                    // The end-chat countdown was cancelled, so its bar is hidden and the timer
                    // stopped.
                    views.getEndTimerView().setVisibility(View.GONE);
                    if(countdownTimer != null){
                        countdownTimer.cancel();
                    }
                    updateViews();
                } else if (message.equalsIgnoreCase("ontyping")) {
                    // The subtitle shows the typing text only for this chat, only while typing is
                    // true and only outside statuses 3 and 4. Any other typing event, including
                    // one for another chat, clears the subtitle.
                    String ch = intent.getStringExtra("chid");
                    boolean typing = intent.getBooleanExtra("typing", false);
                    if (ch != null && chat != null && ch.equalsIgnoreCase(chat.getChatId()) && typing && chat.getStatus() != 4 && chat.getStatus() != 3) {
                        actionBar.setSubtitle(StringRes.typing);
                    } else {
                        actionBar.setSubtitle(null);
                    }
                } else if (message.equalsIgnoreCase("onInvalidOperation")) {
                    // Clearing errorMessage lifts the repeat guard in processChatItem, so the next
                    // try for the same conversation sends an add-visit again.
                    errorMessage = null;
                    Toast.makeText(ChatSdk.getInstance().getContext(), StringRes.invalid_operation, Toast.LENGTH_SHORT).show();
                    updateViews();
                } else if (message.equalsIgnoreCase("wmsconnect")) {
                    // After the push connection comes up, the send button is recomputed in the
                    // background and also directly, and a leftover typing subtitle is cleared.
                    refreshInBackground(false);
                    updateSendButtonState();
                    actionBar.setSubtitle(null);
                    updateViews();
                } else if (message.equalsIgnoreCase("networkstatus")) {
                    // A change in network state can enable or disable the input, so only
                    // updateInputState runs.
                    updateInputState();
                }
            }
        }
    };

    /**
     * A RefreshHandler. hasPendingWait schedules it to run updateInputState when a pending bot
     * reply stops blocking the input.
     */
    private Handler statusHandler;
    /**
     * Every message it receives, whatever its what, re-runs updateInputState on the handler's
     * thread.
     */
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            updateInputState();
        }
    }

    // Sends the typed draft every 3 seconds when it has changed
    private class DraftSaveHandler extends Handler {
        /**
         * Compares the trimmed field text with draftText ignoring case, so "Hi " after "hi" sends
         * nothing. Without a chat it only reposts itself. Once started, the loop keeps reposting
         * every 3000 ms, and a new start from onTextChanged first removes the pending message so
         * that only one loop runs.
         */
        @Override
        public void handleMessage(Message msg) {
            if (chat == null) {
                sendEmptyMessageDelayed(0, 3000);
            } else {
                String str = views.getInputField().getText().toString().trim();
                if (!draftText.equalsIgnoreCase(str)) {
                    new DraftSender(chat.getVisitorId(), str, ChatUtils.getVisitorId(), chat.getChatId()).send();
                    draftText = str;
                }
                sendEmptyMessageDelayed(0, 3000);
            }
        }
    }

    /**
     * Reads chid and convID from the arguments. When only chid is given, the conversation id comes
     * from the stored chat. With no chid it throws, and onActivityCreated catches that and leaves
     * through handleBackPressed.
     */
    private void loadChatFromArguments() throws Exception {
        if (getArguments() != null) {
            chatId = getArguments().getString("chid", null);
            conversationId = getArguments().getString("convID", null);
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

    /**
     * Loads the chat by conversation id when one is known, else by chid, then builds the list, the
     * handlers and any pending picker send. The rest branches on the chat's status to choose among
     * reloading the transcript, resuming a start that never finished, asking the proactive
     * question, or prefilling a question when there is no chat.
     */
    private void setupChat(String chatId, String conversationId) {
        if (conversationId != null) {
            chat = ChatUtils.getChatByConversationId(conversationId);
        } else {
            chat = ChatUtils.getChat(chatId);
        }

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);

        // The adapter gets a messages cursor for the chat's ids, or nulls when there is no chat,
        // plus the layout manager's reverse flag so its rows match the reversed list.
        chatAdapter = new MessageAdapter(ChatUtils.getMessagesCursor(chat!=null?chat.getChatId():null,chat!=null?chat.getConversationId():null), chat, layoutManager.getReverseLayout(), this);
        chatAdapter.setListener(this);
        views.getRecyclerView().setAdapter(chatAdapter);

        views.getRecyclerView().setLayoutManager(layoutManager);

        // The three handlers are created only here, so code that posts to them must run after
        // setupChat.
        handler = new DraftSaveHandler();
        closeHandler = new TimerHandler();
        statusHandler = new RefreshHandler();

        // A file left over from a picker that is no longer active is dropped, so
        // sendPendingCameraImage does not send a stale picture.
        if(!PickerState.active)
        {
            PickerState.pendingFile=null;
        }
        sendPendingCameraImage();

        // The dark theme hides the background view, and any other theme shows it.
        if (views.getRootLayout() != null) {
            if (ThemeUtils.getThemeName(views.getRootLayout().getContext()).equalsIgnoreCase("DARK")) {
                views.getBackgroundView().setVisibility(View.GONE);
            } else {
                views.getBackgroundView().setVisibility(View.VISIBLE);
            }
        }

        if (chat != null) {
            // A temporary chat, or a chat with rows, shows the message list. A chat with no rows
            // shows the empty-state view instead.
            if ("temp_chid".equals(chatId) || chatAdapter.getItemCount() != 0) {
                views.getEmptyStateView().setVisibility(View.GONE);
                views.getChatLayout().setVisibility(View.VISIBLE);
            } else {
                views.getEmptyStateView().setVisibility(View.VISIBLE);
                views.getChatLayout().setVisibility(View.GONE);
            }
            // Closed chats (status 3 or 4) get a fresh reversed layout manager and a transcript
            // fetch if the local copy looks out of date.
            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
                views.getRecyclerView().setLayoutManager(layoutManager);
                reloadChatIfNeeded();
            } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {
                // Status 1 or 5 is a chat that has been started but possibly not yet accepted by
                // the server. Its last stored message is used to resume it.
                ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getConversationId());

                // With no visitor id but a stored message, the start never reached the server, so
                // it is resumed here unless chatting is blocked.
                if (chat.getVisitorId() == null && lastMessage != null) {
                    if(!ChatUtils.isChatBlocked()) {
                        // An available department, or no configured waiting time, resumes at once.
                        // Otherwise the branch at the bottom sends the visitor toward the queue
                        // through openConversation.
                        if (ChatStatusUtils.forDepartment(chat.getDepartmentId()).isAvailable() || ChatUtils.getWaitingTime() <= 0) {
                            // A real chat id only asks the proactive question, and only when no
                            // chat id and no form are pending. A temporary id stores the last
                            // message as the question, saves the chat and sends that message
                            // through the consent check, provided a department is set.
                            if (chat.getChatId() != null && (!"temp_chid".equalsIgnoreCase(chat.getChatId()) && !"trigger_temp_chid".equalsIgnoreCase(chat.getChatId()))) {
                                if (TimeUtils.getPendingChatId() == null && !ArticleCache.isFormPending()) {
                                    showProactiveQuestion(chat);
                                }
                            } else {
                                if (TimeUtils.getPendingTrigger() == null && (!ArticleCache.isTriggerPending() || "temp_chid".equalsIgnoreCase(chat.getChatId()) || "trigger_temp_chid".equalsIgnoreCase(chat.getChatId())) && chat.getDepartmentId() != null) {
                                    chat.setQuestion(lastMessage.getMessage());
                                    ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();
                                    ChatDatabase.INSTANCE.saveChat(cr, chat);
                                    sendWithConsent(chat, lastMessage, false, false);
                                }
                            }
                        } else {
                            // The waiting path passes the last message's text as the conversation
                            // message.
                            openConversation(chat.getChatId(), conversationId, lastMessage.getMessage());
                        }
                    }
                } else {
                    // The question argument only decides whether anything is sent. buildMessage
                    // takes the text from chat.getQuestion(), not from this argument.
                    String ques = getArguments().getString("question");
                    if (ques != null) {
                        ChatMessage msg = buildMessage(chat, TimeUtils.getServerTime());
                        sendWithConsent(chat, msg, false, true);
                    } else {
                        // Otherwise the transcript is fetched from time 0, that is, the whole
                        // history.
                        TranscriptRequest transcriptRequest = new TranscriptRequest(chat.getConversationId(), chat.getChatId(), chat.getVisitorId(), ChatUtils.getUvid(), 0L);
                        transcriptRequest.fetchTranscript();
                    }
                }
            } else if (ChatUtils.isChatIdValid(chat.getChatId())) {
                if (chat.getStatus() == 2 && !(ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED)) {
                    TimeUtils.reconnect();
                }
                TranscriptRequest transcriptRequest = new TranscriptRequest(chat.getConversationId(), chat.getChatId(), chat.getVisitorId(), ChatUtils.getUvid(), 0L);
                // fetchTranscript sends nothing while the channel is down: it waits for the reconnect.
                TimeUtils.addPendingTask(transcriptRequest::fetchTranscript);
            } else if(chat.getStatus()==7 && getArguments().getBoolean("join_proactive_chat", false)) {
                // A proactive chat (status 7) is joined only when the caller asked for it with
                // join_proactive_chat.
                checkConsentAndSend(chat, ChatUtils.getProactiveJoinMode());
            }
        } else {
            // No chat yet: the list shows, and the question from the arguments, or else the
            // SDK-wide question, is placed in the input.
            views.getEmptyStateView().setVisibility(View.GONE);
            views.getChatLayout().setVisibility(View.VISIBLE);
            boolean needSendMsg = true;
            String ques = getArguments().getString("question",null);
            if(ques==null)
            {
                ques = ChatSdk.Conversation.getQuestion();
            }
            if(ques!=null){
                setInputText(views.getInputField(), ques);
            }
            refreshChatUi();

            // In this branch chat is null, so the department-status fetch depends only on the
            // check being enabled, departments not yet loaded and offline mode being off.
            if ((chat == null || (chat.getStatus() != 2 && chat.getStatus() != 7))
                    && ArticleCache.isDepartmentCheckEnabled() && !ChatUtils.isDepartmentsLoaded() && !ChatUtils.isOfflineMode()) {
                new DepartmentStatusTask(ChatUtils.getAppId()).start();
            }
            Agent agent = ArticleCache.getAgent();

            FormField formField = ArticleCache.getForm();
            // If a form or agent exists but neither is configured, needSendMsg becomes false,
            // which sends the question through sendMessage when the question flow is on.
            if (formField != null || agent != null) {
                if (!(ChatUtils.isFormConfigured(formField) || ChatUtils.isAgentConfigured(agent))) {
                    needSendMsg = false;
                }
            }

            // Only a question passed in the arguments is sent on its own. A question taken from
            // the SDK-wide setting is just placed in the input.
            if(getArguments().getString("question",null)!=null){
                if(ChatUtils.isConsentRequired())
                {
                    // Copies the values into finals so the anonymous click listener can use them.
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

    private ChatPrefs waitingTimer;
    /**
     * Cancels any running waiting timer first, so only one ticks. With 45 seconds remaining it
     * starts a 45000 ms timer that ticks every second and reports to this fragment. With nothing
     * left it runs SyncTask for the visitor, except for status 2 chats.
     */
    private void startWaitingTimer(long endTimerTime, long totalTime) {
        int timelimit = ChatUtils.toInt(totalTime);
        int remainingTime = ChatUtils.getRemainingSeconds(endTimerTime, timelimit);
        if (waitingTimer != null) {
            waitingTimer.cancel();
        }
        if (remainingTime > 0) {
            waitingTimer = new ChatPrefs(remainingTime * 1000, 1000L);
            waitingTimer.setListener(this);
            waitingTimer.start();
        }
        else {
            if ( chat != null && chat.getStatus() != 2) {
                SyncTask getChatData = new SyncTask(chat.getVisitorId(), true);
                getChatData.execute();
            }
        }
    }

    private Handler uiHandler;
    private ChatCountdownTimer countdownTimer;
    private TimerHandler closeHandler;

    /**
     * Needs a non-null chat. It writes a type-2, NOTSENT visitor row whose message id is the
     * server time as text, so a time of 1000 gives id "1000". The returned time lets callers give
     * the send thread the same id.
     */
    private long insertPendingMessage(String text, ContentResolver cr) {
        long timestamp = TimeUtils.getServerTime();
        ChatMessage msg = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
                2,
                ChatUtils.getVisitorId(),
                timestamp,
                timestamp,
                MessageStatus.NOTSENT.getValue()
        ).setMessage(text).setMessageId("" + timestamp).setMeta(ChatUtils.getMessageMeta()).build();
        ChatDatabase.INSTANCE.insertMessage(cr, msg);
        return timestamp;
    }

    private PlayerHelper waitTimer;
    /**
     * Does nothing when no form exists. A configured form resumes the start through
     * processChatItem, and an unconfigured one sends the bot's questions, flagged as a trigger
     * chat when the chat id is "trigger_temp_chid".
     */
    private void handleTriggerChat(Chat tempChat, ChatMessage msg) {
        if (ArticleCache.getForm() != null) {
            if (ChatUtils.isFormConfigured(ArticleCache.getForm())) {
                processChatItem(tempChat, msg, false, false);
            } else {
                sendBotQuestions("trigger_temp_chid".equalsIgnoreCase(tempChat.getChatId()));
            }
        }
    }

    /**
     * Runs on the main thread through uiHandler, using values refreshSendButton read earlier.
     * canSendInput is read again here, so record mode follows the network and field state at
     * drawing time. When both listeners are left attached, onTouch returns false once text is
     * typed, which lets the click go through.
     */
    private void updateSendButton(boolean chatAcceptsInput, boolean triggerQuestionsSent, boolean textSendable) {
        // The icon's colour depends on whether the chat accepts input. When input cannot be sent, a
        // tinted disabled icon is used instead.
        if (canSendInput()) {
            views.getSendIcon().setImageResource(DrawableRes.ic_send);
            if (getContext() != null) {
                int colorId = chatAcceptsInput ? ColorRes.send_active : ColorRes.send_inactive;
                views.getSendIcon().getDrawable().setColorFilter(ThemeUtils.getColor(getContext(), colorId), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            if (getContext() != null) {
                views.getSendIcon().setImageDrawable(ChatUtils.getTintedDrawable(getContext(), DrawableRes.ic_send_disabled, ThemeUtils.getColor(getContext(), ColorRes.send_disabled)));
            }
        }

        // With an empty field that can record and a chat that accepts input, a touch listener is
        // attached. Sendable text gets a click listener instead. Otherwise both listeners are
        // removed, the background is cleared and the icon dims to 0.52 alpha.
        if (canSendInput() && chatAcceptsInput && !triggerQuestionsSent) {
            views.getSendButton().setOnTouchListener(this);
            ChatUtils.applyRipple(views.getSendButton());
            views.getSendIcon().setAlpha(1f);
        } else if (textSendable && !triggerQuestionsSent) {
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

    /**
     * The tap flag reaches updateSendButton as triggerQuestionsSent, and when true it takes away
     * both send and record. updateInputState passes true while input is blocked and the reopen tap
     * also passes true.
     */
    private void refreshSendButton(boolean triggerQuestionsSent) {
        // Both values are read on the calling thread. Only the view update is posted to uiHandler.
        final boolean textSendable = shouldEnableSend();
        final boolean chatAcceptsInput = isSendEnabled();
        uiHandler.post(() -> updateSendButton(chatAcceptsInput, triggerQuestionsSent, textSendable));
    }

    /**
     * Resend from the message options sheet. The message is marked SENDING with a new time and
     * saved again, then routed. A chat not yet accepted (any status but 2, 3 or 4) restarts
     * through the consent or form flow for a type-1 message, or for a type-2 message with no agent
     * or an agent of type "conversation". Every other case goes to ChatCardTask.
     */
    private void sendFromSheet(ChatMessage msg, BottomSheetDialog dialog, View view) {
        msg.setStatus(MessageStatus.SENDING.getValue());
        msg.setTime(TimeUtils.getServerTime());
        ChatDatabase.INSTANCE.updateMessage(view.getContext().getContentResolver(), msg);
        Agent selfAgent = ArticleCache.getAgent();
        if (chat != null && chat.getStatus() != 2 && chat.getStatus() != 3 && chat.getStatus() != 4 && (msg.getType() == 1 || (msg.getType() == 2 && (selfAgent == null || "conversation".equalsIgnoreCase(selfAgent.getType()))))) {
            if (ArticleCache.getForm() == null && ChatUtils.isChatIdValid(chat.getChatId())) {
                // A conversation already started (waiting for an operator) takes it as any text.
                new ChatCardTask(chat.getChatId(), msg, null, chat.getVisitorId()).start();
            } else if (ArticleCache.getForm() == null) {
                // With no form and a temporary id, the start is retried. A type-1 message is sent
                // itself, and for a type-2 message the conversation's last stored message is sent
                // instead.
                sendWithConsent(chat, msg.getType() == 1 ? msg : ChatUtils.getLastMessage(chat.getConversationId()), false, false);
            } else {
                // A configured form sends the text with the row's own id through
                // SendMessageThread. An unconfigured one sends the bot's questions again.
                if (ChatUtils.isFormConfigured(ArticleCache.getForm())) {
                    SendMessageThread thread = new SendMessageThread(chat, ChatUtils.getVisitorId(), msg.getMessage(), msg.getMessageId());
                    thread.setListener(this);
                    thread.start();
                } else {
                    sendBotQuestions("trigger_temp_chid".equalsIgnoreCase(chat.getChatId()));
                }
            }
        } else {
            new ChatCardTask(chat.getChatId(), msg, null, chat.getVisitorId()).start();
        }
        // After routing, the list is redrawn from the database, the sheet is closed and the list
        // scrolls to the newest row.
        updateViews();
        dialog.dismiss();
        layoutManager.scrollToPosition(0);
    }

    private void showError() {
        views.getEmptyStateView().setVisibility(View.GONE);
        Toast.makeText(getContext(), getString(StringRes.chat_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Error callback of VisitorTranscriptTask. The status is not used. The toast shows only when
     * the failing chat id is the one on screen, and runOnUiThread lets the callback arrive from
     * the task's thread.
     */
    private void showErrorForChat(String chatId, int status) {
        if (chat.getChatId().equals(chatId)) {
            getActivity().runOnUiThread(() -> showError());
        }
    }

    /**
     * Rebinds the list to a fresh cursor, then works out the banner, the options card for an
     * actionable bot message, the queue countdown and the options menu. It is the common redraw
     * after any database write in this class.
     */
    private void updateViews() {
        if (chatAdapter != null) {
            if (chat != null) {
                chatAdapter.swapCursor(ChatUtils.getMessagesCursor(chat.getChatId(), chat.getConversationId()), chat, layoutManager.getReverseLayout());
            } else {
                chatAdapter.swapCursor(null, null, layoutManager.getReverseLayout());
            }
            // Only hides the empty state. Nothing here shows it again when the list becomes empty.
            if (chatAdapter.getItemCount() > 0) {
                views.getEmptyStateView().setVisibility(View.GONE);
                views.getRecyclerView().setVisibility(View.VISIBLE);
            }
        }
        boolean hasCard = false;
        String cardTitle = null;
        String cardSubtitle = null;
        // A card is offered only for status 2 bot chats whose last message is actionable, whose
        // card has not been dismissed, and whose content holds a card.
        if (chat != null && chat.getStatus() == 2 && chat.isBotChat()) {
            ChatMessage message = ChatUtils.getLastMessage(chat.getChatId());
            if (message != null && message.isActionable() && !ArticleCache.isDismissed(chat.getChatId())) {
                MessageContent content = message.getContent();
                if (content != null && content.hasCard()) {
                    hasCard = true;
                    MessageContent.CardContent card = content.getCard();
                    if (card != null) {
                        cardTitle = card.getTitle();
                        cardSubtitle = card.getSubtitle();
                    }
                }
            }
        }
        // The banner depends only on whether the SDK is initialised and knows its server and
        // portal, not on the card.
        if (!UiUtils.isChatReady()) {
            views.getBannerView().setVisibility(View.VISIBLE);
        } else {
            views.getBannerView().setVisibility(View.GONE);
        }
        // The options card is shown only once the SDK is initialised and knows its server and
        // portal. Its click listener is replaced on every refresh.
        if (hasCard && UiUtils.isChatReady()) {
            views.getOptionsContainer().setVisibility(View.VISIBLE);

            if (cardTitle != null && cardTitle.length() > 0) {
                views.getOptionTitle().setText(cardTitle);
            }
            if (cardSubtitle != null && cardSubtitle.length() > 0) {
                views.getOptionSubtitle().setText(cardSubtitle);
            }
            // A new listener is set on every refresh. The transfer runs only while connected, and
            // the chat is then marked dismissed, which the isDismissed check above reads so the
            // card stays hidden on later refreshes.
            views.getOptionCard().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
                        new ChatTransferTask(chat.getVisitorId(), chat.getDepartmentId(), chat.getChatId(), (msg, code) -> postError(msg, code)).execute();
                        views.getOptionsContainer().setVisibility(View.GONE);
                        ArticleCache.setDismissed(chat.getChatId());
                    }
                }

                // The transfer task's error callback is not assumed to run on the main thread, so
                // the toast is posted to uiHandler.
                private void postError(String errorMsg, int errorCode) {
                    uiHandler.post(() -> showErrorToast(errorCode));
                }

                // Two known error codes get their own text, and any other code falls back to the
                // generic transfer failure text.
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
        if (chat != null && chat.isInQueue()) {
            views.getTimerLayout().setVisibility(View.VISIBLE);
            // The queue position is padded to two digits, so position 3 reads "03".
            String paddedMin = new DecimalFormat("00").format(ChatUtils.toInt(Integer.valueOf(chat.getQueuePosition())));
            views.getTimerText().setText(paddedMin);
            if (chat.getQueueStartTime() > 0 && chat.getQueueWaitTime() > 0 && chat.getQueuePosition() > 0) {
                // The countdown period is position times average wait, for example 3 × 20 = 60.
                // Missing data hides the timer and stops any running countdown instead.
                startQueueCountdown(chat.getQueueStartTime(), ChatUtils.toInt(chat.getQueuePosition() * chat.getQueueWaitTime()));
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
        // The menu offers different items by status, so it is rebuilt after every refresh.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Clears the recording clock and tick count and blanks the timer text. onTouch calls it after
     * each recording or cancel.
     */
    private void clearInputState() {
        recordStartTime = 0L;
        elapsedTicks = 0;
        views.getTimerView().setText("");
    }

    /**
     * Puts the slide view back at full opacity, swaps the recording bar back to the input and
     * resets the record icon's scale at once, after queuing a send button refresh.
     */
    private void resetSwipeState() {
        refreshInBackground(false);
        views.getSlideView().setX(0.0F);
        views.getSlideView().setAlpha(1.0F);
        views.getRecordingView().setVisibility(View.GONE);
        views.getInputLayout().setVisibility(View.VISIBLE);
        views.getRecordIcon().animate().scaleX(1.0F).setDuration(0L).start();
        views.getRecordIcon().animate().scaleY(1.0F).setDuration(0L).start();
    }

    /**
     * Accepting also asks the proactive question, which starts a ProactiveQuestionTask only when
     * the chat has an attender.
     */
    private void acceptConsentAndSend(Chat chat) {
        saveConsent();
        showProactiveQuestion(chat);
    }

    /**
     * Called from onPause. It skips chats in status 4, a pending consent and blank text, so
     * clearing the field does not clear a draft already stored.
     */
    private void saveDraft() {
        if (chat != null && chat.getStatus() != 4 && !ChatUtils.isGdprConsentPending()) {
            String draft = views.getInputField().getText().toString();
            if (draft.trim().length() > 0) {
                chat.setDraft(draft);
                if (getContext() != null) {
                    ChatDatabase.INSTANCE.saveChat(getContext().getContentResolver(), chat);
                }
            }
        }
    }

    /**
     * With createLocal, a NOTSENT row is written and its time becomes the id for the send thread.
     * Without it, hashHint is used as the id. If the form's current question collects a name,
     * email or phone, the text is also stored on the SDK visitor before the thread starts.
     */
    private void sendVisitorMessage(String text, ContentResolver resolver, String hashHint, boolean createLocal) {
        String resolvedHash = createLocal ? ChatUtils.asText(insertPendingMessage(text, resolver)) : hashHint;
        FormField formInput = ArticleCache.getForm();
        if (formInput != null && formInput.getQuestion().getInput() != null) {
            String inputType = formInput.getQuestion().getInput().getFieldName();
            if (inputType.equalsIgnoreCase("visitor_name")) {
                ChatSdk.Visitor.setName(text);
            } else if (inputType.equalsIgnoreCase("visitor_email")) {
                ChatSdk.Visitor.setEmail(text);
            } else if (inputType.equalsIgnoreCase("visitor_phone")) {
                ChatSdk.Visitor.setContactNumber(text);
            }
        }
        updateViews();
        SendMessageThread thread = new SendMessageThread(chat, ChatUtils.getVisitorId(), text, resolvedHash);
        thread.setListener(this);
        thread.start();
    }

    /**
     * Starts a chat on the server, or sends it to the waiting queue, for a message already shown.
     * isNewMsg means the message still has to be written, and a null message falls back to the
     * chat's last stored one. errorMessage keeps the same conversation from being started twice.
     */
    private void processChatItem(Chat chat, ChatMessage message, boolean forceStart, boolean isNewMsg) {
        // The input is cleared even when chat is null.
        views.getInputField().setText("");
        if (chat != null) {
            if (isNewMsg) {
                ContentResolver resolver = getActivity().getContentResolver();
                ChatDatabase.INSTANCE.insertMessage(resolver, message);
                updateViews();
            }
            // The department's option decides between the queue path and a direct start.
            ChatOption optionItem = ChatStatusUtils.getOption(chat.getDepartmentId());
            if (message == null) {
                message = ChatDatabase.INSTANCE.getLastMessage(chat.getChatId());
            }
            ChatMessage finalMsg = message;
            // An unavailable department with a waiting time configured clears the pending state
            // and goes through openConversation with the message text.
            if (optionItem != null && !optionItem.isAvailable() && ChatUtils.getWaitingTime() > 0L) {
                ChatUtils.clearPendingState();
                openConversation(chat.getChatId(), chat.getConversationId(), finalMsg.getMessage());
            } else if (chat.getDepartmentId() == null) {
                // No department yet: a form sends its questions, and otherwise handleTriggerChat
                // runs after ChatUtils.runAfterSync.
                if (ArticleCache.getForm() != null) {
                    sendBotQuestions("trigger_temp_chid".equalsIgnoreCase(chat.getChatId()));
                } else {
                    ChatUtils.runAfterSync(() -> handleTriggerChat(chat, finalMsg));
                }
            } else if (Objects.equals(errorMessage, chat.getConversationId())) {
                // Already started for this conversation. Objects.equals also returns here when
                // both values are null.
                return;
            } else if (ChatUtils.getLastMessage(chat.getChatId()) != null && ChatUtils.getLastMessage(chat.getChatId()).getStatus() == DbContract.MessageStatus.FAILURE.getValue()) {
                // A last row that failed to send stops the start, so the failure can be resent
                // from the options sheet.
                return;
            } else {
                // Status 5 is passed to AddVisitHandler as the trigger flag. When offline, the
                // add-visit is queued behind a reconnect instead of being dropped.
                ChatUtils.clearPendingState();
                boolean isTriggerChat = chat.getStatus() == 5;
                AddVisitHandler addVisitHandler = new AddVisitHandler(chat, finalMsg, isTriggerChat, forceStart);
                if (ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
                    addVisitHandler.sendAddVisit();
                } else {
                    TimeUtils.reconnect();
                    TimeUtils.addPendingTask(addVisitHandler::sendAddVisit);
                }
                // Recorded only after the add-visit is sent or queued, so the repeat guard above
                // applies from the next call on.
                errorMessage = chat.getConversationId();
            }
        }
    }

    /**
     * Returns at once for a null message or when not connected, so no row is written offline. Card
     * data holds "type" and "value", and value is parsed as JSON text into card_data. A parse
     * failure is logged and the message goes out as plain type 2.
     */
    private void sendCardMessage(String message, Hashtable cardData) {
        if (message == null || ConnectionManager.getState() != ConnectionManager.ConnectionState.CONNECTED) {
            return;
        }
        if (views.getRecyclerView() != null) {
            views.getRecyclerView().scrollToPosition(0);
        }
        long timestamp = TimeUtils.getServerTime();
        MessageContent fallback = null;
        int messageType = 2;
        try {
            if (cardData != null) {
                Hashtable ht = new Hashtable();
                Hashtable cardDataHt = new Hashtable();
                if (cardData.containsKey("type"))
                    cardDataHt.put("type", cardData.get("type"));
                if (cardData.containsKey("value"))
                    cardDataHt.put("value", JsonUtils.parse(ChatUtils.asText(cardData.get("value"))));
                ht.put("card_data", cardDataHt);
                fallback = new MessageContent(ht);
                // The card content chooses the message type, with 2 as the default.
                messageType = fallback.getMessageType(2);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        ChatMessage msg = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), messageType, ChatUtils.getVisitorId(), timestamp, timestamp, DbContract.MessageStatus.NOTSENT.getValue()).setMessage(message).setMessageId("" + timestamp).setMeta(ChatUtils.getMessageMeta()).build();
        if (fallback != null) {
            msg.setContent(fallback);
        }
        // The pending text and time are set on the in-memory chat only. Nothing here saves the
        // chat.
        chat.setPendingMessage(message);
        chat.setPendingTime(timestamp);
        ContentResolver resolver = getActivity().getContentResolver();
        ChatDatabase.INSTANCE.insertMessage(resolver, msg);
        // The connection is checked again because it can drop after the row is written. In that
        // case the row stays NOTSENT.
        if (ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
            new ChatCardTask(chat.getChatId(), msg, cardData, chat.getVisitorId()).start();
        }
    }

    /**
     * Before the SDK is ready the button is shrunk to 0 dp wide, which hides it. Once ready it is
     * 50 dp wide, and isSendEnabled chooses between a clickable, fully opaque icon and a
     * non-clickable icon at 0.38 alpha.
     */
    private void updateSendButtonState() {
        boolean shouldEnable = canShowSendButton();
        if (shouldEnable) {
            views.getSendButton().getLayoutParams().width = UiUtils.dpToPx(50.0F);
            boolean isActive = isSendEnabled();
            if (isActive) {
                views.getSendButton().setOnClickListener(this);
                ChatUtils.applyRipple(views.getSendButton());
                views.getSendIcon().setAlpha(1.0F);
            } else {
                views.getSendButton().setOnClickListener(null);
                views.getSendButton().setClickable(false);
                views.getSendButton().setBackgroundResource(0);
                views.getSendIcon().setAlpha(0.38F);
            }
            if (getContext() != null) {
                int colorId = isActive ? ColorRes.sendIconEnabled : ColorRes.sendIconDisabled;
                int color = ThemeUtils.getColor(getContext(), colorId);
                views.getSendIcon().getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            views.getSendButton().getLayoutParams().width = UiUtils.dpToPx(0.0F);
            views.getSendButton().setOnClickListener(null);
            views.getSendButton().setClickable(false);
            views.getSendButton().setBackgroundResource(0);
        }
    }

    /**
     * Cancel and decline both put the message back in the input so nothing is lost. The accept
     * listener comes from the caller, and every caller in this class saves consent itself before
     * sending.
     */
    private void showConsentDialog(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(LayoutRes.consentDialog, null);
        builder.setView(dialogView);
        builder.setTitle(getLocalizedString(StringRes.consentTitle));
        TextView dialogMessage = dialogView.findViewById(ViewIds.consentMessage);
        dialogMessage.setTypeface(UiUtils.getRegularFont());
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
            // The link starts after the joining space: a 20-character base text gives a span from
            // 21 to the end.
            int start = baseText.length() + 1;
            int end = fullText.length();
            fullText.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int color = ThemeUtils.getAccentColor(getActivity());
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            fullText.setSpan(colorSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            dialogMessage.setText(fullText);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ChatFragment.this.setInputText(ChatFragment.this.views.getInputField(), message);
            }
        });
        builder.setPositiveButton(StringRes.consentAccept, onClickListener);
        builder.setNegativeButton(StringRes.consentDecline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatFragment.this.setInputText(ChatFragment.this.views.getInputField(), message);
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        // The dialog buttons exist only once shown, hence this listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog2) {
                Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeBtn.setTextColor(ThemeUtils.getColor(ChatFragment.this.getContext(), ColorRes.dialogButtonText));
                Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveBtn.setTextColor(ThemeUtils.getColor(ChatFragment.this.getContext(), ColorRes.dialogButtonText));
            }
        });
        dialog.show();
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so the consent
     * checks that run next already see true.
     */
    private void saveConsent() {
        SharedPreferences prefs = UiUtils.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("chat_gdpr_consent", true);
        editor.apply();
        if (chat != null) {
            ChatDatabase.INSTANCE.saveChat(getActivity().getContentResolver(), chat);
        }
    }

    /**
     * Whether the chat's state allows sending at all, regardless of what is typed. After the
     * status test it also blocks while a reply is pending, in offline mode, for a chat still on
     * "temp_chid", and when the last message has type 23.
     */
    private boolean isSendEnabled() {
        if (UiUtils.isChatReady()) {
            // && binds tighter than ||, so an enabled bot alone is enough. Otherwise statuses 7,
            // 6, 3 and 4 block sending. Before the SDK is initialised and knows its
            // server and portal, the result is always false.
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
        field.setSelection(field.length());
    }

    private boolean shouldEnableSend() {
        boolean valid = false;
        if (UiUtils.isChatReady()) {
            if (chat != null) {
                // Offline mode and status 6 need only non-blank text. Every other status also
                // needs a live push connection.
                if (ChatUtils.isOfflineMode() || chat.getStatus() == 6) {
                    valid = views.getInputField().getText().toString().trim().length() > 0;
                } else {
                    valid = ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED && views.getInputField().getText().toString().trim().length() > 0;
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
                    // Applies when offline and the visitor sent the last message, or whenever the
                    // last message has type 23.
                    if ((offline && userId != null && userId.equalsIgnoreCase(lastMsg.getSender())) || lastMsg.getType() == 23) {
                        // The visitor's own last message only unlocks sending again after 30 seconds
                        if (userId != null && userId.equalsIgnoreCase(lastMsg.getSender()) && ArticleCache.getForm() != null) {
                            // A last message at time T still blocks at T + 25000 because 25000 is
                            // not more than 30000, and it unlocks at T + 30001.
                            valid = lastMsg.getTime() + 30000L < TimeUtils.getServerTime();
                        } else {
                            valid = false;
                        }
                    }
                } else if (chat.getStatus() == 1) {
                    // Reached whenever valid is false at the check above, whatever made it so. For
                    // status 1 the visitor id and the typed text alone then decide.
                    valid = ChatUtils.getVisitorId() != null && views.getInputField().getText().toString().trim().length() > 0;
                }
            } else {
                // No chat yet: a known visitor id and some text are enough to send.
                valid = ChatUtils.getVisitorId() != null && views.getInputField().getText().toString().trim().length() > 0;
            }
        }
        return valid;
    }

    /**
     * Consent type 1 asks only when consent has not been stored. Declining puts the chat in status
     * 7 with an empty last message and saves it, and accepting stores consent and asks the
     * proactive question.
     */
    private void checkConsentAndSend(Chat chat, int consentType) {
        boolean consented = UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false);
        if (consentType == 1 && !consented) {
            AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
            View dialogView = getActivity().getLayoutInflater().inflate(LayoutRes.consentDialog, null);
            builder.setView(dialogView);
            builder.setTitle(getLocalizedString(StringRes.consentTitle));
            TextView dialogMessage = dialogView.findViewById(ViewIds.consentMessage);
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
                    ChatFragment.this.acceptConsentAndSend(chat);
                }
            });
            builder.setNegativeButton(StringRes.consentDecline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    chat.setStatus(7);
                    chat.setLastMessage("");
                    ContentResolver resolver = ChatSdk.getInstance().getApplication().getContentResolver();
                    ChatDatabase.INSTANCE.saveChat(resolver, chat);
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog2) {
                    Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeBtn.setTextColor(ThemeUtils.getAccentColor(ChatFragment.this.getContext()));
                    Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveBtn.setTextColor(ThemeUtils.getAccentColor(ChatFragment.this.getContext()));
                }
            });
            dialog.show();
        } else {
            acceptConsentAndSend(chat);
        }
    }

    /**
     * message must be non-null when consent is pending, because its text is shown in the dialog
     * and restored on cancel.
     */
    private void sendWithConsent(Chat chat, ChatMessage message, boolean forceStart, boolean isNewMsg) {
        if (ChatUtils.isGdprConsentPending()) {
            showConsentDialog(message.getMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ChatFragment.this.saveConsent();
                    ChatFragment.this.processChatItem(chat, message, forceStart, isNewMsg);
                }
            });
        } else {
            processChatItem(chat, message, forceStart, isNewMsg);
        }
    }

    /**
     * Decides from the first row of the messages cursor alone whether input must wait for a bot or
     * operator. Besides returning a flag, it schedules statusHandler to redraw the input when a
     * pending reply times out. Chats in status 3 or 4 never wait.
     */
    private boolean hasPendingWait() {
        boolean pendingWait = false;
        if (chat != null && layoutManager != null) {
            Cursor cursor = ChatUtils.getMessagesCursor(chat.getChatId(), chat.getConversationId());
            if (cursor != null) {
                // An empty cursor leaves isAfterLast true, and then nothing is waited on.
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    ChatMessage message = new ChatMessage(cursor);
                    if (chat.isBotChat()) {
                        // For a bot chat, a type-5 row never blocks input.
                        if (message.getType() == 5) {
                            pendingWait = false;
                        } else {
                            // The visitor spoke last, so the input waits for the bot's answer.
                            if (message.isFromVisitor()) {
                                pendingWait = true;
                            } else if (message.getContent() != null) {
                                String status = message.getContent().getStatus();
                                if (status != null && status.equalsIgnoreCase("pending")) {
                                    // A pending reply blocks input for up to three minutes
                                    long elapsed = TimeUtils.getServerTime() - message.getTime();
                                    if (elapsed < 180000L) {
                                        statusHandler.removeMessages(0);
                                        // The redraw is set for the end of the window: 60000 ms
                                        // elapsed schedules updateInputState in 120000 ms.
                                        // removeMessages first keeps only one scheduled redraw.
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
                            // A system row, or a wait_for_user_input row whose input has not
                            // arrived, blocks input whatever was decided above.
                            if (message.isSystemMessage() || message.getContent() != null && message.getContent().getType() != null
                                    && message.getContent().getType().equalsIgnoreCase("wait_for_user_input") && !message.getContent().isInputReceived()) {
                                pendingWait = true;
                            }
                        }
                    } else {
                        // For other chats the same three conditions are combined in one
                        // expression, with no 3-minute window.
                        pendingWait = message.isSystemMessage()
                                || message.getContent() != null && message.getContent().isAwaitingResponse()
                                || message.getContent() != null && message.getContent().getType() != null
                                && message.getContent().getType().equalsIgnoreCase("wait_for_user_input") && !message.getContent().isInputReceived();
                    }
                }
                cursor.close();
            }
        }
        if (pendingWait) {
            return chat == null || chat.getStatus() != 4 && chat.getStatus() != 3;
        }
        return false;
    }

    /**
     * Shows a dialog with the given message and button text.
     */
    private void showDialog(final String message, final String okButtonText, final DialogInterface.OnClickListener okClickListener, DialogInterface.OnDismissListener dismissListener) {
        // The themed context only supplies the text and button colours, while the builder itself
        // comes from DialogUtils.
        final Context themedContext = new ContextThemeWrapper(getContext(), DialogUtils.getThemeResId());
        final AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        View dialogFragmentView = getLayoutInflater().inflate(LayoutRes.message_dialog, null);
        builder.setView(dialogFragmentView);
        TextView textView = dialogFragmentView.findViewById(ViewIds.dialog_message_text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setTypeface(UiUtils.getRegularFont());
        textView.setText(message);
        textView.setTextColor(ThemeUtils.getColor(themedContext, ColorRes.dialog_text));
        builder.setPositiveButton(okButtonText, okClickListener);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getColor(themedContext, ColorRes.accent));
                Button positive =  dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positive.setTextColor(ThemeUtils.getColor(themedContext, ColorRes.accent));
                positive.setAllCaps(false);
            }
        });
        // The dismiss listener runs on every dismissal, including the one that follows the OK
        // click.
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Starts a chat using the provided chat object or initializes a temp chat.
     */
    private void startChat(Chat chat, String initialMessage, Hashtable customPayload) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        // With no chat passed in, the stored temporary chat is used, then the trigger temporary
        // chat. If both are missing nothing happens.
        this.chat = (chat != null) ? chat : ChatUtils.getChat("temp_chid");
        if (this.chat == null) {
            this.chat = ChatUtils.getChat("trigger_temp_chid");
        }
        if (this.chat != null) {
            this.chat.setQuestion(initialMessage);
            // When local saving is disabled, saveChat is skipped in every branch that checks this
            // flag. The status 5 branch and the deletes still write to the database either way.
            boolean chatPresent=ChatUtils.isChatInMemory();
            if(!chatPresent)
            ChatDatabase.INSTANCE.saveChat(contentResolver, this.chat);
            // true is passed for chats in status 5 or 6 and false otherwise. The list size chooses
            // between one department, a picker and no departments.
            ArrayList<ChatOption> qOptions = ChatStatusUtils.getDepartments((((this.chat.getStatus() == 6) || (this.chat.getStatus() == 5)) ? true : false), null);
            // A department is already chosen, so the question is sent with that department's
            // availability as skipQueue.
            if (this.chat.getDepartmentId() != null && this.chat.getDepartmentId().length() > 0) {
                ChatOption chatOption = ChatStatusUtils.getOption(this.chat.getDepartmentId());
                sendMessage(this.chat, this.chat.getQuestion(), ChatUtils.getChatSource(), false, chatOption.isAvailable(), customPayload);
            } else if (qOptions.size() == 1) {
                // Exactly one department is chosen automatically and stored before sending.
                this.chat.setDepartmentId(qOptions.get(0).getId());
                this.chat.setDepartmentName(qOptions.get(0).getName());
                if(!chatPresent)
                ChatDatabase.INSTANCE.saveChat(getActivity().getContentResolver(), this.chat);
                ChatOption chatOption = ChatStatusUtils.getOption(qOptions.get(0).getId());
                sendMessage(this.chat, this.chat.getQuestion(), ChatUtils.getChatSource(), false, chatOption.isAvailable(), customPayload);
            } else if(qOptions.size() > 1){
                // Several departments show a picker. Picking one stores it and sends the question,
                // and cancelling ends the start.
                final ChatOptionAdapter chatOptionAdapter = new ChatOptionAdapter(getActivity(), qOptions);
                final AlertDialog.Builder optionsBuilder = DialogUtils.createBuilder(getActivity());
                RelativeLayout relativeLayout = new RelativeLayout(getActivity());
                relativeLayout.setPadding(0, 0, 0, UiUtils.dpToPx(10));
                RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                final ListView optionsList = new ListView(getActivity());
                optionsList.setLayoutParams(relParams);
                optionsList.setAdapter(chatOptionAdapter);
                optionsList.setDivider(null);
                relativeLayout.addView(optionsList);
                TextView textView = new TextView(getActivity());
                textView.setText(StringRes.choose_option_title);
                textView.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(20), UiUtils.dpToPx(10), 0);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(20);
                optionsBuilder.setCustomTitle(textView);
                optionsBuilder.setView(relativeLayout);
                final AlertDialog opdialog = optionsBuilder.create();
                optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ChatOption qo = (ChatOption) optionsList.getItemAtPosition(position);
                        ChatFragment.this.chat.setDepartmentId(qo.getId());
                        ChatFragment.this.chat.setDepartmentName(qo.getName());
                        if (!chatPresent)
                            ChatDatabase.INSTANCE.saveChat(getActivity().getContentResolver(), ChatFragment.this.chat);
                        sendMessage(ChatFragment.this.chat, ChatFragment.this.chat.getQuestion(), ChatUtils.getChatSource(), false, qo.isAvailable(), customPayload);
                        opdialog.dismiss();
                    }
                });
                opdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the picker clears only the question of a status 6 chat. Any
                        // other chat gets its question back in the input and is deleted from the
                        // chats table, and the chat field is set to null.
                        if (ChatFragment.this.chat.getStatus() == 6) {
                            ChatFragment.this.chat.setQuestion("");
                        } else {
                            setInputText(views.getInputField(), ChatFragment.this.chat.getQuestion());
                            refreshInBackground(false);
                            ChatDatabase.INSTANCE.delete(getActivity().getContentResolver(), DbContract.ChatsTable.CONTENT_URI, "CHATID=?", new String[]{ChatFragment.this.chat.getChatId()});
                            ChatFragment.this.chat = null;
                        }
                    }
                });
                opdialog.show();
            } else {
                // No departments at all: a status 5 chat drops back to 6 and loses its type-1
                // rows, while any other chat and its rows are deleted and the temporary chat is
                // cleared.
                if(this.chat.getStatus() == 5){
                    this.chat.setQuestion("");
                    this.chat.setStatus(6);
                    ChatDatabase database = ChatDatabase.INSTANCE;
                    database.saveChat(getActivity().getContentResolver(), this.chat);
                    database.delete(getActivity().getContentResolver(), DbContract.MessagesTable.CONTENT_URI, "CHATID=? AND TYPE =? ", new String[]{this.chat.getChatId(),
                            String.valueOf(1)});
                } else {
                    ChatDatabase database = ChatDatabase.INSTANCE;
                    database.delete(getActivity().getContentResolver(), DbContract.ChatsTable.CONTENT_URI, "CHATID=?", new String[]{this.chat.getChatId()});
                    database.delete(getActivity().getContentResolver(), DbContract.MessagesTable.CONTENT_URI, "CHATID=?", new String[]{this.chat.getChatId()});
                    this.chat = null;
                    ChatUtils.clearTempChat();
                }
                refreshChatUi();
            }
        }
    }

    //Shows a closing dialog when the current chat's id turns out to be invalid
    private void handleChatStatus(final String newChatId, final int status) {
        // Reacts only to a status for the chat on screen. An invalid conversation id first clears
        // the stored conversation, then on the UI thread marks the chat status 4 and shows a
        // closing dialog. Any other status leaves the title empty, so no dialog appears.
        if (chat != null && Objects.equals(chat.getChatId(), newChatId)) {
            if (status == ConversationId.INVALID_CONVERSATION_ID.code) {
                ChatDatabase.INSTANCE.clearConversation(ChatSdk.getInstance().getApplication().getContentResolver(), ChatUtils.getVisitorKey(chat.getVisitorId()), newChatId, true, false);
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = "";
                    String message = "";
                    if (status == ConversationId.INVALID_CONVERSATION_ID.code) {
                        title = getString(StringRes.conversation_closed_text);
                        message = getString(StringRes.conversation_closed_button);
                        chat.setStatus(4);
                    }
                    if (!title.isEmpty() && !message.isEmpty()) {
                        if (getView() != null) {
                            ChatUtils.hideKeyboard(getView());
                        }
                        // The OK click and the dismissal both finish the activity, so every way
                        // out of the dialog closes the screen.
                        showDialog(title, message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        }, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                getActivity().finish();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Builds a not-yet-sent ChatMessage for the given chat and timestamp.
     */
    private ChatMessage buildMessage(Chat chat, long timestamp) {
        // Type 1 with the visitor as sender, NOTSENT, and the server time as message id. The text
        // is the chat's stored question.
        return new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1,
                ChatUtils.getVisitorId(), timestamp, timestamp, DbContract.MessageStatus.NOTSENT.getValue()).setMessage(chat.getQuestion())
                .setSenderName(ChatUtils.getVisitorName())
                .setMessageId(String.valueOf(timestamp))
                .build();
    }

    private void showSessionEndedDialog() {
        final String message = getString(StringRes.session_ended_message);
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setMessage(message);
        // OK closes the dialog and then performs a back press on the activity, if it is still
        // attached.
        builder.setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getColor(getContext(), ColorRes.accent));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(UiUtils.getRegularFont());
            }
        });
        dialog.show();
        // The message view exists only after show(), so the font is applied afterwards.
        TextView textView = dialog.findViewById(android.R.id.message);
        Typeface font = UiUtils.getRegularFont();
        if (textView != null) {
            textView.setTypeface(font);
        }
    }

    //Opens a bottom sheet with resend, copy and delete options for a message.
    private void showMessageOptions(final ChatMessage message) {
        final BottomSheetDialog sheet = new BottomSheetDialog(getActivity());
        final View dialogFragmentView = getActivity().getLayoutInflater().inflate(LayoutRes.message_options, null);

        final LinearLayout resendLayout = dialogFragmentView.findViewById(ViewIds.resend_layout);
        final LinearLayout copyLayout = dialogFragmentView.findViewById(ViewIds.copy_layout);
        final LinearLayout deleteLayout = dialogFragmentView.findViewById(ViewIds.delete_layout);
        final ImageView reSendImg = dialogFragmentView.findViewById(ViewIds.resend_icon);
        final ImageView copyImg = dialogFragmentView.findViewById(ViewIds.copy_icon);
        final ImageView deleteImg = dialogFragmentView.findViewById(ViewIds.delete_icon);

        // In the dark theme the resend and copy icons are tinted, and delete is always red.
        if(ThemeUtils.getThemeName(reSendImg.getContext()).equalsIgnoreCase("DARK")) {
            reSendImg.setColorFilter((ThemeUtils.getColor(reSendImg.getContext(), ColorRes.icon_dark)));
            copyImg.setColorFilter((ThemeUtils.getColor(copyImg.getContext(), ColorRes.icon_dark)));
        }
        deleteImg.setColorFilter(Color.RED);

        ((TextView) dialogFragmentView.findViewById(ViewIds.resend_text)).setTypeface(UiUtils.getRegularFont());
        ((TextView) dialogFragmentView.findViewById(ViewIds.copy_text)).setTypeface(UiUtils.getRegularFont());
        ((TextView) dialogFragmentView.findViewById(ViewIds.delete_text)).setTypeface(UiUtils.getRegularFont());

        // Resend is not offered while the chat is in status 3 or 4
        if (chat != null && (chat.getStatus() == 4 || chat.getStatus() == 3)) {
            resendLayout.setVisibility(View.GONE);
        }

        // Text rows (types 1 and 2) can be copied and are resent through sendFromSheet. Every
        // other type is treated as an attachment and uploaded again below.
        if (message.getType() == 1 || message.getType() == 2) {
            copyLayout.setVisibility(View.VISIBLE);

            resendLayout.setOnClickListener(view -> sendFromSheet(message, sheet, view));
            copyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String messageString = message.getMessage();
                    if (getActivity() != null) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip;
                        clip = ClipData.newPlainText(messageString, messageString);
                        if (clipboard != null) clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(getContext(), StringRes.copied, Toast.LENGTH_SHORT).show();
                    sheet.dismiss();
                }
            });
        } else {
            copyLayout.setVisibility(View.GONE);
            resendLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UiUtils.isConnected()) {
                        Attachment mAttachment = message.getAttachment();
                        // Only a failed upload, or one the tracker no longer holds as pending, is
                        // retried, which keeps a running upload from starting twice. The pending
                        // entry is removed first.
                        if (message.getStatus() == DbContract.MessageStatus.FAILURE.getValue() || !UploadTracker.getInstance().isPending(mAttachment.getUrl())) {
                            UploadTracker.getInstance().removePending(mAttachment.getUrl());
                            if (chat != null && chat.getStatus() != 4) {
                                long time = TimeUtils.getServerTime();
                                // The stored file is named after the earlier send time.
                                long oldTime = message.getTime();
                                message.setStatus(DbContract.MessageStatus.SENDING.getValue());
                                message.setTime(time);
                                try {
                                    FileStorage fileStorage = FileStorage.INSTANCE;
                                    // The stored file is found by the name built from the old time
                                    // and renamed to the name built from the new time, so the file
                                    // and the message's new time match.
                                    File f = fileStorage.getFile(fileStorage.getFilePath(mAttachment.getFileName(), oldTime));
                                    File renamed = new File(f.getParent(), fileStorage.getFilePath(mAttachment.getFileName(), time));
                                    f.renameTo(renamed);
                                    // The stored path points at the file named with the new send
                                    // time, the same name getFilePath gives for that time.
                                    mAttachment.setFilePath(renamed.getAbsolutePath());
                                    message.setAttachment(mAttachment);
                                    ChatDatabase.INSTANCE.updateMessage(v.getContext().getContentResolver(), message);
                                    // A file name starting with "log_" sets the upload's last
                                    // flag.
                                    UploadTracker.getInstance().startUpload(chat, mAttachment.getUrl(), message, mAttachment.getFileName().startsWith("log_"));
                                    // The refreshchat broadcast makes the receiver reload and
                                    // redraw this chat.
                                    Intent refreshIntent = new Intent("receivelivechat");
                                    refreshIntent.putExtra("message", "refreshchat");
                                    refreshIntent.putExtra("chid", message.getChatId());
                                    LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(refreshIntent);
                                    layoutManager.scrollToPosition(0);
                                } catch (Exception e) {
                                    ChatUtils.logException(e);
                                }
                            }
                        }
                    } else {
                        Toast.makeText(resendLayout.getContext(), StringRes.no_network, Toast.LENGTH_SHORT).show();
                    }
                    sheet.dismiss();
                }
            });
        }
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ContentResolver cr = ChatSdk.getInstance().getApplication().getContentResolver();

                // Deletes the one row by its message id, then broadcasts refreshchat so the
                // receiver redraws the list.
                ChatDatabase.INSTANCE.delete(cr, DbContract.MessagesTable.CONTENT_URI, "MSGID =? ", new String[]{message.getMessageId()});

                Intent refreshIntent = new Intent("receivelivechat");
                refreshIntent.putExtra("message", "refreshchat");
                refreshIntent.putExtra("chid", chat.getChatId());
                LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(refreshIntent);

                sheet.dismiss();
            }
        });
        sheet.setContentView(dialogFragmentView);
        sheet.show();
    }

    //Applies the selected option to the chat and sends it
    private void startConversation(ChatOption option) {
        // Needs a connection. The department is stored on the chat, then the option's name is
        // written as a pending visitor row and sent with that row's time as its id.
        if(UiUtils.isConnected()) {
            if(views != null && views.getInputField() != null)
            ChatUtils.hideKeyboard(views.getInputField());
            chat.setDepartmentId(option.getId());
            chat.setDepartmentName(option.getName());
            if (getActivity() != null) {
                ChatDatabase.INSTANCE.saveChat(getActivity().getContentResolver(), chat);
            }
            ContentResolver contentResolver = getActivity().getContentResolver();
                long messageId = insertPendingMessage(option.getName(), contentResolver);
            updateViews();
            SendMessageThread thread = new SendMessageThread(chat, ChatUtils.getVisitorId(), option.getName(), messageId + "");
            thread.setListener(this);
            thread.start();
        }
        else {
            Toast.makeText(getContext(), StringRes.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateStatusText() {
        boolean visibility;
        // When hideStatusOnEnd is set, status 4 also hides the status text, along with 2 and 7.
        // The status must also not be hidden and the feature must be enabled.
        if (ChatUtils.hideStatusOnEnd())
            visibility = (this.chat == null || (this.chat.getStatus() != 2 && this.chat.getStatus() != 7 && this.chat.getStatus() != 4)) && !ChatUtils.isStatusHidden() && ArticleCache.isEnabled();
        else
            visibility = (this.chat == null || (this.chat.getStatus() != 2 && this.chat.getStatus() != 7)) && !ChatUtils.isStatusHidden() && ArticleCache.isEnabled();

        if (visibility) {
            views.getStatusView().setVisibility(View.VISIBLE);
            views.getStatusView().setText(ChatUtils.getStatusText(getActivity().getApplicationContext()));
        } else {
            views.getStatusView().setVisibility(View.GONE);
        }
    }

    private void startRecordTimer() {
        // Each recording starts the clock again. sendEmptyMessage starts the TimerHandler loop
        // without delay.
        recordStartTime = System.currentTimeMillis();
        elapsedTicks = 0;
        isLoading = true;
        views.getTimerView().setText("");
        closeHandler.sendEmptyMessage(0);
    }

    // Shows or hides the input, reopen and branding views for the current chat state
    private void updateInputState() {
        if (chat != null && (chat.getStatus() == 4 || chat.getStatus() == 3)) {
            // Input is hidden only while autoScroll is true, so after the reopen tap later
            // refreshes leave the reopened input alone.
            if (autoScroll) {
                views.getInputLayout().setVisibility(View.GONE);
                views.getVoiceLayout().setVisibility(View.GONE);
                views.getInputField().removeTextChangedListener(this);
                ChatUtils.hideKeyboard(views.getInputLayout());
            }
            // The reopen button appears when reopening is allowed and not blocked. Its tap
            // reconnects if needed, shows an enabled input with the normal hint, and opens the
            // keyboard.
            if (ChatUtils.isReopenAllowed() && !ChatUtils.isReopenBlocked() && autoScroll) {
                views.getReopenLayout().setVisibility(View.VISIBLE);
                views.getReopenButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        autoScroll = false;
                        if (ConnectionManager.getState() != ConnectionManager.ConnectionState.CONNECTED) {
                            TimeUtils.reconnect();
                        }
                        views.getReopenLayout().setVisibility(View.GONE);
                        actionBar.setTitle(StringRes.reopen_title);
                        views.getInputLayout().setVisibility(View.VISIBLE);
                        views.getSendLayout().setVisibility(View.VISIBLE);
                        views.getSendLayout().setAlpha(1.0F);
                        views.getInputField().setEnabled(true);
                        views.getInputField().addTextChangedListener(ChatFragment.this);
                        views.getInputField().setHint(StringRes.input_hint);
                        refreshInBackground(true);
                        updateSendButtonState();
                        views.getInputField().requestFocus();
                        ChatUtils.showKeyboard(views.getInputField().getContext());
                    }
                });
            } else {
                views.getReopenLayout().setVisibility(View.GONE);
            }
        } else {
            views.getReopenLayout().setVisibility(View.GONE);
            // A recording in progress keeps the recording bar, so the input layout is not shown
            // over it.
            if (!isRecording) {
                views.getInputLayout().setVisibility(View.VISIBLE);
                views.getVoiceLayout().setVisibility(View.GONE);
                views.getSendLayout().setVisibility(View.VISIBLE);
            }
            // While waiting for a reply, the input is dimmed, disabled and cut off from the text
            // watcher, so typing cannot start a send or the draft loop.
            if (hasPendingWait()) {
                ChatUtils.hideKeyboard(views.getInputLayout());
                views.getSendLayout().setAlpha(0.38F);
                views.getInputField().removeTextChangedListener(this);
                views.getInputField().setEnabled(false);
                refreshInBackground(true);
                ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
                if (lastMessage != null) {
                    // A last message that disables input, or a pending reply, clears the field and
                    // shows a matching hint. Any other last message leaves the text and hint
                    // alone.
                    if (lastMessage.isInputDisabled()) {
                        clearInputState();
                        views.getInputField().setText("");
                        views.getInputField().setHint(StringRes.input_disabled_hint);
                    } else if (lastMessage.getContent() != null && "pending".equalsIgnoreCase(lastMessage.getContent().getStatus())) {
                        clearInputState();
                        views.getInputField().setText("");
                        views.getInputField().setHint(StringRes.pending_hint);
                    }
                }
            } else {
                views.getSendLayout().setAlpha(1.0F);
                views.getInputField().setEnabled(true);
                views.getInputField().addTextChangedListener(this);
                // Input is enabled again and a stored draft, if any, is put back in the field.
                if (chat != null && chat.getStatus() != 4 && chat.getDraft() != null && chat.getDraft().length() > 0) {
                    setInputText(views.getInputField(), chat.getDraft());
                }
                views.getInputField().setHint(StringRes.input_hint);
                refreshInBackground(false);
            }
            updateSendButtonState();
        }
        // Branding shows for a chat outside statuses 3 and 4, or when there is no chat, but only
        // if branding is enabled. In both cases the list is scrolled to the newest row.
        if (chat != null && chat.getStatus() != 4 && chat.getStatus() != 3 && ChatUtils.isBrandingEnabled()) {
            views.getBrandingLayout().setVisibility(View.VISIBLE);
            views.getBrandingView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatUtils.openUrl("https://chat-sdk.example/");
                }
            });
            if (views.getRecyclerView() != null) {
                views.getRecyclerView().scrollToPosition(0);
            }
        } else if (chat == null && ChatUtils.isBrandingEnabled()) {
            views.getBrandingLayout().setVisibility(View.VISIBLE);
            views.getBrandingView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatUtils.openUrl("https://chat-sdk.example/");
                }
            });
            if (views.getRecyclerView() != null) {
                views.getRecyclerView().scrollToPosition(0);
            }
        } else {
            views.getBrandingLayout().setVisibility(View.GONE);
        }
    }

    private void startVoiceRecording() {
        isRecording = true;
        startRecordTimer();
        long time = TimeUtils.getServerTime();
        // The default file name is the server time plus ".mp3". A chat with an attender gets
        // "Voice_message-" and a formatted time instead.
        String fileName = time + ".mp3";
        if(chat != null && chat.getAttenderId() != null) {
            // hh is the 12-hour field and aaa the AM/PM marker. The trailing .mp3 is quoted
            // literal text in the pattern.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'.mp3'");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            fileName = "Voice_message-" + format.format(cal.getTime());
        }
        FileStorage fileStorage = FileStorage.INSTANCE;
        File file = new File(fileStorage.directories.getVoiceDirectory(), fileName);
        // Creating the file is best effort. A failure is only logged and recording still starts.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                ChatUtils.logException(e);
            }
        }
        attachmentUri = Uri.fromFile(file);
        // The recorder is tied to the record view and writes to the file's absolute path. It is
        // created again for every recording.
        audioRecorder = AudioRecorder.create(views.getRecordView(), getActivity());
        audioRecorder.setOutputFile(file.getAbsolutePath());
        audioRecorder.prepare();
        audioRecorder.setRecording(true);
        audioRecorder.start();
    }

    private void refreshChatUi() {
        // Marks this chat, or "temp_chid" when there is none, as on screen, then redraws input,
        // list, send button, title and status text in that order.
        UiUtils.setActiveChat(true, chat != null ? chat.getChatId() : "temp_chid");
        updateInputState();
        updateViews();
        updateSendButtonState();
        updateTitle();
        updateStatusText();
    }

    /**
     * Clearing isLoading and removing queued ticks stops the TimerHandler loop.
     */
    private void stopRecordTimer() {
        recordStartTime = 0;
        isLoading = false;
        closeHandler.removeMessages(0);
    }

    /**
     * Does nothing when no time remains. Otherwise any running end-chat countdown is replaced by
     * one of remaining seconds × 1000 ms that ticks every second.
     */
    private void startCountdown(long timestampSeconds, int triggerId) {
        if (ChatUtils.getRemainingSeconds(timestampSeconds, triggerId) > 0) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            countdownTimer = new ChatCountdownTimer(ChatUtils.getRemainingSeconds(timestampSeconds, triggerId) * 1000, 1000);
            countdownTimer.setListener(this);
            countdownTimer.start();
        }
    }

    /**
     * Stops the timer before the recorder, then releases the recorder and sets it to null, so
     * later ACTION_MOVE events skip the drag updates.
     */
    private void stopVoiceRecording() {
        stopRecordTimer();
        isRecording = false;
        if (audioRecorder != null) {
            audioRecorder.stop();
            audioRecorder.release();
            audioRecorder = null;
        }
    }

    /**
     * Creates a temporary chat in status 1 with a random conversation id and stores the message as
     * its first row. If a bot is waiting or a form or agent is configured, a department is picked
     * and the start goes through the consent check. Otherwise the row is marked SENT and the bot's
     * questions follow.
     */
    private void sendFirstMessage(String message) {
        ContentResolver resolver = getActivity().getContentResolver();
        conversationId = UUID.randomUUID().toString();

        Chat newChat = new Chat(conversationId, "temp_chid", null, TimeUtils.getServerTime(), 1);
        newChat.setLastMessage(message);
        // The first message is the chat's question, also when the bot asks its questions first
        // (the add-visit that ends the flow sends it).
        newChat.setQuestion(message);
        // The name worked out here is used only as the attender name when a bot is waiting. A
        // form's sender name or the agent's name is used, with the default name for blank values.
        FormField form = ArticleCache.getForm();
        Agent agent = ArticleCache.getAgent();
        String questionId = form != null ? form.getSenderName() : null;
        if (form != null) {
            if (questionId == null || questionId.trim().isEmpty()) {
                questionId = getLocalizedString(StringRes.default_name);
            }
        } else if (agent != null) {
            questionId = agent.getName();
            if (questionId == null || questionId.trim().isEmpty()) {
                questionId = getLocalizedString(StringRes.default_name);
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

        // Message id and times come from the chat's last-modified time, so the row and the chat
        // stay in step.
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
        builder.setMessageId(String.valueOf(newChat.getLastModifiedTime()));
        ChatMessage msg = builder.build();

        boolean isBotExisting = ArticleCache.isInitialMessagePending();
        if (isBotExisting || ChatUtils.isFormConfigured(form) || ChatUtils.isAgentConfigured(agent)) {
            db.insertMessage(resolver, msg);
            ArticleCache.setInitialMessagePending(false);
            // Takes the first department without a size check, so at least one must exist on this
            // path.
            ChatOption botOption = ChatStatusUtils.getDepartments(false, null).get(0);
            newChat.setDepartmentId(botOption.getId());
            newChat.setDepartmentName(botOption.getName());
            if (isBotExisting) {
                newChat.setAttenderName(questionId);
            }
            newChat.setQuestion(message);
            newChat.setLastModifiedTime(TimeUtils.getServerTime());
            db.saveChat(resolver, newChat);
            // The field is read again from the database so it holds the saved department.
            chat = ChatUtils.getChat("temp_chid");

            sendWithConsent(newChat, ChatUtils.getLastMessage(newChat.getConversationId()), false, false);
        } else {
            // Without a bot or configured form the visitor's message is final on the device, so it
            // is stored as SENT and the bot's questions follow.
            msg.setStatus(DbContract.MessageStatus.SENT.getValue());
            db.insertMessage(resolver, msg);
            sendBotQuestions(false);
        }

    }

    /**
     * Needs a chat with a stored last message whenever the adapter is not empty. The transcript is
     * fetched again when the list is empty, or when the last stored message's time differs from
     * the chat's recorded last message time.
     */
    private void reloadChatIfNeeded() {
        ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
        if (chatAdapter.getItemCount() == 0 || lastMessage.getTime() != chat.getLastMessageTime()) {
            VisitorTranscriptTask task = new VisitorTranscriptTask(chat.getConversationId(), chat.getChatId(),
                    chat.getVisitorId(), null, 0L, true,
                    (msg, code) -> showErrorForChat(msg, code));
            task.start();
        }
    }

    private void sendBotQuestions(boolean isTriggerChat) {
        // The typed text is cleared first, because the answer will be collected through the bot's
        // questions.
        views.getInputField().setText("");
        FormField form = ArticleCache.getForm();
        if (form != null) {
            String userName    = null;
            String questionId  = null;
            boolean isAnonymous = false;
            // Only a trigger chat takes the sender's name, anonymity and id from the chat. Other
            // chats use the form's sender or the default name.
            if (isTriggerChat && chat != null) {
                userName    = chat.getAttenderName();
                isAnonymous = chat.isAnonymous();
                questionId  = chat.getSenderId();
            }
            if (questionId == null || questionId.trim().isEmpty()) {
                // Sender id defaults to "form_sender" for a non-trigger chat, when there is no chat,
                // or when the chat's sender id is blank.
                questionId = "form_sender";
            }
            if (userName == null || userName.trim().isEmpty()) {
                userName = form.getSenderName();
            }
            if (userName == null || userName.trim().isEmpty()) {
                userName = getLocalizedString(StringRes.default_name);
            }
            // Form progress is reset unless the chat is proactive (status 7).
            if (chat.getStatus() != 7) {
                ChatUtils.resetFormState();
            }
            // The question is stamped one millisecond after the current server time.
            long time = TimeUtils.getServerTime() + 1;
            // A question with suggestions is queued with no action. A question with an action is
            // queued with that action's name. A question with neither sends nothing.
            if (form.getInput() != null && form.getInput().getSuggestions() != null) {
                ConnectionManager.getInstance().getExecutor().execute(
                        new PendingMessageTask(form.getMessage(), time, chat.getConversationId(), chat.getChatId(),
                                userName, ChatUtils.toMessageContent(form.getInput()), 2, null, isAnonymous,
                                questionId));
            } else if (form.getInput() != null && form.getInput().getAction() != null) {
                String action = form.getInput().getAction().getName();
                ConnectionManager.getInstance().getExecutor().execute(
                        new PendingMessageTask(form.getMessage(), time, chat.getConversationId(), chat.getChatId(),
                                userName, ChatUtils.toMessageContent(form.getInput()), 2, action, isAnonymous,
                                questionId));
            }
        } else {
            // No form: the agent's welcome text is queued, falling back to a default when it is
            // blank or missing, followed by a fixed follow-up message.
            ChatUtils.resetFormState();
            Agent agent = ArticleCache.getAgent();
            String userName    = null;
            String questionId  = null;
            boolean isAnonymous = false;
            if (isTriggerChat && chat != null) {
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
                userName = getLocalizedString(StringRes.default_name);
            }
            long time = TimeUtils.getServerTime() + 1;

            // hide_input is put into the content of both bot messages.
            Hashtable<String, Object> meta = new Hashtable<>();
            meta.put("hide_input", Boolean.TRUE);
            MessageContent content = new MessageContent(meta);

            String agentName = agent != null && agent.getWelcomeMessage() != null
                    ? (agent.getWelcomeMessage().trim().isEmpty()
                            ? getLocalizedString(StringRes.default_intro_message) : agent.getWelcomeMessage())
                    : getLocalizedString(StringRes.default_intro_message);
            PendingMessageTask task1 = new PendingMessageTask(agentName, time, chat.getConversationId(),
                    chat.getChatId(), userName,
                    content, 2, null, isAnonymous, questionId);
            // The follow-up is type 31 and stamped one millisecond after the welcome, so it sorts
            // after it.
            PendingMessageTask task2 = new PendingMessageTask(getLocalizedString(StringRes.default_followup_message),
                    time + 1, chat.getConversationId(), chat.getChatId(), userName,
                    content, 31, null, isAnonymous, questionId);
            ConnectionManager.getInstance().getExecutor().execute(task1);
            ConnectionManager.getInstance().getExecutor().execute(task2);
        }
    }

    private void sendProactiveMessage(String message) {
        // With both the conversation flow and proactive chat enabled, the session is treated as
        // over.
        if (ChatUtils.isConversationFlowEnabled() && ChatUtils.isProactiveChatEnabled()) {
            showSessionEndedDialog();
        } else if (!ChatUtils.isProactiveChatEnabled()
                || chat != null && chat.getTriggerId() != null && ChatUtils.isAgentConfigured(ArticleCache.getAgent())
                || ChatUtils.isFormConfigured(ArticleCache.getForm())) {
            // Proactive chat off, a trigger chat with a configured agent, or a configured form:
            // the chat becomes status 1 with the message as its last text and goes through the
            // consent check.
            chat.setDraft("");
            chat.setStatus(1);
            chat.setLastMessage(message);
            checkConsentAndSend(chat, ChatUtils.getProactiveJoinMode());
        } else {
            ContentResolver resolver = getActivity().getContentResolver();
            chat.setDraft("");
            // Otherwise a waiting bot makes the chat status 1 and anything else keeps it proactive
            // (7).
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

            // The send time is kept so showProactiveQuestion can later ask for questions from that
            // time.
            SharedPreferences.Editor editor = UiUtils.getPreferences().edit();
            editor.putString("proactive_question_time", String.valueOf(time));
            editor.apply();

            // A waiting bot takes the first department and starts the chat. When direct sending is
            // allowed the row is written and sent without a second row. Otherwise the row is SENT
            // and the bot's questions follow.
            if (ArticleCache.isInitialMessagePending()) {
                db.insertMessage(resolver, msg);
                ArticleCache.setInitialMessagePending(false);
                ChatOption botOption = ChatStatusUtils.getDepartments(false, null).get(0);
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
     * Moves a chat to a new random chat id. Its chats row gets the new id and last message, and
     * every message of conversation newCid is moved to the new id. Returns the new id.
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

    /**
     * Any running queue countdown is cancelled first. If the wait has passed, startWaitTimer
     * resets the start time and schedules a refresh, but a timer is still started below.
     */
    private void startQueueCountdown(long time, int period) {
        long seconds = ChatUtils.getRemainingSeconds(time, period);
        if (waitTimer != null) {
            waitTimer.cancel();
        }
        if (seconds < 0) {
            startWaitTimer();
        }
        // A negative wait gives a negative product, which is replaced by Long.MAX_VALUE. 60
        // seconds gives 60000 ms, ticking every second.
        waitTimer = new PlayerHelper(seconds * 1000 < 0 ? Long.MAX_VALUE : seconds * 1000, 1000);
        waitTimer.setListener(this);
        waitTimer.start();
    }

    private void sendMessage(String message) {
        boolean scroll = true;
        autoScroll = true;
        // Every send clears draftText, so the next keystroke in a status 2 chat restarts the draft
        // loop.
        draftText  = "";

        ContentResolver resolver = getActivity().getContentResolver();

        // Dispatch by chat status. Null starts a new chat. 2 validates against the last message. 7
        // is proactive. 6 uses sendPlainMessage. 3 and 4 reopen. 1 and 5 go to the flow or plain send.
        // Any other status does nothing.
        if (chat == null) {
            sendFirstMessage(message);
            updateViews();
            updateInputState();
        } else if (chat.getStatus() == 2) {
            // When the text needs formatting, the visitor chooses between the formatted and the
            // raw text, and either choice is sent as a card message.
            if (ChatUtils.isInputFormatEnabled() && ChatUtils.needsFormatting(message)) {
                AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                builder.setMessage(StringRes.format_prompt);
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
                // The last message's meta option can validate the reply. Invalid text shows the
                // option's error and stays in the field.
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
            // A proactive chat clears the field and sends through sendProactiveMessage before
            // redrawing.
            views.getInputField().setText("");
            sendProactiveMessage(message);
            updateViews();
            updateInputState();
        } else if (chat.getStatus() == 6) {
            // Status 6 goes through sendPlainMessage, which may start the chat or send the bot's
            // questions.
            views.getInputField().setText("");
            sendPlainMessage(message);
            updateViews();
            updateInputState();
        } else if (chat.getStatus() != 1 && chat.getStatus() != 5) {
            // Reopening a closed chat: attender details are cleared, a type-5 row with mode REOPEN
            // is stored as DELIVERED, and the visitor's text follows as a type-1 row. The chat
            // then becomes status 1.
            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                actionBar.setTitle(StringRes.reopening_chat);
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
                ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(),
                        chat.getChatId(), 5, "", time, 0,
                        DbContract.MessageStatus.DELIVERED.getValue());
                builder.setAttachment(new Attachment(meta));
                builder.setMessageId(time + "");

                if (meta.containsKey("msg")) {
                    builder.setMessage(ChatUtils.asText(meta.get("msg")));
                }

                ChatMessage transferMsg = builder.build();
                ChatDatabase db = ChatDatabase.INSTANCE;
                db.insertMessage(appResolver, transferMsg);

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

                // The receiver reloads this chat, then the stored feedback row is removed and the
                // text goes to the server as an action request with the row's time as id.
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "refreshchat");
                intent.putExtra("chid", chat.getChatId());
                LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent);

                db.delete(resolver, DbContract.MessagesTable.CONTENT_URI,
                        "MSGID=? AND CHATID=?",
                        new String[]{"feedback_message_id", chat.getChatId()});

                sendActionRequest(chat.getChatId(), message, String.valueOf(msgTime));
            }
        } else if (ChatUtils.isConversationFlowEnabled()) {
            // For status 1 or 5 with the conversation flow on, the reply is checked against the
            // last message's meta option, even when that message has no meta flag.
            boolean valid   = true;
            String errorMsg = null;
            ChatMessage lastMsg = ChatUtils.getLastMessage(chat.getChatId());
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
                // With a configured form and a stored pending message, the typed text gets its own
                // pending row while the stored pending text is what gets sent, with no second row
                // (createLocal false).
                if (ChatUtils.isFormConfigured(ArticleCache.getForm()) && chat.getPendingMessage() != null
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
            // Otherwise the text is sent as a type-2 row. Offline, or while still on a temporary
            // id, it goes through the consent check, which also writes the row (isNewMsg true).
            // Connected chats write it and send it with ChatCardTask.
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
            if (ConnectionManager.getState() != ConnectionManager.ConnectionState.CONNECTED
                    || chat.getChatId().equalsIgnoreCase("temp_chid")
                    || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                sendWithConsent(chat, msg, false, true);
            } else {
                db.insertMessage(resolver, msg);
                updateViews();
                new ChatCardTask(chat.getChatId(), msg, null, chat.getVisitorId()).start();
            }
        }
    }

    private void sendChatMessage(String message) {
        autoScroll = true;
        draftText  = "";

        ContentResolver resolver = getActivity().getContentResolver();

        // No chat yet: a temporary chat is created and saved, unless chats are kept only in
        // memory, in which case it becomes the field directly. startChat then picks a department
        // and sends.
        if (chat == null) {
            conversationId = UUID.randomUUID().toString();
            Chat newChat = new Chat(conversationId, "temp_chid",
                    null, TimeUtils.getServerTime(), 1);
            newChat.setLastMessage(message);
            newChat.setLastModifiedTime(TimeUtils.getServerTime());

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
                AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                builder.setMessage(StringRes.format_prompt);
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
            sendPlainMessage(message);
            updateViews();
            updateInputState();
        } else if (chat.getStatus() != 1 && chat.getStatus() != 5) {
            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                actionBar.setTitle(StringRes.reopening_chat);
                chat.setDraft("");
                chat.setAttenderName("");
                chat.setAttenderId("");
                chat.setAttenderEmail("");
                chat.setAttenderImage("");
                views.getInputField().setText("");
                // Matches the reopen path of sendMessage and also hides the keyboard.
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
                    builder.setMessage(ChatUtils.asText(meta.get("msg")));
                }

                ChatMessage transferMsg = builder.build();
                ChatDatabase db = ChatDatabase.INSTANCE;
                db.insertMessage(appResolver, transferMsg);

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
                LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(intent);

                db.delete(resolver, DbContract.MessagesTable.CONTENT_URI,
                        "MSGID=? AND CHATID=?",
                        new String[]{"feedback_message_id", chat.getChatId()});

                sendActionRequest(chat.getChatId(), message, String.valueOf(msgTime));
            }
        } else {
            // The chat is saved only when chats are stored locally, and the last message is set in
            // memory.
            chat.setDraft("");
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
            chat.setLastMessage(msg.getMessage());

            if (ConnectionManager.getState() != ConnectionManager.ConnectionState.CONNECTED
                    || chat.getChatId().equalsIgnoreCase("temp_chid")
                    || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                sendWithConsent(chat, msg, false, true);
            } else {
                ChatDatabase.INSTANCE.insertMessage(resolver, msg);
                updateViews();
                views.getInputField().setText("");
                new ChatCardTask(chat.getChatId(), msg, null, chat.getVisitorId()).start();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        }

        // The overflow item has nothing of its own to do, so it is consumed.
        if (item.getItemId() == ViewIds.menuMore) {
            return true;
        }

        // menu items added in code: 2 ends the chat, 1 mails the conversation
        if (item.getItemId() == 2) {
            // Before ending the chat, a missing chat is loaded from the arguments, by conversation
            // id first.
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

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen marks no chat as active and unregisters the receiver, so broadcasts
        // are not handled while paused.
        ChatUtils.hideKeyboard(views.getInputField());
        UiUtils.setActiveChat(false, "temp_chid");
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatReceiver);
        }
        // All four timers are cancelled here, and onResume starts the ones the chat still needs.
        if (waitingTimer != null) {
            waitingTimer.cancel();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (waitTimer != null) {
            waitTimer.cancel();
        }
        if (waitRefreshTimer != null) {
            waitRefreshTimer.cancel();
        }
        // The draft is saved before audio playback is released.
        saveDraft();
        AudioPlayer.release();
    }

    @Override
    public void showDuration(long durationInMillis) {
        final NumberFormat f = new DecimalFormat("00");
        // 3725000 ms gives hours 1, minutes 2, seconds 5, shown as "01:02" plus the hours unit,
        // because seconds are dropped when hours are non-zero. 45000 ms shows "45" plus the
        // seconds unit.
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
        // A zero duration leaves durationStr empty and the timer text unchanged.
        if (durationStr.length() > 0) {
            spannable.append(views.getTimerLayout().getContext().getResources().getString(StringRes.timerMessage, durationStr));
            // The bold span covers the first occurrence of the duration. The colour span covers
            // the last durationStr.length() characters.
            int start = spannable.toString().indexOf(durationStr);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start,
                    start + durationStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(ThemeUtils.getColor(views.getTimerLayout().getContext(), ColorRes.timerTextColor)),
                    spannable.length() - durationStr.length(), spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            views.getTimerText().setText(spannable);
            views.getTimerText().setTextColor(ThemeUtils.getColor(views.getTimerText().getContext(), ColorRes.timerTextColor));
        }
    }

    private void sendPlainMessage(String msg) {
        // A chat that has started but is ended or locked only shows the session-ended dialog.
        if (ChatUtils.isChatStarted() && (ChatUtils.isChatEnded() || ChatUtils.isChatLocked())) {
            showSessionEndedDialog();
            return;
        }

        ContentResolver resolver = getActivity().getContentResolver();
        if (!ChatUtils.isChatStarted()) {
            // Not started yet: the chat is marked status 5 and saved, and startChat(null, …)
            // reloads the temporary chat from the database and picks a department.
            chat.setStatus(5);
            ChatDatabase.INSTANCE.saveChat(resolver, chat);
            startChat(null, msg, null);
        } else if (ArticleCache.isDepartmentPending()) {
            // The pending department flag is cleared and the first department from the list is
            // used.
            ArticleCache.setDepartmentPending(false);
            ArrayList<ChatOption> dptList = ChatStatusUtils.getDepartments(true, null);
            chat.setDepartmentId(dptList.get(0).getId());
            chat.setDepartmentName(dptList.get(0).getName());
            chat.setLastMessage(msg);
            chat.setStatus(5);
            ChatDatabase.INSTANCE.saveChat(resolver, chat);

            long timeStamp = TimeUtils.getServerTime();
            ChatDatabase.INSTANCE.insertMessage(resolver, new ChatMessageBuilder(chat.getConversationId(),
                    chat.getChatId(), 1, ChatUtils.getVisitorId(), timeStamp, timeStamp, DbContract.MessageStatus.NOTSENT.getValue())
                    .setMessage(msg).setSenderName(ChatUtils.getVisitorName()).setMessageId(String.valueOf(timeStamp)).build());

            // The stored last row is what goes through the consent check.
            sendWithConsent(chat, ChatUtils.getLastMessage(chat.getConversationId()), false, false);
        } else {
            // Already started: the text is stored as a SENT question row and the bot asks its next
            // questions as a trigger chat.
            chat.setDraft("");
            chat.setStatus(5);
            chat.setLastMessage(msg);
            chat.setQuestion(msg);
            ChatDatabase.INSTANCE.saveChat(resolver, chat);
            long timeStamp = TimeUtils.getServerTime();
            ChatDatabase.INSTANCE.insertMessage(resolver, new ChatMessageBuilder(chat.getConversationId(),
                    chat.getChatId(), 1, ChatUtils.getVisitorId(), timeStamp, timeStamp, DbContract.MessageStatus.SENT.getValue())
                    .setMessage(msg).setSenderName(ChatUtils.getVisitorName()).setMessageId(String.valueOf(timeStamp)).build());
            sendBotQuestions(true);
        }
    }

    /**
     * Same three paths as sendPlainMessage, with metaData carried into startChat or onto the stored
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
            ChatDatabase.INSTANCE.saveChat(resolver, chat);
            startChat(null, msg, metaData);
        } else if (ArticleCache.isDepartmentPending()) {
            ArticleCache.setDepartmentPending(false);
            ArrayList<ChatOption> dptList = ChatStatusUtils.getDepartments(true, null);
            chat.setDepartmentId(dptList.get(0).getId());
            chat.setDepartmentName(dptList.get(0).getName());
            chat.setLastMessage(msg);
            chat.setStatus(5);
            ChatDatabase.INSTANCE.saveChat(resolver, chat);

            long timeStamp = TimeUtils.getServerTime();
            // The built row, carrying metaData, is sent itself rather than read back from the
            // database.
            ChatMessage chatMessage = new ChatMessageBuilder(chat.getConversationId(),
                    chat.getChatId(), 1, ChatUtils.getVisitorId(), timeStamp, timeStamp, DbContract.MessageStatus.NOTSENT.getValue())
                    .setMessage(msg).setSenderName(ChatUtils.getVisitorName()).setMessageId(String.valueOf(timeStamp)).setMeta(metaData).build();
            ChatDatabase.INSTANCE.insertMessage(resolver, chatMessage);

            sendWithConsent(chat, chatMessage, false, false);
        } else {
            chat.setDraft("");
            chat.setStatus(5);
            chat.setLastMessage(msg);
            chat.setQuestion(msg);
            ChatDatabase.INSTANCE.saveChat(resolver, chat);
            long timeStamp = TimeUtils.getServerTime();
            ChatDatabase.INSTANCE.insertMessage(resolver, new ChatMessageBuilder(chat.getConversationId(),
                    chat.getChatId(), 1, ChatUtils.getVisitorId(), timeStamp, timeStamp, DbContract.MessageStatus.SENT.getValue())
                    .setMessage(msg).setSenderName(ChatUtils.getVisitorName()).setMessageId(String.valueOf(timeStamp)).setMeta(metaData).build());
            sendBotQuestions(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 301 is the storage permission. Once granted, the file chooser opens with
        // request code 0, which onActivityResult answers.
        if (requestCode == 301) {
            // grantResults is read only after a matching first permission, so permission and
            // result line up.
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
                // A denial without rationale is remembered as permanent, so the next attempt opens
                // the settings dialog instead.
                PermissionUtils.markPermanentlyDenied(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

        } else if (requestCode == 302) {
            // Request code 302 is the camera permission. Once granted, the camera opens at once.
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                PermissionUtils.markPermanentlyDenied(Manifest.permission.CAMERA);
            }
        } else if (requestCode == 305 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            // The microphone refused for good: the next touch on the record button offers the settings.
            PermissionUtils.markPermanentlyDenied(Manifest.permission.RECORD_AUDIO);
        }
    }

    public void showProactiveQuestion(final Chat chat) {
        if (chat.getAttenderId() != null) {
            SharedPreferences prefs = UiUtils.getPreferences();
            // The time written by sendProactiveMessage limits the questions fetched. Before it is
            // written, "" is sent.
            String from_time = prefs.getString("proactive_question_time", "");
            ProactiveQuestionTask task = new ProactiveQuestionTask(chat.getChatId(), from_time, chat.getChatId(), chat.getConversationId());
            // Connected: the task starts now. Otherwise it waits behind a reconnect.
            if (ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
                task.start();
            } else {
                TimeUtils.reconnect();
                TimeUtils.addPendingTask(task::start);
            }
        }
    }

    @Override
    public void selectAgent(final ChatOption option) {
        if (ChatUtils.isConsentRequired()) {
            // An empty message is passed, so cancelling the consent dialog leaves the input empty.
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
        // The push channel brings the server's events while the screen shows.
        TimeUtils.reconnect();
        // A chat with a stored row key is read again from the conversations table by that key, so
        // the screen works on the newest copy.
        if (chat != null && chat.getStatus() != 4 && chat.getPkid() != null && !chat.getPkid().isEmpty()) {
            ChatUtils.log("UI | ChatFragment | onresume: pkid is not null");
            String query = "SELECT * FROM SIQ_CONVERSATIONS WHERE _id = '" + chat.getPkid() + "'";
            Cursor cursor = null;
            try {
                cursor = ChatDatabase.INSTANCE.rawQuery(query);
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
        // The list and input are redrawn before the receiver is registered. Broadcasts sent while
        // paused are not replayed.
        updateViews();
        updateInputState();
        // A closed chat (status 4) is not marked active.
        if (chat == null || chat.getStatus() != 4) {
            UiUtils.setActiveChat(true, (chat != null ? chat.getChatId() : "temp_chid"));
        }

        if (getActivity() != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            // Paired with the unregister in onPause, so the receiver is only live while the fragment is
            // resumed.
            broadcastManager.registerReceiver(chatReceiver, new IntentFilter("receivelivechat"));
        }

        if (chat != null) {
            if (chat.getStatus() != 4) {
                // Opening an open chat clears every stored notification row and the system
                // notifications, resets its unread count and refreshes the server's count.
                ChatDatabase.INSTANCE.delete(ChatSdk.getInstance().getApplication().getContentResolver(), DbContract.NotificationsTable.CONTENT_URI, null, null);
                Notifications.clear(getContext());
                chat.setUnreadCount(0);
                ChatDatabase.INSTANCE.saveChat(ChatSdk.getInstance().getApplication().getContentResolver(), chat);

	            ChatUtils.refreshUnreadCount(ChatSdk.getInstance().getAppKey(), ChatSdk.Session.getAccessKey());
            }

	        // Status 2 chats restart their end-chat countdown from the stored start and length.
	        if (chat.getStatus() == 2) {
		        startCountdown(chat.getCountdownStart(), chat.getCountdownDuration());
	        }

            // Queued chats resume the queue countdown. Other status 1 or 5 chats resume the
            // waiting timer when both times are positive.
            if (chat.getStatus() == 1 || chat.getStatus() == 5 || chat.getStatus() == 2) {
                if (chat.isInQueue() ) {
                    startQueueCountdown(chat.getQueueStartTime(), ChatUtils.toInt(chat.getQueuePosition()*chat.getQueueWaitTime()));
                } else if (chat.getStatus() != 2 && chat.getWaitingStartTime() > 0 && ChatUtils.getWaitingTime() > 0) {
                    startWaitingTimer(chat.getWaitingStartTime(), ChatUtils.getWaitingTime());
                }
            }

            // A stored draft goes back into the input.
            if (chat.getDraft() != null && !(chat.getDraft().length()<=0)) {
                setInputText(views.getInputField(), chat.getDraft());
            }
        }
    }

    public void openConversation (String chatId, String conversationId, String message) {
        Chat chatObj = ChatUtils.getChat(chatId);
        // An attender is needed and the chat must not be proactive. The text in the field is
        // cleared and ChatSendTask starts. The message parameter is not sent here.
        if (chatObj != null && chatObj.getAttenderId() != null && chatObj.getStatus() != 7) {
            views.getInputField().setText("");
            new ChatSendTask(ChatUtils.getVisitorId(), chatObj.getChatId(), chatObj.getAttenderId(), chatObj.getConversationId()).start();
        } else {
            // Otherwise onInvalidOperation is broadcast, which clears errorMessage and shows a
            // toast, and the pending action flag is cleared.
            Intent i = new Intent("receivelivechat");
            i.putExtra("message", "onInvalidOperation");
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ChatSdk.getInstance().getApplication());
            broadcastManager.sendBroadcast(i);

            ArticleCache.setActionPending(false);
        }
    }

    /**
     * The ids come from the chat field, not from the chatId parameter. The status callback goes to
     * handleChatStatus, which can close the screen for an invalid conversation.
     */
    public void sendActionRequest (String chatId, String text, String messageId) {
        new ActionSendTask(text,chat.getVisitorId(), messageId, chat.getChatId(), chat.getConversationId(),
                (message, status) -> handleChatStatus(message, status)).send();
    }

    @Override
    public void submitFeedback(String message, boolean resolved) {
        if (UiUtils.isConnected()) {
            if(views != null && views.getInputField() != null) {
                ChatUtils.hideKeyboard(views.getInputField());
            }
            // The feedback text is stored as a pending row, but the thread sends "true" or "false"
            // from resolved with that row's time as id.
            long timeStamp = insertPendingMessage(message, getActivity().getContentResolver());
            updateViews();
            Chat tempChat=null;
            // A locked proactive chat is preferred, then the temporary chat, then the trigger
            // temporary chat.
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
            SendMessageThread thread = new SendMessageThread(tempChat, ChatUtils.getVisitorId(), String.valueOf(resolved), timeStamp + "");
            thread.setListener(this);
            thread.start();
        } else {
            Toast.makeText(getContext(), StringRes.noInternet, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void skipQuestion() {
        if (UiUtils.isConnected()) {
            if(views != null && views.getInputField() != null) {
                ChatUtils.hideKeyboard(views.getInputField());
            }
            ContentResolver resolver = getActivity().getContentResolver();
            chat.setDraft("");
            chat.setLastModifiedTime(TimeUtils.getServerTime());
            ChatDatabase.INSTANCE.saveChat(resolver, chat);
            views.getInputField().setText("");
            // A skip is stored and sent as "-", and the meta type "skip" marks it for the server.
            long timeStamp = insertPendingMessage("-", resolver);
            updateViews();
            SendMessageThread thread = new SendMessageThread(chat, ChatUtils.getVisitorId(), "-", timeStamp + "");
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

    /**
     * Runs the closing steps, each failure only logged, then posts the SDK release on the SDK
     * handler. It returns false in every case, since removed is never changed.
     */
    @Override
    public boolean handleBackPressed() {
        boolean removed = false;
        try {
            ChatUtils.onChatClosed();
            ChatUtils.trackEvent("CHATVIEW_CLOSE", chat);
            if (chat != null && chat.getStatus() != 4) {
                chat.setUnreadCount(0);
                // When consent is required the chat is not saved, only its unread count is reset
                // in memory.
                if (!ChatUtils.isConsentRequired()) {
                    ChatDatabase.INSTANCE.saveChat(ChatSdk.getInstance().getApplication().getContentResolver(), chat);
                }
	            ChatUtils.refreshUnreadCount(ChatSdk.getInstance().getAppKey(), ChatSdk.Session.getAccessKey());
            }
            try {
                ChatUtils.hideKeyboard(getView());
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        } catch (Exception e2) {
            ChatUtils.logException(e2);
        }
        if (ChatSdk.getInstance() != null) {
            Handler handler = ChatSdk.getInstance().getHandler();
            handler.post(() -> releaseSession());
        }
        return removed;
    }

    /**
     * Only text rows (types 1 and 2) are copied. The clip's label and text are both the message.
     */
    @Override
    public void copyMessage(ChatMessage data) {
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
        try{
            ChatUtils.hideKeyboard(views.getInputField());
            Intent imageIntent = new Intent(getContext(), ViewBotCardImageActivity.class);
            // The display name is URL-decoded and formatted, and only its plain text is passed on.
            String fileName = MessageFormatter.getInstance().toSpannable(ChatUtils.decodeUrl(data.getDisplayName())).toString();
            imageIntent.putExtra("IMAGEDNAME", fileName);
            imageIntent.putExtra("IMAGETIME", data.getTime());
            imageIntent.putExtra("IMAGEID", data.getMessageId());
            imageIntent.putExtra("IMAGEURI", data.getContent().getCard().getImage());
            startActivity(imageIntent);
        }catch (Exception e){
            ChatUtils.logException(e);
        }
    }

    public void showEmailDialog() {
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final EditText emailTxt = new EditText(getActivity());
        emailTxt.setTypeface(UiUtils.getRegularFont());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(UiUtils.dpToPx(16), UiUtils.dpToPx(16), UiUtils.dpToPx(16), 0);
        emailTxt.setLayoutParams(lp);

        // The visitor's known email fills the field, with the caret at the end.
        if (ChatSdk.Visitor.getEmail() != null) {
            setInputText(emailTxt, ChatSdk.Visitor.getEmail());
        }
        layout.addView(emailTxt);

        builder.setView(layout);
        builder.setTitle(StringRes.emailDialogTitle);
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

                    AlertDialog.Builder alert = DialogUtils.createBuilder(getActivity());
                    alert.setMessage(getString(StringRes.emailConfirmMessage, emailIds));
                    alert.setPositiveButton(StringRes.emailConfirmYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The confirmed list is the same split, parts kept as they are, or the
                            // single text.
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
                            // Choosing to edit reopens this dialog, so the visitor can fix the
                            // addresses.
                            showEmailDialog();
                        }
                    });

                    AlertDialog alert1 = alert.create();
                    alert1.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            alert1.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getColor(getContext(), ColorRes.dialogButtonColor));
                            alert1.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getColor(getContext(), ColorRes.dialogButtonColor));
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
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getColor(getContext(), ColorRes.dialogButtonColor));
            }
        });
        alert.show();

        // The keyboard is forced open for the email field.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void requestCameraPermission() {
        if (PermissionUtils.isPermanentlyDenied(Manifest.permission.CAMERA)) {
            // For a permanent denial the settings dialog opens. On dismissal onActivityResult(302,
            // …) checks the permission again and opens the camera if it is now granted.
            PermissionUtils.showSettingsDialog(getActivity(), 302,
                    getActivity().getString(StringRes.cameraPermissionRationale))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onActivityResult(302, 0, null);
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                    302);
        }
    }

	@Override
	public void handleSendFailure(final String message,final Hashtable data) {
		if (chat != null ){
			if (views != null && views.getInputField() != null) {
				ChatUtils.hideKeyboard(views.getInputField());
			}
			// Status 2 resends as a card message. Status 6 goes through sendPlainMessage, behind
			// the consent dialog when consent is pending. Other statuses do nothing.
			if (chat.getStatus() == 2) {
				sendCardMessage(message,data);
			} else if (chat.getStatus() == 6) {
				if (ChatUtils.isGdprConsentPending()) {
					AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
					View view = getActivity().getLayoutInflater().inflate(R.layout.mail_notify, null);
					builder.setView(view);
					builder.setTitle(getLocalizedString(R.string.consent_title));
					TextView textView = view.findViewById(R.id.hint);
					textView.setTypeface(UiUtils.getRegularFont());
					textView.setMovementMethod(LinkMovementMethod.getInstance());
					String consentText = getLocalizedString(R.string.consent_message);
					String moreText = getLocalizedString(R.string.consent_policy_link);
					final String privacyUrl = ChatUtils.getPrivacyPolicyUrl();
					if (TextUtils.isEmpty(privacyUrl)) {
						textView.setText(consentText);
					} else {
						SpannableString ss = new SpannableString(consentText + " " + moreText);
						ClickableSpan clickableSpan = new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
								super.updateDrawState(ds);
								if (getContext() != null) {
									ds.setColor(ThemeUtils.getAccentColor(getContext()));
								} else {
									ds.setColor(Color.BLACK);
								}
								ds.setUnderlineText(true);
							}

							@Override
							public void onClick(View widget) {
								ChatUtils.openUrl(privacyUrl);
							}
						};

						ss.setSpan(clickableSpan, consentText.length() + 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ThemeUtils.getAccentColor(getActivity()));
						ss.setSpan(foregroundColorSpan, consentText.length() + 1, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

						textView.setText(ss);
					}
					// Cancelling puts the text back in the field. Declining only closes the
					// dialog.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							setInputText(views.getInputField(), message);
						}
					});

					builder.setPositiveButton(R.string.consent_accept, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							saveConsent();
							sendPlainMessage(message);
							updateViews();

						}
					});
					builder.setNegativeButton(R.string.consent_decline, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface arg0) {
							Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
							button.setTextColor(ThemeUtils.getColor(getContext(), R.color.dialog_button_text));
							Button button1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
							button1.setTextColor(ThemeUtils.getColor(getContext(), R.color.dialog_button_text));
						}
					});

					dialog.show();
				} else {
					sendPlainMessage(message);
					updateViews();
				}
			}
		}
	}

	@Override
	public void confirmDelete() {
		try {
			// Only open chats (status 2) can delete. The deletable set is collected before the
			// dialog and deleted only on the positive button.
			if (chat != null && chat.getStatus() == 2) {
				final ArrayList deletable = MessageUtils.collectDeletable();
				ItemSelectionDialog dialog = new ItemSelectionDialog(getActivity(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								MessageUtils.deleteMessages(chat.getConversationId(), chat.getChatId(), deletable);
								updateViews();
								dialogInterface.dismiss();
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								dialogInterface.dismiss();
								break;
							default:
								break;
						}
					}
				});
				dialog.setItems(deletable);
				dialog.show();

			}
		} catch (Exception e) {
			ChatUtils.logException(e);
		}
	}

    /**
     * A suggestion tapped: an open chat (2) or a bot chat (6) takes it as a card answer; in the bot
     * form it answers the step as the typed text does.
     */
    @Override
    public void onSuggestionSelected(String message, Hashtable data) {
        if (chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6)) {
            retryFailedMessage(message, data);
        } else {
            sendMessage(message);
        }
    }

	@Override
	public void retryFailedMessage(final String message,final Hashtable data) {

		if (chat != null ){
            if (views != null && views.getInputField() != null) {
                ChatUtils.hideKeyboard(views.getInputField());
            }
            // Same routing as handleSendFailure, except that card data on a status 6 chat goes
            // through sendMessageWithData.
            if (chat.getStatus() == 2) {
                sendCardMessage(message,data);
			} else if (chat.getStatus() == 6) {
				if (!ChatUtils.isGdprConsentPending()) {

					if(data!=null){
						sendMessageWithData(message,data);
					}else {
						sendPlainMessage(message);
					}
				}else if(ChatUtils.isGdprConsentPending()){
					AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
					View view = getActivity().getLayoutInflater().inflate(R.layout.mail_notify, null);
					builder.setView(view);
					builder.setTitle(getLocalizedString(R.string.consent_title));
					TextView textView =view.findViewById(R.id.hint);
					textView.setTypeface(UiUtils.getRegularFont());
					textView.setMovementMethod(LinkMovementMethod.getInstance());
					String consentText=getLocalizedString(R.string.consent_message);
					String moreText=getLocalizedString(R.string.consent_policy_link);
					final String privacyUrl=ChatUtils.getPrivacyPolicyUrl();
					if(TextUtils.isEmpty(privacyUrl)){
						textView.setText(consentText);
					}
					else {
						SpannableString ss = new SpannableString(consentText + " " +moreText);
						ClickableSpan clickableSpan = new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
								super.updateDrawState(ds);
								if(getContext()!=null) {
									ds.setColor(ThemeUtils.getAccentColor(getContext()));
								}else {
									ds.setColor(Color.BLACK);
								}
								ds.setUnderlineText(true);
							}

							@Override
							public void onClick(View widget) {
								ChatUtils.openUrl(privacyUrl);
							}
						};

						ss.setSpan(clickableSpan, consentText.length() + 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ThemeUtils.getAccentColor(getActivity()));
						ss.setSpan(foregroundColorSpan, consentText.length() + 1, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

						textView.setText(ss);
					}

					builder.setPositiveButton(R.string.consent_accept, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							saveConsent();
							if(data!=null){
								sendMessageWithData(message,data);
							}else {
							sendPlainMessage(message);
							}
							updateViews();

						}
					});
					builder.setNegativeButton(R.string.consent_decline, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface arg0) {
							Button button =dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
							button.setTextColor(ThemeUtils.getColor(getContext(), R.color.dialog_button_text));
							Button button1 =dialog.getButton(DialogInterface.BUTTON_POSITIVE);
							button1.setTextColor(ThemeUtils.getColor(getContext(), R.color.dialog_button_text));
						}
					});

					dialog.show();
				} else {
					if(data!=null){
						sendMessageWithData(message,data);
					}else {
						sendPlainMessage(message);
					}
					updateViews();
				}
            }
        }
    }

    public void updateTitle() {
		// Closed chats use the attender's decoded name as title, prefixed with "#" and the group
		// name and " | " when a group exists. Group "Sales" gives "#Sales | " followed by the
		// name.
		if (chat != null && (chat.getStatus() == 3 || chat.getStatus() == 4)) {
			MessageFormatter imageLoader = MessageFormatter.getInstance();
			String displayName = chat.getAttenderName();
			displayName=ChatUtils.decodeText(displayName);
			Spannable spannable = imageLoader.toSpannable(displayName);

			String title = "";
            if (chat.getGroupName() != null && chat.getGroupName().length() > 0) {
                title="#"+chat.getGroupName() + " | " + title;
			}
			title+=spannable;
            actionBar.setTitle(title);
        } else if (ChatUtils.isProactiveChatEnabled() && chat != null && (chat.getStatus() == 5 || chat.getStatus() == 1) && (chat.getChatId().equals("temp_chid") || chat.getChatId().equals("trigger_temp_chid") || chat.getChatId().equalsIgnoreCase(UiUtils.getPreferences().getString("proactive_chid", "")) && ChatUtils.isChatLocked())) {
				// Temporary ids always get the proactive title. The stored proactive chid gets it
				// only while chatting is locked, because && binds tighter than ||.
				actionBar.setTitle(R.string.title_proactive_chat);
        } else if (chat != null && (chat.getStatus() == 1 || chat.getStatus() == 5) && ((chat.getVisitorName() == null || (chat.getVisitorName() != null && chat.getVisitorName().length() == 0)) && !chat.getChatId().equals("temp_chid") && !chat.getChatId().equals("trigger_temp_chid"))) {
				// A started chat with a real id and no visitor name gets the unnamed-visitor
				// title.
				actionBar.setTitle(R.string.title_unnamed_visitor);
        } else if (chat != null && ChatUtils.trimText(chat.getTopic()).length()>0) {
			// Otherwise a non-blank topic becomes the title, decoded and formatted.
			MessageFormatter imageLoader = MessageFormatter.getInstance();
            String topic = chat.getTopic();
			topic=ChatUtils.decodeText(topic);
			Spannable spannable = imageLoader.toSpannable(topic);
           actionBar.setTitle(spannable);
        }  else {
			// The branding title is used if set, else the default title.
			if(ChatSdk.Branding.getTitle()!=null){
				actionBar.setTitle(ChatSdk.Branding.getTitle());
			}else {
				actionBar.setTitle(R.string.title_default);
			}
        }
    }

	/**
	 * Shows a full-screen overlay to confirm an attachment before sending. Images are copied into
	 * storage at once to preview them. Other files keep the stream open until send or close.
	 * Failures are only logged.
	 */
	public void showFilePreview(final String filename, final String type, final InputStream input, Uri contentURI) {
		try {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View overlay = inflater.inflate(R.layout.attachment_preview, null);
			final ZoomableImageView previewImage = overlay.findViewById(R.id.preview);
			ImageView closeView = overlay.findViewById(R.id.preview_button);
			FrameLayout sendLayout = overlay.findViewById(R.id.send_attachment);
			Drawable drawable = ThemeUtils.createBackground(GradientDrawable.OVAL, ThemeUtils.getColor(sendLayout.getContext(), R.color.send_button_background));
			sendLayout.setBackground(drawable);
			ImageView btnSend=overlay.findViewById(R.id.btnSend);
			Drawable btnDrawable= ChatUtils.getTintedDrawable(sendLayout.getContext(), R.drawable.ic_send, Color.WHITE);
			btnSend.setImageDrawable(btnDrawable);
			TextView titleView= overlay.findViewById(R.id.fileName);
			Typeface type_Regular =UiUtils.getRegularFont();
			CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(type_Regular);
			SpannableString text = new SpannableString(titleView.getContext().getString(R.string.preview_title));
			text.setSpan(typefaceSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			titleView.setText(text);

			// The provider's size column gives the whole file; available() counts only what can be
			// read at once (all of a plain file, but maybe nothing of a stream from a pipe). Taken
			// before anything reads the stream, because the image branch below drains it into a file.
			long sizeColumn = -1;
			Cursor sizeCursor = getActivity().getContentResolver().query(contentURI, new String[]{OpenableColumns.SIZE}, null, null, null);
			if (sizeCursor != null) {
				int column = sizeCursor.getColumnIndex(OpenableColumns.SIZE);
				if (sizeCursor.moveToFirst() && column >= 0 && !sizeCursor.isNull(column)) sizeColumn = sizeCursor.getLong(column);
				sizeCursor.close();
			}
			// When the provider gives no size, available() on the stream is used.
			final long size = sizeColumn >= 0 ? sizeColumn : input.available();

			final File[] file = new File[1];
			if (type.contains("image")) {
				Typeface type_Regular1 =UiUtils.getRegularFont();
				CustomTypefaceSpan typefaceSpan1 = new CustomTypefaceSpan(type_Regular1);
				SpannableString text1 = new SpannableString(titleView.getContext().getString(R.string.preview_title_image));
				text1.setSpan(typefaceSpan1, 0, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				titleView.setText(text1);
				// Writing the image drains the stream into a file named with the server time. The
				// send button later sends that file.
				file[0] = FileStorage.INSTANCE.writeToFile(input, FileStorage.INSTANCE.getFilePath(filename,TimeUtils.getServerTime()));
				Drawable drawable1 = Drawable.createFromPath(file[0].getAbsolutePath());
				previewImage.setImageDrawable(drawable1);
			} else {
				Typeface type_Regular1 =UiUtils.getRegularFont();
				CustomTypefaceSpan typefaceSpan1 = new CustomTypefaceSpan(type_Regular1);
				SpannableString text1 = new SpannableString(titleView.getContext().getString(R.string.preview_title_file));
				text1.setSpan(typefaceSpan1, 0, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				titleView.setText(text1);
				previewImage.setImageDrawable(ContextCompat.getDrawable(previewImage.getContext(), R.drawable.preview_unknown));
				file[0] = null;
			}
			// Full screen and not focusable, so the keyboard and the rest of the activity keep
			// their focus. Not touch-modal, so touches outside the window pass on.
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.height = UiUtils.getScreenHeight();
			params.width = UiUtils.getScreenWidth();
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			final WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			windowManager.addView(overlay, params);
			closeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The overlay is removed at once, before the stream is closed.
					windowManager.removeViewImmediate(overlay);
					// Nothing is sent, so the stream is closed here.
					try {
						input.close();
					} catch (Exception e) {
						ChatUtils.logException(e);
					}
				}
			});
			sendLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					windowManager.removeViewImmediate(overlay);
					try {
						// Images send the stored file. Other files stream the input, which
						// sendAttachment closes.
						if (type.contains("image")) {
							sendImageFile(file[0], filename, type, size);
						} else {
							sendAttachment(filename, type, input, size,false);
						}
					} catch (Exception e) {
						ChatUtils.logException(e);
					}
				}
			});
		} catch (Exception e) {
			ChatUtils.logException(e);
		}

	}

	@Override
	public void openFile(File item) {
		if (item != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data_uri;
			// From Android N on, the file goes out through the app's FileProvider with a read
			// grant. Earlier versions use a plain file Uri.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				data_uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".siqfileprovider", item);
			} else {
				data_uri = Uri.fromFile(item);
			}
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.getName()));
			if (mimetype == null) {
				mimetype = "*/*";
			} else if (mimetype.startsWith("text/")) {
				mimetype = "text/*";
			}
			intent.setDataAndType(data_uri, mimetype);
			try {
				getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getActivity(), R.string.no_app_to_open_file, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Attachments up to 50,000,000 bytes are stored under a name built from the server time. The
	 * stream is closed in finally on every path, oversize included.
	 */
	public void sendAttachment(String fileName, String fileType, InputStream stream, long fileSize, boolean alternateUpload) {
		try {
			// files above 50 MB are rejected
			if (fileSize <= 50000000L) {
				long now = TimeUtils.getServerTime();
				String path = FileStorage.INSTANCE.writeToFile(stream, FileStorage.INSTANCE.getFilePath(fileName, now)).getAbsolutePath();
				Attachment attachment = new Attachment(fileType, null, null, fileSize, fileName, path, now);
				ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
				// Without an open chat the attachment waits. A placeholder message starts the chat
				// by status and the attachment is queued in TimeUtils.
				if (chat == null) {
					sendFirstMessage(getLocalizedString(R.string.attachment_message));
					TimeUtils.addPendingAttachment(attachment);
					updateViews();
				} else if (chat.getStatus() == 7) {
					sendProactiveMessage(getLocalizedString(R.string.attachment_message));
					TimeUtils.addPendingAttachment(attachment);
					updateViews();
					updateInputState();
				} else if (chat.getStatus() == 6) {
					sendPlainMessage(getLocalizedString(R.string.attachment_message));
					TimeUtils.addPendingAttachment(attachment);
					updateViews();
				} else {
					// "audio/mp4" gives 7, "video/mp4" gives 38, and anything else, such as
					// "application/pdf", gives 4. Audio is tested first.
					int messageType = fileType.contains("audio") ? 7 : fileType.contains("video") ? 38 : 4;
					ChatMessage msg = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), messageType, ChatUtils.getVisitorId(), now, now, MessageStatus.SENDING.getValue())
							.setLocale(ChatUtils.getLocale())
							.setMessageId("" + now)
							.setSenderName(ChatUtils.getVisitorName())
							.setAttachment(attachment)
							.build();
					ChatDatabase.INSTANCE.insertMessage(resolver, msg);
					updateViews();
					updateInputState();
					// Voice notes pass true and use the foreground upload. Picked files use the
					// normal upload.
					if (alternateUpload) {
						UploadTracker.getInstance().startForegroundUpload(chat, path, msg, false);
					} else {
						UploadTracker.getInstance().startUpload(chat, path, msg, false);
					}
				}
			} else {
				Toast.makeText(ChatSdk.getInstance().getContext(), R.string.file_size_exceeded, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			ChatUtils.logException(e);
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
				ChatUtils.logException(e);
			}
		}
	}

	public void sendMessage(final Chat targetChat, String message, int messageType, final boolean proactive, final boolean skipQueue, Hashtable data) {
		// Only messageType 1 with no stored consent shows the consent dialog. Every other type
		// sends at once.
		boolean consentStored = UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false);
		// Card data, when present, is added as meta. The id is taken from another read of the
		// server time.
		final ChatMessage msg = data != null
				? new ChatMessageBuilder(targetChat.getConversationId(), targetChat.getChatId(), 1, ChatUtils.getVisitorId(),
						TimeUtils.getServerTime(), TimeUtils.getServerTime(),
						MessageStatus.NOTSENT.getValue()).
						setMessage(message).
						setLocale(ChatUtils.getLocale()).
						setMessageId(String.valueOf(TimeUtils.getServerTime())).
						setMeta(data).
						build()
				: new ChatMessageBuilder(targetChat.getConversationId(), targetChat.getChatId(), 1, ChatUtils.getVisitorId(),
						TimeUtils.getServerTime(), TimeUtils.getServerTime(),
						MessageStatus.NOTSENT.getValue()).
						setMessage(message).
						setLocale(ChatUtils.getLocale()).
						setMessageId(String.valueOf(TimeUtils.getServerTime())).
						build();
		if (messageType == 1 && !consentStored) {
			AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
			View view = getActivity().getLayoutInflater().inflate(R.layout.mail_notify, null);
			builder.setView(view);
			builder.setTitle(getLocalizedString(R.string.consent_title));
			TextView textView = view.findViewById(R.id.hint);
			textView.setTypeface(UiUtils.getRegularFont());
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			// Configured consent text and button labels replace the defaults when non-empty.
			String consentText = ChatUtils.getConsentText();
			if (consentText == null || consentText.length() <= 0) {
				consentText = getLocalizedString(R.string.consent_message);
			}
			String moreText = getLocalizedString(R.string.consent_policy_link);
			final String privacyUrl = ChatUtils.getPrivacyPolicyUrl();
			if (TextUtils.isEmpty(privacyUrl)) {
				textView.setText(consentText);
			} else {
				SpannableString ss = new SpannableString(consentText + " " + moreText);
				ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						if (getContext() != null) {
							ds.setColor(ThemeUtils.getAccentColor(getContext()));
						} else {
							ds.setColor(Color.BLACK);
						}
						ds.setUnderlineText(true);
					}

					@Override
					public void onClick(View widget) {
						ChatUtils.openUrl(privacyUrl);
					}
				};

				ss.setSpan(clickableSpan, consentText.length() + 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ThemeUtils.getAccentColor(getActivity()));
				ss.setSpan(foregroundColorSpan, consentText.length() + 1, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				textView.setText(ss);
			}
			String customAccept = ChatUtils.getConsentAcceptText();
			String customDecline = ChatUtils.getConsentDeclineText();
			String acceptText = customAccept == null || customAccept.length() <= 0 ? getActivity().getString(R.string.consent_accept) : customAccept;
			String declineText = customDecline == null || customDecline.length() <= 0 ? getActivity().getString(R.string.consent_decline) : customDecline;
			builder.setPositiveButton(acceptText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					saveConsent();
					ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
					ChatDatabase database = ChatDatabase.INSTANCE;
					database.insertMessage(resolver, msg);
					// Accepting stores consent and the row, and saves the fragment's chat field.
					database.saveChat(resolver, chat);
					// Unless skipQueue is set, a configured waiting time sends the visitor toward
					// the queue. Otherwise processChatItem starts the chat, with proactive as
					// forceStart.
					if (!skipQueue && ChatUtils.getWaitingTime() > 0L) {
						openConversation(targetChat.getChatId(), targetChat.getConversationId(), msg.getMessage());
					} else {
						processChatItem(targetChat, msg, proactive, false);
					}
					updateViews();
				}
			});
			// Cancelling or declining puts the message text back in the input.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				final String text = msg.getMessage();

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					setInputText(views.getInputField(), text);
				}
			});
			builder.setNegativeButton(declineText, new DialogInterface.OnClickListener() {
				final String text = msg.getMessage();

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					setInputText(views.getInputField(), text);
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					button.setTextColor(ThemeUtils.getColor(getContext(), R.color.dialog_button_text));
					Button button1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					button1.setTextColor(ThemeUtils.getColor(getContext(), R.color.dialog_button_text));
				}
			});

			dialog.show();
		} else {
			ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
			ChatDatabase.INSTANCE.insertMessage(resolver, msg);
			updateViews();
			if (!skipQueue && ChatUtils.getWaitingTime() > 0L) {
				openConversation(targetChat.getChatId(), targetChat.getConversationId(), msg.getMessage());
			} else {
				processChatItem(targetChat, msg, proactive, false);
			}
		}
	}

    public void sendImageFile(File imgFile, String fileName, String mimeType, long size) {
        try {
            if (size <= 50000000L) {
                long timestamp = TimeUtils.getServerTime();
                FileStorage fileStorage = FileStorage.INSTANCE;
                // The file is moved to a storage name built from the send time.
                File randomFile = fileStorage.getFile(fileStorage.getFilePath(fileName, timestamp));
                imgFile.renameTo(randomFile);

                // inJustDecodeBounds reads only the width and height, without loading the pixels.
                // The sizes become the attachment's image metadata.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                opts.inInputShareable = false;
                opts.inPurgeable = true;
                opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
                opts.inDither = true;
                BitmapFactory.decodeFile(randomFile.getAbsolutePath(), opts);

                Hashtable<String, String> extra = fileStorage.getImageMetadata(opts.outWidth, opts.outHeight);
                Attachment attachment = new Attachment(mimeType, null, extra, size, fileName, randomFile.getAbsolutePath(), timestamp);

                ContentResolver contentResolver = ChatSdk.getInstance().getApplication().getContentResolver();
                // Same status routing as sendAttachment. Open chats send a type-3 row and upload
                // the file now.
                if (chat == null) {
                    sendFirstMessage(getString(StringRes.attachment_message));
                    TimeUtils.addPendingAttachment(attachment);
                    updateViews();
                } else if (chat.getStatus() == 7) {
                    sendProactiveMessage(getString(StringRes.attachment_message));
                    TimeUtils.addPendingAttachment(attachment);
                    updateViews();
                    updateInputState();
                } else if (chat.getStatus() == 6) {
                    sendPlainMessage(getString(StringRes.attachment_message));
                    TimeUtils.addPendingAttachment(attachment);
                    updateViews();
                } else {
                    ChatMessage chatMessage = new ChatMessageBuilder(chat.getConversationId(),
                            chat.getChatId(),
                            3,
                            ChatUtils.getVisitorId(),
                            timestamp,
                            timestamp,
                            DbContract.MessageStatus.SENDING.getValue()

                    ).setSenderName(ChatUtils.getVisitorName())
                            .setMessageId(""+timestamp)
                            .setAttachment(attachment)
                            .build();

                    ChatDatabase.INSTANCE.insertMessage(contentResolver, chatMessage);

                    updateViews();
                    updateInputState();
                    UploadTracker.getInstance().startUpload(chat, randomFile.getAbsolutePath(), chatMessage, false);
                }
            } else {
                Toast.makeText(ChatSdk.getInstance().getApplication(), StringRes.file_size_exceeded, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public void sendPendingCameraImage() {
        try {
            // Only when the picker is active and left a file. The flag is cleared first, so a
            // second call does not send it again.
            if (PickerState.active && PickerState.pendingFile != null) {
                PickerState.active = false;
                String fileName = PickerState.pendingFile.getName();
                File imgFile = FileStorage.INSTANCE.copyFile(PickerState.pendingFile, fileName);
                String mimeType = "image/jpg";
                // The picture is sent as "image/jpg" with the size of the original file.
                sendImageFile(imgFile, fileName, mimeType, PickerState.pendingFile.length());
                PickerState.pendingFile = null;
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    public void showEndChatDialog() {

        String fullmsg = getString(StringRes.end_chat_confirmation);

        int textColor = ThemeUtils.getColor(getContext(), android.R.attr.textColorPrimary);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(textColor);
        SpannableStringBuilder ssb = new SpannableStringBuilder(fullmsg);
        ssb.setSpan(colorSpan, 0, fullmsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setMessage(ssb);
        builder.setPositiveButton(StringRes.end_chat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                // Needs a connection. The picker is stopped, then on the executor an open chat
                // (status 2) runs DeleteTask and any other runs SyncTask with false.
                if (UiUtils.isConnected()) {
                    if (chat != null) {
                        if (PickerState.active) {
                            ChatSdk.getInstance().stopPicker();
                        }
                        ConnectionManager.getInstance().getExecutor().submit(new Runnable() {
                            @Override
                            public void run() {
                                if (chat.getStatus() == 2) {

                                    DeleteTask deleteTask = new DeleteTask();
                                    deleteTask.execute(chat.getVisitorId());
                                } else {
                                    new SyncTask(chat.getVisitorId(), false).execute();

                                }
                            }
                        });
                    }
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                    dialog.dismiss();
                } else {
                    Toast.makeText(ChatSdk.getInstance().getContext(), StringRes.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button negButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negButton.setTextColor(ThemeUtils.getColor(getContext(), ColorRes.dialog_button_color));

                Button posButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                posButton.setTextColor(ThemeUtils.getColor(getContext(), ColorRes.dialog_button_color));

                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(UiUtils.getRegularFont());
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(UiUtils.getRegularFont());

            }
        });


        alertDialog.show();
        TextView textView = alertDialog.findViewById(android.R.id.message);
        Typeface face = UiUtils.getRegularFont();
        if (textView != null) {
            textView.setTypeface(face);
        }


    }

    @Override
    public void formatElapsed(long elapsedTime) {


        NumberFormat formatter = new DecimalFormat("00");

        // 125000 ms gives "02:05". 3661000 ms gives "01:01", because seconds are dropped when
        // hours are non-zero. Hours wrap at 24.
        long hours = (elapsedTime / (3600 * 1000)) % 24;
        long remaining = elapsedTime % (3600 * 1000);
        long minutes = (remaining / (60 * 1000)) % 60;
        remaining = remaining % (60 * 1000);
        long seconds = (remaining / 1000) % 60;

        String uptime = "";

        if (hours != 0) {
            uptime = uptime + formatter.format(hours);
        }
        if (minutes != 0) {
            if (hours != 0)
                uptime = uptime + ":";
            uptime = uptime + formatter.format(minutes);
        }
        if (seconds != 0 && hours == 0) {
            if (minutes != 0)
                uptime = uptime + ":";
            uptime = uptime + formatter.format(seconds);
        }


        // The end-chat countdown shows in its own bar.
        views.getEndTimerView().setVisibility(View.VISIBLE);
        ((TextView) views.getEndTimerView()).setText(uptime);
    }

    /**
     * Asks the resolver for a content Uri's type. A missing row or column is logged and "" is
     * returned, and the cursor is closed on every path.
     */
    public String queryMimeType(Uri result) {
        String mime = "";

        // For file: URIs there is no resolver to ask, so a type the extension did not give stays
        // unknown ("").
        if (result.getScheme().equalsIgnoreCase("file")) {
            mime = "";
        } else if (result.getScheme().equalsIgnoreCase("content")) {

            Cursor returnCursor = null;
            try {
                String[] projection = {MediaStore.Video.Media.MIME_TYPE};

                returnCursor = getActivity().getContentResolver().query(
                        result, projection, null, null, null);

                int column_index = returnCursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
                returnCursor.moveToFirst();
                mime = returnCursor.getString(column_index);

            } catch (Exception e) {

                ChatUtils.logException(e);
            } finally {
                if (returnCursor != null)
                    returnCursor.close();
            }

        }
        return mime;

    }

    public String getMimeType(Uri result) {
        String type;
        // The extension comes from the Uri text, lowercased: "photo.JPG" gives "jpg", which maps
        // to "image/jpeg". An unknown extension falls back to queryMimeType.
        String extension = MimeTypeMap.getFileExtensionFromUrl(result
                .toString());
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        type = mime.getMimeTypeFromExtension(extension.toLowerCase());


        if (type == null) {

            type = queryMimeType(result);

        }
        return type;

    }

    /**
     * Syncs the visitor's chats with true.
     */
    @Override
    public void endChat() {
        new SyncTask(chat.getVisitorId(), true).execute();
    }

    @Override
    public void openImageViewer(ChatMessage chatMessage) {
        try {
            ChatUtils.hideKeyboard(views.getInputField());

            Intent intent = new Intent(this.getContext(), ViewChatImagesActivity.class);
            intent.putExtra("chid", chat.getChatId());
            intent.putExtra("IMAGEID", chatMessage.getMessageId());
            // A sender id starting with "$" is shown with the visitor's own sender name.
            if (chatMessage.getSender().startsWith("$") && this.getContext() != null) {
                intent.putExtra("IMAGEDNAME", this.getContext().getResources().getString(StringRes.self_sender_name));
            } else {
                intent.putExtra("IMAGEDNAME", MessageFormatter.getInstance().toSpannable(ChatUtils.getImageKey(chatMessage.getDisplayName())).toString());
            }

            intent.putExtra("IMAGEFNAME", chatMessage.getAttachment().getFileName());
            intent.putExtra("IMAGETIME", chatMessage.getTime());

            startActivity(intent);

        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The options menu is used for ending and mailing the chat.
        setHasOptionsMenu(true);
        try {
            String language = ChatUtils.getLanguage();
            if (language != null && language.trim().length() > 0) {
                Locale locale;
                // Locale overrides: "zh_TW" maps to language zh, region TW, and "id" maps to "in",
                // the older code Java uses for Indonesian. Other values are used as language
                // codes.
                if (language.equalsIgnoreCase("zh_TW") || language.equalsIgnoreCase("zh_tw")) {
                    locale = new Locale("zh", "TW");
                } else if (language.equalsIgnoreCase("id")) {
                    locale = new Locale("in");
                } else {
                    locale = new Locale(language);
                }
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                // The resources are updated in place, so strings loaded later use the chosen
                // language.
                getResources().updateConfiguration(config, null);
            }

        } catch (Exception e) {
            ChatUtils.logException(e);
        }

        if (getActivity() != null) {
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
        if (actionBar != null) {
            if (getContext() != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ThemeUtils.getColor(getContext(), ColorRes.toolbar_background)));
            }
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(null);
        }

        try {
            // A missing chid ends the screen through handleBackPressed.
            loadChatFromArguments();
        } catch (Exception e) {

            handleBackPressed();
        }


        // The topic and chat id, or "temp_chid" when there is no chat, are handed to ChatUtils.
        if (chat != null) {
            ChatUtils.setChatTitle(chat.getTopic());
            ChatUtils.setCurrentChatId(chat.getChatId());
        } else {
            ChatUtils.setCurrentChatId("temp_chid");
        }

    }

    private java.util.Timer waitRefreshTimer;

    /**
     * Runs when the queue wait has run out. The wait restarts from the current server time, is
     * saved, and 2000 ms later the countdown is recomputed on the UI thread from that new start.
     */
    @Override
    public void startWaitTimer() {
        views.getStatusView().setText(getResources().getString(StringRes.waiting_status));
        chat.setQueueStartTime(TimeUtils.getServerTime());
        ContentResolver contentResolver = ChatSdk.getInstance().getApplication().getContentResolver();
        ChatDatabase.INSTANCE.saveChat(contentResolver, chat);

        java.util.Timer timer = new java.util.Timer();
        // One refresh pending at a time; onPause cancels it with the countdowns.
        if (waitRefreshTimer != null) waitRefreshTimer.cancel();
        waitRefreshTimer = timer;

        java.util.TimerTask tt = new java.util.TimerTask() {
            @Override
            public void run() {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        refreshCountdown();
                    });
                }
                // Its one task has run, so the timer's thread ends.
                timer.cancel();
            }

            private void refreshCountdown() {
                // The wait is based on queue position times the average wait. For example,
                // position 3 with an average of 20 passes 60 to startQueueCountdown.
                startQueueCountdown(chat.getQueueStartTime(), ChatUtils.toInt(chat.getQueuePosition() * chat.getQueueWaitTime()));
            }
        };

        // One-shot schedule. The task cancels the timer after running, which ends the timer's
        // thread.
        timer.schedule(tt, 2000);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 0 is a picked file. Its type, name and stream go to the preview overlay.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImageUri = intent.getData();
                String tail = getMimeType(selectedImageUri);
                String realPath = FileStorage.INSTANCE.getFileName(selectedImageUri);


                try {

                    InputStream s = openUriStream(selectedImageUri);
                    showFilePreview(realPath, tail, s, selectedImageUri);

                } catch (Exception e) {
                    ChatUtils.logException(e);
                }


            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {

                // Request code 1 is a camera photo, read through the Uri that openCamera stored.
                if (ArticleCache.cameraImageUri != null) {
                    getActivity().getContentResolver().notifyChange(ArticleCache.cameraImageUri, null);
                    File file = null;
                    // From Android N on, the FileProvider Uri is mapped back to a stored file by
                    // name. Older versions use the Uri's path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileStorage fileStorage = FileStorage.INSTANCE;
                        file = fileStorage.getFile(fileStorage.getFileName(ArticleCache.cameraImageUri));
                    } else {
                        file = new File(ArticleCache.cameraImageUri.getPath());
                    }
                    MediaScannerConnection.scanFile(getContext(),
                            new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });


                    try {
                        String mimeType = getMimeType(ArticleCache.cameraImageUri);
                        long date = TimeUtils.getServerTime();
                        String fileName = file.getName();
                        FileStorage fileStorage = FileStorage.INSTANCE;
                        // The photo is copied under a name built from the send time, and that copy
                        // is what is sent.
                        File destFile = fileStorage.copyFile(file, fileStorage.getFilePath(fileName, date));


                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        opts.inInputShareable = false;
                        opts.inPurgeable = true;
                        opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
                        opts.inDither = true;
                        BitmapFactory.decodeFile(destFile.getAbsolutePath(), opts);
                        int imageHeight = opts.outHeight;
                        int imageWidth = opts.outWidth;


                        // The size in bytes is checked against a 50,000,000 byte limit.
                        long sizeInBytes = destFile.length();
                        if (sizeInBytes <= 50000000L) {

                            Hashtable<String, String> extra = fileStorage.getImageMetadata(imageWidth, imageHeight);
                            Attachment a = new Attachment(mimeType, null, extra, sizeInBytes, fileName, destFile.getAbsolutePath(), date);

                            ContentResolver contentResolver = ChatSdk.getInstance().getApplication().getContentResolver();
                            if (chat == null) {
                                sendFirstMessage(getString(StringRes.attachment_message));
                                TimeUtils.addPendingAttachment(a);

                                updateViews();
                                updateInputState();
                            } else if (chat.getStatus() == 7) {
                                sendProactiveMessage(getString(StringRes.attachment_message));
                                TimeUtils.addPendingAttachment(a);

                                updateViews();
                                updateInputState();
                            } else if (chat.getStatus() == 6) {
                                sendPlainMessage(getString(StringRes.attachment_message));
                                TimeUtils.addPendingAttachment(a);

                                updateViews();
                                updateInputState();
                            } else {
                                ChatMessage chatMessage = new ChatMessageBuilder(chat.getConversationId(),
                                        chat.getChatId(),
                                        3,
                                        ChatUtils.getVisitorId(),
                                        date,
                                        date,
                                        DbContract.MessageStatus.SENDING.getValue()

                                ).setSenderName(ChatUtils.getVisitorName())
                                        .setMessageId(""+date)
                                        .setAttachment(a)
                                        .build();
                                ChatDatabase.INSTANCE.insertMessage(contentResolver, chatMessage);

                                updateViews();
                                updateInputState();
                                UploadTracker.getInstance().startUpload(chat, destFile.getAbsolutePath(), chatMessage, false);
                            }

                        } else {
                            destFile.delete();
                            Toast.makeText(ChatSdk.getInstance().getApplication(), StringRes.file_size_exceeded, Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }

                }
            }
        } else if (requestCode == 301) {
            // Request codes 301 and 302 also arrive after the settings dialog closes, so the
            // permission is checked again.
            if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("*/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    startActivityForResult(Intent.createChooser(i, "Select a File to Upload"), 0);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }
            } else if (!shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {
                PermissionUtils.markPermanentlyDenied(READ_EXTERNAL_STORAGE);
            }
        } else if (requestCode == 302) {
            if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(getActivity(), CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else if (!shouldShowRequestPermissionRationale(CAMERA)) {
                PermissionUtils.markPermanentlyDenied(CAMERA);
            }
        }
    }

    public InputStream openUriStream(Uri uri) {
        InputStream is = null;
        try {

            if (uri.toString().startsWith("content://")) {
                is = getActivity().getContentResolver().openInputStream(uri);
            } else {
                try {
                    is = new FileInputStream(uri.getPath());
                } catch (FileNotFoundException e) {
                    ChatUtils.logException(e);
                }
            }

            return is;
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return is;

    }

    @Override
    public void onClick(View v) {

        // The attach button opens a list of sources, and each option is recognised by its icon
        // resource.
        if (v == views.getAttachButton()) {
            if (ChatUtils.isUploadAllowed()) {

                AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());

                final OptionsAdapter optionsAdapter = new OptionsAdapter();

                // The screenshot option appears only when ChatUtils.hasCamera() is true and the
                // picker is not already running.
                if (ChatUtils.hasCamera() && !PickerState.active)
                    optionsAdapter.addItem(new AttachmentOption(getString(StringRes.option_screenshot), DrawableRes.ic_screenshot));

                optionsAdapter.addItem(new AttachmentOption(getString(StringRes.option_camera), DrawableRes.ic_camera));

                if (ChatUtils.canShareFiles()) {
                    optionsAdapter.addItem(new AttachmentOption(getString(StringRes.option_file), DrawableRes.ic_file));
                }

                RecyclerView recyclerView = new RecyclerView(getContext());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                recyclerView.setLayoutParams(layoutParams);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                recyclerView.setAdapter(optionsAdapter);
                builder.setView(recyclerView);

                optionsAdapter.setOnOptionClickListener(new OptionsAdapter.OnOptionClickListener() {
                    @Override
                    public void onOptionClick(int position) {
                        AttachmentOption selectedOption = optionsAdapter.getItem(position);

                        if (selectedOption.getIconRes() == DrawableRes.ic_screenshot) {
                            if (PickerState.active) {
                                ChatSdk.getInstance().stopPicker();
                            } else {
                                // Marks the picker active and closes the screen. setupChat later
                                // sends the captured file through sendPendingCameraImage.
                                PickerState.active = true;
                                if (getActivity() != null) {
                                    ChatUtils.trackEvent("CHATVIEW_CLOSE", chat);
                                    getActivity().finish();
                                }
                            }
                        } else if (selectedOption.getIconRes() == DrawableRes.ic_camera) {
                            openCamera();
                        } else if (selectedOption.getIconRes() == DrawableRes.ic_file) {
                            // From API 23 on, files need the storage permission, requested or sent
                            // to settings if permanently denied.
                            if (Build.VERSION.SDK_INT > 22) {
                                if (ContextCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("*/*");
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);


                                    try {
                                        startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    if (PermissionUtils.isPermanentlyDenied(READ_EXTERNAL_STORAGE)) {
                                        PermissionUtils.showSettingsDialog(getActivity(), 301, getActivity().getString(StringRes.storage_permission_rationale)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {

                                                onActivityResult(301, 0, null);
                                            }
                                        });
                                    } else {
                                        ActivityCompat.requestPermissions(getActivity(), new String[]{READ_EXTERNAL_STORAGE}, 301);
                                    }
                                }
                            } else {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("*/*");
                                intent.addCategory(Intent.CATEGORY_OPENABLE);


                                try {
                                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                        dialog.dismiss();


                    }
                });

                // The dialog field is set after the option listener is attached, which then closes
                // it through the field.
                dialog = builder.create();

                dialog.show();
            }


        } else if (v == views.getSendButton()) {
            // The trimmed text is sent, and blank text is ignored.
            String message = views.getInputField().getText().toString().trim();
            if (message.length() <= 0)
                return;

            Agent agent = ArticleCache.getAgent();
            FormField form = ArticleCache.getForm();

            // True when neither a form nor an agent exists, or when one of them is configured.
            boolean isprepopulated = (form == null && agent == null) || (ChatUtils.isFormConfigured(form) || ChatUtils.isAgentConfigured(agent));

            // With authentication required and nothing prepopulated, the text goes through
            // sendMessage, behind the consent dialog if needed. Otherwise sendChatMessage.
            if (ChatUtils.isAuthRequired() && !isprepopulated) {

                if (ChatUtils.isConsentRequired()) {
                    showConsentDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveConsent();
                            sendMessage(message);
                        }
                    });
                } else {
                    sendMessage(message);
                }


            } else {
                sendChatMessage(message);

            }

        }


    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Every keystroke while offline asks for a reconnect.
        if (ConnectionManager.getState() != ConnectionManager.ConnectionState.CONNECTED) {
            TimeUtils.reconnect();
        } else {
            if (chat == null || chat.getStatus() != 2) {
                return;
            }

            // The draft loop starts only for status 2 chats, and only while draftText is empty.
            // Once running it keeps checking every 3000 ms.
            if (draftText.equals("") && handler != null) {
                handler.removeMessages(0);
                handler.sendEmptyMessage(0);
            }

        }

    }

    @Override
    public void onTick (int waitTime){
        if (chat != null && chat.getWaitDuration() !=0){
            views.getWaitLayout().setVisibility(View.VISIBLE);
            String waitText = getResources().getString(StringRes.wait_countdown);
            // The red span covers the placeholder's position for the number's length. "Wait %1$s
            // s" with 12 spans characters 5 to 7.
            int beginSpan = waitText.indexOf("%1$s");
            int endSpan = beginSpan + String.valueOf(waitTime).length();
            SpannableString ss = new SpannableString(String.format(waitText, String.valueOf(waitTime)));
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#D6473F")), beginSpan, endSpan, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            views.getWaitTextView().setText(ss);
        }
    }

    // Press and hold records a voice note; sliding sideways past the threshold cancels it.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Typed text means send, not record, so the event is left to the click listener.
        if (!isInputEmpty()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // From API 23 on, recording needs the microphone permission. A permanent denial
                // opens settings, otherwise it is requested with code 305.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                        ContextCompat.checkSelfPermission(
                                getActivity(), 
                                "android.permission.RECORD_AUDIO") 
                                != PackageManager.PERMISSION_GRANTED) {
                    if (PermissionUtils.isPermanentlyDenied("android.permission.RECORD_AUDIO")) {
                        PermissionUtils.showSettingsDialog(
                                getActivity(), 305, getResources().getString(StringRes.record_audio_permission_message))
                                .setOnDismissListener(
                                        new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        onActivityResult(305, 0, null);
                                    }
                                });
                    } else {
                        ActivityCompat.requestPermissions(
                                getActivity(),
                                new String[]{"android.permission.RECORD_AUDIO"}, 305);
                    }
                } else {
                    views.getRecordingView().setVisibility(View.VISIBLE);
                    views.getRecordIcon().setColorFilter(
                            ThemeUtils.getColor(views.getRecordIcon().getContext(), ColorRes.recording_icon_color),
                            PorterDuff.Mode.SRC_ATOP);
                    views.getInputLayout().setVisibility(View.INVISIBLE);
                    // slideStartX keeps the raw X of the press so later moves can be measured
                    // from it. slideCancelDistance is the slide distance that cancels: a quarter of the
                    // screen width, so 270 px on a 1080 px screen.
                    slideStartX = (int) event.getRawX();
                    // The slide threshold is set for each press.
                    slideCancelDistance = UiUtils.getScreenWidth() / 4;
                    startVoiceRecording();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (audioRecorder != null) {
                    if ((event.getRawX() - 
                            (int) event.getRawX()) > 0.5)
                        audioRecorder.setDragging(false);
                    else
                        audioRecorder.setDragging(true);
                }
                // move is positive when the finger moves left from the press point. Right-to-left
                // layouts count a rightward slide instead.
                int move = (int) (slideStartX - event.getRawX());
                boolean rtl = DialogUtils.isRightToLeft();
                if ((rtl && move < 0) || (!rtl && move > 0)) {
                    views.getSlideView().setX(-move);
                    // Opacity shrinks with distance: a threshold of 270 and a slide of 135 give
                    // 0.5, and at 270 or more the recording is cancelled.
                    float alpha = (float)(slideCancelDistance - Math.abs(move)) / slideCancelDistance;
                    if ((alpha <= 0 || (chat != null && chat.getStatus() == 4))) {
                        // Once recording has stopped, further moves are consumed without acting.
                        if (!isRecording) return true;
                        try {
                            if (getActivity() != null) {
                                // Vibrates for 150 ms, at amplitude 10 on the 1 to 255 scale from
                                // Android O on.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    ((Vibrator) getActivity().getSystemService
                                            (Context.VIBRATOR_SERVICE)).vibrate(
                                            VibrationEffect.createOneShot(150, 10));
                                } else {
                                    ((Vibrator) getActivity().getSystemService
                                            (Context.VIBRATOR_SERVICE))
                                            .vibrate(150);
                                }
                            }
                        } catch (Exception e) {
                            ChatUtils.logException(e);
                        }
                        stopVoiceRecording();
                        clearInputState();

                        // A synthetic ACTION_UP runs the ACTION_UP branch below with isRecording
                        // false, so nothing is sent and the views are reset.
                        MotionEvent upEvent = MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 100,
                                MotionEvent.ACTION_UP, 0, 0, 0);
                        views.getSendButton().dispatchTouchEvent(upEvent);
                        return true;
                    }
                    views.getSlideView().setAlpha(alpha);
                } else {
                    views.getSlideView().setX(0);
                    views.getSlideView().setAlpha(1);
                }
                break;

            case MotionEvent.ACTION_UP:
                boolean wasRecording = isRecording;
                stopVoiceRecording();
                // Only recordings of 1 second or more (10 ticks) are sent. Status 4 chats discard
                // the recording.
                if (wasRecording && getElapsedSeconds() >= 1) {
                    if (chat != null && chat.getStatus() == 4) {
                        resetSwipeState();
                        clearInputState();
                        return true;
                    }
                    if (attachmentUri.getPath() != null) {
                        File file = new File(attachmentUri.getPath());
                        MediaScannerConnection.scanFile(
                                getActivity(),
                                new String[]{file.getAbsolutePath()},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri2) {}
                                });
                    }
                    String mime = getMimeType(attachmentUri);
                    String fileName = FileStorage.INSTANCE.getFileName(attachmentUri);
                    try {
                        InputStream stream = openUriStream(attachmentUri);
                        // available() on the file stream gives the size, and true picks the
                        // foreground upload.
                        sendAttachment(fileName, mime, stream, stream.available(), true);
                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }
                }
                clearInputState();
                resetSwipeState();
                break;
        }
        return true;
    }

    public void openCamera() {
        try {
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            // A new empty file named with the server time receives the photo, and any old file
            // with that name is deleted first.
            File imageFile = FileStorage.INSTANCE.getFile(
                    "photo_" + TimeUtils.getServerTime() + ".jpg");
            if (imageFile.exists()) imageFile.delete();
            imageFile.createNewFile();
            Uri cameraUri;
            // From Android N on, the camera gets a FileProvider Uri with read and write grants.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraUri = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".siqfileprovider",
                        imageFile);
            } else {
                cameraUri = Uri.fromFile(imageFile);
            }
            // Kept so onActivityResult can find the photo under request code 1.
            ArticleCache.cameraImageUri = cameraUri;
            // "output" is the key of MediaStore.EXTRA_OUTPUT, which tells the camera app where to
            // write.
            cameraIntent.putExtra("output", cameraUri);
            startActivityForResult(cameraIntent, 1);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), StringRes.no_camera_app, Toast.LENGTH_SHORT).show();
        } catch (SecurityException se) {
            // A SecurityException while the camera permission is missing requests it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                    ContextCompat.checkSelfPermission(
                            getActivity(),
                            "android.permission.CAMERA") != 0) {
                requestCameraPermission();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public void fillVisitorInfo(FormField field) {
        if (field.getInput() != null) {
            String name = field.getInput().getFieldName();
            String val = null;
            if (name.equalsIgnoreCase("visitor_name")) {
                // The input is filled from the stored value that matches the field name. A blank
                // stored name counts as missing.
                val = UiUtils.getPreferences().getString("livechatname", null);
                if (ChatUtils.isEmpty(val)) val = null;
            } else if (name.equalsIgnoreCase("visitor_email")) {
                val = UiUtils.getPreferences().getString("livechatemail", null);
            } else if (name.equalsIgnoreCase("visitor_phone")) {
                val = UiUtils.getPreferences().getString("livechatphone", null);
            }
            if (val != null) {
                setInputText(views.getInputField(), val);
            }
        }
        updateViews();
    }

    @Override
    public void openChatById(String chatId) {
        chat = ChatUtils.getChat(chatId);
        if (chat == null) chat = ChatUtils.getChat("temp_chid");
        if (chat == null) chat = ChatUtils.getChat("trigger_temp_chid");
        if (chat != null) {
            ChatOption option = ChatStatusUtils.getOption(chat.getDepartmentId());
            // A proactive chat goes through the consent check. Otherwise an available department
            // or no waiting time starts a temporary chat or asks the proactive question, and
            // anything else goes through openConversation with the topic.
            if (chat.getStatus() == 7) {
                checkConsentAndSend(chat, ChatUtils.getProactiveJoinMode());
            } else if (option.isAvailable() || ChatUtils.getWaitingTime() <= 0) {
                if (chat.getChatId() == null || chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                    sendWithConsent(chat, ChatUtils.getLastMessage(chat.getConversationId()), false, false);
                } else {
                    showProactiveQuestion(chat);
                }
            } else {
                openConversation(chat.getChatId(), chat.getConversationId(), chat.getTopic());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        try {
            // An open chat with a visitor id gets item 2, the end-chat item. A closed chat (status
            // 4) with an attender, a visitor, history and feedback enabled gets item 1, the
            // transcript-mail item.
            if (chat != null &&
                    chat.getStatus() != 7 &&
                    chat.getStatus() != 6 &&
                    chat.getStatus() != 4 &&
                    chat.getStatus()  != 3 &&
                    chat.getVisitorId() != null) {

                Typeface typeface = UiUtils.getRegularFont();
                CustomTypefaceSpan spanString = new CustomTypefaceSpan(typeface);
                SpannableString title = new SpannableString(
                        getContext().getString(StringRes.active_chat_menu_title));
                title.setSpan(spanString, 0, title.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                menu.add(0, 2, 0, title);

            } else if (chat != null && 
                    chat.getStatus() == 4 &&
                    ChatUtils.toNonNullString(chat.getAttenderId()).length() > 0 &&
                    !TextUtils.isEmpty(chat.getVisitorId()) &&
                    ChatUtils.isConversationHistoryEnabled() &&
                    ChatUtils.isFeedbackEnabled()) {

                menu.add(0, 1, 0, StringRes.closed_chat_menu_title);
            }
            if (getActivity() != null) {
                getActivity().getWindow().setStatusBarColor(
                        ThemeUtils.getColor(getActivity(),
                                ColorRes.status_bar_color));
            }
            if (getContext() != null) {
                actionBar.setBackgroundDrawable(
                        new ColorDrawable(
                                ThemeUtils.getColor(getContext(),
                                        ColorRes.action_bar_color)));
            }
            updateTitle();

        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void openBotCardImage(ChatMessage message, int pos) {
        try {
            ChatUtils.hideKeyboard(views.getInputField());
            Intent intent = new Intent(getContext(), ViewBotCardImageActivity.class);
            intent.putExtra("IMAGEDNAME", MessageFormatter.getInstance().toSpannable(
                    ChatUtils.getImageKey(message.getDisplayName())).toString());
            intent.putExtra("IMAGETIME", message.getTime());
            intent.putExtra("IMAGEID", message.getMessageId());
            // The image and id are read from the card's image list at pos, each a table with
            // "image" and "id" keys.
            intent.putExtra("IMAGEURI",
                    ChatUtils.toNonNullString(((Hashtable) message.getContent()
                            .getCard().getImages().get(pos)).get("image")));
            intent.putExtra("position", pos);
            intent.putExtra("id",
                    ChatUtils.toNonNullString(((Hashtable) message.getContent()
                            .getCard().getImages().get(pos)).get("id")));
            startActivity(intent);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.chat_fragment, container, false);
        views = new ChatViewHolder(view);
        // Only the attach button gets its listener here. The send button's listeners are set by
        // updateSendButton and updateSendButtonState.
        views.getAttachButton().setOnClickListener(this);
        // uiHandler posts to the main thread.
        uiHandler = new Handler(Looper.getMainLooper());
        return view;
    }

    @Override
    public void onChatSelected(ChatOption option, String chatId) {
        if (UiUtils.isConnected()) {
            chat = ChatUtils.getChat(chatId);
            if (chat == null) chat = ChatUtils.getChat("temp_chid");
            if (chat == null) chat = ChatUtils.getChat("trigger_temp_chid");
            // Null is passed as the message id to the send thread.
            SendMessageThread thread = new SendMessageThread(
                    chat, ChatUtils.getVisitorId(), option.getName(), null);
            thread.setListener(this);
            thread.start();
            updateViews();
        } else {
            Toast.makeText(getContext(), StringRes.not_connected, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every entry in the DownloadManager singleton.
        DownloadManager.getInstance().clear();
    }

    @Override
    public void showChatDetails() {
        Fragment fragment = new ChatDetailsFragment();
        Bundle bundle = new Bundle();
        // The details screen is opened with the chat id and replaces this fragment in the
        // container.
        bundle.putString("chid", chat.getChatId());
        fragment.setArguments(bundle);
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(ViewIds.fragment_container, fragment, ChatDetailsFragment.class.getName())
                    .commit();
        }
    }

    /**
     * Returns false when views is null, so no recording can start before the layout exists.
     */
    private boolean isInputEmpty() {
        return views != null &&
                views.getInputField().getText().toString().trim().length() == 0;
    }

    private static void releaseSession() {
        ChatSdk.getInstance().release();
    }

    /**
     * Sends the text as a card message with no card data, so it needs a connection.
     */
    private void openChatWithId(String chid) {
        sendCardMessage(chid, null);
    }

    /**
     * The send button state is computed on the connection executor, and updateSendButton then
     * draws it on the main thread.
     */
    private void refreshInBackground(boolean tap) {
        ConnectionManager.getInstance().getExecutor().submit(() -> refreshSendButton(tap));
    }

    private boolean isNetworkAvailable() {
        return UiUtils.isConnected();
    }

    /**
     * Record mode needs a network, an empty field and audio messages enabled.
     */
    private boolean canSendInput() {
        return isNetworkAvailable() && isInputEmpty() && ChatUtils.isAudioMessageEnabled();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStatusChanged() {}

    @Override
    public void hideProgress() {
        views.getProgressView().setVisibility(View.GONE);
    }

    /**
     * Every edit recomputes the send button in the background.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        refreshInBackground(false);
    }

    @Override
    public void onMessageLongClick(ChatMessage message, int position) {
        showMessageOptions(message);
    }

    // A tap on a row's avatar or picture shows the chat's details.
    @Override
    public void onMessageClick(ChatMessage message, int position) {
        showChatDetails();
    }

    // The action buttons of action cards (shown for open chats) ask which messages to delete.
    @Override
    public void onActionClick() {
        confirmDelete();
    }

    /**
     * The second action callback also asks which messages to delete.
     */
    @Override
    public void onActionClicked() {
        confirmDelete();
    }

    @Override
    public void onDownloadFailed() {
        Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

    /**
     * Integer division: 9 ticks give 0 seconds, 10 ticks give 1.
     */
    public int getElapsedSeconds() {
        return elapsedTicks / 10;
    }

    private class TimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Draws the elapsed time every 100 ms while recording. Formatting in UTC with
            // "m:ss.SS" shows the difference as a duration: 65432 ms gives "1:05.432", since SS
            // pads to at least two digits. 3600 ticks are about 360 seconds.
            if (elapsedTicks <= maxTicks && isLoading) {
                TimeZone utc = TimeZone.getTimeZone("UTC");
                SimpleDateFormat df = new SimpleDateFormat(
                        "m:ss.SS", Locale.getDefault());
                df.setTimeZone(utc);
                String time = df.format(new Date(
                        System.currentTimeMillis() - recordStartTime));
                views.getTimerView().setText(time);
                elapsedTicks++;
                // Reposting keeps the loop going. stopRecordTimer removes the next message.
                closeHandler.sendEmptyMessageDelayed(0, 100);
            }
            // Recording reached its limit: finish it as if the button were released.
            if (elapsedTicks >= maxTicks) {
                try {
                    MotionEvent up = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100,
                            MotionEvent.ACTION_UP, 0, 0, 0);
                    views.getSendButton().dispatchTouchEvent(up);
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        }
    }

    /**
     * Resolves a string id through getString in the fragment's current locale.
     */
    private String getLocalizedString(int resId) {
        return getString(resId);
    }

    // The send button is shown whenever the SDK can take input at all (the outer condition of
    // isSendEnabled); isSendEnabled then decides whether it is active.
    private boolean canShowSendButton() {
        return UiUtils.isChatReady();
    }

    // Starts the chat the way a first message does: its last stored message goes out through the
    // consent check.
    private void initiateChat(Chat chat) {
        sendWithConsent(chat, ChatUtils.getLastMessage(chat.getConversationId()), false, false);
    }
}
