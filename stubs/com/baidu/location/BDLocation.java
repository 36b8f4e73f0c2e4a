// Stand-in for the Baidu location SDK (com.baidu.location.BDLocation): one fix of a LocationClient,
// made from a platform Location. With no fix its type is TypeCriteriaException and its latitude and
// longitude are Double.MIN_VALUE, as Baidu reports it.
package com.baidu.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private final int mLocType;
    private final double mLatitude;
    private final double mLongitude;
    private final Location mFix;

    // No fix
    BDLocation() {
        mLocType = TypeCriteriaException;
        mLatitude = Double.MIN_VALUE;
        mLongitude = Double.MIN_VALUE;
        mFix = new Location("");
    }

    // A platform fix, at the given coordinates in the client's coordinate type
    BDLocation(Location fix, int locType, double latitude, double longitude) {
        mLocType = locType;
        mLatitude = latitude;
        mLongitude = longitude;
        mFix = fix;
    }

    public int getLocType() {
        return mLocType;
    }

    public String getLocTypeDescription() {
        if (mLocType == TypeGpsLocation) {
            return "GPS location successful";
        } else if (mLocType == TypeNetWorkLocation) {
            return "NetWork location successful";
        }
        return "No location yet";
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getRadius() {
        return mFix.getAccuracy();
    }

    public String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(mFix.getTime()));
    }

    // km/h
    public float getSpeed() {
        return mFix.getSpeed() * 3.6f;
    }

    public int getSatelliteNumber() {
        return mFix.getExtras() != null ? mFix.getExtras().getInt("satellites") : 0;
    }

    public double getAltitude() {
        return mFix.getAltitude();
    }

    public boolean hasAltitude() {
        return mFix.hasAltitude();
    }

    // 0: unknown; the platform gives no accuracy grade
    public int getGpsAccuracyStatus() {
        return 0;
    }

    @Override
    public String toString() {
        return "BDLocation " + getLocTypeDescription() + " (" + mLatitude + ", " + mLongitude + ")";
    }
}
