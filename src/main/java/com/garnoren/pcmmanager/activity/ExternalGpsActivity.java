/*
 * Lets the user choose a paired Bluetooth device as an external GPS source and shows the
 * connection state that ExternalGPSIntentService reports back. All screen changes arrive as
 * broadcasts with the "ExternalGPSLayout" action, and the extra key that is present picks the
 * change: "enableActiveUI" shows the connected page with a device name, "connectFailed" and
 * "disableActiveUI" return to the pairing page, and "populateData" fills in the latest data text.
 * The receiver is registered first in onCreate, so that when the service is already running the
 * activity can send itself an "enableActiveUI" broadcast with the stored device name and reopen on
 * the connected page. Choosing a device starts the service with the chosen list position, and the
 * disconnect button sends a "stop" broadcast.
 */
package com.garnoren.pcmmanager.activity;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.service.ExternalGPSIntentService;
import com.garnoren.pcmmanager.util.PCMManagerApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Screen for picking, watching and disconnecting an external GPS device.
 */
public class ExternalGpsActivity extends AppCompatActivity {
    /**
     * Child 0 is the pairing page and child 1 is the connected page that holds the device name,
     * latest data and disconnect button.
     */
    private ViewSwitcher mViewSwitcher;
    /**
     * The last error snackbar shown; each "connectFailed" broadcast replaces it.
     */
    private Snackbar mErrorSnackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_gps);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Registered before the running-service check below so the broadcast sent there is
        // received; it pairs with the unregister in onDestroy.
        registerReceiver(mUpdateUiReceiver, new IntentFilter("ExternalGPSLayout"));

        // Matches on the fully qualified class name as a string, so this text must be kept in step
        // if the service class is moved or renamed.
        if (isServiceRunning("com.garnoren.pcmmanager.service.ExternalGPSIntentService")) {
            String name = PCMManagerApp.getApplicationSharedPreferences().getString("connectedGPSName", "");
            Intent broadcastIntent = new Intent("ExternalGPSLayout");
            broadcastIntent.putExtra("enableActiveUI", name);
            // sendBroadcast delivers later on the main thread, after onCreate returns, so
            // mViewSwitcher is already assigned when the receiver handles this.
            sendBroadcast(broadcastIntent);
        }

        mViewSwitcher = findViewById(R.id.external_gps_view_switcher);

        // Null on hardware without Bluetooth; the click handler then offers an empty list instead
        // of failing.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Button beginPairingButton = findViewById(R.id.begin_pairing_button);

        beginPairingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only bonded devices are listed, so a GPS receiver must be paired in the system
                // settings before it can be chosen here.
                Set<BluetoothDevice> pairedDevices = adapter != null ? adapter.getBondedDevices() : new HashSet<BluetoothDevice>();
                List<CharSequence> deviceNames = new ArrayList<CharSequence>();
                for (BluetoothDevice device : pairedDevices) {
                    // A device whose name is not available yet is not offered
                    if (device.getName() == null) { continue; }
                    // Logs each name with the position of "PCMx" in it, -1 when absent, to show
                    // why a device is or is not filtered out.
                    Log.i("CS", "BT name: " + device.getName() + " " + device.getName().indexOf("PCMx"));
                    // PCMx devices are not GPS receivers
                    if (device.getName().contains("PCMx")) { continue; }
                    deviceNames.add(device.getName());
                }
                new MaterialDialog.Builder(ExternalGpsActivity.this)
                        .title(R.string.select_gps_device)
                        .items(deviceNames)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // which is the position in the filtered deviceNames list, not in
                                // the bonded set, and only that index is passed as "deviceLoc". It
                                // points at the intended device only if the service builds its
                                // list with the same skips and order. The "startService" extra
                                // carries an empty value; only its presence is passed along.
                                Intent startIntent = new Intent(ExternalGpsActivity.this, ExternalGPSIntentService.class).putExtra("startService", "").putExtra("deviceLoc", which);
                                startService(startIntent);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Walks a fixed byte array and logs each byte while copying part of it into buffers; nothing
     * is returned or stored outside this method.
     */
    private void interpretFakeData() {
        byte[] bytes = new byte[]{2, 40, 87, -8, 6, 19, 10, (byte) 0, 13, (byte) 7, (byte) -110, 23, 33, (byte) -91, (byte) 104, (byte) -1, (byte) -72, (byte) -54, 14, (byte) 48, (byte) 35, (byte) 8, (byte) 32, 34, (byte) 6, (byte) -72, (byte) 41, (byte) 12, (byte) -86, (byte) 12, 13, 0, 0, (byte) 1, (byte) 75, (byte) -107, 66, 0, 0, 0, (byte) 10, (byte) 22, (byte) 0, (byte) 0, (byte) 1, (byte) 3, (byte) -102, (byte) -71, (byte) 119, (byte) 89, (byte) -4, (byte) -46, (byte) -22, (byte) -77, (byte) 94, (byte) -128, (byte) 110, (byte) -113, (byte) -56, (byte) 1, (byte) 5, (byte) 123, (byte) -94, 12, 15, 0, (byte) 2, (byte) 1, 40, (byte) -112, 66, 0, 0, 0, 76, 22, (byte) 0, (byte) 0, (byte) 1, (byte) 97, (byte) -89, (byte) 89, 4, 63, (byte) -4, (byte) -112, (byte) -107, (byte) 24, 43, 64, 29, (byte) -89, (byte) -16, (byte) 1, 12, 22, (byte) 127, (byte) 12, 14, (byte) 2, (byte) -7, (byte) 1, 61, 102, 66, (byte) 0, (byte) 0, (byte) 0, 59, 22, (byte) 0, (byte) 0, (byte) 1, 27, (byte) -107, (byte) -66, (byte) -110, (byte) -128, (byte) -4, (byte) -31, (byte) -58, (byte) -26, 2, 64, 104, (byte) -113, (byte) -56, (byte) 1, 10, (byte) -105, (byte) -12, 12, 5, 0, 12, (byte) 1, 46, 93, 66, 0, 0, (byte) 0, 15, 22, (byte) 0, (byte) 0, (byte) 1, (byte) -84, (byte) -91, 69, 71, 58, (byte) -4, (byte) -101, 127, 80, (byte) -3, (byte) -64, 99, (byte) -25, (byte) -16, (byte) 1, (byte) -9, 116, (byte) -89, 12, 15, 2, (byte) 0, (byte) 1, 20, 106, 66, 0, 0, 0, 59, 22, (byte) 0, (byte) 0, (byte) 1, 54, (byte) -85, (byte) -7, (byte) -102, (byte) -39, (byte) -4, 105, 4, (byte) -14, 17, (byte) -96, (byte) -59, (byte) -121, (byte) -48, 1, 18, 58, 12, 12, 7, 0, 17, (byte) 1, 10, 29, 66, 0, 0, 0, 22, 22, (byte) 0, (byte) 0, (byte) 0, (byte) -33, (byte) -69, 26, (byte) -18, 7, (byte) -4, 40, (byte) -63, (byte) -96, 79, 32, (byte) -62, (byte) -49, (byte) -116, (byte) 1, (byte) -12, (byte) -31, (byte) -28, 12, 3, 2, 5, 2, 42, 71, 66, 0, 0, (byte) 0, 59, 22, (byte) 0, (byte) 0, (byte) 1, 67, (byte) -98, 53, (byte) -1, 3, 2, 40, 87, (byte) -8, 6, 35, 10, 0, 92, 64, (byte) -4, (byte) -79, 24, (byte) -2, 97, 32, 34, (byte) -25, (byte) -16, (byte) 1, (byte) -11, (byte) -96, (byte) -4, 15, 0, 1, (byte) 1, 52, 0, 2, (byte) -4, (byte) -79, 25, 10, 89, (byte) -96, 15, 35, 12, 8, 0, 21, 1, 8, 17, 66, 0, 0, 0, 65, 22, 0, 0, (byte) 1, 24, (byte) -66, (byte) -112, (byte) -70, (byte) -17, (byte) -4, 22, (byte) -110, (byte) -57, (byte) -30, 32, (byte) -87, (byte) -113, (byte) -56, (byte) 1, (byte) 3, 0, (byte) -23, 12, 21, 0, 24, (byte) 1, 15, (byte) -101, 66, 0, 0, 0, 48, 22, (byte) 0, (byte) 0, (byte) 1, 67, (byte) -67, (byte) -121, (byte) -123, (byte) -95, (byte) -4, 28, 4, 99, 100, (byte) -64, 4, (byte) -89, (byte) -16, (byte) 1, (byte) 2, 68, (byte) -29, 12, 20, 0, 25, (byte) 1, 52, (byte) -118, 66, 0, 0, 0, 9, 22, (byte) 0, (byte) 0, (byte) 1, 111, (byte) -96, 70, 66, (byte) -48, (byte) -4, (byte) -75, (byte) -64, 119, (byte) -9, 0, 112, (byte) -89, (byte) -16, (byte) 1, (byte) 4, (byte) 1, 104, 12, 30, 3, 34, 1, 33, 101, 66, 0, 0, 0, 0, 22, 0, 23, 1, (byte) -114, (byte) -77, (byte) -70, 58, (byte) -2, (byte) -4, 79, (byte) -122, (byte) -86, 116, (byte) -64, (byte) -35, (byte) -89, (byte) -16, (byte) 1, 12, (byte) -39, (byte) -23, 12, 8, 3, 37, 1, 76, 85, 66, 0, 0, 0, 0, 22, 0, 23, 1, 83, (byte) -93, 89, 90, (byte) -110, (byte) -4, (byte) -91, (byte) -104, 127, (byte) -97, 64, 48, (byte) -89, (byte) -16, (byte) 1, (byte) -1, 73, (byte) -83, 12, 2, 3, 38, 1, 72, 61, 66, 0, 0, 0, 0, 22, 0, 23, 1, 27, (byte) -78, (byte) -3, 18, (byte) -4, (byte) -4, 83, 104, (byte) -86, (byte) -8, 32, (byte) -98, (byte) -113, (byte) -48, 1, 3, 20, (byte) -56, 12, (byte) -120, 1, 43, 1, 31, 85, 64, 0, 0, 76, 3, 2, 40, 87, 28, 6, 51, 10, 0, 0, 12, 22, 0, 0, 1, 102, (byte) -110, (byte) -18, 108, (byte) -75, (byte) -7, (byte) -9, (byte) -67, (byte) -70, (byte) -59, (byte) -64, (byte) -16, (byte) -89, (byte) -12, (byte) 1, (byte) 1, (byte) -25, 83, (byte) -69, 3, 2, 40, 87, 123, 7, 17, 11, (byte) 0, 15, (byte) 7, (byte) -110, 23, 33, (byte) -91, (byte) 104, (byte) 0, 14, 12, 35, 20, (byte) 5, 13, 0, 53, 51, 107, 53, 64, (byte) -85, (byte) -111, (byte) -2, (byte) -75, (byte) 84, (byte) -2, 80, 117, 0, 9, 107, 83, (byte) -1, (byte) -2, (byte) -112, (byte) -38, 0, 0, 9, (byte) -77, (byte) -1, (byte) -1, (byte) -121, 86, (byte) -1, (byte) -36, 100, (byte) -59, (byte) -1, (byte) -1, 97, 72, 0, 19, 0, 19, 0, 14, 10, 67, 11, 38, 27, (byte) -15, (byte) -1, (byte) -1, 6, 87, 8, 32, 34, 6, (byte) -72, (byte) 41, 12, (byte) -86, 43, 13, 0, 66, 15, 0, 66, 14, 2, 2, 5, 0, 66, 15, 2, 2, 7, 0, 0, 3, 2, 2, 8, 0, 66, 21, 0, 66, 20, 0, 66, 30, 3, 2, 8, 3, 2, 2, 3, 2, (byte) -120, 1, 0, 39, 3, 2, 40, 64, (byte) -69, 26, 0, 0, 16, 9, 23, 33, (byte) -91, (byte) -108, 7, (byte) -110, 0, 18, 3, 48, (byte) -113, 1, 17, 14, 13, 0, 71, 0, 74, 1, 41, 103, 0, 0, 15, 0, 71, 0, 39, 1, 32, (byte) -115, 0, 0, 14, 2, 71, 4, 60, 0, (byte) -52, 113, 0, 0, 5, 0, 71, 0, 46, 0, (byte) -70, (byte) -85, 0, 0, 15, 2, 71, 4, 19, 0, (byte) -44, 124, 0, 0, 7, 0, 7, 0, 10, 0, 58, 89, 0, 0, 3, 2, 71, 5, 42, 0, (byte) -115, (byte) -127, 0, 0, 8, 0, 71, 0, 7, 0, 33, 112, 0, 0, 21, 0, 71, 0, 15, 1, 53, (byte) -127, 0, 0, 20, 0, 71, 0, 51, 1, 19, (byte) -110, 0, 0, 30, 3, 71, 1, 33, 0, (byte) -55, (byte) -97, 0, 0, 8, 3, 71, 1, 76, 0, (byte) -87, (byte) -121, 0, 0, 2, 3, 71, 1, 72, 0, 121, 113, 0, 0, (byte) -120, 1, 71, 0, 30, 0, (byte) -86, (byte) -113, 0, 0, 38, 26, 63, 74, (byte) -46, (byte) -78, 0, 3, 64, (byte) -96, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 43, 3};
        int index = 0;
        byte[] payload = new byte[1024];
        byte[] record = new byte[1024];
        int recordIndex = 0;
        for (byte b : bytes) {
            // Casting to int sign-extends before formatting, so a byte of -8 prints as FFFFFFF8
            // rather than F8.
            Log.i("CSGPS", index  + ": Hex value: " + b +" -> DATA " + String.format("0x %02X", (int) b));
            // The first seven bytes are skipped; later bytes are stored shifted by six, so
            // bytes[7] lands in payload[1] and payload[0] is never written.
            if (index > 6) {
                payload[index - 6] = b;

                int recordSize = -1;
                // Only the byte at index 8 (index - 6 == 2) is read as a record length. It is
                // signed, so a stored value above 127 reads as negative and fails the recordSize >
                // 0 test.
                if (index - 6 == 2) {
                    // The second format gets the Byte itself, which the formatter prints as an
                    // unsigned 8-bit value, so -8 shows as F8 next to the sign-extended FFFFFFF8
                    // from the int cast.
                    Log.i("CS", "Record length is " + Byte.valueOf(b) + " (" + b + ")" + String.format("0x %02X", (int) b) +String.format("0x %02X", b));
                    recordSize = b;
                }
                if (recordSize > 0 && index - 6 < recordSize) {
                    record[recordIndex] = b;
                    recordIndex++;
                }
            }
            index++;
        }
        Log.i("CS", "May have record" + record);
    }

    /**
     * Returns true as soon as one running service has exactly this class name. Integer.MAX_VALUE
     * asks for the whole list, and on newer Android versions that list holds only this app's own
     * services, which is enough for this check.
     */
    private boolean isServiceRunning(String serviceClassName) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles "ExternalGPSLayout" broadcasts from onCreate and from the service. The branches are
     * checked in order, so an intent with several of the extras takes only the first that matches.
     */
    private BroadcastReceiver mUpdateUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("enableActiveUI")) {
                mViewSwitcher.setDisplayedChild(1);
                // Views on the connected page are looked up again on each broadcast, not cached in
                // fields.
                TextView deviceNameTextView = findViewById(R.id.device_name_text_view);
                deviceNameTextView.setText(intent.getStringExtra("enableActiveUI"));
                Button disconnectEgpsButton = findViewById(R.id.disconnect_egps_button);
                // A new listener is set on every "enableActiveUI" broadcast and replaces the one
                // before it.
                disconnectEgpsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicking does not change the page itself; the pairing page comes back
                        // only when a later "disableActiveUI" or "connectFailed" broadcast
                        // arrives.
                        Intent stopIntent = new Intent("stop");
                        sendBroadcast(stopIntent);
                    }
                });
            } else if (intent.hasExtra("connectFailed")) {
                mViewSwitcher.setDisplayedChild(0);
                // Anchored to the content view. LENGTH_LONG lets the snackbar dismiss itself, so
                // nothing has to hide it.
                mErrorSnackbar = Snackbar.make(findViewById(R.id.content_external_gps), R.string.snackbar_device_pair_error, Snackbar.LENGTH_LONG);
                mErrorSnackbar.show();
            } else if (intent.hasExtra("disableActiveUI")) {
                mViewSwitcher.setDisplayedChild(0);

            } else if (intent.hasExtra("populateData")) {
                // Each "populateData" broadcast replaces the text; earlier values are not kept.
                TextView populateDataTextView = findViewById(R.id.latest_data_text_view);
                populateDataTextView.setText(intent.getStringExtra("populateData"));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the receiver would outlive the destroyed activity and keep a reference to
        // its views.
        unregisterReceiver(mUpdateUiReceiver);
    }
}
