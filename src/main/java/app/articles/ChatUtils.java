package app.articles;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.zoho.livechat.android.listeners.OpenArticleListener;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.DbContract;

import common.TimeUtils;
import json.JsonUtils;
import models.Agent;
import models.ArticleData;
import models.Chat;
import models.ChatMessage;
import models.FormField;
import models.MessageContent;
import sdk.ChatSdk;
import sdk.ColorRes;
import sdk.R;
import ui.UiUtils;

/**
 * The SDK's shared helpers: the visitor's ids and settings (from ChatSdk and the SDK's
 * preferences, where ChatSettingsTask keeps what the server decides), chats and messages from the chat database, value conversions, logging, and small
 * view and text helpers.
 */
public class ChatUtils {

    private static final String TAG = "ChatSdk";

    private static String currentChatId;

    // ------------------------------------------------------------------ logging

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    // ------------------------------------------------------------------ SDK state

    private static SharedPreferences prefs() {
        return UiUtils.getPreferences();
    }

    private static String pref(String key) {
        SharedPreferences prefs = prefs();
        return prefs == null ? null : prefs.getString(key, null);
    }

    private static boolean flag(String key, boolean def) {
        SharedPreferences prefs = prefs();
        return prefs == null ? def : prefs.getBoolean(key, def);
    }

    private static ContentResolver resolver() {
        return ChatSdk.getInstance().getContext().getContentResolver();
    }

    /** The visitor is in the middle of the bot form (a step waits for an answer). */
    public static boolean hasContext() {
        return ArticleCache.isFormPending();
    }

    public static String getAppKey() {
        return ChatSdk.getInstance() == null ? null : ChatSdk.getInstance().getAppKey();
    }

    public static String getAccessKey() {
        return ChatSdk.Session.getAccessKey();
    }

    /** The portal the SDK's requests go to (ChatSdk.setPortal). */
    public static String getPortalName() {
        return pref("screenname");
    }

    public static String getAppId() {
        return pref("appid");
    }

    /**
     * The visitor's id: made once on this device and kept in the preferences. It starts with "$",
     * the mark of this visitor's own messages.
     */
    public static synchronized String getVisitorId() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return null;
        }
        String id = prefs.getString("annonid", null);
        if (id == null) {
            id = "$" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("annonid", id).commit();
        }
        return id;
    }

    /** The visitor's avuid, once one is set; else null. */
    public static String getAvuid() {
        return pref("avuid");
    }

    /**
     * The visitor id of the chat with this id, else the SDK's visitor id.
     */
    public static String getVisitorId(String chatId) {
        Chat chat = getChat(chatId);
        return chat != null && chat.getVisitorId() != null ? chat.getVisitorId() : getVisitorId();
    }

    /**
     * This run's session id: made when first asked for and kept until the SDK starts again.
     */
    public static synchronized String getSessionId() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return null;
        }
        String id = prefs.getString("lsid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("lsid", id).commit();
        }
        return id;
    }

    /**
     * The name the visitor gave (ChatSdk.Visitor.setName or the form); without one, "Visitor"
     * with the end of the visitor's id.
     */
    public static String getVisitorName() {
        String name = pref("livechatname");
        if (name != null || getVisitorId() == null) {
            return name;
        }
        String id = getVisitorId();
        return "Visitor " + id.substring(Math.max(0, id.length() - 4));
    }

    public static String getVisitorKey(String visitorId) {
        return getPortalName() + "_" + visitorId;
    }

    public static String getUvid() {
        return pref("uvid");
    }

    public static String getCvuid() {
        return pref("cvuid");
    }

    public static String getZldp() {
        return pref("_zldp");
    }

    public static String getEmbedName() {
        return pref("embeduname");
    }

    public static String getSdkVersionName() {
        return "1.0";
    }

    public static int getSdkVersion() {
        return 1;
    }

    public static String getPlatform() {
        return "Android";
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Gives a connection to the server the SDK's headers: its keys and platform.
     */
    public static HttpURLConnection prepareConnection(HttpURLConnection connection) {
        connection.setRequestProperty("X-appkey", getAppKey());
        connection.setRequestProperty("X-accesskey", getAccessKey());
        connection.setRequestProperty("X-SIQ-Channel", "android");
        connection.setRequestProperty("X-Mobilisten-Platform", getPlatform());
        connection.setRequestProperty("Accept-Language", getLanguage());
        return connection;
    }

    /** What the SDK adds to each message it sends: where it was typed. */
    public static Hashtable<String, Object> getMessageMeta() {
        Hashtable<String, Object> meta = new Hashtable<>();
        meta.put("platform", getPlatform());
        meta.put("language", getLanguage());
        return meta;
    }

    /** An event of the chat (e.g. "CHATVIEW_CLOSE") with what it concerns; it goes to the log. */
    public static void trackEvent(String event, Object... data) {
        log("event " + event);
    }

    // ------------------------------------------------------------------ chat settings

    public static boolean isChatBlocked() {
        return flag("chat_blocked", false);
    }

    /** No department is online (the last availability answer said so). */
    public static boolean isOfflineMode() {
        return !flag("embedstatus", true);
    }

    public static boolean isDepartmentsLoaded() {
        return pref("android_channel") != null;
    }

    public static boolean isConsentRequired() {
        return flag("consent_required", false);
    }

    /** Consent is required and the visitor has not given it yet. */
    public static boolean isGdprConsentPending() {
        return isConsentRequired() && !flag("chat_gdpr_consent", false);
    }

    /** A form step that asks the visitor nothing (no input): the chat can go on without the flow. */
    public static boolean isFormConfigured(FormField form) {
        return form != null && form.getInput() == null;
    }

    /** An opening form with no fields left to ask: the chat can start without the flow. */
    public static boolean isAgentConfigured(Agent agent) {
        return agent != null && agent.getFields().isEmpty();
    }

    public static boolean isQuestionFlowEnabled() {
        return flag("question_flow", false);
    }

    public static boolean isConversationFlowEnabled() {
        return flag("conversation_flow", false);
    }

    public static boolean isProactiveChatEnabled() {
        return flag("proactive_chat", true);
    }

    public static boolean isInputFormatEnabled() {
        return flag("input_format", false);
    }

    public static boolean isBrandingEnabled() {
        return flag("branding", false);
    }

    public static boolean isReopenAllowed() {
        return flag("reopen_allowed", true);
    }

    public static boolean isReopenBlocked() {
        return flag("reopen_blocked", false);
    }

    public static boolean hideStatusOnEnd() {
        return flag("hide_status_on_end", false);
    }

    public static boolean isStatusHidden() {
        return flag("status_hidden", false);
    }

    public static boolean isChatInMemory() {
        return flag("chat_in_memory", false);
    }

    public static boolean isAuthRequired() {
        return flag("auth_required", false);
    }

    public static boolean isAudioMessageEnabled() {
        return flag("audio_message", true);
    }

    public static boolean isUploadAllowed() {
        return flag("file_upload", true);
    }

    public static boolean canShareFiles() {
        return flag("file_share", true);
    }

    public static boolean hasCamera() {
        return ChatSdk.getInstance() != null && ChatSdk.getInstance().getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean canSendDirectly() {
        return flag("send_directly", true);
    }

    public static boolean isFeedbackEnabled() {
        return flag("feedback", true);
    }

    public static boolean isConversationHistoryEnabled() {
        return flag("conversation_history", true);
    }

    public static boolean shouldShowAvatars() {
        return flag("show_avatars", true);
    }

    public static boolean isMessageTextEnabled() {
        return flag("message_text", true);
    }

    public static boolean isChatStarted() {
        return currentChatId != null && !"temp_chid".equals(currentChatId) && !"trigger_temp_chid".equals(currentChatId);
    }

    public static boolean isChatEnded() {
        Chat chat = currentChatId == null ? null : getChat(currentChatId);
        return chat != null && chat.getStatus() == 4;
    }

    public static boolean isChatLocked() {
        return flag("chat_locked", false);
    }

    /** 0 none, 1 ask, 2 translate (the visitor chose it). */
    public static int getTranslationMode() {
        SharedPreferences prefs = prefs();
        return prefs == null ? 0 : (int) prefs.getLong("translation_mode", 0);
    }

    public static String getTranslationInfoUrl() {
        return pref("translation_info_url");
    }

    public static String getPrivacyPolicyUrl() {
        return pref("privacy_url");
    }

    public static String getConsentText() {
        return pref("consent_text");
    }

    public static String getConsentAcceptText() {
        return pref("consent_accept_text");
    }

    public static String getConsentDeclineText() {
        return pref("consent_decline_text");
    }

    /** Seconds a visitor waits for an operator before the chat ends, 0 when not limited. */
    public static long getWaitingTime() {
        SharedPreferences prefs = prefs();
        return prefs == null ? 0 : prefs.getLong("waiting_time", 0);
    }

    /** The consent type a proactive chat is started with. */
    public static int getProactiveJoinMode() {
        SharedPreferences prefs = prefs();
        return prefs == null ? 0 : (int) prefs.getLong("proactive_join_mode", 0);
    }

    /** The consent mode a chat's first message is sent with: 1 asks for consent (when the SDK requires it), 0 does not. */
    public static int getChatSource() {
        return isConsentRequired() ? 1 : 0;
    }

    // ------------------------------------------------------------------ chats and messages

    public static Chat getChat(String chatId) {
        if (chatId == null || ChatSdk.getInstance() == null) {
            return null;
        }
        return firstChat(DbContract.ChatsTable.CHATID + "=?", chatId);
    }

    public static Chat getChatByConversationId(String conversationId) {
        if (conversationId == null || ChatSdk.getInstance() == null) {
            return null;
        }
        return firstChat(DbContract.ChatsTable.CONVID + "=?", conversationId);
    }

    private static Chat firstChat(String where, String arg) {
        Cursor cursor = resolver().query(DbContract.ChatsTable.CONTENT_URI, null, where, new String[]{arg}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? new Chat(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The newest message of a chat, found by its chat id or its conversation id.
     */
    public static ChatMessage getLastMessage(String id) {
        if (id == null || ChatSdk.getInstance() == null) {
            return null;
        }
        Cursor cursor = resolver().query(DbContract.MessagesTable.CONTENT_URI, null,
                DbContract.MessagesTable.CHATID + "=? OR " + DbContract.MessagesTable.CONVID + "=?", new String[]{id, id},
                DbContract.MessagesTable.TIME + " DESC, " + DbContract.MessagesTable.ID + " DESC");
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? new ChatMessage(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public static ChatMessage getMessageById(String messageId) {
        Cursor cursor = resolver().query(DbContract.MessagesTable.CONTENT_URI, null,
                DbContract.MessagesTable.MSGID + "=?", new String[]{messageId}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? new ChatMessage(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The messages of a chat, newest first, as the reversed message list shows them (matched by
     * chat id, or by conversation id).
     */
    public static Cursor getMessagesCursor(String chatId, String conversationId) {
        return resolver().query(DbContract.MessagesTable.CONTENT_URI, null,
                DbContract.MessagesTable.CHATID + "=? OR " + DbContract.MessagesTable.CONVID + "=?",
                new String[]{String.valueOf(chatId), String.valueOf(conversationId)},
                DbContract.MessagesTable.TIME + " DESC, " + DbContract.MessagesTable.ID + " DESC");
    }

    public static void clearUnreadCount(String chatId) {
        ContentValues values = new ContentValues();
        values.put(DbContract.ChatsTable.UNREAD, 0);
        resolver().update(DbContract.ChatsTable.CONTENT_URI, values, DbContract.ChatsTable.CHATID + "=?", new String[]{chatId});
    }

    /**
     * Sums the chats' unread counts into the preferences, where the host reads its badge.
     */
    public static void refreshUnreadCount(String appKey, String accessKey) {
        int total = 0;
        Cursor cursor = resolver().query(DbContract.ChatsTable.CONTENT_URI, new String[]{DbContract.ChatsTable.UNREAD}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                total += cursor.getInt(0);
            }
            cursor.close();
        }
        prefs().edit().putInt("unread_count", total).apply();
    }

    /** Drops the placeholder chat the screen keeps before the server names one. */
    public static void clearTempChat() {
        ChatDatabase.INSTANCE.clearConversation(resolver(), null, "temp_chid", true, false);
    }

    /** Clears what a start left unfinished before a new one: the department and first-message flags. */
    public static void clearPendingState() {
        ArticleCache.setDepartmentPending(false);
        ArticleCache.setInitialMessagePending(false);
    }

    /** The bot form starts over: no step waits for an answer. */
    public static void resetFormState() {
        ArticleCache.setFormField(null);
    }

    /** The proactive chat was answered: it is no longer kept as the one to fall back to. */
    public static void resetProactiveState() {
        prefs().edit().remove("proactive_chid").apply();
    }

    /**
     * Runs the action once the work queued on the SDK's executor so far is done.
     */
    public static void runAfterSync(final Runnable action) {
        chat.api.ConnectionManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ChatSdk.getInstance().getHandler().post(action);
            }
        });
    }

    private static String chatTitle;

    public static void setChatTitle(String title) {
        chatTitle = title;
    }

    public static void setCurrentChatId(String chatId) {
        currentChatId = chatId;
    }

    public static void onChatClosed() {
        currentChatId = null;
    }

    public static boolean isChatIdValid(String chatId) {
        return chatId != null && chatId.length() > 0 && !"temp_chid".equals(chatId) && !"trigger_temp_chid".equals(chatId);
    }

    /** Tells an open chat screen to reload its chats. */
    public static void syncChats() {
        broadcast("refreshchatlist", null);
    }

    public static void refreshChat(String chatId) {
        broadcast("refreshchat", chatId);
    }

    private static void broadcast(String message, String chatId) {
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", message);
        if (chatId != null) {
            intent.putExtra("chid", chatId);
        }
        LocalBroadcastManager.getInstance(ChatSdk.getInstance().getContext()).sendBroadcast(intent);
    }

    /**
     * Writes a message as the chat's last message.
     */
    public static void updateLastMessage(String conversationId, String chatId, long time, String sender, String text, MessageContent content, boolean flag) {
        Chat chat = getChat(chatId);
        if (chat != null) {
            chat.setLastMessage(text);
            chat.setLastMessageTime(time);
            chat.setLastModifiedTime(time);
            ChatDatabase.INSTANCE.saveChat(resolver(), chat);
        }
    }

    public static ArrayList<ArticleData> getCachedArticles(String categoryId) {
        ArrayList<ArticleData> list = new ArrayList<>();
        Cursor cursor = categoryId == null
                ? resolver().query(DbContract.ArticlesTable.CONTENT_URI, null, null, null, null)
                : resolver().query(DbContract.ArticlesTable.CONTENT_URI, null, DbContract.ArticlesTable.CATEGORY_ID + "=?", new String[]{categoryId}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Hashtable<String, Object> row = new Hashtable<>();
                putColumn(row, "id", cursor, DbContract.ArticlesTable.ARTICLE_ID);
                putColumn(row, "category_id", cursor, DbContract.ArticlesTable.CATEGORY_ID);
                putColumn(row, "title", cursor, DbContract.ArticlesTable.TITLE);
                putColumn(row, "content", cursor, DbContract.ArticlesTable.CONTENT);
                putColumn(row, "views", cursor, DbContract.ArticlesTable.VIEWS);
                putColumn(row, "likes", cursor, DbContract.ArticlesTable.LIKES);
                putColumn(row, "dislikes", cursor, DbContract.ArticlesTable.DISLIKES);
                list.add(new ArticleData(row));
            }
            cursor.close();
        }
        return list;
    }

    private static void putColumn(Hashtable<String, Object> row, String key, Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index >= 0 && !cursor.isNull(index)) {
            row.put(key, cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER ? cursor.getInt(index) : cursor.getString(index));
        }
    }

    public static void clearArticlesForCategory(String categoryId) {
        if (categoryId == null) {
            resolver().delete(DbContract.ArticlesTable.CONTENT_URI, null, null);
        } else {
            resolver().delete(DbContract.ArticlesTable.CONTENT_URI, DbContract.ArticlesTable.CATEGORY_ID + "=?", new String[]{categoryId});
        }
    }

    public static boolean isValidCategoryId(String categoryId) {
        return categoryId != null && categoryId.trim().length() > 0;
    }

    // ------------------------------------------------------------------ conversions

    public static String asText(Object value) {
        return value == null ? null : value.toString();
    }

    /** Trimmed text; null gives "". */
    public static String trimText(String text) {
        return text == null ? "" : text.trim();
    }

    /** The text a message carries when it only stands for an attachment. */
    public static boolean isAttachmentMessage(String text) {
        return text != null && ChatSdk.getInstance() != null && text.equals(ChatSdk.getInstance().getContext().getString(R.string.attachment_message));
    }

    public static String toNonNullString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return 0;
        }
        try {
            return (int) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0;
        }
        try {
            return (long) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isTrue(Object value) {
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static String toJson(Object value) {
        return JsonUtils.toJson(value);
    }

    public static boolean isInvalidName(String name) {
        return name == null || name.trim().length() == 0 || name.startsWith("$");
    }

    /** Seconds left of a period of total seconds that started at start (ms); negative once it is over. */
    public static int getRemainingSeconds(long start, int total) {
        long elapsed = (TimeUtils.getServerTime() - start) / 1000;
        return (int) (total - elapsed);
    }

    public static String formatFileSize(String bytes) {
        long size = toLong(bytes);
        if (size < 1024) {
            return size + " B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", size / 1024f);
        }
        return String.format(Locale.US, "%.1f MB", size / (1024f * 1024f));
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(time));
    }

    public static String getDateLabel(Context context, long time) {
        if (DateUtils.isToday(time)) {
            return context.getString(R.string.zes_chat_today);
        }
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(time));
    }

    /** Text as the server sends it (HTML entities, tags) made plain; null stays null. */
    public static String decodeText(String text) {
        return text == null ? null : Html.fromHtml(text).toString();
    }

    /** A sender's name as the image viewers show it (their title). */
    public static String getImageKey(String displayName) {
        return displayName == null ? "" : displayName.trim();
    }

    /** The input is a chat id in the "#id" form typed to open a chat. */
    public static boolean needsFormatting(String input) {
        return input != null && input.trim().startsWith("#");
    }

    public static String formatInput(String input) {
        return input.trim().substring(1).trim();
    }

    /** Form input as a message's content. */
    public static MessageContent toMessageContent(Object input) {
        Object table = input instanceof Map ? input : input == null ? null : JsonUtils.parse(input.toString());
        return new MessageContent(table instanceof Hashtable ? (Hashtable<String, Object>) table : new Hashtable<String, Object>());
    }

    public static String decodeUrl(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    public static long getVideoDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return toLong(duration) / 1000;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }

    // ------------------------------------------------------------------ texts of rows

    /** 1 accepted, 2 cancelled, 3 scheduled. */
    public static String getStatusText(Context context, int status) {
        switch (status) {
            case 1:
                return context.getString(R.string.status_accepted);
            case 2:
                return context.getString(R.string.status_cancelled);
            case 3:
                return context.getString(R.string.status_scheduled);
            default:
                return "";
        }
    }

    /** The chat screen's status line: whether operators are online (the last availability answer). */
    public static String getStatusText(Context context) {
        return context.getString(isOfflineMode() ? R.string.status_offline : R.string.status_online);
    }

    public static String getMessageText(Chat chat, Context context) {
        return chat != null && chat.getLastMessage() != null ? chat.getLastMessage() : "";
    }

    public static String getDefaultStatusText(Chat chat, Context context) {
        return context.getString(chat != null && chat.getStatus() == 4 ? R.string.conversation_closed_text : R.string.waiting_status);
    }

    /** A short dialog about the chat: its department and the operator attending it. */
    public static void showMessageInfo(Context context, Chat chat) {
        if (chat == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (chat.getDepartmentName() != null) {
            text.append(chat.getDepartmentName());
        }
        if (chat.getAttenderName() != null) {
            text.append(text.length() > 0 ? "\n" : "").append(chat.getAttenderName());
        }
        DialogUtils.createBuilder(context).setMessage(text).setPositiveButton(R.string.ok, null).show();
    }

    /** 1 image, 2 audio, 3 video, other numbers a file. */
    public static String getAttachmentLabel(Context context, int fileType) {
        switch (fileType) {
            case 1:
                return context.getString(R.string.attachment_image);
            case 2:
                return context.getString(R.string.attachment_audio);
            case 3:
                return context.getString(R.string.attachment_video);
            default:
                return context.getString(R.string.option_file);
        }
    }

    // ------------------------------------------------------------------ views

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        drawable = DrawableCompat.wrap(drawable.mutate());
        // An image shares its colour filter with every copy not yet mutated (the chat screen sets one
        // on the send icon), and a filter hides the tint.
        drawable.clearColorFilter();
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /** The option chip's look: a rounded card in the theme's card colour. */
    public static void styleOptionCard(View card) {
        card.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getColor(card.getContext(), ColorRes.card_background), UiUtils.dpToPx(16), 0, 0));
    }

    public static void applyRipple(View view) {
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.LTGRAY), view.getBackground(), null));
    }

    /**
     * Fetches an article (ArticleInfoFetcher stores it and tells "receivearticles" with its id) and,
     * once that arrives, shows its title and body, styled with the stored "article_css", in the
     * activity. An article that cannot be fetched is reported to the listener and not shown.
     */
    public static void openArticle(final Activity activity, final String articleId, String title, String categoryId, String language, final OpenArticleListener listener) {
        if (!isActivityAlive(activity) || articleId == null) {
            if (listener != null) {
                listener.onFailure(604, "article cannot be opened");
            }
            return;
        }
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        final boolean[] received = {false};
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (articleId.equals(intent.getStringExtra("article_id"))) {
                    received[0] = true;
                    manager.unregisterReceiver(this);
                    showArticle(activity, articleId);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            }
        };
        manager.registerReceiver(receiver, new IntentFilter("receivearticles"));
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                new ArticleInfoFetcher(articleId).run();
                // Posted after the fetcher's broadcast, so a stored article is shown first.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!received[0]) {
                            manager.unregisterReceiver(receiver);
                            if (listener != null) {
                                listener.onFailure(604, "article cannot be opened");
                            }
                        }
                    }
                });
            }
        }.start();
    }

    private static void showArticle(Activity activity, String articleId) {
        for (ArticleData article : getCachedArticles(null)) {
            if (articleId.equals(article.getId()) && isActivityAlive(activity)) {
                SharedPreferences preferences = UiUtils.getPreferences();
                String css = preferences != null ? preferences.getString("article_css", "") : "";
                WebView body = new WebView(activity);
                body.loadDataWithBaseURL(null, "<html><head><style>" + css + "</style></head><body>"
                        + (article.getContent() != null ? article.getContent() : "") + "</body></html>", "text/html", "utf-8", null);
                DialogUtils.createBuilder(activity).setTitle(article.getTitle()).setView(body).setPositiveButton(R.string.ok, null).show();
            }
        }
    }

    public static void openUrl(String url) {
        openUrl(ChatSdk.getInstance().getContext(), url);
    }

    public static void openUrl(Context context, String url) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logException(e);
        }
    }
}
