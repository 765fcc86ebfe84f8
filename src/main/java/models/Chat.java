/*
 * Holds a conversation row, built either from its key fields or from a database cursor. It is
 * written back through toContentValues, which fills every column except the row id. Flags are
 * stored as the integers 1 and 0. Setters change only this object; nothing is saved until the
 * caller writes the values out.
 */
package models;

import android.content.ContentValues;
import android.database.Cursor;

import com.zoho.livechat.android.provider.DbContract.ChatsTable;

import app.articles.ChatUtils;
import common.TimeUtils;

/**
 * One row of the chats table (SIQ_CONVERSATIONS). Status: 1 new, 2 active, 3 and 4 closed,
 * 5 triggered, 6 not started, 7 proactive.
 */
public class Chat {

    /**
     * Set only by the cursor constructor and never written back, so it is null for chats made in
     * code.
     */
    private String pkid;
    private String conversationId;
    private String chatId;
    private String visitorId;
    private int status;
    private int chatType;
    private boolean botChat;
    private String departmentId;
    private String departmentName;
    private String question;
    private String topic;
    private String draft;
    private String lastMessage;
    /**
     * setLastMessage overwrites this with the server time, so a call to setLastMessageTime must
     * come after setLastMessage to take effect.
     */
    private long lastMessageTime;
    private long lastModifiedTime;
    private String pendingMessage;
    private long pendingTime;
    private String attenderName;
    private String attenderId;
    private String attenderEmail;
    private String attenderImage;
    private boolean attenderTyping;
    private String groupName;
    private String visitorName;
    private String senderId;
    private boolean anonymous;
    private String triggerId;
    private int unreadCount;
    private int messageCount;
    /**
     * Any value above 0 means the chat counts as queued; 0 or below means it does not.
     */
    private int queuePosition;
    private int queueWaitTime;
    private long queueStartTime;
    /**
     * Acts as a switch for getWaitDuration: 0 makes that method return 0, whatever wait is
     * configured.
     */
    private long waitingStartTime;
    private long countdownStart;
    private int countdownDuration;

    /**
     * Every field not passed in keeps its Java default: null strings, 0 numbers and false flags.
     * This includes status-related counters and queue data, so toContentValues writes zeros for
     * them.
     */
    public Chat(String conversationId, String chatId, String visitorId, long lastModifiedTime, int status) {
        this.conversationId = conversationId;
        this.chatId = chatId;
        this.visitorId = visitorId;
        this.lastModifiedTime = lastModifiedTime;
        this.status = status;
    }

    public Chat(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent. A cursor
        // must therefore select every column read below, not just a subset.
        pkid = cursor.getString(cursor.getColumnIndexOrThrow(ChatsTable.ID));
        conversationId = string(cursor, ChatsTable.CONVID);
        chatId = string(cursor, ChatsTable.CHATID);
        visitorId = string(cursor, ChatsTable.VISITORID);
        // Integer columns are read as long and cast down, so the columns hold int-sized values.
        status = (int) number(cursor, ChatsTable.STATUS);
        chatType = (int) number(cursor, ChatsTable.CHATTYPE);
        // Only exactly 1 reads as true; 0 and any other stored number read as false.
        botChat = number(cursor, ChatsTable.ISBOT) == 1;
        departmentId = string(cursor, ChatsTable.DEPTID);
        departmentName = string(cursor, ChatsTable.DEPTNAME);
        question = string(cursor, ChatsTable.QUESTION);
        topic = string(cursor, ChatsTable.TOPIC);
        draft = string(cursor, ChatsTable.DRAFT);
        lastMessage = string(cursor, ChatsTable.LASTMSG);
        lastMessageTime = number(cursor, ChatsTable.LASTMSGTIME);
        lastModifiedTime = number(cursor, ChatsTable.LMTIME);
        pendingMessage = string(cursor, ChatsTable.PENDINGMSG);
        pendingTime = number(cursor, ChatsTable.PENDINGTIME);
        attenderName = string(cursor, ChatsTable.ATTENDER);
        attenderId = string(cursor, ChatsTable.ATTENDER_ID);
        attenderEmail = string(cursor, ChatsTable.ATTENDER_EMAIL);
        attenderImage = string(cursor, ChatsTable.ATTENDER_IMAGE);
        attenderTyping = number(cursor, ChatsTable.ATTENDER_TYPING) == 1;
        groupName = string(cursor, ChatsTable.GROUPNAME);
        visitorName = string(cursor, ChatsTable.VISITORNAME);
        senderId = string(cursor, ChatsTable.SENDERID);
        anonymous = number(cursor, ChatsTable.ANONYMOUS) == 1;
        triggerId = string(cursor, ChatsTable.TRIGGERID);
        unreadCount = (int) number(cursor, ChatsTable.UNREAD);
        messageCount = (int) number(cursor, ChatsTable.MSGCOUNT);
        queuePosition = (int) number(cursor, ChatsTable.QUEUE_POSITION);
        queueWaitTime = (int) number(cursor, ChatsTable.QUEUE_WAIT);
        queueStartTime = number(cursor, ChatsTable.QUEUE_START);
        waitingStartTime = number(cursor, ChatsTable.WAITING_START);
        countdownStart = number(cursor, ChatsTable.COUNTDOWN_START);
        countdownDuration = (int) number(cursor, ChatsTable.COUNTDOWN_DURATION);
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    /** The row's values, for ChatDatabase. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // pkid is deliberately not put, so these values never carry a row id and cannot overwrite
        // one.
        values.put(ChatsTable.CONVID, conversationId);
        values.put(ChatsTable.CHATID, chatId);
        values.put(ChatsTable.VISITORID, visitorId);
        values.put(ChatsTable.STATUS, status);
        values.put(ChatsTable.CHATTYPE, chatType);
        // Booleans go out as 1 or 0, matching the cursor read where only 1 means true, so a write
        // followed by a read keeps the flag.
        values.put(ChatsTable.ISBOT, botChat ? 1 : 0);
        values.put(ChatsTable.DEPTID, departmentId);
        values.put(ChatsTable.DEPTNAME, departmentName);
        values.put(ChatsTable.QUESTION, question);
        values.put(ChatsTable.TOPIC, topic);
        values.put(ChatsTable.DRAFT, draft);
        values.put(ChatsTable.LASTMSG, lastMessage);
        values.put(ChatsTable.LASTMSGTIME, lastMessageTime);
        values.put(ChatsTable.LMTIME, lastModifiedTime);
        values.put(ChatsTable.PENDINGMSG, pendingMessage);
        values.put(ChatsTable.PENDINGTIME, pendingTime);
        values.put(ChatsTable.ATTENDER, attenderName);
        values.put(ChatsTable.ATTENDER_ID, attenderId);
        values.put(ChatsTable.ATTENDER_EMAIL, attenderEmail);
        values.put(ChatsTable.ATTENDER_IMAGE, attenderImage);
        values.put(ChatsTable.ATTENDER_TYPING, attenderTyping ? 1 : 0);
        values.put(ChatsTable.GROUPNAME, groupName);
        values.put(ChatsTable.VISITORNAME, visitorName);
        values.put(ChatsTable.SENDERID, senderId);
        values.put(ChatsTable.ANONYMOUS, anonymous ? 1 : 0);
        values.put(ChatsTable.TRIGGERID, triggerId);
        values.put(ChatsTable.UNREAD, unreadCount);
        values.put(ChatsTable.MSGCOUNT, messageCount);
        values.put(ChatsTable.QUEUE_POSITION, queuePosition);
        values.put(ChatsTable.QUEUE_WAIT, queueWaitTime);
        values.put(ChatsTable.QUEUE_START, queueStartTime);
        values.put(ChatsTable.WAITING_START, waitingStartTime);
        values.put(ChatsTable.COUNTDOWN_START, countdownStart);
        values.put(ChatsTable.COUNTDOWN_DURATION, countdownDuration);
        return values;
    }

    /** The row id (_id); null for a chat not read from the table. */
    public String getPkid() {
        return pkid;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getChatType() {
        return chatType;
    }

    public boolean isBotChat() {
        return botChat;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /** Also stamps the last-message time, which orders the conversations list. */
    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
        // The time comes from TimeUtils.getServerTime, not the device clock, so ordering stays
        // consistent with times the server sends.
        this.lastMessageTime = TimeUtils.getServerTime();
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getPendingMessage() {
        return pendingMessage;
    }

    public void setPendingMessage(String pendingMessage) {
        this.pendingMessage = pendingMessage;
    }

    /**
     * There is no getter; the value leaves this object only through toContentValues.
     */
    public void setPendingTime(long pendingTime) {
        this.pendingTime = pendingTime;
    }

    public String getAttenderName() {
        return attenderName;
    }

    public void setAttenderName(String attenderName) {
        this.attenderName = attenderName;
    }

    public String getAttenderId() {
        return attenderId;
    }

    public void setAttenderId(String attenderId) {
        this.attenderId = attenderId;
    }

    public String getAttenderEmail() {
        return attenderEmail;
    }

    public void setAttenderEmail(String attenderEmail) {
        this.attenderEmail = attenderEmail;
    }

    /**
     * Like pendingTime, this is stored only through toContentValues.
     */
    public void setAttenderImage(String attenderImage) {
        this.attenderImage = attenderImage;
    }

    public boolean isAttenderTyping() {
        return attenderTyping;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public String getSenderId() {
        return senderId;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String getTriggerId() {
        return triggerId;
    }

    /**
     * The count is written to the UNREAD column.
     */
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    /** In the queue: a queue position is known. */
    public boolean isInQueue() {
        // For example, position 3 gives true, while 0 gives false.
        return queuePosition > 0;
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    /** Wait per queue position, in seconds. */
    public int getQueueWaitTime() {
        return queueWaitTime;
    }

    public long getQueueStartTime() {
        return queueStartTime;
    }

    public void setQueueStartTime(long queueStartTime) {
        this.queueStartTime = queueStartTime;
    }

    public long getWaitingStartTime() {
        return waitingStartTime;
    }

    public long getCountdownStart() {
        return countdownStart;
    }

    public int getCountdownDuration() {
        return countdownDuration;
    }

    /** Seconds the visitor waits for an operator once the waiting timer has started; else 0. */
    public int getWaitDuration() {
        // This row only decides whether a wait applies. The number itself comes from
        // ChatUtils.getWaitingTime converted by toInt, so every waiting chat reports the same
        // duration: with waitingStartTime 0 the result is 0, otherwise it is the configured wait.
        return waitingStartTime > 0 ? ChatUtils.toInt(ChatUtils.getWaitingTime()) : 0;
    }
}
