/*
 * Fetches the article list for one category, or for all categories when none is given, saves it to
 * the local database and signals listeners. A "list" response replaces the cached articles for
 * that category, then the optional FAQListener receives the cached articles or an invalid-category
 * failure. Any 200 response also updates ArticleCache for the category and sends a
 * "receivearticles" broadcast. On an error status the JSON error body is checked, and only the two
 * codes that mean a bad category id become failure 608. Other error codes and exceptions never
 * reach the listener.
 */
package app.articles;

import android.content.Intent;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.listeners.FAQListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import config.ServerConfig;
import json.JsonUtils;
import models.ArticleData;
import sdk.ChatSdk;
import streams.StreamUtils;

/**
 * Async task to fetch articles list for the given category.
 */
public class ArticleListFetcher extends Thread {
    /**
     * A null or empty id leaves out the category filter and asks for articles from all categories.
     */
    private String categoryId ;
    /**
     * Zero leaves out the limit parameter, so the server's default applies.
     */
    private int limit ;
    /**
     * Stays null when the two-argument constructor is used, which makes every callback below a
     * no-op.
     */
    private FAQListener listener = null;

    public ArticleListFetcher(final String categoryId, final int limit) {
        this.categoryId = categoryId;
        this.limit = limit;
    }

    public ArticleListFetcher(final String categoryId, final int limit, FAQListener listener) {
        this.categoryId = categoryId;
        this.limit = limit;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (ChatUtils.getPortalName() == null) {
            return ;
        }
        try {
            String urlString = ServerConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/articles", ChatUtils.getPortalName());
            // app_id is always the first query parameter, so the optional ones can start with "&".
            // For portal "p1", app "a1", category "c7" and limit 10 the query becomes
            // "/visitor/v2/p1/articles?app_id=a1&category_id=c7&limit=10".
            urlString += "?app_id=" + ChatUtils.getAppId();
            if(categoryId != null && categoryId.length() > 0) {
                urlString += "&category_id=" + categoryId;
            }
            if (limit != 0) {
                urlString += "&limit=" + limit;
            }
            ChatUtils.log(("Get articles | url: ") + urlString);
            HttpURLConnection httpConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());
            httpConnection = ChatUtils.prepareConnection(httpConnection);
            httpConnection.setConnectTimeout(30 * 1000);
            httpConnection.setReadTimeout(30 * 1000);
            httpConnection.setInstanceFollowRedirects(true);
            int responseCode = httpConnection.getResponseCode();
            ChatUtils.log("Get articles | status code: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                InputStream in = httpConnection.getInputStream();
                String text = StreamUtils.readString(in);
                Hashtable<String,Object> responseTable = (Hashtable<String,Object>) JsonUtils.parse(text);
                String objectType = ChatUtils.asText(responseTable.get("object"));
                ChatUtils.log("Get articles | object type: " + objectType);
                // Only a list payload touches the cache; a 200 response of another object type
                // still reaches the broadcast below, but clears and saves nothing and never calls
                // the listener.
                if("list".equalsIgnoreCase(objectType)) {
                    // Old entries are cleared before saving, so articles removed on the server
                    // vanish locally. The clear also runs when "data" is absent.
                    ChatUtils.clearArticlesForCategory(categoryId);
                    ChatUtils.log("Deleting previous articles | category_id : " + categoryId);
                    ArrayList<Hashtable<String,Object>> data = (ArrayList<Hashtable<String,Object>>) responseTable.get("data");
                    if (data != null) {
                        ChatUtils.log("Get articles | total_count : " + data.size());
                        for(int i = 0; i < data.size(); ++i) {
                            Hashtable articleData = data.get(i);
                            com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.saveArticle(ChatSdk.getInstance().getContext().getContentResolver(), new ArticleData(articleData));
                        }
                    }
                    if(listener != null) {
                        // Only a null id reads the whole cache. An empty string, although it was
                        // dropped from the URL, goes through the isValidCategoryId branch.
                        if(categoryId == null) {
                            ArrayList<ArticleData> articles = ChatUtils.getCachedArticles(null);
                            listener.onSuccess(articles);
                        } else if(ChatUtils.isValidCategoryId(categoryId)) {
                            ArrayList<ArticleData> articles = ChatUtils.getCachedArticles(categoryId);
                            listener.onSuccess(articles);
                        } else {
                            // 608 is the failure code this class uses on every invalid-category
                            // path.
                            listener.onFailure(608, "invalid category id");
                        }
                    }
                }
                // Runs for any 200 response, whatever its object type.
                ArticleCache.updateCategory(categoryId);
                Intent intent = new Intent("receivearticles");
                intent.putExtra("message", "articles");
                LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
            } else {
                // For non-200 statuses the server's JSON error is read from the error stream
                // rather than the input stream.
                InputStream in = httpConnection.getErrorStream();
                String text = StreamUtils.readString(in);
                Hashtable<String,Object> responseTable = (Hashtable<String,Object>) JsonUtils.parse(text);
                if(responseTable.containsKey("error")) {
                    Hashtable errorTable = (Hashtable) responseTable.get("error");
                    if(errorTable.containsKey("code")) {
                        int errorCode = ChatUtils.toInt(errorTable.get("code"));
                        // Code 17001 counts as a bad category only when its message is "Invalid
                        // Category Id", compared without regard to case.
                        if(17001 == errorCode) {
                            if(errorTable.containsKey("message") && "Invalid Category Id".equalsIgnoreCase(ChatUtils.asText(errorTable.get("message")))) {
                                if(listener != null) {
                                    listener.onFailure(608, "invalid category id");
                                }
                            }
                        } else if (1007 == errorCode){
                            String param = ChatUtils.asText(errorTable.get("param"));
                            if("category_id".equalsIgnoreCase(param)) {
                                if(listener != null) {
                                    listener.onFailure(608, "invalid category id");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Network, parsing and cast failures all end here and are logged only, with no
            // listener callback.
            ChatUtils.logException(e);
        }
    }
}
