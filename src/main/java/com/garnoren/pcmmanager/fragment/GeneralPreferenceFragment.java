/*
 * Shows the settings defined in the pref_general XML resource, which onCreate adds after the
 * superclass has run.
 */
package com.garnoren.pcmmanager.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.garnoren.pcmmanager.R;

/**
 * Settings page for the units.
 */
public class GeneralPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
    }
}
