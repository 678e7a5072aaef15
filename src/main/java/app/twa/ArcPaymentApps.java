/*
 * Reports whether the ARC payment app package is installed: getPackageInfo returns only for an
 * installed package, and its NameNotFoundException becomes false.
 */
package app.twa;

import android.content.pm.PackageManager;

public abstract class ArcPaymentApps {

    public static boolean isInstalled(PackageManager pm) {
        try {
            pm.getPackageInfo("org.chromium.arc.payment_app", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
