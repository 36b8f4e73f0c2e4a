/*
 * Exercises the survey history, survey detail and log history screens against a Realm filled by
 * two helpers. point() builds a record by parsing a log-transfer line, and survey() stores the
 * records in a SurveyLog with distances computed as finishing a survey would. Screens are reached
 * as a user reaches them: StartupActivity's intent builds RootActivity, a drawer item fires, and
 * the intent that starts builds the screen under test. Tests then click, long-press, run toolbar
 * actions and tap charts, and check Realm, the started intents and the shared files. emptyStore()
 * resets Realm and the FileProvider cache before each test.
 */
package com.garnoren.pcmmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.util.PCMDataParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.navigation.NavigationView;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Survey history, survey detail and log history, each opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {
    /**
     * The serial given to every parsed point. When a survey's name is empty, its history row is
     * labelled with this serial instead, as the first test shows.
     */
    private static final String SERIAL = "PCMx_1234";
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms. Surveys are spaced one day apart so their newest-first
     * order is unambiguous.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * The base time for survey start dates and for log-history transfer stamps.
     */
    private static final long T0 = 1552800000000L;

    @Before
    public void emptyStore() {
        PCMManagerApp.getInstance().initRealm(null);
        Realm.deleteRealm(null);
        forgetSharedFileRoots();
    }

    /** FileProvider caches the roots of the first test's files folder; each test has its own. */
    static void forgetSharedFileRoots() {
        // sCache is a private static field, so it is reached by reflection. Swapping in an empty
        // map makes the next lookup build roots from the current test's files folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @Test
    public void historyListsFinishedSurveysNewestFirstAndOpensDetail() {
        // The running survey is left out of the list, so there are two rows. The newest finished
        // survey comes first; it has an empty name, so it is labelled with SERIAL. Counts are
        // pluralised, "2 records" against "1 record".
        survey("old", T0, false, point(1, "51.5", "-0.1"));
        SurveyLog newer = survey("", T0 + DAY, false, point(2, "51.5", "-0.1"), point(3, "51.5", "-0.1"));
        survey("running", T0 + 2 * DAY, true, point(4, "51.5", "-0.1"));

        Activity history = openFromDrawer(R.id.nav_surveys);
        RecyclerView list = history.findViewById(R.id.survey_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(SERIAL + " - 2 records", rowText(list, 0, R.id.pcm_serial_textview));
        assertEquals("old - 1 record", rowText(list, 1, R.id.pcm_serial_textview));

        // Clicking row 0 starts the detail screen with that survey's id in the "SurveyId" extra.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(SurveyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(newer.getLogId(), detail.getStringExtra("SurveyId"));
    }

    @Test
    public void sharingTwoSurveysSendsOneCsvEach() throws Exception {
        survey("a", T0, false, point(1, "51.5", "-0.1"));
        survey("b", T0 + DAY, false, point(2, "51.5", "-0.1"), point(3, "51.5", "-0.1"));
        Activity history = openFromDrawer(R.id.nav_surveys);
        // With write permission granted, long-pressing both rows selects them. The share action
        // then starts a chooser that wraps an ACTION_SEND_MULTIPLE intent with one stream per
        // survey.
        shadowOf(history.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = history.findViewById(R.id.survey_recycler_view);
        longPress(list, 0);
        longPress(list, 1);
        menuAction(history, R.id.action_share);

        Intent send = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The uris follow list order, newest first. Each CSV has a first line and then one line
        // per point, so the two-point survey has 3 lines and the one-point survey has 2. Points 2
        // and 3 show 122.5 and 123.5, from point()'s 12<index>.5 voltage.
        String[] newest = read(history, uris.get(0)).split("\n");
        String[] oldest = read(history, uris.get(1)).split("\n");
        assertEquals(3, newest.length);
        assertTrue(newest[1].startsWith("\"$PCMx\",1,1.0.3,2,PCM,4,L2,1,1.35,122.5,"));
        assertTrue(newest[2].startsWith("\"$PCMx\",1,1.0.3,3,PCM,4,L3,1,1.35,123.5,"));
        assertEquals(2, oldest.length);
        assertTrue(oldest[1].contains(",a,") && oldest[1].startsWith("\"$PCMx\",1,1.0.3,1,PCM,4,L1,"));
    }

    @Test
    public void deletingPointsInDetailRecomputesDistances() {
        // The middle point, at 51.501,-0.098, lies off the straight line from the first point to
        // the third. After it is deleted, the last remaining point must carry the direct distance
        // from 51.5,-0.1 to 51.502,-0.1, within 0.5 m, so the distances are recomputed rather than
        // kept.
        SurveyLog walk = survey("walk", T0, false, point(1, "51.500", "-0.100"),
                point(2, "51.501", "-0.098"), point(3, "51.502", "-0.100"));
        Activity detail = openDetail();
        ((ViewGroup) detail.findViewById(R.id.toggle_button_view)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Long-pressing position 1 selects the middle point, which the delete removes.
        longPress(detail.findViewById(R.id.datapoint_recycler_view), 1);
        menuAction(detail, R.id.action_delete);

        List<PCMDataPoint> left = Realm.getDefaultInstance().where(SurveyLog.class)
                .equalTo("id", walk.getLogId()).findFirst().getSurveyDataPoints();
        assertEquals(2, left.size());
        float[] metres = new float[1];
        Location.distanceBetween(51.5f, -0.1f, 51.502f, -0.1f, metres);
        assertEquals(metres[0], left.get(1).getSurveyLogDistance(), 0.5f);
        // The chart is rebuilt from the two points left.
        assertEquals(2, ((LineChart) detail.findViewById(R.id.line_chart)).getData().getDataSetByIndex(0).getEntryCount());
    }

    @Test
    public void chartChooserPlotsEachEntrysFieldAndATapOpensThePoint() {
        SurveyLog walk = survey("walk", T0, false, point(1, "51.500", "-0.100"), point(2, "51.501", "-0.100"));
        Activity detail = openDetail();
        ((ViewGroup) detail.findViewById(R.id.toggle_button_view)).getChildAt(1).performClick();
        // untick voltage and current, tick the array's third entry, "Current loss"
        BaiduScreensTest.choose(detail, 0, 1, 2);

        LineChart chart = detail.findViewById(R.id.line_chart);
        // Voltage and current start ticked. Unticking both and ticking entry 2 leaves exactly one
        // plotted set.
        assertEquals(1, chart.getData().getDataSetCount());
        assertEquals(detail.getString(R.string.chart_axis_currentloss), chart.getData().getDataSetByIndex(0).getLabel());

        // A tap at the chart's right edge, at mid height, must hit an entry and open the log
        // details dialog for that point.
        RootActivityTest.tap(chart, chart.getWidth() - 1, chart.getHeight() / 2);
        assertEquals(detail.getString(R.string.dialog_title_log_details),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // "E-line current density" alone plots the points' F3 dB
        BaiduScreensTest.choose(detail, 2, 4);
        // Entry 2 was ticked above, so choosing 2 and 4 leaves only entry 4. Each plotted Y must
        // equal the matching point's F3 dB exactly, in the order of the survey's points.
        for (int i = 0; i < 2; i++) {
            assertEquals(walk.getSurveyDataPoints().get(i).getF3dB(), chart.getData().getDataSetByIndex(0).getEntryForIndex(i).getY(), 0);
        }
    }

    @Test
    public void logHistoryDeletesOnlyTheSelectedPoints() {
        PCMDataPoint first = point(1, "51.500", "-0.100"), middle = point(2, "51.501", "-0.098"),
                last = point(3, "51.502", "-0.100"), alone = point(4, "51.5", "-0.1");
        // Each point's transfer stamp is T0 plus its index in seconds, so the lone point 4 is the
        // newest and heads the list. In newest-first order 4, 3, 2, 1, position 2 is point 2, the
        // middle point of the survey.
        for (PCMDataPoint p : new PCMDataPoint[]{first, middle, last, alone}) {
            p.setTransferstamp(new Date(T0 + p.getLogIndex() * 1000L));
        }
        SurveyLog walk = survey("walk", T0, false, first, middle, last);
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(alone));

        Activity history = openFromDrawer(R.id.nav_history);
        RecyclerView list = history.findViewById(R.id.log_recycler_view);
        assertEquals("4 - ", rowText(list, 0, R.id.datapoint_timestamp_textview).substring(0, 4));
        // A plain click opens a details dialog, while a long press starts the selection that the
        // delete acts on.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        longPress(list, 2);
        menuAction(history, R.id.action_delete);

        List<PCMDataPoint> points = Realm.getDefaultInstance().where(PCMDataPoint.class).findAll();
        assertEquals(3, points.size());
        assertFalse(points.stream().anyMatch(p -> p.getLogIndex() == 2));
        assertEquals(3, list.getAdapter().getItemCount());
        // As in the detail test, the survey's last remaining point must now carry the direct
        // distance from its first point.
        float[] metres = new float[1];
        Location.distanceBetween(51.5f, -0.1f, 51.502f, -0.1f, metres);
        List<PCMDataPoint> left = Realm.getDefaultInstance().where(SurveyLog.class)
                .equalTo("id", walk.getLogId()).findFirst().getSurveyDataPoints();
        assertEquals(metres[0], left.get(1).getSurveyLogDistance(), 0.5f);
    }

    @Test
    public void interruptedPermissionRequestStillSharesTheSelection() {
        survey("a", T0, false, point(1, "51.5", "-0.1"));
        // an interrupted request delivers empty arrays: the selection is shared from the app's folder
        Activity surveys = openFromDrawer(R.id.nav_surveys);
        longPress(surveys.findViewById(R.id.survey_recycler_view), 0);
        // Request code 1 with empty permission and result arrays. The survey history and then the
        // log history must each still start a chooser.
        surveys.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(surveys).getNextStartedActivity().getAction());
        Activity logs = openFromDrawer(R.id.nav_history);
        longPress(logs.findViewById(R.id.log_recycler_view), 0);
        logs.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(logs).getNextStartedActivity().getAction());
    }

    @Test
    public void historyRowOpensGoogleDetailWhenNoMapProviderIsSaved() {
        survey("walk", T0, false, point(1, "51.5", "-0.1"));
        // Built directly from an intent rather than through the drawer, so no map provider has
        // been saved. A row click must still open SurveyDetailActivity.
        Activity history = build(SurveyHistoryActivity.class, new Intent(RuntimeEnvironment.getApplication(), SurveyHistoryActivity.class));
        ((RecyclerView) history.findViewById(R.id.survey_recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(SurveyDetailActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailOpensWhenTheFirstRealmRequestFails() {
        SurveyLog walk = survey("walk", T0, false, point(1, "51.5", "-0.1"));
        Realm.setDefaultConfiguration(null); // the next request fails until Realm is set up again
        Activity detail = build(SurveyDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), SurveyDetailActivity.class)
                .putExtra("SurveyId", walk.getLogId()));
        // Reading the survey's name as the title shows that the stored survey was loaded despite
        // the failed first request.
        assertEquals("walk", detail.getTitle().toString());
    }

    @Test
    public void detailChartSurvivesAResumeWithEveryEntryUnticked() {
        survey("walk", T0, false, point(1, "51.500", "-0.100"), point(2, "51.501", "-0.100"));
        Activity history = openFromDrawer(R.id.nav_surveys);
        ((RecyclerView) history.findViewById(R.id.survey_recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ActivityController<SurveyDetailActivity> detail = Robolectric.buildActivity(SurveyDetailActivity.class,
                shadowOf(history).getNextStartedActivity()).setup();
        // voltage and current unticked: the chooser stays open while the screen pauses and resumes
        BaiduScreensTest.choose(detail.get(), 0, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        detail.pause().resume();
        // After pause and resume with no entry ticked, the chart must still hold two data sets.
        assertEquals(2, ((LineChart) detail.get().findViewById(R.id.line_chart)).getData().getDataSetCount());
    }

    /** A point as a log transfer makes it, with voltage F2 = 12<index>.5. */
    private static PCMDataPoint point(int index, String lat, String lng) {
        // Only a few fields vary with the index: the log number, the log id L<index>, the voltage
        // 12<index>.5 and a later field 930<10+index>.00. For example, index 2 gives 2, L2, 122.5
        // and 93012.00. The line has no leading "$", yet the CSV export shows "$PCMx" as its first
        // field.
        PCMDataPoint point = new PCMDataParser().parse(SERIAL, "PCMx,1,1.0.3," + index + ",PCM,4,L" + index
                + ",1,1.35,12" + index + ".5,0.0125,0.00,0,0,0,45.0,0.2500,0,17,3,2019,930" + (10 + index)
                + ".00,0,1," + lat + "," + lng + ",1,9,0.9,35.2", RuntimeEnvironment.getApplication());
        // A null from parse fails the test here instead of surfacing later as a
        // NullPointerException.
        assertNotNull(point);
        return point;
    }

    /** Stores a survey as finishing one does, with its distances worked out. */
    private static SurveyLog survey(String name, long start, boolean active, PCMDataPoint... points) {
        SurveyLog log = new SurveyLog(SERIAL, name, 0.2);
        log.setStartDate(new Date(start));
        // An active survey has no end date, and the history list leaves active surveys out.
        log.setEndDate(active ? null : new Date(start + 3600000));
        log.setActive(active);
        // Every point is tagged with the survey's id and name, and the name then appears in the
        // point's CSV line.
        for (PCMDataPoint point : points) {
            point.setSurveyId(log.getLogId());
            point.setSurveyName(name);
            log.getSurveyDataPoints().add(point);
        }
        SurveyLog[] stored = new SurveyLog[1];
        // The distance calculation runs on the managed copy inside the same Realm transaction, so
        // its writes are stored. The managed SurveyLog is returned so tests read the stored id and
        // points.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            stored[0] = realm.copyToRealmOrUpdate(log);
            PCMDataParser.doSurveyDistanceCalculation(stored[0]);
        });
        return stored[0];
    }

    /** Starts the app, opens the drawer item and builds the screen it starts. */
    @SuppressWarnings("unchecked")
    private static Activity openFromDrawer(int item) {
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The intent StartupActivity starts is what builds RootActivity, so the root screen gets
        // whatever startup passes it.
        Intent rootIntent = shadowOf(startup).getNextStartedActivity();
        RootActivity root = Robolectric.buildActivity(RootActivity.class, rootIntent).setup().get();
        ((NavigationView) root.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Intent next = shadowOf(root).getNextStartedActivity();
        try {
            // The started class is loaded by name so any drawer item can be built the same way;
            // this unchecked cast is why the warning is suppressed.
            return build((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    /** Opens the newest finished survey from the survey history. */
    private static Activity openDetail() {
        Activity history = openFromDrawer(R.id.nav_surveys);
        ((RecyclerView) history.findViewById(R.id.survey_recycler_view))
                .findViewHolderForAdapterPosition(0).itemView.performClick();
        return build(SurveyDetailActivity.class, shadowOf(history).getNextStartedActivity());
    }

    private static Activity build(Class<? extends Activity> type, Intent intent) {
        // Idling after setup lets posted work such as list layout run, so callers find view
        // holders at their positions.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // idle the looper first.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static void longPress(RecyclerView list, int position) {
        // A long press starts or extends the multi-selection that the toolbar's share and delete
        // act on.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
    }

    private static void menuAction(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Idles so the action's posted work is done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shared file: the provider's "exports" path is the files/exports folder. */
    private static String read(Activity activity, Uri uri) throws Exception {
        // The uri's path is resolved under getFilesDir(), and the bytes are decoded as UTF-8.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), uri.getPath()).toPath()), "UTF-8");
    }
}
