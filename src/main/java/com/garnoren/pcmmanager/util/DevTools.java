/*
 * Holds developer-tool settings behind one lazily created shared instance. getInstance builds it
 * on the first call and returns that same object afterwards, ignoring any later Application
 * argument. The constructor seeds the log-file level with FileLogTree's default, and the getters
 * read back the stored fields, whose booleans start false.
 */
package com.garnoren.pcmmanager.util;

import android.app.Application;

import timber.log.Timber;

/**
 * Helper class holding developer tool settings.
 */
public class DevTools {

    private int logFileLevel;
    private boolean autoLogin;
    private boolean httpFullLogging;
    private boolean transferStats;

    // Set this to true to show the devtools.
    public final static boolean DEVTOOLS_ENABLED = false;

    /**
     * Shared instance; the first getInstance call decides which Application it keeps.
     */
    private static DevTools devTools;

    private Application application;

    public static DevTools getInstance(Application application) {
        if (devTools == null) {
            devTools = new DevTools(application);
        }
        return devTools;
    }

    public DevTools(Application application) {
        this.application = application;
        // Starts at Log.WARN.
        this.logFileLevel = FileLogTree.DEFAULT_LOG_LEVEL;
    }

    public void setAutoLogin(boolean autoLogin) {

    }

    public void setHttpFullLogging(boolean httpFullLogging) {

    }

    public void setLogFileLevel(int level) {
        Timber.d("Set logFileLevel to "+ logFileLevel);
    }

    public void setTransferStats(boolean transferStats) {

    }

    public int getLogFileLevel() {
        return logFileLevel;
    }

    public boolean isTransferStats() {
        return transferStats;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public boolean isFullHttpLoggging() {
        return httpFullLogging;
    }

}
