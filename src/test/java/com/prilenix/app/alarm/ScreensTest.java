/*
 * Robolectric tests drive the alarm screen and the self-test screen through their visible buttons,
 * finding widgets by the leading text they show rather than by id. The alarm tests build the
 * launching intent from the notification that AlarmNotifier really posts, so each screen gets what
 * the system would hand it. They then check speech, closing, rebuilding on a newer intent, and the
 * handoff to the self-test screen. The self-test case reads the checklist, presses start, and
 * checks that the step store and AlarmManager agree.
 */
package com.prilenix.app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.alarm.step.AlarmNotifier;
import app.alarm.step.StepCounter;
import app.alarm.step.StepStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 6 and 7: the alarm screen and the self-test screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Walks the tree depth-first, adding every TextView, buttons included, to the given list in
     * layout order, and returns that same list.
     */
    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Prefix matching lets one call hit a widget whose later text changes; "Android " matches the
     * whole checklist block. A missing widget throws AssertionError, so the test fails with the
     * wanted text.
     */
    private static TextView find(Activity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.getText().toString().startsWith(text)) return view;
        }
        throw new AssertionError("not shown: " + text);
    }

    /** The intent of the alarm notification that AlarmNotifier posts for the stored step. */
    private Intent alarmIntent(String stepId, String title, String body) {
        AlarmNotifier.showFullScreenAlarm(app, stepId, title, body, "");
        // The tag and id must match what AlarmNotifier posts; otherwise this finds nothing and the
        // next line fails.
        Notification alarm = shadowOf(notifications).getNotification("prilenix-alarm", 4242);
        // Unwraps the intent held inside the full-screen PendingIntent.
        return shadowOf(alarm.fullScreenIntent).getSavedIntent();
    }

    @Test
    public void alarmScreenShowsSpeaksAndCloses() {
        // A step due one minute ahead is stored first, so the id "tea" names a saved, still-future
        // step.
        StepCounter.countSteps(app, "{'v':1,'steps':[{'id':'tea','t':" + (System.currentTimeMillis() + 60_000)
                + ",'title':'Te','say':'Drick te','lang':'sv'}]}");
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(
                AlarmActivity.class, alarmIntent("tea", "Te", "Drick te")).setup();
        AlarmActivity activity = screen.get();
        find(activity, "Drick te");

        find(activity, "Säg det igen").performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow never starts a speech engine. Calling onInit with SUCCESS by hand, then
        // idling the main looper, lets any queued speak run before the spoken text is read.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Drick te", shadowOf(tts).getLastSpokenText());

        find(activity, "Stäng").performClick();
        // Zero notifications shows that closing also cancels the posted alarm.
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerAlarmRebuildsTheScreenAndOpenGoesToTheLaunchScreen() {
        // Locking the keyguard exercises the screen as it would run over a locked device.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(
                AlarmActivity.class, alarmIntent(null, "Walk", "Go for a walk")).setup();
        // The second alarm goes to the same activity instance. Finding "Read a book" proves the
        // screen rebuilt its text instead of keeping "Go for a walk".
        screen.newIntent(alarmIntent(null, "Read", "Read a book"));
        AlarmActivity activity = screen.get();
        find(activity, "Read a book");

        find(activity, "Open PrileNix").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelfTestActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selfTestShowsTheChecklistAndPlantsThreeSteps() {
        // Starts the screen with the package's launch intent, as a launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SelfTestActivity> screen =
                Robolectric.buildActivity(SelfTestActivity.class, launch).setup();
        SelfTestActivity activity = screen.get();
        String checklist = find(activity, "Android ").getText().toString();
        // The checklist is the failure message, so a miss prints it. "Steps waiting: 0" assumes
        // the store starts empty in this test.
        assertTrue(checklist, checklist.contains("\nNotifications: ") && checklist.contains("\nExact alarms: ")
                && checklist.contains("\nFull-screen alerts: ") && checklist.contains("\nSteps waiting: 0"));

        find(activity, "4. START TEST").performClick();
        assertTrue(find(activity, "Android ").getText().toString().contains("Planted 3 steps."));
        assertEquals(3, StepStore.loadSteps(app).size());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The alarm that AlarmManager reports next fires at the time stored for "selftest0".
        assertEquals(StepStore.findStep(app, "selftest0").time,
                shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // Pausing and resuming makes the screen re-read the store, so the count moves from 0 to 3.
        screen.pause().resume();
        assertTrue(find(activity, "Android ").getText().toString().contains("Steps waiting: 3"));
    }
}
