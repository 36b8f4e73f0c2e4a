/*
 * Robolectric tests that drive the Baidu map screens end to end. Each test first writes instrument
 * records into the survey made in setUp through receive(), then starts the app through startApp()
 * and taps the map, charts and dialogs as a user would. tap() centres the map, touches just above
 * a position and returns the dialog that opened. walkTo() and externalLayout() feed phone fixes
 * and external-receiver broadcasts to the walk screens. Expected positions come from bd09() and
 * expected distance texts from metresTo(); many steps idle the main looper so posted work has run
 * before a check.
 */
package com.garnoren.pcmmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.model.ExternalGPSDatapoint;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.service.CommandSM;
import com.garnoren.pcmmanager.service.ExternalGPSIntentService;
import com.garnoren.pcmmanager.service.ProgressNotifier;
import com.garnoren.pcmmanager.util.ExternalGPSParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import devices.NmeaGpsReceiver;
import io.realm.Realm;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BaiduScreensTest {
    /**
     * A position in China, so the screens convert it for the Baidu map; the London coordinates
     * used below stay unconverted.
     */
    private static final double LAT = 39.9042;
    private static final double LNG = 116.4074;

    @Before
    public void setUp() {
        // Location, storage and phone-state permissions are granted up front, so no screen stops
        // to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        PCMManagerApp.getInstance().initRealm(null);
        Realm.deleteRealm(null);
        // This provider preference makes startup land on the Baidu root screen, which startApp
        // casts to RootActivityBaidu.
        PCMManagerApp.getApplicationSharedPreferences().edit().putString("map_provider", "baidu").commit();
        // The survey carries the same "PCMx_1" that receive passes to setPcmSerial, so received
        // records go into it.
        final SurveyLog log = new SurveyLog("PCMx_1", "Survey", 0);
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(log);
            }
        });
    }

    // The instrument sends a log record (checksum computed) into the active survey; fix 0: no fix
    private static void receive(int index, double lat, double lng, int fix) {
        // The index fills two fields and the fix value fills two more, so a record sent with fix 0
        // has both of those fields at 0.
        String body = "PCMx,1,1.0.3," + index + ",PCM,4,L" + index + ",1,1.35,125.4,0.0125,0.00,0,0,0,45.0,0.2500,0,17,3,2019,"
                + "93015.00,0," + fix + "," + lat + "," + lng + "," + fix + ",9,0.9,35.2";
        // The checksum is the XOR of every body character, written after '*' as two uppercase hex
        // digits: for a body "AB" it is 0x41 ^ 0x42 = 0x03, sent as "*03".
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        CommandSM sm = new CommandSM(RuntimeEnvironment.getApplication());
        sm.setPcmSerial("PCMx_1");
        // The full "$body*XX" line goes through handleResponse together with a progress notifier
        // and the index.
        sm.handleResponse(String.format("$%s*%02X", body, sum), ProgressNotifier.create(RuntimeEnvironment.getApplication()), index);
    }

    private static RootActivityBaidu startApp() {
        // StartupActivity is built only to read the intent it starts next, and the root screen is
        // built from that intent, so the app's own startup routing is followed.
        Intent next = shadowOf(Robolectric.buildActivity(StartupActivity.class).setup().get()).getNextStartedActivity();
        RootActivityBaidu root = (RootActivityBaidu) Robolectric.buildActivity(RootActivityBaidu.class, next).setup().get();
        // Runs the work the root screen posted during setup before the test inspects or taps it.
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    private static LatLng bd09(double lat, double lng) {
        // Converts from the GPS coordinate type into the Baidu map's coordinates; this is the
        // position expected for a point in China.
        return new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(new LatLng(lat, lng)).convert();
    }

    // Centres the map there at the zoom, taps just above the spot (a marker stands on its position)
    // and returns the opened dialog: null if none
    static Dialog tap(MapView map, LatLng at, float zoom) {
        // The target is narrowed to float precision, the same precision the expected positions
        // elsewhere in this test use.
        LatLng position = new LatLng((float) at.latitude, (float) at.longitude);
        map.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(position, zoom));
        Point p = map.getMap().getProjection().toScreenLocation(position);
        // The latest dialog is cleared first, so a null result means this tap opened nothing.
        ShadowDialog.reset();
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp and spot, 12 pixels above the projected point, so they
        // form a single tap on the marker.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 12, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 12, 0));
        // Runs the click handling posted by the map before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String pointShown(Dialog dialog) {
        // Returns the point label, such as "12 - PCMx_1", or null when no dialog opened, so
        // assertions can compare directly.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.log_id_text_view)).getText().toString();
    }

    // The dialog shows a China point's stored position converted once, at float precision
    private static void assertPositionConvertedOnce(double lat, double lng, Dialog dialog) {
        // The stored position is converted once at float precision; a point converted twice would
        // show a different text.
        LatLng once = bd09((float) lat, (float) lng);
        // The expected text is "(lat, lng)", with each value printed as a float.
        assertEquals("(" + (float) once.latitude + ", " + (float) once.longitude + ")",
                ((TextView) dialog.findViewById(R.id.log_position_text_view)).getText().toString());
    }

    @Test
    public void markerTapOpensThatPointsDialog() {
        receive(12, LAT, LNG, 1);
        receive(13, 51.507351, -0.127758, 1);
        // Fix 0 leaves this point without a position; the tap at (0, 0) below expects no dialog.
        receive(14, 0.0, 0.0, 0);
        RootActivityBaidu activity = startApp();
        // The China point is tapped at its converted position, while the London point is tapped at
        // its raw coordinates.
        Dialog china = tap(activity.mMapView, bd09(LAT, LNG), 14);
        assertEquals("12 - PCMx_1", pointShown(china));
        assertPositionConvertedOnce(LAT, LNG, china);
        assertEquals("13 - PCMx_1", pointShown(tap(activity.mMapView, new LatLng(51.507351, -0.127758), 14)));
        assertNull(tap(activity.mMapView, new LatLng(0, 0), 14));
    }

    @Test
    public void closePointsClusterAndSplitWhenZoomedIn() {
        receive(12, LAT, LNG, 1);
        // 0.0004 degrees of latitude is about 44 m (0.0004 × 111 km), close enough for both points
        // to share one cluster at zoom 14.
        receive(13, LAT + 0.0004, LNG, 1);
        RootActivityBaidu activity = startApp();
        MaterialDialog list = (MaterialDialog) tap(activity.mMapView, bd09(LAT, LNG), 14);
        // Tapping the cluster opens a list of its 2 points instead of a point dialog.
        assertEquals(2, list.getRecyclerView().getAdapter().getItemCount());
        list.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picked = ShadowDialog.getLatestDialog();
        // The list order isn't asserted, so the check takes the latitude of whichever point the
        // picked row opened.
        assertPositionConvertedOnce(pointShown(picked).equals("12 - PCMx_1") ? LAT : LAT + 0.0004, LNG, picked);
        // At zoom 19 the two points separate, and each tap opens that point's own dialog.
        assertEquals("12 - PCMx_1", pointShown(tap(activity.mMapView, bd09(LAT, LNG), 19)));
        assertEquals("13 - PCMx_1", pointShown(tap(activity.mMapView, bd09(LAT + 0.0004, LNG), 19)));
    }

    @Test
    public void convertButtonMovesOnlyPointsInChina() {
        receive(12, LAT, LNG, 1);
        receive(13, 51.507351, -0.127758, 1);
        RootActivityBaidu activity = startApp();
        // Four presses of the convert button reach the NONE mode, confirmed by the toast; with
        // NONE, both points sit at their raw coordinates.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.convert_fab).performClick();
        }
        assertEquals("Using map conversion : NONE", ShadowToast.getTextOfLatestToast());
        assertEquals("12 - PCMx_1", pointShown(tap(activity.mMapView, new LatLng(LAT, LNG), 14)));
        assertEquals("13 - PCMx_1", pointShown(tap(activity.mMapView, new LatLng(51.507351, -0.127758), 14)));

        // One more press selects GPS conversion: the China point moves to its converted spot and
        // its raw spot opens nothing, while the London point stays where it was.
        activity.findViewById(R.id.convert_fab).performClick();
        assertEquals("Using map conversion : GPS", ShadowToast.getTextOfLatestToast());
        assertNull(tap(activity.mMapView, new LatLng(LAT, LNG), 14));
        assertEquals("12 - PCMx_1", pointShown(tap(activity.mMapView, bd09(LAT, LNG), 14)));
        assertEquals("13 - PCMx_1", pointShown(tap(activity.mMapView, new LatLng(51.507351, -0.127758), 14)));
    }

    @Test
    public void walkForwardShowsDistanceFromLocationUpdate() {
        receive(12, LAT, LNG, 1);
        RootActivityBaidu root = startApp();
        // The walk forward button starts the walk screen, which the test builds from the started
        // intent.
        root.findViewById(R.id.walk_forward_button).performClick();
        WalkForwardActivityBaidu walk = (WalkForwardActivityBaidu) Robolectric.buildActivity(WalkForwardActivityBaidu.class,
                shadowOf(root).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // A phone fix 0.001 degrees north, about 111 m away.
        walkTo(LAT + 0.001, LNG);
        assertEquals(metresTo(walk, LAT + 0.001, LNG), ((TextView) walk.findViewById(R.id.approx_distance_text_view)).getText().toString());
    }

    @Test
    public void walkBackShowsDistanceFromLocationUpdate() {
        receive(12, LAT, LNG, 1);
        RootActivityBaidu root = startApp();
        // Opens walk back for the survey's single point.
        WalkBackActivityBaidu.start(root, Realm.getDefaultInstance().where(PCMDataPoint.class).findFirst().getId(), R.string.title_activity_walk_back);
        WalkBackActivityBaidu walk = (WalkBackActivityBaidu) Robolectric.buildActivity(WalkBackActivityBaidu.class,
                shadowOf(root).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        walkTo(LAT + 0.001, LNG);
        assertEquals(metresTo(walk, LAT + 0.001, LNG), ((TextView) walk.findViewById(R.id.approx_distance_text_view)).getText().toString());

        // the destination marker stands where the distance is measured to: the converted point
        MapView map = walk.findViewById(R.id.bmapView);
        Marker[] hit = new Marker[1];
        // The listener stores the tapped marker and returns true, which consumes the click.
        map.getMap().setOnMarkerClickListener(marker -> (hit[0] = marker) != null);
        LatLng destination = bd09((float) LAT, (float) LNG);
        tap(map, destination, 18);
        // The marker must sit within 1e-9 degrees of the float-precision point converted once.
        assertEquals(destination.latitude, hit[0].getPosition().latitude, 1e-9);
        assertEquals(destination.longitude, hit[0].getPosition().longitude, 1e-9);
    }

    @Test
    public void chartTakesLocateCurrentLossAsSecondSeries() {
        receive(12, LAT, LNG, 1);
        RootActivityBaidu activity = startApp();
        // Toggles chooser entries 1 and 5; the right axis label then describes the locate current
        // loss.
        choose(activity, 1, 5);
        assertEquals(activity.getString(R.string.chart_axis_locateLoss_desc),
                ((TextView) activity.findViewById(R.id.right_axis_text_view)).getText().toString());

        // a record arriving while the screen is up shows the transfer's progress dialog
        receive(13, LAT, LNG, 1);
        // Idling lets the transfer's progress reach the screen before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    @Test
    public void historyOpensBaiduDetail() {
        receive(12, LAT, LNG, 1);
        RootActivityBaidu root = startApp();
        root.findViewById(R.id.start_survey_button).performClick(); // finish the survey
        // The history screen is built directly, and its first row is the survey just finished.
        SurveyHistoryActivity history = Robolectric.buildActivity(SurveyHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.survey_recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        SurveyDetailActivityBaidu detail = (SurveyDetailActivityBaidu) Robolectric.buildActivity(SurveyDetailActivityBaidu.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog tapped = tap(detail.mMapView, bd09(LAT, LNG), 14);
        assertEquals("12 - PCMx_1", pointShown(tapped));
        assertPositionConvertedOnce(LAT, LNG, tapped);

        // a single series plots its entry's own field: "Current loss", then "E-line current density"
        PCMDataPoint point = Realm.getDefaultInstance().where(PCMDataPoint.class).findFirst();
        LineChart chart = detail.findViewById(R.id.line_chart);
        // After entries 0, 1 and 2 are toggled, the first series' first entry must equal the
        // point's current loss exactly (delta 0).
        choose(detail, 0, 1, 2);
        assertEquals(point.getCurrentLoss(), chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
        // After entries 2 and 4 are toggled, the single series plots the point's F3dB value.
        choose(detail, 2, 4);
        assertEquals(point.getF3dB(), chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
    }

    // Opens the chart chooser, ticks or unticks each entry given, and confirms; the Google screens' tests use it too
    static void choose(Activity activity, int... entries) {
        activity.findViewById(R.id.chart_settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
        for (int entry : entries) {
            // Off-screen rows have no view holder, so each entry is scrolled into view and laid
            // out before it is clicked.
            chooser.getRecyclerView().scrollToPosition(entry);
            shadowOf(Looper.getMainLooper()).idle();
            chooser.getRecyclerView().findViewHolderForAdapterPosition(entry).itemView.performClick();
        }
        // Confirms the selection with the positive button.
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void mapProviderSettingSwitchesRootScreen() {
        RootActivityBaidu baidu = startApp();
        // The preference commit alone, with no looper idle, must finish the Baidu root and start
        // the Google one.
        PCMManagerApp.getApplicationSharedPreferences().edit().putString("map_provider", "google").commit();
        assertTrue(baidu.isFinishing());
        RootActivity google = (RootActivity) Robolectric.buildActivity(RootActivity.class,
                shadowOf(baidu).getNextStartedActivity()).setup().get();
        // Switching back finishes the Google root and starts the Baidu root.
        PCMManagerApp.getApplicationSharedPreferences().edit().putString("map_provider", "baidu").commit();
        assertTrue(google.isFinishing());
        assertEquals(RootActivityBaidu.class.getName(), shadowOf(google).getNextStartedActivity().getComponent().getClassName());
    }

    // Finishes a survey of one China point and opens its detail screen from the survey history
    private static ActivityController<SurveyDetailActivityBaidu> openDetail() {
        receive(12, LAT, LNG, 1);
        // Pressing start survey while a survey is active finishes it, so the survey appears in the
        // history.
        startApp().findViewById(R.id.start_survey_button).performClick();
        SurveyHistoryActivity history = Robolectric.buildActivity(SurveyHistoryActivity.class).setup().get();
        ((RecyclerView) history.findViewById(R.id.survey_recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ActivityController<SurveyDetailActivityBaidu> detail = Robolectric.buildActivity(SurveyDetailActivityBaidu.class,
                shadowOf(history).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the controller rather than the activity, so tests can drive pause, resume and
        // destroy.
        return detail;
    }

    @Test
    public void detailChartSurvivesAResumeWithEveryEntryUnticked() {
        ActivityController<SurveyDetailActivityBaidu> detail = openDetail();
        choose(detail.get(), 0, 1); // the chooser stays open with nothing ticked
        detail.pause().resume();
        // After a pause and resume the chart still holds 2 series, so unticking every entry did
        // not empty it.
        assertEquals(2, ((LineChart) detail.get().findViewById(R.id.line_chart)).getData().getDataSetCount());
    }

    @Test
    public void detailSharesWhenThePermissionRequestIsInterrupted() {
        HistoryScreensTest.forgetSharedFileRoots();
        SurveyDetailActivityBaidu detail = openDetail().get();
        detail.onRequestPermissionsResult(1, new String[0], new int[0]); // interrupted: empty arrays
        // The share chooser is still started after the interrupted request.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(detail).getNextStartedActivity().getAction());
    }

    @Test
    public void startSurveyRefusesAnOffsetWithoutDigits() {
        BluetoothDevice pcm = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(pcm).setName("PCMx_1");
        // A bonded device named PCMx_1 gives the device picker a row to choose.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(pcm)));
        RootActivityBaidu root = startApp();
        root.findViewById(R.id.start_survey_button).performClick(); // finish the survey
        // The second press opens the device picker, and its first row leads to the new survey
        // form.
        root.findViewById(R.id.start_survey_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) form.getCustomView().findViewById(R.id.survey_name_edit_text)).setText("Main street");
        ((TextView) form.getCustomView().findViewById(R.id.depth_offset_edit_text)).setText(".");
        // An offset of "." has no digit, so OK must leave the form open and store no survey named
        // "Main street".
        form.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(form.isShowing());
        assertNull(Realm.getDefaultInstance().where(SurveyLog.class).equalTo("customName", "Main street").findFirst());
    }

    // A GPS fix for the phone
    static void walkTo(double lat, double lng) {
        // Lets two seconds of main-looper time pass before the fix is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        // The fix carries 5 m accuracy and is stamped with the current elapsed realtime.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling delivers the fix to the location listeners and lets the screen update its
        // distance text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The walk screens measure on the map: from the fix in BD09 to the point in BD09, rounded up
    private static String metresTo(Activity walk, double lat, double lng) {
        LatLng user = bd09(lat, lng);
        // The user end is converted from its double values, while the point end uses LAT and LNG
        // narrowed to float.
        LatLng point = bd09((float) LAT, (float) LNG);
        float[] metres = new float[1];
        Location.distanceBetween(user.latitude, user.longitude, point.latitude, point.longitude, metres);
        // Rounds up to whole metres: 110.3 m shows as 111 followed by the metres string.
        return (int) Math.ceil(metres[0]) + walk.getString(R.string.metres);
    }

    private static ActivityController<WalkBackActivityBaidu> walkBack() {
        receive(12, LAT, LNG, 1);
        // Returns the screen not yet set up, with the first point's id as the datapointId extra,
        // so each test picks the lifecycle steps.
        return Robolectric.buildActivity(WalkBackActivityBaidu.class, new Intent(RuntimeEnvironment.getApplication(), WalkBackActivityBaidu.class)
                .putExtra("datapointId", Realm.getDefaultInstance().where(PCMDataPoint.class).findFirst().getId()));
    }

    @Test
    public void walkBackClosesWithoutLocationPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With location denied, setup then destroy must complete without an exception; nothing
        // else is asserted.
        walkBack().setup().destroy();
    }

    @Test
    public void walkBackReleasesLocationUpdatesWhenClosed() {
        walkBack().setup().destroy();
        // Once the screen is destroyed, no location listener may remain registered.
        assertTrue(shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .getRequestLocationUpdateListeners().isEmpty());
    }

    // The location SDK's "no position" values come first; the client is asked again and the next fix shows
    @Test
    public void walkBackTakesTheFixAfterAnInvalidFirstOne() {
        WalkBackActivityBaidu walk = walkBack().setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Double.MIN_VALUE for both coordinates makes the invalid first fix. Both fixes are sent
        // before the looper idles, and the text must show the distance to the second one.
        for (double lat : new double[]{Double.MIN_VALUE, LAT + 0.001}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lat == Double.MIN_VALUE ? Double.MIN_VALUE : LNG);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(metresTo(walk, LAT + 0.001, LNG), ((TextView) walk.findViewById(R.id.approx_distance_text_view)).getText().toString());
    }

    // Connect failed before any external marker; then a fix 111 m north: its distance in the user's feet, and
    // its marker again after a disable and enable
    @Test
    public void walkBackExternalGpsMarkerAndDistance() {
        // Imperial units make the screen show the distance in feet.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("unit_list", "imperial").commit();
        WalkBackActivityBaidu walk = walkBack().setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // connectFailed is sent before any external marker exists.
        externalLayout("connectFailed");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), ExternalGPSIntentService.class);
        // Lists ExternalGPSIntentService among the activity manager's running services.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // A GGA sentence for a fix 0.001 degrees north of the point, parsed as coming from
        // "GPS-Receiver", is stored as an ExternalGPSDatapoint.
        ExternalGPSParser.parseExternalGPSString("GPS-Receiver", NmeaGpsReceiver.gga(LAT + 0.001, LNG, new Date()));
        externalLayout("enableActiveUI");
        ExternalGPSDatapoint stored = Realm.getDefaultInstance().where(ExternalGPSDatapoint.class).findFirst();
        // The expected distance runs from the stored fix, converted, to the point at float
        // precision, converted.
        LatLng fix = bd09(stored.getLatitude(), stored.getLongitude());
        LatLng point = bd09((float) LAT, (float) LNG);
        float[] metres = new float[1];
        Location.distanceBetween(fix.latitude, fix.longitude, point.latitude, point.longitude, metres);
        // Metres are multiplied by 3.28084 and rounded up: 111.3 m gives 365.16 ft, shown as 366
        // followed by the feet string.
        assertEquals((int) Math.ceil(metres[0] * 3.28084) + walk.getString(R.string.feet),
                ((TextView) walk.findViewById(R.id.approx_external_distance_text_view)).getText().toString());

        externalLayout("disableActiveUI");
        // Disabling and then enabling the external view must bring its marker back, which the tap
        // at the fix checks.
        externalLayout("enableActiveUI");
        MapView map = walk.findViewById(R.id.bmapView);
        Marker[] hit = new Marker[1];
        map.getMap().setOnMarkerClickListener(marker -> (hit[0] = marker) != null);
        tap(map, fix, 18);
        assertNotNull(hit[0]);
    }

    private static void externalLayout(String extra) {
        // The extra's key names the layout action and its value the receiver; idling runs the
        // screen's receiver before the test continues.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ExternalGPSLayout").putExtra(extra, "GPS-Receiver"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
