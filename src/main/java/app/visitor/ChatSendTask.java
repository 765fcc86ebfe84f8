package app.visitor;

import java.util.Hashtable;

import app.articles.ChatUtils;

/**
 * Hands a conversation that could not start live to a recipient: its department (when the
 * embed was offline, with the first question as subject; the server keeps it as missed while the
 * department is offline) or its attender (with the channel as subject). POST
 * /visitor/v2/{portal}/conversations/{id}/open; the chat takes the state the server answers, and a
 * refused request is broadcast as onInvalidOperation.
 */
public class ChatSendTask extends Thread {

    private final String visitorId;
    private final String subject;
    private final String recipientId;
    private final String conversationId;

    public ChatSendTask(String visitorId, String subject, String recipientId, String conversationId) {
        this.visitorId = visitorId;
        this.subject = subject;
        this.recipientId = recipientId;
        this.conversationId = conversationId;
    }

    @Override
    public void run() {
        try {
            Hashtable<String, Object> body = new Hashtable<>();
            if (visitorId != null) {
                body.put("visitor_id", visitorId);
            }
            if (subject != null) {
                body.put("subject", subject);
            }
            if (recipientId != null) {
                body.put("recipient_id", recipientId);
            }
            ServerCall call = ServerCall.send("POST", ServerCall.conversationPath(conversationId, "/open"), body);
            if (call.isOk()) {
                ServerCall.updateChat(ChatUtils.getChatByConversationId(conversationId), call.data());
                return;
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        ServerCall.broadcast("onInvalidOperation", null);
    }
}
