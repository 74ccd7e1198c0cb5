/*
 * Every method has an empty body, so loadAd leaves adLayout unchanged.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it can't be reached from here, so its calls do nothing and no ad
 * is shown.
 */
public final class AdManager {
    private AdManager() {
    }

    static void initialize() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
