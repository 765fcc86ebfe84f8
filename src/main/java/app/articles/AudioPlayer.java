package app.articles;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import sdk.ChatSdk;

/**
 * Plays one voice message at a time with a single MediaPlayer, keyed by the message's URL. While
 * playing, the position is stored in AudioProgressStore and sent to the key's listener every
 * 100 ms.
 */
public class AudioPlayer {

    private static MediaPlayer player;
    private static String currentKey;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                report(player.getCurrentPosition(), false);
                handler.postDelayed(this, 100);
            }
        }
    };

    public static boolean isPlaying(String key) {
        return key != null && key.equals(currentKey) && player != null && player.isPlaying();
    }

    public static String getCurrentKey() {
        return currentKey;
    }

    /**
     * startMs -1 pauses the key when it is playing (the position is kept); otherwise playback of
     * key starts or moves to startMs, any other key being stopped first.
     */
    public static void play(String key, Uri uri, int startMs) {
        if (startMs == -1 && isPlaying(key)) {
            player.pause();
            handler.removeCallbacks(ticker);
            report(player.getCurrentPosition(), true);
            return;
        }
        try {
            if (player == null || !key.equals(currentKey)) {
                release();
                player = new MediaPlayer();
                player.setDataSource(ChatSdk.getInstance().getContext(), uri);
                player.prepare();
                currentKey = key;
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        handler.removeCallbacks(ticker);
                        report(0, true);
                    }
                });
            }
            if (startMs >= 0) {
                player.seekTo(startMs);
            }
            player.start();
            handler.removeCallbacks(ticker);
            handler.post(ticker);
        } catch (Exception e) {
            ChatUtils.logException(e);
            release();
        }
    }

    /**
     * Stops playback and frees the player.
     */
    public static void release() {
        handler.removeCallbacks(ticker);
        if (player != null) {
            String key = currentKey;
            player.release();
            player = null;
            currentKey = null;
            AudioProgressStore.ProgressListener listener = AudioProgressStore.getListener(key);
            if (listener != null) {
                listener.onProgress(AudioProgressStore.getProgress(key), true);
            }
        }
    }

    private static void report(int position, boolean stop) {
        AudioProgressStore.setProgress(currentKey, position);
        AudioProgressStore.ProgressListener listener = AudioProgressStore.getListener(currentKey);
        if (listener != null) {
            listener.onProgress(position, stop);
        }
    }
}
