package app.visitor;

import app.articles.ChatUtils;
import chat.api.PushEventHandler;
import models.Chat;

/**
 * Ends or syncs the chat of a visitor chat id: GET /{portal}/syncchat.ls?visitorid=..&timeout=...
 * With waitOver the visitor's wait has run out (a chat still waiting becomes missed); without it
 * the visitor leaves the chat (it ends). The chat takes the state the server answers and is
 * refreshed; after the wait it is out of the queue and its waiting bars are hidden.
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
                        Chat chat = ChatUtils.getChat(String.valueOf(call.data().get("chid")));
                        ServerCall.updateChat(chat, call.data());
                        if (waitOver && chat != null) {
                            PushEventHandler.endWait(chat.getChatId());
                        }
                    }
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        }).start();
    }
}
