/*
 * Runs each download on its own thread: download() records the listener and the Download thread
 * under the URL, and the thread streams the response into a ".part" file, renames it over the
 * target, and posts one final event. Every event goes through post() to the main thread, which
 * looks up the URL's current listener only when it runs. A final event (success, failure or
 * cancel) also drops that listener. cancel() only sets a flag, so the thread finishes its current
 * read, cleans up and reports the cancel.
 */
package app.articles;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import listeners.DownloadListener;

/**
 * Downloads files into the app's file storage, one thread per URL. The URL is the key for the
 * running download and its listener. Listeners are called on the main thread; progress is
 * reported in twentieths of the file, as uploads are.
 */
public class DownloadManager {

    private static DownloadManager instance;

    /**
     * Entries leave this map through cancel() or when their own thread ends.
     */
    private final Hashtable<String, Download> downloads = new Hashtable<>();
    private final Hashtable<String, DownloadListener> listeners = new Hashtable<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public boolean isDownloading(String url) {
        return downloads.containsKey(url);
    }

    /**
     * One listener per URL; a later call replaces the earlier one.
     */
    public void registerListener(String url, DownloadListener listener) {
        listeners.put(url, listener);
    }

    /**
     * Starts downloading url into the stored file fileName, unless that URL is already being
     * downloaded. size is the expected length, used for progress when the server sends none.
     */
    public void download(String url, String fileName, long size, DownloadListener listener) {
        if (listener != null) {
            listeners.put(url, listener);
        }
        // A repeated call for a URL already running only swaps the listener; size and fileName are
        // ignored.
        if (downloads.containsKey(url)) {
            return;
        }
        Download download = new Download(url, FileStorage.INSTANCE.getFile(fileName), size);
        downloads.put(url, download);
        download.start();
    }

    public void cancel(String url) {
        Download download = downloads.remove(url);
        if (download != null) {
            download.cancelled = true;
        }
    }

    /**
     * Cancels every download and forgets every listener.
     */
    public void clear() {
        // Iterates over a copy because cancel() removes keys from the map.
        for (String url : new ArrayList<>(downloads.keySet())) {
            cancel(url);
        }
        listeners.clear();
    }

    /**
     * event is 0 for progress, 1 for success, 2 for failure and anything else for cancel. progress
     * and total are read only for event 0.
     */
    private void post(final String url, final int event, final int progress, final int total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is looked up when the runnable runs, not when it is posted. A
                // listener registered after the download starts still gets the later events, and
                // events posted before clear() find none.
                DownloadListener listener = listeners.get(url);
                if (listener == null) {
                    return;
                }
                if (event == 0) {
                    listener.onProgress(progress, total);
                } else if (event == 1) {
                    listeners.remove(url);
                    listener.onSuccess();
                } else if (event == 2) {
                    listeners.remove(url);
                    listener.onFailure();
                } else {
                    listeners.remove(url);
                    listener.onCancelled();
                }
            }
        });
    }

    private class Download extends Thread {
        private final String url;
        private final File file;
        private final long size;
        /**
         * Volatile because cancel() sets it on the caller's thread while this thread reads it in
         * the copy loop.
         */
        volatile boolean cancelled;

        Download(String url, File file, long size) {
            this.url = url;
            this.file = file;
            this.size = size;
        }

        @Override
        public void run() {
            // The data goes to a side file first, so a partial download never counts as the file.
            File part = new File(file.getPath() + ".part");
            int event;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("download failed: " + connection.getResponseCode());
                }
                // getContentLength() returns -1 when the length is unknown, so the caller's size
                // is used then.
                long total = connection.getContentLength() > 0 ? connection.getContentLength() : size;
                File dir = part.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[4096];
                    long done = 0;
                    int reported = 0;
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // For example, total 100000 after 12288 bytes gives 12288*20/100000 = 2. A
                        // post happens only when the step grows, so there are at most 20 progress
                        // events. When total is 0, none are sent.
                        int step = total > 0 ? (int) Math.min(20, done * 20 / total) : 0;
                        if (step > reported) {
                            reported = step;
                            post(url, 0, step, 20);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                    connection.disconnect();
                }
                // The flag is checked before the rename, so a cancelled download never replaces
                // the file.
                if (cancelled) {
                    event = 3;
                } else if (part.renameTo(file)) {
                    event = 1;
                } else {
                    event = 2;
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
                // A read or close that fails because of a cancel still reports a cancel.
                event = cancelled ? 3 : 2;
            }
            // After a successful rename there is no part file left. Otherwise this removes the
            // partial data.
            part.delete();
            // After cancel() and a new download() for the same URL, the map holds the newer
            // thread, which must stay registered.
            if (downloads.get(url) == this) {
                downloads.remove(url);
            }
            post(url, event, 0, 0);
        }
    }
}
