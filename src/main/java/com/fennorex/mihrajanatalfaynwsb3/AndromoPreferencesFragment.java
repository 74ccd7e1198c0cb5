package com.fennorex.mihrajanatalfaynwsb3;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The a() override is empty and final, so subclasses cannot add behaviour to it.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
    }
}
