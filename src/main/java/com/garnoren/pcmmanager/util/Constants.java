package com.garnoren.pcmmanager.util;

/**
 * Constants file containing global app settings
 */
public interface Constants {

    Boolean BAIDU_FAKE_DATA = false; // Toggle fake data on or off
    /**
     * Follows BAIDU_FAKE_DATA, so enabling fake data also shows the send log button.
     */
    Boolean ENABLE_SEND_LOG_FILE = BAIDU_FAKE_DATA; // Toggle send log file button in settings

    String DEVICE_NAME = "device_name";

    // Message types sent from the Bluetooth service Handler
    int MESSAGE_STATE_CHANGE = 1;
    int MESSAGE_READ = 2;
    int MESSAGE_WRITE = 3;
    int MESSAGE_DEVICE_NAME = 4;

}
