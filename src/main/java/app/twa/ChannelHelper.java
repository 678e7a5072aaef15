/*
 * Turns a browser channel name into a stable channel id, registers a default-importance channel
 * under it and answers whether a post there would show. isChannelEnabled checks the app-wide
 * switch first, then the channel's importance; before Android O only the app-wide switch counts,
 * and createChannel does nothing. createChannel and isChannelEnabled both go through channelId, so
 * one name reaches the same channel in each.
 */
package app.twa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import channel.ChannelFactory;

import java.util.Locale;

/** The app's notification channels for the browser's channel names. */
public abstract class ChannelHelper {

    public static boolean isEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Locale.ROOT keeps the lower-casing the same in every device language; for example "Day plan"
     * becomes "day_plan_channel_id".
     */
    public static String channelId(Context context, String channelName) {
        // The same name always gives the same id: lower case, spaces as underscores.
        return channelName.toLowerCase(Locale.ROOT).replace(' ', '_') + "_channel_id";
    }

    public static void createChannel(Context context, String channelName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Re-creating an existing channel only renames it; the user's settings for it stay.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                ChannelFactory.create(channelId(context, channelName), channelName,
                        NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static boolean isChannelEnabled(Context context, String channelName) {
        // An app-wide off beats any channel setting.
        if (!isEnabled(context)) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(channelId(context, channelName));
        // A channel not made yet counts as on.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
}
