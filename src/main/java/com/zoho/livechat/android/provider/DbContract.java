/*
 * Holds the names the chat data is reached by: one content authority, a content URI per table made
 * by appending the table name to it, and the column names that queries and ContentValues use.
 * MessageStatus turns a message's send state into the int the messages table keeps. In this
 * document, handleAddVisitResponse updates a conversations row found by CONVID and then moves its
 * messages to the new CHATID, and saveTranscript writes message rows, all through these constants.
 */
package com.zoho.livechat.android.provider;

import android.net.Uri;

/**
 * Names of the chat database: the tables ChatProvider serves, their columns and content URIs,
 * and the send status of a message.
 */
public class DbContract {

    /**
     * Content URIs built from this reach a provider only if that provider is registered under this
     * same authority string.
     */
    public static final String AUTHORITY = "com.zoho.livechat.android.provider";
    /**
     * Every table URI below is this base plus a slash and the table name, so
     * ChatsTable.CONTENT_URI ends in /SIQ_CONVERSATIONS.
     */
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /** Send status of a message as stored in the STATUS column. */
    public enum MessageStatus {
        /**
         * Callers store getValue(), not ordinal(), so these numbers are what rows hold, and
         * changing one would misread rows already written. Transcript rows are written DELIVERED,
         * attachments being uploaded start as SENDING, and setMessageStatus marks the add-visit's
         * msgid SENT.
         */
        NOTSENT(0), SENDING(1), ONPROGRESS(2), SENT(3), DELIVERED(4), FAILURE(5);

        private final int value;

        MessageStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Conversations, one row per chat. */
    public static class ChatsTable {
        public static final String TABLE = "SIQ_CONVERSATIONS";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);

        /**
         * Android cursor adapters look for a column named _id, which each table here has.
         */
        public static final String ID = "_id";
        /**
         * A chat row is found by CONVID before the server has answered; CHATID is then overwritten
         * with the server's CU_ID, so CONVID is the id that stays the same.
         */
        public static final String CONVID = "CONVID";
        public static final String CHATID = "CHATID";
        public static final String VISITORID = "VISITORID";
        /**
         * Unlike MessagesTable.STATUS, this holds the server's chat status as an int, not a
         * MessageStatus value.
         */
        public static final String STATUS = "STATUS";
        public static final String CHATTYPE = "CHATTYPE";
        public static final String ISBOT = "ISBOT";
        public static final String DEPTID = "DEPTID";
        public static final String DEPTNAME = "DEPTNAME";
        public static final String QUESTION = "QUESTION";
        public static final String TOPIC = "TOPIC";
        public static final String DRAFT = "DRAFT";
        /**
         * saveTranscript replaces LASTMSG and LASTMSGTIME when the newest stored message of the
         * chat is later than LASTMSGTIME.
         */
        public static final String LASTMSG = "LASTMSG";
        public static final String LASTMSGTIME = "LASTMSGTIME";
        public static final String LMTIME = "LMTIME";
        public static final String PENDINGMSG = "PENDINGMSG";
        public static final String PENDINGTIME = "PENDINGTIME";
        public static final String ATTENDER = "ATTENDER";
        public static final String ATTENDER_ID = "ATTENDER_ID";
        public static final String ATTENDER_EMAIL = "ATTENDER_EMAIL";
        public static final String ATTENDER_IMAGE = "ATTENDER_IMAGE";
        public static final String ATTENDER_TYPING = "ATTENDER_TYPING";
        public static final String GROUPNAME = "GROUPNAME";
        public static final String VISITORNAME = "VISITORNAME";
        public static final String SENDERID = "SENDERID";
        public static final String ANONYMOUS = "ANONYMOUS";
        public static final String TRIGGERID = "TRIGGERID";
        public static final String UNREAD = "UNREAD";
        public static final String MSGCOUNT = "MSGCOUNT";
        /**
         * The add-visit answer writes these four together, and only when it carries a queue
         * position; the two start columns hold getServerTime() milliseconds.
         */
        public static final String QUEUE_POSITION = "QUEUE_POSITION";
        public static final String QUEUE_WAIT = "QUEUE_WAIT";
        public static final String QUEUE_START = "QUEUE_START";
        public static final String WAITING_START = "WAITING_START";
        public static final String COUNTDOWN_START = "COUNTDOWN_START";
        public static final String COUNTDOWN_DURATION = "COUNTDOWN_DURATION";
    }

    /** Messages of all chats. */
    public static class MessagesTable {
        public static final String TABLE = "SIQ_MESSAGES";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);

        public static final String ID = "_id";
        public static final String CONVID = "CONVID";
        /**
         * Messages belong to a chat by CHATID; when the server gives the chat a new id, every row
         * with the old id is rewritten to the new one.
         */
        public static final String CHATID = "CHATID";
        /**
         * Transcript rows take client_message_id when present, else id; attachments the visitor
         * sends get their send time in milliseconds as their id.
         */
        public static final String MSGID = "MSGID";
        public static final String TYPE = "TYPE";
        public static final String SENDER = "SENDER";
        public static final String DNAME = "DNAME";
        public static final String MSG = "MSG";
        public static final String TIME = "TIME";
        public static final String STIME = "STIME";
        public static final String STATUS = "STATUS";
        public static final String MSGMETA = "MSGMETA";
        public static final String ATTACHMENT = "ATTACHMENT";
    }

    /** Help articles fetched from the server. */
    public static class ArticlesTable {
        public static final String TABLE = "SIQ_ARTICLES";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);

        public static final String ID = "_id";
        public static final String ARTICLE_ID = "ARTICLE_ID";
        public static final String CATEGORY_ID = "CATEGORY_ID";
        public static final String TITLE = "TITLE";
        public static final String CONTENT = "CONTENT";
        public static final String VIEWS = "VIEWS";
        public static final String LIKES = "LIKES";
        public static final String DISLIKES = "DISLIKES";
        public static final String RATED_TYPE = "RATED_TYPE";
    }

    /** Chat notifications shown by the SDK. */
    public static class NotificationsTable {
        public static final String TABLE = "SIQ_NOTIFICATIONS";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE);

        public static final String ID = "_id";
        public static final String CHATID = "CHATID";
        public static final String MSG = "MSG";
        public static final String TIME = "TIME";
    }
}
