package app.articles;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Hashtable;

import json.JsonUtils;
import models.ChatOption;
import ui.UiUtils;

/**
 * The departments a chat can go to and whether each is available, as the SDK's preferences hold
 * them ("android_channel": {"departments": [{"id", "name", "status", ...}]}, kept current by
 * DepartmentStatusTask).
 */
public class ChatStatusUtils {

    /**
     * All departments; with availableFirst the available ones come first. excludeId, when given,
     * leaves that department out.
     */
    public static ArrayList<ChatOption> getDepartments(boolean availableFirst, String excludeId) {
        ArrayList<ChatOption> available = new ArrayList<>();
        ArrayList<ChatOption> others = new ArrayList<>();
        for (Object item : readDepartments()) {
            if (!(item instanceof Hashtable)) {
                continue;
            }
            Hashtable department = (Hashtable) item;
            String id = ChatUtils.asText(department.get("id"));
            if (id == null || id.equals(excludeId)) {
                continue;
            }
            ChatOption option = new ChatOption(id, ChatUtils.asText(department.get("name")), "available".equalsIgnoreCase(ChatUtils.asText(department.get("status"))));
            if (availableFirst && !option.isAvailable()) {
                others.add(option);
            } else {
                available.add(option);
            }
        }
        available.addAll(others);
        return available;
    }

    /**
     * The department with this id, null when there is none.
     */
    public static ChatOption getOption(String id) {
        if (id == null) {
            return null;
        }
        for (ChatOption option : getDepartments(false, null)) {
            if (id.equalsIgnoreCase(option.getId())) {
                return option;
            }
        }
        return null;
    }

    /**
     * The department with this id; an unknown id gives an unavailable one.
     */
    public static ChatOption forDepartment(String id) {
        ChatOption option = getOption(id);
        return option != null ? option : new ChatOption(id, null, false);
    }

    private static ArrayList readDepartments() {
        SharedPreferences prefs = UiUtils.getPreferences();
        String channel = prefs == null ? null : prefs.getString("android_channel", null);
        if (channel != null) {
            Object data = JsonUtils.parse(channel);
            if (data instanceof Hashtable && ((Hashtable) data).get("departments") instanceof ArrayList) {
                return (ArrayList) ((Hashtable) data).get("departments");
            }
        }
        return new ArrayList();
    }
}
