package com.garnoren.pcmmanager.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Set;

/**
 * Helper class to send progress update intents
 */
public class ProgressNotifier {
    /**
     * Action to broadcast when the bluetooth status has been updated
     */
    public static final String INTENT_BLUETOOTH = "bt_update";

    /**
     * Intent extra containing an integer one of the INTENT_BLUETOOTH_STATUS_* values
     */
    public static final String INTENT_BLUETOOTH_EXTRA_STATUS = "status";
    /**
     * Integer extra: startNum for RECEIVED, count for PROCESSED and NULL.
     */
    public static final String INTENT_BLUETOOTH_EXTRA_COUNT = "count";

    /**
     * Intent extra containing an ArrayList&lt;String&gt; containing a list of
     * surveyIds that have been completely processed.
     *
     * (Present only with INTENT_BLUETOOTH_STATUS_COMPLETED)
     */
    public static final String INTENT_BLUETOOTH_EXTRA_SURVEYS = "surveys";

    /**
     * Constant defining a status.
     *
     * Sent when the bluetooth connection is established.
     */
    public static final int INTENT_BLUETOOTH_STATUS_CONNECTED = 1;

    /**
     * Constant defining a status.
     *
     * Sent when the bluetooth connection is closed.
     */
    public static final int INTENT_BLUETOOTH_STATUS_DISCONNECTED = 2;

    /**
     * Constant defining a status.
     *
     * Sent when bluetooth data has been received.
     */
    public static final int INTENT_BLUETOOTH_STATUS_RECEIVED = 3;

    /**
     * Constant defining a status.
     *
     * Sent when bluetooth data has been processed.
     */
    public static final int INTENT_BLUETOOTH_STATUS_PROCESSED = 4;

    /**
     * Constant defining a status.
     *
     * Sent when processing of the surveys is completed.
     */
    public static final int INTENT_BLUETOOTH_STATUS_COMPLETED = 5;

    /**
     * Sent by notifyNull together with a count extra.
     */
    public static final int INTENT_BLUETOOTH_STATUS_NULL = 6;

    boolean isValid = false;

    private Context mContext;

    /**
     * Every notification carries action INTENT_BLUETOOTH and a status extra.
     */
    public static ProgressNotifier create(Context context) {
        return new ProgressNotifier(context);
    }

    private ProgressNotifier(Context context) {
        this.mContext = context;
    }

    public void notifyConnected() {
        Log.i("CS","Notifying of bluetooth connection");
        Intent intent = new Intent(INTENT_BLUETOOTH);
        intent.putExtra(INTENT_BLUETOOTH_EXTRA_STATUS, INTENT_BLUETOOTH_STATUS_CONNECTED);
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void notifyDisconnected() {
        Log.i("CS","Notifying of bluetooth disconnection");
        Intent intent = new Intent(INTENT_BLUETOOTH);
        intent.putExtra(INTENT_BLUETOOTH_EXTRA_STATUS, INTENT_BLUETOOTH_STATUS_DISCONNECTED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * startNum travels in the same count extra that notifyProcessed uses.
     */
    public void notifyReceived(int startNum) {
        Log.i("CS","Notifying of bluetooth data received");
        Intent intent = new Intent(INTENT_BLUETOOTH);
        intent.putExtra(INTENT_BLUETOOTH_EXTRA_STATUS, INTENT_BLUETOOTH_STATUS_RECEIVED);
        intent.putExtra(INTENT_BLUETOOTH_EXTRA_COUNT, startNum);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void notifyProcessed(int count) {
        Log.i("CS","Notifying of bluetooth data processed");
        Intent intent = new Intent(INTENT_BLUETOOTH);
        intent.putExtra(INTENT_BLUETOOTH_EXTRA_STATUS, INTENT_BLUETOOTH_STATUS_PROCESSED);
        intent.putExtra(INTENT_BLUETOOTH_EXTRA_COUNT, count);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void notifyNull(int count) {
        Log.i("CS","Notify no data");
        Intent intent = new Intent(INTENT_BLUETOOTH);
        intent.putExtra(INTENT_BLUETOOTH_EXTRA_STATUS, INTENT_BLUETOOTH_STATUS_NULL);
        intent.putExtra(INTENT_BLUETOOTH_EXTRA_COUNT, count);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    /**
     * The set is copied into an ArrayList because that is the type putStringArrayListExtra takes.
     * The order follows the set's iteration.
     */
    public void notifyCompleted(Set<String> surveyIds) {
        Log.i("CS","Notifying of bluetooth surveys processing completed");
        Intent intent = new Intent(INTENT_BLUETOOTH);
        intent.putExtra(INTENT_BLUETOOTH_EXTRA_STATUS, INTENT_BLUETOOTH_STATUS_COMPLETED);
        intent.putStringArrayListExtra(INTENT_BLUETOOTH_EXTRA_SURVEYS, new ArrayList<>(surveyIds));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
