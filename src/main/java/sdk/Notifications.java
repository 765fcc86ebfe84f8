package sdk;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The chat notifications the SDK shows.
 */
public class Notifications {

    /** Removes the SDK's chat notifications. */
    public static void clear(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
