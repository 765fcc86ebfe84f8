/*
 * Assembles a ChatMessage by writing its package-private fields directly. The constructor sets the
 * fields every message needs, and the setters add text, id, sender name, attachment and meta
 * entries. Each meta setter creates the MessageContent on first use, so calls can come in any
 * order, but a later call overwrites a key set by an earlier one.
 */
package models;

import java.util.Hashtable;

/**
 * Builds a ChatMessage; each setter returns the builder.
 */
public class ChatMessageBuilder {

    /**
     * The single instance that build hands out; setters called after build still change that same
     * message.
     */
    private final ChatMessage message = new ChatMessage();

    public ChatMessageBuilder(String conversationId, String chatId, int type, String sender, long time, long serverTime, int status) {
        message.conversationId = conversationId;
        message.chatId = chatId;
        message.type = type;
        message.sender = sender;
        message.time = time;
        message.serverTime = serverTime;
        message.status = status;
    }

    public ChatMessageBuilder setMessage(String text) {
        message.message = text;
        return this;
    }

    public ChatMessageBuilder setMessageId(String messageId) {
        message.messageId = messageId;
        return this;
    }

    /** Marks the sender as anonymous (meta "anonymous"). */
    public ChatMessageBuilder setFlag(boolean anonymous) {
        if (message.meta == null) {
            message.meta = new MessageContent(null);
        }
        message.meta.put("anonymous", anonymous);
        return this;
    }

    /** Sets the message time from its text form (milliseconds). */
    public ChatMessageBuilder setMessageTime(String time) {
        // Replaces the time given to the constructor; text that is not a whole number, such as
        // "12.5", makes Long.parseLong throw NumberFormatException.
        message.time = Long.parseLong(time);
        return this;
    }

    /** The language the message was written in (meta "locale"). */
    public ChatMessageBuilder setLocale(String locale) {
        // A null locale is skipped because a Hashtable rejects null values.
        if (locale != null) {
            if (message.meta == null) {
                message.meta = new MessageContent(null);
            }
            message.meta.put("locale", locale);
        }
        return this;
    }

    public ChatMessageBuilder setSenderName(String name) {
        message.displayName = name;
        return this;
    }

    /** Adds the entries to the message's meta table. */
    public ChatMessageBuilder setMeta(Hashtable meta) {
        // A raw table is accepted, and its entries replace earlier ones with the same key, such as
        // "anonymous" or "locale".
        if (meta != null) {
            if (message.meta == null) {
                message.meta = new MessageContent(null);
            }
            message.meta.putAll(meta);
        }
        return this;
    }

    public ChatMessageBuilder setContent(MessageContent content) {
        // Null content is ignored here, since ChatMessage.setContent would pass it to putAll.
        if (content != null) {
            message.setContent(content);
        }
        return this;
    }

    public ChatMessageBuilder setAttachment(Attachment attachment) {
        message.attachment = attachment;
        return this;
    }

    public ChatMessage build() {
        return message;
    }
}
