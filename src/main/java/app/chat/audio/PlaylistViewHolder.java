/*
 * Binds a message whose payload lists tracks as Hashtables with "title" and "url" keys, shown
 * through the nested TrackAdapter, which reads the holder's tracks field. Each track row mirrors
 * AudioPlayer's state for its URL and registers with AudioProgressStore for updates. A tap calls
 * play for that URL and redraws every row. pause walks all tracks and sends -1 for any URL that is
 * playing, while release only redraws the rows.
 */
package app.chat.audio;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.AudioPlayer;
import app.articles.AudioProgressStore;
import app.chat.adapter.MessageAdapter;
import listeners.CardListener;
import listeners.MessageActionListener;
import models.Chat;
import models.ChatMessage;
import sdk.DrawableRes;
import sdk.LayoutRes;
import sdk.ViewIds;

/**
 * A list of audio tracks (the payload's cards, each with "title" and "url"), each with a play /
 * pause button. Playback pauses when the row leaves the screen.
 */
public class PlaylistViewHolder extends MessageViewHolder {
    private final TextView titleText;
    private final RecyclerView trackList;
    /**
     * Starts empty, so a pause before the first bind loops over nothing.
     */
    private ArrayList tracks = new ArrayList();

    public PlaylistViewHolder(View view, boolean incoming, CardListener cardListener, MessageAdapter adapter, MessageActionListener listener) {
        super(view, incoming);
        titleText = view.findViewById(ViewIds.title);
        trackList = view.findViewById(ViewIds.mediaList);
        trackList.setLayoutManager(new LinearLayoutManager(view.getContext()));
    }

    @Override
    public void bind(Chat chat, ChatMessage message, boolean isLastMessage) {
        super.bind(chat, message, isLastMessage);
        MessageAdapter.setMessageText(titleText, message.getMessage(), incoming);
        // A missing content, payload or cards list at any level gives an empty list.
        tracks = message.getContent() != null && message.getContent().getPayload() != null && message.getContent().getPayload().getCards() != null ? message.getContent().getPayload().getCards() : new ArrayList();
        // A new adapter on each bind makes the list read the tracks that were just assigned.
        trackList.setAdapter(new TrackAdapter());
    }

    /**
     * Called when the row comes on screen: redraws the buttons, as a track may have stopped
     * meanwhile.
     */
    public void release() {
        if (trackList.getAdapter() != null) {
            // Redrawing rebinds each row, which rereads AudioPlayer.isPlaying and registers the
            // progress listeners again.
            trackList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Called when the row leaves the screen: pauses its track if one is playing.
     */
    public void pause() {
        for (Object track : tracks) {
            // Each entry must be a Hashtable holding a "url" String.
            String url = (String) ((Hashtable) track).get("url");
            if (AudioPlayer.isPlaying(url)) {
                // Sends the same -1 that the play button sends for a playing track.
                AudioPlayer.play(url, Uri.parse(url), -1);
            }
        }
    }

    class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_playlist_track, parent, false));
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, int position) {
            Hashtable track = (Hashtable) tracks.get(position);
            final String url = (String) track.get("url");
            holder.titleText.setText((String) track.get("title"));
            holder.showPlaying(AudioPlayer.isPlaying(url));
            // Registered again on every bind, keyed by the track's URL.
            AudioProgressStore.setListener(url, new AudioProgressStore.ProgressListener() {
                @Override
                public void onProgress(int progress, boolean stop) {
                    // A detached row reports -1 and is not redrawn.
                    if (holder.getAdapterPosition() != -1) {
                        holder.showPlaying(!stop);
                    }
                }
            });
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean playing = AudioPlayer.isPlaying(url);
                    // Passes -1 for a playing track and the stored progress otherwise.
                    AudioPlayer.play(url, Uri.parse(url), playing ? -1 : AudioProgressStore.getProgress(url));
                    // All rows are redrawn, not just this one, so every track's icon picks up the
                    // player's new state.
                    notifyDataSetChanged();
                }
            });
        }

        class TrackHolder extends RecyclerView.ViewHolder {
            final TextView titleText;
            final ImageView playButton;

            TrackHolder(View view) {
                super(view);
                titleText = view.findViewById(ViewIds.trackTitle);
                playButton = view.findViewById(ViewIds.trackPlay);
            }

            void showPlaying(boolean playing) {
                playButton.setImageResource(playing ? DrawableRes.ic_audio_pause : DrawableRes.ic_audio_play);
            }
        }
    }
}
