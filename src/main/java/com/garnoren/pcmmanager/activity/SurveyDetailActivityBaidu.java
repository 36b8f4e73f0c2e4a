/*
 * Shows one stored survey's data points in three views: a clustered Baidu map, a line chart
 * plotted against survey distance, and a multi-select list whose selection can be deleted or
 * shared as CSV. onCreate reads the "SurveyId" extra, loads the SurveyLog from Realm, wires the
 * buttons and cluster listeners, then calls updateUiElements; onResume reloads the data and
 * redraws the chart again. reloadData fills the point lists that the list and map read, so it must
 * run before them. showConverted, the coordinate mode cycled by a button, is shared by the map
 * conversion and the point dialogs; mSelectedInts holds the chart's chosen value columns and
 * mSelectedDatapoints the list selection used by delete and share.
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
import android.widget.Toast;
import android.widget.ViewFlipper;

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
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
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
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.adapter.PCMDataPointAdapter;
import com.garnoren.pcmmanager.clusterutil.clustering.Cluster;
import com.garnoren.pcmmanager.clusterutil.clustering.ClusterManager;
import com.garnoren.pcmmanager.clusterutil.clustering.view.ClusterRenderer;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.util.CoordConverter;
import com.garnoren.pcmmanager.util.GenerateCsv;
import com.garnoren.pcmmanager.util.PCMDataParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;
import com.garnoren.pcmmanager.view.VerticalTextView;
import com.vistrav.ask.annotations.AskGranted;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

/**
 * When onMapLoaded is called, it re-binds the cluster listeners, pushes every map point through
 * convertLatLng into the cluster manager and recentres the camera on the last map point.
 */
public class SurveyDetailActivityBaidu extends AppCompatActivity implements BaiduMap.OnMapLoadedCallback {

    /**
     * Opened in onCreate and closed in onDestroy; dialogs use it to fetch the stored point by id,
     * and deletion runs its transactions on it.
     */
    private Realm mRealm;
    /**
     * Live results over all points of the survey log, queried again on every reloadData.
     */
    private RealmResults<PCMDataPoint> mSurveyPoints = null;
    /**
     * Backs the recycler adapter. The selection callbacks use their row index on this same list,
     * so a row number and a list position always name the same point.
     */
    private RealmList<PCMDataPoint> mPcmDataPoints;
    private MultiChoiceRecyclerView mDatapointRecycler;
    /**
     * Managed log found by "id". It is fetched again after a delete so the distance recalculation
     * works on the current log.
     */
    private SurveyLog mSurveyLog;
    private String mSurveyId;
    private String mSurveyTitle;
    private LineChart mLineChart;
    MapView mMapView;
    private BaiduMap mMap;
    private ClusterManager<PCMDataPoint> mClusterManager;
    private ClusterRenderer<PCMDataPoint> mRenderer;
    /**
     * Unmanaged copies of the points that have a fix, carrying the coordinates that are drawn.
     * Changing their latitude or longitude never touches the stored points.
     */
    private ArrayList<PCMDataPoint> mMapPoints;
    /**
     * Managed points with an internal or external fix, in mSurveyPoints order; each one gets
     * exactly one copy in mMapPoints.
     */
    private ArrayList<PCMDataPoint> mPointsWithFix;
    /**
     * Managed points ticked in the list. Delete and both share paths read it. resetToolbar and a
     * finished delete replace it with an empty list.
     */
    private ArrayList<PCMDataPoint> mSelectedDatapoints = new ArrayList<>();
    /**
     * Indices into R.array.unit_y_axis_entries picked in the chart dialog. The first entry goes on
     * the left axis and the second on the right. The default {0, 1} gives voltage (f2) on the left
     * and current (f8dB) on the right.
     */
    private Integer[] mSelectedInts = {0, 1};

    /**
     * Gives reloadData the converted map position for the current mode and gives the Toast its
     * label for that mode.
     */
    CoordConverter coordConverter = new CoordConverter();

    /**
     * Coordinate mode 0 to 4, advanced by the convert button. reloadData uses it to convert the
     * map positions, and every point dialog receives it.
     */
    int showConverted = 0;

    /**
     * Runs after onCreate as well, so on the first start the data is loaded twice. Each later
     * return to the screen re-reads the survey's points from Realm and rebuilds the map items and
     * the chart.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reloadData();
        updateLineChart();

    }

    /**
     * The steps run in a fixed order. The survey id and Realm come first because the log lookup
     * needs both. The map and the cluster manager must exist before updateUiElements, whose
     * reloadData clears and fills the cluster items. mDatapointRecycler must be found before
     * updateUiElements builds the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_detail_baidu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Without the extra there is no survey to load. Returning straight after finish keeps the
        // log lookup and the UI wiring from running.
        if (!intent.hasExtra("SurveyId")) {
            finish();
            return;
        }
        mSurveyId = intent.getStringExtra("SurveyId");

        // If the first call throws, the app's Realm setup is run with this activity as context and
        // the call is tried once more. A second failure is not caught.
        try {
            mRealm = Realm.getDefaultInstance();
        } catch (Exception e) {
            PCMManagerApp.getInstance().initRealm(this);
            mRealm = Realm.getDefaultInstance();
        }

        // The id must match a stored SurveyLog, because the next line reads the custom name
        // straight from the result.
        mSurveyLog = mRealm.where(SurveyLog.class).equalTo("id", mSurveyId).findFirst();
        mSurveyTitle = mSurveyLog.getCustomName();
        // An empty custom name falls back to the survey id. Example: name "" with id "S12" gives
        // the title "S12".
        setTitle(mSurveyTitle.length() > 0 ? mSurveyTitle : mSurveyId);

        // Initiate map
        mMapView = findViewById(R.id.bmapView);
        // Logo at top left and no zoom buttons. updateMapView applies the same two settings again
        // after it clears the map.
        mMapView.setLogoPosition(LogoPosition.logoPostionleftTop);
        mMapView.showZoomControls(false);
        mMap = mMapView.getMap();

        // Switches between normal and satellite tiles. The icon is set to match the map type now
        // shown.
        final FloatingActionButton terrainFab = findViewById(R.id.terrain_fab);
        terrainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap.getMapType() == BaiduMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                    terrainFab.setImageResource(R.drawable.ic_maps_satellite);
                } else {
                    mMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                    terrainFab.setImageResource(R.drawable.ic_maps_terrain);
                }
            }
        });

        // Each press advances the mode by one and wraps from 4 to 0. Example: 3 becomes 4, then 4
        // becomes 0. Any value outside 0 to 4 also restarts at 0.
        final FloatingActionButton convertFab = findViewById(R.id.convert_fab);
        convertFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycle through the coordinate conversion types 0..4
                if (showConverted == 0) {
                    showConverted = 1;
                } else {
                    if (showConverted == 1) {
                        showConverted = 2;
                    } else {
                        if (showConverted == 2) {
                            showConverted = 3;
                        } else {
                            if (showConverted == 3) {
                                showConverted = 4;
                            } else {
                                if (showConverted == 4) {
                                    showConverted = 0;
                                } else {
                                    showConverted = 0;
                                }
                            }
                        }
                    }
                }
                // A full reload is needed because reloadData is where the map positions are
                // computed from showConverted. The Toast that follows names the mode now in use.
                updateUiElements();
                showMapConversionType();

            }
        });


        mLineChart = findViewById(R.id.line_chart);

        // The switch position picks which child of the view flipper is shown. The list selection
        // is then cleared and the toolbar restored, so ticks made in the list do not carry over to
        // another view.
        ToggleSwitch toggleButtonView = findViewById(R.id.toggle_button_view);
        toggleButtonView.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(final int position, boolean isChecked) {
                ViewFlipper viewFlipper = findViewById(R.id.survey_view_flipper);
                viewFlipper.setDisplayedChild(position);

                // runOnUiThread runs the block at once when it is called on the UI thread, and
                // otherwise posts it to that thread.
                SurveyDetailActivityBaidu.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDatapointRecycler.deselectAll();
                        resetToolbar();
                    }
                });
            }
        });

        mDatapointRecycler = findViewById(R.id.datapoint_recycler_view);

        // Opens a multi-choice dialog preset to mSelectedInts. Because every tick is reported,
        // mSelectedInts always holds the current ticks. The dialog can't be cancelled, does not
        // close itself, and has only the choose button, so it closes only once a valid choice is
        // made.
        ImageButton chartSettingsButton = findViewById(R.id.chart_settings_button);
        chartSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(SurveyDetailActivityBaidu.this)
                        .title(R.string.dialog_chart_values_title)
                        .content(R.string.dialog_chart_values_desc)
                        .items(R.array.unit_y_axis_entries)
                        .cancelable(false)
                        .autoDismiss(false)
                        .alwaysCallMultiChoiceCallback()
                        .itemsCallbackMultiChoice(mSelectedInts, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                // The array is stored as delivered. Its order decides which column
                                // goes on the left axis and which on the right.
                                mSelectedInts = which;

                                return true;
                            }
                        })
                        .positiveText(R.string.dialog_action_choose)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {

                                // One or two ticks are accepted. Example: three ticks give length
                                // 3, so the content text turns the failure colour and the dialog
                                // stays open. One tick closes it and draws a single line.
                                if (mSelectedInts.length > 2 || mSelectedInts.length < 1) {
                                    dialog.getContentView().setTextColor(ContextCompat.getColor(SurveyDetailActivityBaidu.this, R.color.uploadFailed));

                                } else {
                                    dialog.cancel();
                                    reInitLineChart();
                                }
                            }
                        })
                        .show();

            }
        });

        // Clustering
        mClusterManager = new ClusterManager<PCMDataPoint>(this, mMap);
        // This cluster manager serves reloadData and updateMapView; onMapLoaded reuses it. A
        // cluster item is a copy with drawn coordinates, so the stored point is fetched by id
        // before the dialog shows it with the current mode.
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterItemClick(PCMDataPoint pcmDataPoint) {
                PCMManagerApp.showDialogForDataPoint(SurveyDetailActivityBaidu.this, mRealm.where(PCMDataPoint.class).equalTo("id", pcmDataPoint.getId()).findFirst(), false, showConverted);
                return false;
            }
        });

        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterClick(final Cluster<PCMDataPoint> cluster) {
                // More than 25 points shows an error dialog instead of a list. Example: 26 items
                // give the error and 25 give the pick list.
                if (cluster.getSize() > 25) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(SurveyDetailActivityBaidu.this);
                    builder.positiveText(R.string.dialog_accept_ok);
                    builder.title(R.string.dialog_title_error_cluster);
                    builder.content(R.string.dialog_content_error_cluster);
                    builder.show();

                } else {
                    // A picked row index is turned back into a point with toArray of the same
                    // cluster.getItems() collection that the loop below walks to add the rows. The
                    // point is then fetched from Realm by its id.
                    MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                        @Override
                        public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                            PCMManagerApp.showDialogForDataPoint(SurveyDetailActivityBaidu.this, mRealm.where(PCMDataPoint.class).equalTo("id", ((PCMDataPoint) cluster.getItems().toArray()[index]).getId()).findFirst(), false, showConverted);
                        }
                    });

                    for (PCMDataPoint pcmDataPoint : cluster.getItems()) {
                        // One row per point, showing the device name and its timestamp. The format
                        // follows the device's default locale and time zone.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        adapter.add(new MaterialSimpleListItem.Builder(SurveyDetailActivityBaidu.this)
                                .content(pcmDataPoint.getDeviceName() + " - " + dateFormat.format(pcmDataPoint.getTimestamp()))
                                .build());
                    }

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(SurveyDetailActivityBaidu.this);
                    builder.title(R.string.select_log_record);
                    builder.adapter(adapter, null).show();
                }
                return true;
            }
        });

        // Initiate datapoints
        updateUiElements();
    }

    //rebuild the line chart if the user changes what values are included
    private void reInitLineChart() {

        //decide what y values are predicted to be on the line chart
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The title is reset here, as in several other methods, after the toolbar may have been
        // changed by the multi-choice mode.
        Log.i("CS", "Survey title : " + mSurveyTitle);
        setTitle(mSurveyTitle.length() > 0 ? mSurveyTitle : mSurveyId);
        // An absent preference counts as "metric". Any other value picks the imperial depth column
        // for index 3; for example "imperial" gives coverDepthImperial.
        String unitType = pref.getString("unit_list", "metric");
        Log.i("CS", "Redrawing line chart with unit: " + unitType);
        // Index table: 0 voltage f2, 1 current f8dB, 2 currentLoss, 3 depth (metric or imperial),
        // 4 f3dB, 5 locateCurrentLoss. A single pick passes an empty second column, which
        // initLinechart reads as one line. The colour -1 is never resolved. An index outside 0 to
        // 5 matches no case, so no chart call is made.
        if (mSelectedInts.length == 1) {
            switch (mSelectedInts[0]) {
                case 0:
                    initLinechart("f2", getString(R.string.chart_axis_voltage), getString(R.string.chart_axis_voltage_desc),
                            R.color.uploadFailed, "", "", "", -1);
                    break;
                case 1:
                    initLinechart("f8dB", getString(R.string.chart_axis_current), getString(R.string.chart_axis_current_desc),
                            R.color.colorAccent, "", "", "", -1);
                    break;
                case 3:
                    if (unitType.equals("metric")) {
                        initLinechart("coverDepth", getString(R.string.chart_axis_depth), getString(R.string.chart_axis_depth_desc),
                                R.color.uploadSuccess, "", "", "", -1);
                    } else {
                        initLinechart("coverDepthImperial", getString(R.string.chart_axis_depth), getString(R.string.chart_axis_depthImperial_desc),
                                R.color.uploadSuccess, "", "", "", -1);
                    }
                    break;
                case 2:
                    initLinechart("currentLoss", getString(R.string.chart_axis_currentloss), getString(R.string.chart_axis_currentloss_desc),
                            R.color.colorPrimaryDark, "", "", "", -1);
                    break;
                case 4:
                    initLinechart("f3dB", getString(R.string.chart_axis_elcd), getString(R.string.chart_axis_elcd_desc),
                            R.color.ELCD, "", "", "", -1);
                    break;
                case 5:
                    initLinechart("locateCurrentLoss", getString(R.string.chart_axis_locateLoss), getString(R.string.chart_axis_locateLoss_desc),
                            R.color.LFCD, "", "", "", -1);
                    break;
            }
        } else {
            // With two picks the same index table fills a left set and a right set. A variable
            // keeps its null or 0 start value when its index matches no case.
            String leftColumn = null;
            String leftTitle = null;
            String leftDescription = null;
            int leftColor = 0;

            switch (mSelectedInts[0]) {
                case 0:
                    leftColumn = "f2";
                    leftTitle = getString(R.string.chart_axis_voltage);
                    leftDescription = getString(R.string.chart_axis_voltage_desc);
                    leftColor = R.color.uploadFailed;
                    break;
                case 1:
                    leftColumn = "f8dB";
                    leftTitle = getString(R.string.chart_axis_current);
                    leftDescription = getString(R.string.chart_axis_current_desc);
                    leftColor = R.color.colorAccent;
                    break;
                case 3:
                    if (unitType.equals("metric")) {
                        leftColumn = "coverDepth";
                        leftDescription = getString(R.string.chart_axis_depth_desc);
                    } else {
                        leftColumn = "coverDepthImperial";
                        leftDescription = getString(R.string.chart_axis_depthImperial_desc);
                    }
                    leftTitle = getString(R.string.chart_axis_depth);
                    leftColor = R.color.uploadSuccess;
                    break;
                case 2:
                    leftColumn = "currentLoss";
                    leftTitle = getString(R.string.chart_axis_currentloss);
                    leftDescription = getString(R.string.chart_axis_currentloss_desc);
                    leftColor = R.color.colorPrimaryDark;
                    break;
                case 4:
                    leftColumn = "f3dB";
                    leftTitle = getString(R.string.chart_axis_elcd);
                    leftDescription = getString(R.string.chart_axis_elcd_desc);
                    leftColor = R.color.ELCD;
                    break;
                case 5:
                    leftColumn = "locateCurrentLoss";
                    leftTitle = getString(R.string.chart_axis_locateLoss);
                    leftDescription = getString(R.string.chart_axis_locateLoss_desc);
                    leftColor = R.color.LFCD;
                    break;
            }

            String rightColumn = null;
            String rightTitle = null;
            String rightDescription = null;
            int rightColor = 0;

            // The second pick fills the right axis with the same mapping as the left.
            switch (mSelectedInts[1]) {
                case 0:
                    rightColumn = "f2";
                    rightTitle = getString(R.string.chart_axis_voltage);
                    rightDescription = getString(R.string.chart_axis_voltage_desc);
                    rightColor = R.color.uploadFailed;
                    break;
                case 1:
                    rightColumn = "f8dB";
                    rightTitle = getString(R.string.chart_axis_current);
                    rightDescription = getString(R.string.chart_axis_current_desc);
                    rightColor = R.color.colorAccent;
                    break;
                case 3:
                    if (unitType.equals("metric")) {
                        rightColumn = "coverDepth";
                        rightDescription = getString(R.string.chart_axis_depth_desc);
                    } else {
                        rightColumn = "coverDepthImperial";
                        rightDescription = getString(R.string.chart_axis_depthImperial_desc);
                    }
                    rightTitle = getString(R.string.chart_axis_depth);
                    rightColor = R.color.uploadSuccess;
                    break;
                case 2:
                    rightColumn = "currentLoss";
                    rightTitle = getString(R.string.chart_axis_currentloss);
                    rightDescription = getString(R.string.chart_axis_currentloss_desc);
                    rightColor = R.color.colorPrimaryDark;
                    break;
                case 4:
                    rightColumn = "f3dB";
                    rightTitle = getString(R.string.chart_axis_elcd);
                    rightDescription = getString(R.string.chart_axis_elcd_desc);
                    rightColor = R.color.ELCD;
                    break;
                case 5:
                    rightColumn = "locateCurrentLoss";
                    rightTitle = getString(R.string.chart_axis_locateLoss);
                    rightDescription = getString(R.string.chart_axis_locateLoss_desc);
                    rightColor = R.color.LFCD;
                    break;
            }

            // The first pick is plotted on the left axis and the second on the right.
            initLinechart(leftColumn, leftTitle, leftDescription, leftColor, rightColumn,
                    rightTitle, rightDescription, rightColor);
        }
    }

    /**
     * Clears clustered items and overlays before rebuilding. mPcmDataPoints receives every survey
     * point for the list, mPointsWithFix the points with a fix, and mMapPoints what is drawn.
     */
    private void reloadData() {
        // Clearing first stops markers and cluster items from piling up. This method runs from
        // onCreate, every onResume, every mode change and every delete.
        mClusterManager.clearItems();
        mMap.clear();

        // Add points from newly opened survey
        mPcmDataPoints = new RealmList<PCMDataPoint>();
        // The log's own point list; the query over it returns all of its points in list order.
        RealmList<PCMDataPoint> dataPoints = mSurveyLog.getSurveyDataPoints();
        RealmQuery<PCMDataPoint> query = dataPoints.where();

        // mSurveyPoints is taken unsorted, so the list and the map follow the log's stored order.
        mSurveyPoints = query.findAll();

        // The sorted result is not kept
        dataPoints.where().findAll().sort("transferstamp", Sort.DESCENDING);

        // New lists on every call, so no earlier copies or converted positions are carried over.
        mMapPoints = new ArrayList<>();
        mPointsWithFix = new ArrayList<>();
        // Only points with an internal or external GPS fix go on the map
        for (PCMDataPoint point : mSurveyPoints.where().beginGroup().notEqualTo("gpsFixQuality", "0").or()
                .notEqualTo("externalFixQuality", 0).endGroup().findAll()) {
            // The two fields are compared in different ways: gpsFixQuality against the string "0"
            // and externalFixQuality against the number 0. A point stays if either one differs.
            // Example: "0" with an external quality of 2 is kept.
            mPointsWithFix.add(point);
        }

        // Every point goes into the list data, fix or no fix.
        for (PCMDataPoint dataPoint : mSurveyPoints) {
            mPcmDataPoints.add(dataPoint);
        }

        PCMDataPoint dataPoint;

        // A separate Realm instance makes the copies. The copies are unmanaged, so their
        // coordinates can be changed without a write transaction and they stay usable after the
        // close below.
        Realm realm = Realm.getDefaultInstance();

        for (PCMDataPoint storedPoint : mPointsWithFix) {

            dataPoint = realm.copyFromRealm(storedPoint);

            // An external fix takes precedence: the copy gets the external position, and the
            // stored point keeps its own.
            if (dataPoint.getExternalFixQuality() > 0) {
                dataPoint.setLatitudeFromDouble(storedPoint.getExternalLatitude());
                dataPoint.setLongitudeFromDouble(storedPoint.getExternalLongitude());

            }

            // Despite its name, this holds whatever position the copy now has: external when that
            // fix exists, internal otherwise.
            LatLng externalWgs84LatLng = new LatLng(dataPoint.getLatitude(), dataPoint.getLongitude());

            // The four tests are strict. A point on an edge or outside the box is drawn
            // unconverted. Example: longitude 116.4 with latitude 39.9 passes all four; longitude
            // 2.35 fails the first.
            if (dataPoint.getLongitude() > 73.673139 && dataPoint.getLongitude() < 135 && dataPoint.getLatitude() > 18.26 && dataPoint.getLatitude() < 53) {
                //in china

                CoordinateConverter.CoordType showType = CoordinateConverter.CoordType.GPS;

                // showType only feeds the log line further down; the drawn position comes from
                // coordConverter using showConverted directly. Mode 4 matches no branch and keeps
                // the GPS default.
                if (showConverted == 0) {
                    showType = CoordinateConverter.CoordType.GPS;
                } else {
                    if (showConverted == 1) {
                        showType = CoordinateConverter.CoordType.COMMON;
                    } else {
                        if (showConverted == 2) {
                            showType = CoordinateConverter.CoordType.BD09LL;
                        } else {
                            if (showConverted == 3) {
                                showType = CoordinateConverter.CoordType.BD09MC;
                            }
                        }
                    }
                }

                // The conversion for the chosen mode number is done by coordConverter, and the
                // result becomes the copy's drawn position.
                LatLng baiduCoordLatLng = coordConverter.coordConverter(externalWgs84LatLng, showConverted);
                // The map item is the point's own copy, so the cluster dialogs see its fields.
                // The cast to float keeps about seven significant digits. Near 116 degrees one
                // float step is 2^-17, about 7.6e-6 degrees or under a metre.
                dataPoint.setLongitude((float) baiduCoordLatLng.longitude);
                dataPoint.setLatitude((float) baiduCoordLatLng.latitude);
                // Only this converted copy is added for the point. The four conversions below only
                // produce log output.
                mMapPoints.add(dataPoint);


                // Each block converts the same position with one explicit type and puts the result
                // into throwaway PCMDataPoint objects. Those objects are used only in the Timber
                // lines and never reach the map.
                LatLng baiduCoordLatLng0 = coordConverter.coordConverterWithExplicitType(externalWgs84LatLng, CoordinateConverter.CoordType.COMMON);
                PCMDataPoint mapdataPoint0 = new PCMDataPoint();
                mapdataPoint0.setLongitude((float) baiduCoordLatLng0.longitude);
                mapdataPoint0.setLatitude((float) baiduCoordLatLng0.latitude);
                PCMDataPoint mapdataPoint0a = new PCMDataPoint();
                mapdataPoint0a.setLongitude((float) baiduCoordLatLng0.latitudeE6);
                mapdataPoint0a.setLatitude((float) baiduCoordLatLng0.latitudeE6);
                Timber.w("SET UP MAP POINT CHINA COMMON: " + dataPoint.getId() + " Lat:" + dataPoint.getLatitude() + " Long:" + dataPoint.getLongitude() +
                        " ->  Lat:" + mapdataPoint0.getLatitude() + " Long:" + mapdataPoint0.getLongitude());
                Timber.w("SET UP MAP POINT CHINA COMMON: " + dataPoint.getId() + " Lat:" + dataPoint.getLatitude() + " Long:" + dataPoint.getLongitude() +
                        " ->  LatE6:" + mapdataPoint0a.getLatitude() + " LongE6:" + mapdataPoint0a.getLongitude());

                LatLng baiduCoordLatLng1 = coordConverter.coordConverterWithExplicitType(externalWgs84LatLng, CoordinateConverter.CoordType.GPS);
                PCMDataPoint mapdataPoint1 = new PCMDataPoint();
                mapdataPoint1.setLongitude((float) baiduCoordLatLng1.longitude);
                mapdataPoint1.setLatitude((float) baiduCoordLatLng1.latitude);
                PCMDataPoint mapdataPoint1a = new PCMDataPoint();
                mapdataPoint1a.setLongitude((float) baiduCoordLatLng1.latitudeE6);
                mapdataPoint1a.setLatitude((float) baiduCoordLatLng1.latitudeE6);
                Timber.w("SET UP MAP POINT CHINA GPS: " + dataPoint.getId() + " Lat:" + dataPoint.getLatitude() + " Long:" + dataPoint.getLongitude() +
                        " ->  Lat:" + mapdataPoint1.getLatitude() + " Long:" + mapdataPoint1.getLongitude());
                Timber.w("SET UP MAP POINT CHINA GPS: " + dataPoint.getId() + " Lat:" + dataPoint.getLatitude() + " Long:" + dataPoint.getLongitude() +
                        " ->  LatE6:" + mapdataPoint1a.getLatitude() + " LongE6:" + mapdataPoint1a.getLongitude());


                LatLng baiduCoordLatLng2 = coordConverter.coordConverterWithExplicitType(externalWgs84LatLng, CoordinateConverter.CoordType.BD09LL);
                PCMDataPoint mapdataPoint2 = new PCMDataPoint();
                mapdataPoint2.setLongitude((float) baiduCoordLatLng2.longitude);
                mapdataPoint2.setLatitude((float) baiduCoordLatLng2.latitude);
                PCMDataPoint mapdataPoint2a = new PCMDataPoint();
                mapdataPoint2a.setLongitude((float) baiduCoordLatLng2.latitudeE6);
                mapdataPoint2a.setLatitude((float) baiduCoordLatLng2.latitudeE6);
                Timber.w("SET UP MAP POINT CHINA BD09LL: " + dataPoint.getId() + " Lat:" + dataPoint.getLatitude() + " Long:" + dataPoint.getLongitude() +
                        " ->  Lat:" + mapdataPoint2.getLatitude() + " Long:" + mapdataPoint2.getLongitude());
                Timber.w("SET UP MAP POINT CHINA BD09LL: " + dataPoint.getId() + " Lat:" + dataPoint.getLatitude() + " Long:" + dataPoint.getLongitude() +
                        " ->  LatE6:" + mapdataPoint2a.getLatitude() + " LongE6:" + mapdataPoint2a.getLongitude());


                LatLng baiduCoordLatLng3 = coordConverter.coordConverterWithExplicitType(externalWgs84LatLng, CoordinateConverter.CoordType.BD09MC);
                PCMDataPoint mapdataPoint3 = new PCMDataPoint();
                mapdataPoint3.setLongitude((float) baiduCoordLatLng3.longitude);
                mapdataPoint3.setLatitude((float) baiduCoordLatLng3.latitude);
                PCMDataPoint mapdataPoint3a = new PCMDataPoint();
                mapdataPoint3a.setLongitude((float) baiduCoordLatLng3.latitudeE6);
                mapdataPoint3a.setLatitude((float) baiduCoordLatLng3.latitudeE6);
                Timber.w("SET UP MAP POINT CHINA BD09MC: " + dataPoint.getId() + " Lat:" + dataPoint.getLatitude() + " Long:" + dataPoint.getLongitude() +
                        " ->  Lat:" + mapdataPoint3.getLatitude() + " Long:" + mapdataPoint3.getLongitude());
                Timber.w("SET UP MAP POINT CHINA BD09MC: " + dataPoint.getId() + " Lat:" + dataPoint.getLatitude() + " Long:" + dataPoint.getLongitude() +
                        " ->  LatE6:" + mapdataPoint3a.getLatitude() + " LongE6:" + mapdataPoint3a.getLongitude());

                Timber.w("SET UP MAP POINT CHINA ------------------------");
                Timber.w("SET UP MAP POINT CHINA USING " + showType);
                Timber.w("SET UP MAP POINT CHINA ------------------------");

                Timber.w("SET UP MAP POINT CHINA ");

            } else {
                //not in china
                Timber.w("SET UP MAP POINT NOT CHINA: " + dataPoint.getId() + " Lat:" + dataPoint.getLatitude() + " Long:" + dataPoint.getLongitude());
                // Outside the box the copy is drawn with its raw internal or external position and
                // no conversion.
                mMapPoints.add(dataPoint);
            }


        }
        // Only this local instance is closed. mRealm and the copies made above stay usable.
        realm.close();

        // All copies are handed over at once. updateMapView later clears them and adds the same
        // objects back one at a time.
        mClusterManager.addItems(mMapPoints);

        // The first two counts are always equal, and so are the last two, because every fixed
        // point adds one copy in either branch.
        Timber.w("Map points %d %d %d %d", mPcmDataPoints.size(), mSurveyPoints.size(), mMapPoints.size(), mPointsWithFix.size());

        Log.i("CS", "Finished adding map points");

    }

    private void initRecycler() {


        // Must run after reloadData, because it reads mPcmDataPoints.
        Log.i("CS", "Survey title : " + mSurveyTitle + " Data points: " + mPcmDataPoints.size());
        setTitle(mSurveyTitle.length() > 0 ? mSurveyTitle : mSurveyId);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // A new layout manager and adapter on every call, so the rows show the list that
        // reloadData just rebuilt.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mDatapointRecycler.setLayoutManager(linearLayoutManager);
        PCMDataPointAdapter adapter = new PCMDataPointAdapter(SurveyDetailActivityBaidu.this, mPcmDataPoints);
        mDatapointRecycler.setAdapter(adapter);
        // The multi-choice mode takes over the toolbar, showing the survey title and the
        // count-selected label.
        mDatapointRecycler.setMultiChoiceToolbar(this, toolbar, mSurveyTitle, getString(R.string.logs_selected));
        mDatapointRecycler.setMultiChoiceSelectionListener(new MultiChoiceSelectionListener() {
            @Override
            public void OnItemSelected(int selectedIndex, int selectedCount, int completeCount) {
                // The delete and share menu is inflated when the count reaches 1. Example: select
                // A (menu added), deselect A (resetToolbar clears it), select B (menu added
                // again).
                if (selectedCount == 1) {
                    getMenuInflater().inflate(R.menu.datapoint_menu, toolbar.getMenu());
                }

                // The managed point is stored, so delete can remove it from Realm and share can
                // copy it.
                mSelectedDatapoints.add(mPcmDataPoints.get(selectedIndex));
            }

            @Override
            public void OnSelectAll(int selectedCount, int index) {

            }

            @Override
            public void OnItemDeselected(int deselectedIndex, int selectedCount, int completeCount) {
                // The point at the deselected row is removed from the selection. At zero
                // selections the toolbar is restored.
                mSelectedDatapoints.remove(mPcmDataPoints.get(deselectedIndex));

                if (selectedCount == 0) {
                    resetToolbar();
                }
            }

            @Override
            public void OnDeselectAll(int selectedCount, int index) {
                // resetToolbar also empties mSelectedDatapoints, so nothing stays selected for
                // delete or share.
                resetToolbar();

            }

        });

    }

    /**
     * Names the current mode with coordConverter's label for it. Called right after each press of
     * the convert button.
     */
    void showMapConversionType() {
        Toast.makeText(this,
                "Using map conversion : " + coordConverter.getConvertTypeStringForInt(showConverted),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Reuses the manager made in onCreate if there is one, clearing its items first. The marker
     * and status listeners and both click handlers are bound again, in the same way onCreate and
     * updateMapView do.
     */
    @Override
    public void onMapLoaded() {
        if (mClusterManager != null) {
            mClusterManager.clearItems();
        } else {
            mClusterManager = new ClusterManager<PCMDataPoint>(SurveyDetailActivityBaidu.this, mMap);
        }
        // The cluster manager receives every map status change and every marker tap.
        mMap.setOnMapStatusChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mClusterManager.setRenderer(mRenderer);

        // These handlers behave the same as those set in onCreate: re-fetch by id, and show an
        // error dialog for clusters over 25.
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterItemClick(PCMDataPoint pcmDataPoint) {
                PCMManagerApp.showDialogForDataPoint(SurveyDetailActivityBaidu.this, mRealm.where(PCMDataPoint.class).equalTo("id", pcmDataPoint.getId()).findFirst(), false, showConverted);
                return false;
            }

        });
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterClick(final Cluster<PCMDataPoint> cluster) {
                if (cluster.getSize() > 25) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(SurveyDetailActivityBaidu.this);
                    builder.positiveText(R.string.dialog_accept_ok);
                    builder.title(R.string.dialog_title_error_cluster);
                    builder.content(R.string.dialog_content_error_cluster);
                    builder.show();

                } else {
                    MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                        @Override
                        public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                            PCMManagerApp.showDialogForDataPoint(SurveyDetailActivityBaidu.this,
                                    mRealm.where(PCMDataPoint.class).equalTo("id", ((PCMDataPoint) cluster.getItems().toArray()[index]).getId()).findFirst(), false, showConverted);
                        }
                    });

                    for (PCMDataPoint pcmDataPoint : cluster.getItems()) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        adapter.add(new MaterialSimpleListItem.Builder(SurveyDetailActivityBaidu.this)
                                .content(pcmDataPoint.getDeviceName() + " - " + dateFormat.format(pcmDataPoint.getTimestamp()))
                                .build());
                    }

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(SurveyDetailActivityBaidu.this);
                    builder.title(R.string.select_log_record);
                    builder.adapter(adapter, null).show();
                }
                return true;
            }

        });


        // The copies already hold the positions reloadData set. convertLatLng is applied to those
        // positions and the result is written back into the same objects before they are added.
        for (PCMDataPoint datapoint : mMapPoints) {
            LatLng markerPoint = new LatLng(datapoint.getLatitude(), datapoint.getLongitude());
            LatLng markerPoint1 = convertLatLng(markerPoint);
            datapoint.setLatitude((float) markerPoint1.latitude);
            datapoint.setLongitude((float) markerPoint1.longitude);

            mClusterManager.addItem(datapoint);
        }

        // The camera moves to the last map point at zoom 18. Its external position is used as
        // stored when it has an external fix; otherwise its current coordinates go through
        // convertLatLng once more.
        if (mMapPoints.size() > 0) {

            PCMDataPoint coord = mMapPoints.get((mMapPoints.size() - 1));

            if (coord.getExternalFixQuality() > 0) {

                LatLng markerPoint1 = new LatLng(coord.getExternalLatitude(), coord.getExternalLongitude());

                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(markerPoint1).zoom(18.0f);
                mMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));


            } else {

                LatLng markerPoint1b = new LatLng(coord.getLatitude(), coord.getLongitude());
                LatLng markerPoint2b = convertLatLng(markerPoint1b);

                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(markerPoint2b).zoom(18.0f);
                mMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }

        } else {
            // With no map points the camera goes to 0,0 at zoom 0.
            LatLng ll = new LatLng(0.0, 0.0);

            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(ll).zoom(0.0f);
            mMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        }
    }

    /**
     * Undoes the multi-choice toolbar. The menu is cleared, the back arrow finishes the screen,
     * the action bar is set again, the selection is emptied and the title restored.
     */
    private void resetToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Clearing removes the delete and share actions that initRecycler inflated.
        toolbar.getMenu().clear();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        // 0 makes the action bar fall back to the theme's default up indicator.
        getSupportActionBar().setHomeAsUpIndicator(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // A new empty list; the old one is not changed.
        mSelectedDatapoints = new ArrayList<>();
        Log.i("CS", "Survey title : " + mSurveyTitle);
        setTitle(mSurveyTitle.length() > 0 ? mSurveyTitle : mSurveyId);
    }

    /**
     * Builds one or two RealmLineDataSets over the survey's points sorted by distance, installs
     * them on the chart, and sets a tap listener that opens the point at the tapped distance. An
     * empty column2 means one line.
     */
    private void initLinechart(String column1,
                               String column1Name,
                               String column1Label,
                               int column1Color,
                               String column2,
                               String column2Name,
                               String column2Label,
                               int column2Color) {
        // Get options
        SharedPreferences pref = PCMManagerApp.getApplicationSharedPreferences();

        Log.i("CS", "Survey title : " + mSurveyTitle);
        setTitle(mSurveyTitle.length() > 0 ? mSurveyTitle : mSurveyId);
        // Read from the app's own preferences object, while reInitLineChart reads the default
        // shared preferences.
        final String unitType = pref.getString("unit_list", "metric");
        // Only the exact value "imperial" selects feet; anything else, including the default
        // "metric", selects metres.
        String distanceColumn = unitType.equals("imperial") ? "surveyLogDistanceImperial" : "surveyLogDistance";

        final LineData lineData;
        Log.i("CS", "Locating all datapoints for survey " + mSurveyLog.getLogId());
        // Sorted ascending by the chosen distance field, because the chart draws each line in x
        // order and x comes from this field.
        final RealmResults<PCMDataPoint> results = mSurveyLog.getSurveyDataPoints()
                .where()
                .findAll()
                .sort(distanceColumn, Sort.ASCENDING);
        Log.i("CS", "mSurveyPoints gives " + results.size() + " data points for mapping from current survey");

        // Both lines share the same sorted results. Only their y field, colour and axis side
        // differ.
        if (!column2.equals("")) {
            ILineDataSet line1 = getPcmDataPointRealmLineDataSet(column1, column1Name, column1Label, column1Color, distanceColumn, results, YAxis.AxisDependency.LEFT);
            ILineDataSet line2 = getPcmDataPointRealmLineDataSet(column2, column2Name, column2Label, column2Color, distanceColumn, results, YAxis.AxisDependency.RIGHT);
            lineData = new LineData(line1, line2);
        } else {
            ILineDataSet line1 = getPcmDataPointRealmLineDataSet(column1, column1Name, column1Label, column1Color, distanceColumn, results, YAxis.AxisDependency.LEFT);
            lineData = new LineData(line1);
        }

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);

        mLineChart.setData(lineData);
        // A tap looks for a point whose distance equals the entry's x exactly and shows the first
        // match. When several points share a distance, one of them is shown.
        mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                Log.i("CS", "X value: " + e.getX());
                if (unitType.equals("imperial")) {
                    PCMDataPoint selectedDatapoint = results.where().equalTo("surveyLogDistanceImperial", e.getX()).findFirst();
                    Log.i("CS", "Chosen data point: " + selectedDatapoint.getSurveyLogDistanceImperial());
                    PCMManagerApp.showDialogForDataPoint(SurveyDetailActivityBaidu.this, selectedDatapoint, false, showConverted);
                } else {
                    PCMDataPoint selectedDatapoint = results.where().equalTo("surveyLogDistance", e.getX()).findFirst();
                    Log.i("CS", "Chosen data point: " + selectedDatapoint.getSurveyLogDistance());
                    PCMManagerApp.showDialogForDataPoint(SurveyDetailActivityBaidu.this, selectedDatapoint, false, showConverted);
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });

        // The description names the x unit, feet or metres, to match the distance field used
        // above.
        final Description description = new Description();
        if (unitType.equals("imperial")) {
            description.setText(getString(R.string.chart_axis_distance) + " " + getString(R.string.chart_axis_feet));
        } else {
            description.setText(getString(R.string.chart_axis_distance) + " " + getString(R.string.chart_axis_metres));
        }
        mLineChart.setDescription(description);

        mLineChart.getLegend().setEnabled(true);

        mLineChart.invalidate();
    }

    /**
     * Makes one styled line for a single Realm column and writes the matching axis label.
     */
    private RealmLineDataSet<PCMDataPoint> getPcmDataPointRealmLineDataSet(String column, String columnName, String columnLabel, int columnColor,
                                                                           String distanceColumn, RealmResults<PCMDataPoint> points, YAxis.AxisDependency axisDependency) {
        // x comes from distanceColumn and y from column of each result.
        RealmLineDataSet dataSet = new RealmLineDataSet(points, distanceColumn, column);
        dataSet.setLineWidth(3);
        dataSet.setLabel(columnName);
        dataSet.setColor(ContextCompat.getColor(this,columnColor));
        dataSet.setCircleColor(ContextCompat.getColor(this,columnColor));
        dataSet.setCircleColorHole(ContextCompat.getColor(this,columnColor));
        dataSet.setDrawValues(false);
        dataSet.setAxisDependency(axisDependency);
        // sort returns new results used only for this log line.
        Log.d("TAG","-----------"+points.sort("logId").toString()+"----------------------------");

        dataSet.setHighlightEnabled(true);
        dataSet.setDrawHighlightIndicators(true);
        dataSet.setHighLightColor(Color.BLACK);

        VerticalTextView leftAxisLabel = findViewById(R.id.left_axis_text_view);
        VerticalTextView rightAxisLabel = findViewById(R.id.right_axis_text_view);

        // A left call clears the right label; a right call leaves the left one alone.
        // initLinechart always builds the left line first, so a one-line chart ends with a blank
        // right label and a two-line chart with both labels.
        if (axisDependency.equals(YAxis.AxisDependency.LEFT)) {
            leftAxisLabel.setText(columnLabel);
            rightAxisLabel.setText("");
        } else {
            rightAxisLabel.setText(columnLabel);
        }
        return dataSet;
    }


    /**
     * Handles the delete and share actions inflated for a list selection. Every other item goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_delete) {
            // All selected points are deleted in one transaction, and the list is emptied inside
            // it.
            mRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (PCMDataPoint dataPoint : mSelectedDatapoints) {
                        dataPoint.deleteFromRealm();
                    }
                    mSelectedDatapoints = new ArrayList<>();
                }
            });
            // The recycler selection is cleared, since its rows pointed at points that are now
            // deleted.
            mDatapointRecycler.deselectAll();

            // The log is fetched again by id before its distances are recalculated.
            mSurveyLog = mRealm.where(SurveyLog.class)
                    .equalTo("id", mSurveyId)
                    .findFirst();

            // The recalculation runs inside a write transaction on mRealm.
            mRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    PCMDataParser.doSurveyDistanceCalculation(mSurveyLog);

                }
            });

            // The first data set is removed and the chart redrawn. updateUiElements then rebuilds
            // the chart data from the remaining points.
            mLineChart.getData().removeDataSet(mLineChart.getData().getDataSetByIndex(0));
            mLineChart.getData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();
            mLineChart.invalidate();

            updateUiElements();

            return true;
        } else if (id == R.id.action_share) {

            // Without the permission a request is made with code 1, and onRequestPermissionsResult
            // continues the share. With it, mounted storage gets a file before sharing, and
            // otherwise only the internal export is shared.
            String state = Environment.getExternalStorageState();

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // if we don't have permission, ask for it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                // The check ignores case; the state must equal MEDIA_MOUNTED.
                if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                    writeExternalGranted();
                } else {
                    exportCsvOnly(null);
                }

            }
            // Returning true marks the item as handled, whichever branch ran.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Neither is opened when the screen closed early for want of a survey id.
        if (mRealm != null) {
            mRealm.close();
            mMapView.onDestroy();
        }
    }

    /**
     * reloadData runs first because the list reads mPcmDataPoints and the map reads mMapPoints,
     * which it rebuilds. The chart queries Realm itself.
     */
    private void updateUiElements() {
        Log.i("CS", "Updating UI elements");

        reloadData();
        updateLineChart();
        updateListView();
        updateMapView();
    }

    private void updateLineChart() {
        // The dialog stores every tick, so this is empty while all its entries are unticked;
        // voltage and current are then drawn.
        if (mSelectedInts.length > 0) {
            Log.i("CS", "User has already selected points, respecting choice");
            // Example: a stored pick of {2} draws only currentLoss on the left axis.
            reInitLineChart();

        } else {
            initLinechart("f2", getString(R.string.chart_axis_voltage), getString(R.string.chart_axis_voltage_desc),
                    R.color.uploadFailed, "f8dB", getString(R.string.chart_axis_current), getString(R.string.chart_axis_current_desc),
                    R.color.colorAccent);
        }
    }

    private void updateListView() {
        initRecycler();
    }


    /**
     * Looks at every PCMDataPoint in Realm, not just this survey's, and takes the newest by
     * transferstamp. Its coordinates are replaced with the convertLatLng result on the returned
     * object. Returns null when there are no points.
     */
    private PCMDataPoint fetchLatestDataPoint() {
        RealmResults<PCMDataPoint> allPoints = mRealm.where(PCMDataPoint.class).findAll();
        allPoints = allPoints.sort("transferstamp", Sort.DESCENDING);

        // Example: three stored points are sorted newest first and the first one is used. Zero
        // points give null.
        if (allPoints != null && allPoints.size() >= 1) {
            PCMDataPoint coord = allPoints.first();
            LatLng markerPoint1 = new LatLng(coord.getLatitude(), coord.getLongitude());
            LatLng markerPoint2 = convertLatLng(markerPoint1);
            coord.setLatitude((float) markerPoint2.latitude);
            coord.setLongitude((float) markerPoint2.longitude);
            return coord;
        }
        return null;
    }

    private void updateMapView() {
        // Clears all overlays, applies the logo and zoom button settings again and fetches the map
        // object again.
        if ((mMap != null)) {
            mMap.clear();
            mMapView.setLogoPosition(LogoPosition.logoPostionleftTop);
            mMapView.showZoomControls(false);
            mMap = mMapView.getMap();
        }
        if (mMap != null) {
            // The items are cleared and the same copies are added again, with the map's status and
            // marker events sent to the cluster manager.
            mClusterManager.clearItems();
            mMap.setOnMapStatusChangeListener(mClusterManager);
            mMap.setOnMarkerClickListener(mClusterManager);
            Log.d("LOG", "placing the points-----------");
            if (mMapPoints != null) {
                for (PCMDataPoint coord : mMapPoints) {
                    mClusterManager.addItem(coord);
                }


                // The camera moves to the first map point at zoom 14, while onMapLoaded uses the
                // last point at zoom 18. A list that is empty but not null adds nothing and leaves
                // the camera where it was.
                if (mMapPoints.size() > 0) {
                    PCMDataPoint coord = mMapPoints.get(0);

                    // For an external fix the camera uses the stored external position read from
                    // the copy, not the drawn position.
                    if (coord.getExternalFixQuality() > 0) {

                        LatLng markerPoint1 = new LatLng(coord.getExternalLatitude(), coord.getExternalLongitude());

                        MapStatus.Builder builder = new MapStatus.Builder();
                        builder.target(markerPoint1).zoom(14.0f);
                        mMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

                    } else {
                        // reloadData already converted the point, so it is used as drawn.
                        LatLng markerPoint1b = new LatLng(coord.getLatitude(), coord.getLongitude());
                        MapStatus.Builder builder = new MapStatus.Builder();
                        builder.target(markerPoint1b).zoom(14.0f);
                        mMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    }
                }

            } else {
                // A null list sends the camera to 0,0 at zoom 0.
                LatLng ll = new LatLng(0.0, 0.0);

                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll).zoom(0.0f);
                mMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }
        }


    }


    /**
     * Called directly from the share action and from the permission result. It writes the selected
     * points as CSV to external storage, then passes the same text to exportCsvOnly for sharing.
     */
    @AskGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void writeExternalGranted() {
        try {
            Realm realm = Realm.getDefaultInstance();
            // The selection is copied into a plain list so copyFromRealm can give toCSV unmanaged
            // copies.
            List<PCMDataPoint> dataPointList = new ArrayList<>();
            for (PCMDataPoint datapoint : mSelectedDatapoints) {
                dataPointList.add(datapoint);
            }

            String csv = PCMDataParser.toCSV(realm.copyFromRealm(dataPointList));
            realm.close();

            // The file goes in a PCMManager folder in external storage, named with the prefix
            // string, the current epoch milliseconds and ".csv". Example: milliseconds 123456 give
            // prefix + "123456.csv".
            File extStorage = new File(Environment.getExternalStorageDirectory(), "PCMManager");
            File pcmFile = new File(extStorage, getString(R.string.share_file_prepend) + Calendar.getInstance().getTimeInMillis() + ".csv");
            Timber.w("Write CSV to file " + pcmFile.toString());
            GenerateCsv.generateCsvFile(pcmFile, csv);

            // The text is reused, so exportCsvOnly writes a second copy in internal storage and
            // shares that copy.
            exportCsvOnly(csv);

        } catch (JsonProcessingException e) {
            Timber.w(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Either outcome leads to a share. A grant also writes the file to external storage first.
        // The request code is not checked. An interrupted request delivers empty arrays.
        if (permissions.length > 0 && ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            writeExternalGranted();
        } else {
            Timber.w("External storage permission denied");
            exportCsvOnly(null);
        }
    }

    /**
     * Builds the CSV from the selection when csvData is null, otherwise uses it as given. It then
     * writes the text to an exports folder in internal storage and opens a share chooser for that
     * file through FileProvider.
     */
    public void exportCsvOnly(String csvData) {
        try {
            Realm realm = Realm.getDefaultInstance();
            String csv;
            // null comes from the denied or unmounted paths; the CSV text comes from
            // writeExternalGranted.
            if (csvData == null) {
                List<PCMDataPoint> dataPointList = new ArrayList<>();
                for (PCMDataPoint datapoint : mSelectedDatapoints) {
                    dataPointList.add(datapoint);
                }
                csv = PCMDataParser.toCSV(realm.copyFromRealm(dataPointList));
            } else {
                csv = csvData;
            }
            realm.close();
            // The export goes in the app's private files directory, so the share has to go through
            // a content URI.
            File extStorage = new File(getFilesDir() + "/exports");
            File pcmFile = new File(extStorage, getString(R.string.share_file_prepend) + Calendar.getInstance().getTimeInMillis() + ".csv");
            GenerateCsv.generateCsvFile(pcmFile, csv);

            Timber.w("Share intent : " + pcmFile.toString());
            try {
                // getUriForFile throws when the file is outside the provider's configured paths.
                // That failure, like any chooser failure, is logged and not shown to the user.
                Uri uri = FileProvider.getUriForFile(SurveyDetailActivityBaidu.this, "com.radiodetecion.pcmmanager.fileprovider", pcmFile);
                Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                intentShareFile.setType("text/plain");
                intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content URI.
                intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Timber.w("Share intent : " + uri.toString());

                startActivity(Intent.createChooser(intentShareFile, getString(R.string.dialog_share_title)));
            } catch (Exception e) {
                Log.e("File Selector",
                        "The selected file can't be shared: "
                                + pcmFile.toString() + " " + e.toString());

            }

        } catch (Exception e) {
            // Failures in building or writing the CSV end here and are only logged.
            Timber.w(e);
        }
    }

    /**
     * Chains two Baidu converters: the input is treated as GPS coordinates and converted, then
     * that result is fed to a second converter set to BD09LL, whose output is returned.
     */
    public LatLng convertLatLng(LatLng externalWgs84LatLng) {
        LatLng baiduCoordLatLng;
        LatLng baiduCoordLatLng2;
        CoordinateConverter converter = new CoordinateConverter();
        // With the source type set to GPS, the first conversion takes the input as a GPS position.
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(externalWgs84LatLng);
        baiduCoordLatLng = converter.convert();
        CoordinateConverter converter2 = new CoordinateConverter();
        // The second converter takes the first one's output as its input.
        converter2.from(CoordinateConverter.CoordType.BD09LL);
        converter2.coord(baiduCoordLatLng);
        baiduCoordLatLng2 = converter2.convert();
        return baiduCoordLatLng2;
    }


}
