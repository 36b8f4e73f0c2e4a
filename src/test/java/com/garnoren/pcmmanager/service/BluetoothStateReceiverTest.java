/*
 * Checks the app's response to the system's Bluetooth adapter state broadcast. Turning the adapter
 * off must post notification 41. Turning it back on must cancel that notification and must both
 * stop and start ClassicHandlerService.
 */
package com.garnoren.pcmmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateReceiverTest {

    @Test
    public void bluetoothOffNotifiesAndOnClearsAndRestartsTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        turn(app, BluetoothAdapter.STATE_OFF);
        assertNotNull(shadowOf(notifications).getNotification(41));

        turn(app, BluetoothAdapter.STATE_ON);
        assertNull(shadowOf(notifications).getNotification(41));
        // getNextStoppedService and getNextStartedService each take the oldest recorded intent off
        // Robolectric's queue, so any later check would see the following one.
        assertEquals(ClassicHandlerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ClassicHandlerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    // What the system broadcasts when the adapter changes state.
    private static void turn(Application app, int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Broadcasts are delivered on the main looper, so it is idled before returning; without
        // this the receiver would not have run yet when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
