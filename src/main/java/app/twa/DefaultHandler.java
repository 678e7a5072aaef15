/*
 * A TwaHandler whose answer is always an empty Bundle; with no "success" key in it, it claims no
 * command and the chain moves on.
 */
package app.twa;

import android.content.Context;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

/** The handler added first. It answers no command, so the handlers added later are asked. */
public class DefaultHandler implements TwaHandler {

    @Override
    public Bundle handle(Context context, String command, Bundle args,
                         TrustedWebActivityCallbackRemote callback) {
        return new Bundle();
    }
}
