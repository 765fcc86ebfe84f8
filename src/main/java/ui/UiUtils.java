package ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import config.ServerConfig;
import sdk.ChatSdk;

/**
 * Display sizes, the SDK's fonts and preferences, the network state and the device's description.
 */
public class UiUtils {

    private static final String PREFS = "siq_chat_prefs";

    private static String activeChatId;

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The SDK's preferences; null before ChatSdk.init.
     */
    public static SharedPreferences getPreferences() {
        if (ChatSdk.getInstance() == null) {
            return null;
        }
        return ChatSdk.getInstance().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Body text. */
    public static Typeface getRegularFont() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    /** Titles, labels and buttons. */
    public static Typeface getMediumTypeface() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface boldTypeface() {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    /**
     * Whether the chat can take input: the SDK is initialised and knows its server and portal.
     */
    public static boolean isChatReady() {
        SharedPreferences prefs = getPreferences();
        return prefs != null && ServerConfig.getBaseUrl() != null && prefs.getString("screenname", null) != null;
    }

    public static boolean isConnected() {
        if (ChatSdk.getInstance() == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) ChatSdk.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Marks the chat screen open (for chatId) or closed.
     */
    public static void setActiveChat(boolean open, String chatId) {
        activeChatId = open ? chatId : null;
    }

    /**
     * The chat id of the open chat screen, or null.
     */
    public static String getActiveChat() {
        return activeChatId;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Names the SDK to the push channel: platform, SDK version and OS version.
     */
    public static String getPexAgent() {
        return "Android/" + app.articles.ChatUtils.getSdkVersionName() + " (" + getOsVersion() + ")";
    }

    public static String getLogTag() {
        return "ChatSdk";
    }
}
