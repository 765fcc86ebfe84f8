package app.visitor;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.provider.ChatDatabase;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.ChatUtils;
import config.ServerConfig;
import json.JsonUtils;
import models.Chat;
import sdk.ChatSdk;
import streams.StreamUtils;

/**
 * One request of the chat tasks to the chat server, sent on the calling thread, with the reply's
 * status code and parsed body. Replies of "/visitor/v2/" paths carry "data" or "error"; replies of
 * ".ls" paths are a list whose first item has "objString".
 */
final class ServerCall {

    final int code;
    final Object body;

    private ServerCall(int code, Object body) {
        this.code = code;
        this.body = body;
    }

    /** "/visitor/v2/{portal}/conversations/{id}" + rest */
    static String conversationPath(String id, String rest) {
        return "/visitor/v2/" + ChatUtils.getPortalName() + "/conversations/" + id + rest;
    }

    /** "/{portal}/{name}.ls?..." with each value URL-encoded; null values are left out. */
    static String lsPath(String name, String... keysAndValues) throws IOException {
        StringBuilder path = new StringBuilder("/" + ChatUtils.getPortalName() + "/" + name);
        char separator = '?';
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                path.append(separator).append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
                separator = '&';
            }
        }
        return path.toString();
    }

    /**
     * Sends method to BASE + path, with json (a table or list, may be null) as the JSON body.
     */
    static ServerCall send(String method, String path, Object json) throws IOException {
        HttpURLConnection conn = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(ServerConfig.getBaseUrl() + path).openConnection()));
        conn.setConnectTimeout(30 * 1000);
        conn.setReadTimeout(30 * 1000);
        conn.setRequestMethod(method);
        if (json != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(JsonUtils.toJson(json));
            writer.close();
        }
        int code = conn.getResponseCode();
        String text = StreamUtils.readString(code < 400 ? conn.getInputStream() : conn.getErrorStream());
        ChatUtils.log(method + " " + path + " | " + code + " " + text);
        return new ServerCall(code, text == null || text.trim().isEmpty() ? null : JsonUtils.parse(text));
    }

    boolean isOk() {
        return code == HttpURLConnection.HTTP_OK;
    }

    /** The reply's "data" table, or the "objString" of its first item; null if neither. */
    Hashtable data() {
        if (body instanceof Hashtable && ((Hashtable) body).get("data") instanceof Hashtable) {
            return (Hashtable) ((Hashtable) body).get("data");
        }
        if (body instanceof ArrayList && !((ArrayList) body).isEmpty() && ((ArrayList) body).get(0) instanceof Hashtable) {
            Object objString = ((Hashtable) ((ArrayList) body).get(0)).get("objString");
            return objString instanceof Hashtable ? (Hashtable) objString : null;
        }
        return null;
    }

    /** The "error" table's code, or 0. */
    int errorCode() {
        Hashtable error = error();
        return error == null ? 0 : ChatUtils.toInt(error.get("code"));
    }

    /** The "error" table's message, or null. */
    String errorMessage() {
        Hashtable error = error();
        return error == null || error.get("message") == null ? null : String.valueOf(error.get("message"));
    }

    private Hashtable error() {
        return body instanceof Hashtable && ((Hashtable) body).get("error") instanceof Hashtable ? (Hashtable) ((Hashtable) body).get("error") : null;
    }

    /**
     * Writes the chat state a reply carries (status, department, attender) into the local chat,
     * saves it and tells the chat screen. Does nothing without a chat or state.
     */
    static void updateChat(Chat chat, Hashtable state) {
        if (chat == null || state == null) {
            return;
        }
        if (state.get("status") != null) {
            chat.setStatus(ChatUtils.toInt(state.get("status")));
        }
        if (state.get("department_id") != null) {
            chat.setDepartmentId(String.valueOf(state.get("department_id")));
        }
        if (state.get("attender_id") != null) {
            chat.setAttenderId(String.valueOf(state.get("attender_id")));
        }
        ChatDatabase.INSTANCE.saveChat(ChatSdk.getInstance().getContext().getContentResolver(), chat);
        broadcast("refreshchat", chat.getChatId());
    }

    /** Broadcasts receivelivechat with the message and, when not null, the chat id. */
    static void broadcast(String message, String chatId) {
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", message);
        if (chatId != null) {
            intent.putExtra("chid", chatId);
        }
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
    }
}
