/*
 * Reacts to Bluetooth adapter state-change broadcasts. Switching off raises the Bluetooth error
 * notification. Switching on cancels notification 41 and restarts ClassicHandlerService by
 * stopping it and then starting it again. Transitional and unknown states are only logged.
 */
package com.garnoren.pcmmanager.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.garnoren.pcmmanager.util.Notifier;

import timber.log.Timber;

public class BluetoothStateReceiver extends BroadcastReceiver {

    /**
     * Gates the state logs below; the log written on every receive ignores it.
     */
    private static final boolean D = true;
    private static final String TAG = "BroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Notifier notifier = new Notifier(context);
        Log.i("CS BTTAG", "Bluetooth state receiver received notification " );

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing state extra yields ERROR, which falls to the default branch.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR)) {
            case BluetoothAdapter.STATE_OFF:
              if (D) Log.i(TAG,"Bluetooth off");
              notifier.notifyBluetoothError();
              break;
            case BluetoothAdapter.STATE_TURNING_OFF:
              if (D) Log.i(TAG,"Turning Bluetooth off...");
              break;
            case BluetoothAdapter.STATE_ON:
              if (D) Log.i(TAG,"Bluetooth on");
              notifier.cancelNotification(41);

              Intent serviceIntent = new Intent(context, ClassicHandlerService.class);
              context.stopService(serviceIntent);  // Ensure it really stopped
              try {
                // From Android O the platform expects startForegroundService for such starts, and
                // the started service must then call startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  context.startForegroundService(serviceIntent);
                }
                else {
                  context.startService(serviceIntent);
                }
              } catch (Exception ex) {
                  Timber.w("Exception starting Bluetooth service " + ex);
              }
              break;
            case BluetoothAdapter.STATE_TURNING_ON:
              if (D) Log.i(TAG,"Turning Bluetooth on...");
              break;
            default:
              if (D) Log.i(TAG,"Something terrible has happened...");
              break;
            }
        }
    }
}
