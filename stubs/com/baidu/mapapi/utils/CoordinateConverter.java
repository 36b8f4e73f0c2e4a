// Stand-in for the Baidu map SDK (com.baidu.mapapi.utils.CoordinateConverter): converts a point of
// the given type to BD09LL, the map's own type, with the published transforms: WGS-84 to GCJ-02
// (the China offset), GCJ-02 to BD09, and BD09MC (Mercator metres; here the WGS-84 ellipsoidal
// Mercator, which Baidu's own fit follows to a few hundred metres) back to degrees. Outside China
// Baidu coordinates are WGS-84 themselves, so GPS and COMMON points there come back unchanged.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

    public enum CoordType {
        GPS, COMMON, BD09LL, BD09MC
    }

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    private static final double MERCATOR_A = 6378137.0;
    private static final double MERCATOR_E = 0.08181919084262149;

    private CoordType mFrom;
    private LatLng mCoord;

    public CoordinateConverter from(CoordType type) {
        mFrom = type;
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        mCoord = latLng;
        return this;
    }

    public LatLng convert() {
        if (mFrom == CoordType.BD09MC) {
            // Mercator metres: latitude holds y and longitude x
            double t = Math.exp(-mCoord.latitude / MERCATOR_A);
            double phi = Math.PI / 2 - 2 * Math.atan(t);
            for (int i = 0; i < 5; i++) {
                double es = MERCATOR_E * Math.sin(phi);
                phi = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), MERCATOR_E / 2));
            }
            return new LatLng(Math.toDegrees(phi), Math.toDegrees(mCoord.longitude / MERCATOR_A));
        }
        if (mFrom == CoordType.BD09LL || outOfChina(mCoord)) {
            return mCoord;
        }
        LatLng gcj = mFrom == CoordType.GPS ? wgsToGcj(mCoord) : mCoord;
        double x = gcj.longitude;
        double y = gcj.latitude;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    @Override
    public String toString() {
        return "CoordinateConverter from " + mFrom;
    }

    private static boolean outOfChina(LatLng ll) {
        return ll.longitude < 72.004 || ll.longitude > 137.8347 || ll.latitude < 0.8293 || ll.latitude > 55.8271;
    }

    private static LatLng wgsToGcj(LatLng ll) {
        double x = ll.longitude - 105.0;
        double y = ll.latitude - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = Math.toRadians(ll.latitude);
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(ll.latitude + dLat, ll.longitude + dLng);
    }
}
