/*
 * Shows one survey log, chosen by the "SurveyId" intent extra, in three views that a toggle
 * switches between: a clustered map of the points that have a position fix, a line chart of chosen
 * readings against survey distance, and a multi-select list of every point. reloadData rebuilds
 * the point lists from the Realm survey log, and updateUiElements then rebuilds the chart, list
 * and map from those lists. The map itself is only filled once onMapReady runs. The chart dialog
 * stores its choice in mSelectedInts, and reInitLineChart turns that choice into point field
 * names. Rows ticked in the list collect in mSelectedDatapoints, which the delete and share menu
 * actions act on; share writes a CSV and offers it through a share chooser.
 */
package com.garnoren.pcmmanager.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import belka.us.androidtoggleswitch.widgets.BaseToggleSwitch;
import belka.us.androidtoggleswitch.widgets.ToggleSwitch;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.davidecirillo.multichoicerecyclerview.MultiChoiceRecyclerView;
import com.davidecirillo.multichoicerecyclerview.listeners.MultiChoiceSelectionListener;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.realm.implementation.RealmLineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.adapter.PCMDataPointAdapter;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.util.ClusterIcon;
import com.garnoren.pcmmanager.util.GenerateCsv;
import com.garnoren.pcmmanager.util.PCMDataParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;
import com.garnoren.pcmmanager.view.VerticalTextView;
import com.vistrav.ask.annotations.AskGranted;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

public class SurveyDetailActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Stays null until onMapReady runs, and the terrain button reads it directly, so the map must
     * be loaded before that button is used.
     */
    private GoogleMap mMap;
    private MultiChoiceRecyclerView mDatapointRecycler;
    /**
     * The same list object is given to the list adapter, so a position reported by the selection
     * listener indexes the matching point here.
     */
    private RealmList<PCMDataPoint> mPcmDataPoints;
    /**
     * Live results over all of the survey's points, in the log's own list order.
     */
    private RealmResults<PCMDataPoint> mSurveyPoints = null;
    /**
     * Holds the points ticked in the list. resetToolbar and the delete action replace it with a
     * fresh empty list.
     */
    private ArrayList<PCMDataPoint> mSelectedDatapoints = new ArrayList<>();
    /**
     * Holds the points kept by the fix filter in reloadData: either the GPS fix quality or the
     * external fix quality is non-zero.
     */
    private ArrayList<PCMDataPoint> mPointsWithFix;
    /**
     * Holds detached copies of the points with a fix; these copies, not the managed points, are
     * the items placed in the cluster manager.
     */
    private ArrayList<PCMDataPoint> mMapPoints;
    /**
     * mClusterManager is built anew in onMapReady and again in updateMapView, and its click
     * listeners open the point dialogs.
     */
    private ClusterManager<PCMDataPoint> mClusterManager, mClusterManagerExt;
    private String mSurveyId;
    /**
     * This is the custom name of the log; when it is empty the activity title falls back to the
     * survey id.
     */
    private String mSurveyTitle ;
    private LineChart mLineChart;
    /**
     * Holds indexes into the chart dialog's list of readings: 0 voltage (f2), 1 current (f8dB), 2
     * current loss, 3 cover depth, 4 f3dB, 5 locate loss. The default {0,1} draws voltage on the
     * left axis and current on the right.
     */
    private Integer[] mSelectedInts = {0,1};

    /**
     * Opened in onCreate and closed in onDestroy. It serves the log lookup and the delete
     * transactions.
     */
    private Realm mRealm;
    /**
     * This is the managed log found by id. The delete action fetches it again before recomputing
     * distances.
     */
    private SurveyLog mSurveyLog;

    @Override
    protected void onResume() {
        // onResume also runs after onCreate, so on first display the data is loaded and the chart
        // drawn both here and in onCreate's updateUiElements. On return from another screen, this
        // picks up changes made there.
        super.onResume();
        reloadData();
        updateLineChart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        // Without the extra there is nothing to show. Finishing before Realm opens is why
        // onDestroy checks mRealm for null.
        if(!intent.hasExtra("SurveyId")) {
            this.finish();
            return;
        }

        mSurveyId = intent.getStringExtra("SurveyId");

        // Obtain a Realm instance
        try{
            // If the default instance can't be obtained, the app object sets Realm up and the call
            // is tried once more; a second failure propagates.
            mRealm = Realm.getDefaultInstance();
        } catch (Exception e)
        {
            PCMManagerApp.getInstance().initRealm(this);
            mRealm = Realm.getDefaultInstance();
        }
        mSurveyLog = mRealm.where(SurveyLog.class).equalTo("id", mSurveyId).findFirst();

        mSurveyTitle = mSurveyLog.getCustomName();
        // A custom name of length 0 shows the raw survey id instead. This same fallback is
        // repeated in each chart and toolbar method, because they set the title again.
        setTitle(mSurveyTitle.length() > 0 ? mSurveyTitle : mSurveyId);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map loads asynchronously; onMapReady fills it with points and moves the camera once
        // it is ready.
        mapFragment.getMapAsync(this);

        final FloatingActionButton terrainFab = findViewById(R.id.terrain_fab);
        terrainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any type other than normal (only satellite is set here) switches back to normal,
                // and the button icon changes along with it.
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL){
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    terrainFab.setImageResource(R.drawable.ic_maps_satellite);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    terrainFab.setImageResource(R.drawable.ic_maps_terrain);
                }
            }
        });

        mLineChart = findViewById(R.id.line_chart);
        ToggleSwitch switchButton = findViewById(R.id.toggle_button_view);
        switchButton.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // The toggle position is used directly as the flipper child index, so the toggle
                // order must match the order of the flipper's children.
                ViewFlipper viewFlipper = findViewById(R.id.survey_view_flipper);
                viewFlipper.setDisplayedChild(position);
                // Switching views clears any list selection and restores the plain toolbar, so the
                // selection menu does not linger over the map or chart.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDatapointRecycler.deselectAll();
                        resetToolbar();
                    }
                });
            }
        });

        mDatapointRecycler = findViewById(R.id.datapoint_recycler_view);

        ImageButton chartSettingsButton = findViewById(R.id.chart_settings_button);

        chartSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not cancelable and autoDismiss off, so the dialog closes only through the
                // positive button once the selection is valid.
                new MaterialDialog.Builder(SurveyDetailActivity.this)
                        .title(R.string.dialog_chart_values_title)
                        .content(R.string.dialog_chart_values_desc)
                        .items(R.array.unit_y_axis_entries)
                        .cancelable(false)
                        .autoDismiss(false)
                        .alwaysCallMultiChoiceCallback()
                        .itemsCallbackMultiChoice(mSelectedInts, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                // With alwaysCallMultiChoiceCallback, every tick or untick lands
                                // here at once, so mSelectedInts holds the live selection even
                                // while it is invalid.
                                mSelectedInts = which;
                                return true;
                            }
                        })
                        .positiveText(R.string.dialog_action_choose)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Only one or two series can be drawn. For example, ticking
                                // {0,1,3} turns the content text the error colour and leaves the
                                // dialog open, while {0,3} closes it and redraws.
                                if(mSelectedInts.length > 2 || mSelectedInts.length < 1 )
                                    dialog.getContentView().setTextColor(ContextCompat.getColor(SurveyDetailActivity.this, R.color.uploadFailed));
                                else
                                {
                                    dialog.cancel();
                                    reInitLineChart();
                                }

                            }
                        }).show();
            }
        });

        // Runs before the map is ready, so the map part of this first pass finds mMap still null.
        updateUiElements();
    }

    private void reInitLineChart()
    {
        // Reads the default shared preferences. Any unit value other than "metric" picks the
        // imperial cover-depth field.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Log.i("CS", "Survey title : " + mSurveyTitle);
        setTitle(mSurveyTitle.length() > 0 ? mSurveyTitle : mSurveyId);
        String unitsList = sharedPref.getString("unit_list", "metric");
        Log.i("CS", "Redrawing line chart with unit: " + unitsList);

        // One choice gives a single series on the left axis, and the empty second field tells
        // initLinechart to draw it alone. For example, {3} with metric units draws "coverDepth" in
        // the success colour.
        if(mSelectedInts.length == 1)
        {
            // An index outside 0–5 matches no case, so nothing is redrawn.
            switch (mSelectedInts[0])
            {
                case 0:
                    // Voltage
                    initLinechart("f2", getString(R.string.chart_axis_voltage), getString(R.string.chart_axis_voltage_desc), R.color.uploadFailed, "", "", "", -1);
                    break;
                case 1:
                    // current
                    initLinechart("f8dB", getString(R.string.chart_axis_current), getString(R.string.chart_axis_current_desc), R.color.colorAccent, "", "", "", -1);
                    break;
                case 3:
                    // coverDepth
                    if(unitsList.equals("metric"))
                        initLinechart("coverDepth", getString(R.string.chart_axis_depth), getString(R.string.chart_axis_depth_desc), R.color.uploadSuccess, "", "", "", -1);
                    else
                        initLinechart("coverDepthImperial", getString(R.string.chart_axis_depth), getString(R.string.chart_axis_depthImperial_desc), R.color.uploadSuccess, "", "", "", -1);
                    break;
                case 2:
                    // currentLoss
                    initLinechart("currentLoss", getString(R.string.chart_axis_currentloss), getString(R.string.chart_axis_currentloss_desc), R.color.colorPrimaryDark, "", "", "", -1);
                    break;
                case 4:
                    // elcd
                    initLinechart("f3dB", getString(R.string.chart_axis_elcd), getString(R.string.chart_axis_elcd_desc), R.color.ELCD, "", "", "", -1);
                    break;
                case 5:
                    // locateLoss
                    initLinechart("locateCurrentLoss", getString(R.string.chart_axis_locateLoss), getString(R.string.chart_axis_locateLoss_desc), R.color.LFCD, "", "", "", -1);
                    break;
            }
        }
        else{
            // With two choices, the first index becomes the left-axis series and the second the
            // right-axis series; {0,1} gives f2 on the left and f8dB on the right. Only the first
            // two entries are read.
            String firstField, firstText, firstDesc, secondField, secondText, secondDesc;
            int firstColor, secondColor;
            switch (mSelectedInts[0])
            {
                case 0:
                    // Voltage
                    firstField = "f2";
                    firstText = getString(R.string.chart_axis_voltage);
                    firstColor = R.color.uploadFailed;
                    firstDesc = getString(R.string.chart_axis_voltage_desc);
                    break;
                case 1:
                    // current
                    firstField = "f8dB";
                    firstText = getString(R.string.chart_axis_current);
                    firstColor = R.color.colorAccent;
                    firstDesc = getString(R.string.chart_axis_current_desc);
                    break;
                case 3:
                    // coverDepth
                    firstField = unitsList.equals("metric") ? "coverDepth" : "coverDepthImperial";
                    firstText = getString(R.string.chart_axis_depth);
                    firstColor = R.color.uploadSuccess;
                    firstDesc = unitsList.equals("metric") ? getString(R.string.chart_axis_depth_desc) : getString(R.string.chart_axis_depthImperial_desc);
                    break;
                case 2:
                    // currentLoss
                    firstField = "currentLoss";
                    firstText = getString(R.string.chart_axis_currentloss);
                    firstColor = R.color.colorPrimaryDark;
                    firstDesc = getString(R.string.chart_axis_currentloss_desc);
                    break;
                case 4:
                    // elcd
                    firstField = "f3dB";
                    firstText = getString(R.string.chart_axis_elcd);
                    firstColor = R.color.ELCD;
                    firstDesc = getString(R.string.chart_axis_elcd_desc);
                    break;
                case 5:
                    // locateLoss
                    firstField = "locateCurrentLoss";
                    firstText = getString(R.string.chart_axis_locateLoss);
                    firstColor = R.color.LFCD;
                    firstDesc = getString(R.string.chart_axis_locateLoss_desc);
                    break;
                // An index outside 0–5 leaves this series with no field, no label and a colour of
                // 0.
                default:
                    firstField = null;
                    firstText = null;
                    firstColor = 0;
                    firstDesc = null;
                    break;
            }
            switch (mSelectedInts[1])
            {
                case 0:
                    // Voltage
                    secondField = "f2";
                    secondText = getString(R.string.chart_axis_voltage);
                    secondColor = R.color.uploadFailed;
                    secondDesc = getString(R.string.chart_axis_voltage_desc);
                    break;
                case 1:
                    // current
                    secondField = "f8dB";
                    secondText = getString(R.string.chart_axis_current);
                    secondColor = R.color.colorAccent;
                    secondDesc = getString(R.string.chart_axis_current_desc);
                    break;
                case 3:
                    // coverDepth
                    secondField = unitsList.equals("metric") ? "coverDepth" : "coverDepthImperial";
                    secondText = getString(R.string.chart_axis_depth);
                    secondColor = R.color.uploadSuccess;
                    secondDesc = unitsList.equals("metric") ? getString(R.string.chart_axis_depth_desc) : getString(R.string.chart_axis_depthImperial_desc);
                    break;
                case 2:
                    // currentLoss
                    secondField = "currentLoss";
                    secondText = getString(R.string.chart_axis_currentloss);
                    secondColor = R.color.colorPrimaryDark;
                    secondDesc = getString(R.string.chart_axis_currentloss_desc);

                    break;
                case 4:
                    // elcd
                    secondField = "f3dB";
                    secondText = getString(R.string.chart_axis_elcd);
                    secondColor = R.color.ELCD;
                    secondDesc = getString(R.string.chart_axis_elcd_desc);

                    break;
                case 5:
                    // locateLoss
                    secondField = "locateCurrentLoss";
                    secondText = getString(R.string.chart_axis_locateLoss);
                    secondColor = R.color.LFCD;
                    secondDesc = getString(R.string.chart_axis_locateLoss_desc);
                    break;
                default:
                    secondField = null;
                    secondText = null;
                    secondColor = 0;
                    secondDesc = null;

                    break;
            }

            // Any second index that matches none of the cases reaches initLinechart with null
            // values for that series.
            initLinechart(firstField, firstText, firstDesc, firstColor, secondField, secondText, secondDesc, secondColor);
            return;
        }
    }

    private void reloadData()
    {
        // Builds a new list each time, so the adapter set up later in initRecycler gets a fresh
        // snapshot rather than the previous one.
        mPcmDataPoints = new RealmList<>();
        RealmList<PCMDataPoint> dataPoints = mSurveyLog.getSurveyDataPoints();
        mSurveyPoints = dataPoints.where().findAll();
        dataPoints.where().findAll().sort("transferstamp", Sort.DESCENDING);

        mMapPoints = new ArrayList<>();
        mPointsWithFix = new ArrayList<>();
        // The GPS quality is stored as a string and compared with "0", while the external quality
        // is an integer compared with 0. A point stays in if either is non-zero.
        mPointsWithFix.addAll((mSurveyPoints.where().beginGroup().notEqualTo("gpsFixQuality", "0").or().notEqualTo("externalFixQuality", 0).endGroup().findAll()));

        mPcmDataPoints.addAll(mSurveyPoints);
        // A separate instance is opened only for copyFromRealm and is closed after the loop.
        Realm realm = Realm.getDefaultInstance();

        for (PCMDataPoint dataPoint :
                mPointsWithFix) {
            // Copying detaches the point, so overwriting its position below changes only the map
            // item and never the stored record. Changing a managed object outside a transaction
            // would throw.
            PCMDataPoint pointToAdd = realm.copyFromRealm(dataPoint);
            // When there is an external fix, its coordinates replace the point's own, so the
            // marker shows the external position.
            if(pointToAdd.getExternalFixQuality() > 0) {
                pointToAdd.setLatitudeFromDouble(dataPoint.getExternalLatitude());
                pointToAdd.setLongitudeFromDouble(dataPoint.getExternalLongitude());
            }
            mMapPoints.add(pointToAdd);
        }
        realm.close();
        Log.i("CS", "Finished adding map points");
    }

    private void initRecycler() {
        Log.i("CS", "Survey title : " + mSurveyTitle + " Data points: " + mPcmDataPoints.size());
        setTitle(mSurveyTitle.length() > 0 ? mSurveyTitle : mSurveyId);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The adapter is handed mPcmDataPoints itself, so the positions in the listener below and
        // the rows on screen refer to the same list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mDatapointRecycler.setLayoutManager(layoutManager);
        mDatapointRecycler.setAdapter(new PCMDataPointAdapter(this, mPcmDataPoints));
        mDatapointRecycler.setMultiChoiceToolbar(this, toolbar, mSurveyTitle, getString(R.string.logs_selected));
        mDatapointRecycler.setMultiChoiceSelectionListener(new MultiChoiceSelectionListener() {
            @Override
            public void OnItemSelected(int position, int selectedItemsCount, int totalItemsCount) {
                // The selection menu is inflated only when the first item is ticked, so ticking
                // more rows does not add duplicate menu items.
                if(selectedItemsCount == 1)
                    getMenuInflater().inflate(R.menu.datapoint_menu, toolbar.getMenu());
                mSelectedDatapoints.add(mPcmDataPoints.get(position));
            }

            @Override
            public void OnItemDeselected(int position, int selectedItemsCount, int totalItemsCount) {
                // The point is removed by object match. When the count drops to zero, the toolbar
                // goes back to normal navigation.
                mSelectedDatapoints.remove(mPcmDataPoints.get(position));
                if(selectedItemsCount == 0)
                    resetToolbar();
            }

            @Override
            public void OnSelectAll(int selectedItemsCount, int totalItemsCount) {
            }

            // Also reached through deselectAll, which both the view toggle and the delete action
            // call.
            @Override
            public void OnDeselectAll(int selectedItemsCount, int totalItemsCount) {
                resetToolbar();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs whenever a getMapAsync request completes, both from onCreate and from
        // updateMapView, and rebuilds the cluster manager and markers each time.
        mMap = googleMap;
        mClusterManager = new ClusterManager<>(this, mMap);
        // Markers are drawn through the app's ClusterIcon renderer rather than the library
        // default.
        mClusterManager.setRenderer(new ClusterIcon(this, mMap, mClusterManager));
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterItemClick(PCMDataPoint dataPoint) {
                PCMManagerApp.showDialogForDataPoint(SurveyDetailActivity.this, dataPoint, false, 0);
                // Returning false leaves the map's default marker handling in place after the
                // dialog opens.
                return false;
            }
        });
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterClick(final Cluster<PCMDataPoint> cluster) {
                // Clusters of more than 25 points show an error dialog instead of a list to pick
                // from.
                if (cluster.getSize() > 25) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(SurveyDetailActivity.this);
                    builder.positiveText(R.string.dialog_accept_ok);
                    builder.title(R.string.dialog_title_error_cluster);
                    builder.content(R.string.dialog_content_error_cluster);
                    builder.show();

                } else {
                    // A list row's index is mapped back to a point through
                    // cluster.getItems().toArray(), the same collection iterated below to build
                    // the rows.
                    MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                        @Override
                        public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                            PCMManagerApp.showDialogForDataPoint(SurveyDetailActivity.this, (PCMDataPoint) cluster.getItems().toArray()[index], false, 0);
                        }
                    });
                    for (PCMDataPoint dataPoint : cluster.getItems()) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Each row reads "device name - yyyy-MM-dd HH:mm:ss" from the point's
                        // timestamp.
                        adapter.add(new MaterialSimpleListItem.Builder(SurveyDetailActivity.this).content(dataPoint.getDeviceName() + " - " + sdf.format(dataPoint.getTimestamp())).build());
                    }
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(SurveyDetailActivity.this);
                    builder.title(R.string.select_log_record);
                    builder.adapter(adapter, null);
                    builder.show();
                }
                // Returning true consumes the click, so the map doesn't apply its default handling
                // for it.
                return true;
            }
        });
        // The cluster manager re-clusters when the camera settles and routes marker taps to the
        // listeners above.
        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);

        for(PCMDataPoint point : mMapPoints) {
            mClusterManager.addItem(point);
        }

        if(mMapPoints.size() > 0) {
            // The camera goes to the last point in the list at zoom 15, preferring the external
            // coordinates when that point has an external fix.
            PCMDataPoint latestPoint = mMapPoints.get(mMapPoints.size() -1);

            CameraUpdate zoom;

            if (latestPoint.getExternalFixQuality() > 0) {
                LatLng markerLatLong = new LatLng(latestPoint.getExternalLatitude(), latestPoint.getExternalLongitude());
                zoom = CameraUpdateFactory.newLatLngZoom(markerLatLong, 15);
            } else {
                LatLng markerLatLong = new LatLng(latestPoint.getLatitude(), latestPoint.getLongitude());
                zoom = CameraUpdateFactory.newLatLngZoom(markerLatLong, 15);
            }
            mMap.animateCamera(zoom);
        }
        else
        {
            // With no points to show, the camera moves to latitude 0, longitude 0 at zoom 0, a
            // view of the whole world.
            CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 0);
            mMap.animateCamera(zoom);
        }
    }

    private void resetToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Drops the selection menu inflated in OnItemSelected.
        toolbar.getMenu().clear();
        // The navigation button leaves the screen again instead of clearing a selection.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The toolbar is registered as the action bar again so that the home settings below take
        // effect. Passing 0 as the indicator restores the default up arrow.
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Starts a fresh empty selection, so rows ticked before no longer count for delete or
        // share.
        mSelectedDatapoints = new ArrayList<>();
        Log.i("CS", "Survey title : " + mSurveyTitle);
        setTitle(mSurveyTitle.length() > 0 ? mSurveyTitle : mSurveyId);
    }

    private void initLinechart(String firstField , String firstFieldFull, String firstDesc, int firstColor, String secondField, String secondFieldFull, String secondDesc, int secondColor) {
        // Sorting by default field is done here:
        SharedPreferences sharedPref = PCMManagerApp.getApplicationSharedPreferences();
        Log.i("CS", "Survey title : " + mSurveyTitle);
        setTitle(mSurveyTitle.length() > 0 ? mSurveyTitle : mSurveyId);
        // Reads the app's own preferences object, where only the value "imperial" switches the x
        // axis to feet. reInitLineChart instead reads the default preferences and tests for
        // "metric".
        final String unitType = sharedPref.getString("unit_list", "metric");
        final String surveyLogLabel = unitType.equals("imperial") ? "surveyLogDistanceImperial" : "surveyLogDistance";
        Log.i("CS", "Locating all datapoints for survey " + mSurveyLog.getLogId());
        // The points are sorted ascending by the x field so the line runs from short to long
        // distance.
        final RealmResults<PCMDataPoint> sortedPoints = mSurveyLog.getSurveyDataPoints().where().findAll().sort(surveyLogLabel, Sort.ASCENDING);
        Log.i("CS", "mSurveyPoints gives " + sortedPoints.size() + " data points for mapping from current survey");

        LineData data;
        // An empty second field means one series. Otherwise the first series goes on the left axis
        // and the second on the right.
        if (!secondField.equals(""))
            data = new LineData(getPcmDataPointRealmLineDataSet(firstField, firstFieldFull, firstDesc, firstColor, surveyLogLabel, sortedPoints, YAxis.AxisDependency.LEFT), getPcmDataPointRealmLineDataSet(secondField, secondFieldFull, secondDesc, secondColor, surveyLogLabel, sortedPoints, YAxis.AxisDependency.RIGHT));
        else
            data = new LineData(getPcmDataPointRealmLineDataSet(firstField, firstFieldFull, firstDesc, firstColor, surveyLogLabel, sortedPoints, YAxis.AxisDependency.LEFT));

        XAxis xAxis = mLineChart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);

        // set data
        mLineChart.setData(data);
        // A tapped entry is matched back to the point whose distance field equals the entry's x
        // value exactly, taking the first match if several share it.
        mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                Log.i("CS", "X value: " + e.getX());
                if(unitType.equals("imperial")){
                    PCMDataPoint dataPoint = sortedPoints.where().equalTo("surveyLogDistanceImperial", e.getX()).findFirst();
                    Log.i("CS", "Chosen data point: " + dataPoint.getSurveyLogDistanceImperial());
                    PCMManagerApp.showDialogForDataPoint(SurveyDetailActivity.this, dataPoint, false, 0);

                } else {
                    PCMDataPoint dataPoint = sortedPoints.where().equalTo("surveyLogDistance", e.getX()).findFirst();
                    Log.i("CS", "Chosen data point: " + dataPoint.getSurveyLogDistance());
                    PCMManagerApp.showDialogForDataPoint(SurveyDetailActivity.this, dataPoint, false, 0);
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });

        // The chart description names the x-axis unit, feet or metres, following the same
        // preference test as the x field.
        Description description = new Description();
        if(unitType.equals("imperial"))
            description.setText(getString(R.string.chart_axis_distance) + " " +getString(R.string.chart_axis_feet));
        else
            description.setText(getString(R.string.chart_axis_distance) + " " +getString(R.string.chart_axis_metres));
        mLineChart.setDescription(description);
        mLineChart.getLegend().setEnabled(true);

        // refresh
        mLineChart.invalidate();
    }

    private RealmLineDataSet<PCMDataPoint> getPcmDataPointRealmLineDataSet(String field, String fieldFull, String description, int color, String surveyLogDistance, RealmResults data, YAxis.AxisDependency axisDependency) {
        // Each result supplies its x value from the distance field and its y value from the named
        // reading field.
        RealmLineDataSet<PCMDataPoint> pcmDataPointRealmLineDataSet = new RealmLineDataSet<>(data, surveyLogDistance, field);
        pcmDataPointRealmLineDataSet.setLineWidth(3f);
        pcmDataPointRealmLineDataSet.setLabel(fieldFull);
        // The colour parameter is a resource id and is resolved here. Circles, holes and the line
        // all share it, and values are not printed on the points.
        final int realColor = ContextCompat.getColor(this, color);
        pcmDataPointRealmLineDataSet.setColor(realColor);
        pcmDataPointRealmLineDataSet.setCircleColor(realColor);
        pcmDataPointRealmLineDataSet.setCircleColorHole(realColor);
        pcmDataPointRealmLineDataSet.setDrawValues(false);
        pcmDataPointRealmLineDataSet.setAxisDependency(axisDependency);
        pcmDataPointRealmLineDataSet.setHighlightEnabled(true);
        pcmDataPointRealmLineDataSet.setDrawHighlightIndicators(true);
        pcmDataPointRealmLineDataSet.setHighLightColor(Color.BLACK);

        VerticalTextView verticalTextLeftView = findViewById(R.id.left_axis_text_view);
        VerticalTextView verticalTextRightView = findViewById(R.id.right_axis_text_view);

        // A left series sets the left label and clears the right one; a right series sets only the
        // right label. Java builds the LineData arguments left to right, so with two series the
        // right label survives, and with one it is blanked.
        if (axisDependency.equals(YAxis.AxisDependency.LEFT)) {
            verticalTextLeftView.setText(description);
            verticalTextRightView.setText("");
        } else
            verticalTextRightView.setText(description);
        return pcmDataPointRealmLineDataSet;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String state;
        switch (item.getItemId()) {
            case R.id.action_delete:
                // All ticked points are deleted in one transaction, and the selection is emptied
                // inside it.
                mRealm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (PCMDataPoint point : mSelectedDatapoints) {
                            point.deleteFromRealm();
                        }
                        mSelectedDatapoints = new ArrayList<>();
                    }
                });
                // deselectAll fires OnDeselectAll, which resets the toolbar.
                mDatapointRecycler.deselectAll();

                // The log is fetched again, and survey distances are recomputed in a second
                // transaction, so the remaining points get new x values before the chart is
                // rebuilt.
                mSurveyLog = mRealm.where(SurveyLog.class).equalTo("id", mSurveyId).findFirst();
                mRealm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        PCMDataParser.doSurveyDistanceCalculation(mSurveyLog);
                    }
                });
                mLineChart.getData().removeDataSet(mLineChart.getData().getDataSetByIndex(0));
                mLineChart.getData().notifyDataChanged();
                mLineChart.notifyDataSetChanged();
                mLineChart.invalidate();
                // Rebuilds the point lists, chart, list and map from the updated log.
                updateUiElements();

                return true;
            case R.id.action_share:
            {
                // The storage state is read before the permission check but is used only when the
                // permission is already held.
                state = Environment.getExternalStorageState();
                // Without the permission, a request is made with request code 1, and
                // onRequestPermissionsResult continues the share.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                }
                else if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                    writeExternalGranted();
                }
                else
                {
                    // When external storage is not mounted, only the private copy is written and
                    // shared.
                    exportCsvOnly(null);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * reloadData must run first, because the chart, list and map all read the lists it rebuilds.
     */
    private void updateUiElements() {
        Log.i("CS", "Updating UI elements");
        reloadData();
        updateLineChart();
        updateListView();
        updateMapView();
    }

    private void updateLineChart() {
        // The dialog stores every tick, so this is empty while all its entries are unticked; the
        // chart then shows voltage and current.
        if(mSelectedInts.length > 0)
        {
            // A one- or two-item choice from the dialog goes through the same mapping as a redraw
            // after the dialog closes.
            Log.i("CS", "User has already selected points, respecting choice");
            reInitLineChart();
        }
        else
            initLinechart("f2", getString(R.string.chart_axis_voltage), getString(R.string.chart_axis_voltage_desc), R.color.uploadFailed, "f8dB", getString(R.string.chart_axis_current), getString(R.string.chart_axis_current_desc), R.color.colorAccent);

    }

    private void updateListView() {

        initRecycler();
    }

    private PCMDataPoint fetchLatestDataPoint() {
        // Queries every point in the database, not just this survey's, and sorts by transferstamp,
        // newest first. An empty result gives null.
        RealmResults<PCMDataPoint> pcmDataPoints = mRealm.where(PCMDataPoint.class).findAll().sort("transferstamp", Sort.DESCENDING);
        if (pcmDataPoints != null) {
            if (pcmDataPoints.size() < 1) {
                return null;
            }
            return pcmDataPoints.first();
        } else
            return null;
    }

    private void updateMapView()
    {
        // When the map is already loaded, its markers are cleared and the map is requested again,
        // so onMapReady repopulates it.
        if (mMap != null)
        {
            mMap.clear();
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }

        // This manager gets the click listeners but, unlike in onMapReady, no custom renderer.
        mClusterManager = new ClusterManager<>(this, mMap);

        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterItemClick(PCMDataPoint dataPoint) {
                PCMManagerApp.showDialogForDataPoint(SurveyDetailActivity.this, dataPoint, false, 0);
                return false;
            }
        });

        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterClick(final Cluster<PCMDataPoint> cluster) {
                if (cluster.getSize() > 25) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(SurveyDetailActivity.this);
                    builder.positiveText(R.string.dialog_accept_ok);
                    builder.title(R.string.dialog_title_error_cluster);
                    builder.content(R.string.dialog_content_error_cluster);
                    builder.show();
                }
                else
                {
                    MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                        @Override
                        public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                            PCMManagerApp.showDialogForDataPoint(SurveyDetailActivity.this, (PCMDataPoint) cluster.getItems().toArray()[index], false, 0);
                        }
                    });
                    for (PCMDataPoint dataPoint : cluster.getItems()) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        adapter.add(new MaterialSimpleListItem.Builder(SurveyDetailActivity.this).content(dataPoint.getDeviceName() + " - " + sdf.format(dataPoint.getTimestamp())).build());
                    }
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(SurveyDetailActivity.this);
                    builder.title(R.string.select_log_record);
                    builder.adapter(adapter, null);
                    builder.show();

                }
                return true;
            }
        });

        if(mMap != null)
        {
            mMap.setOnCameraIdleListener(mClusterManager);
            mMap.setOnMarkerClickListener(mClusterManager);

            // A null list moves the camera to the world view, while an empty list leaves the
            // camera where it is.
            if(mMapPoints != null) {
                for(PCMDataPoint point : mMapPoints) {
                    mClusterManager.addItem(point);
                }
                if(mMapPoints.size()>0) {
                    // This method aims at the first point in the list, while onMapReady aims at
                    // the last.
                    PCMDataPoint dataPoint = mMapPoints.get(0);
                    CameraUpdate zoom;
                    if (dataPoint.getExternalFixQuality() > 0) {
                        LatLng markerLatLong = new LatLng(dataPoint.getExternalLatitude(), dataPoint.getExternalLongitude());
                        zoom = CameraUpdateFactory.newLatLngZoom(markerLatLong, 15);
                    } else {
                        LatLng markerLatLong = new LatLng(dataPoint.getLatitude(), dataPoint.getLongitude());
                        zoom = CameraUpdateFactory.newLatLngZoom(markerLatLong, 15);
                    }
                    mMap.animateCamera(zoom);
                }
            }
            else {
                CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 0);
                mMap.animateCamera(zoom);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not opened when the screen closed early for want of a survey id.
        if (mRealm != null)
            mRealm.close();
    }

    /**
     * The annotation marks this method to be called once write access is granted. It is also
     * called directly when the permission is already held.
     */
    @AskGranted("android.permission.WRITE_EXTERNAL_STORAGE")
    public void writeExternalGranted() {
        try {
            Realm realm = Realm.getDefaultInstance();
            List<PCMDataPoint> dataPoints = new ArrayList<>();
            // The ticked points are copied out of Realm before conversion. This means each one
            // must still be a valid managed object, not one already deleted.
            for (PCMDataPoint point : mSelectedDatapoints) {
                dataPoints.add(point);
            }
            String csv = PCMDataParser.toCSV(realm.copyFromRealm(dataPoints));
            realm.close();
            // The file goes in a "PCMManager" folder in external storage, named with the share
            // prefix and the current time in milliseconds, e.g. prefix + 1700000000000 + ".csv".
            final File outputDir = new File(Environment.getExternalStorageDirectory(), "PCMManager");
            final File outputFile = new File(outputDir, getString(R.string.share_file_prepend) + Calendar.getInstance().getTimeInMillis() + ".csv");
            Timber.w("Write CSV to file " + outputFile.toString());
            GenerateCsv.generateCsvFile(outputFile, csv);
            // The same CSV text is passed on, so the shared private copy matches the external
            // file.
            exportCsvOnly(csv);
        } catch (JsonProcessingException e) {
            // If the CSV conversion fails, the error is logged and nothing is written or shared.
            Timber.w(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers empty arrays
        if (permissions.length > 0 && ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            writeExternalGranted();
        } else {
            Timber.w("External storage permission denied");
            // When the permission is refused, the CSV still goes out as a private copy through the
            // share chooser.
            exportCsvOnly(null);
        }
    }

    public void exportCsvOnly(String csvIn) {
        try {
            Realm realm = Realm.getDefaultInstance();
            String csv = "";
            // A null argument means no CSV was built yet, so it is made here from the ticked
            // points.
            if(csvIn == null)
            {
                List<PCMDataPoint> dataPoints = new ArrayList<>();
                for (PCMDataPoint point : mSelectedDatapoints) {
                    dataPoints.add(point);
                }
                csv = PCMDataParser.toCSV(realm.copyFromRealm(dataPoints));
            }
            else
                csv = csvIn;
            realm.close();
            // Written under the app's private files directory in "exports", so no storage
            // permission is needed.
            final File outputDir = new File(getFilesDir() + "/exports");
            final File outputFile = new File(outputDir, getString(R.string.share_file_prepend) + Calendar.getInstance().getTimeInMillis() + ".csv");
            GenerateCsv.generateCsvFile(outputFile, csv);
            Timber.w("Share intent : " + outputFile.toString());
            try {
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws, and that failure only lands in the inner catch.
                Uri shareFileUri = FileProvider.getUriForFile(this, "com.radiodetecion.pcmmanager.fileprovider", outputFile);
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
                // Grants the receiving app read access to the content URI for the shared file.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Timber.w("Share intent : " + shareFileUri.toString());
                startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_share_title)));
            } catch (Exception ex) {
                Log.e("File Selector", "The selected file can't be shared: " + outputFile.toString() + " " + ex.toString());
            }
        } catch (Exception e) {
            Timber.w(e);
        }
    }
}
