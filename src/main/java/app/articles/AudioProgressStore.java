package app.articles;

import java.util.Hashtable;

/**
 * Playback position (ms) and progress listener of each voice message, keyed by its URL. Kept in
 * memory, so a position survives rebinding and view recycling.
 */
public class AudioProgressStore {

    private static final Hashtable<String, Integer> progress = new Hashtable<>();
    private static final Hashtable<String, ProgressListener> listeners = new Hashtable<>();

    public interface ProgressListener {
        /**
         * stop is true when playback of this key stopped or paused.
         */
        void onProgress(int progress, boolean stop);
    }

    public static int getProgress(String key) {
        Integer value = progress.get(key);
        return value == null ? 0 : value;
    }

    public static void setProgress(String key, int value) {
        progress.put(key, value);
    }

    public static void setListener(String key, ProgressListener listener) {
        listeners.put(key, listener);
    }

    public static ProgressListener getListener(String key) {
        return listeners.get(key);
    }
}
