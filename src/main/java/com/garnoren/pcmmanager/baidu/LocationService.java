package com.garnoren.pcmmanager.baidu;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * The app's Baidu location client: GPS on, fixes in bd09ll (the Baidu map's coordinates) every
 * second.
 */
public class LocationService {
    private final LocationClient client;

    public LocationService(Context context) {
        client = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        client.setLocOption(option);
    }

    public void start() {
        client.start();
    }

    public void stop() {
        client.stop();
    }

    public void registerListener(BDAbstractLocationListener listener) {
        client.registerLocationListener(listener);
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        client.unRegisterLocationListener(listener);
    }

    /**
     * Asks for a fix now; it arrives at the registered listeners.
     */
    public void getLocation() {
        client.requestLocation();
    }
}
