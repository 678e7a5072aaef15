/*
 * Runs pending steps through StepAlarmLauncher for any broadcast it receives, without checking the
 * action, and passes goAsync's result so the work can outlast onReceive.
 */
package com.prilenix.app.alarm;

import app.alarm.step.StepAlarmLauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles pending steps after the device boots. */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StepAlarmLauncher.runPendingSteps(context, goAsync());
    }
}
