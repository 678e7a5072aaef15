/*
 * Calls the app's DelegationService callbacks directly, without binding, to check posting into a
 * browser-named channel, the enabled answers, extra commands passed down the handler chain, token
 * storage, the quality crash handler and small preference helpers. JUnit builds a new test object
 * per test, so each test gets its own service; channels and notifications made early in a test are
 * seen by its later steps.
 */
package app.twa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.trusted.Token;

import com.prilenix.app.DelegationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3 (channel side), 8 to 12: what the browser asks of the TWA service, and small library calls. */
@RunWith(RobolectricTestRunner.class)
public class TwaNotificationServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final DelegationService service = Robolectric.setupService(DelegationService.class);

    private Notification news() {
        // The builder's web channel is not the one used; the service posts into the channel made
        // from the name passed with the notification.
        return new Notification.Builder(app, "web").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentText("Hello").build();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Token.create reads the package's signing certificates, so each fake package gets a
        // SigningInfo with one signature.
        info.signingInfo = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("0a0b")});
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void channelTurnedOffByTheUserPostsNothing() {
        // The first post creates the channel for News and shows the notification.
        assertTrue(service.onNotifyNotificationWithChannel("news", 1, news(), "News"));
        NotificationChannel channel = notifications.getNotificationChannel(ChannelHelper.channelId(app, "News"));
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        // Re-registering the changed channel stores IMPORTANCE_NONE, which the service reads
        // before its next post.
        notifications.createNotificationChannel(channel);

        assertFalse(service.onNotifyNotificationWithChannel("news", 2, news(), "News"));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void browserAsksWhetherNotificationsAreEnabled() {
        // A name never posted to still answers true while the app-wide switch is on.
        assertTrue(service.onAreNotificationsEnabled("Not made yet"));
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(service.onAreNotificationsEnabled("Not made yet"));
        // With the app's notifications off, posting is left to the library, which posts nothing.
        assertFalse(service.onNotifyNotificationWithChannel("news", 1, news(), "News"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void extraCommandsGoToTheHandlersInOrder() {
        // With only the default handler, the answer has no success key.
        assertFalse(service.onExtraCommand("hello", Bundle.EMPTY, null).containsKey("success"));
        for (String answer : new String[] {"first", "second"}) {
            // Both handlers claim hello only and tag their answer, so the reply shows which one
            // was asked first.
            service.addHandler((context, command, args, callback) -> {
                Bundle result = new Bundle();
                result.putBoolean("success", command.equals("hello"));
                result.putString("from", answer);
                return result;
            });
        }
        assertEquals("first", service.onExtraCommand("hello", Bundle.EMPTY, null).getString("from"));
        // For other both decline, and the reply carries success false.
        assertFalse(service.onExtraCommand("other", Bundle.EMPTY, null).getBoolean("success"));
    }

    @Test
    public void tokenIsStoredInPrefsAndArcPaymentAppGetsOne() {
        PackageManager pm = app.getPackageManager();
        install("com.example.browser");
        SharedPrefsTokenStore store = new SharedPrefsTokenStore(app);
        assertNull(store.load());
        Token browser = Token.create("com.example.browser", pm);
        store.store(browser);
        // A second store on the same context loads the same bytes, so the token lives in shared
        // preferences, not in the object.
        assertArrayEquals(browser.serialize(), new SharedPrefsTokenStore(app).load().serialize());
        // Without the ARC payment app, the service keeps the stored token.
        assertArrayEquals(browser.serialize(), service.getTokenStore().load().serialize());

        install("org.chromium.arc.payment_app");
        // A new service is set up after the install; its store answers with a token for the ARC
        // payment app instead of the stored one.
        DelegationService fresh = Robolectric.setupService(DelegationService.class);
        assertArrayEquals(Token.create("org.chromium.arc.payment_app", pm).serialize(),
                fresh.getTokenStore().load().serialize());
        store.store(null);
        assertNull(store.load());
    }

    @Test
    public void qualityCrashAnswersSuccessAndCrashesOnTheMainThread() {
        QualityCrashHandler handler = new QualityCrashHandler();
        Bundle args = new Bundle();
        args.putString("crash_reason", "Digital asset links failed");
        // A different command, or the crash command without args, is refused with success false.
        assertFalse(handler.extraCallbackWithResult("other", args).getBoolean("success"));
        assertFalse(handler.extraCallbackWithResult("quality_enforcement.crash", null)
                .getBoolean("success"));
        // This idle throws nothing, so the refused calls posted no crash.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(handler.extraCallbackWithResult("quality_enforcement.crash", args)
                .getBoolean("success"));
        // The crash is posted, not thrown in the call, so it surfaces only when the main looper
        // runs.
        try {
            shadowOf(Looper.getMainLooper()).idle();
            fail("no crash");
        } catch (RuntimeException crash) {
            assertEquals("Digital asset links failed", crash.getMessage());
        }
    }

    @Test
    public void smallLibraryCalls() {
        LauncherPrefs launcher = new LauncherPrefs(app);
        assertNull(launcher.getProviderPackage());
        launcher.setProviderPackage("com.example.browser");
        // The provider package survives into a new LauncherPrefs on the same context.
        assertEquals("com.example.browser", new LauncherPrefs(app).getProviderPackage());

        assertFalse(BrowserPrefs.hasRequestedNotificationPermission(app));
        BrowserPrefs.markNotificationPermissionRequested(app);
        assertTrue(BrowserPrefs.hasRequestedNotificationPermission(app));

        // orMaxValue turns null into Integer.MAX_VALUE and passes other values through.
        assertEquals(Integer.MAX_VALUE, (int) NullSafeInts.orMaxValue(null));
        assertEquals(5, (int) NullSafeInts.orMaxValue(5));
    }
}
