/*
 * Builds a scrollable checklist in code that reports the notification, exact-alarm and full-screen
 * permission states, the device, and how many stored steps have not fired. Its buttons open the
 * matching settings, speak a sample sentence, or submit three test steps. The status is rebuilt in
 * onResume, so returning from a settings page shows the new state, and again after a runtime
 * permission result. Texts are English or Hungarian, chosen from the default locale. The test
 * packs its steps as JSON and passes them to StepCounter.countSteps, the same entry point the sync
 * notification uses.
 */
package com.prilenix.app.alarm;

import app.alarm.step.AlarmNotifier;
import app.alarm.step.AlarmScheduler;
import app.alarm.step.StepCounter;
import app.alarm.step.StepSpeaker;
import app.alarm.step.StepStore;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The alarm test checklist: shows which permissions are allowed on
 * this phone, with buttons to allow them, to speak a test sentence,
 * and to plant three test steps 1, 2 and 3 minutes from now.
 */
public class SelfTestActivity extends Activity {

    /**
     * Fixed when the instance is created, so a locale change only takes effect in a new instance.
     */
    private final boolean hungarian = "hu".equals(Locale.getDefault().getLanguage());
    private TextView statusView;

    private String localize(String english, String hungarianText) {
        return hungarian ? hungarianText : english;
    }

    private String yesOrNo(boolean yes) {
        return yes ? localize("yes", "igen")
                   : localize("NO - tap the button below", "NEM - nyomd meg a gombot lent");
    }

    private void refreshStatus() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions it counts
        // as allowed here.
        boolean notificationsAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                   == PackageManager.PERMISSION_GRANTED;
        boolean exactAllowed = AlarmScheduler.canScheduleExactAlarms(this);
        boolean fullScreenAllowed = AlarmNotifier.canUseFullScreenIntent(this);
        StringBuilder text = new StringBuilder();
        text.append("Android ").append(Build.VERSION.SDK_INT)
                .append(" (").append(Build.MANUFACTURER)
                .append(" ").append(Build.MODEL).append(")\n");
        text.append(localize("Notifications: ", "Értesítések: "))
                .append(yesOrNo(notificationsAllowed)).append('\n');
        text.append(localize("Exact alarms: ", "Pontos riasztás: "))
                .append(yesOrNo(exactAllowed)).append('\n');
        text.append(localize("Full-screen alerts: ", "Teljes képernyős riasztás: "))
                .append(yesOrNo(fullScreenAllowed)).append('\n');
        // Counts stored steps whose id is not in the fired set, e.g. 5 stored with 2 fired shows
        // 3.
        text.append(localize("Steps waiting: ", "Várakozó lépések: "))
                .append(StepStore.loadSteps(this).stream()
                        .filter(step -> !StepStore.firedIds(this).contains(step.id)).count())
                .append('\n');
        // setText replaces the whole status, so result lines appended by runStepTest vanish at the
        // next refresh.
        statusView.setText(text);
    }

    private Button makeButton(String text, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(text);
        // Keeps labels in their written case instead of the theme's all-caps button style.
        button.setAllCaps(false);
        button.setOnClickListener(click);
        return button;
    }

    private void startActivitySafely(Intent intent) {
        // Any exception from the launch is caught and ignored, so a device without that settings
        // screen leaves the checklist open.
        try {
            startActivity(intent);
        } catch (Exception ignored) {
            // Settings page may be missing on this device.
        }
    }

    private void runStepTest() {
        long now = System.currentTimeMillis();
        String lang = Locale.getDefault().getLanguage();
        String[] englishTitles = {"Wake up", "Brush teeth", "Have lunch"};
        String[] hungarianTitles = {"Ébredj fel", "Fogmosás", "Ebéd"};
        String[] titles = hungarian ? hungarianTitles : englishTitles;
        try {
            JSONArray steps = new JSONArray();
            for (int i = 0; i < 3; i++) {
                // Step i is due at now + (i+1) minutes + 1 s, e.g. i=0 is 61,000 ms ahead and i=2
                // is 181,000 ms. The ids selftest0 to selftest2 are fixed, so every run reuses
                // them.
                steps.put(new JSONObject()
                        .put("id", "selftest" + i)
                        .put("t", now + 60000L * (i + 1) + 1000)
                        .put("title", titles[i])
                        .put("lang", lang));
            }
            // Wraps the steps as {"v":1,"steps":[...]} and serialises the result to a string for
            // countSteps.
            JSONObject pack = new JSONObject()
                    .put("v", 1).put("steps", steps);
            // Shows whatever count countSteps returns rather than a fixed 3.
            int planted = StepCounter.countSteps(this, pack.toString());
            statusView.append(localize("Planted ", "Beállítva: ") + planted
                    + localize(" steps. Lock the phone now.", " lépés. Zárd le a telefont.")
                    + "\n");
        } catch (Exception error) {
            // A failure while building the JSON or counting is reported inline instead of crashing
            // the activity.
            statusView.append("error: " + error.getMessage() + "\n");
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. 48 px at density 3.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setTextSize(22);
        title.setText(localize("PrileNix alarm test", "PrileNix riasztás teszt"));
        layout.addView(title);

        statusView = new TextView(this);
        statusView.setTextSize(16);
        layout.addView(statusView);

        layout.addView(makeButton(localize("1. Allow notifications", "1. Értesítések engedélyezése"),
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 33 the runtime dialog is shown with request code 1; older versions open
                // the app's notification settings through startActivitySafely instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                } else {
                    startActivitySafely(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                }
            }
        }));

        layout.addView(makeButton(localize("2. Allow exact alarms", "2. Pontos riasztások engedélyezése"),
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The exact-alarm settings request exists only from API 31; on earlier versions
                // this button does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    startActivitySafely(new Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName())));
                }
            }
        }));

        layout.addView(makeButton(localize("3. Allow full-screen alerts",
                "3. Teljes képernyős riasztás engedélyezése"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full-screen intent settings page exists only from API 34; on earlier
                // versions this button does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivitySafely(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + getPackageName())));
                }
            }
        }));

        layout.addView(makeButton(localize("Say a test sentence now", "Teszt mondat most"),
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new StepSpeaker is created on each tap and is not kept in a field; it speaks
                // in the default locale's language.
                new StepSpeaker().speak(SelfTestActivity.this,
                        localize("PrileNix can speak on this phone.",
                                 "A PrileNix beszél ezen a telefonon."),
                        Locale.getDefault().getLanguage(), null);
            }
        }));

        layout.addView(makeButton(localize("4. START TEST: 3 steps in 1, 2 and 3 minutes",
                "4. TESZT INDÍTÁSA: 3 lépés 1, 2 és 3 perc múlva"),
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runStepTest();
            }
        }));

        TextView instructions = new TextView(this);
        instructions.setTextSize(16);
        instructions.setText(localize(
                "After 4: lock the phone, put it down, do not touch it. "
                        + "Watch: does the screen light up, show the step full "
                        + "screen, and say it?",
                "A 4. után: zárd le a telefont, tedd le, ne nyúlj hozzá. "
                        + "Figyeld: felkapcsol a képernyő, teljes képernyőn "
                        + "mutatja a lépést, és kimondja?"));
        layout.addView(instructions);

        // The content sits in a ScrollView so every button stays reachable on small screens or
        // with large text.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // Refreshes whatever the request code or results are, so a denial shows up as well as a
        // grant.
        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, which fills the status before the screen is first seen.
        refreshStatus();
    }
}
