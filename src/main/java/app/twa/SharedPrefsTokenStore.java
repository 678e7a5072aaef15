package app.twa;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class SharedPrefsTokenStore implements o.m_2 {
    private final Context context;

    public SharedPrefsTokenStore(Context context) {
        // Keeps the application context, not the caller's.
        this.context = context.getApplicationContext();
    }

    @Override
    public o.j_2 a() {
        String raw = BrowserPrefs.prefs(context).getString("SharedPreferencesTokenStore.TOKEN", null);
        // Flag 3 is NO_PADDING | NO_WRAP, the same as in b(). A missing key gives null.
        return (raw == null) ? null : o.j_2.b(Base64.decode(raw, 3));
    }

    @Override
    public void b(o.j_2 token) {
        SharedPreferences prefs = BrowserPrefs.prefs(context);
        // Passing null removes the stored token.
        if (token == null) {
            prefs.edit().remove("SharedPreferencesTokenStore.TOKEN").apply();
            return;
        }
        String encoded = Base64.encodeToString(token.d(), 3);
        prefs.edit().putString("SharedPreferencesTokenStore.TOKEN", encoded).apply();
    }
}
