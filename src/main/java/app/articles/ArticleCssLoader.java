/*
 * Downloads a stylesheet from the given URL on its own thread and stores the trimmed text in
 * shared preferences under "article_css". A non-200 response, a blank body or missing preferences
 * leaves the stored value unchanged, and any exception is only logged.
 */
package app.articles;

import android.content.SharedPreferences;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import streams.StreamUtils;
import ui.UiUtils;

/**
 * Async task to fetch the article css for the application
 */
public class ArticleCssLoader extends Thread {

    private final String url ;

    public ArticleCssLoader(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        try {
            // The connection is wrapped by Firebase Performance so the request is recorded as
            // network traffic before the shared connection setup is applied.
            HttpURLConnection httpConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            httpConnection = ChatUtils.prepareConnection(httpConnection);
            // Both connect and read time out after 30 seconds, so the thread cannot block
            // indefinitely on a stalled server.
            httpConnection.setConnectTimeout(30 * 1000);
            httpConnection.setReadTimeout(30 * 1000);
            httpConnection.setInstanceFollowRedirects(true);
            int responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = httpConnection.getInputStream();
                String css = StreamUtils.readString(in);
                // A whitespace-only body is ignored, so an earlier stored stylesheet is kept
                // rather than overwritten with an empty one.
                if (css.trim().length() > 0) {
                    if(UiUtils.getPreferences() != null) {
                        SharedPreferences.Editor editor = UiUtils.getPreferences().edit();
                        editor.putString("article_css", css.trim());
                        // apply() commits in the background without blocking this thread.
                        editor.apply();
                    }
                }
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }
}
