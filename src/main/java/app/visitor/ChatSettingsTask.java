package app.visitor;

import android.content.SharedPreferences;

import java.util.Hashtable;
import java.util.Map;

import app.articles.ChatUtils;
import ui.UiUtils;

/**
 * Fetches the chat settings the server decides for the app: GET
 * /visitor/v2/{portal}/apps/{app}/settings. Each one is kept in the SDK's preferences under the
 * name its reader uses (true/false as a boolean, a number as a long, else as text). ChatSdk.setPortal
 * starts it, once the SDK knows its portal.
 */
public class ChatSettingsTask extends Thread {

    private final String appId;

    public ChatSettingsTask(String appId) {
        this.appId = appId;
    }

    @Override
    public void run() {
        try {
            ServerCall call = ServerCall.send("GET", "/visitor/v2/" + ChatUtils.getPortalName() + "/apps/" + appId + "/settings", null);
            Hashtable settings = call.data();
            SharedPreferences prefs = UiUtils.getPreferences();
            if (!call.isOk() || settings == null || prefs == null) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            for (Object item : settings.entrySet()) {
                Map.Entry setting = (Map.Entry) item;
                String name = String.valueOf(setting.getKey());
                if (setting.getValue() instanceof Boolean) {
                    editor.putBoolean(name, (Boolean) setting.getValue());
                } else if (setting.getValue() instanceof Number) {
                    editor.putLong(name, ((Number) setting.getValue()).longValue());
                } else {
                    editor.putString(name, String.valueOf(setting.getValue()));
                }
            }
            editor.commit();
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }
}
