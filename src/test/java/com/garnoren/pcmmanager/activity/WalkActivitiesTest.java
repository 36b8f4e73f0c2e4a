/*
 * Tests the walk back and walk forward screens, all opened for one point that setUp parses from an
 * instrument record through CommandSM and reads back from the store. The plain screens are reached
 * through main-screen buttons, and the Baidu forward screen through a built intent carrying the
 * point id. External GPS is faked by listing ExternalGPSIntentService as running, storing a fix
 * through ExternalGPSParser and sending the broadcast that layout() sends. Distances, markers,
 * alerts and the release of location listeners are then read back from the screens and shadows.
 */
package com.garnoren.pcmmanager.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.model.ExternalGPSDatapoint;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.Date;

import devices.NmeaGpsReceiver;
import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class WalkActivitiesTest {
    /**
     * The Robolectric application, used for strings, preferences, broadcasts and system services.
     */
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
        // The record ends with its checksum after the star, framed as RootActivityTest.receive
        // builds it. Its latitude 51.507351 is the reference for the distances below.
        commandSM.handleResponse("$PCMx,1,1.0.3,12,PCM,4,L12,1,1.35,125.4,0.0125,0.00,0,0,0,45.0,0.2500,0,17,3,2019,"
                + "93015.00,0,1,51.507351,-0.127758,1,9,0.9,35.2*22", ProgressNotifier.create(app), 1);
        point = Realm.getDefaultInstance().where(PCMDataPoint.class).findFirst();
        // Built with no intent, unlike RootActivityTest.start(), and only after the point is
        // stored.
        root = Robolectric.buildActivity(RootActivity.class).setup().get();
    }

    @Test
    public void walkBackOpensFromArrowWithPointIdAndFromStartWithTitle() {
        root.findViewById(R.id.walk_backward_button).performClick();
        Intent fromArrow = shadowOf(root).getNextStartedActivity();
        // The arrow passes the point's id as datapointId; with no title given, the screen shows
        // the app name.
        assertEquals(point.getId(), fromArrow.getStringExtra("datapointId"));
        WalkBackActivity screen = Robolectric.buildActivity(WalkBackActivity.class, fromArrow).setup().get();
        assertEquals(app.getString(R.string.app_name), screen.getSupportActionBar().getTitle().toString());

        // As the data point dialog starts it
        WalkBackActivity.start(root, point.getId(), R.string.title_activity_walk_back);
        // start() takes a title resource, and that title replaces the app name.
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
        // The screen asks only for fine location, with request code 101, and registers no updates
        // before the answer.
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);
        LocationManager locationManager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The result is delivered by hand; the screen then listens to the GPS and network
        // providers, one listener each.
        screen.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        // An external receiver connects while the screen is open (map not ready here), before its first fix
        // is stored; once the fix is in, the external distance shows.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // The service is listed as running through the ActivityManager shadow.
        running.service = new ComponentName(app, ExternalGPSIntentService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        layout("enableActiveUI");
        // An NMEA GGA sentence with fix quality 1 at coordinates close to the point's; parsing
        // stores it as the first external fix.
        ExternalGPSParser.parseExternalGPSString("GPS-Receiver", "$GPGGA,093015,5130.4411,N,00007.6655,W,1,09,0.9,35.2,M,47.0,M,,*69");
        // The same enable broadcast, sent again once the fix is stored, makes the external
        // distance visible.
        layout("enableActiveUI");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.approx_external_distance_text_view).getVisibility());
    }

    // Baidu walk forward, for an imperial user: an external fix 111 m north of the point comes in before the
    // map has loaded (no distance yet), then after it (distance in feet).
    @Test
    public void walkForwardBaiduShowsExternalDistanceInUsersUnits() {
        // Imperial units are set before the screen exists.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit_list", "imperial").commit();
        // Started and resumed but not yet visible, so the map has not loaded when the first fix
        // and layout arrive.
        ActivityController<WalkForwardActivityBaidu> controller = walkForwardBaidu().create().start().resume();
        externalFix();
        layout("enableActiveUI");
        // Making the screen visible and idling lets the map load; the second layout then writes
        // the distance.
        controller.visible();
        shadowOf(Looper.getMainLooper()).idle();
        layout("enableActiveUI");
        ExternalGPSDatapoint fix = Realm.getDefaultInstance().where(ExternalGPSDatapoint.class).findFirst();
        float[] metres = new float[1];
        // The expected text uses the stored fix, not FIX_LAT, and rounds feet up: about 111.2 m
        // gives 364.8 ft, shown as 365 followed by the feet string.
        Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), point.getLatitude(), point.getLongitude(), metres);
        TextView external = controller.get().findViewById(R.id.approx_external_distance_text_view);
        assertEquals((int) Math.ceil(3.28084 * metres[0]) + app.getString(R.string.feet), external.getText().toString());
    }

    @Test
    public void walkForwardBaiduShowsExternalMarkerAgainAfterDisable() {
        // Fully set up and idled, so the map is ready before the fix arrives.
        WalkForwardActivityBaidu screen = walkForwardBaidu().setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        externalFix();
        layout("enableActiveUI");
        MapView map = screen.findViewById(R.id.bmapView);
        // The external marker is present after enable, gone after disable, and back after a second
        // enable.
        assertNotNull(markerAt(map, FIX_LAT));
        layout("disableActiveUI");
        assertNull(markerAt(map, FIX_LAT));
        layout("enableActiveUI");
        assertNotNull(markerAt(map, FIX_LAT));
    }

    // Walking out from the point with a 10 m interval: a fix 4.5 m out stays inside the ring; one that
    // jumps to 13 m, past the interval, still alerts
    @Test
    public void walkForwardBaiduAlertsWhenAFixSkipsPastTheInterval() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_walk_notify", true).putString("interval_distance", "10").commit();
        WalkForwardActivityBaidu screen = walkForwardBaidu().setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // 0.00004 degrees of latitude is about 4.45 m, inside the interval. 0.00012 is about 13.3
        // m, past it, which finishes the screen and vibrates for 500 ms.
        BaiduScreensTest.walkTo(point.getLatitude() + 0.00004, point.getLongitude());
        assertFalse(screen.isFinishing());
        BaiduScreensTest.walkTo(point.getLatitude() + 0.00012, point.getLongitude());
        assertTrue(screen.isFinishing());
        assertEquals(500, shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void walkForwardBaiduReleasesLocationUpdatesWhenClosed() {
        // Built, set up and destroyed straight away; no location listener may remain afterwards.
        walkForwardBaidu().setup().destroy();
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getRequestLocationUpdateListeners().isEmpty());
    }

    /**
     * 0.001 degrees north of the point's latitude 51.507351, about 111 m away.
     */
    private static final double FIX_LAT = 51.508351;

    private ActivityController<WalkForwardActivityBaidu> walkForwardBaidu() {
        // Fine location is granted before the screen is built, so these screens start with the
        // permission already held.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(WalkForwardActivityBaidu.class,
                new Intent(app, WalkForwardActivityBaidu.class).putExtra("datapointId", point.getId()));
    }

    // The external GPS service runs and has stored a fix at FIX_LAT, on the point's longitude
    private void externalFix() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ExternalGPSIntentService.class);
        // The fix sentence is built by NmeaGpsReceiver.gga with the current time.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ExternalGPSParser.parseExternalGPSString("GPS-Receiver", NmeaGpsReceiver.gga(FIX_LAT, point.getLongitude(), new Date()));
    }

    private void layout(String extra) {
        // Sent on the application, with the extra's name giving the action and its value the
        // receiver name. Idling delivers it before the caller asserts.
        app.sendBroadcast(new Intent("ExternalGPSLayout").putExtra(extra, "GPS-Receiver"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The marker under a tap on that spot (on the point's longitude), the map centred there at zoom 18
    private Marker markerAt(MapView map, double lat) {
        Marker[] hit = new Marker[1];
        // The listener records whichever marker the tap hits and returns true once one is set. It
        // is replaced on each call, and a tap on no marker leaves the result null.
        map.getMap().setOnMarkerClickListener(marker -> (hit[0] = marker) != null);
        BaiduScreensTest.tap(map, new LatLng(lat, point.getLongitude()), 18);
        return hit[0];
    }
}
