/*
 * Speaks one text through TextToSpeech on the alarm audio stream, then calls a callback once, when
 * speech ends, fails or times out, and shuts the engine down. Every completion path is posted to
 * the main-thread handler, and the released flag lets the first one win. Since speak never resets
 * that flag, an instance serves a single speak call.
 */
package app.alarm.step;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

public final class StepSpeaker {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private TextToSpeech tts;
  private boolean released;

  public void speak(Context context, String body, String lang, Runnable onFinished) {
    speak(context, body, lang, 15000L, onFinished);
  }

  public void speak(Context context, final String body, final String lang, final long timeoutMillis, final Runnable onFinished) {
    // Runs once, on completion, error or timeout, whichever comes first.
    final Runnable finish = new Runnable() {
      @Override public void run() {
        if (released) return;
        released = true;
        try {
          if (tts != null) {
            tts.stop();
            tts.shutdown();
          }
        } catch (Exception ignored) {}
        if (onFinished != null) onFinished.run();
      }
    };
    // Posted before the engine is created, so an engine that never initialises still ends the call
    // after timeoutMillis; any later finish returns early.
    mainHandler.postDelayed(finish, timeoutMillis);
    try {
      tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
        @Override public void onInit(int status) {
          if (status != TextToSpeech.SUCCESS) {
            mainHandler.post(finish);
            return;
          }
          try {
            tts.setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ALARM)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build());
            if (lang != null && !lang.isEmpty()) {
              // A tag like "de_AT" becomes "de-AT". If the engine lacks that language, the device
              // default is used, and a null or empty lang keeps the engine's default.
              int languageResult = tts.setLanguage(Locale.forLanguageTag(lang.replace('_', '-')));
              if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.getDefault());
              }
            }
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
              @Override public void onStart(String id) {}
              // Listener callbacks are posted to the main handler so that finish and its released
              // check run on a single thread.
              @Override public void onDone(String id) { mainHandler.post(finish); }
              @Override public void onError(String id) { mainHandler.post(finish); }
            });
            tts.speak(body, TextToSpeech.QUEUE_FLUSH, null, "prilenix-step");
          } catch (Exception e) {
            mainHandler.post(finish);
          }
        }
      });
    } catch (Exception e) {
      mainHandler.post(finish);
    }
  }

  public void shutdown() {
    // Setting released first makes any pending finish return without running its callback.
    released = true;
    try {
      if (tts != null) {
        tts.stop();
        tts.shutdown();
      }
    } catch (Exception ignored) {}
  }
}
