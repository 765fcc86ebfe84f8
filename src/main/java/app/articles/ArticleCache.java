package app.articles;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;

import models.Agent;
import models.ChatMessage;
import models.FormField;
import ui.UiUtils;

/**
 * The SDK's state while it runs: the visitor form configuration and the form step waiting for an
 * answer, the flags of requests in flight, the camera picture being taken, and messages shown
 * before they are stored. Settings come from the SDK's preferences (what the server decides is
 * kept there by ChatSettingsTask).
 */
public class ArticleCache {

    /** Where the camera writes the picture being taken. */
    public static Uri cameraImageUri;

    private static Agent agent;
    private static FormField form;
    private static boolean initialMessagePending;
    private static boolean departmentPending;
    private static boolean actionPending;
    private static boolean addVisitPending;
    private static String addVisitKey;
    private static Boolean operatorOnline;
    private static final ArrayList<ChatMessage> messages = new ArrayList<>();

    // ------------------------------------------------------------------ visitor form

    /** The opening form of the visitor configuration. */
    public static synchronized void saveForm(Agent openingForm) {
        agent = openingForm;
    }

    /** The configuration has no form (true): what was kept is dropped. */
    public static synchronized void saveFormEmpty(boolean empty) {
        if (empty) {
            agent = null;
            form = null;
        }
    }

    public static synchronized Agent getAgent() {
        return agent;
    }

    /** The form step waiting for the visitor's answer; null when none. */
    public static synchronized void setFormField(FormField field) {
        form = field;
    }

    public static synchronized FormField getForm() {
        return form;
    }

    public static synchronized boolean isFormPending() {
        return form != null;
    }

    // ------------------------------------------------------------------ requests in flight

    public static synchronized boolean isInitialMessagePending() {
        return initialMessagePending;
    }

    public static synchronized void setInitialMessagePending(boolean pending) {
        initialMessagePending = pending;
    }

    public static synchronized boolean isDepartmentPending() {
        return departmentPending;
    }

    public static synchronized void setDepartmentPending(boolean pending) {
        departmentPending = pending;
    }

    public static synchronized boolean isTriggerPending() {
        return actionPending;
    }

    public static synchronized void setActionPending(boolean pending) {
        actionPending = pending;
    }

    public static synchronized boolean isAddVisitPending() {
        return addVisitPending;
    }

    public static synchronized void setAddVisitPending(boolean pending) {
        addVisitPending = pending;
    }

    /** The conversation of the add-visit request last sent. */
    public static synchronized void setAddVisitKey(String key) {
        addVisitKey = key;
    }

    public static synchronized String getAddVisitKey() {
        return addVisitKey;
    }

    /**
     * Called when an add-visit request has its answer. No timeout is scheduled for it here, so
     * there is nothing to stop.
     */
    public static void cancelTimer() {
    }

    /** Whether operators were online at the last availability answer; null before the first. */
    public static synchronized Boolean getOperatorOnline() {
        return operatorOnline;
    }

    public static synchronized void saveOperatorOnline(boolean online) {
        operatorOnline = online;
    }

    // ------------------------------------------------------------------ settings

    private static boolean flag(String key, boolean def) {
        SharedPreferences prefs = UiUtils.getPreferences();
        return prefs == null ? def : prefs.getBoolean(key, def);
    }

    public static boolean isBotEnabled() {
        return flag("bot_enabled", false);
    }

    public static boolean isEnabled() {
        return flag("status_enabled", true);
    }

    public static boolean isDepartmentCheckEnabled() {
        return flag("department_check", true);
    }

    /** The visitor dismissed the action card of this chat. */
    public static boolean isDismissed(String chatId) {
        return flag("dismissed_" + chatId, false);
    }

    /** The visitor tapped the chat's action card away (ChatFragment): it is not offered again. */
    public static void setDismissed(String chatId) {
        SharedPreferences prefs = UiUtils.getPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean("dismissed_" + chatId, true).apply();
        }
    }

    public static boolean hasSubscribeState() {
        SharedPreferences prefs = UiUtils.getPreferences();
        return prefs != null && prefs.contains("subscribe");
    }

    public static boolean getSubscribeState() {
        return flag("subscribe", false);
    }

    public static void clearSubscribeState() {
        SharedPreferences prefs = UiUtils.getPreferences();
        if (prefs != null) {
            prefs.edit().remove("subscribe").apply();
        }
    }

    /** The category whose articles were fetched last. */
    public static void updateCategory(String categoryId) {
        SharedPreferences prefs = UiUtils.getPreferences();
        if (prefs != null) {
            prefs.edit().putString("article_category", categoryId).putLong("article_time", System.currentTimeMillis()).apply();
        }
    }

    // ------------------------------------------------------------------ messages not yet stored

    public static synchronized void addMessage(ChatMessage message) {
        messages.add(message);
    }

    /** The message is stored now: it leaves the list of those shown before storing. */
    public static synchronized void updateMessage(ChatMessage message) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage kept = messages.get(i);
            if (kept == message || kept.getMessageId() != null && kept.getMessageId().equals(message.getMessageId())) {
                messages.remove(i);
            }
        }
    }
}
