/*
 * Builds a lock-screen alarm screen in code from the launching intent: an optional picture, the
 * step text, and three buttons to speak the text, open the app or dismiss. onCreate sets the
 * window to show over the keyguard and turn the screen on, then builds the views. onNewIntent
 * rebuilds them from a newly delivered intent. The speaker field is shared by the speak button and
 * onDestroy, which shuts it down.
 */
package com.prilenix.app.alarm;

import app.alarm.step.AlarmNotifier;
import app.alarm.step.LocalizedStrings;
import app.alarm.step.Step;
import app.alarm.step.StepSpeaker;
import app.alarm.step.StepStore;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Full-screen step alarm, shown even when the phone is locked: the
 * step's picture (if any) with its text, a button to speak it, and
 * two buttons that close the alarm.
 */
public class AlarmActivity extends Activity {

    /**
     * Most recent speaker started by the speak button; null until the first tap, and shut down
     * when it is replaced or when the activity is destroyed.
     */
    private StepSpeaker speaker;

    private void showAlarmScreen(Intent intent) {
        String stepId = intent.getStringExtra("stepId");
        // The title defaults to "PrileNix", and the body falls back to the title; the body is both
        // shown and spoken.
        String title = intent.getStringExtra("title") == null ? "PrileNix"
                : intent.getStringExtra("title");
        String body = intent.getStringExtra("body") == null ? title
                : intent.getStringExtra("body");
        // A stored step found by id overrides the intent's language; a null id skips the lookup
        // entirely.
        Step step = stepId == null ? null : StepStore.findStep(this, stepId);
        String lang = step != null ? step.lang : intent.getStringExtra("lang");
        // From here on lang is never null: the label lookups and the speaker get an empty string
        // instead.
        if (lang == null) {
            lang = "";
        }
        String osLang = Locale.getDefault().toLanguageTag();

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(Color.parseColor("#F3F5FA"));
        // 24 dp converted to pixels, e.g. at density 2.0 the padding is 48 px on each side.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);

        // Called even when stepId is null; only a non-null bitmap adds the image view.
        Bitmap picture = StepStore.loadPicture(this, stepId);
        if (picture != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(picture);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(title);
            // Height 0 with weight 1 lets the picture take only the space left after the text and
            // buttons, which keeps the buttons on screen.
            panel.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }

        TextView stepText = new TextView(this);
        stepText.setText(body);
        stepText.setTextSize(34);
        stepText.setTypeface(Typeface.DEFAULT_BOLD);
        stepText.setTextColor(Color.parseColor("#1B2440"));
        stepText.setGravity(Gravity.CENTER);
        panel.addView(stepText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Labels come from LocalizedStrings by index: 0 speak, 1 open app, 2 dismiss, chosen with
        // the step and OS languages.
        int speakButtonId = 0;
        Button speak = new Button(this);
        speak.setText(LocalizedStrings.localizedString(lang, osLang, speakButtonId));
        speak.setTextSize(20);
        // Copied into an effectively final local so the anonymous listener can capture it, since
        // lang itself is reassigned above.
        String spokenLang = lang;
        speak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap replaces (cuts off) the current speech.
                if (speaker != null) {
                    speaker.shutdown();
                }
                speaker = new StepSpeaker();
                speaker.speak(AlarmActivity.this, body, spokenLang, null);
            }
        });
        panel.addView(speak);

        int openAppButtonId = 1;
        Button openApp = new Button(this);
        openApp.setText(LocalizedStrings.localizedString(lang, osLang, openAppButtonId));
        openApp.setTextSize(20);
        openApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the alarm notification before leaving, so it is cleared on this path as
                // well as on dismiss.
                AlarmNotifier.cancelAlarmNotification(AlarmActivity.this);
                // Unlock and bring the app to the front.
                Intent open = getPackageManager().getLaunchIntentForPackage(
                        getPackageName());
                KeyguardManager keyguard = (KeyguardManager)
                        getSystemService(Context.KEYGUARD_SERVICE);
                // requestDismissKeyguard exists only from API 26, so older versions launch the app
                // without asking to unlock.
                if (keyguard != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    keyguard.requestDismissKeyguard(AlarmActivity.this, null);
                }
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity; the screen still finishes in that case.
                if (open != null) {
                    startActivity(open);
                }
                finish();
            }
        });
        panel.addView(openApp);

        int dismissButtonId = 2;
        Button dismiss = new Button(this);
        dismiss.setText(LocalizedStrings.localizedString(lang, osLang, dismissButtonId));
        dismiss.setTextSize(20);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlarmNotifier.cancelAlarmNotification(AlarmActivity.this);
                finish();
            }
        });
        panel.addView(dismiss);

        setContentView(panel);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions get the same
        // effect through the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keep-screen-on is added on every version, so the screen does not time out while the
        // alarm is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showAlarmScreen(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Stops any speech started by the speak button so the speaker does not outlive the
        // activity.
        if (speaker != null) {
            speaker.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // started the activity.
        setIntent(intent);
        // setContentView replaces the whole previous panel, while a speaker from the old screen
        // stays in the field until the next tap or onDestroy.
        showAlarmScreen(intent);
    }
}
