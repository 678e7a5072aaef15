/*
 * Persists one browser token as a Base64 string in the BrowserPrefs file, so load returns whatever
 * store last wrote, or null after a clear.
 */
package app.twa;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;

public class SharedPrefsTokenStore implements TokenStore {
    private final Context context;

    public SharedPrefsTokenStore(Context context) {
        // Keeping the application context means the store does not hold a reference to a
        // shorter-lived activity or service.
        this.context = context.getApplicationContext();
    }

    @Override
    public Token load() {
        String raw = BrowserPrefs.prefs(context).getString("SharedPreferencesTokenStore.TOKEN", null);
        // The same flags as in store(). A missing key gives null.
        return (raw == null) ? null : Token.deserialize(Base64.decode(raw, Base64.NO_PADDING | Base64.NO_WRAP));
    }

    @Override
    public void store(Token token) {
        SharedPreferences prefs = BrowserPrefs.prefs(context);
        // A null token removes the key, and load then returns null.
        if (token == null) {
            prefs.edit().remove("SharedPreferencesTokenStore.TOKEN").apply();
            return;
        }
        String encoded = Base64.encodeToString(token.serialize(), Base64.NO_PADDING | Base64.NO_WRAP);
        prefs.edit().putString("SharedPreferencesTokenStore.TOKEN", encoded).apply();
    }
}
