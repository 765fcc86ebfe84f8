package tasks;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.ChatUtils;
import config.ServerConfig;
import json.JsonUtils;
import sdk.ChatSdk;
import streams.StreamUtils;

/**
 * Sends the visitor's answer to machine translation of the chat into lang: GET
 * /{portal}/translation.ls?visitorid=..&lang=..&accept=true|false. On success the chat is
 * refreshed.
 */
public class TranslationTask {

    private final String visitorChatId;
    private final String lang;
    private final boolean accept;

    public TranslationTask(String visitorChatId, String lang, boolean accept) {
        this.visitorChatId = visitorChatId;
        this.lang = lang;
        this.accept = accept;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = ServerConfig.getBaseUrl() + "/" + ChatUtils.getPortalName() + "/translation.ls?visitorid=" + URLEncoder.encode(visitorChatId, "UTF-8") + "&lang=" + URLEncoder.encode(lang, "UTF-8") + "&accept=" + accept;
                    HttpURLConnection conn = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection()));
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    int code = conn.getResponseCode();
                    ChatUtils.log("Translation | status code: " + code);
                    if (code == HttpURLConnection.HTTP_OK) {
                        ArrayList list = (ArrayList) JsonUtils.parse(StreamUtils.readString(conn.getInputStream()));
                        Hashtable state = (Hashtable) ((Hashtable) list.get(0)).get("objString");
                        Intent intent = new Intent("receivelivechat");
                        intent.putExtra("message", "refreshchat");
                        intent.putExtra("chid", String.valueOf(state.get("chid")));
                        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        }).start();
    }
}
