/*
 * Takes one chat and its messages through ChatDatabase the way the app uses it. The chat is saved
 * twice and read back by row id. A visitor message and a bot message with a card and an attachment
 * are inserted, a status is changed, and then updateMessage both rewrites and inserts. Writes go
 * through the ContentResolver and the DbContract table URIs. Reads mix resolver queries with a raw
 * SQL query and getLastMessage, so both paths must see the same rows.
 */
package com.zoho.livechat.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import models.Attachment;
import models.Chat;
import models.ChatMessage;
import models.ChatMessageBuilder;

@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {

    @Test
    public void storesAChatAndItsMessagesAndReadsThemBackAsTheChatScreenDoes() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ChatDatabase db = ChatDatabase.INSTANCE;

        // Status 2 at time 1000; the same object is saved again after setDraft, so the second save
        // has to update the row rather than add one.
        Chat chat = new Chat("conv-1", "chat-1", "visitor-1", 1000L, 2);
        db.saveChat(cr, chat);
        chat.setDraft("half typed");
        db.saveChat(cr, chat);

        Hashtable<String, Object> card = new Hashtable<>();
        card.put("title", "Pick one");
        Hashtable<String, Object> meta = new Hashtable<>();
        meta.put("card", card);
        // The sender "$visitor-1" is read back as the visitor's, as isFromVisitor confirms below,
        // and NOTSENT makes the later status change visible.
        db.insertMessage(cr, new ChatMessageBuilder("conv-1", "chat-1", 1, "$visitor-1", 2000L, 2000L,
                DbContract.MessageStatus.NOTSENT.getValue()).setMessage("hello").setMessageId("m1").build());
        // Type 4 from "b$bot-1" is read back as a bot message; the card sits under the meta key
        // card, and the attachment has size 42.
        db.insertMessage(cr, new ChatMessageBuilder("conv-1", "chat-1", 4, "b$bot-1", 3000L, 3000L,
                DbContract.MessageStatus.DELIVERED.getValue()).setMessage("a file").setMessageId("m2").setMeta(meta)
                .setAttachment(new Attachment("image/png", null, null, 42L, "a.png", "/tmp/a.png", 3000L)).build());

        // The screen re-reads its chat by row id; saving twice kept one row.
        Cursor chats = cr.query(DbContract.ChatsTable.CONTENT_URI, null, "CHATID=?", new String[]{"chat-1"}, null);
        assertEquals(1, chats.getCount());
        chats.moveToFirst();
        // getPkid gives the row id the raw query looks up.
        String pkid = new Chat(chats).getPkid();
        chats.close();
        // Reads SIQ_CONVERSATIONS directly to check that the draft and status reached the stored
        // row.
        Cursor row = db.rawQuery("SELECT * FROM SIQ_CONVERSATIONS WHERE _id = '" + pkid + "'");
        row.moveToFirst();
        Chat reread = new Chat(row);
        row.close();
        assertEquals("half typed", reread.getDraft());
        assertEquals(2, reread.getStatus());

        // A status change on the first message, as the sender threads do.
        db.setMessageStatus(cr, "chat-1", "m1", DbContract.MessageStatus.SENT.getValue());

        ArrayList<ChatMessage> messages = new ArrayList<>();
        // Ordered by TIME, so index 0 is the message at 2000 and index 1 the one at 3000.
        Cursor cursor = cr.query(DbContract.MessagesTable.CONTENT_URI, null, "CHATID=?", new String[]{"chat-1"}, "TIME");
        while (cursor.moveToNext()) {
            messages.add(new ChatMessage(cursor));
        }
        cursor.close();
        assertEquals(2, messages.size());
        assertEquals("hello", messages.get(0).getMessage());
        assertEquals(DbContract.MessageStatus.SENT.getValue(), messages.get(0).getStatus());
        assertTrue(messages.get(0).isFromVisitor());
        assertEquals("Pick one", messages.get(1).getContent().getCard().getTitle());
        assertEquals("a.png", messages.get(1).getAttachment().getFileName());
        assertEquals(42L, messages.get(1).getAttachment().getSize());
        assertTrue(messages.get(1).isBot());
        // getLastMessage picks the latest by time: m2 at 3000 over m1 at 2000.
        assertEquals("m2", db.getLastMessage("chat-1").getMessageId());

        // updateMessage rewrites the existing row and stores a message it does not find.
        ChatMessage first = messages.get(0);
        first.setStatus(DbContract.MessageStatus.FAILURE.getValue());
        // m1 is already stored, so this rewrites its row with FAILURE.
        db.updateMessage(cr, first);
        // m3 is not stored yet, so updateMessage inserts it at time 4000.
        db.updateMessage(cr, new ChatMessageBuilder("conv-1", "chat-1", 2, "b$bot-1", 4000L, 4000L,
                DbContract.MessageStatus.DELIVERED.getValue()).setMessage("late").setMessageId("m3").build());
        Cursor failed = cr.query(DbContract.MessagesTable.CONTENT_URI, null, "STATUS=?",
                new String[]{String.valueOf(DbContract.MessageStatus.FAILURE.getValue())}, null);
        // Only m1 carries FAILURE, so the count of 1 shows the update replaced its row rather than
        // adding a second one.
        assertEquals(1, failed.getCount());
        failed.close();
        // m3 at 4000 is now the latest message.
        assertEquals("late", db.getLastMessage("chat-1").getMessage());
    }
}
