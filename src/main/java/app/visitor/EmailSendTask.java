package app.visitor;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.ChatUtils;
import sdk.ChatSdk;

/**
 * Asks the server to mail the chat's transcript to the given addresses: POST
 * /visitor/v2/{portal}/conversations/{chat id}/transcript. When refused, the callback gets the
 * chat id and the server's error code (0 when it could not be reached). Either way the chat
 * screen hears it by a "refreshchat" broadcast with "sentmail".
 */
public class EmailSendTask extends Thread {

    private final String chatId;
    private final String visitorId;
    private final ArrayList<String> emails;
    private final TranscriptCallback callback;

    public EmailSendTask(String chatId, String visitorId, ArrayList<String> emails, TranscriptCallback callback) {
        this.chatId = chatId;
        this.visitorId = visitorId;
        this.emails = emails;
        this.callback = callback;
    }

    @Override
    public void run() {
        int code = 0;
        try {
            Hashtable<String, Object> body = new Hashtable<>();
            ArrayList<String> addresses = new ArrayList<>();
            for (String email : emails) {
                addresses.add(email.trim());
            }
            body.put("emails", addresses);
            if (visitorId != null) {
                body.put("visitor_id", visitorId);
            }
            ServerCall call = ServerCall.send("POST", ServerCall.conversationPath(chatId, "/transcript"), body);
            if (call.isOk()) {
                broadcastResult(true);
                return;
            }
            code = call.errorCode();
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        broadcastResult(false);
        if (callback != null) {
            callback.onComplete(chatId, code);
        }
    }

    private void broadcastResult(boolean sent) {
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshchat");
        intent.putExtra("chid", chatId);
        intent.putExtra("sentmail", sent);
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
    }
}
