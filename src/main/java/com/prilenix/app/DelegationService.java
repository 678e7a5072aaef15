/*
 * Intercepts notifications delegated from the web content and consumes two kinds by tag, passing
 * every other notification to the parent service. A tag containing "prilenix-sync" hands the
 * notification's text to StepCounter.countSteps. A tag containing "prilenix-step" with non-empty
 * text goes to StepAlarmLauncher.handlePush. The sync check runs first, so a tag containing both
 * markers is treated as sync.
 */
package com.prilenix.app;

import app.alarm.step.StepAlarmLauncher;
import app.alarm.step.StepCounter;

import app.twa.TwaNotificationService;

import android.app.Notification;
import android.os.Bundle;
import android.util.Log;

public class DelegationService extends TwaNotificationService {

    @Override
    public boolean onNotifyNotificationWithChannel(String tag, int id, Notification notification, String channelName) {

        Bundle extras = notification.extras;
        Log.i("PrileNix", "delegated notification, platform tag: " + tag);

        // Background-sync notification: act on it and do NOT show it.
        if (tag.contains("prilenix-sync")) {
            // Big text wins over plain text when both are set.
            CharSequence text = extras == null ? null : extras.getCharSequence(
                    Notification.EXTRA_TEXT);
            CharSequence bigText = extras == null ? null : extras.getCharSequence(
                    Notification.EXTRA_BIG_TEXT);
            StepCounter.countSteps(this, String.valueOf(bigText != null ? bigText : text));
            // Returning true here skips the call to the parent, so the notification is never
            // passed on for display.
            return true;
        }

        // Step push with text: handle it here instead of showing it.
        if (tag.contains("prilenix-step") && extras != null) {
            CharSequence pushed = extras.getCharSequence(Notification.EXTRA_TEXT);
            // Missing or empty text falls through to the parent like any other notification.
            if (pushed != null && pushed.length() > 0) {
                StepAlarmLauncher.handlePush(this, pushed.toString());
                return true;
            }
        }

        return super.onNotifyNotificationWithChannel(tag, id, notification, channelName);
    }
}
