package com.fennorex.mihrajanatalfaynwsb3;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the app's version name.
 */
final class q {
    private q() {
    }

    /**
     * Returns the app's version name, or an empty string when the package can't be read.
     */
    static String a(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
