/*
 * Launches StartupActivity three times, changing shared preferences between launches, and checks
 * each time that it finishes and which screen it starts.
 */
package com.garnoren.pcmmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.garnoren.pcmmanager.util.PCMManagerApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    @Test
    public void routesByLoginAndMapProvider() {
        assertEquals(RootActivity.class.getName(), launch());
        SharedPreferences prefs = PCMManagerApp.getApplicationSharedPreferences();
        // The first launch leaves google stored as the map provider.
        assertEquals("google", prefs.getString("map_provider", null));

        prefs.edit().putString("map_provider", "baidu").commit();
        assertEquals(RootActivityBaidu.class.getName(), launch());

        // With baidu still set, a logged-out user goes to login, so the login check comes before
        // the provider.
        prefs.edit().putBoolean("isLoggedIn", false).commit();
        assertEquals(LoginActivity.class.getName(), launch());
    }

    private String launch() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertTrue(startup.isFinishing());
        return shadowOf(startup).getNextStartedActivity().getComponent().getClassName();
    }
}
