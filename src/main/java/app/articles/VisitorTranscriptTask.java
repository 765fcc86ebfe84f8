/*
 * Fetches a visitor's chat transcript on a background thread by building a query from the
 * constructor's fields and sending a GET request to the portal's transcript endpoint. A 200 reply
 * is parsed as a JSON list and stored through TimeUtils under a chat id and the key. Non-200
 * replies are only logged, so the callback does not fire for them. Callers start the thread so
 * that run() executes off the calling thread.
 */
package app.articles;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import streams.StreamUtils;
import common.TimeUtils;
import ui.UiUtils;
import config.ServerConfig;
import json.JsonUtils;
import models.Chat;
import app.visitor.TranscriptCallback;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimeZone;

public class VisitorTranscriptTask extends Thread {

    private String key;
    private String chatId;
    private String visitorId, uvId;
    private long fromTime;
    private boolean conversation;
    private TranscriptCallback callback;

    public VisitorTranscriptTask(String chatId, String key, String visitorId, String uvId, long fromTime, boolean conversation, TranscriptCallback callback) {
        this.chatId = chatId;
        this.key = key;
        this.visitorId = visitorId;
        this.uvId = uvId;
        this.fromTime = fromTime;
        this.conversation = conversation;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String annonId = (UiUtils.getPreferences().getString("annonid", null));
            // getOffset returns milliseconds, so integer division by 60000 sends minutes: for
            // example, 19800000 ms becomes 330, and zones west of UTC give negative values. A
            // missing annonid preference is appended as the text "null".
            String urlString = ServerConfig.getBaseUrl() + "/" + ChatUtils.getPortalName() + "/getvisitortranscript.ls" + "?tzoffset=" + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000 + "&uid=" + annonId;

            // Exactly one of the two flags is sent; conversation mode also asks for JSON through
            // the Accept header below.
            if (!conversation) {
                urlString += "&type=mobile";
            } else {
                urlString += "&conversation=true";
            }

            if (visitorId != null)
                urlString += "&visitorid=" + visitorId;

            if (uvId != null)
                urlString += "&uvid=" + uvId;

            // A fromTime of 0 leaves out ftime, so no start time is sent.
            if (fromTime != 0) {
                urlString += "&ftime=" + fromTime;
            }

            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // A connect or read lasting over 30 seconds throws, and the catch below reports it
            // through the callback.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);

            if (conversation) {
                connection.setRequestProperty("Accept", "application/json");
            }

            int rescode = connection.getResponseCode();
            ChatUtils.log("Visitor Transcript | code : " + rescode);

            if (rescode == HttpURLConnection.HTTP_OK) {
                String result = StreamUtils.readString(connection.getInputStream());
                ChatUtils.log("Visitor Transcript | response : " + result);

                // If the parsed value is not an ArrayList, the cast throws and the catch reports
                // 0.
                ArrayList list = (ArrayList) JsonUtils.parse(result);

                // On a 200 answer the callback fires only when parsing yields null, reporting 0
                // for this key; a stored transcript does not trigger it here.
                if (list != null) {
                    if (chatId != null) {
                        TimeUtils.getInstance().saveTranscript(chatId, key, list, false);
                    } else {
                        // Without a chat id, it is looked up by key; a null chat makes getChatId
                        // throw, which is handled by the catch.
                        Chat chat = ChatUtils.getChat(key);
                        TimeUtils.getInstance().saveTranscript(chat.getChatId(), key, list, false);
                    }

                } else {
                    if (callback != null) {
                        callback.onComplete(key, 0);
                    }
                }
            } else {
                String error = StreamUtils.readString(connection.getErrorStream());
                ChatUtils.log("Visitor Transcript | response " + error);
            }
        } catch (Exception e) {
            // A failed fetch is reported as an answer without a code.
            ChatUtils.logException(e);
            if (callback != null) {
                callback.onComplete(key, 0);
            }
        }
    }
}
