package app.visitor;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import java.util.Hashtable;

import app.articles.ChatUtils;
import sdk.ChatSdk;

/**
 * Reopens an ended chat with the visitor's message: POST
 * /visitor/v2/{portal}/conversations/{conversation id}/reopen. The message becomes SENT and the
 * chat takes the state the server answers; when refused, the message becomes FAILURE and the
 * callback gets the chat id and the server's error code (0 when it could not be reached).
 */
public class ActionSendTask extends Thread {

    private final String message;
    private final String visitorId;
    private final String messageId;
    private final String chatId;
    private final String conversationId;
    private final TranscriptCallback callback;

    public ActionSendTask(String message, String visitorId, String messageId, String chatId, String conversationId, TranscriptCallback callback) {
        this.message = message;
        this.visitorId = visitorId;
        this.messageId = messageId;
        this.chatId = chatId;
        this.conversationId = conversationId;
        this.callback = callback;
    }

    public void send() {
        start();
    }

    @Override
    public void run() {
        int code = 0;
        try {
            Hashtable<String, Object> body = new Hashtable<>();
            body.put("text", message);
            body.put("client_message_id", messageId);
            if (visitorId != null) {
                body.put("visitor_id", visitorId);
            }
            ServerCall call = ServerCall.send("POST", ServerCall.conversationPath(conversationId, "/reopen"), body);
            if (call.isOk()) {
                ChatDatabase.INSTANCE.setMessageStatus(ChatSdk.getInstance().getContext().getContentResolver(), chatId, messageId, DbContract.MessageStatus.SENT.getValue());
                ServerCall.updateChat(ChatUtils.getChat(chatId), call.data());
                return;
            }
            code = call.errorCode();
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        ChatDatabase.INSTANCE.setMessageStatus(ChatSdk.getInstance().getContext().getContentResolver(), chatId, messageId, DbContract.MessageStatus.FAILURE.getValue());
        ServerCall.broadcast("refreshchat", chatId);
        if (callback != null) {
            callback.onComplete(chatId, code);
        }
    }
}
