/*
 * Builds a settings screen from headers in the pref_headers resource, shows headers and preference
 * panes side by side only on extra-large screens, and closes when the home button is pressed.
 */
package com.garnoren.pcmmanager.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.fragment.FaultPreferenceFragment;
import com.garnoren.pcmmanager.fragment.GeneralPreferenceFragment;
import com.garnoren.pcmmanager.fragment.LocationPreferenceFragment;

import java.util.List;

/**
 * UserSettingsActivity
 *
 * Settings screen built from preference headers.
 */
public class UserSettingsActivity extends AppCompatPreferenceActivity{

    /**
     * Checks whether the device has an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks out the size bits of screenLayout, so sizes above extra-large also count.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();

        // The home button finishes the activity instead of navigating to a parent screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onIsMultiPane() {
        // Returning true lays headers and the selected pane out together.
        return isXLargeTablet(this);
    }

    /**
     * Loads the preference headers.
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any fragment name not exactly equal to one of these three class names is refused, so a
        // new preference fragment must be added here before a header can open it.
        return GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || FaultPreferenceFragment.class.getName().equals(fragmentName)
                || LocationPreferenceFragment.class.getName().equals(fragmentName);
    }
}
