package app.visitor;

import app.articles.ChatUtils;

/**
 * Ends or syncs the chat of a visitor chat id: GET /{portal}/syncchat.ls?visitorid=..&timeout=...
 * With waitOver the visitor's wait has run out (a chat still waiting becomes missed); without it
 * the visitor leaves the chat (it ends). The chat takes the state the server answers and is
 * refreshed.
 */
public class SyncTask {

    private final String visitorChatId;
    private final boolean waitOver;

    public SyncTask(String visitorChatId, boolean waitOver) {
        this.visitorChatId = visitorChatId;
        this.waitOver = waitOver;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerCall call = ServerCall.send("GET", ServerCall.lsPath("syncchat.ls", "visitorid", visitorChatId, "timeout", String.valueOf(waitOver)), null);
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
