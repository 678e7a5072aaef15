/*
 * Turns due steps and incoming push text into an alarm. It holds a partial wake lock, posts the
 * notification and, unless a quiet period ends soon, speaks the text, then re-arms the next step.
 * runPendingSteps finishes its PendingResult only after speech ends. handlePush matches the push
 * text to a stored step on the main thread.
 */
package app.alarm.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.List;

public abstract class StepAlarmLauncher {
  private static void launchStep(Context appContext, String stepId, String title, String body, String lang, final Runnable onDone) {
		long now = System.currentTimeMillis();
		// When StepStore.isRecentDuplicate returns true for this body and a 180000 ms window, the
		// step is dropped, but onDone still runs so that callers still reschedule and finish.
		if (StepStore.isRecentDuplicate(appContext, body, now, 180000L)) {
			if (onDone != null) onDone.run();
			return;
		}
		StepStore.recordLast(appContext, body, now);
		PowerManager power = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		final PowerManager.WakeLock wake = power == null ? null : power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "prilenix:step");
		// The 15 s timeout outlasts the 8 s speech timeout below, so the lock ends either in the
		// callback or when it expires.
		if (wake != null) wake.acquire(15000L);
		// When the stored time lies within the next five minutes, only a plain notification is posted, without full screen or speech.
		if (!StepLists.isWithinFiveMinutes(StepStore.getQuietUntil(appContext), now)) {
			AlarmNotifier.showFullScreenAlarm(appContext, stepId, title, body, lang);
			new StepSpeaker().speak(appContext, body, lang, 8000L, new Runnable() {
				@Override
				public void run() {
					try {
						if (wake != null && wake.isHeld()) wake.release();
					} catch (Exception e) {}
					if (onDone != null) onDone.run();
				}
			});
		} else {
			AlarmNotifier.showAlarmNotification(appContext, stepId, title, body, lang, false);
			try {
				if (wake != null && wake.isHeld()) wake.release();
			} catch (Exception e) {}
			if (onDone != null) onDone.run();
		}
	}

	public static void runPendingSteps(Context context, final BroadcastReceiver.PendingResult pendingResult) {
		final Context ctx = context.getApplicationContext();
		long now = System.currentTimeMillis();
		List<Step> due = StepLists.filterRecentSteps(StepStore.loadSteps(ctx), StepStore.firedIds(ctx), now);
		// All due steps are marked fired before any is spoken, so only the last one in list order
		// is announced and the earlier ones in the two-minute window are skipped.
		for (Step step : due) StepStore.markFired(ctx, step.id);
		if (due.isEmpty()) {
			AlarmScheduler.scheduleNextStep(ctx);
			// Every path ends with finish: here directly, otherwise in the callback after speech.
			if (pendingResult != null) pendingResult.finish();
			return;
		}
		final Step current = due.get(due.size() - 1);
		launchStep(ctx, current.id, current.title, current.say, current.lang, new Runnable() {
			@Override
			public void run() {
				AlarmScheduler.scheduleNextStep(ctx);
				if (pendingResult != null) pendingResult.finish();
			}
		});
	}

	public static void handlePush(Context context, final String text) {
		final Context ctx = context.getApplicationContext();
		// Work is posted to the main looper, where StepSpeaker's handler also runs its callbacks.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
        long now = System.currentTimeMillis();
        Step matched = StepLists.findMatchingStep(StepStore.loadSteps(ctx), text, now);
        if (matched != null) {
          if (StepStore.firedIds(ctx).contains(matched.id)) return;
          StepStore.markFired(ctx, matched.id);
          launchStep(ctx, matched.id, matched.title, matched.say, matched.lang, new Runnable() {
            public void run() { AlarmScheduler.scheduleNextStep(ctx); }
          });
        } else {
          // Unmatched text is shown and spoken as it is, under the id "push" and in the stored
          // language, and does not reschedule.
          launchStep(ctx, "push", text, text, StepStore.getLang(ctx), null);
        }
      }
		});
	}
}
