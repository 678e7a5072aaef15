/*
 * Wraps one private preferences file that other classes in this package also read, and uses it
 * here to record whether the notification permission request has been made.
 */
package app.twa;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class BrowserPrefs {

    /**
     * Going through the application context means every caller, whether an activity or a service,
     * reaches the same file.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                "com.google.androidbrowserhelper",
                Context.MODE_PRIVATE
        );
    }

    public static boolean hasRequestedNotificationPermission(Context context) {
        return prefs(context).getBoolean("HAS_REQUESTED_NOTIFICATION_PERMISSION", false);
    }

    /**
     * Nothing in this class clears the flag again, and apply() writes asynchronously.
     */
    public static void markNotificationPermissionRequested(Context context) {
        prefs(context).edit()
                .putBoolean("HAS_REQUESTED_NOTIFICATION_PERMISSION", true)
                .apply();
    }
}
