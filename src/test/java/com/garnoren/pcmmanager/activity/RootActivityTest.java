/*
 * Exercises the main screen end to end. StartupActivity's routing supplies the intent, and survey
 * dialogs are driven through MaterialDialog buttons and list rows. Instrument data arrives through
 * receive(), which frames records as checksummed sentences, hands them to a CommandSM and then
 * reports the transfer done. Each test begins from a deleted default Realm and reads results back
 * from the store, the survey list and the line chart. The main looper is idled after most actions
 * so posted dialog and UI work runs before assertions. tap() is shared with the history screens'
 * tests.
 */
package com.garnoren.pcmmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.service.CommandSM;
import com.garnoren.pcmmanager.service.ProgressNotifier;
import com.garnoren.pcmmanager.util.PCMManagerApp;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {
    /**
     * Used both as the bonded instrument's Bluetooth name and as the CommandSM serial, so the
     * survey made in the dialog and the received records belong to the same instrument.
     */
    private static final String SERIAL = "PCMx_1234";

    @Before
    public void emptyStore() {
        PCMManagerApp.getInstance().initRealm(null);
        // Deletes the file of the default configuration so surveys and points from earlier tests
        // are gone.
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
    }

    @Test
    public void startedSurveyShowsItsPointsInListAndChart() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice pcm = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice gps = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(pcm).setName(SERIAL);
        shadowOf(gps).setName("NMEA GPS");
        // Two devices are bonded, yet the device dialog below lists only the instrument's serial.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(pcm, gps)));
        // An inactive survey with the same serial, present so that its name can be tried again in
        // the form.
        SurveyLog old = new SurveyLog(SERIAL, "Old street", 0);
        old.setActive(false);
        Realm.getDefaultInstance().copyToRealmOrUpdate(old);
        RootActivity root = start();

        root.findViewById(R.id.start_survey_button).performClick();
        MaterialDialog devices = latestDialog();
        assertEquals(Arrays.asList(SERIAL), devices.getItems());
        clickItem(devices, 0);
        MaterialDialog form = latestDialog();
        TextView name = form.getCustomView().findViewById(R.id.survey_name_edit_text);
        TextView offset = form.getCustomView().findViewById(R.id.depth_offset_edit_text);
        name.setText("Main street");
        // The offset field is still empty here, and the form stays open.
        form.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(form.isShowing());
        // Now the name is the one the stored inactive survey holds, and the form is refused again
        // even with an offset.
        name.setText("Old street");
        offset.setText("0.5");
        form.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(form.isShowing());
        // A free name, with the 0.5 offset kept, passes: the dialog closes and the new survey is
        // the active one.
        name.setText("Main street");
        form.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isShowing());
        SurveyLog survey = Realm.getDefaultInstance().where(SurveyLog.class).equalTo("isActive", true).findFirst();
        assertEquals("Main street", survey.getCustomName());

        // Record 13 has latitude 0.0 and fix flag 0; the other two are 0.001 degrees of latitude
        // apart.
        receive(record(12, "51.507351", "1"),
                record(13, "0.0", "0"),
                record(14, "51.508351", "1"));

        // All three records are listed and the first data set holds three entries. The x range
        // still runs only from 0 to about 111.2, which is the distance 0.001 degrees of latitude
        // covers, so the unfixed record does not stretch it.
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.survey_recycler_view)).getAdapter().getItemCount());
        LineData chart = ((LineChart) root.findViewById(R.id.line_chart)).getData();
        assertEquals(2, chart.getDataSetCount());
        assertEquals(3, chart.getDataSetByIndex(0).getEntryCount());
        assertEquals(0f, chart.getXMin(), 0f);
        assertEquals(111.2f, chart.getXMax(), 0.5f);

        ((ViewGroup) root.findViewById(R.id.toggle_button_view)).getChildAt(1).performClick();
        // Toggle child 1 flips the survey view to its chart page.
        shadowOf(Looper.getMainLooper()).idle();
        View lineChart = root.findViewById(R.id.line_chart);
        assertEquals(1, ((ViewFlipper) root.findViewById(R.id.survey_view_switcher)).getDisplayedChild());
        // A tap at the right edge and half height lands on the largest x, which is record 14, and
        // opens that point's dialog.
        tap(lineChart, lineChart.getWidth() - 1, lineChart.getHeight() / 2f);
        MaterialDialog pointDialog = latestDialog();
        assertEquals("14 - " + SERIAL, ((TextView) pointDialog.getCustomView().findViewById(R.id.log_id_text_view)).getText().toString());
    }

    @Test
    public void finishingMakesTheSurveyInactiveAndDeletesAnEmptyOne() {
        // One survey with one received point; the start button now ends the survey instead of
        // starting one.
        RootActivity root = startWithSurvey("Main street");
        receive(record(12, "51.507351", "1"));
        root.findViewById(R.id.start_survey_button).performClick();
        SurveyLog survey = Realm.getDefaultInstance().where(SurveyLog.class).findFirst();
        // Ending keeps the survey, gives it an end date and switches the content back to its first
        // child.
        assertFalse(survey.isActive());
        assertNotNull(survey.getEndDate());
        assertEquals(0, ((ViewSwitcher) root.findViewById(R.id.content_view_switcher)).getDisplayedChild());

        // A second survey that never got a point is deleted when ended instead of being kept as
        // inactive.
        startWithSurvey("Empty street").findViewById(R.id.start_survey_button).performClick();
        assertNull(Realm.getDefaultInstance().where(SurveyLog.class).equalTo("customName", "Empty street").findFirst());
    }

    @Test
    public void commentTypedInTheDialogIsStored() throws InterruptedException {
        RootActivity root = start();
        // No survey is stored first, yet the received record still gives a point for the dialog to
        // show.
        receive(record(12, "51.507351", "1"));
        root.findViewById(R.id.latest_datapoint_info_button).performClick();
        MaterialDialog dialog = latestDialog();
        assertEquals("12 - " + SERIAL, ((TextView) dialog.getCustomView().findViewById(R.id.log_id_text_view)).getText().toString());
        ((TextView) dialog.getCustomView().findViewById(R.id.comments_edit_text)).setText("Valve");
        PCMDataPoint point = Realm.getDefaultInstance().where(PCMDataPoint.class).findFirst();
        // The typed comment is not readable at once, so the point is polled up to 50 times at 100
        // ms, about 5 s, before asserting.
        for (int i = 0; i < 50 && point.getUserComment() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("Valve", point.getUserComment());
    }

    @Test
    public void seriesChooserRefusesThreePicks() {
        RootActivity root = startWithSurvey("Main street");
        // Two points give the chart data that the chooser's series apply to.
        receive(record(12, "51.507351", "1"),
                record(14, "51.508351", "1"));
        root.findViewById(R.id.chart_settings_button).performClick();
        MaterialDialog chooser = latestDialog();
        // Picking item 3 adds a selection the chooser refuses: the positive button leaves it open
        // and turns the content text to the uploadFailed colour.
        clickItem(chooser, 3);
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(chooser.isShowing());
        assertEquals(root.getColor(R.color.uploadFailed), chooser.getContentView().getCurrentTextColor());

        // Clicking item 0 toggles it, the new set of picks is accepted, and the chart shows
        // Current and Depth over the same distance range as before.
        clickItem(chooser, 0);
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(chooser.isShowing());
        LineData chart = ((LineChart) root.findViewById(R.id.line_chart)).getData();
        assertEquals("Current", chart.getDataSetByIndex(0).getLabel());
        assertEquals("Depth", chart.getDataSetByIndex(1).getLabel());
        assertEquals(111.2f, chart.getXMax(), 0.5f);
    }

    @Test
    public void depthOffsetWithoutDigitsIsRefused() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice pcm = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(pcm).setName(SERIAL);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(pcm)));
        RootActivity root = start();
        // Only one device is bonded, so item 0 is the instrument.
        root.findViewById(R.id.start_survey_button).performClick();
        clickItem(latestDialog(), 0);
        MaterialDialog form = latestDialog();
        ((TextView) form.getCustomView().findViewById(R.id.survey_name_edit_text)).setText("Main street");
        ((TextView) form.getCustomView().findViewById(R.id.depth_offset_edit_text)).setText(".");
        // A lone dot has no digits, so the form is refused and no survey is written.
        form.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(form.isShowing());
        assertNull(Realm.getDefaultInstance().where(SurveyLog.class).findFirst());
    }

    @Test
    public void rightAxisLabelKeepsItsWidthWhenDrawn() {
        RootActivity root = startWithSurvey("Main street");
        receive(record(12, "51.507351", "1"));
        ((ViewGroup) root.findViewById(R.id.toggle_button_view)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View label = root.findViewById(R.id.right_axis_text_view);
        // After switching to the chart, the label sits below the top, and it still has a width
        // after being drawn into a small bitmap.
        assertTrue(label.getTop() > 50);
        label.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(label.getWidth() > 0);
    }

    @Test
    public void closedMainScreenNoLongerFollowsTheMapProvider() {
        ActivityController<RootActivity> closed = Robolectric.buildActivity(RootActivity.class).setup();
        // The screen goes through its full close before the preference changes.
        closed.pause().stop().destroy();
        // StartupActivityTest shows that baidu routes to a different main screen; a closed screen
        // must start nothing when the preference changes.
        PCMManagerApp.getApplicationSharedPreferences().edit().putString("map_provider", "baidu").commit();
        assertNull(shadowOf(closed.get()).getNextStartedActivity());
    }

    private static RootActivity startWithSurvey(String name) {
        // The survey exists before the screen starts, so the screen opens with it already in the
        // store.
        Realm.getDefaultInstance().copyToRealmOrUpdate(new SurveyLog(SERIAL, name, 0));
        return start();
    }

    private static RootActivity start() {
        // StartupActivity finishes and starts the next screen, and its captured intent builds
        // RootActivity as a real launch would.
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        return Robolectric.buildActivity(RootActivity.class, next).setup().get();
    }

    private static MaterialDialog latestDialog() {
        // Idling first lets a dialog that was posted, not shown at once, appear before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickItem(MaterialDialog dialog, int position) {
        // The row must be laid out, since findViewHolderForAdapterPosition returns null for a
        // position with no bound view.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A touch down and up at (x, y) on the view; the history screens' tests use it too
    static void tap(View view, float x, float y) {
        // Down and up share one timestamp and meta state 0, so the pair reads as a tap without
        // movement. Idling afterwards runs whatever the tap posted.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String record(int index, String latitude, String fix) {
        // The index appears three times: as a plain field, after L, and inside the 930…00 field.
        // Latitude and fix are the only other fields that vary, and the body has no leading $ or
        // checksum.
        return "PCMx,1,1.0.3," + index + ",PCM,4,L" + index + ",1,1.35,125.4,0.0125,0.00,0,0,0,45.0,0.2500,0,17,3,2019,930"
                + index + ".00,0,1," + latitude + ",-0.127758," + fix + ",9,0.9,35.2";
    }

    /** Hands the records to the app as the transfer service does, then reports the transfer done. */
    private static void receive(String... bodies) {
        // A new state machine for each call; only its serial is set before use.
        CommandSM sm = new CommandSM(RuntimeEnvironment.getApplication());
        sm.setPcmSerial(SERIAL);
        ProgressNotifier notifier = ProgressNotifier.create(RuntimeEnvironment.getApplication());
        for (String body : bodies) {
            // XOR of every body character. For example, body "AB" gives 0x41 ^ 0x42 = 0x03 and the
            // frame "$AB*03"; %02X always writes two upper-case hex digits.
            int sum = 0;
            for (char c : body.toCharArray()) {
                sum ^= c;
            }
            sm.handleResponse("$" + body + String.format("*%02X", sum), notifier, 1);
        }
        // The surveys the records touched are reported as done, then the looper is idled so
        // screens get the news before the caller asserts.
        notifier.notifyCompleted(sm.getAffectedSurveys());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
