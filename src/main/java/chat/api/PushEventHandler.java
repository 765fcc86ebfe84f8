package chat.api;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract.ChatsTable;

import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.ChatUtils;
import app.visitor.ProactiveQuestionTask;
import common.TimeUtils;
import models.Chat;
import sdk.ChatSdk;
import ui.UiUtils;

/**
 * The events the server sends over the push channel (one table each, named by "type", for the
 * chat "chid" / "conversation_id"). Each updates the stored chat the way the chat screen reads
 * it, then sends the "receivelivechat" broadcast the screen handles. Also tells the screen when
 * the device's network comes or goes ("networkstatus") and reopens the channel when it comes back.
 */
public class PushEventHandler {

    private static Context watchedContext;

    public static void handle(Hashtable event) {
        String type = ChatUtils.asText(event.get("type"));
        String chatId = ChatUtils.asText(event.get("chid"));
        String conversationId = ChatUtils.asText(event.get("conversation_id"));
        if ("proactive".equals(type)) {
            startProactiveChat(event, chatId, conversationId);
            return;
        }
        Chat chat = chatId != null ? ChatUtils.getChat(chatId) : null;
        if (chat == null && conversationId != null) {
            chat = ChatUtils.getChatByConversationId(conversationId);
        }
        if (chat == null || type == null) {
            return;
        }
        chatId = chat.getChatId();
        ContentValues values = new ContentValues();
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("chid", chatId);
        switch (type) {
            case "accept":
                values.put(ChatsTable.STATUS, 2);
                values.put(ChatsTable.ATTENDER_ID, ChatUtils.asText(event.get("attender_id")));
                values.put(ChatsTable.ATTENDER, ChatUtils.asText(event.get("attender_name")));
                if (ChatUtils.trimText(chat.getTopic()).length() == 0) {
                    values.put(ChatsTable.TOPIC, ChatUtils.asText(event.get("attender_name")));
                }
                intent.putExtra("message", "refreshchat").putExtra("EndWaitingTimer", true);
                break;
            case "message":
                ArrayList<Object> messages = new ArrayList<>();
                messages.add(event.get("message"));
                TimeUtils.getInstance().saveTranscript(chatId, chat.getConversationId(), messages, true);
                return;
            case "typing":
                boolean typing = Boolean.TRUE.equals(event.get("typing"));
                values.put(ChatsTable.ATTENDER_TYPING, typing ? 1 : 0);
                intent.putExtra("message", "ontyping").putExtra("typing", typing);
                break;
            case "translation":
                intent.putExtra("message", "refreshchat").putExtra("istranslated", true).putExtra("lang", ChatUtils.asText(event.get("lang")));
                break;
            case "end":
                values.put(ChatsTable.STATUS, 4);
                values.put(ChatsTable.ATTENDER_TYPING, 0);
                intent.putExtra("message", "refreshchat").putExtra("endchat", true);
                break;
            case "endtimerstart":
                values.put(ChatsTable.COUNTDOWN_START, ChatUtils.toLong(event.get("start")));
                values.put(ChatsTable.COUNTDOWN_DURATION, ChatUtils.toInt(event.get("time")));
                intent.putExtra("message", "chattimerstart").putExtra("endtimerstart", ChatUtils.asText(event.get("start")))
                        .putExtra("endtimertime", ChatUtils.asText(event.get("time")));
                break;
            case "endtimerstop":
                values.put(ChatsTable.COUNTDOWN_START, 0);
                values.put(ChatsTable.COUNTDOWN_DURATION, 0);
                intent.putExtra("message", "endchattimer");
                break;
            case "close":
                intent.putExtra("message", "closeui");
                break;
            case "title":
                values.put(ChatsTable.TOPIC, ChatUtils.asText(event.get("title")));
                intent.putExtra("message", "setTitle");
                break;
            default:
                return;
        }
        if (values.size() > 0) {
            resolver().update(ChatsTable.CONTENT_URI, values, ChatsTable.CHATID + "=?", new String[]{chatId});
        }
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
        if ("accept".equals(type)) {
            // EndWaitingTimer stopped the waiting countdown; the bars go with the wait.
            endWait(chatId);
        }
    }

    /**
     * The chat's wait is over (taken, or run out): it leaves the queue and its wait, and the
     * screen's StartWaitingTimer refresh (no waiting start, no queue) hides their bars.
     */
    public static void endWait(String chatId) {
        ContentValues values = new ContentValues();
        values.put(ChatsTable.QUEUE_POSITION, 0);
        values.put(ChatsTable.WAITING_START, 0);
        resolver().update(ChatsTable.CONTENT_URI, values, ChatsTable.CHATID + "=?", new String[]{chatId});
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(new Intent("receivelivechat").putExtra("message", "refreshchat").putExtra("chid", chatId).putExtra("StartWaitingTimer", true));
    }

    /**
     * An operator opens a chat with the visitor: it is stored with status 7, its operator and
     * question, the question is fetched into it (ProactiveQuestionTask), and an open chat screen
     * that shows no chat yet takes it up ("offlinecase").
     */
    private static void startProactiveChat(Hashtable event, String chatId, String conversationId) {
        if (chatId == null || conversationId == null || ChatUtils.getChat(chatId) != null) {
            return;
        }
        Chat chat = new Chat(conversationId, chatId, null, ChatUtils.toLong(event.get("time")), 7);
        chat.setAttenderId(ChatUtils.asText(event.get("attender_id")));
        chat.setAttenderName(ChatUtils.asText(event.get("attender_name")));
        // Titled by its operator, as an accepted chat is.
        chat.setTopic(chat.getAttenderName());
        chat.setQuestion(ChatUtils.asText(event.get("question")));
        chat.setLastMessage(chat.getQuestion());
        ChatDatabase.INSTANCE.saveChat(resolver(), chat);
        UiUtils.getPreferences().edit().putString("proactive_chid", chatId).apply();
        new ProactiveQuestionTask(chat.getChatId(), UiUtils.getPreferences().getString("proactive_question_time", ""), chatId, conversationId).run();
        Intent intent = new Intent("receivelivechat").putExtra("message", "refreshchat").putExtra("chid", chatId);
        if ("temp_chid".equals(UiUtils.getActiveChat())) {
            intent.putExtra("offlinecase", true);
        }
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
    }

    /** Sends "receivelivechat" with the message and, when not null, the chat id. */
    static void broadcast(String message, String chatId) {
        Intent intent = new Intent("receivelivechat").putExtra("message", message);
        if (chatId != null) {
            intent.putExtra("chid", chatId);
        }
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
    }

    /** Listens, once per application, for the device's network coming or going. */
    static synchronized void watchNetwork() {
        Context context = ChatSdk.getInstance() == null ? null : ChatSdk.getInstance().getApplication();
        if (context == null || context == watchedContext) {
            return;
        }
        watchedContext = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast("networkstatus", null);
                if (UiUtils.isConnected()) {
                    TimeUtils.reconnect();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static ContentResolver resolver() {
        return ChatSdk.getInstance().getContext().getContentResolver();
    }
}
