/*
 * Holds one chat message as a row of the messages table and converts it in both directions. The
 * Cursor constructor reads every column and parses the MSGMETA and ATTACHMENT JSON text into
 * MessageContent and Attachment objects. toContentValues writes the same columns back, turning
 * those two objects into JSON again. The package-private no-argument constructor lets
 * ChatMessageBuilder fill the fields directly, and the flag methods work out the message's kind
 * from the sender prefix or from keys in the meta table.
 */
package models;

import android.content.ContentValues;
import android.database.Cursor;

import com.zoho.livechat.android.provider.DbContract.MessagesTable;

import java.util.Hashtable;

import json.JsonUtils;

/**
 * One row of the messages table. A sender starting with "$" is the visitor on this device, one
 * starting with "b$" a bot. The meta table (MSGMETA) holds the message's rich content and flags.
 */
public class ChatMessage {

    String conversationId;
    String chatId;
    String messageId;
    int type;
    String sender;
    String displayName;
    String message;
    long time;
    long serverTime;
    int status;
    /**
     * Null when the stored meta was not a JSON object; setContent and updateMetadata create it on
     * first write.
     */
    MessageContent meta;
    Attachment attachment;

    ChatMessage() {
    }

    /**
     * The cursor must already be on a row; getColumnIndexOrThrow throws IllegalArgumentException
     * if any named column is missing from the query's projection.
     */
    public ChatMessage(Cursor cursor) {
        conversationId = cursor.getString(cursor.getColumnIndexOrThrow(MessagesTable.CONVID));
        chatId = cursor.getString(cursor.getColumnIndexOrThrow(MessagesTable.CHATID));
        messageId = cursor.getString(cursor.getColumnIndexOrThrow(MessagesTable.MSGID));
        type = cursor.getInt(cursor.getColumnIndexOrThrow(MessagesTable.TYPE));
        sender = cursor.getString(cursor.getColumnIndexOrThrow(MessagesTable.SENDER));
        displayName = cursor.getString(cursor.getColumnIndexOrThrow(MessagesTable.DNAME));
        message = cursor.getString(cursor.getColumnIndexOrThrow(MessagesTable.MSG));
        time = cursor.getLong(cursor.getColumnIndexOrThrow(MessagesTable.TIME));
        serverTime = cursor.getLong(cursor.getColumnIndexOrThrow(MessagesTable.STIME));
        status = cursor.getInt(cursor.getColumnIndexOrThrow(MessagesTable.STATUS));
        Object metaValue = JsonUtils.parse(cursor.getString(cursor.getColumnIndexOrThrow(MessagesTable.MSGMETA)));
        // Only a parsed Hashtable becomes meta; any other result, such as a list or a bare value,
        // leaves meta null, so every meta-based flag below reads false.
        meta = metaValue instanceof Hashtable ? new MessageContent((Hashtable<String, Object>) metaValue) : null;
        Object attachmentValue = JsonUtils.parse(cursor.getString(cursor.getColumnIndexOrThrow(MessagesTable.ATTACHMENT)));
        attachment = attachmentValue instanceof Hashtable ? new Attachment((Hashtable<String, Object>) attachmentValue) : null;
    }

    /** The row's values, for ChatDatabase. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(MessagesTable.CONVID, conversationId);
        values.put(MessagesTable.CHATID, chatId);
        values.put(MessagesTable.MSGID, messageId);
        values.put(MessagesTable.TYPE, type);
        values.put(MessagesTable.SENDER, sender);
        values.put(MessagesTable.DNAME, displayName);
        values.put(MessagesTable.MSG, message);
        values.put(MessagesTable.TIME, time);
        values.put(MessagesTable.STIME, serverTime);
        values.put(MessagesTable.STATUS, status);
        // A null meta or attachment is stored as a null column rather than as JSON text; the
        // attachment is written through its getData table, not the object itself.
        values.put(MessagesTable.MSGMETA, meta != null ? JsonUtils.toJson(meta) : null);
        values.put(MessagesTable.ATTACHMENT, attachment != null ? JsonUtils.toJson(attachment.getData()) : null);
        return values;
    }

    public String getChatId() {
        return chatId;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getType() {
        return type;
    }

    public String getSender() {
        return sender;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    /**
     * An empty meta table counts as no meta, so a table created by a setter but filled with
     * nothing still reports false.
     */
    public boolean hasMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** The meta table with the message's rich content, or null. */
    public MessageContent getContent() {
        return meta;
    }

    /** Puts the content's entries into the meta table. */
    public void setContent(MessageContent content) {
        // Meta is created lazily, and putAll overwrites any key already present with the content's
        // value; content must not be null, since putAll iterates it.
        if (meta == null) {
            meta = new MessageContent(null);
        }
        meta.putAll(content);
    }

    /** Puts the given entries into the meta table. */
    public void updateMetadata(Hashtable<String, String> data) {
        // Same lazy creation as setContent; a key given here replaces one set earlier, for example
        // by the builder.
        if (meta == null) {
            meta = new MessageContent(null);
        }
        meta.putAll(data);
    }

    /**
     * For sender "$abc" this is true; for "b$abc" it is false because the first character is b, so
     * a bot never counts as the visitor.
     */
    public boolean isFromVisitor() {
        return sender != null && sender.startsWith("$");
    }

    public boolean isBot() {
        return sender != null && sender.startsWith("b$");
    }

    /** A message the server marks as a system message (meta "system"). */
    public boolean isSystemMessage() {
        // Node.bool accepts a Boolean true or the text "true" in any case; a missing key reads
        // false.
        return meta != null && MessageContent.Node.bool(meta, "system");
    }

    /** A card not yet answered. */
    public boolean isActionable() {
        // True while the meta holds a "card" table and "input_received" is not true; once that
        // flag is set, the card stops being actionable.
        return meta != null && meta.hasCard() && !meta.isInputReceived();
    }

    /** The message asks to hide the input (meta "hide_input"). */
    public boolean isInputDisabled() {
        return meta != null && MessageContent.Node.bool(meta, "hide_input");
    }
}
