/*
 * Runs ClassicHandlerService end to end under Robolectric. Each test starts the service and
 * reaches its accepting server socket through reflection. A PcmxInstrument then sends records over
 * that socket. The test waits for the completed status the service broadcasts locally, then checks
 * what was stored in Realm. The completion receiver is registered in setUp and removed in
 * tearDown, and it only sets the shared completed flag. awaitCompleted polls that flag while
 * idling the main looper so that queued main-thread work runs. Realm is wiped before every test,
 * so all counts start from an empty store.
 */
package com.garnoren.pcmmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.activity.RootActivity;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.util.PCMManagerApp;

import devices.PcmxInstrument;
import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClassicHandlerServiceTest {
    /**
     * Each test stamps its records at offsets in milliseconds from this instant; for example, T0 +
     * 30000 is 30 s later.
     */
    private static final long T0 = 1552815015000L; // 2019-03-17 09:30:15 UTC

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver only ORs into this flag, so once set it stays set; a test that waits twice must
     * clear it between the waits.
     */
    private boolean completed;
    private final BroadcastReceiver completion = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra reads as -1; any status other than completed leaves the flag
            // as it was.
            completed |= intent.getIntExtra(ProgressNotifier.INTENT_BLUETOOTH_EXTRA_STATUS, -1)
                    == ProgressNotifier.INTENT_BLUETOOTH_STATUS_COMPLETED;
        }
    };

    @Before
    public void setUp() {
        // Realm is initialised and then its store deleted, so no surveys or points carry over
        // between tests.
        PCMManagerApp.getInstance().initRealm(null);
        Realm.deleteRealm(null);
        // The service reports its progress through ProgressNotifier's Bluetooth intent on the
        // local broadcast manager, and only that intent is received here.
        LocalBroadcastManager.getInstance(app).registerReceiver(completion, new IntentFilter(ProgressNotifier.INTENT_BLUETOOTH));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(completion);
    }

    @Test
    public void transferFillsTheActiveSurveyAndSkipsABadChecksum() throws Exception {
        // With notifications turned on, the test expects a 500 ms vibration when the transfer
        // completes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notify", true).commit();
        Realm realm = Realm.getDefaultInstance();
        // The survey carries the same device name as the instrument below, and the test expects
        // that instrument's records to join this survey.
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(new SurveyLog("PCMx_0001", "Main St", 0.5)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth enabled, setting up RootActivity is expected to start the service, so the
        // service is built from the intent Robolectric recorded for that start.
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class).setup();
        ClassicHandlerService service = Robolectric.buildService(ClassicHandlerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // The started service must run in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        PcmxInstrument instrument = new PcmxInstrument("PCMx_0001");
        // Record 2 is altered after its checksum was computed, so the service must drop it and
        // keep records 1, 3 and 4.
        instrument.send(serverSocket(service),
                instrument.record(1, 1.20f, 0.25f, 51.500, -0.1, T0),
                // changed on the way: the checksum no longer matches
                instrument.record(2, 9.00f, 0.25f, 51.600, -0.1, T0 + 30000).replace(",PCM,", ",PCN,"),
                instrument.record(3, 1.35f, 0.24f, 51.501, -0.1, T0 + 60000),
                instrument.record(4, 1.50f, 0.23f, 51.503, -0.1, T0 + 120000));
        awaitCompleted();

        List<PCMDataPoint> points = realm.where(SurveyLog.class).findFirst().getSurveyDataPoints();
        // Three points, because the corrupt record 2 is gone.
        assertEquals(3, points.size());
        // Index 1 holds record 3, so the stored points follow arrival order and the dropped record
        // leaves no gap.
        assertEquals(1.35f, points.get(1).getF1(), 1e-6);
        assertEquals(0.24, points.get(1).getF8(), 1e-6);
        assertEquals("Main St", points.get(2).getSurveyName());
        // The first point of a survey starts at distance zero.
        assertEquals(0, points.get(0).getSurveyLogDistance(), 1e-3);
        // Record 3 lies 0.001 degrees of latitude north of record 1, about 111.2 m. Record 4 adds
        // 0.002 degrees, about 222.4 m more, giving roughly 333.7 m from the start.
        assertEquals(111.2, points.get(1).getSurveyLogDistance(), 0.5);
        assertEquals(333.7, points.get(2).getSurveyLogDistance(), 0.5);
        // F8 went through its setter (dB), so the current loss per metre follows
        assertEquals(20 * Math.log10(0.25 / 0.24) / 111.2, points.get(1).getCurrentLoss(), 1e-4);
        // The activity's survey list must show the three new points as well as Realm holding them.
        RecyclerView list = root.get().findViewById(R.id.survey_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog was shown during the transfer and must be dismissed once it completes.
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        root.destroy();
    }

    @Test
    public void recordWithNoActiveSurveyIsStoredAlone() throws Exception {
        // The system restarted the sticky service in a new process: nothing has initialised Realm.
        Realm.setDefaultConfiguration(null);
        // The service itself must set up Realm before it can store the record.
        ClassicHandlerService service = Robolectric.buildService(ClassicHandlerService.class).create()
                .startCommand(0, 1).get();
        PcmxInstrument instrument = new PcmxInstrument("PCMx_0002");
        instrument.send(serverSocket(service), instrument.record(7, 2.10f, 0.1f, 51.5, -0.1, T0));
        awaitCompleted();

        List<PCMDataPoint> points = Realm.getDefaultInstance().where(PCMDataPoint.class).findAll();
        assertEquals(1, points.size());
        assertEquals("PCMx_0002", points.get(0).getDeviceName());
        assertEquals(2.10f, points.get(0).getF1(), 1e-6);
        // A point stored with no active survey keeps a null survey id and a distance of -1, and no
        // SurveyLog is created for it.
        assertNull(points.get(0).getSurveyId());
        assertEquals(-1, points.get(0).getSurveyLogDistance(), 0);
        assertEquals(0, Realm.getDefaultInstance().where(SurveyLog.class).findAll().size());
    }

    @Test
    public void serviceKeepsListeningForTheNextInstrumentAfterALinkEnds() throws Exception {
        ClassicHandlerService service = Robolectric.buildService(ClassicHandlerService.class).create()
                .startCommand(0, 1).get();
        PcmxInstrument first = new PcmxInstrument("PCMx_0003");
        first.send(serverSocket(service), first.record(1, 1.10f, 0.1f, 51.5, -0.1, T0));
        awaitCompleted();
        // Waits up to about 5 s for the service to go back to listening after the first link
        // closes, so the second instrument connects to an accept thread that is waiting again.
        for (int i = 0; i < 500 && service.getState() != ClassicHandlerService.STATE_LISTEN; i++) {
            Thread.sleep(10);
        }
        // Cleared so that the second awaitCompleted waits for the second transfer, not the first.
        completed = false;
        PcmxInstrument second = new PcmxInstrument("PCMx_0004");
        second.send(serverSocket(service), second.record(1, 1.20f, 0.1f, 51.5, -0.1, T0));
        awaitCompleted();
        // The service must not have stopped itself when the first link ended.
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Both instruments' records are stored.
        assertEquals(2, Realm.getDefaultInstance().where(PCMDataPoint.class).findAll().size());
    }

    @Test
    public void recordTimeWithoutFractionalSecondsIsStored() throws Exception {
        ClassicHandlerService service = Robolectric.buildService(ClassicHandlerService.class).create()
                .startCommand(0, 1).get();
        PcmxInstrument instrument = new PcmxInstrument("PCMx_0005");
        // The line holds the $ and *checksum; substring(1, indexOf('*')) strips both so that
        // PcmxInstrument.line can wrap the edited body.
        String line = instrument.record(5, 1.50f, 0.1f, 51.5, -0.1, T0);
        // RT "93015.00" sent as "93015", checksum computed again
        instrument.send(serverSocket(service),
                PcmxInstrument.line(line.substring(1, line.indexOf('*')).replace(",93015.00,", ",93015,")));
        awaitCompleted();
        // The shortened time must still give T0 to the millisecond.
        assertEquals(T0, Realm.getDefaultInstance().where(PCMDataPoint.class).findFirst().getTimestamp().getTime());
    }

    private static BluetoothServerSocket serverSocket(ClassicHandlerService service) {
        // The private accept thread's server socket is reached by field name, so renaming
        // mInsecureAcceptThread or mmServerSocket in the service breaks these tests.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mInsecureAcceptThread"), "mmServerSocket");
    }

    private void awaitCompleted() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so
        // broadcasts posted there get delivered, then fails if completion never came.
        for (int i = 0; i < 500 && !completed; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(completed);
    }
}
