package app.chat.ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.zoho.livechat.android.ViewChatImagesActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;

import app.chat.adapter.OptionsAdapter;
import chat.api.ConnectionManager;
import app.chat.holder.ChatViewHolder;
import app.chat.holder.ChatViewHolder2;
import app.chat.listener.AttachmentListener;
import app.chat.listener.CardListener;
import app.chat.listener.ChatActionListener;
import app.chat.listener.ChatCallback;
import app.chat.listener.ChatEventListener;
import app.chat.listener.MessageActionListener;
import app.chat.model.Agent;
import app.chat.model.Attachment;
import app.chat.model.Chat;
import app.chat.model.ChatMessage;
import app.chat.model.ChatMessageBuilder;
import app.chat.model.FormField;
import app.chat.model.MenuItem2;
import app.chat.picker.PickerState;
import app.chat.res.ChatSdk;
import app.chat.res.ColorRes;
import app.chat.res.DrawableRes;
import app.chat.res.StringRes;
import app.articles.ArticleCache;
import app.articles.ChatUtils;
import app.articles.DialogUtils;
import app.articles.FileStorage;
import app.articles.PermissionUtils;
import app.articles.ThemeUtils;
import app.articles.UploadTracker;
import app.image.ImageLoader;
import app.utils.TimeUtils;
import app.utils.UiUtils;
import app.visitor.DeleteTask;
import app.visitor.SyncTask;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

/**
 * Chat screen: sends text, camera and file attachments, handles permission and picker results, and
 * shows wait countdowns and the end-chat dialog.
 */
public class ChatFragment extends BaseChatFragment implements View.OnClickListener,
        TextWatcher,MessageActionListener,ChatCallback,View.OnTouchListener,AttachmentListener,CardListener,ChatEventListener,ChatActionListener{

    private Chat chat;
    private ActionBar actionBar;
    public Handler handler;
    private Handler statusHandler;
    private ChatViewHolder2 countdownTimer = null;
    private String chatId;
    private String conversationId;
    private ChatViewHolder views;
    private String draftText = "";
    private Uri attachmentUri = null;
    private boolean isLoading = false;
    private AlertDialog dialog = null;
    private String errorMessage = null;
    private boolean autoScroll=true;

    public void sendImageFile(File imgFile, String fileName, String mimeType, long size) {
        try {
            // The limit is 50,000,000 bytes (decimal 50 MB). Larger files only get a toast and are
            // not renamed.
            if (size <= 50000000L) {
                long timestamp = TimeUtils.now();
                FileStorage fileStorage = FileStorage.INSTANCE;
                // The file is moved under a name derived from the send timestamp. The same
                // timestamp also becomes the message id below, so two sends in the same
                // millisecond would collide.
                File randomFile = fileStorage.getStorageFile(fileStorage.timestampedName(fileName, timestamp));
                imgFile.renameTo(randomFile);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                // With inJustDecodeBounds only the dimensions are read into opts.outWidth and
                // opts.outHeight. No pixel memory is allocated and decodeFile returns null.
                opts.inJustDecodeBounds = true;
                opts.inInputShareable = false;
                opts.inPurgeable = true;
                opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
                opts.inDither = true;
                BitmapFactory.decodeFile(randomFile.getAbsolutePath(), opts);

                Hashtable<String, String> extra = fileStorage.getImageMetadata(opts.outWidth, opts.outHeight);
                Attachment attachment = new Attachment(mimeType, null, extra, size, fileName, randomFile.getAbsolutePath(), timestamp);

                ContentResolver contentResolver = ChatSdk.getInstance().getApplication().getContentResolver();
                // With no chat, or in status 7 or 6, the text message opens or continues the
                // conversation first. The attachment is queued as pending and not uploaded here.
                if (chat == null) {
                    sendFirstMessage(T0(StringRes.attachment_message));
                    TimeUtils.addPendingAttachment(attachment);
                    updateViews();
                } else if (chat.getStatus() == 7) {
                    sendProactiveMessage(T0(StringRes.attachment_message));
                    TimeUtils.addPendingAttachment(attachment);
                    updateViews();
                    updateInputState();
                } else if (chat.getStatus() == 6) {
                    sendMessage2(T0(StringRes.attachment_message));
                    TimeUtils.addPendingAttachment(attachment);
                    updateViews();
                } else {
                    // Otherwise the message row is stored with SENDING status before the upload
                    // starts, so the list already shows it while the upload runs.
                    ChatMessage chatMessage = new ChatMessageBuilder(chat.getConversationId(),
                            chat.getChatId(),
                            3,
                            ChatUtils.getSenderName(),
                            timestamp,
                            timestamp,
                            DbContract.MessageStatus.SENDING.getValue()

                    ).setSenderEmail(ChatUtils.getSenderEmail())
                            .setId(""+timestamp)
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
            ChatUtils.logError(e);
        }
    }

    public void sendPendingCameraImage() {
        try {
            // The picker flag is cleared before sending and the pending file only afterwards.
            // sendImageFile catches its own exceptions, so the file is cleared even when the send
            // fails.
            if (PickerState.active && PickerState.pendingFile != null) {
                PickerState.active = false;
                String fileName = PickerState.pendingFile.getName();
                File imgFile = FileStorage.INSTANCE.getPendingFile(PickerState.pendingFile, fileName);
                // Camera captures are always sent as "image/jpg", whatever the file holds.
                String mimeType = "image/jpg";
                sendImageFile(imgFile, fileName, mimeType, PickerState.pendingFile.length());
                PickerState.pendingFile = null;
            }
        } catch (Exception e) {
            ChatUtils.logError(e);
        }
    }


    public void showEndChatDialog() {

        String fullmsg = T0(StringRes.end_chat_confirmation);

        int hyp = ThemeUtils.getColor(getContext(), android.R.attr.textColorPrimary);
        ForegroundColorSpan fcsp = new ForegroundColorSpan(hyp);
        SpannableStringBuilder ssb = new SpannableStringBuilder(fullmsg);
        // Colors the whole confirmation text with the theme's primary text color.
        ssb.setSpan(fcsp, 0, fullmsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.g(ssb);
        builder.setPositiveButton(StringRes.end_chat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                // While offline the dialog stays open with a toast. It is dismissed only after the
                // end request has been submitted.
                if (UiUtils.isOnline()) {
                    if (chat != null) {
                        if (PickerState.active) {
                            ChatSdk.getInstance().stopPicker();
                        }
                        // The end request runs on the connection executor, off the UI thread. It
                        // reads chat when it runs, not when the button was pressed.
                        ConnectionManager.getInstance().getExecutor().submit(new Runnable() {
                            @Override
                            public void run() {
                                // A chat in status 2 is deleted. Any other status is synced with
                                // false, while endChat() passes true.
                                if (chat.getStatus() == 2) {

                                    DeleteTask deleteTask = new DeleteTask();
                                    deleteTask.execute(chat.getRequestId());
                                } else {
                                    new SyncTask(chat.getRequestId(), false).execute();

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
                Button negButton = alertDialog.i(AlertDialog.BUTTON_NEGATIVE);
                negButton.setTextColor(ThemeUtils.getColor(getContext(), ColorRes.dialog_button_color));

                Button posButton = alertDialog.i(AlertDialog.BUTTON_POSITIVE);
                posButton.setTextColor(ThemeUtils.getColor(getContext(), ColorRes.dialog_button_color));

                alertDialog.i(-2).setTypeface(UiUtils.getSystemTypeface());
                alertDialog.i(-1).setTypeface(UiUtils.getSystemTypeface());

            }
        });


        // The dialog's message view exists only once the dialog is shown, so its typeface is set
        // after show(). The null check covers a layout without that view.
        alertDialog.show();
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        Typeface face = UiUtils.getSystemTypeface();
        if (textView != null) {
            textView.setTypeface(face);
        }


    }


    @Override
    public void formatElapsed(long elapsedTime) {


        NumberFormat formatter = new DecimalFormat("00");

        // Hours wrap at 24 and zero parts are left out. 3,725,000 ms (1 h 2 min 5 s) gives
        // "01:02", because seconds are only shown when hours is zero. 65,000 ms gives "01:05", and
        // 3,605,000 ms gives "01".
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


    }

    public String queryMimeType(Uri result) {
        String mime = "";

        // For file: URIs the last path segment is returned as is. No resolver lookup is made.
        if (result.getScheme().equalsIgnoreCase("file")) {
            mime = result.getLastPathSegment();
        } else if (result.getScheme().equalsIgnoreCase("content")) {

            Cursor returnCursor = null;
            try {
                String[] projection = {MediaStore.Video.Media.MIME_TYPE};

                // Reads the MIME_TYPE column of the content URI. Any failure, such as an empty
                // cursor, is logged and leaves the result as "".
                returnCursor = getActivity().getContentResolver().query(
                        result, projection, null, null, null);

                int column_index = returnCursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
                returnCursor.moveToFirst();
                String mime_type = returnCursor.getString(column_index);
                mime = mime_type;

            } catch (Exception e) {

                ChatUtils.logError(e);
            } finally {
                // The cursor is closed on both the success and failure paths.
                if (returnCursor != null)
                    returnCursor.close();
            }

        }
        return mime;

    }


    public String getMimeType(Uri result) {
        String type;
        // The extension is taken from the URI text and lowercased for lookup, so "photo.JPG" maps
        // through "jpg". Content URIs without an extension give no match and fall back to the
        // resolver query.
        String extension = MimeTypeMap.getFileExtensionFromUrl(result
                .toString());
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        type = mime.getMimeTypeFromExtension(extension.toLowerCase());


        if (type == null) {

            type = queryMimeType(result);

        }
        return type;

    }

    @Override
    public void endChat() {
        new SyncTask(chat.getRequestId(), true).execute();
    }

    @Override
    public void openImageViewer(ChatMessage chatMessage) {
        try {
            ChatUtils.hideKeyboard(views.getMessageInput());

            Intent intent = new Intent(this.getContext(), ViewChatImagesActivity.class);
            intent.putExtra("chid", chat.getChatId());
            intent.putExtra("IMAGEID", chatMessage.getMessageId());
            // A sender starting with "$" is treated as the local user and labelled with the self
            // sender name.
            if (chatMessage.getSender().startsWith("$") && this.getContext() != null) {
                intent.putExtra("IMAGEDNAME", this.getContext().getResources().getString(StringRes.self_sender_name));
            } else {
                intent.putExtra("IMAGEDNAME", ImageLoader.getInstance().get(ChatUtils.getImageKey(chatMessage.getDisplayName())).toString());
            }

            intent.putExtra("IMAGEFNAME", chatMessage.getAttachment().getFileName());
            intent.putExtra("IMAGETIME", chatMessage.getTime());

            O2(intent);

        } catch (Exception e) {
            ChatUtils.logError(e);
        }
    }

    @Override
    public void m1(Bundle savedInstanceState) {
        super.m1(savedInstanceState);
        E2(true);
        try {
            String language = ChatUtils.getLanguage();
            if (language != null && language.trim().length() > 0) {
                Locale locale;
                // A tag such as "zh_TW" passed to Locale(String) would be taken as one language
                // code, so it is split into language and country by hand.
                if (language.equalsIgnoreCase("zh_TW") || language.equalsIgnoreCase("zh_tw")) {
                    locale = new Locale("zh", "TW");
                } else if (language.equalsIgnoreCase("id")) {
                    // Indonesian uses the legacy code "in", the form Java's Locale has long used
                    // for it.
                    locale = new Locale("in");
                } else {
                    locale = new Locale(language);
                }
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                M0().updateConfiguration(config, null);
            }

        } catch (Exception e) {
            ChatUtils.logError(e);
        }

        if (getActivity() != null) {
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
        if (actionBar != null) {
            if (getContext() != null) {
                actionBar.t(new ColorDrawable(ThemeUtils.getColor(getContext(), ColorRes.toolbar_background)));
            }
            actionBar.y(true);
            actionBar.B(true);
            actionBar.w(true);
            actionBar.F(null);
        }

        try {
            loadChatFromArguments();
        } catch (Exception e) {

            // If the chat cannot be loaded from the arguments, the screen is left instead of
            // showing a half-built chat.
            handleBackPressed();
        }


        if (chat != null) {
            ChatUtils.setChatTitle(chat.getTitle());
            ChatUtils.setCurrentChatId(chat.getChatId());
        } else {
            // With no chat yet, the placeholder id is registered as the current chat.
            ChatUtils.setCurrentChatId("temp_chid");
        }

    }

    @Override
    public void startWaitTimer() {
        views.getStatusView().setText(M0().getString(StringRes.waiting_status));
        // The wait start time is saved with the chat so later countdowns measure from this moment.
        chat.setWaitStartTime(TimeUtils.now());
        ContentResolver contentResolver = ChatSdk.getInstance().getApplication().getContentResolver();
        ChatDatabase.INSTANCE.updateChat(contentResolver, chat);

        // One-shot timer that fires after 2000 ms on the timer's own thread. UI work is therefore
        // posted to the activity, and skipped if the fragment is no longer attached.
        java.util.Timer timer = new java.util.Timer();

        java.util.TimerTask tt = new java.util.TimerTask() {
            @Override
            public void run() {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        refreshCountdown();
                    });
                }
            }

            private void refreshCountdown() {
                // The wait is based on queue position times the average wait. For example,
                // position 3 with an average of 20 passes 60 to computeWaitSeconds.
                startCountdown2(chat.getWaitStartTime(), ChatUtils.computeWaitSeconds(chat.getQueuePosition() * chat.getAverageWaitTime()));
            }
        };

        timer.schedule(tt, 2000);

    }


    @Override
    public void n1(int requestCode, int resultCode, Intent intent) {
        super.n1(requestCode, resultCode, intent);
        // Request 0 is the file chooser started from this class. The result is previewed, not sent
        // directly.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImageUri = intent.getData();
                String tail = getMimeType(selectedImageUri);
                String realPath = FileStorage.INSTANCE.getFileName(selectedImageUri);


                try {

                    // The stream may be null if opening failed. It is passed on unchecked.
                    InputStream s = openUriStream(selectedImageUri);
                    showFilePreview(realPath, tail, s, selectedImageUri);

                } catch (Exception e) {
                    ChatUtils.logError(e);
                }


            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {

                // Request 1 is the camera capture written to ArticleCache.cameraImageUri.
                if (ArticleCache.cameraImageUri != null) {
                    getActivity().getContentResolver().notifyChange(ArticleCache.cameraImageUri, null);
                    File file = null;
                    // From API 24 the captured file is found by name in app storage. Earlier
                    // versions use the URI path directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileStorage fileStorage = FileStorage.INSTANCE;
                        file = fileStorage.getStorageFile(fileStorage.getFileName(ArticleCache.cameraImageUri));
                    } else {
                        file = new File(ArticleCache.cameraImageUri.getPath());
                    }
                    // Lets the media scanner index the new photo. The completion callback is
                    // ignored.
                    MediaScannerConnection.scanFile(getContext(),
                            new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });


                    try {
                        String mimeType = getMimeType(ArticleCache.cameraImageUri);
                        long date = TimeUtils.now();
                        String fileName = file.getName();
                        FileStorage fileStorage = FileStorage.INSTANCE;
                        // A timestamped copy is sent and the captured file itself is kept.
                        File destFile = fileStorage.copyFile(file, fileStorage.timestampedName(fileName, date));


                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        opts.inInputShareable = false;
                        opts.inPurgeable = true;
                        opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
                        opts.inDither = true;
                        BitmapFactory.decodeFile(destFile.getAbsolutePath(), opts);
                        int imageHeight = opts.outHeight;
                        int imageWidth = opts.outWidth;


                        // Holds the size in bytes, not megabytes, and is checked against the same
                        // 50,000,000 byte limit.
                        long sizeInMb = destFile.length();
                        if (sizeInMb <= 50000000L) {

                            Hashtable<String, String> extra = fileStorage.getImageMetadata(imageWidth, imageHeight);
                            Attachment a = new Attachment(mimeType, null, extra, sizeInMb, fileName, destFile.getAbsolutePath(), date);

                            ContentResolver contentResolver = ChatSdk.getInstance().getApplication().getContentResolver();
                            if (chat == null) {
                                sendFirstMessage(T0(StringRes.attachment_message));
                                TimeUtils.addPendingAttachment(a);

                                updateViews();
                                updateInputState();
                            } else if (chat.getStatus() == 7) {
                                sendProactiveMessage(T0(StringRes.attachment_message));
                                TimeUtils.addPendingAttachment(a);

                                updateViews();
                                updateInputState();
                            } else if (chat.getStatus() == 6) {
                                sendMessage2(T0(StringRes.attachment_message));
                                TimeUtils.addPendingAttachment(a);

                                updateViews();
                                updateInputState();
                            } else {
                                ChatMessage chatMessage = new ChatMessageBuilder(chat.getConversationId(),
                                        chat.getChatId(),
                                        3,
                                        ChatUtils.getSenderName(),
                                        date,
                                        date,
                                        DbContract.MessageStatus.SENDING.getValue()

                                ).setSenderEmail(ChatUtils.getSenderEmail())
                                        .setId(""+date)
                                        .setAttachment(a)
                                        .build();
                                ChatDatabase.INSTANCE.insertMessage(contentResolver, chatMessage);

                                updateViews();
                                updateInputState();
                                UploadTracker.getInstance().startUpload(chat, destFile.getAbsolutePath(), chatMessage, false);
                            }

                        } else {
                            // An oversized copy is removed so it does not stay in storage.
                            destFile.delete();
                            Toast.makeText(ChatSdk.getInstance().getApplication(), StringRes.file_size_exceeded, Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        ChatUtils.logError(e);
                    }

                }
            }
        } else if (requestCode == 301) {
            // Requests 301 and 302 re-check the permission after the user returns. Runtime
            // permissions exist only from API 23, hence SDK > 22. This is also reached with a null
            // intent from the settings dialog's dismiss listener.
            if (Build.VERSION.SDK_INT > 22 && androidx.core.content.a_2.a(getActivity(), READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("*/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    startActivityForResult(Intent.createChooser(i, "Select a File to Upload"), 0);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }
            } else if (!N2(READ_EXTERNAL_STORAGE)) {
                PermissionUtils.markPermanentlyDenied(READ_EXTERNAL_STORAGE);
            }
        } else if (requestCode == 302) {
            if (Build.VERSION.SDK_INT > 22 && androidx.core.content.a_2.a(getActivity(), CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else if (!N2(CAMERA)) {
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
                    ChatUtils.logError(e);
                }
            }

            return is;
        } catch (Exception e) {
            ChatUtils.logError(e);
        }
        return is;

    }

    @Override
    public void onClick(View v) {

        if (v == views.getAttachButton()) {
            if (ChatUtils.isUploadAllowed()) {

                AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());

                final OptionsAdapter optionsAdapter = new OptionsAdapter();

                // The screenshot option is offered only when a camera exists and the picker is not
                // already running.
                if (ChatUtils.hasCamera() && !PickerState.active)
                    optionsAdapter.addItem(new MenuItem2(T0(StringRes.option_screenshot), DrawableRes.ic_screenshot));

                optionsAdapter.addItem(new MenuItem2(T0(StringRes.option_camera), DrawableRes.ic_camera));

                if (ChatUtils.canShareFiles()) {
                    optionsAdapter.addItem(new MenuItem2(T0(StringRes.option_file), DrawableRes.ic_file));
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
                        MenuItem2 selectedOption = optionsAdapter.getItem(position);

                        // Options are told apart by icon resource, so each option needs a distinct
                        // icon.
                        if (selectedOption.getIconRes() == DrawableRes.ic_screenshot) {
                            if (PickerState.active) {
                                ChatSdk.getInstance().stopPicker();
                            } else {
                                // Marks the picker active and closes the chat screen. A pending
                                // capture is later sent through sendPendingCameraImage().
                                PickerState.active = true;
                                if (getActivity() != null) {
                                    ChatUtils.logChatEvent("CHATVIEW_CLOSE", chat);
                                    getActivity().finish();
                                }
                            }
                        } else if (selectedOption.getIconRes() == DrawableRes.ic_camera) {
                            openCamera();
                        } else if (selectedOption.getIconRes() == DrawableRes.ic_file) {
                            if (Build.VERSION.SDK_INT > 22) {
                                if (androidx.core.content.a_2.a(getActivity(), READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("*/*");
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);


                                    try {
                                        startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // Once the permission is permanently denied, the settings
                                    // dialog is shown instead of a request. Its dismissal re-runs
                                    // the request-301 check to see whether access was granted.
                                    if (PermissionUtils.isPermanentlyDenied(READ_EXTERNAL_STORAGE)) {
                                        PermissionUtils.showSettingsDialog(getActivity(), 301, getActivity().getString(StringRes.storage_permission_rationale)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {

                                                n1(301, 0, null);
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
                        // The options dialog is closed after any choice, including one that only
                        // asked for permission.
                        dialog.dismiss();


                    }
                });

                dialog = builder.create();

                dialog.show();
            }


        } else if (v == views.getSendButton()) {
            String x = views.getMessageInput().getText().toString().trim();
            // Blank or whitespace-only input is ignored. The trimmed text is what gets sent.
            if (x.length() <= 0)
                return;

            Agent agent = ArticleCache.getAgent();
            FormField form = ArticleCache.getForm();

            // True when neither a form nor an agent is cached, or when either one is active.
            boolean isprepopulated = (form == null && agent == null) || (ChatUtils.isFormActive(form) || ChatUtils.isAgentActive(agent));

            // The consent or auth send path is used only when auth is required and nothing is
            // prepopulated.
            if (ChatUtils.isAuthRequired() && !isprepopulated) {

                if (ChatUtils.isConsentRequired()) {
                    showConsentDialog(x, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Consent is saved before the message is sent.
                            saveConsent();
                            sendMessage(x);
                        }
                    });
                } else {
                    sendMessage(x);
                }


            } else {
                sendChatMessage(x);

            }

        }


    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // While not connected, typing only triggers the disconnect handling.
        if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
            TimeUtils.handleDisconnected();
        } else {
            // Only a chat in status 2 triggers the update below. Fast typing with no chat, or in
            // any other status, does nothing here.
            if (chat == null || chat.getStatus() != 2) {
                return;
            }

            // The handler is poked only while the draft is empty. Message 0 is removed before it
            // is sent again, so at most one is ever queued.
            boolean z = draftText.equals("");
            Handler handlerForUpdate = handler;
            if (z && handlerForUpdate != null) {
                handlerForUpdate.removeMessages(0);
                handler.sendEmptyMessage(0);
            }

        }

    }

    @Override
    public void onTick (int waitTime){
        // The countdown is shown only for an existing chat with a nonzero wait duration.
        if (chat != null && chat.getWaitDuration() !=0){
            views.getWaitLayout().setVisibility(View.VISIBLE);
            String waitText = M0().getString(StringRes.wait_countdown);
            int beginSpan = waitText.indexOf("%1$s");
            // The span is placed using offsets in the raw template, so the template must contain
            // "%1$s" and nothing before it may change length when formatted. For "Wait %1$s sec"
            // and waitTime 45, the span covers offsets 5 to 7, which is exactly "45".
            int endSpan = beginSpan + String.valueOf(waitTime).length();
            SpannableString ss = new SpannableString(String.format(waitText, String.valueOf(waitTime)));
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#D6473F")), beginSpan, endSpan, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            views.getWaitTextView().setText(ss);
        }
    }

}
