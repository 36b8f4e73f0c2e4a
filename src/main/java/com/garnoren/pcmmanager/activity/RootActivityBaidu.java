/*
 * Runs the main survey screen: it reads survey logs and data points from Realm and shows them as
 * Baidu map markers, a distance line chart, a scrolling list and a latest-point summary. Progress
 * messages from the Bluetooth service arrive as local "bt_update" broadcasts; they drive a
 * progress dialog and, once an import ends, a distance recalculation for the active survey
 * followed by a full refresh. updateUiElements is the hub every path ends in: it rebuilds the
 * point lists, converts map coordinates according to showConverted, then redraws the info views,
 * chart, list and map in turn. The start and finish buttons create or close a SurveyLog inside
 * Realm transactions. mRealm is opened in onCreate and closed in onDestroy, and showConverted and
 * mSelectedInts are shared by the click handlers and the redraw methods.
 */
package com.garnoren.pcmmanager.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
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
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.davidecirillo.multichoicerecyclerview.MultiChoiceRecyclerView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.realm.implementation.RealmLineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.adapter.PCMDataPointAdapter;
import com.garnoren.pcmmanager.clusterutil.clustering.Cluster;
import com.garnoren.pcmmanager.clusterutil.clustering.ClusterManager;
import com.garnoren.pcmmanager.clusterutil.clustering.view.ClusterRenderer;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.model.SurveyLog;
import com.garnoren.pcmmanager.service.ClassicHandlerService;
import com.garnoren.pcmmanager.util.CoordConverter;
import com.garnoren.pcmmanager.util.DevTools;
import com.garnoren.pcmmanager.util.Notifier;
import com.garnoren.pcmmanager.util.PCMDataParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;
import com.garnoren.pcmmanager.view.VerticalTextView;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Implements the drawer's item listener and the Baidu map-loaded callback, so menu picks and map
 * readiness arrive as onNavigationItemSelected and onMapLoaded.
 */
public class RootActivityBaidu extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BaiduMap.OnMapLoadedCallback {
    private static final String TAG = "LocActivity";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only forwards the
     * result to the superclass and never checks it.
     */
    private final int SDK_PERMISSION_REQUEST = 127;
    /**
     * getPermission appends one line here for each permission that addPermission reports as true.
     */
    private String permissionInfo;
    /**
     * Standalone RealmList holding the active survey's points, newest transferstamp first;
     * initRecycler hands it to the list adapter, and it is replaced rather than cleared on every
     * refresh.
     */
    private RealmList<PCMDataPoint> mPcmDataPointsList;
    private MultiChoiceRecyclerView mSurveyRecycler;
    /**
     * Opened in onCreate and closed in onDestroy. Every query and transaction in this activity
     * runs on it from the UI thread, and managed objects read from it are valid only while it
     * stays open.
     */
    private Realm mRealm;
    private LineChart mLineChart;
    private DevTools mDevTools;
    /**
     * Active survey's points sorted newest first, or null when there is no active survey; reset at
     * the start of each refresh.
     */
    private RealmResults<PCMDataPoint> mSurveyPoints = null;
    /**
     * Indexes into the unit_y_axis_entries array picked in the chart settings dialog. The first
     * index is plotted on the left axis and the second, if any, on the right; the default {0, 1}
     * plots voltage against current.
     */
    private Integer[] mSelectedInts = {0, 1};
    /**
     * The on-screen import dialog, or null when none is showing; both the show and hide paths
     * dismiss it before replacing or dropping the reference.
     */
    private ProgressDialog mBluetoothDialog = null;

    /**
     * Recomputes distances for each survey id in its own transaction, then refreshes the whole
     * screen; a null list skips the recalculation but still refreshes.
     */
    private void postReceive(List<String> affectedSurveys) {
        if (affectedSurveys != null) {
            Timber.d("Affected surveys: %s", affectedSurveys.toString());
            for (String affectedSurvey : affectedSurveys) {
                // The log is read from mRealm, the same instance executeTransaction runs on, so
                // the managed object can be written inside the transaction below.
                final SurveyLog log = mRealm.where(SurveyLog.class).equalTo("id", affectedSurvey).findFirst();
                mRealm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Log.i("CS", "Do survey distance calculations");
                        PCMDataParser.doSurveyDistanceCalculation(log);
                    }
                });
            }
        }
        // Calls the message receiver directly with a null intent, which is harmless because its
        // onReceive body is empty.
        mMessageReceiver.onReceive(RootActivityBaidu.this, null);
        Log.i("CS", "Requesting UI update");
        postReceiveUpdateUI();
    }

    /**
     * Only one import dialog exists at a time: any earlier one is dismissed before a new one is
     * built.
     */
    private void showBluetoothProgress() {
        if (mBluetoothDialog != null) {
            mBluetoothDialog.dismiss();
        }
        mBluetoothDialog = null;
        mBluetoothDialog = new ProgressDialog(this);
        mBluetoothDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mBluetoothDialog.setTitle(R.string.please_wait);
        mBluetoothDialog.setMessage(getResources().getString(R.string.wait_for_processing));
        mBluetoothDialog.setCancelable(false);
        mBluetoothDialog.setIndeterminate(false);
        // The maximum stays at 1 until a status 3 message supplies the real count.
        mBluetoothDialog.setMax(1);
        // Remove percentage from display
        // noinspection NullableProblems
        mBluetoothDialog.setProgressPercentFormat(null);
        mBluetoothDialog.show();
    }

    /**
     * The notification sounds even when no dialog was showing, for example when status 5 arrives
     * without a status 1 first.
     */
    private void hideBluetoothProgress() {
        if (mBluetoothDialog != null) {
            mBluetoothDialog.dismiss();
            mBluetoothDialog = null;
        }
        soundNotification();
    }

    /**
     * Does nothing unless pref_notify is true, which it is not by default. Vibration and ringtone
     * each sit in their own try block, so a failure in one still lets the other run.
     */
    private void soundNotification() {
        Log.i("CS", "Sounding notification");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (prefs.getBoolean("pref_notify", false)) {
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500); // 500 is time in ms
            } catch (Exception ex) {
                Timber.w(ex);
            }
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception ex) {
                Timber.w(ex);
            }
        }
    }

    /**
     * Receives the service's local "bt_update" broadcasts. The int extra "status" picks the
     * action; a missing extra reads as -1, which no case matches, so the intent is ignored.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Case order in the switch does not matter; the expected message sequence is 1 (open
            // dialog), 3 (set maximum), repeated 4 (advance progress), then 5 (finish).
            int status = intent.getIntExtra("status", -1);
            int count;
            // Status codes sent by the Bluetooth service
            switch (status) {
                case 1:
                    RootActivityBaidu.this.showBluetoothProgress();
                    break;
                case 4:
                    // The progress bar moves to the sent count. For example, with a maximum of 40,
                    // a count of 40 also triggers the last-point log line below.
                    count = intent.getIntExtra("count", -1);
                    // Both progress branches guard against a null dialog, because updates can
                    // arrive after the dialog was hidden or before one was shown.
                    if (mBluetoothDialog != null) {
                        mBluetoothDialog.setProgress(count);
                    }
                    if (mBluetoothDialog != null && count == mBluetoothDialog.getMax()) {
                        Log.i("CS", "Received last data point");
                    }
                    break;
                case 3:
                    // Sets the bar's maximum from the "count" extra, replacing the 1 that
                    // showBluetoothProgress set.
                    count = intent.getIntExtra("count", -1);
                    if (mBluetoothDialog != null) {
                        mBluetoothDialog.setMax(count);
                    }
                    break;
                case 5:
                    Log.i("CS", "Finished import of bluetooth data");
                    // Closes the dialog, and may sound the notification, before any database work,
                    // so the user is told the import finished even if the recalculation below
                    // takes time.
                    RootActivityBaidu.this.hideBluetoothProgress();
                    // We only care for new survey data
                    RealmResults<SurveyLog> results = mRealm.where(SurveyLog.class).equalTo("isActive", true).findAll();
                    // Only the first active survey's id goes for distance recalculation. With no
                    // active survey the screen is refreshed directly and no distances are
                    // recalculated.
                    if (results.size() > 0) {
                        SurveyLog log = results.first();
                        List<String> affectedSurveys = new ArrayList<>();
                        affectedSurveys.add(log.getLogId());
                        RootActivityBaidu.this.postReceive(affectedSurveys);
                    } else {
                        RootActivityBaidu.this.updateUiElements();
                    }
                    break;
            }
        }
    };

    /**
     * Registered globally for "UpdateUI" in onCreate and unregistered in onDestroy. Finishing a
     * survey sends that broadcast, but the empty body means it triggers no work itself.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Do nothing....
        }
    };

    /**
     * Kept as a separate step so postReceive always ends with one full refresh.
     */
    private void postReceiveUpdateUI() {
        Log.i("CS", "Updating UI post receive");
        // Update UI...
        updateUiElements();
    }

    /**
     * Rebuilds the list by building a fresh adapter over the current mPcmDataPointsList.
     */
    private void updateListView() {
        // Setup RecyclerView.
        initRecycler();
    }

    /**
     * Taken from the MapView in onCreate and read again from it during each map refresh.
     */
    BaiduMap mBaiduMap;
    MapView mMapView;
    private ArrayList<PCMDataPoint> mPcmDataPoints;
    /**
     * Detached copies of survey points whose latitude and longitude have already been converted
     * for display; updateUiElements builds it, and updateMapView and onMapLoaded read it.
     */
    private ArrayList<PCMDataPoint> mMapPoints;
    /**
     * Replaced with a new instance by every updateMapView and by onMapLoaded, then set as the
     * map's status and marker listener, so the newest manager is the one that gets events.
     */
    private ClusterManager<PCMDataPoint> mClusterManager;
    private ClusterManager<PCMDataPoint> mClusterManagerExt;
    private ClusterRenderer<PCMDataPoint> mRenderer;
    /**
     * Redraws the map from mMapPoints. Old overlays are cleared, a new cluster manager is built
     * with tap handlers, every point is added, and the camera moves to the first point in the
     * list.
     */
    private void updateMapView() {
        // Baidu
        if (mBaiduMap !=null){
            // Clearing first means the markers added below are not stacked on top of the previous
            // refresh's markers.
            mBaiduMap.clear();

            mMapView.setLogoPosition(LogoPosition.logoPostionleftTop);
            mMapView.showZoomControls(false);

            mBaiduMap = mMapView.getMap();
        }

        //创建ClusterManager
        mClusterManager = new ClusterManager<PCMDataPoint>(this, mBaiduMap);

        //添加点击事件
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PCMDataPoint>(){
            @Override
            public boolean onClusterItemClick(PCMDataPoint pcmDataPoint){
                PCMManagerApp.showDialogForDataPoint(RootActivityBaidu.this, mRealm.where(PCMDataPoint.class).equalTo("id", pcmDataPoint.getId()).findFirst(), false, showConverted);
                return false;
            }
        });

        //添加集合点击事件
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterClick(final Cluster<PCMDataPoint> cluster) {
                // Clusters of more than 25 points get an error dialog instead of a list. For
                // example, 26 points shows the error and 25 shows the list.
                if (cluster.getSize() > 25) {
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(RootActivityBaidu.this);
                    dialog.positiveText(R.string.dialog_accept_ok);
                    dialog.title(R.string.dialog_title_error_cluster);
                    dialog.content(R.string.dialog_content_error_cluster);
                    dialog.show();
                } else {
                    MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                        @Override
                        public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                            // The list row index maps back to a point by indexing
                            // cluster.getItems().toArray(). This relies on the rows being added
                            // below in the same iteration order of that same collection.
                            PCMManagerApp.showDialogForDataPoint(RootActivityBaidu.this, mRealm.where(PCMDataPoint.class).equalTo("id", ((PCMDataPoint) cluster.getItems().toArray()[index]).getId()).findFirst(), false, showConverted);
                        }
                    });

                    for (PCMDataPoint clusterPoint : cluster.getItems()) {
                        // Each row reads as device name, " - ", then the point's timestamp to the
                        // second, formatted in the device's default locale.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        adapter.add(new MaterialSimpleListItem.Builder(RootActivityBaidu.this).content(clusterPoint.getDeviceName() + " - " + format.format(clusterPoint.getTimestamp())).build());
                    }

                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(RootActivityBaidu.this);
                    dialog.title(R.string.select_log_record);
                    dialog.adapter(adapter, null);

                    dialog.show();

                }
                // Returning true consumes the cluster tap.
                return true;
            }
        });

        Realm realm = Realm.getDefaultInstance();
        if (mBaiduMap != null) {
            // Routing map status changes through the manager lets it regroup markers on zoom and
            // pan; routing marker clicks lets its item and cluster listeners fire.
            mBaiduMap.setOnMapStatusChangeListener(mClusterManager);
            mBaiduMap.setOnMarkerClickListener(mClusterManager);

            // After updateUiElements this list is never null; an empty list adds no markers and
            // leaves the camera where it was.
            if (mMapPoints != null) {
                for (PCMDataPoint position : mMapPoints) {
                    mClusterManager.addItem(position);
                }
            }

            // Only a null list recenters the camera on 0,0 at zoom 0; a non-empty list centers on
            // the first point's getPositionBaidu at zoom 14.
            if (mMapPoints != null) {
                if (mMapPoints.size() > 0) {

                    PCMDataPoint point = mMapPoints.get(0);
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(point.getPositionBaidu(), 14));
                }
            } else {
                LatLng latLng = new LatLng(0, 0);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 0));
            }

        }
        realm.close();
    }

    /**
     * Plots the first active survey against distance, in feet or metres according to unit_list. An
     * empty field2 means one series on the left axis; otherwise a second series goes on the right
     * axis. With no active survey the chart is cleared, and a survey without points leaves it
     * cleared.
     */
    private void initLinechart(String field, String label, String desc,
                                    int color, String field2, String label2,
                                    String desc2, int color2) {
        // Clearing first means that each early return below leaves an empty chart rather than the
        // previous survey's series.
        mLineChart.clear();

        // Chooses which stored distance field becomes the x value: "imperial" selects
        // surveyLogDistanceImperial, and anything else, including the default "metric", selects
        // surveyLogDistance.
        final String unitType = PCMManagerApp.getApplicationSharedPreferences().getString("unit_list", "metric");
        final String distanceField;
        // Initialise unit settings
        if (unitType.equals("imperial")) {
            distanceField = "surveyLogDistanceImperial";
        } else {
            distanceField = "surveyLogDistance";
        }
        final RealmResults<SurveyLog> surveyLogs = mRealm.where(SurveyLog.class).equalTo("isActive", true).findAll();
        if (surveyLogs.size() > 0) {
            final SurveyLog log = surveyLogs.first();
            // A survey with a null id or with no points skips plotting and logs its point count
            // instead.
            if (log.getLogId() != null && log.getSurveyDataPoints().size() >= 1) {
                // Sorting by the chosen distance field, ascending, makes the line run left to
                // right along the survey.
                RealmResults<PCMDataPoint> dataset = log.getSurveyDataPoints().where().findAll().sort(distanceField,
                        Sort.ASCENDING);
                Log.i("CS", "mSurveyPoints gives " + dataset.size() + " data points for mapping from current survey");

                if (dataset.size() == 0) {
                    Log.i("CS", "No data points to plot");
                    return;
                }

                LineData data;
                // An empty field2 is the single-series marker; callers pass "" for field2 together
                // with a color2 of -1.
                if (!field2.equals("")) {
                    // Y1 Value
                    RealmLineDataSet<PCMDataPoint> dataSet0 = getPcmDataPointRealmLineDataSet(field, label, desc, color, distanceField, dataset, YAxis.AxisDependency.LEFT);

                    // Y2 Value
                    RealmLineDataSet<PCMDataPoint> dataSet1 = getPcmDataPointRealmLineDataSet(field2, label2, desc2, color2, distanceField, dataset, YAxis.AxisDependency.RIGHT);

                    // Both series share the same sorted dataset, so they have the same x values
                    // and differ only in their y field and axis.
                    data = new LineData(dataSet0, dataSet1);
                } else {
                    // Y1 Value
                    RealmLineDataSet<PCMDataPoint> dataSet0 = getPcmDataPointRealmLineDataSet(field, label, desc, color, distanceField, dataset, YAxis.AxisDependency.LEFT);

                    // Y2 Else
                    data = new LineData(dataSet0);
                }
                XAxis xAxis = mLineChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setTextSize(10f);
                xAxis.setTextColor(Color.BLACK);
                xAxis.setDrawAxisLine(true);

                mLineChart.setData(data);
                // A tapped entry is matched back to a point by exact equality between the entry's
                // x and the stored distance field. If two points share a distance, findFirst
                // returns just one of them.
                mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                    @Override
                    public void onValueSelected(Entry e, Highlight h) {
                        Log.i("CS", "X value: " + e.getX());

                        if (unitType.equals("imperial")) {
                            // Reads the active survey from the result set captured when the chart
                            // was built, using whichever distance field that build chose.
                            PCMDataPoint chosenPoint = surveyLogs.first().getSurveyDataPoints().where().equalTo("surveyLogDistanceImperial", e.getX()).findFirst();
                            Log.i("CS", "Chosen data point: " + chosenPoint.getSurveyLogDistanceImperial());
                            PCMManagerApp.showDialogForDataPoint(RootActivityBaidu.this, chosenPoint, false, showConverted);
                        } else {
                            PCMDataPoint chosenPoint = surveyLogs.first().getSurveyDataPoints().where().equalTo("surveyLogDistance", e.getX()).findFirst();
                            Log.i("CS", "Chosen data point: " + chosenPoint.getSurveyLogDistance());
                            PCMManagerApp.showDialogForDataPoint(RootActivityBaidu.this, chosenPoint, false, showConverted);
                        }
                    }

                    @Override
                    public void onNothingSelected() {

                    }
                });
                // The chart's description states the x unit, feet or metres, following the same
                // unit setting as the x field.
                Description description = new Description();
                if (unitType.equals("imperial")) {
                    description.setText(getString(R.string.chart_axis_distance) + " " + getString(R.string.chart_axis_feet));
                } else {
                    description.setText(getString(R.string.chart_axis_distance) + " " + getString(R.string.chart_axis_metres));
                }

                mLineChart.setDescription(description);
                mLineChart.getLegend().setEnabled(true);

                // invalidate forces the chart to redraw with the new data and settings.
                mLineChart.invalidate(); // refresh
            } else {
                Log.i("CS", "Cannot plot empty survey : " + log.getSurveyDataPoints().size());
            }
        } else {
            Log.i("CS", "No surveys to plot");
            mLineChart.clear();
            mLineChart.invalidate();
        }
    }

    /**
     * Builds one series from the Realm results, taking x from the field named by distanceField and
     * y from the one named by field. color is a color resource id, not a color value.
     */
    private RealmLineDataSet<PCMDataPoint> getPcmDataPointRealmLineDataSet(String field, String label, String desc, int color,
                                                                           String distanceField, RealmResults<PCMDataPoint> dataset,
                                                                           YAxis.AxisDependency axisDependency) {
        // The chart library reads x from the field named by distanceField and y from the field
        // named by field directly on each Realm object, so both names must match PCMDataPoint
        // fields.
        RealmLineDataSet<PCMDataPoint> dataSet0 = new RealmLineDataSet<>(dataset,
                distanceField, field);
        dataSet0.setLineWidth(3f);
        dataSet0.setLabel(label);
        dataSet0.setColor(ContextCompat.getColor(this, color));
        dataSet0.setCircleColor(ContextCompat.getColor(this, color));
        dataSet0.setCircleColorHole(ContextCompat.getColor(this, color));
        dataSet0.setDrawValues(false);
        dataSet0.setAxisDependency(axisDependency);
        dataSet0.setHighlightEnabled(true);
        dataSet0.setDrawHighlightIndicators(true);
        dataSet0.setHighLightColor(Color.BLACK);
        // The left-axis call writes the left label and clears the right one, while the right-axis
        // call writes only the right one. Callers must therefore build the left series before the
        // right, as initLinechart does, or the right label would be wiped.
        VerticalTextView leftView = findViewById(R.id.left_axis_text_view);
        VerticalTextView rightView = findViewById(R.id.right_axis_text_view);
        if (axisDependency.equals(YAxis.AxisDependency.LEFT)) {
            leftView.setText(desc);
            rightView.setText("");
        } else {
            rightView.setText(desc);
        }

        return dataSet0;
    }

    /**
     * Maps the one or two indexes in mSelectedInts to field names, labels, descriptions and color
     * resources, then calls initLinechart. A single index plots one series, and two indexes plot a
     * left and a right series.
     */
    private void reInitLineChart() {
        // The unit setting is read here only to choose the depth field. initLinechart reads the
        // unit again to choose the distance field.
        String currentUnit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_list", "metric");
        Log.i("CS", "Redrawing line chart with unit: " + currentUnit);
        // If user does not want subplots (max of one value) then init normal graph
        // Order of these tags is:
        //
        // 0 = Voltage vs Distance
        // 1 = Current vs Distance
        // 2 = CurrentLoss vs Distance
        // 3 = Depth vs Distance
        // 4 = E Line Current Density vs Distance
        // 5 = Locate Current Loss vs Distance
        if (mSelectedInts.length == 1) {

            switch (mSelectedInts[0]) {
                case 0:
                    initLinechart("f2",
                            getString(R.string.chart_axis_voltage),
                            getString(R.string.chart_axis_voltage_desc),
                            R.color.uploadFailed,
                            "",
                            "",
                            "",
                            -1);
                    break;

                case 1:
                    initLinechart("f8dB",
                            getString(R.string.chart_axis_current),
                            getString(R.string.chart_axis_current_desc),
                            R.color.colorAccent,
                            "",
                            "",
                            "",
                            -1);
                    break;

                case 2:
                    initLinechart("currentLoss",
                            getString(R.string.chart_axis_currentloss),
                            getString(R.string.chart_axis_currentloss_desc),
                            R.color.colorPrimaryDark,
                            "",
                            "",
                            "",
                            -1);
                    break;

                case 3:
                    // Depth is stored twice. With "metric" it is drawn from coverDepth, and with
                    // any other unit from coverDepthImperial with the imperial description.
                    if (currentUnit.equals("metric")) {
                        initLinechart("coverDepth",
                                getString(R.string.chart_axis_depth),
                                getString(R.string.chart_axis_depth_desc),
                                R.color.uploadSuccess,
                                "",
                                "",
                                "",
                                -1);
                    } else {
                        initLinechart("coverDepthImperial",
                                getString(R.string.chart_axis_depth),
                                getString(R.string.chart_axis_depthImperial_desc),
                                R.color.uploadSuccess,
                                "",
                                "",
                                "",
                                -1);
                    }
                    break;

                case 4:
                    initLinechart("f3dB",
                            getString(R.string.chart_axis_elcd),
                            getString(R.string.chart_axis_elcd_desc),
                            R.color.ELCD,
                            "",
                            "",
                            "",
                            -1);
                    break;

                case 5:
                    initLinechart("locateCurrentLoss",
                            getString(R.string.chart_axis_locateLoss),
                            getString(R.string.chart_axis_locateLoss_desc),
                            R.color.LFCD,
                            "",
                            "",
                            "",
                            -1);
                    break;
            }
        } else {

            // Defaults
            String field = null;
            int color = 0;
            String label = null;
            String desc = null;

            // Defaults
            String field2 = null;
            int color2 = 0;
            String label2 = null;
            String desc2 = null;

            // With two selections the first index feeds the left axis. For example, {1, 3} under
            // metric plots f8dB on the left and coverDepth on the right.
            switch (mSelectedInts[0]) {
                case 0:
                    field = "f2";
                    label = getString(R.string.chart_axis_voltage);
                    desc = getString(R.string.chart_axis_voltage_desc);
                    color = R.color.uploadFailed;
                    break;

                case 1:
                    field = "f8dB";
                    label = getString(R.string.chart_axis_current);
                    desc = getString(R.string.chart_axis_current_desc);
                    color = R.color.colorAccent;
                    break;

                case 2:
                    field = "currentLoss";
                    label = getString(R.string.chart_axis_currentloss);
                    desc = getString(R.string.chart_axis_currentloss_desc);
                    color = R.color.colorPrimaryDark;
                    break;

                case 3:
                    if (currentUnit.equals("metric")) {
                        field = "coverDepth";
                        desc = getString(R.string.chart_axis_depth_desc);
                    } else {
                        field = "coverDepthImperial";
                        desc = getString(R.string.chart_axis_depthImperial_desc);
                    }

                    label = getString(R.string.chart_axis_depth);
                    color = R.color.uploadSuccess;
                    break;

                case 4:
                    field = "f3dB";
                    label = getString(R.string.chart_axis_elcd);
                    desc = getString(R.string.chart_axis_elcd_desc);
                    color = R.color.ELCD;
                    break;

                case 5:
                    field = "locateCurrentLoss";
                    label = getString(R.string.chart_axis_locateLoss);
                    desc = getString(R.string.chart_axis_locateLoss_desc);
                    color = R.color.LFCD;
                    break;
            }

            // The second index feeds the right axis through the same index-to-field mapping as the
            // first.
            switch (mSelectedInts[1]) {
                case 0:
                    field2 = "f2";
                    label2 = getString(R.string.chart_axis_voltage);
                    desc2 = getString(R.string.chart_axis_voltage_desc);
                    color2 = R.color.uploadFailed;
                    break;

                case 1:
                    field2 = "f8dB";
                    label2 = getString(R.string.chart_axis_current);
                    desc2 = getString(R.string.chart_axis_current_desc);
                    color2 = R.color.colorAccent;
                    break;

                case 2:
                    field2 = "currentLoss";
                    label2 = getString(R.string.chart_axis_currentloss);
                    desc2 = getString(R.string.chart_axis_currentloss_desc);
                    color2 = R.color.colorPrimaryDark;
                    break;

                case 3:
                    if (currentUnit.equals("metric")) {
                        field2 = "coverDepth";
                        desc2 = getString(R.string.chart_axis_depth_desc);
                    } else {
                        field2 = "coverDepthImperial";
                        desc2 = getString(R.string.chart_axis_depthImperial_desc);
                    }

                    label2 = getString(R.string.chart_axis_depth);
                    color2 = R.color.uploadSuccess;
                    break;

                case 4:
                    field2 = "f3dB";
                    label2 = getString(R.string.chart_axis_elcd);
                    desc2 = getString(R.string.chart_axis_elcd_desc);
                    color2 = R.color.ELCD;
                    break;

                case 5:
                    field2 = "locateCurrentLoss";
                    label2 = getString(R.string.chart_axis_locateLoss);
                    desc2 = getString(R.string.chart_axis_locateLoss_desc);
                    color2 = R.color.LFCD;
                    break;
            }

            // Each index from 0 to 5 sets the field, label, description and color for its slot
            // before this call.
            initLinechart(field, label, desc, color, field2, label2, desc2, color2);
        }
    }

    /**
     * A non-empty selection is redrawn through reInitLineChart. An empty one falls back to voltage
     * (f2) on the left against current (f8dB) on the right.
     */
    private void updateLineChart() {

        if (mSelectedInts.length > 0) {
            // Line chart already init'd by user call to unit view choice of data
            Log.i("CS", "User has already selected points, respecting choice");
            reInitLineChart();
        } else {
            // User has not selected graph type yet
            initLinechart("f2",
                    getString(R.string.chart_axis_voltage),
                    getString(R.string.chart_axis_voltage_desc),
                    R.color.uploadFailed,
                    "f8dB",
                    getString(R.string.chart_axis_current),
                    getString(R.string.chart_axis_current_desc),
                    R.color.colorAccent);
        }
    }

    /**
     * Resets both views to blank or unknown first, so a null point leaves no stale text. Otherwise
     * it shows the device name and the log index joined to a minute-precision time; for example,
     * index 12 gives "12 - " followed by the time.
     */
    private void updateLastConnectedView(PCMDataPoint lastReceivedDataPoint) {

        TextView timestampView = findViewById(R.id.latest_timestamp_text_view);
        TextView pcmxIdView = findViewById(R.id.latest_pcmx_id_text_view);
        timestampView.setText("");
        pcmxIdView.setText(getString(R.string.pcmx_id_unknown));
        if (lastReceivedDataPoint != null) {
            pcmxIdView.setText(getString(R.string.pcmx_id, lastReceivedDataPoint.getDeviceName()));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String timestamp = format.format(lastReceivedDataPoint.getTimestamp());
            int logCount = lastReceivedDataPoint.getLogIndex();
            timestampView.setText(String.format("%1$d - %2$s", logCount, timestamp));

        }
    }

    /**
     * Both walk buttons start disabled and are enabled only when the point has a position to walk
     * from, either its own fix or an external one.
     */
    private void updateDataPointInfoView(PCMDataPoint lastReceivedDataPoint) {
        final TextView gpsTextView = findViewById(R.id.latest_gps_text_view);
        final ImageButton walkBackwardsButton = findViewById(R.id.walk_backward_button);
        final ImageButton walkForwardsButton = findViewById(R.id.walk_forward_button);
        walkBackwardsButton.setEnabled(false);
        walkForwardsButton.setEnabled(false);

        if (lastReceivedDataPoint != null) {
            CoordinateConverter.CoordType finalCoordType = CoordinateConverter.CoordType.GPS;
            if (showConverted == 0) {
                finalCoordType = CoordinateConverter.CoordType.COMMON;
            } else if (showConverted == 1) {
                finalCoordType = CoordinateConverter.CoordType.GPS;
            } else if (showConverted == 2) {
                finalCoordType = CoordinateConverter.CoordType.BD09LL;
            } else if (showConverted == 3) {
                finalCoordType = CoordinateConverter.CoordType.BD09MC;
            }

            // The point's own fix wins whenever gpsFixQuality is not "0". Only when it is "0" and
            // externalFixQuality is above 0 are the external coordinates shown, in bold with a
            // trailing "*" to mark them.
            if (!lastReceivedDataPoint.getGpsFixQuality().equals("0")) {
                gpsTextView.setVisibility(View.VISIBLE);
                gpsTextView.setText("(" + lastReceivedDataPoint.getLatitude() + ", " + lastReceivedDataPoint.getLongitude() + ")");
                gpsTextView.setTypeface(null, Typeface.NORMAL);

                walkBackwardsButton.setEnabled(true);
                walkForwardsButton.setEnabled(true);
            } else if (lastReceivedDataPoint.getExternalFixQuality() > 0) {
                gpsTextView.setVisibility(View.VISIBLE);
                gpsTextView.setText("(" + lastReceivedDataPoint.getExternalLatitude() + ", " + lastReceivedDataPoint.getExternalLongitude() + ")*");
                gpsTextView.setTypeface(null, Typeface.BOLD);

                walkBackwardsButton.setEnabled(true);
                walkForwardsButton.setEnabled(true);
            } else {
                gpsTextView.setVisibility(View.GONE);
                gpsTextView.setTypeface(null, Typeface.NORMAL);
                gpsTextView.setText("");
                walkBackwardsButton.setEnabled(false);
                walkForwardsButton.setEnabled(false);
            }

            TextView externalGpsNotificationView = findViewById(R.id.external_gps_enabled_view);

            // The external receiver line appears only when the point records an external GPS name.
            if (lastReceivedDataPoint.getExternalGPSName() != null) {
                externalGpsNotificationView.setText(getString(R.string.external_gps_name,
                        lastReceivedDataPoint.getExternalGPSName()));
                externalGpsNotificationView.setVisibility(View.VISIBLE);
            } else {
                externalGpsNotificationView.setVisibility(View.GONE);
            }


            // The listener is replaced on every refresh, so the button always opens the point that
            // was newest at the last refresh.
            ImageButton button = findViewById(R.id.latest_datapoint_info_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PCMManagerApp.showDialogForDataPoint(RootActivityBaidu.this, lastReceivedDataPoint, false, showConverted);
                }
            });

            // Is it the preference that dictates whether it appears?
            walkBackwardsButton.setVisibility(View.GONE);

            // Opens the walk-forward screen for this point, passing its id under "datapointId".
            walkForwardsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent walkForwardsIntent = new Intent(RootActivityBaidu.this, WalkForwardActivityBaidu.class);
                    walkForwardsIntent.putExtra("datapointId", lastReceivedDataPoint.getId());
                    startActivity(walkForwardsIntent);
                }
            });
        } else {
            gpsTextView.setVisibility(View.GONE);
            gpsTextView.setTypeface(null, Typeface.NORMAL);
            gpsTextView.setText("");
            walkForwardsButton.setEnabled(false);
            walkBackwardsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Central refresh, run after imports, survey start and finish, coordinate mode changes,
     * onResume and onCreate. It rebuilds every cached list from Realm and then redraws each view.
     */
    private void updateUiElements() {
        Log.i("CS", "Updating UI elements");
        PCMDataPoint lastReceivedDataPoint;
        // The lists are replaced with new objects rather than cleared, so any adapter or map still
        // holding the old ones keeps its old contents until it is rebuilt below.
        mPcmDataPoints = new ArrayList<>();
        mPcmDataPointsList = new RealmList<>();
        mMapPoints = new ArrayList<>();
        mSurveyPoints = null;
        final SurveyLog log = mRealm.where(SurveyLog.class).equalTo("isActive", true).findFirst();
        // Generate qualified positionsBaidu
        if (log != null && log.getLogId() != null) {
            Log.i("CS", "Have an active survey: " + log.getLogId() + " (name:" + log.getCustomName() + ")");
            mSurveyPoints = mRealm.where(PCMDataPoint.class).equalTo("surveyId", log.getLogId()).findAll();
            // Sort points by date
            mSurveyPoints = mSurveyPoints.sort("transferstamp", Sort.DESCENDING);

            ArrayList<PCMDataPoint> externalPoints = new ArrayList<>();
            // Only points with an internal fix (gpsFixQuality not "0") or an external fix
            // (externalFixQuality not 0) are candidates for the map; points with neither never get
            // a marker.
            externalPoints.addAll(mSurveyPoints.where().beginGroup().notEqualTo("gpsFixQuality", "0").or().notEqualTo("externalFixQuality", 0).endGroup().findAll());

            if (mSurveyPoints.size() > 0) {
                mPcmDataPoints.addAll(mSurveyPoints);
                mPcmDataPointsList.addAll(mSurveyPoints);
                // Override with any external fix for appropriate points
                Realm fixRealm = Realm.getDefaultInstance();
                for (PCMDataPoint entry : externalPoints) {
                    PCMDataPoint point = fixRealm.copyFromRealm(entry);

                    // An external fix replaces the copy's latitude and longitude before
                    // conversion, so the external position is the one drawn.
                    if (point.getExternalFixQuality() > 0) {
                        point.setLatitudeFromDouble(entry.getExternalLatitude());
                        point.setLongitudeFromDouble(entry.getExternalLongitude());
                    }

                    LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                    // Only points inside the longitude 73.673139 to 135 and latitude 18.26 to 53
                    // box, bounds excluded, are converted. For example, latitude 31.2 and
                    // longitude 121.5 is converted, while latitude 51.5 and longitude -0.1 is
                    // added unchanged.
                    if (point.getLongitude() > 73.673139 && point.getLongitude() < 135 && point.getLatitude() > 18.26 && point.getLatitude() < 53) {//在中国
                        // This type is used only in the log lines and the toast below. The
                        // conversion itself is done by coordConverter from the raw showConverted
                        // value.
                        CoordinateConverter.CoordType finalCoordType = CoordinateConverter.CoordType.GPS;
                        if (showConverted == 0) {
                            finalCoordType = CoordinateConverter.CoordType.GPS;
                        } else if (showConverted == 1) {
                            finalCoordType = CoordinateConverter.CoordType.COMMON;
                        } else if (showConverted == 2) {
                            finalCoordType = CoordinateConverter.CoordType.BD09LL;
                        } else if (showConverted == 3) {
                            finalCoordType = CoordinateConverter.CoordType.BD09MC;
                        }

                        // Mode 4 discards the converted result and keeps the raw position.
                        LatLng convertLatLng = coordConverter.coordConverter(latLng, showConverted);
                        if (showConverted == 4) {
                            convertLatLng = latLng;
                        }

                        // The marker is the point's own copy, so a tap sees its fields
                        point.setLongitude((float) convertLatLng.longitude);
                        point.setLatitude((float) convertLatLng.latitude);
                        mMapPoints.add(point);

                        // Log each explicit conversion type for comparison
                        LatLng commonLatLng = coordConverter.coordConverterWithExplicitType(latLng, CoordinateConverter.CoordType.COMMON);
                        PCMDataPoint commonPoint = new PCMDataPoint();
                        commonPoint.setLongitude((float) commonLatLng.longitude);
                        commonPoint.setLatitude((float) commonLatLng.latitude);
                        PCMDataPoint commonPointE6 = new PCMDataPoint();
                        commonPointE6.setLongitude((float) commonLatLng.latitudeE6);
                        commonPointE6.setLatitude((float) commonLatLng.latitudeE6);
                        Timber.w("SET UP MAP POINT CHINA COMMON: " + point.getId() + " Lat:" +
                                point.getLatitude() + " Long:" + point.getLongitude() +
                                " ->  Lat:" + commonPoint.getLatitude() + " Long:" + commonPoint.getLongitude());
                        Timber.w("SET UP MAP POINT CHINA COMMON: " + point.getId() + " Lat:" +
                                point.getLatitude() + " Long:" + point.getLongitude() +
                                " ->  LatE6:" + commonPointE6.getLatitude() + " LongE6:" + commonPointE6.getLongitude());

                        LatLng gpsLatLng = coordConverter.coordConverterWithExplicitType(latLng, CoordinateConverter.CoordType.GPS);
                        PCMDataPoint gpsPoint = new PCMDataPoint();
                        gpsPoint.setLongitude((float) gpsLatLng.longitude);
                        gpsPoint.setLatitude((float) gpsLatLng.latitude);
                        PCMDataPoint gpsPointE6 = new PCMDataPoint();
                        gpsPointE6.setLongitude((float) gpsLatLng.latitudeE6);
                        gpsPointE6.setLatitude((float) gpsLatLng.latitudeE6);
                        Timber.w("SET UP MAP POINT CHINA GPS: " + point.getId() + " Lat:" +
                                point.getLatitude() + " Long:" + point.getLongitude() +
                                " ->  Lat:" + gpsPoint.getLatitude() + " Long:" + gpsPoint.getLongitude());
                        Timber.w("SET UP MAP POINT CHINA GPS: " + point.getId() + " Lat:" +
                                point.getLatitude() + " Long:" + point.getLongitude() +
                                " ->  LatE6:" + gpsPointE6.getLatitude() + " LongE6:" + gpsPointE6.getLongitude());

                        LatLng bd09llLatLng = coordConverter.coordConverterWithExplicitType(latLng, CoordinateConverter.CoordType.BD09LL);
                        PCMDataPoint bd09llPoint = new PCMDataPoint();
                        bd09llPoint.setLongitude((float) bd09llLatLng.longitude);
                        bd09llPoint.setLatitude((float) bd09llLatLng.latitude);
                        PCMDataPoint bd09llPointE6 = new PCMDataPoint();
                        bd09llPointE6.setLongitude((float) bd09llLatLng.latitudeE6);
                        bd09llPointE6.setLatitude((float) bd09llLatLng.latitudeE6);
                        Timber.w("SET UP MAP POINT CHINA BD09LL: " + point.getId() + " Lat:" +
                                point.getLatitude() + " Long:" + point.getLongitude() +
                                " ->  Lat:" + bd09llPoint.getLatitude() + " Long:" + bd09llPoint.getLongitude());
                        Timber.w("SET UP MAP POINT CHINA BD09LL: " + point.getId() + " Lat:" +
                                point.getLatitude() + " Long:" + point.getLongitude() +
                                " ->  LatE6:" + bd09llPointE6.getLatitude() + " LongE6:" + bd09llPointE6.getLongitude());

                        LatLng bd09mcLatLng = coordConverter.coordConverterWithExplicitType(latLng, CoordinateConverter.CoordType.BD09MC);
                        PCMDataPoint bd09mcPoint = new PCMDataPoint();
                        bd09mcPoint.setLongitude((float) bd09mcLatLng.longitude);
                        bd09mcPoint.setLatitude((float) bd09mcLatLng.latitude);
                        PCMDataPoint bd09mcPointE6 = new PCMDataPoint();
                        bd09mcPointE6.setLongitude((float) bd09mcLatLng.latitudeE6);
                        bd09mcPointE6.setLatitude((float) bd09mcLatLng.latitudeE6);
                        Timber.w("SET UP MAP POINT CHINA BD09MC: " + point.getId() + " Lat:" +
                                point.getLatitude() + " Long:" + point.getLongitude() +
                                " ->  Lat:" + bd09mcPoint.getLatitude() + " Long:" + bd09mcPoint.getLongitude());
                        Timber.w("SET UP MAP POINT CHINA BD09MC: " + point.getId() + " Lat:" +
                                point.getLatitude() + " Long:" + point.getLongitude() +
                                " ->  LatE6:" + bd09mcPointE6.getLatitude() + " LongE6:" + bd09mcPointE6.getLongitude());

                        Timber.w("SET UP MAP POINT CHINA ------------------------");
                        Timber.w("SET UP MAP POINT CHINA USING " + finalCoordType);
                        Timber.w("SET UP MAP POINT CHINA ------------------------");
                        Timber.w("SET UP MAP POINT CHINA ");

                        // A long toast is queued for each converted point, so a survey with many
                        // points inside the box shows the message many times over.
                        Toast.makeText(RootActivityBaidu.this, "Using map conversion : " + finalCoordType, Toast.LENGTH_LONG).show();
                    } else {
                        // Points outside the box are drawn at their stored or external position,
                        // with no conversion.
                        Timber.w("SET UP MAP POINT NOT CHINA: " + point.getId() + " Lat:" + point.getLatitude() + " Long:" + point.getLongitude());
                        mMapPoints.add(point);
                    }

                    // Every copy gets the green marker icon, whichever branch added it.
                    point.setBitmapDescriptor(R.drawable.icon_gcodinggreen);
                }

                // The info views show the newest survey point, falling back to the newest point
                // across the whole database.
                if (mPcmDataPointsList.size() < 1) {
                    lastReceivedDataPoint = fetchLatestDataPoint();
                } else {
                    lastReceivedDataPoint = mPcmDataPointsList.first();
                }
                fixRealm.close();
            } else {
                // An active survey with no points, or no active survey at all, falls back to the
                // newest point overall, which can belong to a closed survey.
                lastReceivedDataPoint = fetchLatestDataPoint();
            }
        } else {
            lastReceivedDataPoint = fetchLatestDataPoint();
        }

        // Redraw order is info views, chart, list, then map. All of them read the lists and fields
        // rebuilt above, so they must run after those are filled.
        updateDataPointInfoView(lastReceivedDataPoint);
        updateLastConnectedView(lastReceivedDataPoint);
        updateLineChart();
        updateListView();
        updateMapView();//baidu
    }

    /**
     * Sorts every stored point by transferstamp, newest first, and returns the first one, or null
     * when the table is empty.
     */
    private PCMDataPoint fetchLatestDataPoint() {
        RealmResults<PCMDataPoint> points = mRealm.where(PCMDataPoint.class).findAll();
        points = points.sort("transferstamp", Sort.DESCENDING);
        if (points != null && points.size() >= 1) {
            return points.first();
        }
        return null;
    }

    /**
     * Swaps the content switcher between the idle view (child 0) and the surveying view (child 1),
     * and rebinds the single start/finish button to match. It always ends with a full refresh.
     */
    private void updateSurveyUI(boolean currentlySurveying) {
        ViewSwitcher surveySwitcher = findViewById(R.id.content_view_switcher);
        if (currentlySurveying) {
            surveySwitcher.setDisplayedChild(1);
            AppCompatButton startSurveyButton = findViewById(R.id.start_survey_button);
            startSurveyButton.setText(R.string.finish_survey);

            startSurveyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ViewSwitcher contentSwitcher = findViewById(R.id.content_view_switcher);
                    contentSwitcher.setDisplayedChild(0);

                    mRealm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Finishing assumes an active survey exists, and the surveying state
                            // is only shown when one does.
                            SurveyLog log = realm.where(SurveyLog.class).equalTo("isActive", true).findFirst();
                            // Determine if any data points were logged
                            if (log.getSurveyDataPoints().size() == 0) {
                                // Delete log from realm
                                // This will not affect any access to view survey data, as log will
                                // always fail at query if ID can't be found
                                log.deleteFromRealm();
                                updateSurveyUI(false);
                            } else {
                                // A survey with points is closed by stamping its end time and
                                // clearing isActive, so later "isActive" queries no longer find
                                // it.
                                log.setEndDate(Calendar.getInstance().getTime());
                                log.setActive(false);
                                realm.copyToRealmOrUpdate(log);

                                // Required so UI updates properly
                                Intent intent = new Intent("UpdateUI");
                                // Sends the global "UpdateUI" broadcast that mMessageReceiver
                                // listens for.
                                RootActivityBaidu.this.sendBroadcast(intent);

                                // Ensure UI updates just before returning
                                updateSurveyUI(false);
                            }
                        }
                    });

                    // After the transaction, every cached list and view is emptied before the
                    // fresh rebuild, so nothing from the finished survey stays on screen.
                    Log.i("CS", "Ensuring data is removed");
                    mPcmDataPoints = new ArrayList<>();
                    mPcmDataPointsList = new RealmList<>();
                    mMapPoints = new ArrayList<>();
                    mSurveyPoints = null;

                    initRecycler();
                    mLineChart.clear();
                    if (mBaiduMap != null) {
                        mBaiduMap.clear();
                    }
                    mLineChart.invalidate();

                    updateUiElements();
                }
            });

        } else {
            surveySwitcher.setDisplayedChild(0);
            AppCompatButton startSurveyButton = findViewById(R.id.start_survey_button);
            startSurveyButton.setText(R.string.start_survey);

            // Starting a survey first clears all cached lists and views, then asks which bonded
            // Bluetooth device to use, then asks for the survey's name and depth offset.
            startSurveyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clear Data
                    Log.i("CS", "Ensuring data is removed");
                    mPcmDataPoints = new ArrayList<>();
                    mPcmDataPointsList = new RealmList<>();
                    mMapPoints = new ArrayList<>();
                    mSurveyPoints = null;

                    initRecycler();
                    mLineChart.clear();
                    if (mBaiduMap != null) {
                        mBaiduMap.clear();
                    }
                    mLineChart.invalidate();


                    final ViewSwitcher contentSwitcher = findViewById(R.id.content_view_switcher);
                    final String unitType = PCMManagerApp.getApplicationSharedPreferences().getString("unit_list", "metric");

                    //  Generate Array of bonded devices
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // With no Bluetooth adapter an empty set is used, so the picker opens with no
                    // devices.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : new HashSet<BluetoothDevice>();

                    final ArrayList<BluetoothDevice> devices = new ArrayList<>();
                    final ArrayList<String> deviceNames = new ArrayList<>();
                    // If there are paired devices
                    if (pairedDevices.size() > 0) {
                        // Loop through paired devices
                        for (BluetoothDevice device : pairedDevices) {

                            // Only bonded devices whose name passes isValidPattern are offered,
                            // and the list position ties each name to its device.
                            if (PCMManagerApp.isValidPattern(device.getName())) {
                                // Add the bonded device & name to the lists
                                devices.add(device);
                                deviceNames.add(device.getName());
                            }
                        }
                    }


                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(RootActivityBaidu.this);
                    dialog.title(R.string.dialog_start_survey_title);
                    dialog.content(R.string.dialog_select_pcm_desc);
                    dialog.items(deviceNames);
                    // Nothing is preselected (-1). Picking a device name opens the survey details
                    // dialog for that name.
                    dialog.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog selectDialog, View view, int which, CharSequence text) {
                            // text contains the specific single item that was selected
                            final CharSequence locatorId = text;
                            MaterialDialog.Builder dialog = new MaterialDialog.Builder(RootActivityBaidu.this);
                            dialog.title(String.format(getString(R.string.dialog_start_survey_edit_title), locatorId.toString()));
                            dialog.customView(R.layout.dialog_start_survey, true);
                            dialog.negativeText(R.string.dialog_cancel);
                            dialog.positiveText(R.string.dialog_action_start_survey);
                            // Auto-dismiss is off, so a validation error keeps the dialog open;
                            // each button dismisses it explicitly.
                            dialog.autoDismiss(false);


                            dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                                    final TextView surveyNameTextView = dialog.getCustomView().findViewById(R.id.survey_name_edit_text);
                                    final TextView pipeRadiusTextView = dialog.getCustomView().findViewById(R.id.depth_offset_edit_text);
                                    final TextInputLayout depthInputLayout = dialog.getCustomView().findViewById(R.id.depth_text_input_layout);

                                    // Validate title and radius have user input; the radius must be a number.
                                    if (pipeRadiusTextView.getText().toString().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)")) {
                                        // Always have a valid title
                                        SurveyLog existingTitle = mRealm.where(SurveyLog.class).equalTo("customName", surveyNameTextView.getText().toString()).findFirst();

                                        if (existingTitle != null) {
                                            surveyNameTextView.setTextColor(Color.RED);
                                            surveyNameTextView.setError(getString(R.string.duplicate_survey_name));
                                        } else {
                                            // The view switches to surveying before the
                                            // transaction, so the survey view is already showing
                                            // when the new log is written.
                                            contentSwitcher.setDisplayedChild(1);

                                            mRealm.executeTransaction(new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {
                                                    // Always convert, then check
                                                    Double pipeRadius = Double.valueOf(pipeRadiusTextView.getText().toString());
                                                    Double convertedRadius;
                                                    if (unitType.equals("imperial")) {
                                                        // Convert back to metres always
                                                        convertedRadius = pipeRadius / 3.28084;
                                                    } else {
                                                        convertedRadius = pipeRadius;
                                                    }

                                                    // The new log takes the chosen device name as its
                                                    // locator id, along with the typed name and the
                                                    // offset in metres. It is written with a start time
                                                    // stamped now.
                                                    SurveyLog log = new SurveyLog(locatorId.toString(), surveyNameTextView.getText().toString(), convertedRadius);
                                                    log.setStartDate(Calendar.getInstance().getTime());
                                                    realm.copyToRealmOrUpdate(log);

                                                    // Required so UI updates properly
                                                    updateSurveyUI(true);
                                                }
                                            });
                                            dialog.dismiss();
                                        }
                                    } else {
                                        depthInputLayout.setErrorEnabled(true);
                                        depthInputLayout.setError(getString(R.string.error_depth_min_length));
                                    }
                                }
                            });

                            // The dialog is built before it is shown, so the unit label in its
                            // custom view can be set to feet or metres to match the unit setting.
                            MaterialDialog surveyDialog = dialog.build();
                            TextView unitMarker = surveyDialog.getCustomView().findViewById(R.id.units_text_view);
                            if (unitType.equals("imperial")) {
                                unitMarker.setText(R.string.feet);
                            } else {
                                unitMarker.setText(R.string.metres);
                            }

                            surveyDialog.show();


                            return false;
                        }
                    });


                    dialog.show();
                }
            });
        }
        updateUiElements();
    }

    /**
     * Every return to this screen refreshes it from the database and deletes share files from the
     * app's files directory.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("CS", "Root view on resume");
        // UI always up to date with current dataset
        updateUiElements();
        PCMManagerApp.getInstance().deleteShareFiles(getFilesDir());
    }

    /**
     * Runs only on API 23 and later. Missing location permissions are added directly, storage and
     * phone-state permissions go through addPermission, and whatever was collected is requested in
     * one call.
     */
    private void getPermission() {
        // Android 6.0 申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<>();

            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionInfo += "Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n";
            }
            if (addPermission(permissions, Manifest.permission.READ_PHONE_STATE)) {
                permissionInfo += "Manifest.permission.READ_PHONE_STATE Deny \n";
            }

            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
            }
        }
    }

    /**
     * Returns true without adding when the permission is already granted or a rationale should be
     * shown. Returns false after adding it to the list, meaning it is requested this time.
     */
    @TargetApi(23)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限,则添加到列表中,准备批量申请
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            } else {
                permissionsList.add(permission);
                return false;
            }

        } else {
            return true;
        }
    }

    /**
     * Only forwards to the superclass; nothing here reacts to a grant or a denial.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Setup order matters. The chart, the recycler and mRealm must all be assigned before
     * updateSurveyUI runs, because updateSurveyUI ends in updateUiElements, which uses every one
     * of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_root_baidu);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getPermission();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Kept in a field because SharedPreferences holds its listeners weakly, and so that
        // onDestroy can unregister this exact listener.
        prefs.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("mapPref")) {
                    Log.d("TAG", "CHANGING TO mappref------------");
                }
                if (key.equals("google")) {
                    Log.d("TAG", "CHANGING TO GOOGLE------------");
                }
                if (key.equals("baidu")) {
                    Log.d("TAG", "CHANGING TO BAIDU------------");
                }
                if (key.equals("map_provider")) {
                    // Switching the map provider to "google" starts RootActivity in a new cleared
                    // task and finishes this screen.
                    if (PCMManagerApp.getApplicationSharedPreferences().getString("map_provider", null).equals("google")) {
                        Intent intent = new Intent(RootActivityBaidu.this, RootActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                    Log.d("TAG", "CHANGING TO MAP_PROV------------");
                }
            }
        });
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter raises the missing-Bluetooth notice, and a disabled adapter raises the
        // Bluetooth error notice. The service is started only when Bluetooth is on and the service
        // is not already running.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                (new Notifier(RootActivityBaidu.this)).notifyBluetoothError();
            } else {
                if (!PCMManagerApp.getInstance().isThisServiceRunning(ClassicHandlerService.class)) {
                    Log.i("CS", "Starting bluetooth service.");
                    Intent intent = new Intent(this, ClassicHandlerService.class);
                    try {
                        // Call based on sdk version.
                        if (Build.VERSION.SDK_INT >= 26) {
                            this.startForegroundService(intent);
                        } else {
                            this.startService(intent);
                        }
                    } catch (Exception ex) {
                        Timber.w("Exception starting Bluetooth service " + ex);
                    }
                } else {
                    Log.i("CS", "BLUETOOTH NOT STARTED AS SERVICE APPEARS TO BE RUNNING");
                }
            }
        } else {
            (new Notifier(RootActivityBaidu.this)).notifyBluetoothMissing();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mLineChart = findViewById(R.id.line_chart);

        // Global registration, unregistered in onDestroy.
        registerReceiver(mMessageReceiver, new IntentFilter("UpdateUI"));

        // Register local broadcast for UI as basis for
        // Syncing on data entry from app to UI
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBluetoothReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBluetoothReceiver, new IntentFilter("bt_update"));

        mPcmDataPoints = new ArrayList<>();
        // Build database
        try {
            mRealm = Realm.getDefaultInstance();
        } catch (Exception e) {
            PCMManagerApp.getInstance().initRealm(RootActivityBaidu.this);
            // Realm Instance now setup after migration if required
            mRealm = Realm.getDefaultInstance();
        }

        mMapView = findViewById(R.id.bmapView);
        mMapView.setLogoPosition(LogoPosition.logoPostionleftTop);
        mBaiduMap = mMapView.getMap();
        new MapStatus.Builder().overlook(0);

        final FloatingActionButton terrainFab = findViewById(R.id.terrain_fab);
        terrainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between normal and satellite map types, and swaps the button's icon to
                // show the type now in use.
                if (mBaiduMap.getMapType() == BaiduMap.MAP_TYPE_NORMAL) {
                    // Satellite
                    mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                    terrainFab.setImageResource(R.drawable.ic_maps_satellite);
                } else {
                    // Terrain
                    mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                    terrainFab.setImageResource(R.drawable.ic_maps_terrain);
                }
            }
        });

        final FloatingActionButton convertFab = findViewById(R.id.convert_fab);
        convertFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles the coordinate mode 0 → 1 → 2 → 3 → 4 → 0, and any other value resets to
                // 0. It then rebuilds the map with the new conversion and toasts the mode's name.
                if (showConverted == 0) {
                    showConverted = 1;
                } else if (showConverted == 1) {
                    showConverted = 2;
                } else if (showConverted == 2) {
                    showConverted = 3;
                } else if (showConverted == 3) {
                    showConverted = 4;
                } else if (showConverted == 4) {
                    showConverted = 0;
                } else {
                    showConverted = 0;
                }

                updateUiElements();
                showMapConversionType();
            }
        });

        //创建ClusterManager
        mClusterManager = new ClusterManager<>(this, mBaiduMap);

        //添加点击事件
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PCMDataPoint>(){
            @Override
            public boolean onClusterItemClick(PCMDataPoint pcmDataPoint){
                PCMManagerApp.showDialogForDataPoint(RootActivityBaidu.this, mRealm.where(PCMDataPoint.class).equalTo("id", pcmDataPoint.getId()).findFirst(), false, showConverted);
                return false;
            }
        });

        //添加集合点击事件
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterClick(final Cluster<PCMDataPoint> cluster) {
                if (cluster.getSize() > 25) {
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(RootActivityBaidu.this);
                    dialog.positiveText(R.string.dialog_accept_ok);
                    dialog.title(R.string.dialog_title_error_cluster);
                    dialog.content(R.string.dialog_content_error_cluster);
                    dialog.show();
                } else {
                    MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                        @Override
                        public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                            PCMManagerApp.showDialogForDataPoint(RootActivityBaidu.this, mRealm.where(PCMDataPoint.class).equalTo("id", ((PCMDataPoint) cluster.getItems().toArray()[index]).getId()).findFirst(), false, showConverted);
                        }
                    });

                    for (PCMDataPoint clusterPoint : cluster.getItems()) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        adapter.add(new MaterialSimpleListItem.Builder(RootActivityBaidu.this).content(clusterPoint.getDeviceName() + " - " + format.format(clusterPoint.getTimestamp())).build());
                    }

                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(RootActivityBaidu.this);
                    dialog.title(R.string.select_log_record);
                    dialog.adapter(adapter, null);

                    dialog.show();

                }
                return true;
            }
        });

        ToggleSwitch toggleSwitch = findViewById(R.id.toggle_button_view);
        toggleSwitch.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // The toggle's position selects the same-numbered child of the survey flipper.
                ViewFlipper flipper = findViewById(R.id.survey_view_switcher);
                flipper.setDisplayedChild(position);
            }
        });

        // Initialise recycler
        mSurveyRecycler = findViewById(R.id.survey_recycler_view);

        // Set up layout based on whether there is an active survey or not
        if (mRealm.where(SurveyLog.class).equalTo("isActive", true).findAll().size() > 0) {
            updateSurveyUI(true);

            mPcmDataPoints.addAll(mRealm.where(SurveyLog.class).equalTo("isActive", true).findFirst().getSurveyDataPoints());
        } else {
            updateSurveyUI(false);
        }


        // Setup settings button, not dependant on survey enabled for now
        ImageButton chartMoreButton = findViewById(R.id.chart_settings_button);
        chartMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(RootActivityBaidu.this);
                dialog.title(R.string.dialog_chart_values_title);
                dialog.content(R.string.dialog_chart_values_desc);
                dialog.items(R.array.unit_y_axis_entries);
                dialog.cancelable(false);
                dialog.autoDismiss(false);
                // The selection callback fires on every tick, so mSelectedInts follows the ticks
                // live while the dialog is open.
                dialog.alwaysCallMultiChoiceCallback();
                dialog.itemsCallbackMultiChoice(mSelectedInts, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        mSelectedInts = which;

                        return true;
                    }
                });
                dialog.positiveText(R.string.dialog_action_choose);
                dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Limit to only two items allowed
                        // Has to be min of 1
                        if (mSelectedInts.length > 2 || mSelectedInts.length < 1) {
                            TextView descView = dialog.getContentView();
                            descView.setTextColor(ContextCompat.getColor(RootActivityBaidu.this, R.color.uploadFailed));
                        } else {
                            // Hide the prompt and update items chart
                            dialog.cancel();

                            reInitLineChart();
                        }
                    }
                });
                dialog.show();
            }
        });

        // Finish with UI
        updateUiElements();
    }

    /**
     * Coordinate display mode, 0 to 4, cycled by the convert button. It is passed to
     * CoordConverter when points are built and to each point dialog. Mode 4 shows raw positions on
     * the map.
     */
    int showConverted = 0;
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;

    CoordConverter coordConverter = new CoordConverter();

    /**
     * Names the current mode through CoordConverter's label for the int.
     */
    void showMapConversionType() {
        Toast.makeText(RootActivityBaidu.this, "Using map conversion : " +
                coordConverter.getConvertTypeStringForInt(showConverted), Toast.LENGTH_LONG).show();
    }

    /**
     * A new layout manager and adapter are built on each call, so the list always shows the
     * mPcmDataPointsList object current at the time of the call.
     */
    private void initRecycler() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mSurveyRecycler.setLayoutManager(linearLayoutManager);

        PCMDataPointAdapter adapter = new PCMDataPointAdapter(this, mPcmDataPointsList);
        mSurveyRecycler.setAdapter(adapter);
    }

    /**
     * An open drawer is closed first; a second press then goes to the default back handling.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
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

        // No action bar item is handled here; every click goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receivers and the preference listener are released before the map view is destroyed and
     * mRealm is closed, so no late callback runs against a closed Realm.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        unregisterReceiver(mMessageReceiver);

        // Unregister
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(mBluetoothReceiver);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        Timber.d("Receiver unregistered in onDestroy");
        mMapView.onDestroy();

        mRealm.close();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Close drawer here.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Each drawer item starts its own screen. Manuals open through a language picker: index 0
        // sends "manual" and index 1 sends "chinese_manual" as the "pdf" extra.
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
            MaterialDialog.Builder manualDialog = new MaterialDialog.Builder(RootActivityBaidu.this);
            manualDialog.title(R.string.dialog_manuals_title);
            manualDialog.items(R.array.language);
            manualDialog.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                @Override
                public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                    Intent intent = new Intent(RootActivityBaidu.this, PDFActivity.class);
                    switch (which) {
                        case 0:
                            intent.putExtra("pdf", "manual");
                            intent.putExtra("pdf_name", getString(R.string.title_app_user_manual));
                            break;
                        case 1:
                            Log.d("TAG", "---------chinese manual" + which);
                            intent.putExtra("pdf", "chinese_manual");
                            intent.putExtra("pdf_name", getString(R.string.title_app_user_manual));
                            break;
                    }
                    startActivity(intent);
                    return true;
                }
            });
            manualDialog.show();
        }
        // Always returns true, so the tapped item is shown as selected.
        return true;
    }

    /**
     * Builds a fresh cluster manager with mRenderer and the same tap handlers as updateMapView,
     * wires it to the map, and centers the camera on the last point in mMapPoints at zoom 18.
     */
    @Override
    public void onMapLoaded() {
        //创建ClusterManager
        mClusterManager = new ClusterManager<>(this, mBaiduMap);
        //设置渲染器
        mClusterManager.setRenderer(mRenderer);

        //添加点击事件
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PCMDataPoint>(){
            @Override
            public boolean onClusterItemClick(PCMDataPoint pcmDataPoint){
                PCMManagerApp.showDialogForDataPoint(RootActivityBaidu.this, mRealm.where(PCMDataPoint.class).equalTo("id", pcmDataPoint.getId()).findFirst(), false, showConverted);
                return false;
            }
        });

        //添加集合点击事件
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PCMDataPoint>() {
            @Override
            public boolean onClusterClick(final Cluster<PCMDataPoint> cluster) {
                if (cluster.getSize() > 25) {
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(RootActivityBaidu.this);
                    dialog.positiveText(R.string.dialog_accept_ok);
                    dialog.title(R.string.dialog_title_error_cluster);
                    dialog.content(R.string.dialog_content_error_cluster);
                    dialog.show();
                } else {
                    MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                        @Override
                        public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                            PCMManagerApp.showDialogForDataPoint(RootActivityBaidu.this, mRealm.where(PCMDataPoint.class).equalTo("id", ((PCMDataPoint) cluster.getItems().toArray()[index]).getId()).findFirst(), false, showConverted);
                        }
                    });

                    for (PCMDataPoint clusterPoint : cluster.getItems()) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        adapter.add(new MaterialSimpleListItem.Builder(RootActivityBaidu.this).content(clusterPoint.getDeviceName() + " - " + format.format(clusterPoint.getTimestamp())).build());
                    }

                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(RootActivityBaidu.this);
                    dialog.title(R.string.select_log_record);
                    dialog.adapter(adapter, null);

                    dialog.show();

                }
                return true;
            }
        });

        mBaiduMap.setOnMapStatusChangeListener(mClusterManager);
        mBaiduMap.setOnMarkerClickListener(mClusterManager);
        if (mMapPoints != null) {
            if (mMapPoints.size() > 0) {
                PCMDataPoint point = mMapPoints.get(mMapPoints.size() - 1);
                // When the last point's externalFixQuality is above 0, the camera uses its
                // getLatitude and getLongitude. Otherwise it uses getExternalLatitude and
                // getExternalLongitude.
                if (point.getExternalFixQuality() > 0) {
                    LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 18));
                } else {
                    LatLng latLng = new LatLng(point.getExternalLatitude(), point.getExternalLongitude());
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 18));
                }
            } else {
                // A null or empty point list recenters on 0,0 at zoom 0.
                LatLng latLng = new LatLng(0, 0);
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 0));
            }
        } else {
            LatLng latLng = new LatLng(0, 0);
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 0));
        }
        Log.i("CS", "Finished drawing maps");
    }
}
