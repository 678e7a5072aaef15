/*
 * Stores and reads a single provider package name in its own private preferences file.
 */
package app.twa;

import android.content.Context;
import android.content.SharedPreferences;

public class LauncherPrefs {
    private final SharedPreferences prefs;

    public LauncherPrefs(Context context) {
        prefs = context.getSharedPreferences("TrustedWebActivityLauncherPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns null until setProviderPackage has stored a value.
     */
    public String getProviderPackage() {
        return prefs.getString("KEY_PROVIDER_PACKAGE", null);
    }

    public void setProviderPackage(String value) {
        prefs.edit().putString("KEY_PROVIDER_PACKAGE", value).apply();
    }
}
