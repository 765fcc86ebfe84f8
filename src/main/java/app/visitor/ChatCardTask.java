package app.visitor;

import android.content.ContentResolver;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import java.util.Hashtable;

import app.articles.ChatUtils;
import models.Chat;
import models.ChatMessage;
import sdk.ChatSdk;

/**
 * Sends a visitor message, or the visitor's answer to a card (cardData), into the chat's open
 * conversation: POST /visitor/v2/{portal}/conversations/{conversation id}/messages. The stored
 * message becomes SENT (FAILURE when the server refuses it or cannot be reached) and the chat is
 * refreshed.
 */
public class ChatCardTask extends Thread {

    private final String chatId;
    private final ChatMessage message;
    private final Hashtable cardData;
    private final String visitorChatId;

    public ChatCardTask(String chatId, ChatMessage message, Hashtable cardData, String visitorChatId) {
        this.chatId = chatId;
        this.message = message;
        this.cardData = cardData;
        this.visitorChatId = visitorChatId;
    }

    @Override
    public void run() {
        int status = DbContract.MessageStatus.FAILURE.getValue();
        Chat chat = ChatUtils.getChat(chatId);
        try {
            if (chat != null) {
                Hashtable<String, Object> body = new Hashtable<>();
                body.put("text", message.getMessage());
                body.put("client_message_id", message.getMessageId());
                // A chat the visitor has not joined yet (e.g. a proactive one) has no visitor chat id.
                if (visitorChatId != null) {
                    body.put("visitor_chat_id", visitorChatId);
                }
                if (cardData != null) {
                    body.put("card_data", cardData);
                }
                ServerCall call = ServerCall.send("POST", ServerCall.conversationPath(chat.getConversationId(), "/messages"), body);
                if (call.isOk()) {
                    status = DbContract.MessageStatus.SENT.getValue();
                    chat.setLastMessage(message.getMessage());
                    chat.setLastMessageTime(ChatUtils.toLong(call.data().get("time")));
                }
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
        ChatDatabase.INSTANCE.setMessageStatus(resolver, chatId, message.getMessageId(), status);
        if (chat != null && status == DbContract.MessageStatus.SENT.getValue()) {
            ChatDatabase.INSTANCE.saveChat(resolver, chat);
        }
        ServerCall.broadcast("refreshchat", chatId);
    }
}
