package com.garnoren.pcmmanager.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.garnoren.pcmmanager.util.Constants;
import com.garnoren.pcmmanager.util.Notifier;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import timber.log.Timber;

public class ClassicHandlerService extends Service {
    // Debugging
    public static final String TAG = "ClassicHandlerService";
    private static final boolean D = false;

    // Name for the SDP record when creating server socket
    private static final String NAME_INSECURE = "BluetoothCATInsecure";

    // UUID for the SDP record of the server socket
    private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    // Member fields
    private BluetoothAdapter mAdapter;
    private IncomingHandler mHandler = new IncomingHandler(this);
    private AcceptThread mInsecureAcceptThread;
    private ConnectedThread mConnectedThread;
    private int mState;
    private List<String> mMessageQueue;
    private CommandSM mCommandStateMachine;

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

    private String mConnectedDeviceName = null;

    // Line terminator and buffers for the serial stream
    public static final String EOL_CHARS = "\r";
    private StringBuffer mOutStringBuffer;
    private StringBuffer mInStringBuffer;

    private int mCountProcessed;
    private int mCountReceived;
    private IBinder mServiceBinder = new BluetoothCommunicatorBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Timber.w("ClassicHandlerService on bind");
        return null;
    }

    /**
     * Stop all threads and clear the message queue. The service itself keeps running.
     * */
    private synchronized void stop() {
        // Cancel any thread attempting to make a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel();
            mInsecureAcceptThread = null;
        }
        setState(STATE_NONE);
        if (mMessageQueue !=null){
            mMessageQueue.clear();
            mMessageQueue = null;
        }
        Log.i("CS BTTAG", "Stopping bluetooth service");

    }

    /**
     * Start the AcceptThread to begin a session in listening (server) mode.
     * */
    private synchronized void start() {
        Log.i("CS BTTAG", "Starting bluetooth service");
        // cancel any thread attempting to make a connection
        if (mConnectedThread != null) {
            Log.i("CS BTTAG", "Cancelling old connection socket");
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            Log.i("CS BTTAG", "Creating new connected socket");
            mConnectedThread.cancel();
            mConnectedThread = null;
        }else{Log.i("CS BTTAG", "Don't have a connected socket");}

        // Start the thread to listen on a bluetooth Server Socket
        if (mInsecureAcceptThread == null) {
            mInsecureAcceptThread = new AcceptThread();
            mInsecureAcceptThread.start();
        }else{
            Log.i("CS BTTAG", "Already have a listening socket");
        }
        setState(STATE_LISTEN);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid){
        setupComms();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForeground(210, Notifier.staticAppRunningNotification(this));
        }
        return Service.START_STICKY;
    }
    /**
     * Set the current state of the connection
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        mState = state;
        Message msg = Message.obtain();
        msg.what = Constants.MESSAGE_STATE_CHANGE;
        msg.arg1 = state;
        msg.arg2 = -1;
        msg.obj = -1;
        handleMessage(msg);

    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Manage an accepted connection and pass the device name to the message handler
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Cancel the thread that manages the connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // Send the name of the connected device back

        Message msg = Message.obtain();
        msg.what = Constants.MESSAGE_DEVICE_NAME;

        Bundle bundle = new Bundle();
        bundle.putString(Constants.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        handleMessage(msg);
        setState(STATE_CONNECTED);
        final ProgressNotifier notifier = ProgressNotifier.create(ClassicHandlerService.this);
        BluetoothQueue.create(socket, notifier)
                .getLines()
                .doOnComplete(
                        new Action() {
                            @Override
                            public void run() {
                                Log.i("CS BTTAG ", "Bluetooth queue onTerminated notification");
                                notifier.notifyCompleted(mCommandStateMachine.getAffectedSurveys());
                                connectionLost();
                            }
                        })
                .subscribe(
                        new Observer<String>() {
                            int processed = 0;
                            @Override
                            public void onSubscribe(Disposable d) {
                            }
                            @Override
                            public void onNext(String line) {
                                Log.i("CS BTTAG ", "Bluetooth queue finished handling response");
                                Log.i("CS BTTAG ", "line is : " + line);
                                mCommandStateMachine.handleResponse(line, notifier, ++processed);
                            }
                            @Override
                            public void onError(Throwable throwable) {
                                Timber.e(throwable, "CS BTTAG Bluetooth queue receive error");
                                connectionLost();
                            }
                            @Override
                            public void onComplete() {
                                Log.i("CS BTTAG ", "Bluetooth queue onCompleted notification");
                            }
                        });
    }

    /**
     * Handle messages coming from either the acceptThread or the connectedThread
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case Constants.MESSAGE_STATE_CHANGE:
                Log.i("CS BTTAG", "Bluetooth state changed " + msg.arg1);
                switch (msg.arg1) {
                    case STATE_CONNECTED:
                        Log.i("ClassicHandlerService", "connected to " + mConnectedDeviceName);
                        mCommandStateMachine.setPcmSerial(mConnectedDeviceName);

                        break;
                    case STATE_CONNECTING:
                        Log.i("ClassicHandlerService", "connecting");
                        break;
                    case STATE_NONE:
                        Log.i("ClassicHandlerService", "not connected");
                        mCommandStateMachine.setPcmSerial("(unknown)");
                        resetMessageQueue();
                        break;
                }
                break;
            case Constants.MESSAGE_READ:
                // Receiving data
                byte[] inBuffer = (byte[]) msg.obj;
                String inMessage = new String(inBuffer, 0, msg.arg1);
                mInStringBuffer.append(inMessage);


                int eol;
                while ((eol = mInStringBuffer.indexOf(EOL_CHARS)) >= 0) {
                    String responseMessage = mInStringBuffer.substring(0, eol).trim();
                    mCommandStateMachine.handleResponse(responseMessage, null, 0);
                    mInStringBuffer.delete(0, eol + 1);
                }
                break;
            case Constants.MESSAGE_DEVICE_NAME:
                // internal device connection
                // save the connected device's name, reset the input stringBuffer
                mConnectedDeviceName = msg.getData().getString(Constants.DEVICE_NAME);
                mCommandStateMachine.reset();
                mInStringBuffer.delete(0, mInStringBuffer.length());
                break;
        }
    }

    /**
     * Indicate that the connection attempt failed and restart listening.
     */
    private void connectionFailed() {
        Log.i("CS BTTAG", "Connection failed, restarting");
        // Start the service over to restart listening mode
        ClassicHandlerService.this.start();
    }

    public void resetMessageQueue(){
        mMessageQueue = new ArrayList<String>();
    }
    /**
     * Indicate that the connection was lost and restart the bluetooth service.
     */
    private void connectionLost() {
        if (getState() == STATE_NONE) {
            Log.i("CS BTTAG", "Connection lost but no action");
        }else {
            Log.i("CS BTTAG", "Connection lost, attempting to re-start bluetooth");
            this.stop();
            this.setupComms();
        }
    }

    /**
     * This thread runs while listening for incoming connections. It behaves like a server-side client that listens to an incoming connection and
     * hands it over when a connection has been made. It runs until a connection is accepted (or thru until cancelled).
     */
    private class AcceptThread extends Thread {
        // The local server socket
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread() {

            BluetoothServerSocket tmp = null;
            // Create a new listening server socket
            try {
                tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, MY_UUID_INSECURE);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
            mmServerSocket = tmp;

        }

        @Override
        public void run() {
            setName("AcceptThread");
            Log.d(TAG, "BEGIN mAcceptThread" + this);
            BluetoothSocket socket = null;
            // Listen to the server socket if we're not connected
            while (mState != STATE_CONNECTED  && socket == null) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();
                } catch (Exception e) {
                    Log.e(TAG, " accept() failed", e);
                    Log.i("CS", "Attempting to re-cycle the accept thread");
                    return;
                }

                if (socket != null) {
                    synchronized (ClassicHandlerService.this) {
                        switch (mState) {
                            case STATE_LISTEN:
                            case STATE_CONNECTING:
                                // Situation normal. Hand over the connection.
                                Log.i("ClassicHandlerService", "Calling connected");
                                connected(socket, socket.getRemoteDevice());
                                break;
                            case STATE_NONE:
                            case STATE_CONNECTED:
                                // Either not ready or already connected. Terminate new socket.
                                try {
                                    Log.i("ClassicHandlerService", " CS BTTAG  Already have a connection (or not ready), aborting ...");
                                    socket.close();
                                } catch (IOException e) {
                                    Log.e(TAG, " CS BTTAG  Could not close unwanted socket", e);
                                }
                                break;
                        }
                    }
                }else {
                    Log.i("CS BTTAG ", "No socket, connection was not accepted");
                }
            }

        }

        public void cancel() {
            // The server socket is missing if listen() failed
            if (mmServerSocket == null) {
                return;
            }
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                Log.e("ClassicHandlerService", "Socket close() of server failed", e);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device. It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            Log.i("CS BTTAG ", "Starting connected thread");

            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("ClassicHandlerService", " CS BTTAG temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        @Override
        public void run() {
            Log.i("ClassicHandlerService", " CS BTTAG  BEGIN mConnectedThread");
            byte[] buffer = new byte[1024];
            int bytes;
            mCommandStateMachine.setState(CommandSM.SMState.CONNECTED);

            while (mCommandStateMachine.getState() == CommandSM.SMState.CONNECTED) {
                try {
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer);
                    if (bytes > 0) {
                        byte[] inNmeaPacket = new byte[bytes];
                        System.arraycopy(buffer, 0, inNmeaPacket, 0, bytes);
                        // Pass the obtained bytes to the message handler
                        Message msg = Message.obtain();
                        msg.what = Constants.MESSAGE_READ;
                        msg.arg1 = bytes;
                        msg.arg2 = -1;
                        msg.obj = inNmeaPacket;
                        handleMessage(msg);
                    }
                } catch (IOException e) {
                    Timber.w(e);
                    Log.i("ClassicHandlerService", "disconnected");
                    connectionLost();
                    break;
                }
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        public void writeToOutstream(byte[] buffer) {

            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                Log.e("ClassicHandlerService", "Exception during write", e);
            }
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e("ClassicHandlerService", "close() of connect socket failed", e);
            }
        }
    }

    static class IncomingHandler extends Handler {
        private final WeakReference<ClassicHandlerService> mService;
        IncomingHandler(ClassicHandlerService service) {
            mService = new WeakReference<ClassicHandlerService>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            ClassicHandlerService service = mService.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }

    private void setupComms() {

        Log.i("ClassicHandlerService", "CS BTTAG Bluetooth Server Started");

        // Initialize the input and output buffers
        mOutStringBuffer = new StringBuffer("");
        mInStringBuffer = new StringBuffer("");

        mState = STATE_NONE;

        // Get local Bluetooth adapter
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mCommandStateMachine == null)
            mCommandStateMachine = new CommandSM(this);
        if (mMessageQueue == null)
            resetMessageQueue();

        if (mAdapter == null) {
            // Bluetooth is not supported, no server socket can be opened
            stop();
            stopSelf();
            return;
        }
        resetMessageQueue();
        start();
    }

    private boolean sendBluetoothMessage(String message) {
        // Check that there's actually something to send
        if (message.length() > 0) {
            if (message.startsWith("RDARC,")) {
                mCommandStateMachine.setState(CommandSM.SMState.WAITING_FOR_ATTRIBUTE_READ);
            } else if (message.startsWith("RDAMC,")) {
                mCommandStateMachine.setState(CommandSM.SMState.WAITING_FOR_ATTRIBUTE_MULTIREAD);
            } else if (message.equals("RDFGC,FORMAT3")) {
                mCommandStateMachine.setState(CommandSM.SMState.WAITING_FOR_FIELD_GROUP_SET_ACK);
            }

            // XOR checksum over the message characters
            byte chk = 0;

            for (char ch : message.toCharArray()) {
                chk = (byte) (chk ^ ch);
            }

            message = "$" + message;

            String send = message + String.format(Locale.US, "*%02x", chk) + "\r\n";
            Log.i("ClassicHandlerService", " CS BTTAG message: " + send);
            byte[] sendBuffer = send.getBytes();
            this.writeToThread(sendBuffer);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);


        } else {
            Log.d("ClassicHandlerService", "sendBluetoothMessage: MJC msg len 0 sent");
        }
        return true;
    }

    private void writeToThread(byte[] out) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (mState != STATE_CONNECTED)
                return;
            r = mConnectedThread;
        }
        // Perform the write unsynchronized
        r.writeToOutstream(out);
    }

    public class BluetoothCommunicatorBinder extends Binder {
        public ClassicHandlerService getService() {
            return ClassicHandlerService.this;
        }
    }

}
