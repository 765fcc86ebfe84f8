/*
 * Requests a visitor's transcript from getvisitortranscript.mls with a GET request and stores a
 * non-empty reply through TimeUtils.saveTranscript. fetchTranscript builds its parameters from the
 * constructor values and shared preferences, and sends only while CONNECTED. onComplete saves the
 * reply under chatId when one was given, otherwise under the conversation id of the chat found by
 * sessionId. All other callbacks are empty, and send exceptions are only logged.
 */
package chat.api;

import android.content.SharedPreferences;
import android.util.Log;

import common.ApiConstants;
import json.JsonUtils;

import common.TimeUtils;
import ui.UiUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimeZone;

import models.Chat;

import network.HttpRequest;
import network.PexException;
import network.Request;
import network.RequestError;
import network.RequestListener;
import network.Response;

import sdk.ChatSdk;

import app.articles.ChatUtils;

import wms.WmsEventException;

public class TranscriptRequest implements RequestListener {

    private String chatId;
    private String sessionId;
    private String visitorId;
    private String uvid;
    private long fromTime;

    public TranscriptRequest(String chatId, String sessionId, String visitorId, String uvid, long fromTime) {
        this.chatId = chatId;
        this.sessionId = sessionId;
        this.visitorId = visitorId;
        this.uvid = uvid;
        this.fromTime = fromTime;
    }

    @Override
    public void onUpdate(Response response) {

    }

    @Override
    public void onProgress(Response response) {

    }

    @Override
    public void onComplete(Response response, boolean isSuccessful) {

        // Nothing is saved unless the request succeeded and a reply exists.
        if (isSuccessful && response != null) {
            ChatUtils.log("PXRGetVisitorTranscript call completed");
            Object content = response.getContent();
            // The content is turned into JSON and parsed back, giving a plain table from which the
            // "d" list is read.
            String value = JsonUtils.toJson(content);

            ArrayList list = (ArrayList) ((Hashtable) JsonUtils.parse(value)).get("d");
            // A missing or empty "d" list saves nothing.
            if (list != null && !list.isEmpty()) {
                if (this.chatId != null) {
                    TimeUtils.getInstance().saveTranscript(this.chatId, this.sessionId, list, false);
                } else {
                    // Without chatId, the chat is looked up by sessionId, and that chat must exist
                    // for its conversation id to be read.
                    Chat appChat = ChatUtils.getChat(this.sessionId);
                    TimeUtils.getInstance().saveTranscript(appChat.getConversationId(), this.sessionId, list, false);
                }
            }
        }
    }

    @Override
    public void onFailure(RequestError error) {

    }

    @Override
    public void onNotSent(Request request) {

    }

    @Override
    public void onTimeout(Request request) {

    }

    public void fetchTranscript() {
        // The "annonid" value and the app and access keys are read from these preferences.
        SharedPreferences settings = UiUtils.getPreferences();
        Hashtable<String, Object> parameters = new Hashtable<String, Object>();
        if (this.visitorId != null) {
            parameters.put("visitorid", this.visitorId);
        }

        if (this.uvid != null) {
            parameters.put("uvid", this.uvid);
        }

        // Hashtable rejects null, so uid is left out until the "annonid" preference is stored.
        String uid = settings.getString("annonid", null);
        if (uid != null) {
            parameters.put("uid", uid);
        }
        // The device's offset from UTC in minutes, e.g. "330" for UTC+05:30.
        parameters.put("tzoffset", String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000));
        parameters.put("type", "mobile");
        // A start time is sent only when positive; 0 or less asks for the transcript without one.
        if (this.fromTime > 0) {
            parameters.put("ftime", String.valueOf(this.fromTime));
        }

        // When not connected, no request is sent and no callback follows.
        if (ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
            HttpRequest request = new HttpRequest(ApiConstants.PEX_SERVICE, ChatUtils.getPortalName() + "/" + "getvisitortranscript.mls", parameters);
            request.setMethod("GET");
            request.setListener(this);
            try {
                request.addHeader("X-Pex-Agent", UiUtils.getPexAgent());
                request.addHeader("X-Mobilisten-Version-Name", ChatUtils.getSdkVersionName());
                request.addHeader("X-Mobilisten-Platform", ChatUtils.getPlatform());

                // Unlike AddVisitHandler, these keys come from the stored preferences rather than
                // from ChatUtils.
                String appKey = settings.getString("salesiq_appkey", null);
                String accessKey = settings.getString("salesiq_accesskey", null);
                request.addHeader("X-appkey", appKey);
                request.addHeader("X-accesskey", accessKey);
                request.addHeader("X-bundleid", ChatSdk.getInstance().getContext().getPackageName());
                ConnectionManager.send(request);
            } catch (PexException e) {
                // A failed send is only logged; no callback runs and nothing is retried.
                Log.e(UiUtils.getLogTag(), e.getMessage());
            } catch (WmsEventException e) {
                Log.e(UiUtils.getLogTag(), e.getMessage());
            }
        }
    }

}
