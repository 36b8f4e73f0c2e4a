/*
 * Shows, on a Baidu map, a stored survey point chosen by the "datapointId" extra, the device's own
 * position, and the newest external GPS fix saved in Realm while the external GPS service is
 * running, along with the distances between them. onCreate sets up the map and two location
 * sources: the Baidu LocationClient delivers fixes to MyLocationListener, and Android's
 * LocationManager delivers more frequent callbacks. Both paths end in makeUseOfNewLocation, which
 * reads the shared fields mCurrentLat, mCurrentLon, mUserLocation and mDestinationLocation.
 * onMapLoaded clears and redraws every overlay; it runs when the map loads and again each time the
 * FAB changes the coordinate conversion mode. Broadcasts on "ExternalGPSLayout" add, move or
 * remove the single external marker.
 */
package com.garnoren.pcmmanager.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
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
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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
import com.garnoren.pcmmanager.util.CoordConverter;
import com.garnoren.pcmmanager.util.PCMDataParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * This Activity makes use of BaiduMaps to display the external GPS location relative to the surveyor marker placed
 * as well as display the intervening distance between them.
 */

public class WalkBackActivityBaidu extends AppCompatActivity implements BaiduMap.OnMapLoadedCallback {
    //Field initialisation
    LocationClient mLocClient;
    /**
     * Tag for the Log calls in the location code; the map and distance code also log under other
     * tags.
     */
    private static final String TAG = "TAG";
    private TextView mDistanceTextView;
    private MapView mMapView;
    private static final String EXTRA_TITLE_ID = "title_id";
    private BaiduMap mMap;
    private LocationService mLocService;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    /**
     * Survey point in map coordinates after conversion; onMapLoaded sets it. Until then it is
     * null, and both distance displays skip their text update.
     */
    private Location mDestinationLocation;
    /**
     * Created on the first Baidu fix that is not a server error. While it is null,
     * makeUseOfNewLocation returns at once, so Android LocationManager callbacks have no effect
     * before that first fix.
     */
    private Location mUserLocation;
    /**
     * Minimum interval in milliseconds between Android LocationManager updates, used for both the
     * network and GPS providers.
     */
    private static final int UPDATE_TIME = 1000;
    private String permissionInfo;
    /**
     * Request code used by getPermission; onRequestPermissionsResult reacts only to 101, so
     * results for this code need no handling there.
     */
    private final int SDK_PERMISSION_REQUEST = 127;
    MapStatus ms;
    /**
     * Latest device position from MyLocationListener, already in the map's coordinate system.
     * makeUseOfNewLocation and the Android listener copy it into every Location they use.
     */
    private double mCurrentLat = 0.0;
    private float mCurrentAccuracy;
    /**
     * Registered with the LocationClient in baiduMaps and unregistered in onDestroy.
     */
    public BDAbstractLocationListener myListener = new MyLocationListener();
    /**
     * The one external GPS marker on the map, or null when none is shown. A new marker is added
     * when this is null; otherwise the existing one is animated to the new position.
     */
    private Marker mExternalMarker;
    private MyLocationData locData;
    private MyLocationData extLocData;
    /**
     * Heading passed to MyLocationData; nothing in this class assigns it, so it stays 0.
     */
    private int mCurrentDirection = 0;

    private double mCurrentLon = 0.0;
    /**
     * Cleared after the first usable fix, so the camera centres on the device only once and later
     * fixes leave the user's panning alone.
     */
    boolean isFirstLoc = true; // 是否首次定位
    /**
     * Receives "ExternalGPSLayout" broadcasts while the activity is registered for them; the
     * extras in the intent decide what happens to the external marker.
     */
    private BroadcastReceiver mUpdateUiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent){

            // The checks run in order and the first matching extra wins. "enableActiveUI" draws or
            // moves the external marker using the unit preference, which defaults to "metric".
            // "connectFailed" and "disableActiveUI" remove the marker, and "populateData" does
            // nothing.
            if (intent.hasExtra("enableActiveUI")){
            //draws DD marker and displays it on map
                drawExternalGpsCircle(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_list", "metric"));
            }else if(intent.hasExtra("connectFailed")){
                removeExternalMarker();
            }else if(intent.hasExtra("disableActiveUI")){
                removeExternalMarker();
            }else if (intent.hasExtra("populateData")){
            }
        }


    };

    //development variables
    Boolean fakeData = false;

    //Provides a variety of easy function to convert between different coordinate systems
    CoordConverter coordConverter = new CoordConverter();

    /**
     * Conversion mode from 0 to 4, passed to CoordConverter for every point drawn from stored
     * data; the FAB cycles it.
     */
    int showConverted = 0;

    //Used to kickstart this activity from another
    public static void start(Context context, String uuid, int titleId) {
        // onMapLoaded uses "datapointId" as the Realm id of the survey point; the title id is a
        // string resource shown in the toolbar.
        Intent intent = new Intent(context, WalkBackActivityBaidu.class);
        intent.putExtra("datapointId", uuid);
        intent.putExtra(EXTRA_TITLE_ID, titleId);
        context.startActivity(intent);
    }

    /**
     * Once the layout has been processed the appropriate components are retrieved and methods and THEIR
     * RELATED METHODS are called here
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_back_baidu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On API 23 and above, location, storage and phone-state permissions are requested before
        // the map is built; baiduMaps separately checks location permission before enabling the
        // Android listener.
        if (Build.VERSION.SDK_INT >= 23) {
            getPermission();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The receiver is registered from creation so broadcasts can reach it; onPause unregisters
        // it and onResume registers it again.
        registerReceiver(mUpdateUiReceiver, new IntentFilter("ExternalGPSLayout"));

        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_TITLE_ID)) {
            getSupportActionBar().setTitle(intent.getIntExtra(EXTRA_TITLE_ID, -1));
        }

        // Must run before mDistanceTextView and the FAB are used, because onMapLoaded and the
        // location callbacks depend on mMap and mLocClient, which are created here.
        baiduMaps();
        mDistanceTextView = findViewById(R.id.approx_distance_text_view);

        FloatingActionButton fab = findViewById(R.id.convert_fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cycles the mode 0→1→2→3→4→0, and any other value resets it to 0; pressing the
                // button at mode 4, for example, gives 0. onMapLoaded then clears and redraws
                // every overlay with the new conversion before the toast names the mode.
                if (showConverted==0) {
                    showConverted = 1;
                } else if(showConverted==1){
                    showConverted = 2;
                } else if(showConverted==2){
                    showConverted = 3;
                }else if(showConverted==3){
                    showConverted = 4;
                }else if(showConverted==4){
                    showConverted = 0;
                }
                else{
                    showConverted = 0;
                }
                onMapLoaded();
                showMapConversionType();
            }
        });

    }

    /**
     * Notifies user of the current map conversion format
     */
    void showMapConversionType(){
        // The mode name comes from CoordConverter for the current showConverted value.
        Toast.makeText(this, "Using map conversion : " + coordConverter.getConvertTypeStringForInt(showConverted), Toast.LENGTH_LONG).show();
    }

    /**
     * makes use of the LocationClient to get the last know location of device and related to BaiduMaps
     * Registers a MyLocationListener (extends BDAbstractLocationListener) to listen when the location has been changed
     */
    private void baiduMaps() {
        //View
        mMapView = findViewById(R.id.bmapView);
        mMapView.setLogoPosition(LogoPosition.logoPostionleftTop);
        mMap = mMapView.getMap();
        // Drawing waits for this callback, because onMapLoaded needs the map to be ready before it
        // adds overlays.
        mMap.setOnMapLoadedCallback(this);
        mMap.setMyLocationEnabled(true);
            // 定位初始化
        mLocClient = new LocationClient(this);
        // The client is set to use GPS and to repeat fixes every 5000 ms. start followed by
        // requestLocation asks for an immediate first fix rather than waiting for the first
        // interval.
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Baidu returns coordinates of type bd09ll, the map's own.
        option.setCoorType("bd09ll");
        option.setScanSpan(5000);
        mLocClient.setLocOption(option);
        mLocClient.start();
        mLocClient.requestLocation();
        // Only logs the client's state; the View argument is unused.
        getLocation(mMapView);
        // The Android listener needs fine or coarse permission. If neither is granted, fine
        // location is requested with code 101 and onRequestPermissionsResult enables the listener
        // once the user grants it; otherwise it is enabled now.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    101);
        }else{
            enableLocationListener();
        }
    }

    public void getLocation(View view) {
        if (mLocClient!= null && mLocClient.isStarted()) {
            mLocClient.requestLocation();
            Log.e(TAG, "location is" + mLocClient.getLastKnownLocation());
            Log.e(TAG, "location client has been started with location " + mLocClient.requestLocation());
            Log.e(TAG, "location client has been started " + mLocClient.isStarted());
        } else {
            Log.e(TAG, "location client has not been started");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The external marker and its distance are refreshed when the screen comes back, using the
        // current unit preference, but only while the external GPS service is running.
        if (isServiceRunning("com.garnoren.pcmmanager.service.ExternalGPSIntentService")) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String unitMeasurement = sharedPrefs.getString("unit_list", "metric");
            drawExternalGpsCircle(unitMeasurement);
        }
        registerReceiver(mUpdateUiReceiver, new IntentFilter("ExternalGPSLayout"));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // After unregistering, broadcasts sent while the activity is paused are not received.
        unregisterReceiver(mUpdateUiReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeUpdates is wrapped because a revoked location permission can make LocationManager
        // throw SecurityException.
        try {
            // Null unless the permission was granted and the listener started.
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }
        } catch (SecurityException e) {
            Timber.w(e);
        }
        // The Baidu location client and map are released with the screen
        mLocClient.unRegisterLocationListener(myListener);
        mLocClient.stop();
        mMapView.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the activity; every item still falls through to the
        // superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101)
        {
            // Only the first result is checked, because the request made with code 101 asks for a
            // single permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                enableLocationListener();
            }
        }
    }

    private void enableLocationListener() {
        // Every Android fix has its latitude, longitude and accuracy replaced with the latest
        // Baidu values before it reaches makeUseOfNewLocation. These frequent callbacks therefore
        // trigger distance refreshes, but the position they carry is never used.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                //modify location object
                location.setLatitude(mCurrentLat);
                location.setLongitude(mCurrentLon);
                location.setAccuracy(mCurrentAccuracy);
                makeUseOfNewLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // Both providers report at least every UPDATE_TIME ms with a minimum distance of 0, so
            // a fix is delivered even when the device has not moved.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_TIME, 0, mLocationListener);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_TIME, 0, mLocationListener);
        } catch (SecurityException e) {
            Timber.w(e);
        }
    }

    @TargetApi(23)
    private void getPermission() {
        // Missing fine or coarse location permissions are collected, and storage and phone-state
        // permissions are added through addPermission. Everything collected is requested in one
        // call with SDK_PERMISSION_REQUEST.
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        ArrayList<String> toApplyList = new ArrayList<String>();
        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(perm)) {
                toApplyList.add(perm);
            }
        }
        //to get permission,请求权限时如果用户拒绝，是下次再请求用户的方法
        if (addPermission(toApplyList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionInfo += "Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n";
        }
        if (addPermission(toApplyList, Manifest.permission.READ_PHONE_STATE)) {
            permissionInfo += "Manifest.permission.READ_PHONE_STATE Deny \n";
        }

        // Nothing is requested when the list is empty.
        if (toApplyList.size() > 0) {
            String[] temp = new String[toApplyList.size()];
            requestPermissions(toApplyList.toArray(temp), SDK_PERMISSION_REQUEST);
        }
    }

    @TargetApi(23)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        // Returns false only after adding the permission to the list, which happens when it is
        // neither granted nor in need of a rationale.
        if (PackageManager.PERMISSION_GRANTED == checkSelfPermission(permission)) {
            return true;
        } else {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            } else {
                permissionsList.add(permission);
                return false;
            }
        }
    }


    // Nulled after removal, so the next enableActiveUI adds a new marker.
    private void removeExternalMarker() {
        // Safe to call when no marker exists; setting the field to null makes the next draw add a
        // marker instead of animating one.
        if (mExternalMarker != null) {
            mExternalMarker.remove();
            mExternalMarker = null;
        }
    }

    private void clearMap() {
        // The marker reference is dropped before mMap.clear removes all overlays. Otherwise
        // mExternalMarker would still point at a removed overlay and later calls would animate a
        // marker that is no longer drawn.
        removeExternalMarker();
        mMap.clear();
    }

    /**
     * Runs the process of mapping loading of all overlays, animations, circles, basic structure
     *
     */
    @Override
    public void onMapLoaded() {
        Realm realm;
        // If the default Realm cannot be opened, the app's initRealm is called and the open is
        // retried once; the instance is closed at the end of this method.
        try {
            realm = Realm.getDefaultInstance();
        } catch (Exception e) {
            PCMManagerApp.getInstance().initRealm(this);
            realm = Realm.getDefaultInstance();
        }
        // Everything is cleared first so each redraw, such as after a FAB press, does not stack
        // duplicate markers and circles.
        clearMap();
        if (isServiceRunning("com.garnoren.pcmmanager.service.ExternalGPSIntentService") || fakeData) {
            // Sorting by timeStamp in ascending order makes last() the newest external fix.
            RealmResults<ExternalGPSDatapoint> realmResults = realm.where(ExternalGPSDatapoint.class).findAll().sort("timeStamp", Sort.ASCENDING);
            //Check if the realmResults is populated taking completing any subsequent actions if it does
            if (realmResults.size() != 0 || fakeData) {
                double extLat;
                double extLong;

                if(fakeData){
                    extLat = fakeExternalLocation().getLatitude();
                    extLong = fakeExternalLocation().getLongitude();
                }else{
                    extLat = realmResults.last().getLatitude();
                    extLong = realmResults.last().getLongitude();
                }
                LatLng rawLocation = new LatLng(extLat, extLong);
                LatLng convertedLocation = coordConverter.coordConverter(rawLocation,showConverted);

                // clearMap has just set mExternalMarker to null, so each run of this method adds a
                // fresh marker with a title.
                if (mExternalMarker == null) {
                    MarkerOptions option = new MarkerOptions()
                            .position(convertedLocation)
                            .title("External GPS Location")
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.mipmap.extern_gps_marker_fill));


                    if(mMap != null) {
                        mExternalMarker = (Marker) mMap.addOverlay(option);
                    }

                } else {
                    //if we already have the marker, use animation to make it appear to move smoothly along the path
                    animateMarker(mExternalMarker, convertedLocation,false);
                }
            }
        }


        // findFirst returns the survey point whose id matches the extra passed to start.
        PCMDataPoint pcmDataPoint = realm.where(PCMDataPoint.class).equalTo("id", getIntent().getStringExtra("datapointId")).findFirst();

        if (fakeData){
            pcmDataPoint = fakeData();
         }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);

        }

        mDestinationLocation = new Location("");
        // With an external fix quality above 0, the destination is the survey point's external
        // coordinates, drawn with a green circle. Otherwise it is the point's own coordinates,
        // drawn with a red circle.
        if(pcmDataPoint.getExternalFixQuality() >0) {
            LatLng rawLocation = new LatLng(pcmDataPoint.getExternalLatitude(), pcmDataPoint.getExternalLongitude());
            LatLng convertedLocation = coordConverter.coordConverter(rawLocation,showConverted);
            mDestinationLocation = new Location("");
            mDestinationLocation.setLatitude(convertedLocation.latitude);
            mDestinationLocation.setLongitude(convertedLocation.longitude);
            drawMarkerWithCircle(convertedLocation,true);
            //centre screen on marker
            if(mUserLocation!= null){
                Float distanceFloat = PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation);
                CircleOptions circleOptions = new CircleOptions().center(new LatLng(mUserLocation.getLatitude(), mUserLocation.getLongitude())).radius(distanceFloat.intValue()).stroke(new Stroke(5, Color.RED));
                Circle circle = (Circle) mMap.addOverlay(circleOptions);
                circle.setVisible(true);
                int zoomAdj = getZoomLevel(circle);
                Log.i("CS", "Distance between locations: " + String.valueOf(distanceFloat)+". Gives zoom level:" + zoomAdj);
                circle.remove();
                LatLng rawLocation2 = new LatLng(pcmDataPoint.getExternalLatitude(), pcmDataPoint.getExternalLongitude());
                LatLng convertedLocation2 = coordConverter.coordConverter(rawLocation2,showConverted);
                mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(convertedLocation2, 18));
            }else{
                LatLng rawLocation2 = new LatLng(pcmDataPoint.getExternalLatitude(), pcmDataPoint.getExternalLongitude());
                LatLng convertedLocation2 = coordConverter.coordConverter(rawLocation2,showConverted);
                mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(convertedLocation2, 18));
            }
        }else{
            LatLng rawLocation = new LatLng(pcmDataPoint.getLatitude(), pcmDataPoint.getLongitude());
            LatLng convertedLocation = coordConverter.coordConverter(rawLocation,showConverted);
            mDestinationLocation = new Location("");
            mDestinationLocation.setLatitude(convertedLocation.latitude);
            Log.d("Is this converting?",convertedLocation.latitude + "-------------");
            mDestinationLocation.setLongitude(convertedLocation.longitude);
            Log.d("Is this converting?",convertedLocation.longitude + "-------------");
            drawMarkerWithCircle(convertedLocation, false);

            if(mUserLocation!= null){
                Float distanceFloat = PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation);
                CircleOptions circleOptions = new CircleOptions().center(new LatLng(mUserLocation.getLatitude(), mUserLocation.getLongitude())).radius(distanceFloat.intValue()).stroke(new Stroke(5, Color.RED));
                Circle circle = (Circle) mMap.addOverlay(circleOptions);
                circle.setVisible(true);
                // For example, a 250 m distance gives a 250 m circle, getZoomLevel returns 17, and
                // the camera animates to the survey point at zoom 17.
                int zoomAdj = getZoomLevel(circle);
                circle.remove();
                Log.i("CS", "Distance between locations: " + String.valueOf(distanceFloat)+". Gives zoom level:" + zoomAdj);
                LatLng rawLocation2 = new LatLng(pcmDataPoint.getLatitude(), pcmDataPoint.getLongitude());
                LatLng convertedLocation2 = coordConverter.coordConverter(rawLocation2,showConverted);
                mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(convertedLocation2, zoomAdj));
            }else{
                LatLng rawLocation2 = new LatLng(pcmDataPoint.getLatitude(), pcmDataPoint.getLongitude());
                LatLng convertedLocation2 = coordConverter.coordConverter(rawLocation2,showConverted);
                // With no device fix yet, the camera centres on the survey point at zoom 18.
                mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(convertedLocation2, 18));
            }
        }
        // Closed only after all Realm-backed values have been read in this method.
        realm.close();
    }

    /**
     * Triggered when the location manager receives a new location update. Which is more often
     * compared to the BaiduMaps Location Listener updated location.
     * @param location - current location of system
     */
    public void makeUseOfNewLocation(Location location) {
        // mDestinationLocation = currently selected marker
        if (location == null) return;
        // no Baidu location has been received yet
        if (mUserLocation == null) return;
        // The coordinates are overwritten with the latest Baidu position, so the distance always
        // uses the map's coordinate system whichever listener called this method.
        mUserLocation.setLatitude(mCurrentLat);
        mUserLocation.setLongitude(mCurrentLon);

        Timber.w("Using location: " + mUserLocation + " " + mDestinationLocation);
        if (mDestinationLocation != null) {
            Log.d("DISTANCE", mUserLocation + "" + mDestinationLocation);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String unitMeasurement = sharedPrefs.getString("unit_list", "metric");
            // Imperial distances are metres times 3.28084, rounded up; metric distances are metres
            // rounded up. For example, 10.2 m shows as 34 feet (33.46 rounded up) or as 11 metres.
            if (unitMeasurement.equals("imperial")) {
                double tempMetre = PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation);
                int feet = (int) Math.ceil(tempMetre * 3.28084);
                mDistanceTextView.setText(feet + getString(R.string.feet));
                Log.d("DISTANCE", feet + "-------");
            } else {
                int distance = (int) Math.ceil(PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation));
                mDistanceTextView.setText(distance + getString(R.string.metres));
                Log.d("DISTANCE", mUserLocation + "" + mDestinationLocation + distance + "-------");
            }
            // While the service runs, each device update also refreshes the external marker and
            // its distance text.
            if (isServiceRunning("com.garnoren.pcmmanager.service.ExternalGPSIntentService")){
                drawExternalGpsCircle(unitMeasurement);
            }

        }
    }

    /**
     * Locations to use for testing purpose
     * fakeData, fakeLocation() or fakeExternalLocation()
     */
    PCMDataPoint fakeData(){

        PCMDataPoint fakeDataPoint = new PCMDataPoint();
        fakeDataPoint.setLatitude(39.851760f);
        fakeDataPoint.setLongitude(116.691710f);
        fakeDataPoint.setExternalLatitude(39.851600646972656);
        fakeDataPoint.setExternalLongitude(116.69149780273438);
        // A fix quality of 1 makes onMapLoaded take the external-coordinate branch with a green
        // circle.
        fakeDataPoint.setExternalFixQuality(1);
        return fakeDataPoint;
    }

    PCMDataPoint fakeExternalLocation(){
        // Only latitude and longitude are set; drawExternalGpsCircle and onMapLoaded use it as the
        // external GPS position.
        PCMDataPoint fakeLiveDataPoint = new PCMDataPoint();
        fakeLiveDataPoint.setLatitude(39.850540f);
        fakeLiveDataPoint.setLongitude(116.690490f);
        return fakeLiveDataPoint;

    }

    /**
     * MyLocationListener uses it as the device position when fakeData is set, with accuracy forced
     * to 3000.
     */
    PCMDataPoint fakeLocation(){
        PCMDataPoint fakeDataPoint = new PCMDataPoint();
        fakeDataPoint.setLatitude( 39.851610f);
        fakeDataPoint.setLongitude(116.691560f);
        return fakeDataPoint;
    }

    /**
     * When externalGPS is enabled, retrieves last location from Realm database to update the
     * marker location with text indicating distance to the surveyor.
     * @param measurementPref - users preferred imperial/metric measurement system
     *
     * Queries realm to get the last recorded location of the external GPS which will be used for the
     * marker
     */
    void drawExternalGpsCircle(String measurementPref){
        // When there are no stored external fixes and fakeData is false, the method closes Realm
        // and returns without touching the marker or the text.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<ExternalGPSDatapoint> realmResults = realm.where(ExternalGPSDatapoint.class).findAll().sort("timeStamp", Sort.ASCENDING);

        if(realmResults.size() < 1 && fakeData == false){ realm.close(); return; }
        double extLat;
        double extLong;

        if(fakeData){
            extLat = fakeExternalLocation().getLatitude();
            extLong = fakeExternalLocation().getLongitude();
        }else{
            extLat = realmResults.last().getLatitude();
            extLong = realmResults.last().getLongitude();
        }
        // The coordinates are copied into local doubles first, so closing here leaves nothing that
        // still reads from Realm.
        realm.close();
        LatLng rawLocation = new LatLng( extLat,  extLong);
        LatLng convertedLocation = coordConverter.coordConverter(rawLocation,showConverted);

        // The marker is created or animated only while the service runs; otherwise it is removed.
        // The distance text below is still updated from the last stored fix.
        if(isServiceRunning("com.garnoren.pcmmanager.service.ExternalGPSIntentService")) {
            if (mExternalMarker == null) {
                MarkerOptions option = new MarkerOptions()
                        .position(convertedLocation)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.mipmap.extern_gps_marker_fill));
                if(mMap !=null){
                    mExternalMarker = (Marker) mMap.addOverlay(option);
                }
            } else {
                animateMarker(mExternalMarker, convertedLocation,false);
            }
        }else{
            removeExternalMarker();
        }

        //create a new location object to pass to distanceBetweenLocations method
        Location surveyedLocation = new Location("");
        surveyedLocation.setLatitude(convertedLocation.latitude);
        surveyedLocation.setLongitude(convertedLocation.longitude);

        TextView distanceTextView = findViewById(R.id.approx_external_distance_text_view);
        // Made visible on every call; nothing in this class hides it again.
        distanceTextView.setVisibility(View.VISIBLE);

        // The distance is measured from the converted external fix to the survey point, rounded up
        // in the same way as in makeUseOfNewLocation.
        if (mDestinationLocation != null) {
            if (measurementPref.equals("imperial")) {
                double tempMetre = PCMDataParser.getMetreDistanceBetweenLocations(surveyedLocation, mDestinationLocation);
                int feet = (int) Math.ceil(tempMetre * 3.28084);
                distanceTextView.setText(feet + getString(R.string.feet));
            } else {
                int distance = (int) Math.ceil(PCMDataParser.getMetreDistanceBetweenLocations(surveyedLocation, mDestinationLocation));
                distanceTextView.setText(distance + getString(R.string.metres));
            }
        }
    }

    /**
     * Helps determine zoom level on based on metres
     * @param circle - rough estimate of location of external gps
     * @return zoom level for  the menu location
     */
    public int getZoomLevel(Circle circle) {
        // Computes zoom = 16 − log2(radius / 500) and truncates it to an int: 500 m gives 16, 1000
        // m gives 15, 250 m gives 17 and 2000 m gives 14. A null circle gives 15. A zero radius
        // makes the log negative infinity, and the cast turns the positive infinity that results
        // into Integer.MAX_VALUE.
        int zoomLevel = 15;

        if (circle != null) {
            double radius = circle.getRadius();
            double scale = radius / 500;
            radius = 16 - Math.log(scale) / Math.log(2);
            return (int) radius;
        }
        return zoomLevel;
    }

    /**
     * Draws a marker with a circle at the given location
     * @param location - marker location
     * @param isGoodAccuracy - determines whether highlight border colour of the circle
     */
    private void drawMarkerWithCircle(LatLng location, Boolean isGoodAccuracy) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String unitMeasurement = sharedPrefs.getString("unit_list", "metric");
        // The radius starts at 0.0 here, so the circle below is drawn with radius 0.
        Double distanceFloat = 0.0;
        Log.d("INTERVAL DISTANCE", distanceFloat.toString());
        unitMeasurement.equals("imperial");
        // The stroke is red by default and green when isGoodAccuracy is true; fillColor(0) makes
        // the circle's inside fully transparent.
        Stroke circleStroke = new Stroke(5, Color.RED);
        if (isGoodAccuracy){
            circleStroke = new Stroke(5, Color.GREEN);
        }

        int radius = distanceFloat.intValue();
        Log.d("CIRCLE", "CIRCLE RADIUS " + radius + "  " + distanceFloat + "-------------");
        OverlayOptions circleOptions = new CircleOptions().center(location).radius(radius).stroke(circleStroke).fillColor(0).visible(true);
        mMap.addOverlay(circleOptions);
        OverlayOptions ooA = new MarkerOptions().position(location)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding));
        // The marker icon is added after the circle, so it is drawn over it at the same point.
        mMap.addOverlay(ooA);
    }

    /**
     * performs animation on the currently added marker for time of 500 ms
     * @param marker - external marker to be animated
     * @param toPosition - external marker location
     * @param hideMarker - not used, the marker is always shown at the end of the animation
     */
    public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
        // The Handler is bound to the calling thread's looper; here that is the main thread,
        // because the callers run from UI and map callbacks.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        // The start point is the marker's position converted to screen pixels and back, so it is
        // the on-screen position as the projection resolves it.
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        final long duration = 500;
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Linear interpolation from start to target over 500 ms. For example, 250 ms after
                // start t is 0.5 and the marker sits at the midpoint of the two coordinates.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // Frames are reposted every 16 ms until t reaches 1, which takes about 31 frames
                // over 500 ms.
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
     * Scans every running service reported by ActivityManager and returns true if any has exactly
     * this class name.
     */
    private boolean isServiceRunning(String serviceName) {
        boolean serviceRunning = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceName.equals(runningServiceInfo.service.getClassName())){
                serviceRunning = true;
            }
        }
        return serviceRunning;
    }

    /**
     * Receives Baidu fixes every 5000 ms as configured in baiduMaps. It updates the shared
     * position fields, centres the camera on the first fix and then drives makeUseOfNewLocation.
     */
    public class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location){
            //mMapView 销毁后不在处理新接收的位置
            if (location == null || mMapView == null){
                Log.d("Received Location","The location is" + location);
                return;
            }
            if(fakeData){
                PCMDataPoint fakeDataPoint = fakeLocation();
                LatLng rawLocation = new LatLng(fakeDataPoint.getLatitude(), fakeDataPoint.getLongitude());
                LatLng convertedLocation = coordConverter.coordConverter(rawLocation,showConverted);
                mCurrentLat = convertedLocation.latitude;
                mCurrentLon = convertedLocation.longitude;
                // A fixed 3000 accuracy radius is used for the test position.
                mCurrentAccuracy = 3000;
                locData = new MyLocationData.Builder()
                        .accuracy(mCurrentAccuracy)
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(mCurrentDirection).latitude(mCurrentLat)
                        .longitude(mCurrentLon).build();

            }else{
                LatLng rawLocation = new LatLng(location.getLatitude(), location.getLongitude());
                // Baidu fixes arrive in bd09ll already, so they are used as they come.
                LatLng convertedLocation = rawLocation;
                mCurrentLat = convertedLocation.latitude;
                mCurrentLon = convertedLocation.longitude;
                // Baidu's radius value is used as the accuracy of the device position.
                mCurrentAccuracy = location.getRadius();
                locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(mCurrentDirection).latitude(mCurrentLat)
                        .longitude(mCurrentLon).build();
            }

            Log.d(TAG,mMap.toString());

            if(isFirstLoc){
                // If both coordinates equal Double.MIN_VALUE, another fix is requested and
                // centring waits for it; otherwise the camera centres once at zoom 18 and
                // isFirstLoc is cleared.
                if(mCurrentLat == Double.MIN_VALUE && mCurrentLon == Double.MIN_VALUE){
                    mLocClient.requestLocation();
                }
                else
                {
                    isFirstLoc = false;
                    LatLng ll = new LatLng(mCurrentLat,mCurrentLon);
                    Integer zoomLevel = 18;
                    if(fakeData){
                        zoomLevel = 18;
                    }
                    mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(ll, zoomLevel));
                }
            }

            // Server-error fixes stop here, after mCurrentLat and mCurrentLon are updated but
            // before mUserLocation and the distance text are.
            if (location == null || location.getLocType() == BDLocation.TypeServerError) {
                return;
            }

            if(mUserLocation == null){
                // Created lazily on the first non-error fix; from then on makeUseOfNewLocation
                // stops returning early.
                mUserLocation = new Location("Baidu");
            }
            mUserLocation.setLongitude(mCurrentLon);
            mUserLocation.setLatitude(mCurrentLat);
            mUserLocation.setAccuracy(location.getRadius());
            // Distances are recomputed on every Baidu fix, as well as on every Android fix.
            makeUseOfNewLocation(mUserLocation);
            // Builds a readable summary of the fix for the debug log only; the text depends on the
            // location type, with extra fields for GPS and network fixes.
            StringBuffer sb = new StringBuffer(256);
            sb.append("time : ");
            sb.append(location.getTime());
            sb.append("\nlocType : ");// 定位类型
            sb.append(location.getLocType());
            sb.append("\nlocType description : ");// *****对应的定位类型说明*****
            sb.append(location.getLocTypeDescription());
            sb.append("\nlatitude : ");// 纬度
            sb.append(location.getLatitude());
            sb.append("\nlontitude : ");// 经度
            sb.append(location.getLongitude());
            sb.append("\nradius : ");// 半径
            sb.append(location.getRadius());
            // GPS fixes add speed, satellite count, altitude and GPS accuracy status to the
            // summary.
            if (location.getLocType() == BDLocation.TypeGpsLocation){// GPS定位结果
                sb.append("\nspeed : ");// 速度 单位：km/h
                sb.append(location.getSpeed());
                sb.append("\nsatellite : ");// 卫星数目
                sb.append(location.getSatelliteNumber());
                sb.append("\nheight : ");// 海拔高度 单位：米
                sb.append(location.getAltitude());
                sb.append("\ngps status : ");// *****gps质量判断*****
                sb.append(location.getGpsAccuracyStatus());
                sb.append("\ndescribe : ");
                sb.append("gps positioning is successful");
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){// 网络定位结果
                // Network fixes report altitude only when the fix has one.
                if (location.hasAltitude()) {// *****如果有海拔高度*****
                    sb.append("\nheight : ");
                    sb.append(location.getAltitude());// 单位：米
                }
                sb.append("\ndescribe : ");
                sb.append("Network location is successful");
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {// 离线定位结果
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
            Log.d("RESULTS", sb.toString());
        }

    }
}
