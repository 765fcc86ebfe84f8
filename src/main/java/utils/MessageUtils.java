package utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import java.util.ArrayList;

import models.Attachment;
import models.ChatMessage;
import sdk.ChatSdk;
import sdk.StringRes;
import ui.UiUtils;

/**
 * Message texts and clean-up for the chat screen.
 */
public class MessageUtils {

    /**
     * Builds the text of an info row (message type 5) from its attachment.
     */
    public static class MessageTextFormatter {

        /**
         * Null when the attachment's mode has no text.
         */
        public static String format(Context context, Attachment attachment) {
            if ("REOPEN".equalsIgnoreCase(attachment.getMode())) {
                return context.getString(StringRes.label_reopened);
            }
            return null;
        }
    }

    /**
     * A message the visitor may delete; shown by its text.
     */
    public static class DeletableMessage {
        final String messageId;
        final String text;

        DeletableMessage(String messageId, String text) {
            this.messageId = messageId;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The visitor's messages in the open chat that never reached the server (not sent or failed),
     * oldest first.
     */
    public static ArrayList<DeletableMessage> collectDeletable() {
        ArrayList<DeletableMessage> list = new ArrayList<>();
        String chatId = UiUtils.getActiveChat();
        if (chatId == null) {
            return list;
        }
        ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
        Cursor cursor = resolver.query(DbContract.MessagesTable.CONTENT_URI, null,
                DbContract.MessagesTable.CHATID + "=? AND (" + DbContract.MessagesTable.STATUS + "=? OR " + DbContract.MessagesTable.STATUS + "=?)",
                new String[]{chatId, String.valueOf(DbContract.MessageStatus.NOTSENT.getValue()), String.valueOf(DbContract.MessageStatus.FAILURE.getValue())},
                DbContract.MessagesTable.TIME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ChatMessage message = new ChatMessage(cursor);
                if (message.getSender() != null && message.getSender().startsWith("$")) {
                    list.add(new DeletableMessage(message.getMessageId(), message.getMessage()));
                }
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Deletes the listed messages (from collectDeletable) of the conversation and chat.
     */
    public static void deleteMessages(String conversationId, String chatId, ArrayList messages) {
        ContentResolver resolver = ChatSdk.getInstance().getContext().getContentResolver();
        for (Object item : messages) {
            ChatDatabase.INSTANCE.delete(resolver, DbContract.MessagesTable.CONTENT_URI,
                    DbContract.MessagesTable.CONVID + "=? AND " + DbContract.MessagesTable.CHATID + "=? AND " + DbContract.MessagesTable.MSGID + "=?",
                    new String[]{conversationId, chatId, ((DeletableMessage) item).messageId});
        }
    }
}
