package com.garnoren.pcmmanager.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.service.CommandSM;
import com.garnoren.pcmmanager.service.ExternalGPSIntentService;
import com.garnoren.pcmmanager.service.ProgressNotifier;
import com.garnoren.pcmmanager.util.ExternalGPSParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class WalkActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RootActivity root;
    private PCMDataPoint point;

    // The main screen with one received point that has the instrument's own fix (GF 1).
    @Before
    public void openMainScreenWithPoint() {
        PCMManagerApp.getInstance().initRealm(null);
        Realm.deleteRealm(null);
        CommandSM commandSM = new CommandSM(app);
        commandSM.setPcmSerial("PCMx_1234");
        commandSM.handleResponse("$PCMx,1,1.0.3,12,PCM,4,L12,1,1.35,125.4,0.0125,0.00,0,0,0,45.0,0.2500,0,17,3,2019,"
                + "93015.00,0,1,51.507351,-0.127758,1,9,0.9,35.2*22", ProgressNotifier.create(app), 1);
        point = Realm.getDefaultInstance().where(PCMDataPoint.class).findFirst();
        root = Robolectric.buildActivity(RootActivity.class).setup().get();
    }

    @Test
    public void walkBackOpensFromArrowWithPointIdAndFromStartWithTitle() {
        root.findViewById(R.id.walk_backward_button).performClick();
        Intent fromArrow = shadowOf(root).getNextStartedActivity();
        assertEquals(point.getId(), fromArrow.getStringExtra("datapointId"));
        WalkBackActivity screen = Robolectric.buildActivity(WalkBackActivity.class, fromArrow).setup().get();
        assertEquals(app.getString(R.string.app_name), screen.getSupportActionBar().getTitle().toString());

        // As the data point dialog starts it
        WalkBackActivity.start(root, point.getId(), R.string.title_activity_walk_back);
        Intent fromStart = shadowOf(root).getNextStartedActivity();
        assertEquals(point.getId(), fromStart.getStringExtra("datapointId"));
        screen = Robolectric.buildActivity(WalkBackActivity.class, fromStart).setup().get();
        assertEquals(app.getString(R.string.title_activity_walk_back), screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void walkForwardAsksForLocationAndTakesUpdatesOnceGranted() {
        root.findViewById(R.id.walk_forward_button).performClick();
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(point.getId(), intent.getStringExtra("datapointId"));
        WalkForwardActivity screen = Robolectric.buildActivity(WalkForwardActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);
        LocationManager locationManager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        // An external receiver connects while the screen is open (map not ready here): the external distance shows.
        ExternalGPSParser.parseExteralGPSString("GPS-Receiver", "$GPGGA,093015,5130.4411,N,00007.6655,W,1,09,0.9,35.2,M,47.0,M,,*69");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ExternalGPSIntentService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        app.sendBroadcast(new Intent("ExternalGPSLayout").putExtra("enableActiveUI", "GPS-Receiver"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.approx_external_distance_text_view).getVisibility());
    }
}
