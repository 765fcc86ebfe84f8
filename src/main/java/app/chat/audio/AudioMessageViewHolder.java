/*
 * Shows an audio chat message in a recycled list row and drives its playback, download and upload
 * states. bind() first themes the row by the incoming flag, then branches on message status.
 * Delivered or sent messages either play a fully downloaded local file or offer and track a
 * download, while sending or failed messages track an upload or offer a retry. The playback
 * position is stored in AudioProgressStore under the download URL, so the seek bar, the progress
 * listener and the play click all read and write the same entry. Transfer and playback callbacks
 * touch views only while the holder still shows the same message.
 */
package app.chat.audio;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zoho.livechat.android.provider.DbContract.MessageStatus;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import sdk.ChatSdk;
import sdk.ColorRes;
import sdk.DrawableRes;
import sdk.StyleRes;
import sdk.ViewIds;
import config.ServerConfig;
import listeners.DownloadListener;
import listeners.MessageActionListener;
import listeners.UploadProgressListener;
import models.Attachment;
import models.Chat;
import models.ChatMessage;
import ui.UiUtils;
import app.articles.AudioPlayer;
import app.articles.AudioProgressStore;
import app.articles.ChatUtils;
import app.articles.DownloadManager;
import app.articles.FileStorage;
import app.articles.ThemeUtils;
import app.articles.UploadTracker;

import java.io.File;
import java.net.URLEncoder;

public class AudioMessageViewHolder extends MessageViewHolder {
    private LinearLayout messageLayout, bubbleLayout;
    private ImageView playButton;
    private RelativeLayout downloadLayout, playLayout, frameLayout;
    private CircularProgressView progressView;
    private ImageView audioStatusIcon;
    private TextView durationText;
    private SeekBar seekBar;

    public AudioMessageViewHolder(View itemView, boolean outgoing, MessageActionListener messageActionListener) {
        super(itemView, outgoing);
        // The constructor's flag is stored in incoming. When it is true, this class uses the
        // colour resources named outgoing; when it is false, it uses those named incoming.
        this.incoming = outgoing;
        messageLayout = itemView.findViewById(ViewIds.audio_message_layout);
        // The bubble width comes from getMaxWidth(); the height wraps its content.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        messageLayout.setLayoutParams(params);
        bubbleLayout = itemView.findViewById(ViewIds.audio_bubble_layout);
        playButton=itemView.findViewById(ViewIds.audio_play_button);
        frameLayout=itemView.findViewById(ViewIds.audio_frame_layout);
        // The frame background is set once here, so unlike the colours in bind() it is not
        // reapplied when the holder is rebound.
        if (incoming){
            frameLayout.setBackground(ThemeUtils.createBackground(1, ThemeUtils.getColor(frameLayout.getContext(), ColorRes.audio_frame_outgoing)));
        }
        else{
            frameLayout.setBackground(ThemeUtils.createBackground(1, ThemeUtils.getColor(frameLayout.getContext(), ColorRes.audio_frame_incoming)));
        }
        downloadLayout=itemView.findViewById(ViewIds.audio_download_layout);
        playLayout=itemView.findViewById(ViewIds.audio_play_layout);
        progressView=itemView.findViewById(ViewIds.audio_progress_view);
        audioStatusIcon=itemView.findViewById(ViewIds.audio_status_icon);
        seekBar=itemView.findViewById(ViewIds.audio_seek_bar);
        durationText=itemView.findViewById(ViewIds.audio_duration_text);
        durationText.setTypeface(UiUtils.getRegularFont());
    }

    @Override
    public void bind(Chat chat, ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        // Colours are reapplied on every bind because a recycled holder keeps the tinting of the
        // message it showed before. The typeface is set after setTextAppearance so the regular
        // font replaces any typeface the style sets.
        if (incoming) {
            progressView.setColor(ThemeUtils.getColor( progressView.getContext(), ColorRes.audio_icon_outgoing));
            audioStatusIcon.setColorFilter(ThemeUtils.getColor(progressView.getContext(), ColorRes.audio_icon_outgoing));
            bubbleLayout.setBackgroundResource(DrawableRes.audio_bubble_background);
            bubbleLayout.getBackground().setColorFilter(ThemeUtils.getColor(bubbleLayout.getContext(),ColorRes.audio_bubble_outgoing), PorterDuff.Mode.SRC_ATOP);
            durationText.setTextAppearance(durationText.getContext(),StyleRes.audio_duration_outgoing);
            durationText.setTypeface(UiUtils.getRegularFont());
            seekBar.getProgressDrawable().setColorFilter(ThemeUtils.getColor(seekBar.getContext(),ColorRes.audio_seekbar_progress_outgoing), PorterDuff.Mode.SRC_IN);
            seekBar.getThumb().setTint(ThemeUtils.getColor(seekBar.getContext(), ColorRes.audio_seekbar_thumb_outgoing));
        } else {
            progressView.setColor(ThemeUtils.getColor(progressView.getContext(), ColorRes.audio_icon_incoming));
            audioStatusIcon.setColorFilter(ThemeUtils.getColor(progressView.getContext(), ColorRes.audio_icon_incoming));
            bubbleLayout.setBackgroundResource(DrawableRes.audio_bubble_background);
            bubbleLayout.getBackground().setColorFilter(ThemeUtils.getColor(bubbleLayout.getContext(),ColorRes.audio_bubble_incoming), PorterDuff.Mode.SRC_ATOP);
            durationText.setTextAppearance(durationText.getContext(),StyleRes.audio_duration_incoming);
            durationText.setTypeface(UiUtils.getRegularFont());
            seekBar.getProgressDrawable().setColorFilter(ThemeUtils.getColor(seekBar.getContext(),ColorRes.audio_seekbar_progress_incoming), PorterDuff.Mode.SRC_IN);
            seekBar.getThumb().setTint(ThemeUtils.getColor(seekBar.getContext(), ColorRes.audio_seekbar_thumb_incoming));
        }
        // Clears the position left over from a previously bound message; states that never call
        // setMax keep progress at zero.
        seekBar.setProgress(0);
        Attachment attachment=message.getAttachment();
        // This URL is both the download address and the key used by AudioPlayer,
        // AudioProgressStore and DownloadManager for this message.
        final String url = buildDownloadUrl(chat, attachment);

        // Sent or delivered messages are played from the local cache or downloaded into it.
        // Sending or failed messages use the local file named by the attachment URL. Any other
        // status only gets the colours and the seek bar reset.
        if(message.getStatus()==MessageStatus.DELIVERED.getValue()|| message.getStatus()==MessageStatus.SENT.getValue()){
            File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFilePath(attachment.getFileName(),message.getMessageId()));
            // The cached file counts as complete only when it is at least the attachment size. For
            // example, 20000 bytes on disk for a 48000-byte attachment goes to the download
            // branch.
            if(file.length()>=attachment.getSize()){
                downloadLayout.setVisibility(View.GONE);
                playLayout.setVisibility(View.VISIBLE);
                setSeekBarTouchable(true);

                // The button drawable is chosen from the player's state for this URL; the progress
                // listener below changes it again on every callback.
                if(AudioPlayer.isPlaying(url)){
                    playButton.setImageDrawable(playIcon());
                }
                else {
                    playButton.setImageDrawable(pauseIcon());
                }
                // The duration is a millisecond string. A null result or an extraction exception
                // falls back to "0", so parseInt below never sees null and the seek bar max
                // becomes 0.
                String duration;
                try {
                    duration = extractDuration(file);
                    if(duration==null){
                        duration = "0";
                    }
                } catch (Exception e) {
                    ChatUtils.logException(e);
                    duration = "0";
                }
                seekBar.setMax(Integer.parseInt(duration));
                // A stored nonzero position is restored, and the label then shows elapsed time
                // instead of the total. For example, 65000 is shown as "1:05".
                int progress = AudioProgressStore.getProgress(url);
                seekBar.setProgress(0);
                if(progress!=0){
                    seekBar.setProgress(progress);
                    durationText.setText(formatDuration(progress+""));
                }
                else{
                    durationText.setText(formatDuration(duration));
                }
                final String fullDuration = duration;
                // Playback updates for this URL go through this listener. A stop flag of true
                // switches the button to pauseIcon, and false switches it to playIcon.
                AudioProgressStore.setListener(url, new AudioProgressStore.ProgressListener() {
                    @Override
                    public void onProgress(int progress, boolean stop) {
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            if (activity != null && ChatUtils.isActivityAlive(activity)) {
                                // -1 means this holder no longer has an adapter position; a
                                // holder rebound to another message shows that message. Either
                                // way a late callback must not touch its views.
                                if (getPosition() == -1 || boundMessage != message) return;
                                seekBar.setProgress(progress);
                                if(progress!=0){
                                    durationText.setText(formatDuration(progress+""));
                                }
                                else{
                                    durationText.setText(formatDuration(fullDuration+""));
                                    }
                                if (stop) {
                                    playButton.setImageDrawable(pauseIcon());
                                } else {
                                    playButton.setImageDrawable(playIcon());
                                }
                            }
                    }

                });

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are handled. The listener's own setProgress calls arrive
                        // with fromUser false, so they are not written back to the store.
                        if (fromUser) {
                            AudioProgressStore.setProgress(url, progress);
                            if(progress!=0){
                                durationText.setText(formatDuration(progress+""));
                            }
                            else{
                                durationText.setText(formatDuration(fullDuration+""));
                            }
                            // While this URL is playing, a drag restarts playback at the new
                            // position; otherwise the stored position is used by the next play
                            // click.
                            if (AudioPlayer.isPlaying(url)) {
                                AudioPlayer.play(url, Uri.fromFile(file), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The click handlers are reset on every bind because a recycled row may still
                // carry handlers from its previous state.
                downloadLayout.setOnClickListener(null);
                playLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stop whichever other audio message is currently playing
                        String key=AudioPlayer.getCurrentKey();
                        // The other message's listener is told to stop, so its row shows the
                        // stopped icon, and its current position is written back under its key.
                        if(key!=null&&!key.equals(url)){
                            AudioProgressStore.ProgressListener progressListener=AudioProgressStore.getListener(key);
                            if(progressListener!=null){
                                progressListener.onProgress(AudioProgressStore.getProgress(key),true);
                                AudioProgressStore.setProgress(key+"",AudioProgressStore.getProgress(key));
                            }
                        }
                            // When this URL is already playing, the click passes -1 as the
                            // position. Otherwise it plays from the seek bar's current position.
                            if (AudioPlayer.isPlaying(url)) {
                                playButton.setImageDrawable(pauseIcon());
                                AudioPlayer.play(url, Uri.fromFile(file), -1);
                            } else {
                                playButton.setImageDrawable(playIcon());
                                AudioPlayer.play(url, Uri.fromFile(file), seekBar.getProgress());

                            }
                    }
                });

            }
            else{
                // While the file is incomplete, the label shows the attachment size instead of a
                // duration and the seek bar ignores touches.
                durationText.setText(ChatUtils.formatFileSize(attachment.getSize() + ""));
                setSeekBarTouchable(false);

                if (DownloadManager.getInstance().isDownloading(url)) {

                    progressView.setVisibility(View.VISIBLE);
                    downloadLayout.setVisibility(View.VISIBLE);
                    playLayout.setVisibility(View.GONE);
                    if (incoming) {
                        audioStatusIcon.setImageDrawable(ChatUtils.getTintedDrawable(audioStatusIcon.getContext(), DrawableRes.ic_transfer_cancel, ThemeUtils.getColor(audioStatusIcon.getContext(), ColorRes.audio_icon_outgoing)));
                    } else {
                        audioStatusIcon.setImageDrawable(ChatUtils.getTintedDrawable(audioStatusIcon.getContext(), DrawableRes.ic_transfer_cancel, ThemeUtils.getColor(audioStatusIcon.getContext(), ColorRes.audio_icon_incoming)));
                    }
                    // The progress ring spins until the first progress callback, which switches it
                    // to determinate and stops the animation.
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                    DownloadManager.getInstance().registerListener(url, new DownloadListener() {
                        @Override
                        public void onProgress(int progress, int total) {
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            if (activity != null && ChatUtils.isActivityAlive(activity)) {
                                // This is the same stale-holder guard as in the playback listener
                                // above.
                                if (getPosition() == -1 || boundMessage != message) return;
                                if (progressView.isIndeterminate()) {
                                    progressView.stopAnimation();
                                    progressView.setIndeterminate(false);
                                }
                                progressView.setProgress(progress);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            if (activity != null && ChatUtils.isActivityAlive(activity)) {
                                if (getPosition() == -1 || boundMessage != message) return;
                                // Rebinding checks the file length again, so success shows the
                                // player and failure falls back to the download prompt.
                                bind(chat, message, isLastMessage);
                            }
                        }

                        @Override
                        public void onFailure() {
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            if (activity != null && ChatUtils.isActivityAlive(activity)) {
                                if (getPosition() == -1 || boundMessage != message) return;
                                bind(chat, message, isLastMessage);
                            }
                        }

                        @Override
                        public void onCancelled() {
                        }
                    });
                    downloadLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After cancelling, the rebind leaves the progress state once
                            // DownloadManager no longer reports this URL as downloading.
                            DownloadManager.getInstance().cancel(url);
                            bind(chat, message, isLastMessage);
                        }
                    });
                    playLayout.setOnClickListener(null);
        }
        else{
                    downloadLayout.setVisibility(View.GONE);
                    playLayout.setVisibility(View.VISIBLE);
                    // The play button doubles as the download button until the file is complete.
                    playButton.setImageDrawable(downloadIcon());
                    downloadLayout.setOnClickListener(null);
                    playLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After starting the download, the rebind shows the progress ring and
                            // registers the download listener if DownloadManager now reports this
                            // URL as downloading.
                            DownloadManager.getInstance().download(url, FileStorage.INSTANCE.getFilePath(attachment.getFileName(), message.getMessageId()), attachment.getSize(), null);
                            downloadLayout.setVisibility(View.VISIBLE);
                            playLayout.setVisibility(View.GONE);
                            progressView.setVisibility(View.VISIBLE);
                            bind(chat, message, isLastMessage);
                        }
                    });
                }
            }
        }
        else if (message.getStatus()==MessageStatus.SENDING.getValue()|| message.getStatus()==MessageStatus.FAILURE.getValue()) {
            // While a message is being sent, the attachment URL holds a local file path, so its
            // duration is read directly from that file.
            File file = new File(attachment.getUrl());
            String duration;
            try {
                duration = extractDuration(file);
                if(duration==null){
                    duration = "0";
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
                duration = "0";
            }
            durationText.setText(formatDuration(duration));
            setSeekBarTouchable(false);

                // A failed message always gets the retry layout, even if the upload tracker still
                // lists its file as pending.
                if (message.getStatus() != MessageStatus.FAILURE.getValue() && UploadTracker.getInstance().isPending(attachment.getUrl())) {
                    downloadLayout.setVisibility(View.VISIBLE);
                    playLayout.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                    if (incoming) {
                        audioStatusIcon.setImageDrawable(ChatUtils.getTintedDrawable(audioStatusIcon.getContext(), DrawableRes.ic_transfer_cancel, ThemeUtils.getColor(audioStatusIcon.getContext(), ColorRes.audio_icon_outgoing)));
                    } else {
                        audioStatusIcon.setImageDrawable(ChatUtils.getTintedDrawable(audioStatusIcon.getContext(), DrawableRes.ic_transfer_cancel, ThemeUtils.getColor(audioStatusIcon.getContext(), ColorRes.audio_icon_incoming)));
                    }
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                    // Only progress is tracked here. The listener ignores callbacks once the
                    // holder is detached or shows another message.
                    UploadTracker.getInstance().registerListener(message, attachment.getUrl(), new UploadProgressListener() {
                        @Override
                        public void onProgress(int progress, int total) {
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            if (activity != null && ChatUtils.isActivityAlive(activity)) {
                                if (getPosition() == -1 || boundMessage != message) return;
                                if (progressView.isIndeterminate()) {
                                    progressView.stopAnimation();
                                    progressView.setIndeterminate(false);
                                }
                                progressView.setProgress(progress);
                            }
                        }
                    });
                    downloadLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Once the file is no longer pending, the rebind falls through to the
                            // retry layout.
                            UploadTracker.getInstance().removePending(attachment.getUrl());
                            bind(chat, message, isLastMessage);
                        }
                    });

                } else {
                    downloadLayout.setVisibility(View.VISIBLE);
                    playLayout.setVisibility(View.GONE);
                    progressView.setVisibility(View.GONE);
                    audioStatusIcon.setImageResource(DrawableRes.ic_upload_retry);

                    downloadLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry runs only with a non-null chat whose status is not 4.
                            if (chat != null && chat.getStatus() != 4) {
                                // SENDING is saved to the database before the refresh broadcast,
                                // so the reloaded chat already sees the new status. startUpload
                                // receives a flag that is true for file names starting with
                                // "log_".
                                message.setStatus(MessageStatus.SENDING.getValue());
                                ChatDatabase.INSTANCE.updateMessage(v.getContext().getContentResolver(),message);
                                Intent intent = new Intent("receivelivechat");
                                intent.putExtra("message", "refreshchat");
                                intent.putExtra("chid", message.getChatId());
                                LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
                                UploadTracker.getInstance().startUpload(chat, attachment.getUrl(), message, attachment.getFileName().startsWith("log_"));
                            }
                        }
                    });
                }

        }
    }
    /**
     * pauseIcon, playIcon and downloadIcon tint one drawable each with the icon colour chosen by
     * the incoming flag, matching the ring and status icon tint in bind().
     */
    private Drawable pauseIcon() {
        if (incoming) {
            return ChatUtils.getTintedDrawable(audioStatusIcon.getContext(), DrawableRes.ic_audio_pause, ThemeUtils.getColor(audioStatusIcon.getContext(), ColorRes.audio_icon_outgoing));
        }
        else{
            return ChatUtils.getTintedDrawable(audioStatusIcon.getContext(), DrawableRes.ic_audio_pause, ThemeUtils.getColor(audioStatusIcon.getContext(), ColorRes.audio_icon_incoming));
        }
    }
    private Drawable playIcon() {
        if (incoming) {
            return ChatUtils.getTintedDrawable(audioStatusIcon.getContext(), DrawableRes.ic_audio_play, ThemeUtils.getColor(audioStatusIcon.getContext(), ColorRes.audio_icon_outgoing));
        }
        else{
            return ChatUtils.getTintedDrawable(audioStatusIcon.getContext(), DrawableRes.ic_audio_play, ThemeUtils.getColor(audioStatusIcon.getContext(), ColorRes.audio_icon_incoming));
        }
    }
    private Drawable downloadIcon() {
        if (incoming) {
            return ChatUtils.getTintedDrawable(audioStatusIcon.getContext(), DrawableRes.ic_audio_download, ThemeUtils.getColor(audioStatusIcon.getContext(), ColorRes.audio_icon_outgoing));
        }
        else{
            return ChatUtils.getTintedDrawable(audioStatusIcon.getContext(), DrawableRes.ic_audio_download, ThemeUtils.getColor(audioStatusIcon.getContext(), ColorRes.audio_icon_incoming));
        }

    }
    /**
     * The attachment URL and size are appended without encoding; only the file name is URL-encoded
     * as UTF-8. If encoding throws, the file_name parameter is left out.
     */
    private String buildDownloadUrl(Chat chat, Attachment attachment) {
        String url = ServerConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", ChatUtils.getPortalName(), chat.getConversationId()) + "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
        try {
            url += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return url;
    }
    // A listener that consumes touch events keeps the user from seeking.
    private void setSeekBarTouchable(boolean status) {
        // Returning false passes the event on to the SeekBar's own handling, so dragging works.
        if (status) {
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        } else {
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }


    }
    // Formats a duration in milliseconds as m:ss.
    private static String formatDuration(String time) {
        String formattedLength=null;
    if(time!=null) {
        // Long.valueOf throws on a non-numeric string. A null input returns null. For example,
        // "125000" gives 125 seconds, which is 2 minutes and 5 seconds, formatted as "2:05".
        long durationMs = Long.valueOf(time);
        long durationSeconds = durationMs / 1000;
        long durationMinutes = durationSeconds / 60;
        long formattedSeconds = durationSeconds % 60;
        String minutes = durationMinutes + "";
        String seconds = formattedSeconds < 10 ? "0" + formattedSeconds : "" + formattedSeconds;
        formattedLength = minutes + ":" + seconds;
    }
        return formattedLength;
    }
    /**
     * This returns the METADATA_KEY_DURATION string in milliseconds, or whatever extractMetadata
     * returns. Exceptions from setDataSource reach the caller, but the retriever is released in
     * every case.
     */
    public static String extractDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(ChatSdk.getInstance().getContext(), Uri.fromFile(file));
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            try {
                // A failure while releasing is logged and swallowed, so it cannot replace the
                // returned value or the original exception.
                retriever.release();
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }
    }

}
