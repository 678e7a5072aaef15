/*
 * Binds to the app's TWA service the way a browser does and sends notify calls through the AIDL
 * interface. Setup installs a fake browser package with a uid, stores a token for it and makes
 * Binder report that uid as the caller, so the service accepts the calls as coming from the stored
 * browser. The notification tag picks the path: a sync tag stores and schedules the batch carried
 * in the big text, a step tag launches the matching step, and other tags are posted into the
 * channel named with them.
 */
package com.prilenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityService;

import app.alarm.step.StepCounter;
import app.alarm.step.StepStore;
import app.twa.ChannelHelper;
import app.twa.SharedPrefsTokenStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 2 and 3: the browser delegates notifications to the service the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    private static final String BROWSER = "com.example.browser";
    private static final int BROWSER_UID = 10123;
    /**
     * Prefix of the Bundle keys the trusted-web-activity protocol uses for notify arguments and
     * results.
     */
    private static final String KEY = "android.support.customtabs.trusted.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private ITrustedWebActivityService browser;

    /** Binds to the app's TWA service as a browser whose token the app has stored. */
    @Before
    public void bindAsBrowser() throws Exception {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = BROWSER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = BROWSER;
        info.applicationInfo.uid = BROWSER_UID;
        info.signingInfo = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(
                new Signature[] {new Signature("0a0b"), new Signature("0c0d")});
        shadowOf(pm).installPackage(info);
        // Maps the uid back to the package, so the calling uid resolves to the browser whose token
        // is stored.
        shadowOf(pm).setPackagesForUid(BROWSER_UID, BROWSER);
        new SharedPrefsTokenStore(app).store(Token.create(BROWSER, pm));
        // Every Binder call in this test now appears to come from the browser's uid.
        ShadowBinder.setCallingUid(BROWSER_UID);

        Intent bind = new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(app.getPackageName());
        // Resolving the TWA action inside the app's own package finds the service class the
        // manifest names, so the test follows the manifest rather than a fixed class.
        Class<? extends Service> service = Class.forName(
                pm.resolveService(bind, 0).serviceInfo.name).asSubclass(Service.class);
        // onBind returns the binder, and Stub.asInterface wraps it for in-process calls like a
        // browser's.
        browser = ITrustedWebActivityService.Stub.asInterface(
                Robolectric.buildService(service, bind).create().get().onBind(bind));
    }

    private boolean delegate(String tag, String text, String bigText) throws Exception {
        Notification.Builder builder = new Notification.Builder(app, "web")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentText(text);
        // A big text, when given, carries a sync batch.
        if (bigText != null) builder.setStyle(new Notification.BigTextStyle().bigText(bigText));
        Bundle args = new Bundle();
        args.putString(KEY + "PLATFORM_TAG", tag);
        args.putInt(KEY + "PLATFORM_ID", 7);
        args.putParcelable(KEY + "NOTIFICATION", builder.build());
        args.putString(KEY + "CHANNEL_NAME", "Day plan");
        // Reads the success flag the service returns under the protocol's NOTIFICATION_SUCCESS
        // key.
        return browser.notifyNotificationWithChannel(args).getBoolean(KEY + "NOTIFICATION_SUCCESS");
    }

    @Test
    public void syncBatchIsStoredAndScheduledNotShown() throws Exception {
        long t = System.currentTimeMillis() + 60_000;
        String batch = "{\"v\":1,\"lang\":\"en\",\"steps\":[{\"id\":\"wake\",\"t\":" + t
                + ",\"title\":\"Wake up\",\"say\":\"Time to wake up\"}]}";

        // The content text is unrelated; the batch is read from the big text, and the call
        // succeeds though nothing is shown.
        assertTrue(delegate("web:prilenix-sync", "short text", batch));

        assertEquals("Time to wake up", StepStore.findStep(app, "wake").say);
        assertEquals(t, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void stepPushLaunchesTheMatchingStep() throws Exception {
        long now = System.currentTimeMillis();
        // teeth is a minute ahead and not yet due; lunch is ten minutes ahead.
        StepCounter.countSteps(app, "{'v':1,'steps':[{'id':'teeth','t':" + (now + 60_000)
                + ",'title':'Brush teeth'},{'id':'lunch','t':" + (now + 600_000) + ",'title':'Lunch'}]}");

        // The push text contains teeth's title and teeth lies within five minutes, so it is
        // launched ahead of its time.
        assertTrue(delegate("web:prilenix-step", "Now: Brush teeth", null));
        shadowOf(Looper.getMainLooper()).idle();
        // The speech engine comes up and speaks; the next alarm is set when it is done.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(StepStore.firedIds(app).contains("teeth"));
        Notification alarm = shadowOf(notifications).getNotification("prilenix-alarm", 4242);
        assertEquals("Brush teeth", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Brush teeth", shadowOf(tts).getLastSpokenText());
        // With teeth fired, the alarm moves to lunch.
        assertEquals(now + 600_000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void otherNotificationsAndEmptyPushesArePosted() throws Exception {
        assertTrue(delegate("web:news", "Hello", null));
        // A step push with empty text matches no step and is posted like any other notification.
        assertTrue(delegate("web:prilenix-step", "", null));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, shadowOf(notifications).size());
        // Posted under the browser's tag and id 7, in the channel made from Day plan.
        Notification news = shadowOf(notifications).getNotification("web:news", 7);
        assertEquals(ChannelHelper.channelId(app, "Day plan"), news.getChannelId());
        assertEquals("Day plan", notifications.getNotificationChannel(news.getChannelId()).getName());
        // Nothing enters the fired set from the empty push.
        assertFalse(StepStore.firedIds(app).contains("push"));
    }
}
