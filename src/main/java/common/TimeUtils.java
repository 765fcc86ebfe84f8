package common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Hashtable;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import app.articles.ArticleCache;
import app.articles.ChatUtils;
import app.articles.UploadTracker;
import chat.api.ConnectionManager;
import models.Attachment;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;
import sdk.ChatSdk;
import ui.UiUtils;

/**
 * The clock the chat's times are taken from, and the work that waits for the push channel:
 * reconnecting, and the tasks and attachments queued until it is connected.
 */
public class TimeUtils {

    private static final TimeUtils INSTANCE = new TimeUtils();

    private static final ArrayList<Runnable> pendingTasks = new ArrayList<>();
    private static final ArrayList<Attachment> pendingAttachments = new ArrayList<>();

    public static TimeUtils getInstance() {
        return INSTANCE;
    }

    /** Now, in milliseconds. */
    public static long getServerTime() {
        return System.currentTimeMillis();
    }

    /**
     * Opens the push channel unless it is open or opening; queued tasks run once it is open.
     */
    public static void reconnect() {
        if (ConnectionManager.getState() == ConnectionManager.ConnectionState.DISCONNECTED) {
            ConnectionManager.connect(TimeUtils::runPendingTasks);
        }
    }

    /**
     * Runs the task once the push channel is connected (at once when it already is).
     */
    public static void addPendingTask(Runnable task) {
        if (ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
            task.run();
            return;
        }
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    private static void runPendingTasks() {
        ArrayList<Runnable> tasks;
        synchronized (pendingTasks) {
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /**
     * Keeps an attachment picked before its chat had a conversation; it is sent when the server
     * has opened the chat (handleAddVisitResponse).
     */
    public static void addPendingAttachment(Attachment attachment) {
        synchronized (pendingAttachments) {
            pendingAttachments.add(attachment);
        }
    }

    /**
     * Uploads the attachments kept while the chat had no conversation, each as a message row in
     * SENDING state.
     */
    private static void sendPendingAttachments(Chat chat, ContentResolver resolver) {
        ArrayList<Attachment> attachments;
        synchronized (pendingAttachments) {
            attachments = new ArrayList<>(pendingAttachments);
            pendingAttachments.clear();
        }
        if (chat == null) {
            return;
        }
        for (Attachment attachment : attachments) {
            long time = getServerTime();
            ChatMessage message = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 3, ChatUtils.getVisitorId(), time, time, DbContract.MessageStatus.SENDING.getValue())
                    .setSenderName(ChatUtils.getVisitorName()).setMessageId(String.valueOf(time)).setAttachment(attachment).build();
            ChatDatabase.INSTANCE.insertMessage(resolver, message);
            UploadTracker.getInstance().startUpload(chat, attachment.getUrl(), message, false);
        }
    }

    /** The conversation whose add-visit request is waiting for its answer, else null. */
    public static String getPendingChatId() {
        return ArticleCache.isAddVisitPending() ? ArticleCache.getAddVisitKey() : null;
    }

    /** The first task waiting for the push channel (e.g. a triggered chat's request), else null. */
    public static Runnable getPendingTrigger() {
        synchronized (pendingTasks) {
            return pendingTasks.isEmpty() ? null : pendingTasks.get(0);
        }
    }

    /**
     * Stores a transcript (the server's message tables) as the messages of the chat that id or key
     * names (each may be a chat id or a conversation id), each with its type, sender, meta and
     * attachment; rows already stored (same message id) are rewritten, and the visitor's own upload
     * keeps its local file. The chat screen showing the chat (or any, with notify) reloads it.
     */
    public void saveTranscript(String id, String key, ArrayList list, boolean notify) {
        Chat chat = findChat(id);
        if (chat == null) {
            chat = findChat(key);
        }
        String chatId = chat != null ? chat.getChatId() : id;
        String conversationId = chat != null ? chat.getConversationId() : key;
        ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
        for (Object item : list) {
            if (!(item instanceof Hashtable)) {
                continue;
            }
            Hashtable message = (Hashtable) item;
            long time = ChatUtils.toLong(message.get("time"));
            String messageId = message.get("client_message_id") != null ? ChatUtils.asText(message.get("client_message_id")) : ChatUtils.asText(message.get("id"));
            int type = message.get("type") != null ? ChatUtils.toInt(message.get("type")) : message.get("attachment") != null ? 3 : 1;
            Attachment attachment = message.get("attachment") instanceof Hashtable ? new Attachment((Hashtable<String, Object>) message.get("attachment")) : null;
            ChatMessage stored = attachment != null ? ChatUtils.getMessageById(messageId) : null;
            if (stored != null && stored.getAttachment() != null) {
                attachment = stored.getAttachment();
            }
            ChatDatabase.INSTANCE.updateMessage(resolver, new ChatMessageBuilder(conversationId, chatId, type, ChatUtils.asText(message.get("sender")), time, time, DbContract.MessageStatus.DELIVERED.getValue())
                    .setMessage(ChatUtils.asText(message.get("msg"))).setSenderName(ChatUtils.asText(message.get("dname"))).setMessageId(messageId)
                    .setMeta(message.get("meta") instanceof Hashtable ? (Hashtable) message.get("meta") : null).setAttachment(attachment).build());
        }
        // A received message newer than the chat's last one becomes its last message, which orders the conversations list.
        ChatMessage last = chat != null ? ChatDatabase.INSTANCE.getLastMessage(chatId) : null;
        if (last != null && last.getTime() > chat.getLastMessageTime()) {
            chat.setLastMessage(last.getMessage());
            chat.setLastMessageTime(last.getTime());
            ChatDatabase.INSTANCE.saveChat(resolver, chat);
        }
        // The screen marks the chat it shows (UiUtils.setActiveChat) and reloads on refreshchat.
        if (notify || !list.isEmpty() && chatId != null && chatId.equals(UiUtils.getActiveChat())) {
            ChatUtils.refreshChat(chatId);
        }
    }

    private static Chat findChat(String id) {
        Chat chat = ChatUtils.getChat(id);
        return chat != null ? chat : ChatUtils.getChatByConversationId(id);
    }

    /**
     * The server opened the chat of this conversation: the chat row takes the ids and state of
     * its answer ("objString": CU_ID, visitor_chat_id, department_id, status, queue_position,
     * attender_id), attachments picked before are sent, and an open chat screen is told.
     */
    public void handleAddVisitResponse(Hashtable response, String conversationId, boolean autoTrigger) {
        Hashtable info = (Hashtable) response.get("objString");
        Chat chat = ChatUtils.getChatByConversationId(conversationId);
        if (info == null || chat == null) {
            return;
        }
        String oldChatId = chat.getChatId();
        String chatId = ChatUtils.asText(info.get("CU_ID"));
        ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(DbContract.ChatsTable.CHATID, chatId);
        values.put(DbContract.ChatsTable.VISITORID, ChatUtils.asText(info.get("visitor_chat_id")));
        if (info.get("department_id") != null) {
            values.put(DbContract.ChatsTable.DEPTID, ChatUtils.asText(info.get("department_id")));
        }
        if (info.get("status") != null) {
            values.put(DbContract.ChatsTable.STATUS, ChatUtils.toInt(info.get("status")));
        }
        if (info.get("queue_position") != null) {
            values.put(DbContract.ChatsTable.QUEUE_POSITION, ChatUtils.toInt(info.get("queue_position")));
            // The queue (with its wait per position) and the visitor's wait for an operator start now.
            values.put(DbContract.ChatsTable.QUEUE_START, getServerTime());
            values.put(DbContract.ChatsTable.QUEUE_WAIT, ChatUtils.toInt(info.get("queue_wait_time")));
            values.put(DbContract.ChatsTable.WAITING_START, getServerTime());
        }
        if (info.get("attender_id") != null) {
            values.put(DbContract.ChatsTable.ATTENDER_ID, ChatUtils.asText(info.get("attender_id")));
        }
        resolver.update(DbContract.ChatsTable.CONTENT_URI, values, DbContract.ChatsTable.CONVID + "=?", new String[]{conversationId});
        if (oldChatId != null && !oldChatId.equals(chatId)) {
            ContentValues moved = new ContentValues();
            moved.put(DbContract.MessagesTable.CHATID, chatId);
            resolver.update(DbContract.MessagesTable.CONTENT_URI, moved, DbContract.MessagesTable.CHATID + "=?", new String[]{oldChatId});
        }
        // The question went out with the add-visit as the first message (msgid): it is sent now.
        if (info.get("msgid") != null) {
            ChatDatabase.INSTANCE.setMessageStatus(resolver, chatId, ChatUtils.asText(info.get("msgid")), DbContract.MessageStatus.SENT.getValue());
        }
        ArticleCache.setAddVisitPending(false);
        sendPendingAttachments(ChatUtils.getChat(chatId), resolver);
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshchat");
        intent.putExtra("chid", chatId);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("StartWaitingTimer", true);
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
    }
}
