/*
 * Shows a file attachment bubble whose controls depend on the message status. For sent or
 * delivered messages it compares the local file size with the attachment size: a complete file
 * gets an open action, and otherwise a button starts, follows or cancels a DownloadManager
 * download keyed by a URL built from the conversation and the attachment. For sending, in-progress
 * or failed messages it shows upload progress with a cancel action while UploadTracker reports the
 * upload pending. Otherwise it shows a retry action that resets the message to SENDING, saves it,
 * broadcasts a refresh and restarts the upload. Most state changes end by calling bind again, and
 * progress callbacks first check that the holder still shows the same message.
 */
package app.chat.audio;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.adapter.MessageAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import config.ServerConfig;
import listeners.DownloadListener;
import listeners.MessageActionListener;
import listeners.UploadProgressListener;
import models.Attachment;
import models.Chat;
import models.ChatMessage;
import sdk.ChatSdk;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.StringRes;
import sdk.ViewIds;
import ui.UiUtils;
import app.articles.ChatUtils;
import app.articles.DownloadManager;
import app.articles.FileStorage;
import app.articles.ThemeUtils;
import app.articles.UploadTracker;

import java.io.File;
import java.net.URLEncoder;

public class FileMessageHolder extends MessageViewHolder {

    private CircularProgressView progressView;
    private ImageView fileIcon, actionIcon;
    private TextView fileNameText, fileSizeText, extensionText,commentText;
    private View divider;
    /**
     * downloadLayout and openLayout are alternatives: each status handled in bind makes one of
     * them visible and hides the other.
     */
    private RelativeLayout downloadLayout, openLayout, fileLayout;
    private LinearLayout container;
    private MessageActionListener actionListener;

    /**
     * isMessageFromVisitor picks the visitor or the operator color set for each themed view; apart
     * from those colors, both branches do the same work.
     */
    public FileMessageHolder(View view, boolean isMessageFromVisitor, MessageActionListener actionListener) {
        super(view, isMessageFromVisitor);
        this.actionListener = actionListener;

        container = view.findViewById(ViewIds.fileContainer);
        
        // The bubble gets a fixed width from getMaxWidth() rather than wrapping, so short and
        // long file names give the same bubble size.
        container.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));

        fileIcon = view.findViewById(ViewIds.fileIcon);

        fileNameText = view.findViewById(ViewIds.fileName);
        fileNameText.setTypeface(UiUtils.getMediumTypeface());

        fileSizeText = view.findViewById(ViewIds.fileSize);
        fileSizeText.setTypeface(UiUtils.getRegularFont());

        downloadLayout = view.findViewById(ViewIds.fileDownloadLayout);
        openLayout = view.findViewById(ViewIds.fileOpenLayout);
        actionIcon = view.findViewById(ViewIds.fileActionIcon);

        progressView = view.findViewById(ViewIds.fileProgress);

        fileLayout = view.findViewById(ViewIds.fileLayout);

        extensionText = view.findViewById(ViewIds.fileExtension);
        extensionText.setTypeface(UiUtils.getRegularFont());

        divider = view.findViewById(ViewIds.fileDivider);

        commentText = view.findViewById(ViewIds.fileStatusText);
        commentText.setTypeface(UiUtils.getRegularFont());
        commentText.setTextColor(ThemeUtils.getColor(commentText.getContext(), android.R.attr.textColorPrimary));

        if (isMessageFromVisitor) {

            fileNameText.setTextColor(ThemeUtils.getColor(fileNameText.getContext(), ColorRes.visitorFileNameColor));
            fileSizeText.setTextColor(ThemeUtils.getColor(fileNameText.getContext(), ColorRes.visitorFileSizeColor));
            extensionText.setTextColor(ThemeUtils.getColor(fileNameText.getContext(), ColorRes.visitorExtensionColor));
            divider.setBackground(ThemeUtils.createBackground(1, ThemeUtils.getColor(fileNameText.getContext(), ColorRes.visitorDividerColor)));
            downloadLayout.setBackground(ThemeUtils.createBackground(1, ThemeUtils.getColor(downloadLayout.getContext(), ColorRes.visitorFileButtonColor)));
            actionIcon.setColorFilter(ThemeUtils.getColor(actionIcon.getContext(), ColorRes.visitorFileIconColor));
            progressView.setColor(ThemeUtils.getColor(progressView.getContext(), ColorRes.visitorFileIconColor));
            fileIcon.setImageDrawable(ChatUtils.getTintedDrawable(fileIcon.getContext(), DrawableRes.fileIcon, ThemeUtils.getColor(fileIcon.getContext(), ColorRes.visitorFileIconColor)));
            openLayout.setBackground(ThemeUtils.createBackground(1, ThemeUtils.getColor(openLayout.getContext(), ColorRes.visitorFileButtonColor)));
            fileLayout.setBackgroundColor(ThemeUtils.getColor(fileLayout.getContext(), ColorRes.visitorBubbleColor));
            container.setBackground(ThemeUtils.createBackground(1, ThemeUtils.getColor(container.getContext(), ColorRes.visitorBubbleColor)));
            commentText.setBackgroundColor(ThemeUtils.getColor(commentText.getContext(), ColorRes.statusBackgroundColor));

        } else {
            fileNameText.setTextColor(ThemeUtils.getColor(fileNameText.getContext(), ColorRes.operatorFileNameColor));
            fileSizeText.setTextColor(ThemeUtils.getColor(fileNameText.getContext(), ColorRes.operatorFileSizeColor));
            extensionText.setTextColor(ThemeUtils.getColor(fileNameText.getContext(), ColorRes.operatorExtensionColor));
            divider.setBackground(ThemeUtils.createBackground(1, ThemeUtils.getColor(fileNameText.getContext(), ColorRes.operatorDividerColor)));
            downloadLayout.setBackground(ThemeUtils.createBackground(1, ThemeUtils.getColor(downloadLayout.getContext(), ColorRes.operatorFileButtonColor)));
            actionIcon.setColorFilter(ThemeUtils.getColor(actionIcon.getContext(), ColorRes.operatorFileIconColor));
            progressView.setColor(ThemeUtils.getColor(progressView.getContext(), ColorRes.operatorFileIconColor));
            fileIcon.setImageDrawable(ChatUtils.getTintedDrawable(fileIcon.getContext(), DrawableRes.fileIcon, ThemeUtils.getColor(fileIcon.getContext(), ColorRes.operatorFileIconColor)));
            openLayout.setBackground(ThemeUtils.createBackground(1, ThemeUtils.getColor(openLayout.getContext(), ColorRes.operatorFileButtonColor)));
            fileLayout.setBackgroundColor(ThemeUtils.getColor(fileLayout.getContext(), ColorRes.operatorBubbleColor));
            container.setBackground(ThemeUtils.createBackground(1, ThemeUtils.getColor(container.getContext(), ColorRes.operatorBubbleColor)));
            commentText.setBackgroundColor(ThemeUtils.getColor(commentText.getContext(), ColorRes.statusBackgroundColor));
        }

        styleTextView(commentText);
    }

    /**
     * Returns the text after the last dot, so "report.final.pdf" gives "pdf". A name without a
     * dot, a name whose last dot is its first character (".bashrc"), or a name ending in a dot
     * ("a.") yields null or an empty string, and the localized fallback is used instead. A null
     * filename throws inside the try, is logged, and also gets the fallback.
     */
    private String getFileExtension(Context context, String filename) {
        String extension = null;
        try {
            if ((filename.lastIndexOf(".") != -1) && (filename.lastIndexOf(".") != 0))
                extension = filename.substring(filename.lastIndexOf(".") + 1);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        if (TextUtils.isEmpty(extension)) {
            extension = context.getString(StringRes.fileExtensionFallback);
        }

        return extension;
    }

    /**
     * Builds the base URL plus /visitor/v2/{portal}/conversations/{conversationId}/download and
     * appends the attachment url and size as query parameters. For example, a size of 2048 adds
     * "&file_size=2048". Only file_name passes through URLEncoder; if encoding throws, that
     * parameter is left off and the error is logged. The resulting string is also the key passed
     * to isDownloading, registerListener, cancel and download below.
     */
    private String buildDownloadUrl(final Chat chat, final Attachment attachment) {
        String url = ServerConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", ChatUtils.getPortalName(), chat.getConversationId());
        url += ("?url=" + attachment.getUrl());
        url += ("&file_size=" + attachment.getSize());

        try {
            url += ("&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8"));
        } catch (Exception e) {
            ChatUtils.logException(e);
        }

        return url;
    }


    @Override
    public void bind(final Chat chat, final ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);

        // The comment line is hidden first and shown again only for a delivered or sent message
        // that has a comment.
        commentText.setVisibility(View.GONE);
        // The states below set the tap handlers they use, so none is left from the previous
        // message. An icon without a handler lets taps through to the layout under it.
        actionIcon.setOnClickListener(null);
        actionIcon.setClickable(false);
        downloadLayout.setOnClickListener(null);

        // The attachment's name and size are read without null checks, so this holder needs a
        // message that carries an attachment.
        final Attachment attachment = message.getAttachment();

        fileNameText.setText(attachment.getFileName());
        // formatFileSize takes a string, so the numeric size is turned into one by concatenation.
        fileSizeText.setText(ChatUtils.formatFileSize("" + attachment.getSize()));
        extensionText.setText(getFileExtension(extensionText.getContext(), attachment.getFileName()));

        if (message.getStatus() == DbContract.MessageStatus.DELIVERED.getValue() || message.getStatus() == DbContract.MessageStatus.SENT.getValue()) {

            if (attachment.getComment() != null) {
                commentText.setVisibility(View.VISIBLE);
                MessageAdapter.setMessageText(commentText, attachment.getComment(), incoming);
            }

            // This is the same path that download writes to below, so after a download finishes,
            // the next bind finds the file here.
            final File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath(attachment.getFileName(),message.getMessageId()));
            // The file counts as downloaded once the local copy is at least as large as the attachment
            if (file.length() >= attachment.getSize()) {
                downloadLayout.setVisibility(View.GONE);
                openLayout.setVisibility(View.VISIBLE);
                actionIcon.setImageDrawable(actionIcon.getContext().getResources().getDrawable(DrawableRes.openFileIcon));

                // Once the file is complete, a tap anywhere on the bubble opens it through the
                // action listener, if one was given.
                fileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) {
                            actionListener.openFile(file);
                        }


                    }
                });

            } else {

                // The same URL is used for the progress check, the cancel call and a new download,
                // so all of them refer to one DownloadManager entry.
                final String url = buildDownloadUrl(chat, attachment);

                downloadLayout.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.GONE);

                // Because the download state is looked up by URL, a download that started before
                // this holder was recycled or rebound is still shown as running.
                if (DownloadManager.getInstance().isDownloading(url)) {
                    actionIcon.setImageResource(DrawableRes.cancelIcon);
                    progressView.setVisibility(View.VISIBLE);

                    // Progress starts as indeterminate; the first onProgress callback stops the
                    // animation and switches to percentages.
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }

                    DownloadManager.getInstance().registerListener(url, new DownloadListener() {
                        @Override
                        public void onProgress(int percent, int bytesDownloaded) {
                            // Callbacks can arrive after the activity has finished, after this
                            // holder has left the list (position -1) or after it was rebound to
                            // another message. Views are touched only when none is the case.
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            if (activity != null) {
                                if (ChatUtils.isActivityAlive(activity)) {
                                    if (getAdapterPosition() == -1 || boundMessage != message) return;
                                    if (progressView.isIndeterminate()) {
                                        progressView.stopAnimation();
                                        progressView.setIndeterminate(false);
                                    }
                                    progressView.setProgress(percent);
                                }
                            }
                        }

                        @Override
                        public void onSuccess() {
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            if (activity != null) {
                                if (ChatUtils.isActivityAlive(activity) && getAdapterPosition() != -1 && boundMessage == message) {
                                    // After a download succeeds or fails, bind runs again, and the
                                    // file-size check then chooses between the open state and the
                                    // download button.
                                    bind(chat, message, isLastMessage);
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            if (activity != null) {
                                if (ChatUtils.isActivityAlive(activity) && getAdapterPosition() != -1 && boundMessage == message) {
                                    bind(chat, message, isLastMessage);
                                }
                            }
                        }

                        // A cancel needs no handling here, because the cancel button rebinds on
                        // its own.
                        @Override
                        public void onCancelled() {

                        }
                    });

                    downloadLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // After the cancel, the rebind redraws the holder from whatever state
                            // DownloadManager now reports for this URL.
                            DownloadManager.getInstance().cancel(url);
                            bind(chat, message, isLastMessage);
                        }
                    });

                    // While a download runs, taps on the bubble do nothing; only the cancel button
                    // reacts.
                    fileLayout.setOnClickListener(null);

                } else {
                    actionIcon.setImageResource(DrawableRes.downloadIcon);
                    progressView.setVisibility(View.GONE);

                    downloadLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Starts the download into the path that the size check reads. The
                            // rebind then redraws the icon and progress from isDownloading, so the
                            // icon set just before it can be replaced.
                            DownloadManager.getInstance().download(url, FileStorage.INSTANCE.getFilePath(attachment.getFileName(),message.getMessageId()),  attachment.getSize(), null);
                            actionIcon.setImageResource(DrawableRes.cancelIcon);
                            bind(chat, message, isLastMessage);
                        }
                    });

                    // A tap on the bubble starts the same download as the button.
                    fileLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DownloadManager.getInstance().download(url, FileStorage.INSTANCE.getFilePath(attachment.getFileName(),message.getMessageId()),  attachment.getSize(), null);
                            actionIcon.setImageResource(DrawableRes.cancelIcon);
                            bind(chat, message, isLastMessage);
                        }
                    });

                }

            }

        } else if (message.getStatus() == DbContract.MessageStatus.SENDING.getValue() || message.getStatus() == DbContract.MessageStatus.ONPROGRESS.getValue() || message.getStatus() == DbContract.MessageStatus.FAILURE.getValue()) {
            
            // During an upload, or after one fails, taps on the bubble do nothing.
            fileLayout.setOnClickListener(null);

            downloadLayout.setVisibility(View.VISIBLE);
            openLayout.setVisibility(View.GONE);

            // A FAILURE status always leads to the retry action, even while UploadTracker still
            // lists the attachment URL as pending.
            if (message.getStatus() != DbContract.MessageStatus.FAILURE.getValue() && UploadTracker.getInstance().isPending(attachment.getUrl())) {
                actionIcon.setImageResource(DrawableRes.cancelIcon);
                progressView.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.GONE);

                if (!progressView.isIndeterminate()) {
                    progressView.setIndeterminate(true);
                }

                // Upload progress is tracked by the attachment URL, and these callbacks use the
                // same guards as the download callbacks.
                UploadTracker.getInstance().registerListener(message, attachment.getUrl(), new UploadProgressListener() {
                    @Override
                    public void onProgress(int percent, int sent) {
                        ChatActivity activity = (ChatActivity) itemView.getContext();
                        if (activity != null) {
                            if (ChatUtils.isActivityAlive(activity)) {
                                if (getAdapterPosition() == -1 || boundMessage != message) return;

                                if (progressView.isIndeterminate()) {
                                    progressView.stopAnimation();
                                    progressView.setIndeterminate(false);
                                }


                                progressView.setProgress(percent);


                            }
                        }
                    }
                });

                // Tapping cancel drops the pending entry and rebinds, so the same status is drawn
                // again from UploadTracker's current state.
                actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UploadTracker.getInstance().removePending(attachment.getUrl());
                        bind(chat, message, isLastMessage);
                    }
                });
            } else {
                actionIcon.setImageResource(DrawableRes.retryIcon);
                progressView.setVisibility(View.GONE);

                actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry does nothing when there is no chat or the chat is in status 4.
                        if (chat != null && chat.getStatus() != 4) {
                            // The SENDING status is saved to the database before the broadcast, so
                            // the refreshed chat already shows the message as sending.
                            message.setStatus(DbContract.MessageStatus.SENDING.getValue());
                            ChatDatabase.INSTANCE.updateMessage(view.getContext().getContentResolver(), message);
                            // A local "receivelivechat" broadcast with "refreshchat" and the chat
                            // id is sent on the SDK context so that listeners for this chat
                            // refresh.
                            Intent in = new Intent("receivelivechat");
                            in.putExtra("message", "refreshchat");
                            in.putExtra("chid", message.getChatId());
                            LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(in);
                            // Restarts the upload; the last argument is true only for file names
                            // that start with "log_".
                            UploadTracker.getInstance().startUpload(chat, attachment.getUrl(), message, attachment.getFileName().startsWith("log_"));

                        }
                    }
                });
            }
        }

    }
}
