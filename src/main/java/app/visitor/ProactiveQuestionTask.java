package app.visitor;

import android.content.ContentResolver;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import java.util.Hashtable;

import app.articles.ChatUtils;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;
import sdk.ChatSdk;
import ui.UiUtils;

/**
 * Fetches the question the channel asks the visitor, if newer than fromTime: GET
 * /{portal}/proactivequestion.ls?channelid=..&ftime=... The question is stored in the chat as a
 * delivered operator's text (type 2) from its sender, named as the chat's attender; it becomes the
 * chat's last message, its time is kept as "proactive_question_time" (the next fromTime), and the
 * chat is refreshed.
 */
public class ProactiveQuestionTask extends Thread {

    private final String channelId;
    private final String fromTime;
    private final String chatId;
    private final String conversationId;

    public ProactiveQuestionTask(String channelId, String fromTime, String chatId, String conversationId) {
        this.channelId = channelId;
        this.fromTime = fromTime;
        this.chatId = chatId;
        this.conversationId = conversationId;
    }

    @Override
    public void run() {
        try {
            ServerCall call = ServerCall.send("GET", ServerCall.lsPath("proactivequestion.ls", "channelid", channelId, "ftime", fromTime == null || fromTime.isEmpty() ? null : fromTime), null);
            Hashtable question = call.data();
            if (!call.isOk() || question == null) {
                return;
            }
            long time = ChatUtils.toLong(question.get("time"));
            String text = String.valueOf(question.get("msg"));
            Chat chat = ChatUtils.getChat(chatId);
            ChatMessage message = new ChatMessageBuilder(conversationId, chatId, 2, String.valueOf(question.get("sender")), time, time, DbContract.MessageStatus.DELIVERED.getValue()).setMessage(text).setSenderName(chat != null ? chat.getAttenderName() : null).setMessageId(String.valueOf(time)).build();
            ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
            ChatDatabase.INSTANCE.updateMessage(resolver, message);
            if (chat != null) {
                chat.setLastMessage(text);
                chat.setLastMessageTime(time);
                ChatDatabase.INSTANCE.saveChat(resolver, chat);
            }
            UiUtils.getPreferences().edit().putString("proactive_question_time", String.valueOf(time)).apply();
            ServerCall.broadcast("refreshchat", chatId);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }
}
