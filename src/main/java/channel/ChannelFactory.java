/*
 * Builds a NotificationChannel through one static call, so other channel code needs no direct
 * constructor use.
 */
package channel;

import android.app.NotificationChannel;

public abstract class ChannelFactory {
    /** A new channel, not yet registered; the caller sets it up and registers it. API 26+. */
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
