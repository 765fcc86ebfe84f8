package app.visitor;

import app.articles.ChatUtils;

/**
 * Sends what the visitor is typing in an open chat, so its attender sees it: GET
 * /{portal}/savedraft.ls?visitorid=..&uid=..&chid=..&draft=... An empty draft clears it.
 */
public class DraftSender {

    private final String visitorChatId;
    private final String draft;
    private final String visitorId;
    private final String chatId;

    public DraftSender(String visitorChatId, String draft, String visitorId, String chatId) {
        this.visitorChatId = visitorChatId;
        this.draft = draft;
        this.visitorId = visitorId;
        this.chatId = chatId;
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerCall.send("GET", ServerCall.lsPath("savedraft.ls", "visitorid", visitorChatId, "uid", visitorId, "chid", chatId, "draft", draft), null);
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        }).start();
    }
}
