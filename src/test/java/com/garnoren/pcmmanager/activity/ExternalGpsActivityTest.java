/*
 * Drives the external GPS screen end to end under Robolectric. Each test pairs a receiver through
 * the main screen's drawer and the pairing dialog, then runs the background service that the
 * screen starts, and checks what the screen shows and what Realm stores. connect() does the
 * pairing and keeps the built service in a shared field, so stopService() can broadcast "stop",
 * drain the main looper and destroy the service after each test. The service's data arrives
 * asynchronously, so assertions go through await and awaitFix. These poll a condition while idling
 * the main looper, until a wall-clock deadline.
 */
package com.garnoren.pcmmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.model.ExternalGPSDatapoint;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.service.CommandSM;
import com.garnoren.pcmmanager.service.ExternalGPSIntentService;
import com.garnoren.pcmmanager.service.ProgressNotifier;
import com.garnoren.pcmmanager.util.PCMManagerApp;
import com.google.android.material.navigation.NavigationView;

import devices.PcmxInstrument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import devices.NmeaGpsReceiver;
import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class ExternalGpsActivityTest {
    /**
     * The name every receiver in these tests advertises. connect() expects the pairing dialog to
     * list exactly this one name, and the screen and the stored records echo it back.
     */
    private static final String NAME = "GPS-Receiver";
    /**
     * The Robolectric application, used to send the stop broadcast, to read which service was
     * started and to reach the system services whose shadows the tests set up.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by connect(). The null check in stopService() relies on it staying null when no
     * service was built.
     */
    private ServiceController<ExternalGPSIntentService> service;

    /**
     * Runs before every test, so fixes and records stored by an earlier test cannot satisfy
     * awaitFix or the findFirst lookups below.
     */
    @Before
    public void emptyStore() {
        PCMManagerApp.getInstance().initRealm(null);
        Realm.deleteRealm(null);
    }

    @After
    public void stopService() {
        // The order matters: the "stop" broadcast goes out first and the looper is idled so that
        // whatever listens for it runs, and only then is the service controller destroyed.
        if (service != null) {
            app.sendBroadcast(new Intent("stop"));
            shadowOf(Looper.getMainLooper()).idle();
            service.destroy();
        }
    }

    @Test
    public void connectShowsSentenceReopensConnectedAndDisconnects() throws Exception {
        // This bonded device has an instrument-style name, yet the dialog in connect() lists only
        // NAME, so the device is not offered as a receiver.
        BluetoothDevice pcmx = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        shadowOf(pcmx).setName("PCMx_1234");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singleton(pcmx)));
        NmeaGpsReceiver receiver = new NmeaGpsReceiver(NAME, "00:11:22:33:44:02");
        receiver.moveTo(51.507351, -0.127758);

        ExternalGpsActivity screen = connect();
        // 51.507351° is 51° plus 0.507351 × 60 = 30.4411 minutes, giving 5130.4411,N. The
        // longitude -0.127758° gives 0.127758 × 60 = 7.6655 minutes, written 00007.6655,W, with
        // the sign carried by the hemisphere letter. In a GGA sentence the next two fields are the
        // fix quality and the satellite count.
        await(() -> latest(screen).contains(",5130.4411,N,00007.6655,W,1,09,"));
        // Child 1 of the switcher is the connected view and child 0 is the pairing view; the
        // disconnect and silence checks return to child 0.
        assertEquals(1, switcher(screen).getDisplayedChild());
        assertEquals(NAME, ((TextView) screen.findViewById(R.id.device_name_text_view)).getText().toString());

        // A second instance of the screen, built while the service is listed as running, must open
        // straight into the connected view.
        ExternalGpsActivity reopened = Robolectric.buildActivity(ExternalGpsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, switcher(reopened).getDisplayedChild());

        // Disconnecting from the first instance must bring that screen back to the pairing view.
        screen.findViewById(R.id.disconnect_egps_button).performClick();
        await(() -> switcher(screen).getDisplayedChild() == 0);
    }

    @Test
    public void easternAndWesternFixesAreStoredWithTheirSigns() throws Exception {
        // The first fix is south and east and the second is north and west. awaitFix matches on
        // the absolute latitude, so it finds each fix whatever sign was stored, and the asserts
        // then check the signs themselves.
        NmeaGpsReceiver receiver = new NmeaGpsReceiver(NAME, "00:11:22:33:44:02");
        connect();
        receiver.moveTo(-33.8688, 151.2093);
        ExternalGPSDatapoint east = awaitFix(33.8688);
        receiver.moveTo(40.7128, -74.0060);
        ExternalGPSDatapoint west = awaitFix(40.7128);
        assertEquals(-33.8688, east.getLatitude(), 1e-4);
        assertEquals(151.2093, east.getLongitude(), 1e-4);
        assertEquals(40.7128, west.getLatitude(), 1e-4);
        assertEquals(-74.0060, west.getLongitude(), 1e-4);
    }

    @Test
    public void fiveSecondsOfSilenceAlertsAndReturnsToPairing() throws Exception {
        // Gives the raw "turn" sound a 60000 ms duration and no preparation delay, so the shadow
        // player can prepare and play it. The create listener collects every player made, so the
        // alert can be checked at the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.turn),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        NmeaGpsReceiver receiver = new NmeaGpsReceiver(NAME, "00:11:22:33:44:02");
        receiver.moveTo(51.507351, -0.127758);
        ExternalGpsActivity screen = connect();
        await(() -> latest(screen).startsWith("$GPGGA"));

        receiver.fallSilent();
        // The watchdog runs every second on the main looper and measures the silence by the wall clock.
        long deadline = System.currentTimeMillis() + 10000;
        // Each pass sleeps 200 ms of real time and advances the looper clock by one second. This
        // lets both the wall-clock silence build up and the watchdog run. After 10 s of real time
        // the test fails as still connected.
        while (switcher(screen).getDisplayedChild() != 0) {
            assertTrue("still connected", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The silence alert must vibrate for 1500 ms and leave the first media player created
        // playing.
        assertEquals(1500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void recordReceivedWhileConnectedCarriesTheFix() throws Exception {
        NmeaGpsReceiver receiver = new NmeaGpsReceiver(NAME, "00:11:22:33:44:02");
        receiver.moveTo(-33.8688, 151.2093);
        connect();
        awaitFix(33.8688);

        // A record without the instrument's own fix (GF 0), logged years before the fix: it takes none
        CommandSM commandSM = new CommandSM(app);
        commandSM.setPcmSerial("PCMx_1234");
        commandSM.handleResponse("$PCMx,1,1.0.3,13,LOC,33,L13,0,-1,98.7,0.0000,0.00,0,0,1,370.0,0.0800,0,17,3,2019,"
                + "93120.50,0,0,0.0,0.0,0,0,99.9,0.0*18", ProgressNotifier.create(app), 1);
        // findFirst can only find the record just handled, because the store was emptied before
        // the test.
        assertEquals(0, Realm.getDefaultInstance().where(PCMDataPoint.class).findFirst().getExternalFixQuality());
        // One logged now takes the receiver's fix
        commandSM.handleResponse(new PcmxInstrument("PCMx_1234").record(14, 1.2f, 0.25f, 0, 0,
                System.currentTimeMillis()), ProgressNotifier.create(app), 1);
        // Looked up by logId because the earlier L13 record is also stored.
        PCMDataPoint point = Realm.getDefaultInstance().where(PCMDataPoint.class).equalTo("logId", "L14").findFirst();
        assertEquals(1, point.getExternalFixQuality());
        assertEquals(-33.8688, point.getExternalLatitude(), 1e-4);
        assertEquals(151.2093, point.getExternalLongitude(), 1e-4);
        assertEquals(NAME, point.getExternalGPSName());
    }

    @Test
    public void bondedDeviceWithoutANameIsNotOffered() throws Exception {
        // A bonded device that has an address but no name.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                ShadowBluetoothDevice.newInstance("00:11:22:33:44:03"))));
        new NmeaGpsReceiver(NAME, "00:11:22:33:44:02").moveTo(-33.8688, 151.2093);
        connect(); // offers the named receiver alone, and the service connects to it
        awaitFix(33.8688);
    }

    // Opens the screen from the main screen's drawer, picks the receiver and runs the service it starts.
    private ExternalGpsActivity connect() {
        // A fresh RootActivity is built on each call. Its drawer item starts the external GPS
        // screen, and the intent it records is used to build that screen.
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ((NavigationView) root.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_external_gps, 0);
        ExternalGpsActivity screen = Robolectric.buildActivity(ExternalGpsActivity.class,
                shadowOf(root).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.begin_pairing_button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(NAME), dialog.getItems());
        // Idling lets pending layout run, so the dialog's list has a view holder at position 0
        // before that row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();

        // Robolectric only records that a service was started, so the test builds the service
        // itself from that intent. It first lists the service as running in the shadow
        // ActivityManager, so code that asks for running services finds it. startCommand(0, 1)
        // passes no flags and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        service = Robolectric.buildService(ExternalGPSIntentService.class, started).create().startCommand(0, 1);
        return screen;
    }

    private static ViewSwitcher switcher(ExternalGpsActivity screen) {
        return screen.findViewById(R.id.external_gps_view_switcher);
    }

    /**
     * The last sentence the screen shows, which await polls for the expected GGA text.
     */
    private static String latest(ExternalGpsActivity screen) {
        return ((TextView) screen.findViewById(R.id.latest_data_text_view)).getText().toString();
    }

    // The stored fix whose latitude is this far from the equator, either side.
    private static ExternalGPSDatapoint awaitFix(double absoluteLatitude) throws InterruptedException {
        // A one-element array lets the lambda hand its match out. The loop keeps the last match,
        // and taking Math.abs on both sides lets a stored -33.8688 match 33.8688 within 1e-4.
        ExternalGPSDatapoint[] found = new ExternalGPSDatapoint[1];
        await(() -> {
            // The query runs again on every poll, so fixes stored since the last poll are seen.
            for (ExternalGPSDatapoint fix : Realm.getDefaultInstance().where(ExternalGPSDatapoint.class).findAll()) {
                if (Math.abs(Math.abs(fix.getLatitude()) - absoluteLatitude) < 1e-4) {
                    found[0] = fix;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Checks once after an idle, then every 20 ms of real sleep, idling the main looper each time
     * so posted work is applied. Fails with "timed out" once 5000 ms of wall clock have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
