/*
 * Keeps at most one system alarm armed, set for the next step that lies in the future and has not
 * fired, by cancelling and re-arming one shared PendingIntent. scheduleNextStep uses an exact
 * alarm-clock entry when exact alarms are allowed and an inexact alarm that may fire while idle
 * otherwise.
 */
package app.alarm.step;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.prilenix.app.alarm.AlarmReceiver;

public abstract class AlarmScheduler {
  public static boolean canScheduleExactAlarms(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    return alarmManager != null && alarmManager.canScheduleExactAlarms();
  }

  private static PendingIntent stepAlarmIntent(Context context) {
		// The same component, action and request code 7001 on every call yield an equal
		// PendingIntent, which is what lets cancel remove the earlier alarm.
		Intent intent = new Intent(context, AlarmReceiver.class).setAction("com.prilenix.app.STEP_ALARM");
		return PendingIntent.getBroadcast(context, 7001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void scheduleNextStep(Context context) {
		Context appContext = context.getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		// Replaces any pending alarm with one for the next future step that has not fired yet.
		if (alarmManager == null) return;
		PendingIntent pending = stepAlarmIntent(appContext);
		alarmManager.cancel(pending);
		// nextUnseenStep returns the first match in list order, so this is the earliest step only
		// if the stored list is sorted by time.
		Step next = StepLists.nextUnseenStep(StepStore.loadSteps(appContext), StepStore.firedIds(appContext), System.currentTimeMillis());
		if (next == null) return;
		try {
			if (canScheduleExactAlarms(appContext)) {
				Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
				// An alarm-clock entry needs an intent to show, so the app's launch intent is
				// used, or an empty Intent when there is none.
				PendingIntent show = PendingIntent.getActivity(appContext, 7002, launch == null ? new Intent() : launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(next.time, show), pending);
			} else alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.time, pending);
		} catch (SecurityException error) {
			// If the exact alarm is refused, the same step is still armed inexactly.
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.time, pending);
		}
	}
}
