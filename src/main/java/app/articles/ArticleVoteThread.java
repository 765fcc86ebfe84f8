/*
 * Sends one vote action for an article to the server on its own thread and, when the server
 * confirms it, stores the vote in the local articles table. The JSON body holds only the action. A
 * 200 response is parsed for a rate type and an echoed article id. Unless the action is "viewed",
 * a local "receivearticles" broadcast then reports the article, the action and whether the vote
 * was stored.
 */
package app.articles;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.provider.DbContract;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import sdk.ChatSdk;
import json.JsonUtils;
import config.ServerConfig;
import streams.StreamUtils;

public class ArticleVoteThread extends Thread {

	private String articleId, action;
	private int count;

	public ArticleVoteThread(String articleId, String action, int count) {
		this.articleId = articleId;
		this.action = action;
		this.count = count;
	}

	public void run() {
		// With no portal name the thread ends before any request or broadcast.
		if (ChatUtils.getPortalName() == null)
			return;
		try {
			String relPath = "/visitor/v2/%1$s/articles/%2$s/vote";
			String currentUrl = ServerConfig.getBaseUrl();
			currentUrl += String.format(relPath, ChatUtils.getPortalName(), articleId);
			URL url = new URL(currentUrl);
			ChatUtils.log("Articles vote | url: " + currentUrl);
			HttpURLConnection conn = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection()));
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(30 * 1000);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("action", action);

			// The writer is closed before getResponseCode, which is the call that completes the
			// request and reads the status.
			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(jsonObject.toString());
			writer.flush();
			writer.close();

			// Stays false for a non-200 code, an empty body, a parse error, a missing or different
			// id, or rate type 2.
			boolean success = false;
			int responseCode = conn.getResponseCode();
			ChatUtils.log("Articles vote | status code: " + responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				try {
					final String response = StreamUtils.readString(conn.getInputStream());
					if (!response.isEmpty()) {
						ChatUtils.log("Articles vote | response: " + response);
						Hashtable ht = (Hashtable) JsonUtils.parse(response);
						if (ht != null) {
							ArrayList votetype = (ArrayList) ht.get("type");
							// Defaults to 0 when the response has no "type" list; only its first
							// element is read.
							int rateType = 0;
							if (votetype != null) {
								rateType = ChatUtils.toInt(votetype.get(0));
							}
							String remoteId = ChatUtils.asText(ht.get("id"));
							// The id comes back as text that is parsed again as JSON; its first
							// element must print the same as articleId.
							ArrayList idWrapper = (ArrayList) JsonUtils.parse(remoteId);
							// rate type 2 removes the vote, so nothing is stored for it
							if (idWrapper != null && String.valueOf(idWrapper.get(0)).equals(articleId) && rateType != 2) {
								success = true;

								try {
									ContentResolver cr = ChatSdk.getInstance().getContext().getContentResolver();
									ContentValues values = new ContentValues();
									values.put("RATED_TYPE", rateType);
									// Type 3 stores count + 1 as LIKES and type 4 stores it as
									// DISLIKES; for example count 7 becomes 8. Other types store
									// only RATED_TYPE.
									if (rateType == 3)
										values.put("LIKES", count + 1);
									else if (rateType == 4)
										values.put("DISLIKES", count + 1);
									cr.update(DbContract.ArticlesTable.CONTENT_URI, values, "ARTICLE_ID =? ", new String[] { articleId });

								} catch (Exception e) {
									ChatUtils.logException(e);
								}
							}
						}
					}
				} catch (Exception e) {
					ChatUtils.logException(e);
				}
			}
			// Runs after the inner catch, so a parse or database error still gives a broadcast
			// with status false. An exception before this point skips the broadcast.
			if (!action.equalsIgnoreCase("viewed")) {
				Intent intent = new Intent("receivearticles");
				intent.putExtra("message", "articles_vote");
				intent.putExtra("articleId", articleId);
				intent.putExtra("action", action);
				intent.putExtra("status", success);
				LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
			}

		} catch (Exception e) {
			ChatUtils.logException(e);
		}
	}
}
