/*
 * Holds the settings as a lazily built singleton: Holder creates the only instance when it is
 * first loaded.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * The app's settings, one shared instance made on first use.
 */
public final class AppSettings {
    private AppSettings() {
    }

    static final class Holder {
        static final AppSettings INSTANCE = new AppSettings();
    }
}
