/*
 * Centres a Google map on one stored data point and shows how far the device is from it. The
 * marker is green when the point has an external fix, and red when it falls back to the internal
 * fix. Location updates from both network and GPS store mUserLocation. The map callback sets
 * mDestinationLocation, so the distance text appears only once both exist, whichever arrives
 * first. While the external GPS service runs, the newest stored external fix gets its own marker
 * and distance. That view is refreshed on resume, on each user fix, and on "ExternalGPSLayout"
 * broadcasts received between onResume and onPause.
 */
package com.garnoren.pcmmanager.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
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

/**
 * Google-map twin of WalkBackActivityBaidu: shows the distance from the user back to a data point,
 * and from the external GPS to it while ExternalGPSIntentService runs.
 */
public class WalkBackActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Minimum interval in milliseconds between location updates; animateMarker slides over half of
     * it, 500 ms.
     */
    private static final int UPDATE_TIME = 1000;
    private static final String EXTRA_TITLE_ID = "title_id";
    /**
     * Compared for equality with each running service's class name in isServiceRunning, so it must
     * be the fully qualified name.
     */
    private static final String EXTERNAL_GPS_SERVICE = "com.garnoren.pcmmanager.service.ExternalGPSIntentService";
    /**
     * Null until onMapReady; drawExternalGpsCircle adds no marker while it is null, and
     * animateMarker reads its projection.
     */
    private GoogleMap mMap;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    private TextView mDistanceTextView;
    /**
     * Latest fix from either provider, null until the first one; onMapReady uses it to pick the
     * zoom.
     */
    private Location mUserLocation;
    /**
     * Null until onMapReady; both distance texts stay unset until then.
     */
    private Location mDestinationLocation;

    /**
     * Null whenever no external marker is on the map, which decides between adding and animating.
     */
    private Marker mExternalMarker;

    /**
     * Registered between onResume and onPause. Only the first matching extra is handled.
     */
    private BroadcastReceiver mUpdateUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("enableActiveUI")) {
                // Units are read from preferences at receive time, so a changed setting applies on
                // the next broadcast.
                drawExternalGpsCircle(getUnits());
            } else if (intent.hasExtra("connectFailed") || intent.hasExtra("disableActiveUI")) {
                removeExternalMarker();
            }
        }
    };

    //Used to kickstart this activity from another
    public static void start(Context context, String uuid, int titleId) {
        Intent intent = new Intent(context, WalkBackActivity.class);
        // This key must match the one read in onMapReady to find the PCMDataPoint.
        intent.putExtra("datapointId", uuid);
        // The value is a string resource id; onCreate passes it to setTitle.
        intent.putExtra(EXTRA_TITLE_ID, titleId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_back);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The main screen's arrow starts this without a title.
        if (getIntent().hasExtra(EXTRA_TITLE_ID)) {
            // setTitle(int) treats the value as a string resource id; the hasExtra guard keeps the
            // -1 default from ever reaching it.
            getSupportActionBar().setTitle(getIntent().getIntExtra(EXTRA_TITLE_ID, -1));
        }

        mDistanceTextView = findViewById(R.id.approx_distance_text_view);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, so location fixes can arrive before the destination is known;
        // makeUseOfNewLocation checks for that.
        mapFragment.getMapAsync(this);

        // Updates start if either fine or coarse permission is held; otherwise only fine is
        // requested, with request code 101, which onRequestPermissionsResult matches.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        } else {
            enableLocationListener();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts sent while paused are missed because the receiver is unregistered, so the
        // external marker is redrawn here.
        if (isServiceRunning(EXTERNAL_GPS_SERVICE)) {
            drawExternalGpsCircle(getUnits());
        }
        // The sender must use the action "ExternalGPSLayout"; the receiver then checks the extras.
        registerReceiver(mUpdateUiReceiver, new IntentFilter("ExternalGPSLayout"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mUpdateUiReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Null unless the permission was granted and the listener started.
            if (mLocationManager != null) {
                // One call removes both the network and GPS subscriptions, because both use the
                // same listener.
                mLocationManager.removeUpdates(mLocationListener);
            }
        } catch (SecurityException e) {
            Timber.w(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closes the screen; the superclass result is still returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If the request is cancelled, the result arrays are empty.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableLocationListener();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // If getting the default instance fails, Realm is initialised and the call is retried once.
        Realm realm;
        try {
            realm = Realm.getDefaultInstance();
        } catch (Exception e) {
            PCMManagerApp.getInstance().initRealm(this);
            realm = Realm.getDefaultInstance();
        }

        // Looks up the point whose id came in the "datapointId" extra; findFirst gives the first
        // match.
        PCMDataPoint dataPoint = realm.where(PCMDataPoint.class)
                .equalTo("id", getIntent().getStringExtra("datapointId"))
                .findFirst();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Turning on the blue location dot needs a location permission, hence the check.
            mMap.setMyLocationEnabled(true);
        }

        // A fix quality above zero means the external receiver had a fix. At zero, the internal
        // coordinates and a red marker are used instead.
        boolean external = dataPoint.getExternalFixQuality() > 0;
        LatLng destination;
        if (external) {
            destination = new LatLng(dataPoint.getExternalLatitude(), dataPoint.getExternalLongitude());
        } else {
            destination = new LatLng(dataPoint.getLatitude(), dataPoint.getLongitude());
        }
        // A Location with an empty provider only carries coordinates for distanceTo.
        mDestinationLocation = new Location("");
        mDestinationLocation.setLatitude(destination.latitude);
        mDestinationLocation.setLongitude(destination.longitude);
        // The coordinates were copied into destination first, because Realm objects cannot be read
        // after their Realm is closed.
        realm.close();
        mMap.addMarker(new MarkerOptions()
                .position(destination)
                .icon(BitmapDescriptorFactory.defaultMarker(external ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED)));

        // The zoom fits the user-to-point distance, or is 17 until the first location arrives.
        int zoomLevel = 17;
        if (mUserLocation != null) {
            // For example, a user 2000 m away gives 16 - log2(4) = 14.
            zoomLevel = getZoomLevel(PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation));
        }
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(destination, zoomLevel));

        if (isServiceRunning(EXTERNAL_GPS_SERVICE)) {
            drawExternalGpsCircle(getUnits());
        }
    }

    /**
     * Zoom level for a radius in metres: 500 m gives 16, 1000 m gives 15, 250 m gives 17.
     */
    public int getZoomLevel(double radius) {
        // The level drops by one each time the radius doubles from 500 m. The cast truncates
        // toward zero, so 700 m gives 16 - 0.485 = 15.51, which becomes 15.
        return (int) (16 - Math.log(radius / 500) / Math.log(2));
    }

    private void enableLocationListener() {
        // Kept in fields so onDestroy can remove the same listener.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                makeUseOfNewLocation(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        try {
            // Both providers feed the same listener at most once per second.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_TIME, 0, mLocationListener);
            // A minimum distance of 0 delivers updates even when the device has not moved.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_TIME, 0, mLocationListener);
        } catch (SecurityException e) {
            // Thrown when permission is missing; the listener then simply receives nothing.
            Timber.w(e);
        }
    }

    /**
     * Shows the user-to-point distance in the user's units, rounded up, once the map has set the
     * destination, and moves the external GPS marker while that service runs.
     */
    public void makeUseOfNewLocation(Location location) {
        // Stored even before the map is ready, so onMapReady can size the zoom from it.
        mUserLocation = location;

        if (mDestinationLocation != null) {
            String units = getUnits();
            // Any value other than "imperial", including the default, is shown in metres.
            if (units.equals("imperial")) {
                // Example: 10.2 m × 3.28084 = 33.46 ft, which ceil turns into 34.
                int feet = (int) Math.ceil(3.28084 * PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation));
                mDistanceTextView.setText(feet + getString(R.string.feet));
            } else {
                int distance = (int) Math.ceil(PCMDataParser.getMetreDistanceBetweenLocations(mUserLocation, mDestinationLocation));
                mDistanceTextView.setText(distance + getString(R.string.metres));
            }
            // The external marker is refreshed on every user fix, not only on broadcasts.
            if (isServiceRunning(EXTERNAL_GPS_SERVICE)) {
                drawExternalGpsCircle(units);
            }
        }
    }

    /**
     * Places or moves the external GPS marker at the newest stored external fix and shows its
     * distance to the point.
     */
    void drawExternalGpsCircle(String units) {
        // A fresh Realm instance is opened and closed on each call.
        Realm realm = Realm.getDefaultInstance();
        // Ascending by timeStamp, so last() is the newest external fix.
        RealmResults<ExternalGPSDatapoint> edp = realm.where(ExternalGPSDatapoint.class).findAll().sort("timeStamp", Sort.ASCENDING);
        // With no stored external fix, nothing is drawn and the external distance view is left as
        // it was.
        if (edp.size() < 1) {
            realm.close();
            return;
        }
        // Coordinates are copied before the Realm is closed.
        LatLng externalLatLng = new LatLng(edp.last().getLatitude(), edp.last().getLongitude());
        realm.close();

        // The service is checked again. If it has stopped, the marker is removed, but the distance
        // to the last fix is still shown below.
        if (isServiceRunning(EXTERNAL_GPS_SERVICE)) {
            if (mExternalMarker == null) {
                // No marker before the map is ready.
                if (mMap != null) {
                    mExternalMarker = mMap.addMarker(new MarkerOptions()
                            .position(externalLatLng)
                            .snippet("External GPS Location")
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.extern_gps_marker_fill)));
                }
            } else {
                // An existing marker slides to the new fix instead of jumping.
                animateMarker(mExternalMarker, externalLatLng);
            }
        } else {
            removeExternalMarker();
        }

        // Made visible whenever at least one external fix is stored.
        TextView externalDistanceTextView = findViewById(R.id.approx_external_distance_text_view);
        externalDistanceTextView.setVisibility(View.VISIBLE);

        // The distance appears only after onMapReady has set the destination.
        if (mDestinationLocation != null) {
            Location externalLocation = new Location("");
            externalLocation.setLatitude(externalLatLng.latitude);
            externalLocation.setLongitude(externalLatLng.longitude);
            if (units.equals("imperial")) {
                // Same conversion and rounding up as the user's distance.
                int feet = (int) Math.ceil(3.28084 * PCMDataParser.getMetreDistanceBetweenLocations(externalLocation, mDestinationLocation));
                externalDistanceTextView.setText(feet + getString(R.string.feet));
            } else {
                int distance = (int) Math.ceil(PCMDataParser.getMetreDistanceBetweenLocations(externalLocation, mDestinationLocation));
                externalDistanceTextView.setText(distance + getString(R.string.metres));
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

    private String getUnits() {
        // Falls back to "metric" when the preference has never been set.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("unit_list", "metric");
    }

    /**
     * Slides the marker to toPosition over half the update interval.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition) {
        // Bound to the calling thread's looper, so each step runs on the thread that started the
        // animation.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        // The round trip through screen coordinates snaps the start to the marker's current pixel
        // position.
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        final long duration = UPDATE_TIME / 2;
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // A linear interpolator returns the fraction unchanged: at 250 ms of the 500 ms, t
                // = 0.5 and the marker sits halfway.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                // Each axis is blended separately in degrees.
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // Post again 16 ms later until the marker arrives.
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                } else {
                    // Once t reaches 1, the marker is made visible at the end of the slide.
                    marker.setVisible(true);
                }
            }
        });
    }

    private boolean isServiceRunning(String className) {
        // Asks for up to Integer.MAX_VALUE entries so the list is not cut short, then compares
        // class names.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
