package app.chat.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zoho.livechat.android.ViewBotCardImageActivity;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import common.TimeUtils;
import common.UiUtils;

import chat.api.SendMessageThread;

import models.Chat;
import models.ChatMessage;
import models.ChatOption;
import models.FormField;

import images.ImageLoader;

import viewholders.ChatViewHolder;

import listeners.AttachmentListener;
import listeners.CardListener;
import listeners.ChatActionListener;
import listeners.ChatCallback;
import listeners.ChatEventListener;
import listeners.MessageActionListener;

import app.articles.AudioRecorder;
import app.articles.ArticleCache;
import app.articles.ChatStatusUtils;
import app.articles.ChatUtils;
import app.articles.DialogUtils;
import app.articles.DownloadManager;
import app.articles.FileStorage;
import utils.PermissionUtils;
import app.articles.ThemeUtils;
import app.articles.TypefaceSpan;

import sdk.ChatSdk;
import sdk.ColorRes;
import sdk.LayoutRes;
import sdk.StringRes;
import sdk.ViewIds;

import app.visitor.DraftSender;

public class ChatFragment extends BaseChatFragment
        implements View.OnClickListener, TextWatcher,
                   MessageActionListener, AttachmentListener,
                   View.OnTouchListener, CardListener,
                   ChatEventListener, ChatActionListener, ChatCallback {

    private ChatViewHolder views;
    private Chat           chat;
    private String         draftText = "";
    private ActionBar      actionBar;
    private Uri            attachmentUri = null;

    private Handler handler2;

    private int     pendingCount   = 0;
    private int     pollCount      = 0;
    private boolean isRecording    = false;
    private long    recordStartTime = 0;
    private int     elapsedTicks   = 0;
    // Maximum recording length in timer ticks of 100 ms.
    private int     maxTicks       = 3600;
    private boolean isLoading      = false;

    private AudioRecorder audioRecorder;
    private TimerHandler  closeHandler;

    // Press and hold records a voice note; sliding sideways past the threshold cancels it.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Text in the input turns this button into a plain send button, so returning false leaves
        // the touch to normal click handling.
        if (!isInputEmpty()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Runtime permissions only exist above API 22, and a result other than 0 means
                // RECORD_AUDIO is not granted yet. Request code 305 ties the dialog, the request
                // and the result together.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                        ContextCompat.checkSelfPermission(
                                getActivity(), 
                                "android.permission.RECORD_AUDIO") 
                                != 0) {
                    if (PermissionUtils.shouldShowPermissionDialog("android.permission.RECORD_AUDIO")) {
                        PermissionUtils.showPermissionDialog(
                                getActivity(), 305, M0().getString(StringRes.record_audio_permission_message))
                                .setOnDismissListener(
                                        new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Closing the explanation dialog is reported as a result
                                        // of 0 for request 305, so it goes through the same path
                                        // as a refused request.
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
                    // pendingCount keeps the raw X of the press so later moves can be measured
                    // from it. pollCount is the slide distance that cancels: a quarter of the
                    // screen width, so 270 px on a 1080 px screen.
                    pendingCount = (int) event.getRawX();
                    pollCount = UiUtils.getScreenWidth() / 4;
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
                // A positive move means the finger went left of where it pressed.
                int move = (int) (pendingCount - event.getRawX());
                boolean rtl = DialogUtils.isRtl();
                // Only a slide toward the start side counts: left in left-to-right layouts, right
                // in right-to-left ones. A slide the other way snaps the hint back.
                if ((rtl && move < 0) || (!rtl && move > 0)) {
                    views.getSlideView().setX(-move);
                    // The hint fades as the finger travels. With a 270 px threshold, a 135 px move
                    // gives alpha 0.5 and 270 px gives 0, which cancels.
                    float alpha = (float)(pollCount - Math.abs(move)) / pollCount;
                    // Status 4 on the chat also cancels the recording mid-gesture.
                    if ((alpha <= 0 || (chat != null && chat.getStatus() == 4))) {
                        // The event is still consumed when no recording is running, so a repeated
                        // cancel does nothing.
                        if (!isRecording) return true;
                        // A failure to vibrate is only logged, so the cancel below still runs.
                        try {
                            if (getActivity() != null) {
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

                        // A synthetic release is sent to the record button so the press ends there
                        // too.
                        MotionEvent upEvent = MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 100,
                                MotionEvent.ACTION_UP, 0, 0, 0);
                        views.getRecordButton().dispatchTouchEvent(upEvent);
                        return true;
                    }
                    views.getSlideView().setAlpha(alpha);
                } else {
                    views.getSlideView().setX(0);
                    views.getSlideView().setAlpha(1);
                }
                break;

            case MotionEvent.ACTION_UP:
                // isRecording is read before stopVoiceRecording so the check below sees the state
                // during the press.
                boolean wasRecording = isRecording;
                stopVoiceRecording();
                // Recordings shorter than 1 second (10 ticks) are dropped, not sent.
                if (wasRecording && getElapsedSeconds() >= 1) {
                    // With status 4 the finished recording is discarded.
                    if (chat != null && chat.getStatus() == 4) {
                        resetSwipeState();
                        clearInputState();
                        return true;
                    }
                    // A media scan makes the new audio file visible to other apps. Nothing waits
                    // for the scan to finish.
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
                        // The size passed on is what stream.available() reports.
                        sendAttachment(fileName, mime, stream, stream.available(), true);
                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }
                }
                // Input and slide state are reset on every release, whether or not anything was
                // sent.
                clearInputState();
                resetSwipeState();
                break;
        }
        return true;
    }

    public void openCamera() {
        try {
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            File imageFile = FileStorage.INSTANCE.getFile(
                    "photo_" + TimeUtils.getCurrentTime() + ".jpg");
            // The photo file is recreated empty so the camera writes into a fresh file.
            if (imageFile.exists()) imageFile.delete();
            imageFile.createNewFile();
            Uri cameraUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraUri = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".siqfileprovider",
                        imageFile);
            } else {
                cameraUri = Uri.fromFile(imageFile);
            }
            // The output URI is kept in a static field, so it outlives this fragment instance.
            ArticleCache.cameraImageUri = cameraUri;
            // "output" is the extra under which the camera app receives the URI to write the full
            // image to.
            cameraIntent.putExtra("output", cameraUri);
            startActivityForResult(cameraIntent, 1);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), StringRes.no_camera_app, 0).show();
        } catch (SecurityException se) {
            // The permission is requested only when CAMERA is really missing; any other
            // SecurityException is dropped.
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
        if (field.getMessage().getInputCard() != null) {
            String name = field.getMessage().getInputCard().getFieldName();
            String val = null;
            // Field names match case-insensitively. Only a blank saved name is treated as absent,
            // and an unknown field leaves the input unchanged.
            if (name.equalsIgnoreCase("visitor_name")) {
                val = UiUtils.getPreferences().getString("livechatname", null);
                if (ChatUtils.isEmpty(val)) val = null;
            } else if (name.equalsIgnoreCase("visitor_email")) {
                val = UiUtils.getPreferences().getString("livechatemail", null);
            } else if (name.equalsIgnoreCase("visitor_phone")) {
                val = UiUtils.getPreferences().getString("livechatphone", null);
            }
            if (val != null) {
                setInputText(views.getMessageInput(), val);
            }
        }
        updateViews();
    }

    @Override
    public void openChatById(String chatId) {
        chat = ChatUtils.getChat(chatId);
        // When the id is unknown, the two temporary chats are tried in turn.
        if (chat == null) chat = ChatUtils.getChat("temp_chid");
        if (chat == null) chat = ChatUtils.getChat("trigger_temp_chid");
        if (chat != null) {
            ChatOption option = ChatStatusUtils.getOption(chat.getOptionKey());
            if (chat.getStatus() == 7) {
                checkConsentAndSend(chat, ChatUtils.getProactiveType());
            } else if (option.isAvailable() || ChatUtils.getQueueTime() <= 0) {
                // A chat without a real id, or still under a temporary id, sends its last message;
                // one with a real id gets the proactive question.
                if (chat.getChatId() == null || chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                    sendWithConsent(chat, ChatUtils.getLastMessage(chat.getConversationId()), false, false);
                } else {
                    showProactiveQuestion(chat);
                }
            } else {
                openConversation(chat.getChatId(), chat.getConversationId(), chat.getTitle());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so repeated calls do not stack items.
        menu.clear();
        try {
            // Item 2 appears only for chats outside statuses 3, 4, 6 and 7 that have a visitor id.
            if (chat != null &&
                    chat.getStatus() != 7 &&
                    chat.getStatus() != 6 &&
                    chat.getStatus() != 4 &&
                    chat.getStatus()  != 3 &&
                    chat.getVisitorId() != null) {

                Typeface typeface = UiUtils.getTypeface();
                TypefaceSpan spanString = new TypefaceSpan(typeface);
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
                actionBar.t(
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
            ChatUtils.hideKeyboard(views.getMessageInput());
            Intent intent = new Intent(getContext(), ViewBotCardImageActivity.class);
            intent.putExtra("IMAGEDNAME", ImageLoader.getInstance().getFile(
                    ChatUtils.normalizeName(message.getDisplayName())).toString());
            intent.putExtra("IMAGETIME", message.getTime());
            intent.putExtra("IMAGEID", message.getMessageId());
            // Each card image is a Hashtable with "image" and "id" entries, and pos selects one.
            // Missing values become non-null strings; a bad pos ends in the catch.
            intent.putExtra("IMAGEURI",
                    ChatUtils.toNonNullString(((Hashtable) message.getMeta()
                            .getCard().getImages().get(pos)).get("image")));
            intent.putExtra("position", pos);
            intent.putExtra("id",
                    ChatUtils.toNonNullString(((Hashtable) message.getMeta()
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
        // handler2 posts to the main thread.
        handler2 = new Handler(Looper.getMainLooper());
        RelativeLayout inputLayout = view.findViewById(ViewIds.input_layout);
        return view;
    }

    @Override
    public void onChatSelected(ChatOption option, String chatId) {
        // When offline only a toast is shown and nothing is sent.
        if (UiUtils.isConnected()) {
            chat = ChatUtils.getChat(chatId);
            if (chat == null) chat = ChatUtils.getChat("temp_chid");
            if (chat == null) chat = ChatUtils.getChat("trigger_temp_chid");
            SendMessageThread thread = new SendMessageThread(
                    chat, ChatUtils.getDeviceId(), option.getValue(), null);
            thread.setListener(this);
            thread.start();
            updateViews();
        } else {
            Toast.makeText(getContext(), StringRes.not_connected, 0).show();
        }
    }

    @Override
    public void x1() {
        super.x1();
        DownloadManager.getInstance().clear();
    }

    @Override
    public void showChatDetails() {
        Fragment fragment = new ChatDetailsFragment();
        Bundle bundle = new Bundle();
        // chat must already be set here.
        bundle.putString("chid", chat.getChatId());
        fragment.C2(bundle);
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager()
                    .p()
                    .q(ViewIds.fragment_container, fragment, ChatDetailsFragment.class.getName())
                    .i();
        }
    }

    private boolean isInputEmpty() {
        // Input made only of whitespace counts as empty. Before the views exist the result is
        // false.
        return views != null &&
                views.getMessageInput().getText().toString().trim().length() == 0;
    }

    private static void releaseSession() {
        ChatSdk.getInstance().release();
    }

    private void openChatWithId(String chid) {
        sendCardMessage(chid, null);
    }

    private boolean isEnabled() {
        return isSendEnabled();
    }

    private void refreshInBackground(boolean tap) {
        // Every text change refreshes the send button on the shared executor, off the calling
        // thread.
        ChatUtils.getExecutor().submit(() -> refreshSendButton(tap));
    }

    private boolean isNetworkAvailable() {
        return ChatUtils.isNetworkAvailable();
    }

    private boolean canSendInput() {
        return isNetworkAvailable() && isInputEmpty() && ChatUtils.isAudioMessageEnabled();
    }

    @Override
    public void O1(Bundle savedInstanceState) {
        super.O1(savedInstanceState);
    }

    @Override
    public void onStatusChanged() {}

    @Override
    public void hideProgress() {
        views.getProgressView().setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        refreshInBackground(false);
    }

    @Override
    public void onMessageLongClick(ChatMessage message, int position) {
        showMessageOptions(message);
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

    public int getElapsedSeconds() {
        // A tick is 100 ms and integer division truncates, so 25 ticks give 2 seconds.
        return elapsedTicks / 10;
    }

    // ── Inner handler classes ─────────────────────────────────────────────────

    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            updateInputState();
        }
    }

    private class TimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (elapsedTicks <= maxTicks && isLoading) {
                // The elapsed time is a duration, so it is formatted in UTC to keep any zone
                // offset out of it. 65,000 ms shows as "1:05.00".
                TimeZone utc = TimeZone.getTimeZone("UTC");
                SimpleDateFormat df = new SimpleDateFormat(
                        "m:ss.SS", Locale.getDefault());
                df.setTimeZone(utc);
                String time = df.format(new Date(
                        System.currentTimeMillis() - recordStartTime));
                views.getTimerView().setText(time);
                elapsedTicks++;
                // The next tick is scheduled only while under the limit and while isLoading is
                // set.
                closeHandler.sendEmptyMessageDelayed(0, 100);
            }
            // Recording reached its limit: finish it as if the button were released.
            if (elapsedTicks >= maxTicks) {
                try {
                    MotionEvent up = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100,
                            MotionEvent.ACTION_UP, 0, 0, 0);
                    views.getRecordButton().dispatchTouchEvent(up);
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        }
    }

    private class DraftSaveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (chat == null) {
                // Polling goes on every 3 seconds even before a chat exists.
                sendEmptyMessageDelayed(0, 3000);
                return;
            }
            String draft = views.getMessageInput().getText().toString().trim();
            // A draft is sent only when its trimmed text differs, ignoring case, from the last one
            // sent. Clearing the input sends an empty draft once.
            if (!draftText.equalsIgnoreCase(draft)) {
                new DraftSender(
                        chat.getVisitorId(), draft,
                        ChatUtils.getSessionId(),
                        chat.getChatId()).send();
                draftText = draft;
            }
            sendEmptyMessageDelayed(0, 3000);
        }
    }
}
