/*
 * Covers three drawer destinations of the main screen: app settings, About and the user manual.
 * The settings test stores one survey with one parsed point and reads its depth in metres. It then
 * changes the unit through the settings headers, a preference list and its choice dialog, and
 * pauses and resumes the main screen to see the new unit. The other two tests follow the drawer's
 * started intent into AboutActivity and PDFActivity. fromDrawer and findList are local helpers,
 * while texts comes from PairActivityTest.
 */
package com.garnoren.pcmmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.util.PCMDataParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;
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
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutManualTest {

    /**
     * A full instrument record without the leading $ and checksum, the form that
     * PCMDataParser.parse takes here; 1.35 is the depth the first test reads.
     */
    private static final String RECORD = "PCMx,1,1.0.3,12,PCM,4,L12,1,1.35,125.4,0.0125,0.00,0,0,0,45.0,0.2500,0,17,3,2019,"
            + "93015.00,0,1,51.507351,-0.127758,1,9,0.9,35.2";

    @Before
    public void setUp() {
        PCMManagerApp.getInstance().initRealm(null);
        Realm.deleteRealm(null);
    }

    @Test
    public void unitChangeToImperialShowsFeetInMainList() {
        // An active survey with one point of depth 1.35 m
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                SurveyLog survey = new SurveyLog("PCMx_0001", "Main street", 0.2);
                PCMDataPoint point = new PCMDataParser().parse("PCMx_0001", RECORD, RuntimeEnvironment.getApplication());
                // The point is linked both ways, by survey id on the point and in the survey's
                // list, and both objects are copied into the store.
                point.setSurveyId(survey.getLogId());
                survey.getSurveyDataPoints().add(point);
                realm.copyToRealmOrUpdate(survey);
                realm.copyToRealmOrUpdate(point);
            }
        });
        ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class).setup();
        RootActivity root = controller.get();
        ((ViewGroup) root.findViewById(R.id.toggle_button_view)).getChildAt(2).performClick();
        // Toggle child 2 shows the list with the depth in metres.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PairActivityTest.texts(root.findViewById(R.id.survey_recycler_view)).toString().contains("1.35 m"));

        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class,
                fromDrawer(root, R.id.nav_app_settings)).setup().get();
        ListView headers = settings.getListView();
        List<String> titles = PairActivityTest.texts(headers);
        // Empty texts from views without a title are dropped before comparing; removeAll strips
        // every occurrence.
        titles.removeAll(Arrays.asList(""));
        assertEquals(Arrays.asList("General", "Faults", "Location"), titles);

        // Header 0 is General. Its fragment's first preference opens a choice dialog, and item 1
        // there stores imperial.
        headers.performItemClick(headers.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The headers use the framework fragment manager, and the preference list is found by
        // searching the fragment's view tree.
        Fragment general = settings.getFragmentManager().getFragments().get(0);
        ListView prefs = findList(general.getView());
        prefs.performItemClick(prefs.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("imperial", PreferenceManager.getDefaultSharedPreferences(root).getString("unit_list", null));

        // Back to the main screen
        controller.pause().resume();
        // Pausing and resuming the main screen makes it show the changed unit: 1.35 m times
        // 3.28084 is 4.429 ft, shown as 4.43 ft.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PairActivityTest.texts(root.findViewById(R.id.survey_recycler_view)).toString().contains("4.43 ft"));
    }

    @Test
    public void aboutShowsVersionAndNoSendButton() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, fromDrawer(root, R.id.nav_about)).setup().get();
        // The shown version starts with 1.0.3, and the error log send button is hidden.
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().startsWith("1.0.3"));
        assertEquals(View.GONE, about.findViewById(R.id.send_errorlog_button).getVisibility());
    }

    @Test
    public void manualOpensChosenLanguage() throws Exception {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        String[] assets = {"manual.pdf", "chinese_manual.pdf"};
        // Each pass opens the manual again and picks language row which, so rows 0 and 1 map to
        // the two assets in order.
        for (int which = 0; which < assets.length; which++) {
            ((NavigationView) root.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_manual, 0);
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup languages = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
            languages.getChildAt(which).performClick();
            PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class, shadowOf(root).getNextStartedActivity())
                    .setup().get();
            assertEquals(root.getString(R.string.title_app_user_manual),
                    ((Toolbar) pdf.findViewById(R.id.toolbar)).getTitle());
            // The view copies its asset out and opens the copy; only native pdfium is missing here
            // (a NoClassDefFoundError would mean the library was not jetified)
            for (int i = 0; i < 250 && ShadowLog.getLogsForTag("PDFView").size() <= which; i++) {
                // PDFView log entries pile up across passes, so pass which waits for its own
                // entry, up to 250 times 20 ms, about 5 s.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The cached copy, named after the asset plus -pdfview.pdf, must be as long as the
            // asset itself.
            assertEquals(pdf.getAssets().open(assets[which]).readAllBytes().length,
                    new File(pdf.getCacheDir(), assets[which] + "-pdfview.pdf").length());
            assertTrue(ShadowLog.getLogsForTag("PDFView").get(which).throwable instanceof UnsatisfiedLinkError);
        }
    }

    private static Intent fromDrawer(RootActivity root, int item) {
        ((NavigationView) root.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // getNextStartedActivity pops the intent, so each call gets the one the menu action just
        // started.
        return shadowOf(root).getNextStartedActivity();
    }

    private static ListView findList(View view) {
        // Depth-first; the first ListView found is returned, or null if the tree has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
