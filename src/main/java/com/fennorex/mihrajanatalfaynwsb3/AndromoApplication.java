/*
 * Application subclass that installs multidex as early as possible. At startup it keeps static
 * references to the resources and application context, then forces creation of the settings, ad
 * manager and theme singletons.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;
    private RefWatcher watcher;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs in attachBaseContext, before onCreate, so classes in secondary dex files can
        // load later.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.watcher = RefWatcher.DISABLED;
        resources = getResources();
        appContext = getApplicationContext();

        // Touch the shared singletons so they are initialised at startup
        AppSettings appSettings = AppSettings.Holder.INSTANCE;

        AdManager.initialize();

        AppTheme appTheme = AppTheme.Holder.INSTANCE;
    }
}
