/*
 * Binds an image, GIF or video attachment message into a chat bubble and drives its download,
 * upload and retry states. The constructor sets widths and theme colors once, depending on whether
 * the bubble is outgoing. bind then resets the per-message views and handlers and picks a state
 * from the message status and the size of the local file. Sent or delivered attachments show the
 * file once the stored copy is complete, or otherwise a thumbnail with download or cancel controls
 * keyed on the shared DownloadManager. Sending, in-progress and failed ones show the local file
 * with upload progress or a retry button, and many click handlers and tracker callbacks call bind
 * again so the bubble redraws from the new state.
 */
package app.chat.audio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract.MessageStatus;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import app.articles.ChatUtils;
import app.articles.DownloadManager;
import app.articles.FileStorage;
import app.articles.ThemeUtils;
import app.articles.UploadTracker;
import app.chat.adapter.MessageAdapter;
import ui.UiUtils;
import config.ServerConfig;
import images.ImageLoader;
import models.Attachment;
import models.Chat;
import models.ChatMessage;
import listeners.DownloadListener;
import listeners.MessageActionListener;
import listeners.UploadProgressListener;
import sdk.ChatSdk;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.ViewIds;

public class AttachmentMessageHolder extends MessageViewHolder {
    private final RelativeLayout bubble;
    private final ImageView preview;
    private final View overlay;
    private final RelativeLayout overlayLayout;
    private final RelativeLayout attachmentStatusLayout;
    private final TextView dateText;
    private final ImageView typeIcon;
    private final TextView sizeText;
    private final ImageView actionIcon;
    /**
     * The maximum is set to 20 in the constructor, and onProgress values from both trackers are
     * passed to it as they arrive; the total argument is not used.
     */
    private final CircularProgressView progressView;
    private final MessageActionListener attachmentListener;
    /**
     * Public field; bind clears and reassigns its click handler on every call, so a handler set
     * from elsewhere lasts only until the next bind.
     */
    public RelativeLayout actionArea;

    /**
     * Runs once per holder. It sizes the container to the maximum bubble width, tints the card,
     * action icon, progress ring and caption for the outgoing or incoming side, and styles the
     * info strip, type icon and size text. All per-message state is left to bind.
     */
    public AttachmentMessageHolder(View itemView, boolean isOutgoing, final MessageActionListener listener) {
        super(itemView, isOutgoing);
        this.attachmentListener = listener;
        LinearLayout container = this.itemView.findViewById(ViewIds.attachmentContainer);
        container.setLayoutParams(new RelativeLayout.LayoutParams(getMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        CardView card = itemView.findViewById(ViewIds.attachmentCard);
        bubble = itemView.findViewById(ViewIds.attachmentBubble);
        preview = itemView.findViewById(ViewIds.attachmentPreview);
        overlay = itemView.findViewById(ViewIds.attachmentOverlay);
        attachmentStatusLayout = itemView.findViewById(ViewIds.attachmentStatusLayout);
        actionArea = itemView.findViewById(ViewIds.attachmentActionArea);
        progressView = itemView.findViewById(ViewIds.attachmentProgress);
        progressView.setMaxProgress(20f);
        actionIcon = itemView.findViewById(ViewIds.attachmentActionIcon);
        dateText = itemView.findViewById(ViewIds.attachmentCaption);
        if (isOutgoing) {
            card.setCardBackgroundColor(ThemeUtils.getColor(card.getContext(), ColorRes.outgoingCardColor));
            actionIcon.setColorFilter(ThemeUtils.getColor(actionIcon.getContext(), ColorRes.outgoingIconColor));
            progressView.setColor(ThemeUtils.getColor(progressView.getContext(), ColorRes.outgoingIconColor));
            dateText.setTextColor(ThemeUtils.getColor(dateText.getContext(), android.R.attr.textColorPrimary));
        } else {
            card.setCardBackgroundColor(ThemeUtils.getColor(card.getContext(), ColorRes.incomingCardColor));
            actionIcon.setColorFilter(ThemeUtils.getColor(actionIcon.getContext(), ColorRes.incomingIconColor));
            progressView.setColor(ThemeUtils.getColor(progressView.getContext(), ColorRes.incomingIconColor));
            dateText.setTextColor(ThemeUtils.getColor(dateText.getContext(), android.R.attr.textColorPrimaryInverse));
        }
        enableLinks(dateText);
        dateText.setTypeface(UiUtils.getRegularFont());
        overlayLayout = itemView.findViewById(ViewIds.attachmentInfoLayout);
        // SRC_ATOP recolors the info strip's existing background drawable while keeping its shape
        // and transparency.
        overlayLayout.getBackground().setColorFilter(ThemeUtils.getColor(overlayLayout.getContext(), ColorRes.attachmentInfoBackground), PorterDuff.Mode.SRC_ATOP);
        typeIcon = itemView.findViewById(ViewIds.attachmentTypeIcon);
        typeIcon.setColorFilter(Color.WHITE);
        sizeText = itemView.findViewById(ViewIds.attachmentSize);
        sizeText.setTextColor(ThemeUtils.getColor(sizeText.getContext(), ColorRes.attachmentInfoTextColor));
        sizeText.setTypeface(UiUtils.getRegularFont());
    }

    /**
     * Puts the base URL, portal name and conversation id in the path. The attachment url, size and
     * name go in the query. For example, size 2048 and name "a b.png" end in
     * "&file_size=2048&file_name=a+b.png".
     */
    private String buildDownloadUrl(Chat chat, Attachment attachment) {
        String download_url = ServerConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download",ChatUtils.getPortalName(), chat.getConversationId());
        download_url += "?url=" + attachment.getUrl()+"&file_size="+attachment.getSize();
        // If encoding the file name fails, the exception is logged and the URL is returned without
        // a file_name parameter.
        try {
            download_url = download_url + "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        }catch (Exception e){
            ChatUtils.logException(e);
        }
        return download_url;
    }

    /**
     * Called by the adapter and again by this holder's own click handlers and tracker callbacks,
     * so it resets visibility and listeners first and derives everything else from the message and
     * the local file.
     */
    @Override
    public void bind(final Chat chat, final ChatMessage message, final boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        dateText.setVisibility(View.GONE);
        overlay.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        attachmentStatusLayout.setVisibility(View.GONE);
        // The info strip with the type icon and size starts visible and is hidden only once the
        // local file is complete.
        overlayLayout.setVisibility(LinearLayout.VISIBLE);
        // The states below set the tap handlers they use, so none is left from the previous
        // message. An icon without a handler lets taps through to the action area.
        actionIcon.setOnClickListener(null);
        actionIcon.setClickable(false);
        actionArea.setOnClickListener(null);
        // The bubble height is 70% of the maximum width, multiplied before dividing so integer
        // division rounds only once; a maximum of 333 px gives 23310 / 100 = 233 px.
        int width = ((getMaxWidth() * 70) / 100);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width);
        bubble.setLayoutParams(contentParams);
        final Attachment attachment = message.getAttachment();

        // Message type 38 is a video, 3 an image
        if (message.getType() == 38) {
            typeIcon.setImageDrawable(typeIcon.getContext().getResources().getDrawable(DrawableRes.videoIcon));
        } else if (message.getAttachment().getMimeType().contains("gif")) {
            typeIcon.setImageDrawable(typeIcon.getContext().getResources().getDrawable(DrawableRes.gifIcon));
        } else if (message.getType() == 3) {
            typeIcon.setImageDrawable(typeIcon.getContext().getResources().getDrawable(DrawableRes.imageIcon));
        }
        // For downloaded videos this text is later replaced by the video duration.
        sizeText.setText(ChatUtils.formatFileSize("" + attachment.getSize()));

        // Statuses matching neither this branch nor the sending/failure branch below get only the
        // reset above.
        if (message.getStatus() == MessageStatus.DELIVERED.getValue() || message.getStatus() == MessageStatus.SENT.getValue()) {
            if (message.getAttachment().getComment() != null) {
                dateText.setVisibility(View.VISIBLE);
                MessageAdapter.setMessageText(dateText, message.getAttachment().getComment(), incoming);
            }
            // The local copy is looked up by file name and message id, the same pair later used as
            // the download target path.
            File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath(attachment.getFileName(), message.getMessageId()));
            // The file counts as downloaded once it is at least as large as announced
            if (file.length() >= attachment.getSize()) {
                // File.length() is 0 for a missing file, so an attachment announced with size 0
                // takes this branch even when nothing is stored.
                overlayLayout.setVisibility(View.GONE);
                if (message.getType() == 38) {
                    attachmentStatusLayout.setVisibility(View.VISIBLE);
                    actionIcon.setImageResource(DrawableRes.playIcon);
                    actionIcon.setPadding(0, 0, 0, 0);
                    // The frame closest to time 0 becomes the video preview. The retriever is
                    // released in finally even when setDataSource throws, but that exception still
                    // leaves bind, because only the release is wrapped in a catch.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(preview.getContext(), Uri.fromFile(file));
                        Bitmap image = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
                        preview.setImageBitmap(image);
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception e) {
                            ChatUtils.logException(e);
                        }
                    }
                    try {
                        // If reading the duration fails, the formatted file size set earlier
                        // stays.
                        sizeText.setText("" + ChatUtils.getVideoDuration(file));
                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }
                }
                // This runs for videos as well, after the extracted frame was set on the same
                // preview.
                ImageLoader.loadFile(preview, file, null, false);
                // Videos open through openFile and all other types in the image viewer. The file
                // is looked up again at tap time from the same name and id, and nothing happens
                // without a listener.
                bubble.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (attachmentListener != null) {
                            Rect startBounds = new Rect();
                            bubble.getGlobalVisibleRect(startBounds);
                            if (message != null && message.getType() == 38) {
                                File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath(attachment.getFileName(), message.getMessageId()));
                                attachmentListener.openFile(file);
                            } else {
                                attachmentListener.openImageViewer(message);
                            }
                        }
                    }
                });
                // The action area shows the play icon only for videos, so its handler opens only
                // videos; for images it has a handler that does nothing.
                actionArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (attachmentListener != null) {
                            if (message != null && message.getType() == 38) {
                                File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath(attachment.getFileName(), message.getMessageId()));
                                attachmentListener.openFile(file);
                            }
                        }
                    }
                });
            } else {
                // The file is missing or smaller than announced, so the overlay and status
                // controls are shown over the thumbnail.
                overlay.setVisibility(View.VISIBLE);
                attachmentStatusLayout.setVisibility(View.VISIBLE);
                // The URL is the key for isDownloading, registerListener and cancel, so it must be
                // built the same way on every bind for these calls to match.
                final String download_url = buildDownloadUrl(chat, attachment);
                if(attachment.getThumbnail()!=null) {
                    // The thumbnail is Base64 text decoded into a bitmap; when it is null, no
                    // preview image is set here.
                    byte[] decodedString = Base64.decode(attachment.getThumbnail(), 0);
                    WeakReference<Bitmap> bitmap = new WeakReference<>(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                    preview.setImageBitmap(bitmap.get());
                }
                // A download already running for this URL shows the stop icon and a spinning ring
                // until the first progress callback arrives.
                if (DownloadManager.getInstance().isDownloading(download_url)) {
                    actionIcon.setImageResource(DrawableRes.stopIcon);
                    int padding = UiUtils.dpToPx(4.0f);
                    actionIcon.setPadding(padding, padding, padding, padding);
                    progressView.setVisibility(View.VISIBLE);
                    // Indeterminate mode is switched on only if it is off, so an animation that is
                    // already running is left alone.
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                    // Callbacks can arrive after the activity has finished or the holder has left
                    // the list or was rebound to another message. Each callback therefore checks the
                    // activity, that the adapter position is not -1 and that the holder still shows
                    // this message before touching views. Casting the context
                    // requires this holder to live in a ChatActivity.
                    DownloadManager.getInstance().registerListener(download_url, new DownloadListener() {
                        @Override
                        public void onProgress(int progress, int total) {
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            if (activity != null && ChatUtils.isActivityAlive(activity) && getAdapterPosition() != -1 && boundMessage == message) {
                                // The first progress callback stops the spinner and switches the
                                // ring to determinate progress.
                                if (progressView.isIndeterminate()) {
                                    progressView.stopAnimation();
                                    progressView.setIndeterminate(false);
                                }
                                progressView.setProgress(progress);
                            }
                        }

                        @Override
                        public void onCancelled() {

                        }

                        @Override
                        public void onSuccess() {
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            if (activity != null && ChatUtils.isActivityAlive(activity) && getAdapterPosition() != -1 && boundMessage == message) {
                                // After a successful download, rebinding passes the size check, so
                                // the completed-file state is drawn.
                                bind(chat, message, isLastMessage);
                            }
                        }

                        @Override
                        public void onFailure() {
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            // The failure reaches the listener even when this holder no longer
                            // shows the message; only the redraw is guarded.
                            if (attachmentListener != null) {
                                attachmentListener.onDownloadFailed();
                            }
                            if (activity != null && ChatUtils.isActivityAlive(activity) && getAdapterPosition() != -1 && boundMessage == message) {
                                bind(chat, message, isLastMessage);
                            }
                        }
                    });
                    // Cancelling and rebinding normally lands in the download-icon state, unless
                    // the manager still reports the URL as downloading.
                    actionArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DownloadManager.getInstance().cancel(download_url);
                            bind(chat, message, isLastMessage);
                        }
                    });
                    // Taps on the bubble do nothing while a download runs.
                    bubble.setOnClickListener(null);
                } else {
                    // Idle state: the action area and the bubble both start the same download to
                    // the local path, with the announced size.
                    actionIcon.setImageResource(DrawableRes.downloadIcon);
                    actionIcon.setPadding(0, 0, 0, 0);
                    actionArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DownloadManager.getInstance().download(download_url, FileStorage.INSTANCE.getFilePath(attachment.getFileName(), message.getMessageId()), attachment.getSize(), null);
                            actionIcon.setImageResource(DrawableRes.stopIcon);
                            int padding = UiUtils.dpToPx(4.0f);
                            actionIcon.setPadding(padding, padding, padding, padding);
                            // The icon changes at once; the rebind then registers the progress
                            // listener if the manager reports the URL as downloading.
                            bind(chat, message, isLastMessage);
                        }
                    });
                    bubble.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DownloadManager.getInstance().download(download_url, FileStorage.INSTANCE.getFilePath(attachment.getFileName(), message.getMessageId()), attachment.getSize(), null);
                            actionIcon.setImageResource(DrawableRes.stopIcon);
                            int padding = UiUtils.dpToPx(4.0f);
                            actionIcon.setPadding(padding, padding, padding, padding);
                            bind(chat, message, isLastMessage);
                        }
                    });
                }
            }
        } else if (message.getStatus() == MessageStatus.SENDING.getValue() || message.getStatus() == MessageStatus.ONPROGRESS.getValue() || message.getStatus() == MessageStatus.FAILURE.getValue()) {
            // Outgoing attachments are previewed straight from the local file.
            // Drawable.createFromPath returns null when it cannot decode the file, which leaves
            // the preview empty.
            File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath(attachment.getFileName(), message.getMessageId()));
            preview.setImageDrawable(Drawable.createFromPath(file.getAbsolutePath()));
            overlay.setVisibility(View.GONE);
            attachmentStatusLayout.setVisibility(View.VISIBLE);
            bubble.setOnClickListener(null);
            // Inside this branch the status is always one of the three listed, so SENDING and
            // ONPROGRESS reach the progress state and FAILURE goes to retry.
            if (message.getStatus() == MessageStatus.SENDING.getValue() || message.getStatus() == MessageStatus.ONPROGRESS.getValue() || (message.getStatus() != MessageStatus.FAILURE.getValue() && UploadTracker.getInstance().isPending(attachment.getUrl()))) {
                // If the tracker reports the attachment URL as pending, the upload icon is shown;
                // otherwise the stop icon is shown.
                if (UploadTracker.getInstance().isPending(attachment.getUrl())) {
                    actionIcon.setImageResource(DrawableRes.uploadIcon);
                } else {
                    actionIcon.setImageResource(DrawableRes.stopIcon);
                }
                int padding = UiUtils.dpToPx(4.0f);
                actionIcon.setPadding(padding, padding, padding, padding);
                progressView.setVisibility(View.VISIBLE);
                if (!progressView.isIndeterminate()) {
                    progressView.setIndeterminate(true);
                }
                // Guarded like the download callbacks; this listener overrides only onProgress and
                // does not rebind on completion.
                UploadTracker.getInstance().registerListener(message, attachment.getUrl(), new UploadProgressListener() {
                    @Override
                    public void onProgress(int progress, int total) {
                        ChatActivity activity = (ChatActivity) itemView.getContext();
                        if (activity != null && ChatUtils.isActivityAlive(activity) && getAdapterPosition() != -1 && boundMessage == message) {
                            if (progressView.isIndeterminate()) {
                                progressView.stopAnimation();
                                progressView.setIndeterminate(false);
                            }
                            progressView.setProgress(progress);
                        }
                    }

                });
            } else {
                actionIcon.setImageResource(DrawableRes.retryIcon);
                int padding = UiUtils.dpToPx(4.0f);
                actionIcon.setPadding(padding, padding, padding, padding);
                progressView.setVisibility(View.GONE);
                // The handler sits on the action icon, which makes the icon clickable so it takes
                // the taps instead of the action area.
                actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retrying is not possible once the chat has status 4
                        if (chat != null && chat.getStatus() != 4) {
                            // The status is set to SENDING and stored first, then the chat is told
                            // by local broadcast to refresh, then the upload restarts; a rebind of
                            // this message then takes the progress state.
                            message.setStatus(MessageStatus.SENDING.getValue());
                            ChatDatabase.INSTANCE.updateMessage(view.getContext().getContentResolver(), message);
                            Intent intent = new Intent("receivelivechat");
                            intent.putExtra("message", "refreshchat");
                            intent.putExtra("chid", message.getChatId());
                            LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
                            UploadTracker.getInstance().startUpload(chat, attachment.getUrl(), message, false);
                        }
                    }
                });
            }
        }
    }
}
