// Stand-in for the Baidu location SDK (com.baidu.location.LocationClientOption): whether to use GPS,
// the coordinate type of the fixes ("bd09ll"; anything else gives WGS-84) and the update interval in
// milliseconds.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    String coorType;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
