package com.zoho.livechat.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import models.ArticleData;
import models.Chat;
import models.ChatMessage;

/**
 * Reads and writes chats, messages and articles through ChatProvider.
 */
public class ChatDatabase {

    public static final ChatDatabase INSTANCE = new ChatDatabase();

    private ChatDatabase() {
    }

    /**
     * Updates the chat row with the chat's id, or inserts one if there is none. The last message
     * only moves forward: a chat read before a newer message was stored leaves that one in place.
     */
    public void saveChat(ContentResolver resolver, Chat chat) {
        ContentValues values = chat.toContentValues();
        ContentValues last = new ContentValues();
        last.put(DbContract.ChatsTable.LASTMSG, chat.getLastMessage());
        last.put(DbContract.ChatsTable.LASTMSGTIME, chat.getLastMessageTime());
        values.remove(DbContract.ChatsTable.LASTMSG);
        values.remove(DbContract.ChatsTable.LASTMSGTIME);
        int count = resolver.update(DbContract.ChatsTable.CONTENT_URI, values,
                DbContract.ChatsTable.CHATID + "=?", new String[]{chat.getChatId()});
        if (count == 0) {
            resolver.insert(DbContract.ChatsTable.CONTENT_URI, chat.toContentValues());
        } else {
            resolver.update(DbContract.ChatsTable.CONTENT_URI, last, DbContract.ChatsTable.CHATID + "=? AND "
                    + DbContract.ChatsTable.LASTMSGTIME + "<=?", new String[]{chat.getChatId(), String.valueOf(chat.getLastMessageTime())});
        }
    }

    /** Stores a new message row. */
    public void insertMessage(ContentResolver resolver, ChatMessage message) {
        resolver.insert(DbContract.MessagesTable.CONTENT_URI, message.toContentValues());
    }

    /**
     * Rewrites the row of this message (same chat and message id), or stores it if there is none;
     * one call at a time, so the same message saved from two threads (the transcript and the push
     * channel) makes one row.
     */
    public synchronized void updateMessage(ContentResolver resolver, ChatMessage message) {
        ContentValues values = message.toContentValues();
        int count = resolver.update(DbContract.MessagesTable.CONTENT_URI, values,
                DbContract.MessagesTable.CHATID + "=? AND " + DbContract.MessagesTable.MSGID + "=?",
                new String[]{message.getChatId(), message.getMessageId()});
        if (count == 0) {
            resolver.insert(DbContract.MessagesTable.CONTENT_URI, values);
        }
    }

    /** Sets the STATUS of one message. */
    public void setMessageStatus(ContentResolver resolver, String chatId, String messageId, int status) {
        ContentValues values = new ContentValues();
        values.put(DbContract.MessagesTable.STATUS, status);
        resolver.update(DbContract.MessagesTable.CONTENT_URI, values,
                DbContract.MessagesTable.CHATID + "=? AND " + DbContract.MessagesTable.MSGID + "=?",
                new String[]{chatId, messageId});
    }

    public int delete(ContentResolver resolver, Uri uri, String where, String[] args) {
        return resolver.delete(uri, where, args);
    }

    /** Runs a query on the database directly. */
    public Cursor rawQuery(String sql) {
        return helper().getReadableDatabase().rawQuery(sql, null);
    }

    /** The newest message of a chat, or null. */
    public ChatMessage getLastMessage(String chatId) {
        Cursor cursor = helper().getReadableDatabase().query(DbContract.MessagesTable.TABLE, null,
                DbContract.MessagesTable.CHATID + "=?", new String[]{chatId}, null, null,
                DbContract.MessagesTable.TIME + " DESC, " + DbContract.MessagesTable.ID + " DESC", "1");
        try {
            return cursor.moveToFirst() ? new ChatMessage(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes a conversation's local data: its messages and, with deleteChat, the chat row.
     * With keepMessages the messages stay. Rows are matched by chat id; visitorKey is the key
     * of the visitor the conversation belonged to.
     */
    public void clearConversation(ContentResolver resolver, String visitorKey, String chatId, boolean deleteChat, boolean keepMessages) {
        if (deleteChat) {
            resolver.delete(DbContract.ChatsTable.CONTENT_URI, DbContract.ChatsTable.CHATID + "=?", new String[]{chatId});
        }
        if (!keepMessages) {
            resolver.delete(DbContract.MessagesTable.CONTENT_URI, DbContract.MessagesTable.CHATID + "=?", new String[]{chatId});
        }
    }

    /** Updates the article row with the article's id, or inserts one. */
    public void saveArticle(ContentResolver resolver, ArticleData article) {
        ContentValues values = article.toContentValues();
        int count = resolver.update(DbContract.ArticlesTable.CONTENT_URI, values,
                DbContract.ArticlesTable.ARTICLE_ID + "=?", new String[]{article.getId()});
        if (count == 0) {
            resolver.insert(DbContract.ArticlesTable.CONTENT_URI, values);
        }
    }

    private static SQLiteOpenHelper helper() {
        SQLiteOpenHelper helper = ChatProvider.getHelper();
        if (helper == null) {
            throw new IllegalStateException("ChatProvider is not created");
        }
        return helper;
    }
}
