package app.visitor;

import java.util.Hashtable;

import app.articles.ChatUtils;

/**
 * Moves a bot chat to the operators of a department: POST
 * /visitor/v2/{portal}/conversations/{chat id}/transfer. On success the chat takes the state the
 * server answers; otherwise the callback gets the server's message and error code (0 when the
 * server could not be reached).
 */
public class ChatTransferTask extends Thread {

    private final String visitorChatId;
    private final String departmentId;
    private final String chatId;
    private final TranscriptCallback callback;

    public ChatTransferTask(String visitorChatId, String departmentId, String chatId, TranscriptCallback callback) {
        this.visitorChatId = visitorChatId;
        this.departmentId = departmentId;
        this.chatId = chatId;
        this.callback = callback;
    }

    public void execute() {
        start();
    }

    @Override
    public void run() {
        String message = null;
        int code = 0;
        try {
            Hashtable<String, Object> body = new Hashtable<>();
            if (departmentId != null) {
                body.put("department_id", departmentId);
            }
            if (visitorChatId != null) {
                body.put("visitor_chat_id", visitorChatId);
            }
            ServerCall call = ServerCall.send("POST", ServerCall.conversationPath(chatId, "/transfer"), body);
            if (call.isOk()) {
                ServerCall.updateChat(ChatUtils.getChat(chatId), call.data());
                return;
            }
            message = call.errorMessage();
            code = call.errorCode();
        } catch (Exception e) {
            ChatUtils.logException(e);
            message = e.getMessage();
        }
        if (callback != null) {
            callback.onComplete(message, code);
        }
    }
}
