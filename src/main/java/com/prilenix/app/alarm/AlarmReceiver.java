/*
 * Hands each alarm broadcast to StepAlarmLauncher with goAsync's pending result, so the step work
 * can continue after onReceive returns.
 */
package com.prilenix.app.alarm;

import app.alarm.step.StepAlarmLauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles due steps when an alarm fires. */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StepAlarmLauncher.runPendingSteps(context, goAsync());
    }
}
