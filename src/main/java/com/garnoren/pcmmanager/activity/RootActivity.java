/*
 * Runs the main screen, which shows the active survey's data points as a line chart, a list and
 * clustered map markers, and lets the user start or finish a survey. onCreate opens the Realm,
 * starts the Bluetooth service when needed and registers the receivers. updateUiElements then
 * rebuilds the shared point lists from the active SurveyLog and passes them to the info card,
 * chart, list and map. "bt_update" broadcasts drive a progress dialog during an import, and when
 * the import completes they trigger a distance recalculation for the active survey followed by a
 * full refresh. Map drawing depends on onMapReady having stored mMap, and onDestroy releases the
 * receivers, the preference listener and the Realm.
 */
package com.garnoren.pcmmanager.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import belka.us.androidtoggleswitch.widgets.BaseToggleSwitch;
import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.davidecirillo.multichoicerecyclerview.MultiChoiceRecyclerView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.realm.implementation.RealmLineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.adapter.PCMDataPointAdapter;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.service.ClassicHandlerService;
import com.garnoren.pcmmanager.util.ClusterIcon;
import com.garnoren.pcmmanager.util.DevTools;
import com.garnoren.pcmmanager.util.Notifier;
import com.garnoren.pcmmanager.util.PCMDataParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;
import com.garnoren.pcmmanager.view.VerticalTextView;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.exceptions.RealmMigrationNeededException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * The main view landing point for viewing collected datapoints
 */
public class RootActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback {
    /**
     * The chart is cleared and rebuilt from scratch on every redraw, never patched in place, by
     * initLinechart and by the survey start and finish buttons.
     */
    private LineChart mLineChart;
    /**
     * Opened in onCreate on the UI thread and closed in onDestroy; nearly every query and write
     * transaction in this activity goes through it, apart from the short-lived default instances
     * opened in updateMapView and updateUiElements.
     */
    private Realm mRealm;
    /**
     * Null until onMapReady runs; map operations check it first, and the terrain button does
     * nothing while it is null.
     */
    private GoogleMap mMap;
    /**
     * Managed points of the active survey, newest transferstamp first, handed to the recycler
     * adapter; replaced with a new empty list on each refresh and whenever a survey starts or
     * finishes.
     */
    private RealmList<PCMDataPoint> mPcmDataPointsList;
    /**
     * mPcmDataPoints holds the survey points as a plain list; mMapPoints holds unmanaged copies of
     * only the located points, with external coordinates swapped in where present, and is what
     * both map paths add to the cluster manager.
     */
    private ArrayList<PCMDataPoint> mPcmDataPoints, mMapPoints;
    /**
     * Replaced by a new instance in both updateMapView and onMapReady rather than reused across
     * redraws.
     */
    private ClusterManager<PCMDataPoint> mClusterManager, mClusterManagerExt;
    private DevTools mDevTools;
    private PCMManagerApp mPCMManagerApp;
    private MultiChoiceRecyclerView mSurveyRecycler;
    /**
     * Query result for the active survey's points sorted by transferstamp descending; null when no
     * survey is active.
     */
    private RealmResults<PCMDataPoint> mSurveyPoints = null;
    /**
     * Positions ticked in the chart-values dialog; the first drives the left axis and the second,
     * if present, the right axis. The default {0, 1} plots the field f2 on the left and f8dB on
     * the right.
     */
    private Integer[] mSelectedInts = {0, 1};
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly, and
     * because onDestroy must pass the same instance to unregister it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;
    /**
     * If bluetooth connection is handled via the background
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        // Reads the integer extra "status" (default -1) and acts only on codes 1, 3, 4 and 5; any
        // other code, including a missing extra, is ignored. An import arrives as 1 (open the
        // dialog), 3 (set the total), a run of 4 (progress), then 5 (finish).
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", -1);
            switch (status) {
                case 1:
                    showBluetoothProgress();
                    break;
                case 3:
                    // The total arrives separately from status 1, so the dialog shows a max of 1
                    // until this sets the real count; a missing count gives -1.
                    int totalDatapoints = intent.getIntExtra("count", -1);
                    if (mBluetoothDialog != null) mBluetoothDialog.setMax(totalDatapoints);
                    break;
                case 4:
                    int currentCount = intent.getIntExtra("count", -1);
                    if (mBluetoothDialog != null) mBluetoothDialog.setProgress(currentCount);
                    // Reaching the max only logs; the dialog stays open until status 5 arrives.
                    if (mBluetoothDialog != null && currentCount == mBluetoothDialog.getMax()) {
                        Log.i("CS", "Received last data point");
                    }
                    break;
                case 5:
                    Log.i("CS", "Finished import of bluetooth data");
                    hideBluetoothProgress();
                    // After an import, only the first active SurveyLog has its distances
                    // recalculated; with none active the UI is refreshed directly, the step
                    // postReceive would otherwise perform.
                    RealmResults<SurveyLog> findActive = mRealm.where(SurveyLog.class)
                            .equalTo("isActive", true).findAll();
                    if (findActive.size() > 0) {
                        SurveyLog activeSurvey = findActive.first();
                        List<String> affectedIds = new ArrayList<>();
                        affectedIds.add(activeSurvey.getLogId());
                        postReceive(affectedIds);
                    } else {
                        // No active surveys
                        updateUiElements();
                    }
                    break;
            }
        }
    };
    /**
     * Bluetooth progress bar dialog alert, initialised to null
     */
    private ProgressDialog mBluetoothDialog = null;
    /**
     * For acting on events thrown from background services
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Registered for the global "UpdateUI" broadcast in onCreate and also called directly by
        // postReceive with a null intent; its body reads neither argument, so both paths leave the
        // activity unchanged.
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * This function is called to execute any UI behaviour to be carried on from the data point
     * receive. It also posts a UI update event to the main UI thread.
     */
    private void postReceive(List<String> affectedIds) {
        // A null list skips the recalculation but still refreshes the UI. Each id is looked up by
        // the "id" field, and its distance calculation runs in its own write transaction on mRealm
        // so it may change managed objects; the UI refresh starts only after every transaction has
        // committed.
        if (affectedIds != null) {
            Timber.d("Affected surveys: %s", affectedIds.toString());
            for (final String surveyId : affectedIds) {
                final SurveyLog log = mRealm.where(SurveyLog.class).equalTo("id", surveyId).findFirst();
                mRealm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Log.i("CS", "Do survey distance calculations");
                        PCMDataParser.doSurveyDistanceCalculation(log);
                    }
                });
            }
        }

        // The null intent is never read by the receiver body.
        mMessageReceiver.onReceive(RootActivity.this, null);
        Log.i("CS", "Requesting UI update");
        postReceiveUpdateUI();
    }

    /**
     * Builds a one-button dialog whose OK button only dismisses it; no activity state changes.
     */
    private void showWarningAlert(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Warning");
        // Setting Dialog Message
        alertDialog.setMessage("You are currently in RK81 mode");
        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }

    private void showBluetoothProgress() {
        // A dialog left from an earlier import is dismissed before the new one is built, so a
        // repeated status 1 replaces the dialog instead of stacking a second one.
        if (mBluetoothDialog != null) mBluetoothDialog.dismiss();
        mBluetoothDialog = null;
        mBluetoothDialog = new ProgressDialog(this);
        mBluetoothDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mBluetoothDialog.setTitle(R.string.please_wait);
        mBluetoothDialog.setMessage(getResources().getString(R.string.wait_for_processing));
        // Not cancelable, so the dialog stays up until hideBluetoothProgress runs on status 5. Max
        // starts at 1 until status 3 supplies the count, and the null percent format hides the
        // percentage text, leaving only the count.
        mBluetoothDialog.setCancelable(false);
        mBluetoothDialog.setIndeterminate(false);
        mBluetoothDialog.setMax(1);
        mBluetoothDialog.setProgressPercentFormat(null);
        mBluetoothDialog.show();
    }

    /**
     * Dismisses and forgets the dialog when there is one, then sounds the notification either way,
     * so the sound plays even when no progress dialog was shown.
     */
    private void hideBluetoothProgress() {
        if (mBluetoothDialog != null) {
            mBluetoothDialog.dismiss();
            mBluetoothDialog = null;
        }
        soundNotification();
    }

    /**
     * Does nothing unless the pref_notify preference is true (default false). The 500 ms vibration
     * and the default notification sound each sit in their own try block, so a failure in one is
     * logged and the other still runs.
     */
    private void soundNotification() {
        Log.i("CS", "Sounding notification");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean notify = prefs.getBoolean("pref_notify", false);
        if (notify) {
            //only vibrate and ring if pref is on
            try {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500);
            } catch (Exception e) {
                Timber.w(e);
            }
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(this.getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                Timber.w(e);
            }
        }
    }

    /**
     * Only forwards to updateUiElements; postReceive reaches the full screen refresh through this
     * method.
     */
    private void postReceiveUpdateUI() {
        Log.i("CS", "Updating UI post receive");
        updateUiElements();
    }

    /**
     * Builds a new layout manager and adapter each time, because mPcmDataPointsList is replaced
     * with a new list on every refresh.
     */
    private void updateListView() {
        initRecycler();
    }

    /**
     * When the map exists, every marker is cleared and the fragment is asked for the map again, so
     * onMapReady later rebuilds the cluster manager with the ClusterIcon renderer and the points
     * in mMapPoints. The synchronous part below also builds a cluster manager, adds the same
     * points and moves the camera, which redraws the map without waiting for that callback.
     */
    private void updateMapView() {
        if (mMap != null) {
            mMap.clear();
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(RootActivity.this);
        }
        mClusterManager = new ClusterManager<>(this, mMap);
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterItemClick(PCMDataPoint item) {
                PCMManagerApp.showDialogForDataPoint(RootActivity.this, item, false, 0);
                // Returning false leaves the default marker handling in place as well as showing
                // the point dialog.
                return false;
            }
        });
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterClick(final Cluster<PCMDataPoint> cluster) {
                // Clusters of more than 25 points get an explanatory dialog instead of a record
                // list; for example, 26 points show the error and 25 show the list.
                if (cluster.getSize() > 25) {
                    MaterialDialog.Builder selectionDialog = new MaterialDialog.Builder(RootActivity.this);
                    selectionDialog.positiveText(R.string.dialog_accept_ok);
                    selectionDialog.title(R.string.dialog_title_error_cluster);
                    selectionDialog.content(R.string.dialog_content_error_cluster);
                    selectionDialog.show();
                } else {
                    MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                        @Override
                        public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                            // Rows were added in the iteration order of cluster.getItems(), and
                            // the tapped index is mapped back through toArray() of the same
                            // collection, so this depends on the collection iterating in the same
                            // order both times.
                            PCMManagerApp.showDialogForDataPoint(RootActivity.this, (PCMDataPoint) cluster.getItems().toArray()[index], false, 0);
                        }
                    });
                    for (PCMDataPoint point : cluster.getItems()) {
                        // Each row shows the device name and a timestamp to the second.
                        SimpleDateFormat stampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String stamp = stampFormat.format(point.getTimestamp());
                        adapter.add(new MaterialSimpleListItem.Builder(RootActivity.this).
                                content(point.getDeviceName() + " - " + stamp).build());
                    }
                    MaterialDialog.Builder selectionDialog = new MaterialDialog.Builder(RootActivity.this);
                    selectionDialog.title(R.string.select_log_record);
                    selectionDialog.adapter(adapter, null).show();
                }
                // Returning true marks the cluster click as handled, so the default marker
                // behaviour does not also run.
                return true;
            }
        });

        Realm realm = Realm.getDefaultInstance();
        if (mMap != null) {
            // The cluster manager has to receive camera-idle events to regroup markers at the new
            // zoom, and marker clicks to reach the listeners above.
            mMap.setOnCameraIdleListener(mClusterManager);
            mMap.setOnMarkerClickListener(mClusterManager);
            if (mMapPoints != null) {
                for (PCMDataPoint point : mMapPoints) {
                    mClusterManager.addItem(point);
                }
                // The camera moves to the first point at zoom 15, using external coordinates when
                // externalFixQuality is above 0. A null points list resets the view to (0, 0) at
                // zoom 0, while an empty list leaves the camera where it is.
                if (mMapPoints.size() > 0) {
                    PCMDataPoint point0 = mMapPoints.get(0);
                    // Presumably they are at the latest point, so move the map
                    CameraUpdate center = null;
                    if (point0.getExternalFixQuality() > 0) {
                        center = CameraUpdateFactory.newLatLngZoom(new LatLng(point0.getExternalLatitude(),
                                point0.getExternalLongitude()), 15f);
                    } else {
                        center = CameraUpdateFactory.newLatLngZoom(new LatLng(point0.getLatitude(),
                                point0.getLongitude()), 15f);
                    }
                    mMap.animateCamera(center);
                }
            } else {
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 0f);
                mMap.animateCamera(center);
            }
        }
        realm.close();
    }

    /**
     * Handles initialisation and updates to the main data point line chart view
     */
    private void initLinechart(String field1, String label1, String desc1, int resId, String field2, String label2, String desc2, int resId2) {
        // Clearing first means any early return below leaves a blank chart rather than stale
        // series.
        mLineChart.clear();
        final SharedPreferences prefs = PCMManagerApp.getApplicationSharedPreferences();
        // The "unit_list" preference picks the x-axis field: surveyLogDistanceImperial for
        // "imperial" and surveyLogDistance for any other value, including the default "metric".
        final String unitType = prefs.getString("unit_list", "metric");
        String distanceField = "surveyLogDistance";
        if (unitType.equals("imperial")) {
            distanceField = "surveyLogDistanceImperial";
        }

        Log.d("TEST2","Testing the values" +field2);
        final RealmResults<SurveyLog> surveyLogs = mRealm.where(SurveyLog.class).equalTo("isActive", true).findAll();

        // Only the first active survey is charted; with no active survey the chart is cleared and
        // redrawn empty.
        if (surveyLogs.size() > 0) {
            SurveyLog activeSurvey = surveyLogs.first();
            // A survey with no id or no points returns early, leaving the cleared chart and
            // whatever text the axis label views held before.
            if (activeSurvey.getLogId() == null || activeSurvey.getSurveyDataPoints().size() < 1) {
                Log.i("CS", "Cannot plot empty survey : " + activeSurvey.getSurveyDataPoints().size());
                return;
            }
            // Points are sorted by distance ascending because the line chart expects increasing x
            // values, and the sort field is the same one the data sets read as x.
            RealmResults<PCMDataPoint> surveyPoints = activeSurvey.getSurveyDataPoints().where().findAll().sort(distanceField, Sort.ASCENDING);
            Log.i("CS", "mSurveyPoints gives " + surveyPoints.size() + " data points for mapping from current survey");
            if (surveyPoints.size() == 0) {
                // No data to chart
                Log.i("CS", "No data points to plot");
                return;
            }
            LineData lineData;
            // field2 must not be null. An empty string means a single series on the left axis
            // only.
            if (!field2.equals("")) {
                // The left set must be built before the right one. Building a left set empties the
                // right axis label, and the right set then writes its own.
                ILineDataSet line1 = getPcmDataPointRealmLineDataSet(field1, label1, desc1, resId, distanceField, surveyPoints, YAxis.AxisDependency.LEFT);
                ILineDataSet line2 = getPcmDataPointRealmLineDataSet(field2, label2, desc2, resId2, distanceField, surveyPoints, YAxis.AxisDependency.RIGHT);

                lineData = new LineData(line1, line2);
            } else {
                ILineDataSet line1 = getPcmDataPointRealmLineDataSet(field1, label1, desc1, resId, distanceField, surveyPoints, YAxis.AxisDependency.LEFT);
                lineData = new LineData(line1);
            }
            XAxis xAxis = mLineChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTextSize(10f);
            xAxis.setTextColor(Color.BLACK);
            xAxis.setDrawAxisLine(true);
            mLineChart.setData(lineData);
            // A tapped entry is matched back to a point by comparing e.getX() with the same
            // distance field the x axis uses. When several points share that distance, findFirst
            // returns just one of them, and that is the point whose dialog opens.
            mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    Log.i("CS", "X value: " + e.getX());
                    if (unitType.equals("imperial")) {
                        PCMDataPoint point = surveyLogs.first().getSurveyDataPoints().where().equalTo("surveyLogDistanceImperial", e.getX()).findFirst();
                        Log.i("CS", "Chosen data point: " + point.getSurveyLogDistanceImperial());
                        PCMManagerApp.showDialogForDataPoint(RootActivity.this, point, false, 0);
                    } else {
                        PCMDataPoint point = surveyLogs.first().getSurveyDataPoints().where().equalTo("surveyLogDistance", e.getX()).findFirst();
                        Log.i("CS", "Chosen data point: " + point.getSurveyLogDistance());
                        PCMManagerApp.showDialogForDataPoint(RootActivity.this, point, false, 0);
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            });
            // The description gives the x-axis unit, feet for imperial and metres otherwise,
            // matching the field chosen as distanceField.
            Description description = new Description();
            if (unitType.equals("imperial")) {
                description.setText(getString(R.string.chart_axis_distance) + " " + getString(R.string.chart_axis_feet));
            } else {
                description.setText(getString(R.string.chart_axis_distance) + " " + getString(R.string.chart_axis_metres));
            }
            mLineChart.setDescription(description);
            Legend l = mLineChart.getLegend();
            l.setEnabled(true);
            mLineChart.invalidate();
        } else {
            Log.i("CS", "No surveys to plot");
            mLineChart.clear();
            mLineChart.invalidate();
        }
        // The vertical axis label views are raised after the chart is redrawn so they are drawn
        // over it.
        final VerticalTextView leftTextView = findViewById(R.id.left_axis_text_view);
        final VerticalTextView rightTextView = findViewById(R.id.right_axis_text_view);
        leftTextView.bringToFront();
        rightTextView.bringToFront();
    }

    /**
     * Styles one series in the colour resId for the line, circles and holes, hides per-point value
     * labels, and turns on black highlighting so taps reach onValueSelected. As a side effect it
     * writes desc into the vertical label for its own axis, and a LEFT set also empties the right
     * label.
     */
    private RealmLineDataSet<PCMDataPoint> getPcmDataPointRealmLineDataSet(String field, String label, String desc, int resId, String distanceField, RealmResults<PCMDataPoint> surveyPoints, YAxis.AxisDependency axisDependency) {
        // X values come from the field named by distanceField and y values from the one named
        // by field, for each point in the given results.
        RealmLineDataSet<PCMDataPoint> dataSet = new RealmLineDataSet<>(surveyPoints, distanceField, field);
        dataSet.setLineWidth(3f);
        dataSet.setLabel(label);
        dataSet.setColor(ContextCompat.getColor(RootActivity.this, resId));
        dataSet.setCircleColor(ContextCompat.getColor(RootActivity.this, resId));
        dataSet.setCircleColorHole(ContextCompat.getColor(RootActivity.this, resId));
        dataSet.setDrawValues(false);
        dataSet.setAxisDependency(axisDependency);
        dataSet.setHighlightEnabled(true);
        dataSet.setDrawHighlightIndicators(true);
        dataSet.setHighLightColor(Color.BLACK);

        final VerticalTextView leftTextView = findViewById(R.id.left_axis_text_view);
        final VerticalTextView rightTextView = findViewById(R.id.right_axis_text_view);
        if (axisDependency.equals(YAxis.AxisDependency.LEFT)) {
            leftTextView.setText(desc);
            rightTextView.setText("");
        } else {
            rightTextView.setText(desc);
        }
        return dataSet;
    }

    /**
     * Maps each position in mSelectedInts to a chart field, label, description and colour, then
     * calls initLinechart. Position 3 depends on units: "metric" charts coverDepth, and any other
     * value charts coverDepthImperial with the imperial description. The unit is read from the
     * default shared preferences.
     */
    private void reInitLineChart() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String unitType = prefs.getString("unit_list", "metric");
        Log.i("CS", "Redrawing line chart with unit: " + unitType);

        // One selection plots a single left-axis series by passing "" as field2; an index outside
        // 0 to 5 draws nothing and leaves the chart as it was.
        if (mSelectedInts.length == 1) {
            switch (mSelectedInts[0]) {
                case 0:
                    initLinechart("f2", getString(R.string.chart_axis_voltage), getString(R.string.chart_axis_voltage_desc), R.color.uploadFailed, "", "", "", -1);
                    break;
                case 1:
                    initLinechart("f8dB", getString(R.string.chart_axis_current), getString(R.string.chart_axis_current_desc), R.color.colorAccent, "", "", "", -1);
                    break;
                case 2:
                    initLinechart("currentLoss", getString(R.string.chart_axis_currentloss), getString(R.string.chart_axis_currentloss_desc), R.color.colorPrimaryDark, "", "", "", -1);
                    break;
                case 3:
                    if (unitType.equals("metric")) {
                        initLinechart("coverDepth", getString(R.string.chart_axis_depth), getString(R.string.chart_axis_depth_desc), R.color.uploadSuccess, "", "", "", -1);
                    } else {
                        initLinechart("coverDepthImperial", getString(R.string.chart_axis_depth), getString(R.string.chart_axis_depthImperial_desc), R.color.uploadSuccess, "", "", "", -1);
                    }
                    break;
                case 4:
                    initLinechart("f3dB", getString(R.string.chart_axis_elcd), getString(R.string.chart_axis_elcd_desc), R.color.ELCD, "", "", "", -1);
                    break;
                case 5:
                    initLinechart("locateCurrentLoss", getString(R.string.chart_axis_locateLoss), getString(R.string.chart_axis_locateLoss_desc), R.color.LFCD, "", "", "", -1);
                    break;
                default:
                    break;
            }
        } else {
            // With two or more selections, the first index fills the left-axis values and the
            // second the right-axis values; both switches apply the same table to their own slot,
            // and entries past the second are not read.
            String field1 = null, label1 = null, desc1 = null;
            String field2 = null, label2 = null, desc2 = null;
            int resId = 0;
            int resId2 = 0;

            switch (mSelectedInts[0]) {
                case 0:
                    field1 = "f2";
                    label1 = getString(R.string.chart_axis_voltage);
                    desc1 = getString(R.string.chart_axis_voltage_desc);
                    resId = R.color.uploadFailed;
                    break;
                case 1:
                    field1 = "f8dB";
                    label1 = getString(R.string.chart_axis_current);
                    desc1 = getString(R.string.chart_axis_current_desc);
                    resId = R.color.colorAccent;
                    break;
                case 2:
                    field1 = "currentLoss";
                    label1 = getString(R.string.chart_axis_currentloss);
                    desc1 = getString(R.string.chart_axis_currentloss_desc);
                    resId = R.color.colorPrimaryDark;
                    break;
                case 3:
                    field1 = "coverDepth";
                    label1 = getString(R.string.chart_axis_depth);
                    if (unitType.equals("metric")) {
                        desc1 = getString(R.string.chart_axis_depth_desc);
                    } else {
                        field1 = "coverDepthImperial";
                        desc1 = getString(R.string.chart_axis_depthImperial_desc);
                    }
                    resId = R.color.uploadSuccess;
                    break;
                case 4:
                    field1 = "f3dB";
                    label1 = getString(R.string.chart_axis_elcd);
                    desc1 = getString(R.string.chart_axis_elcd_desc);
                    resId = R.color.ELCD;
                    break;
                case 5:
                    field1 = "locateCurrentLoss";
                    label1 = getString(R.string.chart_axis_locateLoss);
                    desc1 = getString(R.string.chart_axis_locateLoss_desc);
                    resId = R.color.LFCD;
                    break;
                default:

            }

            switch (mSelectedInts[1]) {
                case 0:
                    field2 = "f2";
                    label2 = getString(R.string.chart_axis_voltage);
                    desc2 = getString(R.string.chart_axis_voltage_desc);
                    resId2 = R.color.uploadFailed;
                    break;
                case 1:
                    field2 = "f8dB";
                    label2 = getString(R.string.chart_axis_current);
                    desc2 = getString(R.string.chart_axis_current_desc);
                    resId2 = R.color.colorAccent;
                    break;
                case 2:
                    field2 = "currentLoss";
                    label2 = getString(R.string.chart_axis_currentloss);
                    desc2 = getString(R.string.chart_axis_currentloss_desc);
                    resId2 = R.color.colorPrimaryDark;
                    break;
                case 3:
                    // Same depth rule as the first slot: "metric" selects coverDepth, and other
                    // units select coverDepthImperial with the imperial description.
                    field2 = "coverDepth";
                    label2 = getString(R.string.chart_axis_depth);
                    if (unitType.equals("metric")) {
                        desc2 = getString(R.string.chart_axis_depth_desc);
                    } else {
                        field2 = "coverDepthImperial";
                        desc2 = getString(R.string.chart_axis_depthImperial_desc);
                    }
                    resId2 = R.color.uploadSuccess;
                    break;
                case 4:
                    field2 = "f3dB";
                    label2 = getString(R.string.chart_axis_elcd);
                    desc2 = getString(R.string.chart_axis_elcd_desc);
                    resId2 = R.color.ELCD;
                    break;
                case 5:
                    field2 = "locateCurrentLoss";
                    label2 = getString(R.string.chart_axis_locateLoss);
                    desc2 = getString(R.string.chart_axis_locateLoss_desc);
                    resId2 = R.color.LFCD;
                    break;
                default:
                    break;
            }
            Log.d("TEST","Testing the values" + field2);

            // For the default {0, 1} this draws f2 in the colour uploadFailed on the left and f8dB
            // in colorAccent on the right.
            initLinechart(field1, label1, desc1, resId, field2, label2, desc2, resId2);
        }
    }

    @Override
    protected void onResume() {
        // Each return to the foreground rebuilds every data-driven view, then has the app object
        // delete share files under getFilesDir().
        super.onResume();
        Log.i("CS", "Root view on resume");
        updateUiElements();
        PCMManagerApp.getInstance().deleteShareFiles(getFilesDir());
    }

    /**
     * Sets up the screen in this order: layout and toolbar, preference listener, Bluetooth
     * service, drawer, receivers, Realm, map, buttons and survey state, and finally a first
     * updateUiElements. setContentView must run first because deleteRealmIfMigrationFails writes
     * into a view, and the Realm must be open before the survey queries near the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mPCMManagerApp = PCMManagerApp.getInstance();
        mDevTools = DevTools.getInstance(mPCMManagerApp);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Only a change of "map_provider" acts: when its value becomes "baidu", the task is
        // cleared and RootActivityBaidu replaces this activity. The other keys are only logged.
        mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if(key.equals("mapPref")){
                    Log.d("TAG","CHANGING TO mappref------------");
                }

                if(key.equals("google")){
                    Log.d("TAG","CHANGING TO GOOGLE------------");
                }
                if(key.equals("baidu")){
                    Log.d("TAG","CHANGING TO BAIDU------------");
                }
                if(key.equals("map_provider")){
                    String provider = PCMManagerApp.getApplicationSharedPreferences().getString("map_provider", null);
                    if("baidu".equals(provider)){
                        Intent intent = new Intent(RootActivity.this,RootActivityBaidu.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        RootActivity.this.startActivity(intent);
                        finish();
                    }
                    Log.d("TAG","CHANGING TO MAP_PROV------------");
                }
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);

        // The service starts only when the device has an adapter, the adapter is enabled and the
        // service is not already running; a disabled or missing adapter raises a Notifier alert
        // instead. From API 26 the start goes through startForegroundService, and an exception is
        // logged so that onCreate continues.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Notifier notifier = new Notifier(this);
                notifier.notifyBluetoothError();
            } else {
                if(!PCMManagerApp.getInstance().isThisServiceRunning(ClassicHandlerService.class)) {
                    Log.i("CS", "Starting bluetooth service.");
                    Intent serviceIntent = new Intent(this, ClassicHandlerService.class);
                    try{
                        if(Build.VERSION.SDK_INT >= 26){
                            startForegroundService(serviceIntent);
                        }else{
                            startService(serviceIntent);}
                    }catch (Exception e){
                        Timber.w("Exception starting Bluetooth service "+e);
                    }
                }else{
                    Log.i("CS","BLUETOOTH NOT STARTED AS SERVICE APPEARS TO BE RUNNING");
                }
            }
        } else {
            Notifier notifier = new Notifier(this);
            notifier.notifyBluetoothMissing();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        //toggle menu
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mLineChart = findViewById(R.id.line_chart);

        // mMessageReceiver listens for the global "UpdateUI" broadcast sent when a survey is
        // finished, and mBluetoothReceiver listens on the local "bt_update" channel. Unregistering
        // first leaves a single registration if the same receiver was registered before.
        registerReceiver(mMessageReceiver, new IntentFilter("UpdateUI"));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBluetoothReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBluetoothReceiver, new IntentFilter("bt_update"));

        mPcmDataPoints = new ArrayList<>();
        // Opening the default Realm falls back in two steps. A migration error deletes the
        // database and reopens it with the schema-8 configuration. Any other error re-runs the
        // app's Realm setup and retries, again deleting on a migration error. Each deletion loses
        // all stored surveys and points.
        try {
            mRealm = Realm.getDefaultInstance();
        } catch (RealmMigrationNeededException e) {
            deleteRealmIfMigrationFails();
            mRealm = Realm.getDefaultInstance();
        } catch (Exception ex) {
            try {
                PCMManagerApp.getInstance().initRealm(this);
                mRealm = Realm.getDefaultInstance();
            } catch (RealmMigrationNeededException e) {
                deleteRealmIfMigrationFails();
                PCMManagerApp.getInstance().initRealm(this);
                mRealm = Realm.getDefaultInstance();
            }
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady, and mMap stays null until then.
        mapFragment.getMapAsync(RootActivity.this);

        final FloatingActionButton terrainFab = findViewById(R.id.terrain_fab);
        terrainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMap == null) return;
                // Toggles between normal and satellite; any map type other than normal switches
                // back to normal.
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    terrainFab.setImageResource(R.drawable.ic_maps_satellite);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    terrainFab.setImageResource(R.drawable.ic_maps_terrain);
                }
            }
        });

        // Toggle buttons for switching the survey views
        ToggleSwitch toggleButtons = findViewById(R.id.toggle_button_view);
        toggleButtons.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                ViewFlipper flipper = findViewById(R.id.survey_view_switcher);
                // The switch position is used directly as the flipper child index, so the switch
                // items must be in the same order as the flipper's children.
                flipper.setDisplayedChild(position);
            }
        });

        mSurveyRecycler = findViewById(R.id.survey_recycler_view);
        // updateSurveyUI ends by calling updateUiElements, so the lists are rebuilt here and
        // rebuilt again at the end of onCreate.
        RealmResults<SurveyLog> findActive = mRealm.where(SurveyLog.class).equalTo("isActive", true).findAll();
        if (findActive.size() > 0) {
            updateSurveyUI(true);
            SurveyLog activeSurveyLog = mRealm.where(SurveyLog.class).equalTo("isActive", true).findFirst();
            mPcmDataPoints.addAll(activeSurveyLog.getSurveyDataPoints());
        } else {
            updateSurveyUI(false);
        }

        ImageButton configButton = findViewById(R.id.chart_settings_button);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog can close only through the positive button, since it is not
                // cancelable and does not auto-dismiss. alwaysCallMultiChoiceCallback makes every
                // tick update mSelectedInts at once, so the stored selection changes before the
                // user confirms.
                MaterialDialog.Builder selectionDialog = new MaterialDialog.Builder(RootActivity.this)
                        .title(R.string.dialog_chart_values_title)
                        .content(R.string.dialog_chart_values_desc)
                        .items(R.array.unit_y_axis_entries)
                        .cancelable(false)
                        .autoDismiss(false)
                        .alwaysCallMultiChoiceCallback()
                        .itemsCallbackMultiChoice(mSelectedInts,
                                new MaterialDialog.ListCallbackMultiChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                        mSelectedInts = which;
                                        return true;
                                    }
                                })
                        .positiveText(R.string.dialog_action_choose)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Accepts one or two series. For example, three ticks or none turn
                                // the prompt red and keep the dialog open, while one or two close
                                // it and redraw the chart.
                                if (mSelectedInts.length > 2 || mSelectedInts.length < 1) {
                                    dialog.getContentView().setTextColor(ContextCompat.getColor(RootActivity.this, R.color.uploadFailed));
                                } else {
                                    dialog.cancel();
                                    reInitLineChart();
                                }
                            }
                        });
                selectionDialog.show();
            }
        });
        updateUiElements();
    }

    /**
     * Deletes the whole database file for the schema-8 configuration and makes that configuration
     * the default, so the next getDefaultInstance opens an empty Realm;
     * deleteRealmIfMigrationNeeded also makes later schema mismatches wipe the data instead of
     * throwing. The no-survey text is extended with the migration-failed message.
     */
    private void deleteRealmIfMigrationFails() {
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .schemaVersion(8) // Schema number
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.deleteRealm(realmConfig);
        Realm.setDefaultConfiguration(realmConfig);
        TextView txtView = findViewById(R.id.no_active_survey);
        txtView.setText(getString(R.string.no_current_active_survey) + "\n\n" + getString(R.string.realm_migration_failed));
    }

    private void reattemptToInitRealmAfterMigrationFailure() {

    }

    /**
     * GUI handler for displaying data points in list format
     */
    private void initRecycler() {
        // Setup pcm data point recycler
        LinearLayoutManager layout = new LinearLayoutManager(this);
        mSurveyRecycler.setLayoutManager(layout);
        // The adapter wraps mPcmDataPointsList as it is at this moment; if that field is replaced
        // later, initRecycler must run again.
        PCMDataPointAdapter adapter = new PCMDataPointAdapter(this, mPcmDataPointsList);
        mSurveyRecycler.setAdapter(adapter);
    }

    /**
     * Queries for the latest datapoint in the Realm
     *
     * @return The most recent data point in the realm
     */
    private PCMDataPoint fetchLatestDataPoint() {
        // Searches every stored point, not only the active survey's, and sorts by transferstamp
        // descending so the first is the newest. An empty database yields null, which the info
        // views show as no data.
        RealmResults<PCMDataPoint> findLatest = mRealm.where(PCMDataPoint.class).findAll().sort("transferstamp", Sort.DESCENDING);
        if (findLatest != null && findLatest.size() >= 1) {
            return findLatest.first();
        }
        return null;
    }

    /**
     * Updates all the UI elements in the view. This pulls side loading and data-driven items,
     * not interaction based elements.
     */
    private void updateUiElements()
    {
        // Every shared list is reset before querying, so a screen with no active survey shows
        // nothing left from an earlier survey.
        Log.i("CS", "Updating UI elements");
        mPcmDataPoints = new ArrayList<>();
        mPcmDataPointsList = new RealmList<>();
        mMapPoints = new ArrayList<>();
        mSurveyPoints = null;
        PCMDataPoint latest = null;
        // Only a SurveyLog with isActive true and a non-null log id supplies points; otherwise the
        // info card falls back to the newest point in the whole database.
        SurveyLog activeSurveyLog = mRealm.where(SurveyLog.class).equalTo("isActive", true).findFirst();
        if (activeSurveyLog != null && activeSurveyLog.getLogId() != null) {
            Log.i("CS", "Have an active survey: " + activeSurveyLog.getLogId() + " (name:" + activeSurveyLog.getCustomName() + ")");
            // We have active survey logs, update views to reflect.
            mSurveyPoints = mRealm.where(PCMDataPoint.class)
                    .equalTo("surveyId", activeSurveyLog.getLogId()).findAll().sort("transferstamp", Sort.DESCENDING);
            // The map keeps only located points: a device location where gpsFixQuality, a string,
            // is not "0", or an external one where the numeric externalFixQuality is not 0.
            ArrayList<PCMDataPoint> gpsPoints = new ArrayList<>();
            gpsPoints.addAll(mSurveyPoints.where().beginGroup().notEqualTo("gpsFixQuality", "0").or().notEqualTo("externalFixQuality", 0)
                    .endGroup().findAll());
            if (mSurveyPoints.size() > 0) { // There are datapoints present
                mPcmDataPoints.addAll(mSurveyPoints);
                mPcmDataPointsList.addAll(mSurveyPoints);
                // Map points are unmanaged copies of the realm objects
                Realm bgRealm = Realm.getDefaultInstance();
                for (PCMDataPoint point : gpsPoints) {
                    // copyFromRealm returns a detached copy, so overwriting its coordinates below
                    // changes only what the map plots, not the stored point, and needs no write
                    // transaction. The copies stay usable after bgRealm is closed.
                    PCMDataPoint pcmDataCopy = bgRealm.copyFromRealm(point);
                    // Use the external coordinates for map plotting when there is an external fix
                    if (pcmDataCopy.getExternalFixQuality() > 0) {
                        pcmDataCopy.setLatitudeFromDouble(point.getExternalLatitude());
                        pcmDataCopy.setLongitudeFromDouble(point.getExternalLongitude());
                    }

                    mMapPoints.add(pcmDataCopy);
                }
                bgRealm.close();
                // The survey's newest point is first because mSurveyPoints is sorted by
                // transferstamp descending; the whole-database fallback runs only when the list is
                // empty.
                if (mPcmDataPointsList.size() >= 1) {
                    latest = mPcmDataPointsList.first();
                } else {
                    latest = fetchLatestDataPoint();
                }
            } else {
                latest = fetchLatestDataPoint();
            }
        } else {
            latest = fetchLatestDataPoint();
        }

        // These views read latest and the lists built above, so they must run after the queries.
        // The map is redrawn last.
        updateDataPointInfoView(latest);
        updateLastConnectedView(latest);
        updateLineChart();
        updateListView();
        updateMapView();
    }

    /**
     * Creates and draws a line chart for data points. Respects the values previously chosen by
     * the user, otherwise plots voltage and current.
     */
    private void updateLineChart() {
        // An empty mSelectedInts draws the default voltage and current pair directly; any stored
        // selection goes through reInitLineChart.
        if (mSelectedInts.length > 0) {
            // User has already chosen parameters, respect choice
            Log.i("CS", "User has already selected points, respecting choice");
            reInitLineChart();
        } else {
            // Print the default two values voltage & current
            initLinechart("f2", getString(R.string.chart_axis_voltage), getString(R.string.chart_axis_voltage_desc), R.color.uploadFailed, "f8dB", getString(R.string.chart_axis_current), getString(R.string.chart_axis_current_desc), R.color.colorAccent);
        }
    }

    /**
     * Updates the view element within pcmx info card that shows time stamp and pcmx id
     *
     * @param dataPoint PCMx data point that was last collected/imported
     */
    private void updateLastConnectedView(final PCMDataPoint dataPoint) {
        // Both fields are reset first, so a null point shows an empty timestamp and the unknown-id
        // text. A point shows its device name in the id line and "logIndex - yyyy-MM-dd HH:mm" in
        // the timestamp line; for example, log index 42 gives "42 - " followed by the time to the
        // minute.
        final TextView timestamp = findViewById(R.id.latest_timestamp_text_view);
        final TextView pcmxId = findViewById(R.id.latest_pcmx_id_text_view);
        timestamp.setText("");
        pcmxId.setText(getString(R.string.pcmx_id_unknown));
        if (dataPoint != null) {
            pcmxId.setText(getString(R.string.pcmx_id, dataPoint.getDeviceName()));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String stamp = dateFormat.format(dataPoint.getTimestamp());
            timestamp.setText(String.format("%1$d - %2$s", dataPoint.getLogIndex(), stamp));
        }
    }

    /**
     * Updates the GPS/location field in the card to show the GPS coordinates of the latest data
     * point collected/imported.
     *
     * @param dataPoint PCMx data point that was last collected/imported
     */
    private void updateDataPointInfoView(final PCMDataPoint dataPoint) {
        // The walk buttons start disabled and are turned on only when the point has a location. A
        // device location (gpsFixQuality not "0") shows plain coordinates. Otherwise an external
        // one (externalFixQuality above 0) shows the external coordinates in bold with a trailing
        // asterisk. With neither, the location line is hidden.
        final TextView gpsTextView = findViewById(R.id.latest_gps_text_view);
        ImageButton walkBackward = findViewById(R.id.walk_backward_button);
        ImageButton walkForward = findViewById(R.id.walk_forward_button);
        walkBackward.setEnabled(false);
        walkForward.setEnabled(false);
        if (dataPoint != null) {
            if (!dataPoint.getGpsFixQuality().equals("0")) {
                gpsTextView.setVisibility(View.VISIBLE);

                gpsTextView.setText("(" + dataPoint.getLatitude() + ", " + dataPoint.getLongitude() + ")");
                gpsTextView.setTypeface(null, Typeface.NORMAL);
                walkBackward.setEnabled(true);
                walkForward.setEnabled(true);
            } else { // No PCMx GPS fix, test for external datapoints
                if (dataPoint.getExternalFixQuality() > 0) {
                    gpsTextView.setVisibility(View.VISIBLE);
                    gpsTextView.setText("(" + dataPoint.getExternalLatitude() + ", " + dataPoint.getExternalLongitude() + ")*");
                    gpsTextView.setTypeface(null, Typeface.BOLD);
                    // Shows walking arrows
                    walkBackward.setEnabled(true);
                    walkForward.setEnabled(true);
                } else {
                    gpsTextView.setVisibility(View.GONE);
                    gpsTextView.setTypeface(null, Typeface.NORMAL);
                    gpsTextView.setText("");
                    walkBackward.setEnabled(false);
                    walkForward.setEnabled(false);
                }
            }
            // If there was an external GPS name in as external gps name, show it
            final TextView externalGps = findViewById(R.id.external_gps_enabled_view);
            // The external GPS line appears whenever the point records a receiver name, whether or
            // not that receiver supplied a location.
            if (dataPoint.getExternalGPSName() != null) {
                externalGps.setText(getString(R.string.external_gps_name, dataPoint.getExternalGPSName()));
                externalGps.setVisibility(View.VISIBLE);
            } else {
                externalGps.setVisibility(View.GONE);
            }

            // set button listener
            ImageButton button = findViewById(R.id.latest_datapoint_info_button);
            // These listeners capture this particular point and replace those set on the previous
            // refresh with a non-null point.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PCMManagerApp.showDialogForDataPoint(RootActivity.this, dataPoint, false, 0);
                }
            });

            walkBackward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(RootActivity.this, WalkBackActivity.class);
                    // The walk screens receive only the point's id, under the datapointId extra.
                    intent.putExtra("datapointId", dataPoint.getId());
                    startActivity(intent);
                }
            });

            walkForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(RootActivity.this, WalkForwardActivity.class);
                    intent.putExtra("datapointId", dataPoint.getId());
                    startActivity(intent);
                }
            });
        } else {
            gpsTextView.setVisibility(View.GONE);
            gpsTextView.setTypeface(null, Typeface.NORMAL);
            gpsTextView.setText("");
            walkBackward.setEnabled(false);
            walkForward.setEnabled(false);
        }
    }

    /**
     * Updates the UI based on whether there is an active survey or not
     *
     * @param surveyActive True if the is a current active survey job taking place
     */
    private void updateSurveyUI(boolean surveyActive) {
        // Child 1 of the content switcher is shown while a survey is active and child 0 otherwise.
        // One button serves both roles, and its text and listener are swapped between finishing
        // and starting a survey.
        ViewSwitcher viewSwitcher = findViewById(R.id.content_view_switcher);
        if (surveyActive) {
            viewSwitcher.setDisplayedChild(1);
            AppCompatButton startSurvey = findViewById(R.id.start_survey_button);
            startSurvey.setText(R.string.finish_survey);
            startSurvey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ViewSwitcher viewSwitcher = findViewById(R.id.content_view_switcher);
                    viewSwitcher.setDisplayedChild(0);
                    // Terminates the survey
                    mRealm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            SurveyLog activeSurveyLog = realm.where(SurveyLog.class).equalTo("isActive", true).findFirst();
                            // Delete a survey without datapoints, otherwise set endDate, active to false, save surveyLog
                            if (activeSurveyLog.getSurveyDataPoints().size() == 0) {
                                activeSurveyLog.deleteFromRealm();
                                updateSurveyUI(false);
                            } else {
                                activeSurveyLog.setEndDate(Calendar.getInstance().getTime());
                                activeSurveyLog.setActive(false);
                                realm.copyToRealmOrUpdate(activeSurveyLog);
                                Intent intent = new Intent("UpdateUI");
                                RootActivity.this.sendBroadcast(intent);
                                updateSurveyUI(false);
                            }
                        }
                    });
                    // After the transaction, the cached lists, list view, chart and map are
                    // emptied before updateUiElements repopulates them from the database.
                    Log.i("CS", "Ensuring data is removed");
                    mPcmDataPoints = new ArrayList<>();
                    mPcmDataPointsList = new RealmList<>();
                    mMapPoints = new ArrayList<>();
                    mSurveyPoints = null;
                    initRecycler();
                    mLineChart.clear();
                    if (mMap != null) mMap.clear();
                    mLineChart.invalidate();
                    updateUiElements();
                }
            });
        } else {
            viewSwitcher.setDisplayedChild(0);
            AppCompatButton startSurvey = findViewById(R.id.start_survey_button);
            startSurvey.setText(R.string.start_survey);
            startSurvey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting a survey first empties the screen. Paired devices are then filtered
                    // by PCMManagerApp.isValidPattern on their names and offered in a
                    // single-choice dialog; without an adapter the set is empty and the dialog
                    // lists nothing.
                    Log.i("CS", "Ensuring data is removed");
                    mPcmDataPoints = new ArrayList<>();
                    mPcmDataPointsList = new RealmList<>();
                    mMapPoints = new ArrayList<>();
                    mSurveyPoints = null;
                    initRecycler();
                    mLineChart.clear();
                    if (mMap != null) mMap.clear();
                    mLineChart.invalidate();

                    final ViewSwitcher viewSwitcher = findViewById(R.id.content_view_switcher);
                    final SharedPreferences prefs = PCMManagerApp.getApplicationSharedPreferences();
                    final String unitType = prefs.getString("unit_list", "metric");

                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    final Set<BluetoothDevice> bondedDevices = bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : new HashSet<BluetoothDevice>();
                    final List<BluetoothDevice> validDevices = new ArrayList<BluetoothDevice>();
                    List<String> validDeviceNames = new ArrayList<String>();
                    if (bondedDevices.size() > 0) {
                        // There are paired devices. Get the name of each valid paired device.
                        for (final BluetoothDevice device : bondedDevices) {
                            if (PCMManagerApp.isValidPattern(device.getName())) {
                                validDevices.add(device);
                                validDeviceNames.add(device.getName());
                            }
                        }
                    }
                    MaterialDialog.Builder selectionDialog = new MaterialDialog.Builder(RootActivity.this)
                            .title(R.string.dialog_start_survey_title)
                            .content(R.string.dialog_select_pcm_desc)
                            .items(validDeviceNames)
                            .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View view, int which, final CharSequence text) {
                                    // Start survey dialog
                                    // Checks that no other survey has under use the same survey name
                                    MaterialDialog.Builder surveyDialogBuilder = new MaterialDialog.Builder(RootActivity.this)
                                            .title(String.format(getString(R.string.dialog_start_survey_edit_title), text.toString()))
                                            .customView(R.layout.dialog_start_survey, true)
                                            .negativeText(R.string.dialog_cancel)
                                            .positiveText(R.string.dialog_action_start_survey)
                                            .autoDismiss(false)
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    final TextView surveyNameText = dialog.getCustomView().findViewById(R.id.survey_name_edit_text);
                                                    final TextView pipeRadiusText = dialog.getCustomView().findViewById(R.id.depth_offset_edit_text);
                                                    final TextInputLayout depthInputLayout = dialog.getCustomView().findViewById(R.id.depth_text_input_layout);

                                                    // A numeric depth offset is required. A survey is created
                                                    // only if no existing survey has the same custom
                                                    // name; a duplicate name is marked in red instead.
                                                    if (pipeRadiusText.getText().toString().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)")) {
                                                        // shows duplicate survey name
                                                        SurveyLog existingSurvey = mRealm.where(SurveyLog.class).equalTo("customName", surveyNameText.getText().toString()).findFirst();
                                                        // A survey with the same custom name blocks
                                                        // creation: the name field turns red with an error
                                                        // and the dialog stays open.
                                                        if (existingSurvey != null) {
                                                            surveyNameText.setTextColor(Color.RED);
                                                            surveyNameText.setError(getString(R.string.duplicate_survey_name));
                                                        } else {
                                                            viewSwitcher.setDisplayedChild(1);
                                                            mRealm.executeTransaction(new Realm.Transaction() {
                                                                @Override
                                                                public void execute(Realm realm) {
                                                                    // The regex check guarantees parseable text: an
                                                                    // optional sign, then digits with an optional
                                                                    // fraction or a leading dot, so "12", "-0.5", ".5"
                                                                    // and "3." pass. Imperial input is stored in metres
                                                                    // by dividing by 3.28084; for example, 10 ft becomes
                                                                    // about 3.048 m.
                                                                    Double offset = Double.valueOf(pipeRadiusText.getText().toString());
                                                                    if (unitType.equals("imperial")) {
                                                                        // Convert the input the metres for saving
                                                                        offset = offset / 3.28084;
                                                                    }
                                                                    // The new SurveyLog is built from the device name
                                                                    // picked in the first dialog, the custom name and
                                                                    // the offset in metres, then saved with a start
                                                                    // date; updateSurveyUI(true) switches the button to
                                                                    // finish mode.
                                                                    SurveyLog activeSurveyLog = new SurveyLog(text.toString(), surveyNameText.getText().toString(), offset);
                                                                    activeSurveyLog.setStartDate(Calendar.getInstance().getTime());
                                                                    realm.copyToRealmOrUpdate(activeSurveyLog);
                                                                    updateSurveyUI(true);
                                                                }
                                                            });
                                                            dialog.dismiss();
                                                        }
                                                    } else {
                                                        // No input
                                                        depthInputLayout.setErrorEnabled(true);
                                                        depthInputLayout.setError(getString(R.string.error_depth_min_length));
                                                    }
                                                }
                                            });
                                    // The dialog is built before it is shown so the units label in
                                    // its custom view can read feet or metres, matching how the
                                    // offset will be interpreted.
                                    MaterialDialog surveyDialog = surveyDialogBuilder.build();
                                    TextView unitText = surveyDialog.getCustomView().findViewById(R.id.units_text_view);
                                    if (unitType.equals("imperial")) {
                                        unitText.setText(R.string.feet);
                                    } else {
                                        unitText.setText(R.string.metres);
                                    }
                                    surveyDialog.show();
                                    return false;
                                }
                            });
                    selectionDialog.show();
                }
            });
        }
        // Every call ends with a full UI refresh, so a change of survey state also redraws the
        // chart, list and map.
        updateUiElements();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open navigation drawer first, and leaves the activity only when the
        // drawer is already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_root, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes each registration made in onCreate and then closes mRealm, which has to stay open
        // until here because the receivers and listeners query it.
        unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBluetoothReceiver);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        Timber.d("Receiver unregistered in onDestroy");
        mRealm.close();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes before any action. Each item starts its own activity, except the
        // manual item, which first asks for a language.
        drawer.closeDrawer(GravityCompat.START);
        if (item.getItemId() == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (item.getItemId() == R.id.nav_bluetooth) {
            startActivity(new Intent(this, PairActivity.class));
        } else if (item.getItemId() == R.id.nav_surveys) {
            startActivity(new Intent(this, SurveyHistoryActivity.class));
        } else if (item.getItemId() == R.id.nav_app_settings) {
            startActivity(new Intent(this, UserSettingsActivity.class));
        } else if (item.getItemId() == R.id.nav_history) {
            startActivity(new Intent(this, LogHistoryActivity.class));
        } else if (item.getItemId() == R.id.nav_external_gps) {
            startActivity(new Intent(this, ExternalGpsActivity.class));
        } else if (item.getItemId() == R.id.nav_manual) {
            // Show manual
            MaterialDialog.Builder selectionDialog = new MaterialDialog.Builder(this);
            selectionDialog
                    .title(R.string.dialog_manuals_title)
                    .items(R.array.language)
                    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            Intent intent = new Intent(RootActivity.this, PDFActivity.class);
                            // Index 0 opens the "manual" document and index 1 the "chinese_manual"
                            // one, both with the same title; any other index starts PDFActivity
                            // with no document extras.
                            switch(which){
                                case 0:
                                    Log.d("TAG","---------english manual"+which);
                                    intent.putExtra("pdf","manual");
                                    intent.putExtra("pdf_name", getString(R.string.title_app_user_manual));
                                    break;
                                case 1:
                                    Log.d("TAG","---------chinese manual"+which);
                                    intent.putExtra("pdf","chinese_manual");
                                    intent.putExtra("pdf_name", getString(R.string.title_app_user_manual));
                                    break;
                            }
                            startActivity(intent);
                            return true;
                        }
                    });
            selectionDialog.show();
        }
        return true;
    }


    /**
     * Map callback
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map and builds a cluster manager with the ClusterIcon renderer, the same
        // click handling as updateMapView, and the current mMapPoints. It runs after the
        // getMapAsync call in onCreate and again after each updateMapView on an existing map, so
        // the markers follow the lists from the latest updateUiElements.
        mMap = googleMap;
        mClusterManager = new ClusterManager<>(this, mMap);
        mClusterManager.setRenderer(new ClusterIcon(this, mMap, mClusterManager));
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterItemClick(PCMDataPoint item) {
                PCMManagerApp.showDialogForDataPoint(RootActivity.this, item, false, 0);
                return false;
            }
        });
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterClick(final Cluster<PCMDataPoint> cluster) {
                // The same 25-point limit as in updateMapView: larger clusters show a message
                // instead of a record list.
                if (cluster.getSize() > 25) {
                    MaterialDialog.Builder selectionDialog = new MaterialDialog.Builder(RootActivity.this);
                    selectionDialog.positiveText(R.string.dialog_accept_ok);
                    selectionDialog.title(R.string.dialog_title_error_cluster);
                    selectionDialog.content(R.string.dialog_content_error_cluster);
                    selectionDialog.show();
                } else {
                    MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                        @Override
                        public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                            PCMManagerApp.showDialogForDataPoint(RootActivity.this, (PCMDataPoint) cluster.getItems().toArray()[index], false, 0);
                        }
                    });
                    for (PCMDataPoint point : cluster.getItems()) {
                        SimpleDateFormat stampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String stamp = stampFormat.format(point.getTimestamp());
                        adapter.add(new MaterialSimpleListItem.Builder(RootActivity.this).
                                content(point.getDeviceName() + " - " + stamp).build());
                    }
                    MaterialDialog.Builder selectionDialog = new MaterialDialog.Builder(RootActivity.this);
                    selectionDialog.title(R.string.select_log_record);
                    selectionDialog.adapter(adapter, null).show();
                }
                return true;
            }
        });
        // Camera-idle events let the cluster manager regroup markers at the new zoom, and marker
        // clicks reach the listeners above only through it.
        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        if (mMapPoints != null) {
            if (mMapPoints.size() > 0) {
                for (PCMDataPoint point : mMapPoints) {
                    mClusterManager.addItem(point);
                }
                // The camera moves to the first map point at zoom 15. Here an empty list also
                // resets the view to (0, 0) at zoom 0, the same as a null list.
                PCMDataPoint point0 = mMapPoints.get(0);
                // Presumably they are at the latest point, so move the map
                CameraUpdate center = null;
                if (point0.getExternalFixQuality() > 0) {
                    center = CameraUpdateFactory.newLatLngZoom(new LatLng(point0.getExternalLatitude(),
                            point0.getExternalLongitude()), 15f);
                } else {
                    center = CameraUpdateFactory.newLatLngZoom(new LatLng(point0.getLatitude(),
                            point0.getLongitude()), 15f);
                }
                mMap.animateCamera(center);
            } else {
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 0f);
                mMap.animateCamera(center);
            }
        } else {
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 0f);
            mMap.animateCamera(center);
        }
        Log.i("CS", "Finished drawing maps");
    }
}
