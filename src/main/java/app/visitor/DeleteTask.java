package app.visitor;

import app.articles.ChatUtils;

/**
 * The visitor ends the chat under way: DELETE /visitor/v2/{portal}/conversations/{visitor chat
 * id}. The chat takes the ended state the server answers and is refreshed.
 */
public class DeleteTask {

    public void execute(final String visitorChatId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerCall call = ServerCall.send("DELETE", ServerCall.conversationPath(visitorChatId, ""), null);
                    if (call.isOk()) {
                        ServerCall.updateChat(ChatUtils.getChat(String.valueOf(call.data().get("chid"))), call.data());
                    }
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        }).start();
    }
}
