package app.articles;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import sdk.ChatSdk;
import sdk.R;
import ui.UiUtils;

/**
 * Permissions the visitor refused for good: once Android stops asking, the chat sends the visitor
 * to the app's settings instead.
 */
public class PermissionUtils {

    /** Android will not ask for this permission again (the visitor refused it for good). */
    public static void markPermanentlyDenied(String permission) {
        SharedPreferences prefs = UiUtils.getPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean("permission_denied_" + permission, true).apply();
        }
    }

    /** The permission is refused for good and still not granted. */
    public static boolean isPermanentlyDenied(String permission) {
        SharedPreferences prefs = UiUtils.getPreferences();
        if (prefs == null || !prefs.getBoolean("permission_denied_" + permission, false)) {
            return false;
        }
        Context context = ChatSdk.getInstance().getContext();
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows why the permission is needed, with a button to the app's settings (opened for
     * requestCode).
     */
    public static AlertDialog showSettingsDialog(final Activity activity, final int requestCode, String message) {
        return DialogUtils.createBuilder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
