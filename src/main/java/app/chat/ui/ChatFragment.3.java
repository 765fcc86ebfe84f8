package app.chat.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Objects;

import app.chat.adapter.ChatOptionAdapter;
import app.chat.adapter.MessageAdapter;
import chat.api.ConnectionManager;
import chat.api.SendMessageThread;
import broadcast.BroadcastHelper;
import common.TimeUtils;
import common.UiUtils;
import errors.ConversationId;
import holder.ChatViewHolder;
import holder.ChatViewHolder2;
import holder.PlayerHelper;
import listeners.AttachmentListener;
import listeners.CardListener;
import listeners.ChatActionListener;
import listeners.ChatCallback;
import listeners.ChatEventListener;
import listeners.MessageActionListener;
import model.Attachment;
import model.Chat;
import model.ChatMessage;
import model.ChatMessageBuilder;
import model.ChatOption;
import sdk.ChatSdk;
import sdk.ColorRes;
import sdk.LayoutRes;
import sdk.StringRes;
import sdk.ViewIds;
import app.articles.ArticleCache;
import app.articles.AudioRecorder;
import app.articles.ChatStatusUtils;
import app.articles.ChatUtils;
import app.articles.DialogUtils;
import app.articles.FileStorage;
import app.articles.ThemeUtils;
import app.articles.UploadTracker;

/**
 * Chat screen. It starts and resends messages, handles closed and invalid conversations, and runs
 * voice recording and countdown timers.
 */
public class ChatFragment extends BaseChatFragment implements View.OnClickListener, TextWatcher, MessageActionListener, AttachmentListener, View.OnTouchListener, CardListener, ChatEventListener, ChatActionListener, ChatCallback
{
    private LinearLayoutManager layoutManager;
    private MessageAdapter messageAdapter;
    private Chat chat;
    private androidx.appcompat.app.a_2 actionBar;
    private ChatViewHolder2 countdownTimer;
    private PlayerHelper waitTimer;
    private AudioRecorder audioRecorder;

    private TimerHandler closeHandler;
    private ChatViewHolder views;

    /**
     * Holds the file of the most recent voice recording.
     */
    private Uri attachmentUri = null;
    private boolean isRecording = false;
    private long recordStartTime = 0;
    private int elapsedTicks = 0;
    private boolean isLoading = false;
    /**
     * Starts true and turns false once the user reopens an ended chat.
     */
    private boolean autoScroll = true;

    /**
     * Shows a dialog with the given message and button text.
     */
    private void showDialog(final String message, final String okButtonText, final DialogInterface.OnClickListener okClickListener, DialogInterface.OnDismissListener dismissListener) {
        // This themed context is used only for colour lookups, so the colours follow the dialog
        // theme.
        final Context mydContext = new ContextThemeWrapper(getContext(), DialogUtils.getThemeResId());
        final AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        View dialogFragmentView = getLayoutInflater().inflate(LayoutRes.message_dialog, null);
        builder.setView(dialogFragmentView);
        TextView textView = dialogFragmentView.findViewById(ViewIds.dialog_message_text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setTypeface(UiUtils.getRegularFont());
        textView.setText(message);
        textView.setTextColor(ThemeUtils.getColor(mydContext, ColorRes.dialog_text));
        builder.l(okButtonText, okClickListener);
        final AlertDialog dialog = builder.create();
        // Dialog buttons can only be read once the dialog is shown, so their colours are set here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getColor(mydContext, ColorRes.accent));
                Button positive =  dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positive.setTextColor(ThemeUtils.getColor(mydContext, ColorRes.accent));
                positive.setAllCaps(false);
            }
        });
        // This also runs after a button click closes the dialog, so a click listener and the
        // dismiss listener can both run for one tap.
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Starts a chat using the provided chat object or initializes a temp chat.
     */
    private void startChat(Chat chat, String initialMessage, Hashtable customPayload) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        // Falls back to the "temp_chid" chat, then the "trigger_temp_chid" chat. If neither
        // exists, chat stays null and nothing else happens.
        this.chat = (chat != null) ? chat : ChatUtils.getChat("temp_chid");
        if (this.chat == null) {
            this.chat = ChatUtils.getChat("trigger_temp_chid");
        }
        if (this.chat != null) {
            this.chat.setQuestion(initialMessage);
            // When local saving is disabled, syncChat is skipped in every branch that checks this
            // flag. The status 5 branch and the deletes still write to the database either way.
            boolean chatPresent=ChatUtils.isLocalSaveDisabled();
            if(!chatPresent)
            ChatDatabase.INSTANCE.syncChat(contentResolver, this.chat);
            ArrayList<ChatOption> qOptions = ChatStatusUtils.getOptions((((this.chat.getStatus() == 6) || (this.chat.getStatus() == 5)) ? true : false), null);
            // A chat that already has a department is sent straight away, with no picker.
            if (this.chat.getDepartmentId() != null && this.chat.getDepartmentId().length() > 0) {
                ChatOption chatOption = ChatStatusUtils.getOption(this.chat.getDepartmentId());
                sendMessage(this.chat, this.chat.getQuestion(), ChatUtils.getChatSource(), false, chatOption.isAvailable(), customPayload);
            } else if (qOptions.size() == 1) {
                this.chat.setDepartmentId(qOptions.get(0).getId());
                this.chat.setDepartmentName(qOptions.get(0).getName());
                if(!chatPresent)
                ChatDatabase.INSTANCE.syncChat(getActivity().getContentResolver(), this.chat);
                ChatOption chatOption = ChatStatusUtils.getOption(qOptions.get(0).getId());
                sendMessage(this.chat, this.chat.getQuestion(), ChatUtils.getChatSource(), false, chatOption.isAvailable(), customPayload);
            } else if(qOptions.size() > 1){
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
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        ChatOption qo = (ChatOption) optionsList.getItemAtPosition(arg2);
                        ChatFragment.this.chat.setDepartmentId(qo.getId());
                        ChatFragment.this.chat.setDepartmentName(qo.getName());
                        if (!chatPresent)
                            ChatDatabase.INSTANCE.syncChat(getActivity().getContentResolver(), ChatFragment.this.chat);
                        sendMessage(ChatFragment.this.chat, ChatFragment.this.chat.getQuestion(), ChatUtils.getChatSource(), false, qo.isAvailable(), customPayload);
                        opdialog.dismiss();
                    }
                });
                // Cancelling the picker without a choice has two outcomes. For status 6 it only
                // clears the question. Otherwise it puts the question back into the input, deletes
                // the chat row and sets chat to null, so the next send starts from scratch.
                opdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
                if(this.chat.getStatus() == 5){
                    this.chat.setQuestion("");
                    this.chat.setStatus(6);
                    ChatDatabase database = ChatDatabase.INSTANCE;
                    database.syncChat(getActivity().getContentResolver(), this.chat);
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
        // Only status reports for the chat on screen are handled; ids of other chats are ignored.
        // Objects.equals also accepts a null id.
        if (chat != null && Objects.equals(chat.getChatId(), newChatId)) {
            if (status == ConversationId.INVALID_CONVERSATION_ID.code) {
                // The conversation is cleared on the calling thread before any UI work. It uses
                // the application's content resolver, which does not depend on the fragment being
                // attached.
                ChatDatabase.INSTANCE.clearConversation(ChatSdk.getInstance().getApplication().getContentResolver(), ChatUtils.getVisitorKey(chat.getVisitorId()), newChatId, true, false);
            }
            // runOnUiThread runs at once on the main thread and posts otherwise, so this callback
            // may arrive from any thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = "";
                    String message = "";
                    // Only the invalid-id status sets a title and message. Any other status leaves
                    // both empty, so no dialog is shown and the chat status is unchanged.
                    if (status == ConversationId.INVALID_CONVERSATION_ID.code) {
                        title = getString(StringRes.conversation_closed_text);
                        message = getString(StringRes.conversation_closed_button);
                        chat.setStatus(4);
                    }
                    if (!title.isEmpty() && !message.isEmpty()) {
                        if (getView() != null) {
                            ChatUtils.hideKeyboard(getView());
                        }
                        // The title fills the dialog body and message fills the button label,
                        // following showDialog's parameter order. Both listeners finish the
                        // activity.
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
        // The timestamp serves as client time, server time and message id. For example, 1234 gives
        // the id "1234", so two messages built in the same millisecond share an id.
        return new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1,
                ChatUtils.getSenderId(), timestamp, timestamp, DbContract.MessageStatus.NOTSENT.getValue()).setMessage(chat.getQuestion())
                .setSenderName(ChatUtils.getVisitorName())
                .setMessageId(String.valueOf(timestamp))
                .build();
    }

    private void showSessionEndedDialog() {
        final String message = getString(StringRes.session_ended_message);
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.g(message);
        builder.setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The activity may already be gone when the button is tapped.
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
        // The message view exists only after show(), so its font is set afterwards and only if the
        // view was found.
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

        // The theme name is compared with "DARK" ignoring case. Only the resend and copy icons are
        // tinted; delete is always red.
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

        // Types 1 and 2 can be copied, and their resend goes through sendFromSheet. Other types
        // resend their attachment below.
        if (message.getMessageType() == 1 || message.getMessageType() == 2) {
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
                    if (UiUtils.isNetworkAvailable()) {
                        Attachment mAttachment = message.getAttachment();
                        // A resend is allowed when the earlier attempt failed or when no upload is
                        // tracked for this file id. Any tracked entry is removed first, so
                        // startUpload begins fresh.
                        if (message.getStatus() == DbContract.MessageStatus.FAILURE.getValue() || !UploadTracker.getInstance().isUploading(mAttachment.getFileId())) {
                            UploadTracker.getInstance().removeUpload(mAttachment.getFileId());
                            // A status 4 chat is skipped without notice, but the sheet still
                            // closes.
                            if (chat != null && chat.getStatus() != 4) {
                                long time = TimeUtils.getCurrentTime();
                                message.setStatus(DbContract.MessageStatus.SENDING.getValue());
                                message.setTime(time);
                                try {
                                    FileStorage fileStorage = FileStorage.INSTANCE;
                                    File f = fileStorage.getFile(fileStorage.buildFileName(mAttachment.getFileName(), message.getTime()));
                                    File renamed = new File(f.getParent(), fileStorage.buildFileName(mAttachment.getFileName(), time));
                                    f.renameTo(renamed);
                                    // The stored path points at the file named with the new send
                                    // time, the same name buildFileName gives for that time.
                                    mAttachment.setFilePath(renamed.getAbsolutePath());
                                    message.setAttachment(mAttachment);
                                    ChatDatabase.INSTANCE.updateMessage(v.getContext().getContentResolver(), message);
                                    // File names starting with "log_" pass true as the last
                                    // argument.
                                    UploadTracker.getInstance().startUpload(chat, mAttachment.getFileId(), message, mAttachment.getFileName().startsWith("log_"));
                                    // The same refresh broadcast, carrying the chat id, is sent
                                    // after a delete.
                                    Intent refreshIntent = new Intent("receivelivechat");
                                    refreshIntent.putExtra("message", "refreshchat");
                                    refreshIntent.putExtra("chid", message.getChatId());
                                    BroadcastHelper.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(refreshIntent);
                                    layoutManager.y1(0);
                                } catch (Exception e) {
                                    ChatUtils.logException(e);
                                }
                            }
                        }
                    } else {
                        Toast.makeText(resendLayout.getContext(), StringRes.no_network, Toast.LENGTH_SHORT).show();
                    }
                    // The sheet closes in every case, including when offline.
                    sheet.dismiss();
                }
            });
        }
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ContentResolver cr = ChatSdk.getInstance().getApplication().getContentResolver();

                // Only the local row with this message id is deleted.
                ChatDatabase.INSTANCE.delete(cr, DbContract.MessagesTable.CONTENT_URI, "MSGID =? ", new String[]{message.getMessageId()});

                Intent refreshIntent = new Intent("receivelivechat");
                refreshIntent.putExtra("message", "refreshchat");
                refreshIntent.putExtra("chid", chat.getChatId());
                BroadcastHelper.getInstance(ChatSdk.getInstance().getApplication()).sendBroadcast(refreshIntent);

                sheet.dismiss();
            }
        });
        sheet.setContentView(dialogFragmentView);
        sheet.show();
    }

    //Applies the selected option to the chat and sends it
    private void startConversation(ChatOption option) {
        // When offline, only a toast is shown and the chat is left unchanged.
        if(UiUtils.isNetworkAvailable()) {
            if(views != null && views.getInputField() != null)
            ChatUtils.hideKeyboard(views.getInputField());
            chat.setDepartmentId(option.getId());
            chat.setDepartmentName(option.getName());
            if (getActivity() != null) {
                ChatDatabase.INSTANCE.syncChat(getActivity().getContentResolver(), chat);
            }
            ContentResolver contentResolver = getActivity().getContentResolver();
                // The pending message is saved before the thread starts so it shows at once. Its
                // row id goes to the thread as a string.
                long messageId = insertPendingMessage(option.getName(), contentResolver);
            updateViews();
            SendMessageThread thread = new SendMessageThread(chat, ChatUtils.getSessionId(), option.getName(), messageId + "");
            thread.setListener(this);
            thread.start();
        }
        else {
            Toast.makeText(getContext(), StringRes.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateStatusText() {
        boolean visibility;
        // With hideStatusOnEnd, status 4 joins statuses 2 and 7 in hiding the status line. With no
        // chat, the line shows whenever it is not hidden and ArticleCache is enabled.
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
        recordStartTime = System.currentTimeMillis();
        elapsedTicks = 0;
        isLoading = true;
        views.getTimerView().setText("");
        // Message 0 starts the tick loop in closeHandler. stopRecordTimer removes the same message
        // code.
        closeHandler.sendEmptyMessage(0);
    }

    // Shows or hides the input, reopen and branding views for the current chat state
    private void updateInputState() {
        if (chat != null && (chat.getStatus() == 4 || chat.getStatus() == 3)) {
            // autoScroll becomes false once reopen is tapped. After that, a status 3 or 4 chat no
            // longer hides the input or shows the reopen button.
            if (autoScroll) {
                views.getInputLayout().setVisibility(View.GONE);
                views.getVoiceLayout().setVisibility(View.GONE);
                // The text listener is removed so an ended chat stops reacting to typing. It is
                // added again on reopen or when input is enabled.
                views.getInputField().removeTextChangedListener(this);
                ChatUtils.hideKeyboard(views.getInputLayout());
            }
            if (ChatUtils.isReopenAllowed() && !ChatUtils.isReopenBlocked() && autoScroll) {
                views.getReopenLayout().setVisibility(View.VISIBLE);
                views.getReopenButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        autoScroll = false;
                        // A reconnect is started only when the connection is not already
                        // CONNECTED.
                        if (ConnectionManager.getStatus() != ConnectionManager.Status.CONNECTED) {
                            TimeUtils.reconnect();
                        }
                        views.getReopenLayout().setVisibility(View.GONE);
                        actionBar.G(StringRes.reopen_title);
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
            // While recording, the voice layout stays as it is.
            if (!isRecording) {
                views.getInputLayout().setVisibility(View.VISIBLE);
                views.getVoiceLayout().setVisibility(View.GONE);
                views.getSendLayout().setVisibility(View.VISIBLE);
            }
            // The last message decides the hint. An input-disabled message wins over one whose
            // meta status is "pending", compared ignoring case.
            if (isInputBlocked()) {
                ChatUtils.hideKeyboard(views.getInputLayout());
                views.getSendLayout().setAlpha(0.38F);
                views.getInputField().removeTextChangedListener(this);
                views.getInputField().setEnabled(false);
                refreshInBackground(true);
                ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
                if (lastMessage != null) {
                    if (lastMessage.isInputDisabled()) {
                        clearInputActions();
                        views.getInputField().setText("");
                        views.getInputField().setHint(StringRes.input_disabled_hint);
                    } else if (lastMessage.getMeta() != null && "pending".equalsIgnoreCase(lastMessage.getMeta().getStatus())) {
                        clearInputActions();
                        views.getInputField().setText("");
                        views.getInputField().setHint(StringRes.pending_hint);
                    }
                }
            } else {
                views.getSendLayout().setAlpha(1.0F);
                views.getInputField().setEnabled(true);
                views.getInputField().addTextChangedListener(this);
                // A saved draft is restored only for a chat that is not in status 4 and only when
                // the draft is non-empty.
                if (chat != null && chat.getStatus() != 4 && chat.getDraft() != null && chat.getDraft().length() > 0) {
                    setInputText(views.getInputField(), chat.getDraft());
                }
                views.getInputField().setHint(StringRes.input_hint);
                refreshInBackground(false);
            }
            updateSendButtonState();
        }
        // Branding shows for a chat not in status 3 or 4, or when there is no chat, and both cases
        // link to the same address.
        if (chat != null && chat.getStatus() != 4 && chat.getStatus() != 3 && ChatUtils.isBrandingEnabled()) {
            views.getBrandingLayout().setVisibility(View.VISIBLE);
            views.getBrandingView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatUtils.openUrl("https://chat-sdk.example/");
                }
            });
            if (views.getMessageList() != null) {
                views.getMessageList().l1(0);
            }
        } else if (chat == null && ChatUtils.isBrandingEnabled()) {
            views.getBrandingLayout().setVisibility(View.VISIBLE);
            views.getBrandingView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatUtils.openUrl("https://chat-sdk.example/");
                }
            });
            if (views.getMessageList() != null) {
                views.getMessageList().l1(0);
            }
        } else {
            views.getBrandingLayout().setVisibility(View.GONE);
        }
    }

    private void startVoiceRecording() {
        isRecording = true;
        startRecordTimer();
        long time = TimeUtils.getCurrentTime();
        String fileName = time + ".mp3";
        if(chat != null && chat.getAttender() != null) {
            // Once an attender is assigned, the name carries the local time in 12-hour form with
            // an am/pm marker. For example, 3:05:09 PM gives "03_05_09PM.mp3" after the date.
            // Otherwise the name is the millisecond time plus ".mp3", such as "1234.mp3".
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'.mp3'");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            fileName = "Voice_message-" + format.format(cal.getTime());
        }
        FileStorage fileStorage = FileStorage.INSTANCE;
        File file = new File(fileStorage.directories.getVoiceDirectory(), fileName);
        // The file is created up front. A creation failure is only logged, and the recorder is
        // still pointed at this path.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                ChatUtils.logException(e);
            }
        }
        // attachmentUri is set before recording starts, so it names the newest recording even if
        // the recorder fails later.
        attachmentUri = Uri.fromFile(file);
        audioRecorder = AudioRecorder.create(views.getRecordView(), getActivity());
        // The output file is set first, then prepare, then start.
        audioRecorder.setOutputFile(file.getAbsolutePath());
        audioRecorder.prepare();
        audioRecorder.setRecording(true);
        audioRecorder.start();
    }

    private void refreshChatUi() {
        // With no chat, the screen is marked open under "temp_chid". The input state is updated
        // before the views and send button.
        UiUtils.setChatOpen(true, chat != null ? chat.getChatId() : "temp_chid");
        updateInputState();
        updateViews();
        updateSendButtonState();
        updateTitle();
        updateStatusText();
    }

    private void stopRecordTimer() {
        // A recordStartTime of 0 means no recording is being timed.
        recordStartTime = 0;
        isLoading = false;
        closeHandler.removeMessages(0);
    }

    private void startCountdown(long timestampSeconds, int triggerId) {
        // Runs only while time remains, and any earlier timer is cancelled so one countdown runs
        // at a time. The seconds are turned into milliseconds with a one-second tick; 90 seconds
        // gives 90000 ms and 90 ticks.
        if (ChatUtils.getRemainingSeconds(timestampSeconds, triggerId) > 0) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            countdownTimer = new ChatViewHolder2(ChatUtils.getRemainingSeconds(timestampSeconds, triggerId) * 1000, 1000);
            countdownTimer.setListener(this);
            countdownTimer.start();
        }
    }

    private void stopVoiceRecording() {
        // The timer stops first. The recorder is then stopped, released and set to null, so a
        // second call does not touch it. attachmentUri is kept.
        stopRecordTimer();
        isRecording = false;
        if (audioRecorder != null) {
            audioRecorder.stop();
            audioRecorder.release();
            audioRecorder = null;
        }
    }
}
