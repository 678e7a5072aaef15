package app.twa;

import android.content.Context;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

/** Answers the browser's extra commands; TwaNotificationService asks each in the order added. */
public interface TwaHandler {

    /** Never null. A result with "success" true is the answer; any other lets the next one try. */
    Bundle handle(Context context, String command, Bundle args,
                  TrustedWebActivityCallbackRemote callback);
}
