package com.fennorex.mihrajanatalfaynwsb3;

import android.app.Application;

/**
 * Stand-in for the push-notification service's client application: a plain Application, since
 * that service can't be reached from here.
 */
public class AirBopApplication extends Application {
}
