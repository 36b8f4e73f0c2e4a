package com.garnoren.pcmmanager.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.davidecirillo.multichoicerecyclerview.MultiChoiceRecyclerView;
import com.davidecirillo.multichoicerecyclerview.listeners.MultiChoiceSelectionListener;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.adapter.SurveyHistoryAdapter;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.util.GenerateCsv;
import com.garnoren.pcmmanager.util.PCMDataParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;
import com.vistrav.ask.annotations.AskGranted;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

/**
 * SurveyHistoryActivity
 *
 * Displays finished surveys in a
 * {@link com.davidecirillo.multichoicerecyclerview.MultiChoiceRecyclerView}
 *
 */
public class SurveyHistoryActivity extends AppCompatActivity {

    // Create variables to store selected Logs
    private ArrayList<SurveyLog> mSelectedSurveys = new ArrayList<>();

    // Create reference to Realm
    private Realm mRealm;
    private MultiChoiceRecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_history);

        // Set up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Try to get default Realm instance, else initialise Realm
        try {
            // This fails if Realm has not been initialised yet. It is initialised and retried
            // once, and a second failure propagates.
            mRealm = Realm.getDefaultInstance();
        } catch (Exception e) {
            PCMManagerApp.getInstance().initRealm(this);
            mRealm = Realm.getDefaultInstance();
        }

        // Set up Realm list of Surveylogs - get inactive ones, sort in descending order of date
        final RealmResults<SurveyLog> results = mRealm.where(SurveyLog.class).equalTo("isActive", false).findAll().sort("startDate", Sort.DESCENDING);

        // Set up new adapter
        mRecyclerView = findViewById(R.id.survey_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setMultiChoiceToolbar(this, toolbar, getString(R.string.title_activity_survey_history), getString(R.string.surveys_selected));

        // Set multi-selection events
        mRecyclerView.setMultiChoiceSelectionListener(new MultiChoiceSelectionListener() {

            @Override
            public void OnSelectAll(int selectedCount, int allItemCount) {

            }

            @Override
            public void OnItemSelected(int position, int selectedCount, int allItemCount) {

                // The menu is inflated only on the first selection, so it is never added twice.
                // resetToolbar clears it when the count returns to 0.
                if (selectedCount == 1) {
                    // Show toolbar menu
                    getMenuInflater().inflate(R.menu.datapoint_menu, toolbar.getMenu());
                }

                // Positions index into the same sorted live results the adapter shows, so the list
                // and this selection stay aligned.
                mSelectedSurveys.add(results.get(position));
            }

            @Override
            public void OnItemDeselected(int position, int selectedCount, int allItemCount) {

                mSelectedSurveys.remove(results.get(position));

                if (selectedCount == 0) {
                    // Reset Toolbar
                    resetToolbar();
                }
            }


            @Override
            public void OnDeselectAll(int selectedCount, int allItemCount) {
                mSelectedSurveys.clear();
                resetToolbar();
            }
        });

        SurveyHistoryAdapter surveyHistoryAdapter = new SurveyHistoryAdapter(this, results);
        mRecyclerView.setAdapter(surveyHistoryAdapter);
    }

    private void resetToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.getMenu().clear();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The toolbar is registered again so the home settings below apply to it after the
        // selection mode ends.
        setSupportActionBar(toolbar);
        // An indicator of 0 restores the theme's default up arrow.
        getSupportActionBar().setHomeAsUpIndicator(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu is inflated here. Items appear only while surveys are selected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // What to do when share button is pressed
            case R.id.action_share:

                // The storage state is read up front but checked only once the permission is
                // already granted.
                String state = Environment.getExternalStorageState();

                // Without the permission nothing is exported here. The export runs from
                // onRequestPermissionsResult once the user answers. Request code 1 is not checked
                // there.
                if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    // We need to get permission to write to external storage and check if it's mounted
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)){

                    // We can write to external storage, as it's present
                    writeExternalGranted();
                } else {

                    // We can only export to the internal app folder
                    exportCsvOnly();

                }

                return true;

            case R.id.action_delete:

                mRealm.executeTransaction(new Realm.Transaction() {

                    @Override
                    public void execute(Realm realm) {
                        // deleteFromRealm must run inside a transaction. Afterwards the objects in
                        // mSelectedSurveys are invalid, which is why the list is cleared below.
                        for (SurveyLog surveyLog : mSelectedSurveys) {
                            surveyLog.deleteFromRealm();
                        }
                    }
                });
                mRecyclerView.deselectAll();
                mSelectedSurveys.clear();

                // Restart the activity to refresh the list
                Intent intent = new Intent(SurveyHistoryActivity.this, SurveyHistoryActivity.class);
                // This instance is not finished, so it stays on the back stack beneath the
                // refreshed one.
                startActivity(intent);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This closes the instance obtained in onCreate.
        mRealm.close();
    }

    @AskGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void writeExternalGranted() {

        exportCsvOnly();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // Only the first requested permission is checked. Both outcomes end in exportCsvOnly,
            // so a denial, or an interrupted request with empty arrays, still produces the
            // internal export.
            if (permissions.length > 0 && ActivityCompat.checkSelfPermission(this,
                    permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                writeExternalGranted();
            } else {

                // We have been denied external storage, so export anyway
                Timber.w("External storage permission denied");
                exportCsvOnly();
            }

    }

    /**
     * exportCsvOnly
     * <p>
     * Writes the selected surveys to CSV files and offers them for sharing
     */
    public void exportCsvOnly() {

        try {
            Realm realm = Realm.getDefaultInstance();

            // Create array list of uris
            ArrayList<Uri> uriArrayList = new ArrayList<>();

            // Convert the realm entries for this survey to string
            for (SurveyLog surveyLog : mSelectedSurveys) {

                // Get data points for this surveyLog so we can copy them
                List dataPoints = new ArrayList<>();
                dataPoints.addAll(surveyLog.getSurveyDataPoints());
                // copyFromRealm gives unmanaged copies, so the CSV conversion works on plain
                // objects rather than live Realm rows.
                String csvString = PCMDataParser.toCSV(realm.copyFromRealm(dataPoints));

                /*
                Save file in the internal exports folder
                 */
                File pathToFile = new File(getFilesDir() + "/exports");
                // File names come from the current time in milliseconds and the survey's place in
                // the selection, e.g. "<prefix><millis>_0.csv", so surveys exported in the same
                // millisecond do not overwrite each other.
                File file = new File(pathToFile, getString(R.string.share_file_prepend) + Calendar.getInstance().getTimeInMillis() + "_" + mSelectedSurveys.indexOf(surveyLog) + ".csv");
                Timber.w("Write CSV to share file " + file.toString());
                GenerateCsv.generateCsvFile(file, csvString);

                // Also publish file to phone external storage drive
                try {
                    File externalDir = new File(Environment.getExternalStorageDirectory(), "PCMManager");
                    // The timestamp is read again, so the external copy's name can differ from the
                    // internal one.
                    File externalFile = new File(externalDir, getString(R.string.share_file_prepend) + Calendar.getInstance().getTimeInMillis() + "_" + mSelectedSurveys.indexOf(surveyLog) + ".csv");
                    GenerateCsv.generateCsvFile(externalFile, csvString);
                    Timber.w("Write CSV to file " + externalFile.toString());
                } catch (Exception e) {
                    Timber.w("Can't export to internal storage : " + e);
                }

                // Create uris for file sharing
                try {
                    // Only the internal copy is shared. getUriForFile throws if the path is
                    // outside the provider's configured paths, and that skips just this file.
                    uriArrayList.add(FileProvider.getUriForFile(this, "com.radiodetecion.pcmmanager.fileprovider",file));
                } catch (Exception ex){
                    // The file can't be shared
                    Log.e("File Selector", "The selected file can't be shared: " + file.toString() + " " + ex.toString());

                }
            }
            realm.close();
            try {
                // Share the CSV files
                if (!uriArrayList.isEmpty()) {
                    Intent sharingIntent=new Intent(Intent.ACTION_SEND_MULTIPLE);
                    sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
                    sharingIntent.setType("text/csv");
                    Timber.w("Share intent : " + uriArrayList.toString());
                    startActivity(Intent.createChooser(sharingIntent,getString(R.string.dialog_share_title)));
                }
            } catch (Exception ex) {
                Timber.w("Cannot start sharing intent : " + ex);
            }
        } catch (JsonProcessingException e) {
            Timber.w(e);
        }
    }
}
