/*
 * Same lazy-holder singleton for the theme, with the private constructor blocking any other
 * instance.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * The app's theme, one shared instance made on first use.
 */
public final class AppTheme {
    private AppTheme() {
    }

    static final class Holder {
        static final AppTheme INSTANCE = new AppTheme();
    }
}
