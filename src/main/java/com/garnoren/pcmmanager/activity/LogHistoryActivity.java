/*
 * Lists stored PCMDataPoint records from Realm, newest "transferstamp" first, and lets the user
 * multi-select them to delete or share as CSV. Selection callbacks keep mSelectedDatapoints in
 * step with the recycler view and swap the toolbar between its title and a share/delete menu.
 * Delete runs as one Realm transaction, recalculates the distance of each affected survey and then
 * rebuilds the adapter. Share writes an external CSV copy only when storage permission is held and
 * storage is mounted; every path ends in exportCsvOnly, which writes the CSV under the app's files
 * folder and opens a share chooser through FileProvider. mRealm lives from onCreate to onDestroy,
 * while the export methods open and close their own instances.
 */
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.davidecirillo.multichoicerecyclerview.MultiChoiceRecyclerView;
import com.davidecirillo.multichoicerecyclerview.listeners.MultiChoiceSelectionListener;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.adapter.PCMDataPointAdapter;
import com.garnoren.pcmmanager.model.PCMDataPoint;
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

public class LogHistoryActivity extends AppCompatActivity {
    /**
     * Opened in onCreate and closed in onDestroy; the list queries and the delete transaction use
     * it.
     */
    private Realm mRealm;
    /**
     * Holds the managed Realm objects the user has selected, in the order they were picked;
     * cleared after a delete.
     */
    private ArrayList<PCMDataPoint> mSelectedDatapoints = new ArrayList<>();
    private MultiChoiceRecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_history);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            mRealm = Realm.getDefaultInstance();
        } catch (Exception e) {
            // Realm is not set up yet; initialise it and try again
            PCMManagerApp.getInstance().initRealm(this);
            mRealm = Realm.getDefaultInstance();
        }

        // Sorted newest first; the selection listener maps adapter positions straight into these
        // results, which works because the adapter is built from the same results.
        final RealmResults<PCMDataPoint> realmResults =
                mRealm.where(PCMDataPoint.class).findAll().sort("transferstamp", Sort.DESCENDING);
        this.mRecyclerView = findViewById(R.id.log_recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.mRecyclerView.setLayoutManager(layoutManager);

        this.mRecyclerView.setMultiChoiceToolbar(this, toolbar, getString(R.string.title_activity_log_history), getString(R.string.logs_selected));

        PCMDataPointAdapter adapter = new PCMDataPointAdapter(this, realmResults);
        this.mRecyclerView.setMultiChoiceSelectionListener(new MultiChoiceSelectionListener() {
            @Override
            public void OnItemSelected(int adapterPosition, int selectedCount, int allItemCount) {
                // The menu is inflated only when the count goes from zero to one, so later
                // selections do not add duplicate items.
                if (selectedCount == 1){
                    // Replace action bar with share/delete menu
                    LogHistoryActivity.this.getMenuInflater().inflate(R.menu.datapoint_menu, toolbar.getMenu());
                }
                mSelectedDatapoints.add(realmResults.get(adapterPosition));
            }

            @Override
            public void OnItemDeselected(int adapterPosition, int selectedCount, int allItemCount) {
                // Removes the first element equal to the item at that position.
                mSelectedDatapoints.remove(realmResults.get(adapterPosition));
                if (selectedCount == 0) {
                    resetToolbar();
                }
            }

            @Override
            public void OnSelectAll(int selectedCount, int allItemCount) {

            }

            @Override
            public void OnDeselectAll(int selectedCount, int allItemCount) {
                resetToolbar();
            }
        });
        this.mRecyclerView.setAdapter(adapter);
    }

    /**
     * Returns the toolbar to its normal state: no menu items, an up button that finishes the
     * activity, and the theme's default up arrow, since 0 asks for the default indicator.
     */
    private void resetToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.getMenu().clear();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here, so the toolbar starts empty; share and delete appear only once
        // an item is selected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            mRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (PCMDataPoint selectedPoint : mSelectedDatapoints) {
                        Log.i("CS", "Deleting data point: " + selectedPoint.getId());
                        // The survey id is read before deleteFromRealm because a deleted Realm
                        // object can no longer be read.
                        if (selectedPoint.getSurveyId() != null) {
                            String surveyId = selectedPoint.getSurveyId();
                            selectedPoint.deleteFromRealm();
                            // Runs in the same transaction after the point is removed, so the
                            // distance is worked out from the survey's remaining points.
                            PCMDataParser.doSurveyDistanceCalculation(realm.where(SurveyLog.class).equalTo("id", surveyId).findFirst());
                        } else {
                            selectedPoint.deleteFromRealm();

                        }
                    }
                }
            });
            // The list is cleared after the transaction because its objects are now deleted and no
            // longer valid.
            mSelectedDatapoints.clear();
            mRecyclerView.deselectAll();

            // A fresh query and adapter so the list no longer shows the deleted rows.
            final RealmResults<PCMDataPoint> realmResults =
                    mRealm.where(PCMDataPoint.class).findAll().sort("transferstamp", Sort.DESCENDING);
            PCMDataPointAdapter adapter = new PCMDataPointAdapter(this, realmResults);
            mRecyclerView.setAdapter(adapter);
            return true;
        } else if (id == R.id.action_share) {
            String  state = Environment.getExternalStorageState();
            // Request code 1; the answer comes back in onRequestPermissionsResult, which goes on
            // to the export itself.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
            } else if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                writeExternalGranted();
            } else {
                exportCsvOnly(null);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the instance opened in onCreate; the export methods close their own instances.
        mRealm.close();
    }

    /**
     * Writes the selected points as CSV into a "PCMManager" folder in external storage, named with
     * the share prefix plus the current time in milliseconds. copyFromRealm hands toCSV detached
     * copies. A failure writing the file is only logged, and the same CSV text is then shared
     * through exportCsvOnly. A JsonProcessingException from toCSV stops it before any file is
     * written or shared.
     */
    @AskGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void writeExternalGranted() {
        try {
            Realm realm = Realm.getDefaultInstance();
            List<PCMDataPoint> dataPoints = new ArrayList<PCMDataPoint>();
            for  (PCMDataPoint data : this.mSelectedDatapoints) {
                dataPoints.add(data);
            }
            String fullCsv = PCMDataParser.toCSV(realm.copyFromRealm(dataPoints));
            realm.close();
            File exportDir = new File(Environment.getExternalStorageDirectory(),  "PCMManager");
            final File file = new File(exportDir, getString(R.string.share_file_prepend) + Calendar.getInstance().getTimeInMillis() + ".csv");
            Timber.w("Write CSV to file " + file.toString());

            try {
                GenerateCsv.generateCsvFile(file, fullCsv);
            } catch (Exception e) {
                Timber.w("Exception generating CSV " + e);
            }
            exportCsvOnly(fullCsv);
        } catch (JsonProcessingException je) {
            Timber.w(je);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This checks the permission's current state rather than grantResults. Both outcomes end
        // in exportCsvOnly, so sharing happens either way. An interrupted request delivers empty
        // arrays.
        if (permissions.length > 0 && ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            writeExternalGranted();
        } else {
            Timber.w("External storage permission denied");
            exportCsvOnly(null);
        }
    }

    /**
     * Shares the selected points as a CSV file. When csv is null it is built from
     * mSelectedDatapoints, as in writeExternalGranted. The file goes to the app's "exports" folder
     * with a millisecond-time name, then a FileProvider URI is offered through a share chooser.
     */
    public void exportCsvOnly(String csv) {
        try {
            Realm realm = Realm.getDefaultInstance();
            if (csv == null) {
                List<PCMDataPoint> dataPoints = new ArrayList<PCMDataPoint>();
                for  (PCMDataPoint data : this.mSelectedDatapoints) {
                    dataPoints.add(data);
                }
                csv = PCMDataParser.toCSV(realm.copyFromRealm(dataPoints));
            }
            realm.close();
            File exportDir = new File(getFilesDir() + "/exports");
            final File file = new File(exportDir, getString(R.string.share_file_prepend) + Calendar.getInstance().getTimeInMillis() + ".csv");
            GenerateCsv.generateCsvFile(file, csv);
            Timber.w("Share intent : " + file.toString());
            try {
                // The authority string must match a FileProvider declared in the app manifest, or
                // getUriForFile throws and only the log below records it.
                Uri uri = FileProvider.getUriForFile(this, "com.radiodetecion.pcmmanager.fileprovider", file);
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the app chosen in the chooser read the file through the content URI without
                // any storage permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Timber.w("Share intent : " + uri.toString());
                startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_share_title)));
            } catch (Exception e) {
                // A failure here is only logged; the CSV file stays written in the exports folder.
                Log.e("File Selector", "The selected file can't be shared: " + file.toString() + " " + e.toString());
            }
        } catch (Exception e) {
            // Catches failures from opening Realm, building the CSV or writing the file; nothing
            // is shared in that case.
            Timber.w(e);
        }
    }


}
