/*
 * Binds an audio message by showing its text and, when the content carries a file URL, a button
 * whose icon mirrors the shared AudioPlayer state for that URL. Playback updates arrive through
 * AudioProgressStore, where the holder registers a listener for the URL on every bind. Pressing
 * the button calls AudioPlayer.play with either -1 or the stored progress, then redraws the icon
 * from the player's new state.
 */
package app.chat.audio;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.articles.AudioPlayer;
import app.articles.AudioProgressStore;
import listeners.CardListener;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import sdk.DrawableRes;
import sdk.ViewIds;

/**
 * A bot message carrying an audio file: its text and a play / pause button that streams the file.
 */
public class AudioViewHolder extends MessageViewHolder {
    private final TextView titleText;
    private final ImageView playButton;

    public AudioViewHolder(View view, boolean incoming, CardListener cardListener, int type, MessageActionListener listener) {
        super(view, incoming);
        titleText = view.findViewById(ViewIds.audioViewTitle);
        playButton = view.findViewById(ViewIds.audioViewPlay);
    }

    @Override
    public void bind(Chat chat, ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        styleTextView(titleText);
        titleText.setText(message.getMessage());
        // A missing content, file or URL yields null, and the row then shows its text only.
        final String url = message.getContent() != null && message.getContent().getFile() != null ? message.getContent().getFile().getUrl() : null;
        playButton.setVisibility(url == null ? View.GONE : View.VISIBLE);
        if (url == null) {
            return;
        }
        showPlaying(AudioPlayer.isPlaying(url));
        // The last bound row of this URL follows the player.
        AudioProgressStore.setListener(url, new AudioProgressStore.ProgressListener() {
            @Override
            public void onProgress(int progress, boolean stop) {
                // A holder detached from the adapter reports -1, and its icon is left alone.
                if (getAdapterPosition() != -1) {
                    showPlaying(!stop);
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean playing = AudioPlayer.isPlaying(url);
                // While the URL is playing, -1 is passed; otherwise playback starts from the
                // progress kept in AudioProgressStore for this URL.
                AudioPlayer.play(url, Uri.parse(url), playing ? -1 : AudioProgressStore.getProgress(url));
                // The icon is read back from the player instead of being flipped, so it follows
                // what play actually did.
                showPlaying(AudioPlayer.isPlaying(url));
            }
        });
    }

    private void showPlaying(boolean playing) {
        playButton.setImageResource(playing ? DrawableRes.ic_audio_pause : DrawableRes.ic_audio_play);
    }
}
