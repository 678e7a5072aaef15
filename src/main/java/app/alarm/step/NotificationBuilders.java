/*
 * Creates a Notification.Builder tied to a channel id, using a constructor that exists only from
 * Android O.
 */
package app.alarm.step;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {
	public static Notification.Builder createBuilder(Context context, String channelId) {
		return new Notification.Builder(context, channelId);
	}
}
