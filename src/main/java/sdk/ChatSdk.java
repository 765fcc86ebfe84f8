package sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

import app.visitor.ChatSettingsTask;
import config.ServerConfig;
import picker.PickerState;
import ui.UiUtils;

/**
 * The SDK object. The host app calls init once with its app key and access key (and, unless the
 * manifest names them as meta-data "chat_server_url", "chat_portal" and "chat_app_id", gives the
 * server address with ServerConfig.setBaseUrl and the portal with setPortal). All other parts
 * reach the app's context, the main-thread handler and the keys through getInstance().
 */
public class ChatSdk {

    private static volatile ChatSdk instance;

    private final Application application;
    private final String appKey;
    private final String accessKey;
    private final Handler handler;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private ChatSdk(Application application, String appKey, String accessKey) {
        this.application = application;
        this.appKey = appKey;
        this.accessKey = accessKey;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The host's entry: keeps the keys and the application and starts following which of the
     * app's activities is in front. A second call replaces the first.
     */
    public static synchronized ChatSdk init(Application application, String appKey, String accessKey) {
        ChatSdk sdk = new ChatSdk(application, appKey, accessKey);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                sdk.currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                sdk.currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (sdk.currentActivity.get() == activity) {
                    sdk.currentActivity = new WeakReference<>(null);
                }
            }
        });
        instance = sdk;
        // Kept under the names the push channel's requests read them by.
        UiUtils.getPreferences().edit().putString("salesiq_appkey", appKey).putString("salesiq_accesskey", accessKey).apply();
        try {
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                if (meta.getString("chat_server_url") != null) {
                    ServerConfig.setBaseUrl(meta.getString("chat_server_url"));
                }
                if (meta.getString("chat_portal") != null) {
                    setPortal(meta.getString("chat_portal"), meta.getString("chat_app_id"));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data: the host sets the server and portal itself
        }
        return sdk;
    }

    /**
     * The portal (the server's name for the host's live-chat account) and the app's id on it,
     * kept in the SDK's preferences. The chat settings the server decides for the app are then
     * fetched (ChatSettingsTask).
     */
    public static void setPortal(String portal, String appId) {
        UiUtils.getPreferences().edit().putString("screenname", portal).putString("appid", appId).apply();
        if (ServerConfig.getBaseUrl() != null) {
            new ChatSettingsTask(appId).start();
        }
    }

    /**
     * null until the host has called init.
     */
    public static ChatSdk getInstance() {
        return instance;
    }

    public Context getContext() {
        return application.getApplicationContext();
    }

    public Application getApplication() {
        return application;
    }

    public Handler getHandler() {
        return handler;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * The host's activity in front (or last created), null when none.
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Tells an open chat screen that the department list in the preferences changed.
     */
    public void refreshDepartments() {
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "refreshchatlist");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Ends the screenshot picker: nothing it picked is sent.
     */
    public void stopPicker() {
        PickerState.active = false;
        PickerState.pendingFile = null;
    }

    /**
     * Called when the chat screen is left: no chat counts as open any more.
     */
    public void release() {
        UiUtils.setActiveChat(false, null);
    }

    /**
     * What the host tells about its visitor. Kept in the SDK's preferences, so the chat screen and
     * the requests read the same values.
     */
    public static class Visitor {

        private static final Hashtable<String, String> customInfo = new Hashtable<>();
        private static VisitorLocation location;

        public static void setName(String name) {
            put("livechatname", name);
        }

        public static void setEmail(String email) {
            put("livechatemail", email);
        }

        public static void setContactNumber(String number) {
            put("livechatphone", number);
        }

        public static String getEmail() {
            return UiUtils.getPreferences().getString("livechatemail", null);
        }

        public static String getPhone() {
            return UiUtils.getPreferences().getString("livechatphone", null);
        }

        /** Whether the visitor subscribes; sent with the next conversation started, then dropped. */
        public static void setSubscribe(boolean subscribe) {
            UiUtils.getPreferences().edit().putBoolean("subscribe", subscribe).apply();
        }

        public static void addInfo(String key, String value) {
            customInfo.put(key, value);
        }

        public static Hashtable<String, String> getCustomInfo() {
            return customInfo;
        }

        public static void setLocation(VisitorLocation visitorLocation) {
            location = visitorLocation;
        }

        public static VisitorLocation getLocation() {
            return location;
        }

        private static void put(String key, String value) {
            SharedPreferences.Editor editor = UiUtils.getPreferences().edit();
            if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, value);
            }
            editor.apply();
        }
    }

    /**
     * What the host sets for the next conversation.
     */
    public static class Conversation {

        private static String question;
        private static String attenderEmail;

        public static void setQuestion(String text) {
            question = text;
        }

        public static String getQuestion() {
            return question;
        }

        /** The operator the host wants the conversation to go to. */
        public static void setAttenderEmail(String email) {
            attenderEmail = email;
        }

        public static String getAttenderEmail() {
            return attenderEmail;
        }
    }

    public static class Session {

        public static String getAccessKey() {
            return instance == null ? null : instance.accessKey;
        }
    }

    /**
     * The chat screen's title as the host sets it; null keeps the screen's own.
     */
    public static class Branding {

        private static String title;

        public static void setTitle(String text) {
            title = text;
        }

        public static String getTitle() {
            return title;
        }
    }

    /**
     * Client actions the host handles itself: their names and the one handler they go to.
     */
    public static class CustomActionRegistry {

        public interface ActionHandler {
            void handleCustomAction(ClientActionRequest request, SalesIQCustomActionListener listener);
        }

        private static final ArrayList<String> names = new ArrayList<>();
        private static ActionHandler handler;

        public static synchronized void register(String actionName) {
            if (!names.contains(actionName)) {
                names.add(actionName);
            }
        }

        public static synchronized ArrayList<String> getNames() {
            return new ArrayList<>(names);
        }

        public static void setHandler(ActionHandler actionHandler) {
            handler = actionHandler;
        }

        public static ActionHandler getHandler() {
            return handler;
        }
    }
}
