/*
 * Connects to a user-chosen paired Bluetooth device over an RFCOMM serial socket. It joins the
 * incoming bytes into newline-terminated text lines, passes each line to ExternalGPSParser and
 * broadcasts it under the "ExternalGPSLayout" action. onHandleIntent runs on the IntentService
 * worker thread and stays blocked in beginListenForData until stopWorker is set or a read fails.
 * Meanwhile a watchdog Runnable on a Handler runs once a second and checks mLastUpdate, which
 * every complete line refreshes, against a 5-second timeout. Stopping goes through the "stop"
 * broadcast: StopReceiver calls closeBT, which ends the read loop, closes the socket, clears the
 * "connectedGPSName" preference and disables the screen's active UI.
 */
package com.garnoren.pcmmanager.service;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.util.ExternalGPSParser;
import com.garnoren.pcmmanager.util.PCMManagerApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

public class ExternalGPSIntentService extends IntentService
{
    /**
     * The handler and runnable field initializers run before this body, so the first watchdog
     * check can be posted here, one second after construction.
     */
    public ExternalGPSIntentService()
    {
        super("ExternalGPSIntentService");

        handler.postDelayed(runnable, 1000);
    }

    /**
     * The socket and its streams are set in onHandleIntent and closed in closeBT; the streams stay
     * null if connect() throws.
     */
    private BluetoothSocket mmSocket;
    private OutputStream mmOutputStream;
    private InputStream mmInputStream;


    /**
     * Time of the last complete line, or of the device selection before any line arrives; the
     * watchdog times out once it is more than 5000 ms old.
     */
    private Date mLastUpdate = new Date();
    /**
     * A Handler built without a Looper argument posts to the looper of the thread that creates the
     * service, so the watchdog does not run on the worker thread blocked in the read loop.
     */
    private Handler handler = new Handler();
    /**
     * Set once any line has been read; it decides whether a timeout is treated as a wrong device
     * choice or as a lost signal. closeBT resets it.
     */
    private Boolean updateReceived = false;
    /**
     * Latches the lost-signal case so the alert runs once; later checks return false straight
     * away.
     */
    private Boolean gpsDisconnected = false;
    private String mCurrentDeviceName;

    /**
     * Returns true while the device counts as live. Example: last line at 10.0 s and check at 16.2
     * s gives diff 6200 > 5000; with updateReceived false only the stop broadcast is sent, and
     * with it true the phone also vibrates and plays the alert. A diff of exactly 5000 still
     * counts as connected.
     */
    protected Boolean checkGpsStillConnected()
    {
        if (gpsDisconnected)
        {
            return false;
        } else
        {
            Date currentDate = new Date();
            long diff = currentDate.getTime() - mLastUpdate.getTime();
            Log.i("CS", "Checking for EXT GPS. last good update: " + mLastUpdate + " -> difference from now: " + diff);
            if (diff > 5000)
            {
                if (!updateReceived)
                {
                    Log.i("CS", "No update ever received from EXT GPS before GPS timeout!! Probably was not correct paired device selection");
                    // The stop broadcast reaches StopReceiver, which closes the socket and ends
                    // the blocking read loop in onHandleIntent.
                    Intent intent = new Intent(StopReceiver.ACTION_STOP);
                    sendBroadcast(intent);

                    return false;
                } else
                {
                    gpsDisconnected = true;
                    Log.i("CS", "No GPS update.");
                    // Vibrates for 1500 ms before and after starting the alert sound.
                    Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(1500);

                    // Play the alert sound
                    try
                    {
                        // Any failure creating or starting the player is only logged, so the stop
                        // broadcast below is still sent.
                        MediaPlayer.create(getApplicationContext(), R.raw.turn).start();
                    } catch (Exception e)
                    {
                        Timber.w(e);
                    }

                    vibrator.vibrate(1500);

                    Intent intent = new Intent(StopReceiver.ACTION_STOP);
                    sendBroadcast(intent);
                    return false;
                }
            } else
            {
                return true;
            }
        }
    }

    // This defines a Runnable object our handler sends to the UI thread for a delayed execution
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            Boolean isConnected = checkGpsStillConnected();

            // The runnable reschedules itself only on a true result, so the watchdog ends after
            // the first false one.
            if(isConnected) {
                handler.postDelayed(this, 1000);
            } else {
                Log.i("CS","Stopping EXT GPS service");

                // Tells the screen to leave its active state before the service stops.
                Intent intent = new Intent("ExternalGPSLayout");
                intent.putExtra("disableActiveUI", "");
                sendBroadcast(intent);

                stopSelf();
            }
        }
    };

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Registered for each handled intent. It is unregistered in closeBT, when a read fails, or
        // when no connection is made.
        IntentFilter filter = new IntentFilter(StopReceiver.ACTION_STOP);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        stopReceiver = new ExternalGPSIntentService.StopReceiver();
        registerReceiver(stopReceiver, filter);

        // Without the "startService" extra, the receiver registered above is removed at once and
        // nothing else happens.
        if (intent.hasExtra("startService"))
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            List<BluetoothDevice> sensorDevices = new ArrayList<>();
            // "deviceLoc" is a position in this filtered list, so both the filter and the order
            // from getBondedDevices have to agree with how that index was chosen.
            for(BluetoothDevice device : pairedDevices) {
                if (device.getName() != null && !device.getName().contains("PCMx")) { // skip PCMx devices and nameless ones, as the screen does
                    sensorDevices.add(device);
                }
            }

            int selectedDevice = intent.getIntExtra("deviceLoc",-1); // either actual device number or -1 if none was found
            // A negative index reports connectFailed, unregisters the receiver and returns before
            // any socket is created.
            if (selectedDevice < 0) {
                Log.i("CS", "Was not passed valid device index, abort");

                Intent intentToSend = new Intent("ExternalGPSLayout");
                intentToSend.putExtra("connectFailed", "");
                sendBroadcast(intentToSend);
                unregisterReceiver(stopReceiver);
                return;
            }
            BluetoothDevice device = sensorDevices.get(selectedDevice);
            // Restarting the timer here makes the 5-second window count from device selection,
            // including the time spent in connect().
            mLastUpdate = new Date();
            mCurrentDeviceName = device.getName();
            Log.i("CS","Choosing device " + device.getName() + " at index " + intent.getIntExtra("deviceLoc", 0));
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
            try
            {
                mmSocket = device.createRfcommSocketToServiceRecord(uuid);
                // connect() blocks until the link is up or throws IOException, which is handled by
                // the catch below.
                mmSocket.connect();
                mmOutputStream = mmSocket.getOutputStream();
                mmInputStream = mmSocket.getInputStream();

                Intent intentToSend = new Intent("ExternalGPSLayout");
                intentToSend.putExtra("enableActiveUI", mCurrentDeviceName);
                sendBroadcast(intentToSend);

                // The connected device name is saved for other code to read; every failure and
                // close path resets it to an empty string.
                SharedPreferences settings = PCMManagerApp.getApplicationSharedPreferences();
                SharedPreferences.Editor ed = settings.edit();
                ed.putString("connectedGPSName", mCurrentDeviceName);
                ed.apply();

                // Keeps this worker thread busy until the read loop ends.
                beginListenForData();
            } catch (IOException e)
            {
                Timber.w(e);

                // On failure the saved name is cleared, the screen gets connectFailed, and the
                // receiver is removed because the read loop never runs.
                SharedPreferences settings = PCMManagerApp.getApplicationSharedPreferences();
                SharedPreferences.Editor ed = settings.edit();
                ed.putString("connectedGPSName", "");
                ed.apply();

                Intent intentToSend = new Intent("ExternalGPSLayout");
                intentToSend.putExtra("connectFailed", "");
                sendBroadcast(intentToSend);
                unregisterReceiver(stopReceiver);
            }
        } else
        {
            unregisterReceiver(stopReceiver);
        }
    }

    /**
     * Set by closeBT or by a read error; checked at the top of every loop pass.
     */
    private boolean stopWorker;

    /**
     * A non-static inner class, so onReceive can call the enclosing service's closeBT; a new one
     * is registered for each handled intent.
     */
    public class StopReceiver extends BroadcastReceiver
    {
        public static final String ACTION_STOP = "stop";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("CS", "Asked to stop EXT GPS");
            try
            {
                closeBT();
            } catch (IOException e)
            {
                Timber.w(e);
            }
        }
    }

    /**
     * Collects one line's bytes across reads; readBufferPosition is both the write index and the
     * current line length.
     */
    private byte[] readBuffer;
    private int readBufferPosition;
    private ExternalGPSIntentService.StopReceiver stopReceiver;

    /**
     * Polls available() and reads only what is already buffered, so the loop keeps spinning rather
     * than blocking in read. Example: the chunk "$GPGGA,1\r\n$GP" emits "$GPGGA,1\r", with the
     * carriage return kept, and leaves "$GP" at positions 0-2 for the next chunk. Each emitted
     * line goes to the parser, sets updateReceived, refreshes mLastUpdate for the watchdog and is
     * broadcast as populateData.
     */
    private void beginListenForData()
    {
        readBufferPosition = 0;
        readBuffer = new byte[1024];

        while (!Thread.currentThread().isInterrupted() && !stopWorker)
        {
            try
            {
                int bytesAvailable = mmInputStream.available();
                if (bytesAvailable > 0)
                {
                    byte[] packetBytes = new byte[bytesAvailable];
                    mmInputStream.read(packetBytes);
                    for (int i = 0; i < bytesAvailable; i++)
                    {
                        byte b = packetBytes[i];
                        if (b == '\n')
                        {
                            byte[] encodedBytes = new byte[readBufferPosition];
                            System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                    encodedBytes.length);
                            String data = new String(encodedBytes, "US-ASCII");
                            readBufferPosition = 0;

                            ExternalGPSParser.parseExternalGPSString(mCurrentDeviceName, data);
                            updateReceived = true;
                            mLastUpdate = new Date();
                            Intent intentToSend = new Intent("ExternalGPSLayout");
                            intentToSend.putExtra("populateData", data);
                            sendBroadcast(intentToSend);
                        } else
                        {
                            // Bytes beyond 1024 in one line are dropped and logged, but the line
                            // still ends at the next newline, so it is emitted shortened.
                            if (readBufferPosition < readBuffer.length)
                            {
                                readBuffer[readBufferPosition++] = b;
                            } else
                            {
                                Log.i("CS", "Data would overflow buffer");
                            }
                        }
                    }
                }
            } catch (IOException ex)
            {
                // A read error, including one caused by closeBT closing the stream, ends the loop
                // and runs the same UI and preference cleanup as closeBT.
                stopWorker = true;

                Intent intentToSend = new Intent("ExternalGPSLayout");
                intentToSend.putExtra("disableActiveUI", "");
                sendBroadcast(intentToSend);

                SharedPreferences settings = PCMManagerApp.getApplicationSharedPreferences();
                SharedPreferences.Editor ed = settings.edit();
                ed.putString("connectedGPSName", "");
                ed.apply();

                unregisterReceiver(stopReceiver);
            }
        }
    }

    /**
     * stopWorker is set first so the read loop exits on its next pass; closing the streams can
     * also make a pending available() throw into the loop's catch. It then clears both watchdog
     * flags and stops the service.
     */
    private void closeBT() throws IOException
    {
        stopWorker = true;
        if (mmOutputStream != null)
        {
            mmOutputStream.close();
        }
        if (mmInputStream != null)
        {
            mmInputStream.close();
        }
        if (mmSocket != null)
        {
            mmSocket.close();
        }
        try
        {
            // Unregistering a receiver that is not registered throws, and the read loop's catch
            // may already have removed it, so the error is only logged.
            unregisterReceiver(stopReceiver);
        } catch (Exception e)
        {
            Timber.w(e);
        }
        SharedPreferences settings = PCMManagerApp.getApplicationSharedPreferences();
        SharedPreferences.Editor ed = settings.edit();
        ed.putString("connectedGPSName", "");
        ed.apply();

        Intent intentToSend = new Intent("ExternalGPSLayout");
        intentToSend.putExtra("disableActiveUI", "");
        sendBroadcast(intentToSend);

        gpsDisconnected=false;
        updateReceived=false;
        stopSelf();
    }
}
