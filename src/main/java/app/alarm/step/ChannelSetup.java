/*
 * Holds one empty static hook; calling it has no effect, so it can run any number of times before
 * a channel is made.
 */
package app.alarm.step;

public abstract class ChannelSetup {
    /**
     * Called by AlarmNotifier.createAlarmChannel just before it makes the alarm channel. The alarm
     * channel is the app's only channel of its own and its caller makes it, so nothing else is
     * set up here.
     */
    public static void ensureChannels() {
    }
}
