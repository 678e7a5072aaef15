/*
 * Plants a batch through StepCounter.countSteps, then drives the alarm, a boot broadcast or a
 * push, and checks the alarm notification under its fixed tag and id 4242, the speech, the fired
 * set in StepStore and the next alarm time. Most tests plant one step a second past, which is due,
 * and one ten minutes ahead, which must become the next alarm. Work posted to the main looper runs
 * only when a test idles it.
 */
package app.alarm.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 4 and 5: the scheduled alarm and the boot show the due step; pushes and quiet time. */
@RunWith(RobolectricTestRunner.class)
public class StepAlarmTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    /**
     * Read once per test object, so now - 1_000 is already past when the alarm fires.
     */
    private final long now = System.currentTimeMillis();

    private void plant(String batch) {
        // Adds the version-1 envelope; the returned count is not checked here.
        StepCounter.countSteps(app, "{'v':1," + batch + "}");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android delivers the scheduled alarm now. Its intent is the same for every step, so a step
     * planted a second ago is due when it comes.
     */
    private void fireAlarm() throws Exception {
        // getNextScheduledAlarm also takes the alarm out of the shadow's list, so any alarm peeked
        // afterwards was set by the code under test.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
    }

    private Notification shown() {
        return shadowOf(notifications).getNotification("prilenix-alarm", 4242);
    }

    @Test
    public void alarmShowsTheDueStepFullScreenAndSpeaksIt() throws Exception {
        // A 4x4 PNG, base64 encoded without line breaks, is tea's picture and must reach the
        // notification as its large icon.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        plant("'lang':'de','steps':[{'id':'tea','t':" + (now - 1_000) + ",'title':'Tee','say':'Tee trinken','pic':'"
                + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "'},"
                + "{'id':'walk','t':" + (now + 600_000) + ",'title':'Spazieren'}]");

        fireAlarm();

        assertEquals("prilenix_step_alarm", shown().getChannelId());
        assertEquals("PrileNix Schritte", notifications.getNotificationChannel("prilenix_step_alarm").getName());
        assertEquals("Tee trinken", shown().extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shown().fullScreenIntent);
        assertNotNull(shown().getLargeIcon());
        assertNotEquals(0, shown().getSmallIcon().getResId());   // ic_stat_prilenix, found by name
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine gets no init by itself; the test reports SUCCESS, and the say text is
        // spoken on the next idle.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertEquals("Tee trinken", shadowOf(tts).getLastSpokenText());
        // Only tea is marked fired; walk stays unfired.
        assertEquals(Collections.singleton("tea"), StepStore.firedIds(app));
        // With tea fired, walk at now + 600_000 is the next unseen step, so the alarm moves to it.
        assertEquals(now + 600_000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void bootShowsTheDueStepAndSetsTheAlarmAgain() {
        plant("'steps':[{'id':'pill','t':" + (now - 1_000) + ",'title':'Take the pill'},"
                + "{'id':'walk','t':" + (now + 600_000) + ",'title':'Walk'}]");
        shadowOf(alarms).getNextScheduledAlarm();   // a restart loses the alarms

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The speech engine never answers: the 8 s timeout ends the step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        assertEquals("Take the pill", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Collections.singleton("pill"), StepStore.firedIds(app));
        // The alarm lost by the restart is set again, for walk.
        assertEquals(now + 600_000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void quietTimeGivesAPlainNotificationWithoutSpeech() throws Exception {
        // Quiet time ends four minutes ahead, inside the five minutes a batch accepts, so it holds
        // when read is due.
        plant("'quiet':" + (now + 240_000) + ",'steps':[{'id':'read','t':" + (now - 1_000) + ",'title':'Read'},"
                + "{'id':'walk','t':" + (now + 600_000) + ",'title':'Walk'}]");

        fireAlarm();

        assertEquals("Read", shown().extras.getString(Notification.EXTRA_TITLE));
        // In quiet time there is no full-screen intent, and no speech engine is ever made.
        assertNull(shown().fullScreenIntent);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void pushesOfFiredStepsAndRepeatedTexts() throws Exception {
        plant("'steps':[{'id':'lunch','t':" + (now - 1_000) + ",'title':'Lunch'},"
                + "{'id':'walk','t':" + (now + 600_000) + ",'title':'Walk'}]");
        fireAlarm();
        // Clears the lunch alarm so the size checks below count only what the pushes post.
        notifications.cancelAll();

        // The text contains the title of lunch, which has already fired, so nothing is posted.
        StepAlarmLauncher.handlePush(app, "Lunch is ready");
        idle();
        assertEquals(0, shadowOf(notifications).size());

        StepAlarmLauncher.handlePush(app, "Drink water");
        idle();
        // Drink water matches no step and is shown with the push text as its title.
        assertEquals("Drink water", shown().extras.getString(Notification.EXTRA_TITLE));
        notifications.cancelAll();

        // The same text again at once is held back as a repeat.
        StepAlarmLauncher.handlePush(app, "Drink water");
        idle();
        assertEquals(0, shadowOf(notifications).size());

        // Three minutes on, the same text is shown again.
        StepStore.recordLast(app, "Drink water", System.currentTimeMillis() - 180_000);
        StepAlarmLauncher.handlePush(app, "Drink water");
        idle();
        assertNotNull(shown());
    }
}
