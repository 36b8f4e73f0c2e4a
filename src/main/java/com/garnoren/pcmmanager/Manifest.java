/*
 * Holds the app's custom maps receive permission name as a string constant.
 */
package com.garnoren.pcmmanager;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.garnoren.pcmmanager.permission.MAPS_RECEIVE";
    }
}
