/*
 * Replaces ShadowActivity's managed-dialog handling by sending each call back into Activity's own
 * code through a reflector.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity keeps managed dialogs in a map of its own: it prepares a dialog
 * only when it is created, removeDialog doesn't dismiss it, and nothing is saved or restored.
 * The screens rest on Android's own managed dialogs, so these calls run the framework's code.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @ForType(Activity.class)
    interface FrameworkDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        // The one-argument form passes null arguments to the two-argument form, so both forms
        // reach the same framework path.
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(FrameworkDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(FrameworkDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(FrameworkDialogs.class, realActivity).removeDialog(id);
    }
}
