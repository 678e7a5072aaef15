/*
 * A custom tabs callback that turns a quality enforcement crash request from the browser into a
 * RuntimeException thrown on the main thread.
 */
package app.twa;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;

public class QualityCrashHandler extends CustomTabsCallback {
    private final CrashReporter crashReporter;

    public QualityCrashHandler() {
        // Posting to the main looper makes the exception escape from the main thread's message
        // loop, not from the code that called the callback.
        crashReporter = message -> new Handler(Looper.getMainLooper()).post(() -> {
            throw new RuntimeException(message);
        });
    }

    @Override
    public Bundle extraCallbackWithResult(String method, Bundle args) {
        String crashReason = args != null ? args.getString("crash_reason") : null;
        // Without a crash reason, every method gets the empty bundle; with one, only the crash
        // method sets success and triggers the report.
        if (crashReason == null) {
            return Bundle.EMPTY;
        }

        Bundle result = new Bundle();
        if (method.equals("quality_enforcement.crash")) {
            result.putBoolean("success", true);
            crashReporter.report(crashReason);
        }
        return result;
    }

    interface CrashReporter {
        void report(String message);
    }
}
