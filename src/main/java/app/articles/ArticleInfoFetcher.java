/*
 * Fetches one article by id from the visitor API on its own thread and saves it to the local chat
 * database. It then sends a "receivearticles" local broadcast carrying the article id so screens
 * can refresh. Without a portal name or article id it returns at once. A non-200 status is logged
 * but its body is never read, and every exception is caught and logged, so callers get no error
 * signal.
 */
package app.articles;

import android.content.Intent;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import config.ServerConfig;
import json.JsonUtils;
import models.ArticleData;
import sdk.ChatSdk;
import streams.StreamUtils;

/**
 * Async task to fetch single article information
 */
public class ArticleInfoFetcher extends Thread {

    private final String articleId ;

    public ArticleInfoFetcher(String articleId) {
        this.articleId = articleId;
    }

    @Override
    public void run() {
        // Both values go into the URL path, so a null would otherwise be formatted as the literal
        // text "null".
        if (ChatUtils.getPortalName() == null || articleId == null) {
            return;
        }
        try {
            // For portal "v1" and article "a9" the path is "/visitor/v2/v1/articles/a9", appended
            // to the base URL.
            String urlString = ServerConfig.getBaseUrl() +  String.format("/visitor/v2/%1$s/articles/%2$s", ChatUtils.getPortalName(), articleId);
            URL url = new URL(urlString);
            ChatUtils.log(("Get article info | url: ") + urlString);
            HttpURLConnection httpConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            httpConnection = ChatUtils.prepareConnection(httpConnection);
            httpConnection.setConnectTimeout(30 * 1000);
            httpConnection.setReadTimeout(30 * 1000);
            httpConnection.setInstanceFollowRedirects(true);
            // getResponseCode() is what actually sends the request and waits for the reply.
            int responseCode = httpConnection.getResponseCode();
            ChatUtils.log("Get article info | status code: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = httpConnection.getInputStream();
                String text = StreamUtils.readString(in);
                ChatUtils.log("Get article info | response: " + text);
                // The body is expected to be a JSON object whose "data" member holds the article
                // fields, which ArticleData builds the model from.
                Hashtable<String,Object> responseTable = (Hashtable<String,Object>) JsonUtils.parse(text);
                Hashtable articleData = (Hashtable) responseTable.get("data");
                // Saving happens before the broadcast so receivers that read the database already
                // find the new article.
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.saveArticle(ChatSdk.getInstance().getContext().getContentResolver(), new ArticleData(articleData));
                Intent intent = new Intent("receivearticles");
                intent.putExtra("message", "articles");
                intent.putExtra("article_id", articleId);
                // LocalBroadcastManager delivers only to receivers registered inside this app's
                // process.
                LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }
}
