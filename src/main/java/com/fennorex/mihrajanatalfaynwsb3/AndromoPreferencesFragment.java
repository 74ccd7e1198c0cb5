package com.fennorex.mihrajanatalfaynwsb3;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The onCreatePreferences override is empty and final, so subclasses cannot add behaviour to it.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
