// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient): fixes come from the
// platform LocationManager (GPS when the option opens it, and network) and go to the registered
// listeners on the main thread, in bd09ll when the option asks for it, otherwise in WGS-84.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String TAG = "LocationClient";

    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;
    private boolean mListening;
    private BDLocation mLastLocation;

    private final LocationListener mPlatformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    public LocationClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        mStarted = true;
        listen();
    }

    public void stop() {
        mStarted = false;
        mListening = false;
        mLocationManager.removeUpdates(mPlatformListener);
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Asks for a fix now: the newest one the platform has goes to the listeners. Returns 0, or 1 when
     * the client is not started.
     */
    public int requestLocation() {
        if (!mStarted) {
            return 1;
        }
        listen();
        final Location location = lastPlatformLocation();
        if (location != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(location);
                }
            });
        }
        // Returns 0 whether or not any listener is registered and however often it is called,
        // where the Baidu client returns 2 when no listener is registered and 6 when requests come
        // too close together.
        return 0;
    }

    public BDLocation getLastKnownLocation() {
        if (mLastLocation == null) {
            Location location = lastPlatformLocation();
            return location != null ? toBDLocation(location) : new BDLocation();
        }
        return mLastLocation;
    }

    private void listen() {
        if (mListening) {
            return;
        }
        try {
            for (String provider : mLocationManager.getAllProviders()) {
                if (LocationManager.NETWORK_PROVIDER.equals(provider)
                        || (mOption.openGps && LocationManager.GPS_PROVIDER.equals(provider))) {
                    mLocationManager.requestLocationUpdates(provider, mOption.scanSpan, 0, mPlatformListener, Looper.getMainLooper());
                }
            }
            mListening = true;
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission yet", e);
        }
    }

    private Location lastPlatformLocation() {
        Location newest = null;
        try {
            for (String provider : mLocationManager.getAllProviders()) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission yet", e);
        }
        return newest;
    }

    private BDLocation toBDLocation(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        if ("bd09ll".equals(mOption.coorType)) {
            latLng = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(latLng).convert();
        }
        int locType = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        return new BDLocation(location, locType, latLng.latitude, latLng.longitude);
    }

    private void deliver(Location location) {
        mLastLocation = toBDLocation(location);
        for (BDAbstractLocationListener listener : new ArrayList<>(mListeners)) {
            listener.onReceiveLocation(mLastLocation);
        }
    }
}
