/*
 * Builds and posts an add-visit request for one chat session, and acts as that request's listener
 * to handle the reply. sendAddVisit gathers visitor, chat and cached values into a parameter
 * table. It sends the request only while the connection is CONNECTED, then records the
 * conversation id as the add-visit key and sets the pending flag in ArticleCache. In the
 * callbacks, a CU_ID reply goes to TimeUtils, an exception reply or a transport failure marks a
 * message FAILURE and broadcasts "onInvalidOperation", and an EMBEDOFFLINE error starts a
 * ChatSendTask instead. The pending flag is cleared on the exception, EMBEDOFFLINE and failure
 * paths.
 */
package chat.api;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import common.ApiConstants;
import json.JsonUtils;

import common.TimeUtils;
import ui.UiUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import models.Agent;
import models.Chat;
import models.ChatMessage;

import network.HttpRequest;
import network.PexException;
import network.Request;
import network.RequestError;
import network.RequestListener;
import network.Response;

import org.json.JSONObject;

import sdk.ChatSdk;
import sdk.VisitorLocation;

import app.visitor.ChatSendTask;

import app.articles.ArticleCache;
import app.articles.ChatUtils;

import wms.WmsEventException;

public class AddVisitHandler implements RequestListener {

    /**
     * Supplies the department, question, conversation id, visitor id and attender values for the
     * request, and the chat id used to find its last message.
     */
    private Chat chatSession;
    /**
     * May be null: every use checks it first, and with no pending message there is no "meta" or
     * "msgid" and no status to mark.
     */
    private ChatMessage pendingMessage;
    /**
     * When true, the request carries autotrigger=true and the flag is passed on to
     * handleAddVisitResponse.
     */
    private boolean autoTrigger;
    /**
     * When true, the exception reply in onComplete and onNotSent leave the pending message's
     * status unchanged.
     */
    private boolean skipFailure;

    public AddVisitHandler(Chat chatSession, ChatMessage pendingMessage, boolean autoTrigger, boolean skipFailure) {
        this.chatSession = chatSession;
        this.pendingMessage = pendingMessage;
        this.autoTrigger = autoTrigger;
        this.skipFailure = skipFailure;
    }

    /**
     * Shared path for transport failure, timeout and a request that could not be sent. It
     * ignores skipFailure. With no current agent, or an agent whose type is "conversation", the
     * chat's last message gets FAILURE. Otherwise the pending message does.
     */
    private void reportInvalidOperation() {
        // Stops the ArticleCache timer before any status change, as onComplete also does first.
        ArticleCache.cancelTimer();
        Context context = ChatSdk.getInstance().getContext();
        ContentResolver contentResolver = context.getContentResolver();
        Agent agent = ArticleCache.getAgent();
        ChatMessage message;
        // Calling equalsIgnoreCase on the literal keeps a null agent type from throwing; a null
        // type takes the pending-message branch.
        if (agent == null || "conversation".equalsIgnoreCase(agent.getType())) {
            message = ChatUtils.getLastMessage(this.chatSession.getChatId());
        } else {
            message = this.pendingMessage;
        }
        // A handler without a pending message, or a chat without messages, has none to mark.
        if (message != null) {
            message.setStatus(DbContract.MessageStatus.FAILURE.getValue());
            ChatDatabase.INSTANCE.updateMessage(contentResolver, message);
        }
        // Sent whether or not a message was marked, so receivers always learn of the failure.
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "onInvalidOperation");
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
        // Only the pending flag is reset; the add-visit key set by sendAddVisit keeps its value.
        ArticleCache.setAddVisitPending(false);
    }

    /**
     * Progress and update callbacks are not used by this request.
     */
    @Override
    public void onProgress(Response response) {

    }

    @Override
    public void onComplete(Response response, boolean messageOffline) {
        ArticleCache.cancelTimer();
        // The reply is only read when it exists and the flag is true; otherwise only the timer is
        // cancelled.
        if (response != null && messageOffline) {
            ChatUtils.log("Mobilisten AddVisit API - " + messageOffline + " Response = " + response);
            // Requires a table whose "d" list holds at least one table with a table under
            // "objString"; any other shape makes these casts or get(0) throw out of the callback.
            Hashtable responseContent = (Hashtable) response.getContent();
            ArrayList array = (ArrayList) responseContent.get("d");
            Hashtable resp = (Hashtable) array.get(0);
            Hashtable objString = (Hashtable) resp.get("objString");

            // The keys are tested in the order CU_ID, exception, ERROR, and the first match wins;
            // a reply with none of them changes nothing and leaves the pending flag set.
            if (objString.containsKey("CU_ID")) {
                TimeUtils.getInstance().handleAddVisitResponse(resp, chatSession.getConversationId(), autoTrigger);
            } else if (objString.containsKey("exception")) {
                // Unlike reportInvalidOperation, this path honours skipFailure and always marks
                // the pending message rather than the chat's last message.
                if (!skipFailure && pendingMessage != null) {
                    pendingMessage.setStatus(DbContract.MessageStatus.FAILURE.getValue());
                    ContentResolver contentResolver = ChatSdk.getInstance().getContext().getContentResolver();
                    ChatDatabase.INSTANCE.updateMessage(contentResolver, pendingMessage);
                }
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "onInvalidOperation");
                LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
                ArticleCache.setAddVisitPending(false);
            } else if (objString.containsKey("ERROR")) {
                String error = ChatUtils.asText(objString.get("ERROR"));
                // Only EMBEDOFFLINE is handled; any other ERROR value sends no broadcast and
                // leaves the pending flag set.
                if (error.equalsIgnoreCase("EMBEDOFFLINE")) {
                    ArticleCache.setAddVisitPending(false);
                    // The chat's question is handed to ChatSendTask with the visitor, department
                    // and conversation ids, so it is sent by that task.
                    new ChatSendTask(ChatUtils.getVisitorId(), this.chatSession.getQuestion(), this.chatSession.getDepartmentId(), this.chatSession.getConversationId()).start();
                }
            }
        }
    }

    @Override
    public void onNotSent(Request request) {
        // A request that never went out is marked NOTSENT rather than FAILURE; no broadcast is
        // sent and the pending flag is left as it is.
        if (!skipFailure && pendingMessage != null) {
            ContentResolver contentResolver = ChatSdk.getInstance().getContext().getContentResolver();
            pendingMessage.setStatus(DbContract.MessageStatus.NOTSENT.getValue());
            ChatDatabase.INSTANCE.updateMessage(contentResolver, pendingMessage);
        }
    }

    @Override
    public void onFailure(RequestError error) {
        ChatUtils.log("Mobilisten AddVisit API - onFailure");
        this.reportInvalidOperation();
    }

    @Override
    public void onTimeout(Request request) {
        ChatUtils.log("Mobilisten AddVisit API - onTimeOut");
        this.reportInvalidOperation();
    }

    @Override
    public void onUpdate(Response response) {

    }

    /**
     * Hashtable.put throws NullPointerException on a null value, so the optional values are
     * guarded. The unguarded ones (name, deptid, ques, annonid, ack_key, and msgid when there is a
     * pending message) must be non-null.
     */
    public void sendAddVisit() {

        Hashtable<String, Object> parameters = new Hashtable<String, Object>();
        parameters.put("name", ChatUtils.getVisitorName());

        if (ChatSdk.Visitor.getEmail() != null) {
            parameters.put("email", ChatSdk.Visitor.getEmail());
        }
        if (ChatSdk.Visitor.getPhone() != null) {
            parameters.put("phone", ChatSdk.Visitor.getPhone());
        }
        parameters.put("deptid", this.chatSession.getDepartmentId());

        parameters.put("ques", this.chatSession.getQuestion());

        if (pendingMessage != null && pendingMessage.getContent() != null)
            parameters.put("meta", new JSONObject(pendingMessage.getContent()).toString());

        parameters.put("annonid", ChatUtils.getVisitorId());
        if (ChatUtils.getUvid() != null) {
            parameters.put("uvid", ChatUtils.getUvid());
        }
        if (ChatUtils.getEmbedName() != null) {
            parameters.put("embeduname", ChatUtils.getEmbedName());
        }
        if (ChatUtils.getSessionId() != null) {
            parameters.put("lsid", ChatUtils.getSessionId());
        }
        if (this.chatSession.getVisitorId() != null) {
            parameters.put("visitorid", this.chatSession.getVisitorId());
        }
        // Custom info is sent as JSON, and only when at least one entry exists.
        if (!ChatSdk.Visitor.getCustomInfo().isEmpty()) {
            parameters.put("cinfo", JsonUtils.toJson(ChatSdk.Visitor.getCustomInfo()));
        }

        // The chat's own attender email takes priority over the conversation-wide one; when both
        // are null the key is omitted.
        if (this.chatSession.getAttenderEmail() != null) {
            parameters.put("attenderemail", this.chatSession.getAttenderEmail());
        } else if (ChatSdk.Conversation.getAttenderEmail() != null) {
            parameters.put("attenderemail", ChatSdk.Conversation.getAttenderEmail());
        }

        if (this.chatSession.getAttenderId() != null) {
            parameters.put("attender", this.chatSession.getAttenderId());
        }
        if (this.autoTrigger) {
            parameters.put("autotrigger", "true");
        }

        if (ChatUtils.getAvuid() != null) {
            parameters.put("avuid", ChatUtils.getAvuid());
        }
        if (ChatUtils.getCvuid() != null) {
            parameters.put("cvuid", ChatUtils.getCvuid());
        }
        if (ChatUtils.getZldp() != null) {
            parameters.put("_zldp", ChatUtils.getZldp());
        }

        // The subscribe state is used up here. It is cleared before the connection check, so it is
        // gone even when no request is sent.
        if (ArticleCache.hasSubscribeState()) {
            parameters.put("subscribe", String.valueOf(ArticleCache.getSubscribeState()));
            ArticleCache.clearSubscribeState();
        }
        // These three flags are sent with every request.
        parameters.put("includebots", "true");
        parameters.put("isbotchat", "true");

        if (pendingMessage != null)
            parameters.put("msgid", pendingMessage.getMessageId());

        parameters.put("questionasmessage", "true");
        // The conversation id serves as ack_key and, below, as the add-visit key.
        parameters.put("ack_key", chatSession.getConversationId());

        // Latitude and longitude are always included; the other location fields are added only
        // when non-null.
        if (ChatSdk.Visitor.getLocation() != null) {
            VisitorLocation location = ChatSdk.Visitor.getLocation();
            Hashtable<String, Object> locationParams = new Hashtable<>();
            locationParams.put("latitude", location.getLatitude());
            locationParams.put("longitude", location.getLongitude());
            if (location.getCountry() != null && location.getCountry() != null) {
                locationParams.put("country", location.getCountry());
            }

            if (location.getCity() != null) {
                locationParams.put("city", location.getCity());
            }

            if (location.getState() != null) {
                locationParams.put("state", location.getState());
            }

            if (location.getCountryCode() != null) {
                locationParams.put("country_code", location.getCountryCode());
            }

            if (location.getZip() != null) {
                locationParams.put("zip", location.getZip());
            }
            // The location table goes out as Hashtable.toString() text, in the {key=value, ...}
            // form.
            parameters.put("address", locationParams.toString());
        }

        // When not connected, nothing further happens: no request, no key or pending flag, no
        // callback and no status change.
        if (ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {

            try {

                HttpRequest request = new HttpRequest(ApiConstants.PEX_SERVICE, ChatUtils.getPortalName() + "/addvist.wms", parameters);
                request.addHeader("X-Pex-Agent", UiUtils.getPexAgent());
                request.addHeader("X-appkey", ChatUtils.getAppKey());
                request.addHeader("X-accesskey", ChatUtils.getAccessKey());
                request.addHeader("X-bundleid", ChatSdk.getInstance().getContext().getPackageName());

                request.addHeader("X-Mobilisten-Version", ChatUtils.getSdkVersion() + "");
                request.addHeader("X-Mobilisten-Version-Name", ChatUtils.getSdkVersionName());
                request.addHeader("X-Mobilisten-Platform", ChatUtils.getPlatform());
                request.addHeader("X-SIQ-Channel", "android");

                request.setMethod("POST");

                // Routes the request's outcome to the callbacks above.
                request.setListener(this);

                // the same conversation is not sent twice while its add-visit is pending
                if (!this.chatSession.getConversationId().equals(ArticleCache.getAddVisitKey()))
                    ConnectionManager.send(request);

                // Both are set whether or not the send above ran, so a repeat call for the same
                // conversation keeps the flag true without a new request.
                ArticleCache.setAddVisitKey(this.chatSession.getConversationId());
                ArticleCache.setAddVisitPending(true);
            } catch (PexException e) {
                // On either exception the key is left unchanged, because the line that sets it is
                // skipped; the request did not go out, so it fails as a transport failure does.
                ChatUtils.log("Add Visitor PEX Exception: " + e.getMessage());
                reportInvalidOperation();
            } catch (WmsEventException e) {
                ChatUtils.log("Add Visitor WMS Event exception " + e.getMessage());
                reportInvalidOperation();
            }
        }
    }

}
