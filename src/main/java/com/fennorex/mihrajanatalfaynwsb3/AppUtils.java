/*
 * Static helpers that read facts about the app from the package manager and the application info:
 * the theme a screen runs under, the app's label and its version name. Each lookup that can fail
 * falls back to a default value instead of throwing.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the app that the audio screens show or share.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The theme a screen runs under: the activity's own theme from the manifest, else the app's.
     */
    public static int getThemeRes(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // getThemeResource already falls back to the application's theme when the activity
                // declares none, so the catch only covers a component missing from the manifest.
                return context.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: the app's theme applies
            }
        }
        // Also reached for contexts that aren't activities, such as a service or the application.
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's title, as the share text names it ("listening to ..." when no track is known).
     * The label is the manifest's and doesn't depend on the theme.
     * @param themeRes the theme of the asking screen, from getThemeRes
     */
    public static String getAppLabel(Context context, int themeRes) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Returns the app's version name, or an empty string when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 ask for the basic package info only, which already carries versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
