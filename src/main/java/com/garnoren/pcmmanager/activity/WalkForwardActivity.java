/*
 * Shows a map with a destination taken from the stored PCMDataPoint whose id arrives in the
 * intent's "datapointId" extra, circled at the user's alert interval, and keeps a live distance to
 * it in metres or feet. Location updates from the network and GPS providers pass through
 * makeUseOfNewLocation, which refreshes the distance and calls handleWalkForward. When walk alerts
 * are enabled, that method vibrates, plays the notification sound and closes the activity once the
 * distance reaches the stored interval. While the external GPS service runs, the newest stored
 * external fix gets its own marker, and its distance drives the alert instead. A broadcast
 * receiver adds or removes that marker. mMap and mDestinationLocation are set only in onMapReady,
 * so location fixes that arrive earlier just store mUserLocation.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.model.ExternalGPSDatapoint;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.util.PCMDataParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import timber.log.Timber;

/*
 *-----------------------------------
 * Description
 *-----------------------------------
 * Allows for a user to select to be notified of a certain distance between their current location and a location
 * And they will feel feedback from device if they are approaching
 * that location
 *
 *-----------------------------------
 */
public class WalkForwardActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Milliseconds. It is the minimum time between updates requested from each location provider,
     * and the marker animation runs for half of it (500 ms).
     */
    private static final int UPDATE_TIME = 1000;
    /**
     * Null until onMapReady. drawMarkerWithCircle is only called from onMapReady, and
     * animateMarker only runs on a marker that this map created, so both are reached after it is
     * set.
     */
    private GoogleMap mMap;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    private TextView mDistanceTextView;
    /**
     * Latest fix from whichever provider reported last. While it is null, onMapReady zooms to a
     * fixed level instead of fitting the distance.
     */
    private Location mUserLocation;
    /**
     * Set in onMapReady from the data point. Until then makeUseOfNewLocation and
     * drawExternalGpsCircle skip all distance work.
     */
    private Location mDestinationLocation;

    /**
     * A non-null marker is animated to each new external fix; when it is null, the next fix adds a
     * new marker.
     */
    private Marker mExternalMarker;

    /**
     * Registered in onResume and unregistered in onPause for the "ExternalGPSLayout" action, so
     * broadcasts are only handled while the activity is in the foreground. The extras are tested
     * in order, and only the first one present is acted on.
     */
    private BroadcastReceiver mUpdateUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.hasExtra("enableActiveUI")){
                // In the user's units, as the walk alert interval is.
                drawExternalGpsCircle(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_list", "metric"));
            }else if (intent.hasExtra("connectFailed")) {
                // A failed connection and a disabled active UI both clear the external marker in
                // the same way.
                removeExternalMarker();
            }else if(intent.hasExtra("disableActiveUI")){
                removeExternalMarker();
            }else if(intent.hasExtra("populateData")){
                //Nothing to do for data updates
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_forward);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDistanceTextView = findViewById(R.id.approx_distance_text_view);

        // Starts the asynchronous map load and, if permission allows, the location updates; their
        // callbacks can arrive in either order.
        googleMaps();


    }

    private void googleMaps(){
        // Google Maps
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called back later, once the map is available.
        mapFragment.getMapAsync(this);

        // A request is made only when neither fine nor coarse permission is held, and then only
        // for fine. Holding either one starts updates straight away.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 101 is matched again in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        } else {
            enableLocationListener();
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mLocationManager != null) {
                // One call removes both provider registrations made by enableLocationListener,
                // because they share this listener.
                mLocationManager.removeUpdates(mLocationListener);
            }
        } catch (SecurityException e) {
            Timber.w(e);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so each resume registers exactly once.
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

        if (id == android.R.id.home) {
            // The toolbar's up arrow closes the activity; the event is still passed on to the
            // superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 101 ties this result to the request made in googleMaps.
        if (requestCode == 101) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only the first result is read, which matches the single fine-location permission
                // requested.
                enableLocationListener();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;//Allows the map to be manipulated in other methods
        //Initializes Realm if getting the default instance fails
        Realm realm;
        try {
            // Throws if Realm has no default configuration yet; the catch initialises it through
            // the app and tries once more.
            realm = Realm.getDefaultInstance();
        } catch (Exception e) {
            PCMManagerApp.getInstance().initRealm(this);
            realm = Realm.getDefaultInstance();
        }

        if (isServiceRunning("com.garnoren.pcmmanager.service.ExternalGPSIntentService")) {
            // Sorted by timeStamp ascending, so last() returns the newest external fix.
            RealmResults<ExternalGPSDatapoint> edp = realm.where(ExternalGPSDatapoint.class).findAll().sort("timeStamp", Sort.ASCENDING);
            if (edp.size() != 0) {
                double externalLatitude = edp.last().getLatitude();
                double externalLongitude = edp.last().getLongitude();
                LatLng externalLatLng = new LatLng(externalLatitude, externalLongitude);

                if (mExternalMarker == null) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(externalLatLng)
                            .snippet("External GPS Location")
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.extern_gps_marker_fill));
                    if (mMap != null) {
                        mExternalMarker = mMap.addMarker(markerOptions);
                    }
                } else {
                    // A marker added before this map callback is moved smoothly rather than added
                    // a second time.
                    animateMarker(mExternalMarker, externalLatLng, false);
                }
            }
        } else {
            if (mExternalMarker != null) {
                mExternalMarker.remove();
            }
        }

        // The lookup key is the launching intent's "datapointId" extra.
        PCMDataPoint dataPoint = realm.where(PCMDataPoint.class)
                .equalTo("id", getIntent().getStringExtra("datapointId"))
                .findFirst();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Turns on the map's own my-location layer only when one of the location permissions
            // is held.
            mMap.setMyLocationEnabled(true);
        }

        mDestinationLocation = new Location("");
        // A fix quality above zero selects the external coordinates, with a green marker and
        // circle. Zero or below selects the phone coordinates, shown in red.
        if(dataPoint.getExternalFixQuality()>0){
            mDestinationLocation.setLatitude(dataPoint.getExternalLatitude());
            mDestinationLocation.setLongitude(dataPoint.getExternalLongitude());
            drawMarkerWithCircle(new LatLng(dataPoint.getExternalLatitude(), dataPoint.getExternalLongitude()), true);

            //Draws a circle around the current location (with radius of distance
            //between current location and destination) so the appropriate zoom level can be calculated
            if(mUserLocation!=null) {
                // Straight-line distance in metres from the latest user fix to the destination.
                Float distance = PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation);

                // The circle has a transparent stroke and is removed right after getZoomLevel
                // reads its radius. For example, a distance of 1000 m gives zoom 15, and the
                // camera then centres on the destination, not on the user.
                Circle circle = mMap.addCircle(new CircleOptions()
                        .center(new LatLng(mUserLocation.getLatitude(), mUserLocation.getLongitude()))
                        .radius(distance)
                        .strokeColor(Color.TRANSPARENT));
                circle.setVisible(true);
                int zoomLevel = getZoomLevel(circle);
                String infoMessage = "Distance between locations: " + distance + ". Gives zoom level:" + zoomLevel;
                Log.i("CS", infoMessage);
                circle.remove();
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(dataPoint.getExternalLatitude(), dataPoint.getExternalLongitude()), zoomLevel);
                mMap.animateCamera(cu);
            }
            else{
                //If no userLocation yet, just use a default zoom (17) until first location received
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(dataPoint.getExternalLatitude(), dataPoint.getExternalLongitude()),17);
                mMap.animateCamera(cu);
            }
        }
        else {
            // Same steps as the external branch, but using the phone-recorded coordinates and a
            // red stroke on the temporary sizing circle.
            mDestinationLocation.setLatitude(dataPoint.getLatitude());
            mDestinationLocation.setLongitude(dataPoint.getLongitude());
            drawMarkerWithCircle(new LatLng(dataPoint.getLatitude(), dataPoint.getLongitude()), false);

            //Draws a circle around the current location (with radius of distance
            //between current location and destination) so the appropriate zoom level can be calculated
            if (mUserLocation != null) {
                Float distance = PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation);

                Circle circle = mMap.addCircle(new CircleOptions()
                        .center(new LatLng(mUserLocation.getLatitude(), mUserLocation.getLongitude()))
                        .radius(distance)
                        .strokeColor(Color.RED));
                circle.setVisible(true);
                int zoomLevel = getZoomLevel(circle);
                circle.remove();

                String infoMessage = ("Distance between locations: " + distance + ". Gives zoom level:" + zoomLevel);
                Log.i("CS", infoMessage);
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(dataPoint.getLatitude(), dataPoint.getLongitude()), zoomLevel);
                mMap.animateCamera(cu);
            } else {
                //If no userLocation yet, just use a default zoom (17) until first location received
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(dataPoint.getLatitude(), dataPoint.getLongitude()), 17);
                mMap.animateCamera(cu);
            }
        }
        // Closed only after every read of dataPoint and of the external fixes, since Realm objects
        // cannot be used once their instance is closed.
        realm.close();

    }

    /**
     * Function that returns the zoom level based off of the radius of the circle passed in
     *
     * @param circle
     * @return zoom level
     */
    public int getZoomLevel(Circle circle) {
        // Returned unchanged when the circle is null.
        int zoomLevel = 15;
        if (circle != null){
            double radius = circle.getRadius();
            double scale = radius / 500;
            // Each doubling of the radius lowers the zoom by one, with 500 m at zoom 16. For
            // example, 250 m gives 17 and 1000 m gives 15. The cast truncates toward zero, so 700
            // m (scale 1.4, log2 about 0.49) gives 15.51 and returns 15.
            zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }

    /**
     * Instantiates this objects mLocationListener property and begins listening for location updates
     */
    private void enableLocationListener() {
        // Kept in a field so onDestroy can remove the same listener.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Define a listener that responds to location updates
        mLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Called when a new location is found by a location provider.
                makeUseOfNewLocation(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        // Register the listener with the Location Manager to receive location updates
        try {
            // Both providers feed the one listener, each at most once per UPDATE_TIME and with no
            // minimum distance, so fixes from the two may interleave.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_TIME, 0, mLocationListener);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_TIME, 0, mLocationListener);
        } catch (SecurityException e) {
            Timber.w(e);
        }
    }

    /* Updates the distance to the destination in the user's units and
     * triggers the walk forward notification check.
     */
    public void makeUseOfNewLocation(Location location) {

        mUserLocation = location;

        // Fixes that arrive before the map is ready are only stored. The first fix after
        // onMapReady shows a distance.
        if (mDestinationLocation != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int distance;
            String units = prefs.getString("unit_list", "metric");
            if (units.equals("imperial")) {
                // 3.28084 feet per metre, then rounded up. For example, 100 m gives 328.084, shown
                // as 329 feet.
                distance = (int) Math.ceil(3.28084 * PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation));
                mDistanceTextView.setText(distance + getString(R.string.feet));
            } else {
                // Rounded up to whole metres, so 12.1 m shows as 13.
                distance = (int) Math.ceil(PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation));
                mDistanceTextView.setText(distance + getString(R.string.metres));
            }
            // While the external service runs, the alert uses the external fix's distance and
            // skips the phone's.
            if (isServiceRunning("com.garnoren.pcmmanager.service.ExternalGPSIntentService")) {
                drawExternalGpsCircle(units);
            } else {
                handleWalkForward(distance);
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

    void drawExternalGpsCircle(String units) {
        Realm realm = Realm.getDefaultInstance();
        // Sorted by timeStamp ascending, so last() is the newest fix.
        RealmResults<ExternalGPSDatapoint> edp = realm.where(ExternalGPSDatapoint.class).findAll().sort("timeStamp", Sort.ASCENDING);
        // No external fix stored yet (e.g. "enableActiveUI" right after connecting)
        if (edp.size() == 0) {
            realm.close();
            return;
        }
        // The coordinates are copied into locals before the close below, because Realm objects
        // cannot be read afterwards.
        double externalLatitude = edp.last().getLatitude();
        double externalLongitude = edp.last().getLongitude();
        realm.close();

        LatLng externalLatLng = new LatLng(externalLatitude, externalLongitude);

        // The service check is repeated here because the broadcast receiver calls this method
        // directly. No marker before the map is ready: BitmapDescriptorFactory needs it too.
        if (mMap != null && isServiceRunning("com.garnoren.pcmmanager.service.ExternalGPSIntentService")) {
            if (mExternalMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(externalLatLng)
                        .snippet("External GPS Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.extern_gps_marker_fill));

                mExternalMarker = mMap.addMarker(markerOptions);
            } else {
                animateMarker(mExternalMarker, externalLatLng, false);
            }
        } else {
            // Any marker left from earlier is cleared when the service has stopped or the map is
            // not ready.
            removeExternalMarker();
        }

        TextView externalDistanceTextView = findViewById(R.id.approx_external_distance_text_view);
        // The external distance view is shown even when the destination is not yet known and no
        // distance follows.
        externalDistanceTextView.setVisibility(View.VISIBLE);
        // The destination is set only once the map is ready.
        if (mDestinationLocation == null) {
            return;
        }

        // The Location wraps the external coordinates so PCMDataParser can measure to the
        // destination in metres.
        Location externalLocation = new Location("");
        externalLocation.setLatitude(externalLatLng.latitude);
        externalLocation.setLongitude(externalLatLng.longitude);

        int distance;
        if (units.equals("imperial")) {
            // The same feet conversion and rounding as the phone distance, so both views use the
            // same units.
            distance = (int) Math.ceil(3.28084 * PCMDataParser.getMetreDistanceBetweenLocations(externalLocation, mDestinationLocation));
            externalDistanceTextView.setText(distance + getString(R.string.feet));
        } else {
            distance = (int) Math.ceil(PCMDataParser.getMetreDistanceBetweenLocations(externalLocation, mDestinationLocation));
            externalDistanceTextView.setText(distance + getString(R.string.metres));
        }
        // The external distance goes through the same interval check as the phone distance.
        handleWalkForward(distance);
    }

    private void handleWalkForward(int distance){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Walk alerts stay off unless the "pref_walk_notify" preference has been set to true.
        if (prefs.getBoolean("pref_walk_notify", false)) {
            // The alert fires once the rounded-up distance, in the user's units, has reached the
            // stored interval, also when a fix jumps past it. Integer.parseInt throws
            // NumberFormatException if the stored value is not a whole number.
            if (distance >= Integer.parseInt(prefs.getString("interval_distance", "0"))) {

                try {
                    // Vibrates for 500 ms. Any exception, including one from a missing vibrator
                    // service, is swallowed so the sound and finish still happen.
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(500);
                } catch (Exception e) {
                    // Vibration didn't work
                }
                try {
                    // The default notification sound, played once through a Ringtone.
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    r.play();
                } catch (Exception e) {
                    Timber.w(e);
                    //Couldn't execute preferred notification sound
                }

                // Closing the activity ends this walk after the alert.
                finish();
            }
        }
    }
    /* Draws a marker and a circle around a location with a radius defined
     * based on the users unit preference.
     * */
    private void drawMarkerWithCircle(LatLng position, Boolean external) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String units = prefs.getString("unit_list","metric");
        Double radius;
        // Red by default; the external branch below switches the stroke and marker hue to green.
        int strokeColor = Color.RED;
        float color = BitmapDescriptorFactory.HUE_RED;

        // The interval is stored in the user's units, and Double.parseDouble throws
        // NumberFormatException on a value that is not a number.
        radius = Double.parseDouble(prefs.getString("interval_distance", "0.0"));
        Log.d("INTERVAL DISTANCE", radius.toString());

        if(units.equals("imperial")) {
            // The map radius is in metres, so feet are divided by 3.28084. For example, 100 feet
            // becomes about 30.48 m.
            radius = radius/3.28084;
        }

        if(external){
            strokeColor = Color.GREEN;
            color = BitmapDescriptorFactory.HUE_GREEN;
        }

        Log.d("DRAW CIRCLE", "About to draw circle" + radius);
        CircleOptions circleOptions = new CircleOptions()
                .center(position)
                .radius(radius)
                .fillColor(Color.TRANSPARENT)
                .strokeColor(strokeColor)
                .strokeWidth(8);

        // Neither the circle nor the marker is kept in a field; both stay on the map while the
        // activity lives.
        mMap.addCircle(circleOptions);

        MarkerOptions markerOptions = new MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.defaultMarker(color));

        mMap.addMarker(markerOptions);
    }

    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        // The round trip through integer screen pixels places the start point at a whole pixel of
        // the current projection.
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        // 500 ms, half the requested location interval, so each move ends before the next
        // requested update.
        final long duration = UPDATE_TIME/2;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t grows linearly from 0 at the start to 1 at 500 ms. For example, at 250 ms t is
                // 0.5 and the marker sits halfway between the two positions.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // Frames keep being posted until t reaches 1, and the last frame makes the marker
                // visible.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    marker.setVisible(true);
                }
            }
        });
    }

    private boolean isServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            // An exact class-name match; a service of the same simple name in another package does
            // not count.
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
