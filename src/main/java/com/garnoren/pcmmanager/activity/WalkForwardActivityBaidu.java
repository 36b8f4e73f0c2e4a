/*
 * Guides the user on a map toward one stored data point, shows the distance left, and alerts and
 * closes the screen once that distance reaches a configured interval. onCreate builds the map and
 * location services, and onMapLoaded draws the target and external GPS marker and sets
 * mDestinationLocation; the floating button reruns it with the next coordinate conversion. Fixes
 * from the map SDK listener go into mCurrentLat/mCurrentLon and on to makeUseOfNewLocation. The
 * platform listener reuses those stored values in place of its own. While the screen is resumed,
 * "ExternalGPSLayout" broadcasts redraw or remove the external marker.
 */
package com.garnoren.pcmmanager.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.baidu.LocationService;
import com.garnoren.pcmmanager.model.ExternalGPSDatapoint;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.util.Constants;
import com.garnoren.pcmmanager.util.CoordConverter;
import com.garnoren.pcmmanager.util.PCMDataParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;

import java.util.Iterator;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import timber.log.Timber;

public class WalkForwardActivityBaidu extends AppCompatActivity implements BaiduMap.OnMapLoadedCallback {

    /**
     * Fixed point with external fix quality 1, so onMapLoaded takes its external-coordinate
     * branch; it replaces the looked-up data point only when Constants.BAIDU_FAKE_DATA is set.
     */
    PCMDataPoint fakeData() {
        PCMDataPoint point = new PCMDataPoint();
        point.setLatitude(39.85176f);
        point.setLongitude(116.69171f);
        point.setExternalLatitude(39.851600646972656);
        point.setExternalLongitude(116.69149780273438);
        point.setExternalFixQuality(1);
        return point;
    }

    /**
     * Fixed position used for the external GPS marker in onMapLoaded and drawExternalGpsCircle
     * when Constants.BAIDU_FAKE_DATA is set; only latitude and longitude are filled.
     */
    PCMDataPoint fakeExternalLocation() {
        PCMDataPoint point = new PCMDataPoint();
        point.setLatitude(39.85144f);
        point.setLongitude(116.69139f);
        return point;
    }

    /**
     * Read by MyLocationListener as the user's position when Constants.BAIDU_FAKE_DATA is set; the
     * returned point holds the values of the last pair of setters.
     */
    PCMDataPoint fakeLocation() {
        PCMDataPoint point = new PCMDataPoint();
        point.setLatitude(39.75771f);
        point.setLongitude(116.20612f);
        point.setLatitude(39.85144f);
        point.setLongitude(116.69139f);
        return point;
    }

    private final int SDK_PERMISSION_REQUEST = 127;
    private String permissionInfo;
    private static final String TAG = "TAG";
    /**
     * Minimum time in milliseconds between platform updates, passed with a minimum distance of 0
     * to both the network and GPS providers in enableLocationListener.
     */
    private static final int UPDATE_TIME = 1000;
    // 定位相关
    private LocationManager mLocationManager;
    /**
     * Shared by both listeners: the first one that sees a usable fix centres the map there at zoom
     * 18 and clears the flag, so later fixes leave the camera alone.
     */
    boolean isFirstLoc = true;
    /**
     * Registered with mLocService in baiduMaps and unregistered in onDestroy; receives every fix
     * from the map SDK.
     */
    public BDAbstractLocationListener myListener = new MyLocationListener();
    private BaiduMap mMap;
    private MapView mMapView;
    private LocationService mLocService;
    private LocationListener mLocationListener;
    /**
     * Latest user position, written by makeUseOfNewLocation and reused in place by
     * MyLocationListener; onMapLoaded computes its zoom log only while this is non-null.
     */
    private Location mUserLocation;
    /**
     * Stays null until onMapLoaded runs; it holds the converted target coordinates, and
     * makeUseOfNewLocation and drawExternalGpsCircle skip their distance work while it is null.
     */
    private Location mDestinationLocation;
    private TextView mDistanceTextView;
    private MyLocationData locData;
    private MyLocationData extLocData;
    /**
     * Accuracy of the last accepted fix, copied onto platform Location objects by the platform
     * listener.
     */
    private float mCurrentAccuracy;
    /**
     * Never reassigned in this class, so every MyLocationData built here carries direction 0.
     */
    private int mCurrentDirection = 0;
    /**
     * Last accepted fix, stored after any conversion. Both values at 0.0 mean no fix has arrived
     * yet, and the platform listener then only logs.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;
    /**
     * Marker for the latest external GPS point. Null means the next draw adds a new overlay, and
     * non-null means it is animated to the new position.
     */
    private Marker mExternalMarker;
    private Marker mExternalLocationMarker;

    /**
     * Conversion index 0 to 4, cycled by the floating button and passed to coordConverter for
     * every coordinate before it is drawn or measured.
     */
    int showConverted = 0;
    private CoordConverter coordConverter = new CoordConverter();

    private static final int PERMISSION_REQUEST_CODE_ACCESS_FINE_LOCATION = 101;
    /**
     * Default map status, applied once in baiduMaps before the map has loaded.
     */
    MapStatus ms;

    /**
     * Receive event about new data - draw to map
     */
    private BroadcastReceiver mUpdateUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ToDo: Don't require respond - always update as and when have something to send
            // ToDo: handle timeout independently - and maintain function at that point

            if (intent.hasExtra("enableActiveUI")) {
                //Populate the distance between the destination and external gps
                drawExternalGpsCircle(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_list", "metric"));
            } else if (intent.hasExtra("connectFailed")) {
                // If cant connect - remove icon
                removeExternalMarker();
            } else if (intent.hasExtra("disableActiveUI")) {
                removeExternalMarker();
            } else if (intent.hasExtra("populateData")) {
                // nothing more to do
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The distance view is looked up before baiduMaps starts location updates, because
        // makeUseOfNewLocation writes to it.
        Log.d("WalkForward", "------------Baidu");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_forward_baidu);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here because the toolbar was just installed as the support
        // action bar; the up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDistanceTextView = findViewById(R.id.approx_distance_text_view);

        baiduMaps();

        FloatingActionButton fab = findViewById(R.id.convert_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles 0→1→2→3→4→0, and any out-of-range value falls back to 0, so the index
                // always stays in the range coordConverter is given.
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
                // Calling onMapLoaded directly clears every overlay and redraws target and
                // external marker with the new conversion, then the toast names the type chosen.
                onMapLoaded();
                showMapConversionType();
            }
        });
    }

    /**
     * The label comes from coordConverter for the current index, so the toast matches the
     * conversion just applied.
     */
    void showMapConversionType() {
        Toast.makeText(this, "Using map conversion : " + coordConverter.getConvertTypeStringForInt(showConverted), Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the location service and registers myListener, gets the map and hooks onMapLoaded,
     * then asks for a first fix. The platform listener starts at once if fine or coarse permission
     * is already held; otherwise fine location is requested, and onRequestPermissionsResult starts
     * the listener after a grant.
     */
    private void baiduMaps() {
        // 初始化
        mLocService = new LocationService(this);
        mLocService.start();// 定位SDK

        mLocService.registerListener(myListener);// 注册监听

        mMapView = findViewById(R.id.bmapView);

        // 初始化
        ms = new MapStatus.Builder().build();


        // 设置缩放控件y隐藏
        mMapView.setLogoPosition(LogoPosition.logoPostionleftTop);
        // Moves the map logo to the top left and hides the built-in zoom buttons.
        mMapView.showZoomControls(false);

        mMap = mMapView.getMap();


        // The SDK calls onMapLoaded once the map is ready, which is when the target marker and
        // mDestinationLocation first get set.
        mMap.setOnMapLoadedCallback(this);

        mMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(ms));

        // Requests a fix from the service; the result arrives asynchronously in
        // myListener.onReceiveLocation.
        mLocService.getLocation();

        // Permission is requested only when neither fine nor coarse location is granted, and only
        // fine location is asked for.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_ACCESS_FINE_LOCATION);
        } else {
            enableLocationListener();
        }

    }


    @Override
    protected void onDestroy() {
        // Platform updates are removed only when enableLocationListener has run, which is when
        // mLocationManager is non-null. A SecurityException here is logged, and the map SDK
        // listener, service and map view are released afterwards.
        super.onDestroy();
        try {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }
        } catch (SecurityException e) {
            Timber.w(e);
        }
        // The Baidu location service and map are released with the screen
        mLocService.unregisterListener(myListener);
        mLocService.stop();
        mMapView.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so broadcasts only change the map while the
        // screen is in the foreground.
        registerReceiver(mUpdateUiReceiver, new IntentFilter("ExternalGPSLayout"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mUpdateUiReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode与请求开启定位服务时传入的requestCode相同
        if (requestCode == PERMISSION_REQUEST_CODE_ACCESS_FINE_LOCATION) {
            // Only the first result is checked, matching the single permission requested in
            // baiduMaps.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                enableLocationListener();
            }
        }
    }

    // Nulled after removal, so the next enableActiveUI adds a new marker.
    private void removeExternalMarker() {
        if (mExternalMarker != null) {
            mExternalMarker.remove();
            mExternalMarker = null;
        }
    }

    /**
     * Both marker fields are nulled before mMap.clear removes every overlay, so later draws add
     * fresh markers rather than animating ones already gone from the map.
     */
    private void clearMap() {
        removeExternalMarker();
        if (mExternalLocationMarker != null) {
            mExternalLocationMarker.remove();
            mExternalLocationMarker = null;
        }
        mMap.clear();
    }

    @Override
    public void onMapLoaded() {
        Realm realm;
        try {
            // If the default Realm cannot be opened, the app initialises Realm and tries once
            // more; the instance is closed at the end of this method.
            realm = Realm.getDefaultInstance();
        } catch (Exception e) {
            PCMManagerApp.getInstance().initRealm(this);
            realm = Realm.getDefaultInstance();
        }
        clearMap();

        // External

        if (isServiceRunning("com.garnoren.pcmmanager.service.ExternalGPSIntentService") || Constants.BAIDU_FAKE_DATA) {
            // Sorting by timeStamp ascending makes last() the newest external fix.
            RealmResults<ExternalGPSDatapoint> externalGPSResults = realm.where(ExternalGPSDatapoint.class).findAll().sort("timeStamp", Sort.ASCENDING);
            if (externalGPSResults.size() != 0 || Constants.BAIDU_FAKE_DATA) {
                double extLat;
                double extLong;
                if (Constants.BAIDU_FAKE_DATA) {
                    extLat = fakeExternalLocation().getLatitude();
                    extLong = fakeExternalLocation().getLongitude();
                } else {
                    extLat = externalGPSResults.last().getLatitude();
                    extLong = externalGPSResults.last().getLongitude();
                }
                LatLng rawLocation = new LatLng(extLat, extLong);

                LatLng convertedLocation = coordConverter.coordConverter(rawLocation, showConverted);
                Timber.w("Updated location : initial external " + convertedLocation.latitude + ", " + convertedLocation.longitude + "      FROM data (" + rawLocation.latitude + ", " + rawLocation.longitude + ")");

                // clearMap has just nulled mExternalMarker, so on this path a new marker overlay
                // is added at the converted position.
                if (mExternalMarker == null) {
                    MarkerOptions ooD = new MarkerOptions().position(convertedLocation).title("External GPS Location").icon(BitmapDescriptorFactory.fromResource(R.mipmap.extern_gps_marker_fill));
                    if (mMap != null) {
                        mExternalMarker = (Marker) (mMap.addOverlay(ooD));
                    }
                } else {
                    animateMarker(mExternalMarker, convertedLocation, false);
                }
            }

        } else {
            if (mExternalMarker != null) {
                mExternalMarker.remove();
            }
        }

        // The target is the data point whose id was passed in the "datapointId" intent extra.
        PCMDataPoint dp = realm.where(PCMDataPoint.class).equalTo("id", getIntent().getStringExtra("datapointId")).findFirst();
        if (Constants.BAIDU_FAKE_DATA) {
            dp = fakeData();
        }
        // Shows the SDK's own location layer when either location permission is held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        // A new destination is built on each call, so later distance updates measure against the
        // coordinates under the current conversion.
        mDestinationLocation = new Location("");

        // A positive external fix quality makes the stored external coordinates the target;
        // otherwise the point's own latitude and longitude are used.
        if (dp.getExternalFixQuality() > 0) {
            LatLng rawLocation = new LatLng(dp.getExternalLatitude(), dp.getExternalLongitude());
            LatLng convertedLocation = coordConverter.coordConverter(rawLocation, showConverted);
            Timber.w("Updated location : dp external " + convertedLocation.latitude + ", " + convertedLocation.longitude + "      FROM data (" + rawLocation.latitude + ", " + rawLocation.longitude + ")");

            mDestinationLocation.setLatitude(convertedLocation.latitude);
            mDestinationLocation.setLongitude(convertedLocation.longitude);

            // Draws the interval circle and target icon around the converted target position.
            drawMarkerWithCircle(convertedLocation, true);
            // Log a zoom level for the user distance, then zoom to the destination
            if (mUserLocation != null) {
                Float distance = PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation);
                LatLng userLocation = new LatLng(mUserLocation.getLatitude(), mUserLocation.getLongitude());
                CircleOptions ooCircle = new CircleOptions().center(userLocation)
                        .radius(distance.intValue())
                        .stroke(new Stroke(5, Color.TRANSPARENT));
                Circle circle = (Circle) (mMap.addOverlay(ooCircle));
                circle.setVisible(true);
                int zoom = getZoomLevel(circle);
                Log.i("CS", "Distance between locations: " + distance + ". Gives zoom level:" + zoom);
                circle.remove();

                // The target is converted again with the same index, so the camera centres on the
                // same point the marker was drawn at.
                LatLng targetLocation = new LatLng(dp.getExternalLatitude(), dp.getExternalLongitude());
                LatLng convertedTarget = coordConverter.coordConverter(targetLocation, showConverted);
                mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(convertedTarget, 18.0f));
            } else {
                LatLng targetLocation = new LatLng(dp.getExternalLatitude(), dp.getExternalLongitude());
                LatLng convertedTarget = coordConverter.coordConverter(targetLocation, showConverted);
                mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(convertedTarget, 18.0f));
            }
        } else {
            // Without an external fix, the data point's own coordinates are converted and used as
            // the destination.
            LatLng rawLocation = new LatLng(dp.getLatitude(), dp.getLongitude());
            LatLng convertedLocation = coordConverter.coordConverter(rawLocation, showConverted);

            mDestinationLocation.setLatitude(convertedLocation.latitude);
            mDestinationLocation.setLongitude(convertedLocation.longitude);
            Timber.w("Updated location : dp  " + convertedLocation.latitude + ", " + convertedLocation.longitude + "      FROM data (" + rawLocation.latitude + ", " + rawLocation.longitude + ")");

            drawMarkerWithCircle(convertedLocation, false);

            // Same temporary-circle zoom calculation as the external branch; the result is only
            // logged.
            if (mUserLocation != null) {
                Float distance = PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation);
                LatLng userLocation = new LatLng(mUserLocation.getLatitude(), mUserLocation.getLongitude());
                CircleOptions ooCircle = new CircleOptions().center(userLocation)
                        .radius(distance.intValue())
                        .stroke(new Stroke(5, Color.RED));
                Circle circle = (Circle) (mMap.addOverlay(ooCircle));
                circle.setVisible(true);
                int zoom = getZoomLevel(circle);
                circle.remove();
                Log.i("CS", "Distance between locations: " + distance + ". Gives zoom level:" + zoom);
            }

            // Centres the camera on the converted target at zoom 18 whether or not a user location
            // is known.
            mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(convertedLocation, 18.0f));
        }
        // Closes the Realm instance opened at the top of this method.
        realm.close();
    }


    /**
     * Maps a circle radius in metres to a zoom level, treating 500 m as zoom 16 and changing one
     * level per doubling: 1000 m gives 15, 250 m gives 17, and 300 m gives 16.74, cut down to 16
     * by the int cast. A null circle gives 15. A radius of 0 makes the log negative infinity, and
     * the cast then yields Integer.MAX_VALUE.
     */
    public int getZoomLevel(Circle circle) {
        int zoomLevel = 15;
        if (circle != null) {
            double radius = circle.getRadius();
            double scale = radius / 500;
            zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }

    /**
     * Registers one listener on both the network and GPS providers every 1000 ms. Each platform
     * callback acts as a timer tick: its coordinates and accuracy are overwritten with the last
     * fix from the map SDK before use, and nothing happens while that fix is still 0.0/0.0.
     */
    private void enableLocationListener() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if ((location != null) && (mMapView != null)) {
                    // The Baidu fix replaces the platform coordinates
                    location.setLatitude(mCurrentLat);
                    location.setLongitude(mCurrentLon);
                    location.setAccuracy(mCurrentAccuracy);
                    if ((mCurrentLat == 0.0) && (mCurrentLon == 0.0)) {
                        Timber.w("Baidu (onchange) no location : " + location.getLatitude() + " " + location.getLongitude());
                    } else {
                        Timber.w("Baidu (onchange) location : " + location.getLatitude() + " " + location.getLongitude());
                        makeUseOfNewLocation(location);
                        if (isFirstLoc) {
                            // Exact match against Double.MIN_VALUE asks the service for another
                            // fix and leaves isFirstLoc set; any other values centre the map on
                            // the fix at zoom 18 and clear it.
                            if ((mCurrentLat == Double.MIN_VALUE) && (mCurrentLon == Double.MIN_VALUE)) {
                                mLocService.getLocation();
                            } else {
                                isFirstLoc = false;
                                LatLng ll = new LatLng(location.getLatitude(),
                                        location.getLongitude());

                                mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(ll, 18.0f));
                            }
                        }
                        if (location != null) {
                            StringBuffer sb = new StringBuffer(256);
                            sb.append("time : ");
                            sb.append(location.getTime());
                            sb.append("\nlatitude : ");
                            sb.append(location.getLatitude());
                            sb.append("\nlontitude : ");
                            sb.append(location.getLongitude());
                        }
                    }
                } else {
                    Log.d("Received Location", "The location is" + location);
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
        try {
            // Both providers feed the same listener; if permission is missing,
            // requestLocationUpdates throws SecurityException, which is logged, and the screen
            // keeps running without platform updates.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_TIME, 0, mLocationListener);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_TIME, 0, mLocationListener);
        } catch (SecurityException e) {
            Timber.w(e);
        }
    }

    /**
     * Stores the fix as mUserLocation and, once a destination exists, shows the distance rounded
     * up in the saved unit: 12.3 m shows 13 metres, or 12.3 × 3.28084 = 40.36, shown as 41 feet.
     * While the external GPS service runs, the alert check is driven by the external position;
     * otherwise this distance goes to handleWalkForward.
     */
    public void makeUseOfNewLocation(Location location) {
        mUserLocation = location;

        Double latitude = location.getLatitude();
        Double longitude = location.getLongitude();
        Timber.w("Lat/Long (makeuseof) location : " + latitude + " " + longitude);
        // Update distance between user and target
        if (mDestinationLocation != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String unit = prefs.getString("unit_list", "metric");
            int distanceBetweenUserAndPointInUnits;
            // Any unit value other than "imperial", including the default "metric", is shown in
            // metres.
            if (unit.equals("imperial")) {
                distanceBetweenUserAndPointInUnits = (int) Math.ceil((PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation)) * 3.28084);
                mDistanceTextView.setText(distanceBetweenUserAndPointInUnits + getString(R.string.feet));
            } else {
                distanceBetweenUserAndPointInUnits = (int) Math.ceil(PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation));
                mDistanceTextView.setText(distanceBetweenUserAndPointInUnits + getString(R.string.metres));
            }
            // If tracking external GPS - only update when coordinates are recieved
            if (isServiceRunning("com.garnoren.pcmmanager.service.ExternalGPSIntentService")) {
                drawExternalGpsCircle(unit);
            } else // Otherwise update with each internal gps update
                handleWalkForward(distanceBetweenUserAndPointInUnits);
        }
    }

    /**
     * Moves or adds the external marker at the newest external fix, converted with the current
     * index, then shows that point's distance to the target in the given unit and passes it to
     * handleWalkForward. It returns early without any stored fix unless the fake-data flag is set.
     */
    void drawExternalGpsCircle(String unit) {
        // 2. Draw marker of current external gps location
        Realm realm = Realm.getDefaultInstance();
        RealmResults<ExternalGPSDatapoint> externalGPSResults = realm.where(ExternalGPSDatapoint.class).findAll().sort("timeStamp", Sort.ASCENDING);
        if (externalGPSResults.size() < 1 && (!Constants.BAIDU_FAKE_DATA)) {
            // Realm is closed on this early return as well as after the coordinates are read
            // below.
            realm.close();
            return;
        }
        double extLat;
        double extLong;

        if (Constants.BAIDU_FAKE_DATA) {
            extLat = fakeExternalLocation().getLatitude();
            extLong = fakeExternalLocation().getLongitude();
        } else {
            extLat = externalGPSResults.last().getLatitude();
            extLong = externalGPSResults.last().getLongitude();
        }
        // The coordinates are already copied into local doubles here, so the Realm results are not
        // read after close.
        realm.close();
        LatLng extLL = new LatLng(extLat, extLong);

        LatLng convertedLocation = coordConverter.coordConverter(extLL, showConverted);
        Timber.w("Updated (drawgps) location : current external " + convertedLocation.latitude + ", " + convertedLocation.longitude + "      FROM data (" + extLL.latitude + ", " + extLL.longitude + ")");

        // With the service stopped and no fake data, the marker is removed instead of drawn; the
        // distance below is still updated.
        if (!isServiceRunning("com.garnoren.pcmmanager.service.ExternalGPSIntentService") && (!Constants.BAIDU_FAKE_DATA)) {
            removeExternalMarker();
        } else {
            if (mExternalMarker == null) {
                MarkerOptions ooExternalMarker = new MarkerOptions().position(convertedLocation).title("External GPS Location").icon(BitmapDescriptorFactory.fromResource(R.mipmap.extern_gps_marker_fill));
                mExternalMarker = (Marker) (mMap.addOverlay(ooExternalMarker));
            } else {
                Timber.w("Updated (drawgps) location : animate current external " + convertedLocation.latitude + ", " + convertedLocation.longitude + "      FROM data (" + extLL.latitude + ", " + extLL.longitude + ")");

                animateMarker(mExternalMarker, convertedLocation, false);
            }
        }
        // Update distance between external gps and target
        TextView externalGpsDistanceTextView = findViewById(R.id.approx_external_distance_text_view);
        // The external distance view is made visible even when the early return below leaves its
        // text unchanged.
        externalGpsDistanceTextView.setVisibility(View.VISIBLE);
        // The destination is set only once the map has loaded.
        if (mDestinationLocation == null) {
            return;
        }

        int distanceBetweenExternalAndPointInUnits;
        // A fresh Location carries the converted external position so the shared metre-distance
        // helper can compare it with the destination.
        Location location = new Location("");
        location.setLatitude(convertedLocation.latitude);
        location.setLongitude(convertedLocation.longitude);
        // The same rounding-up and feet conversion as in makeUseOfNewLocation, so both distances
        // use one unit.
        if (unit.equals("imperial")) {
            distanceBetweenExternalAndPointInUnits = (int) Math.ceil((PCMDataParser.getMetreDistanceBetweenLocations(location, mDestinationLocation)) * 3.28084);
            externalGpsDistanceTextView.setText(distanceBetweenExternalAndPointInUnits + getString(R.string.feet));
        } else {
            distanceBetweenExternalAndPointInUnits = (int) Math.ceil(PCMDataParser.getMetreDistanceBetweenLocations(location, mDestinationLocation));
            externalGpsDistanceTextView.setText(distanceBetweenExternalAndPointInUnits + getString(R.string.metres));
        }

        handleWalkForward(distanceBetweenExternalAndPointInUnits);
    }

    /**
     * Fires once the rounded-up distance has reached the interval. With an interval of 10, any
     * distance from 10 units on triggers it, also when a fix jumps past it. The interval is parsed as an int here, so a decimal
     * string such as "2.5" makes parseInt throw NumberFormatException.
     */
    private void handleWalkForward(int distanceInUnits) {
        // The distance arrives in the user's chosen unit and is compared directly, so the interval
        // preference is read in that same unit. With the default "0", any distance triggers once
        // notifications are on.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean notify = prefs.getBoolean("pref_walk_notify", false);
        if (notify && (distanceInUnits >= Integer.parseInt(prefs.getString("interval_distance", "0")))) {

            // Vibration failures are ignored so that the sound and finish still run.
            try {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500);
            } catch (Exception ex) {
            }


            // Plays the default notification sound; failures are logged and do not stop the screen
            // from closing.
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                Timber.w(e);
            }
            // Closing the screen ends the walk once the alert has fired.
            finish();
        }
    }


    /**
     * Draws a circle of the interval distance around the target, plus a target icon at the same
     * point. Neither overlay is kept in a field, so both remain until mMap.clear in clearMap.
     */
    private void drawMarkerWithCircle(LatLng ll, Boolean externalMarker) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String unit = prefs.getString("unit_list", "metric");
        // The interval is parsed as a double here, unlike handleWalkForward, with "0.0" as its
        // default.
        Double intervalDistanceMetres = Double.parseDouble(prefs.getString("interval_distance", "0.0"));
        Log.d("INTERVAL DISTANCE", intervalDistanceMetres.toString());
        // The interval is in feet for imperial users and is turned into metres for the map radius:
        // 30 ft becomes 30 / 3.28084 = 9.14, drawn as 9 m.
        if (unit.equals("imperial")) {
            intervalDistanceMetres = (intervalDistanceMetres / 3.28084);
        }
        Stroke stroke;
        if (externalMarker) {
            stroke = new Stroke(5, Color.RED);
        } else {
            stroke = new Stroke(5, Color.RED);
        }
        // The radius is truncated to whole metres, so an interval below 1 m gives a zero-radius
        // circle.
        int radius = intervalDistanceMetres.intValue();
        Log.d("CIRCLE", "CIRCLE RADIUS " + radius + "  " + intervalDistanceMetres + "-------------");

        CircleOptions ooCircle = new CircleOptions().center(ll)
                .radius(radius)
                .stroke(stroke)
                .fillColor(Color.TRANSPARENT)
                .visible(true);
        mMap.addOverlay(ooCircle);


        //定义Maker坐标点
        //构建Marker图标
        OverlayOptions option1 = new MarkerOptions()
                .position(ll)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding));
        //在地图上添加Marker，并显示
        mMap.addOverlay(option1);
    }

    public void animateMarker(final Marker marker, final LatLng convertedLl,
                              final boolean hideMarker) {
        // Animates the marker in a straight line from its current position to convertedLl over 500
        // ms. The Handler runs frames on the calling thread's looper, here the main thread, and
        // each frame sets position start + t × (target − start), so at t = 0.5 the marker sits at
        // the midpoint.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        // The start position goes through the map projection to screen pixels and back, so it is
        // the map's own reading of where the marker is drawn.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);

                double lng = t * convertedLl.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * convertedLl.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // Frames are posted 16 ms apart until t reaches 1; the final frame also makes the
                // marker visible.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    marker.setVisible(true);
                }
            }
        });
    }

    /**
     * Scans every running service reported by ActivityManager and returns true when any class name
     * equals serviceName exactly. It is called on each fix and map load, so each of those calls
     * re-reads the service list.
     */
    private boolean isServiceRunning(String serviceName) {
        boolean serviceRunning = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningServiceInfo runningServiceInfo = i.next();

            if (runningServiceInfo.service.getClassName().equals(serviceName)) {
                serviceRunning = true;
            }
        }
        return serviceRunning;
    }


    /**
     * 定位SDK监听函数
     */
    public class MyLocationListener extends BDAbstractLocationListener {

        /**
         * Accepts only GPS and network fix types, or the fixed point under the fake-data flag. It
         * stores the coordinates as mCurrentLat/mCurrentLon, updates the location layer, centres
         * the map on the first usable fix, then updates mUserLocation and runs
         * makeUseOfNewLocation. Real fixes are stored without passing through coordConverter.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null) {
                Log.d("Received Location", "The location is" + location);
                return;
            }
            if (Constants.BAIDU_FAKE_DATA) {
                PCMDataPoint dp = fakeLocation();
                LatLng latLng = new LatLng(dp.getLatitude(), dp.getLongitude());
                // Under the fake-data flag the fixed point is converted with the current index and
                // given a fixed accuracy of 30.
                LatLng convertedLocation = coordConverter.coordConverter(latLng, showConverted);

                mCurrentLat = convertedLocation.latitude;
                mCurrentLon = convertedLocation.longitude;
                mCurrentAccuracy = 30;

                locData = new MyLocationData.Builder()
                        .accuracy(mCurrentAccuracy)
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(mCurrentDirection).latitude(mCurrentLat)
                        .longitude(mCurrentLon).build();
            } else {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                if (location.getLocType() == BDLocation.TypeGpsLocation
                        || location.getLocType() == BDLocation.TypeNetWorkLocation) {

                    Timber.w("Baidu (onreceive) location : " + location.getLocType() + " " + location.getLatitude() + " " + location.getLongitude());

                    // The location layer is turned on for each accepted fix and off for any other
                    // type, which also returns before any state changes.
                    mMap.setMyLocationEnabled(true);
                    mCurrentLat = latLng.latitude;
                    mCurrentLon = latLng.longitude;

                    mCurrentAccuracy = location.getRadius();
                    locData = new MyLocationData.Builder()
                            .accuracy(location.getRadius())
                            // 此处设置开发者获取到的掩饰信息，顺时针0-360
                            .direction(mCurrentDirection).latitude(mCurrentLat)
                            .longitude(mCurrentLon).build();
                    Timber.w("Show current location : " + latLng.latitude + ">" + mCurrentLat + " " + latLng.longitude + ">" + mCurrentLon);
                } else {
                    mMap.setMyLocationEnabled(false);
                    Timber.w("No (onreceive)  location : " + location.getLocType() + " " + location.getLatitude() + " " + location.getLongitude());
                    return;
                }
            }

            // Pushes the newest position, accuracy and direction to the map's location layer.
            mMap.setMyLocationData(locData);
            Log.d(TAG, mMap.toString());

            // Same first-fix rule as the platform listener: whichever listener first clears
            // isFirstLoc does the initial camera move, at zoom 18.
            if (isFirstLoc) {
                if ((mCurrentLat == Double.MIN_VALUE) && (mCurrentLon == Double.MIN_VALUE)) {
                    mLocService.getLocation();
                } else {
                    isFirstLoc = false;
                    LatLng ll = new LatLng(mCurrentLat, mCurrentLon);
                    Integer zoomLevel = 18;
                    if (Constants.BAIDU_FAKE_DATA) {
                        zoomLevel = 18;
                    }
                    mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(ll, zoomLevel));
                }
            }
            // Under the fake-data flag any SDK fix type reaches this point, so a server-error type
            // still skips the user-position update.
            if ((location != null) && (location.getLocType() != BDLocation.TypeServerError)) {
                // mUserLocation is created once and then changed in place, so makeUseOfNewLocation
                // receives the same object it stores.
                if (mUserLocation == null) {
                    mUserLocation = new Location("Baidu");
                }
                mUserLocation.setLongitude(mCurrentLon);
                mUserLocation.setLatitude(mCurrentLat);
                mUserLocation.setAccuracy(location.getRadius());
                makeUseOfNewLocation(mUserLocation);

                // Builds a multi-line summary of the fix, with extra fields and a description
                // chosen by fix type, and writes it to the debug log.
                StringBuffer sb = new StringBuffer(256);
                sb.append("time : ");
                sb.append(location.getTime());
                sb.append("\nlocType : ");
                sb.append(location.getLocType());
                sb.append("\nlocType description : ");
                sb.append(location.getLocTypeDescription());
                sb.append("\nlatitude : ");
                sb.append(location.getLatitude());
                sb.append("\nlontitude : ");
                sb.append(location.getLongitude());
                sb.append("\nradius : ");
                sb.append(location.getRadius());
                if (location.getLocType() == BDLocation.TypeGpsLocation) {
                    sb.append("\nspeed : ");
                    sb.append(location.getSpeed());
                    sb.append("\nsatellite : ");
                    sb.append(location.getSatelliteNumber());
                    sb.append("\nheight : ");
                    sb.append(location.getAltitude());
                    sb.append("\ngps status : ");
                    sb.append(location.getGpsAccuracyStatus());
                    sb.append("\ndescribe : ");
                    sb.append("gps positioning is successful");
                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                    if (location.hasAltitude()) {
                        sb.append("\nheight : ");
                        sb.append(location.getAltitude());
                    }
                    sb.append("\ndescribe : ");
                    sb.append("Network location is successful");
                } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                    sb.append("\ndescribe : ");
                    sb.append("Offline positioning is successful, offline positioning results are also effective");
                } else if (location.getLocType() == BDLocation.TypeServerError) {
                    sb.append("\ndescribe : ");
                    sb.append("Server network location failure, you can feedback IMEI number and general positioning time to loc-bugs@baidu.com, will be traced the reasons");
                } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                    sb.append("\ndescribe : ");
                    sb.append("The network does not lead to positioning failure, please check whether the network is smooth");
                } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                    sb.append("\ndescribe : ");
                    sb.append("Can not get effective positioning based on lead to failure, usually due to mobile phone reasons, in flight mode will generally cause this result, you can try to restart the phone");
                }
                Log.d("RESULTS walk forward", sb.toString());


            }

        }

    }
}
