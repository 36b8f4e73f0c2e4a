package com.garnoren.pcmmanager.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.garnoren.pcmmanager.R;

/**
 * Posts the app's status bar notifications: Bluetooth off (id 41, cancelled by
 * BluetoothStateReceiver when Bluetooth comes back), no Bluetooth adapter, and the ongoing
 * notification of the foreground Bluetooth listener service.
 */
public class Notifier {

    private static final String CHANNEL_ID = "bluetooth";
    private static final int BLUETOOTH_ERROR_ID = 41;
    private static final int BLUETOOTH_MISSING_ID = 42;

    private Context mContext;
    private NotificationManager mNotificationManager;

    public Notifier(Context context) {
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notifyBluetoothError() {
        mNotificationManager.notify(BLUETOOTH_ERROR_ID, buildNotification(mContext,
                R.string.notify_bluetooth_off_title, R.string.notify_bluetooth_off_text, false));
    }

    public void notifyBluetoothMissing() {
        mNotificationManager.notify(BLUETOOTH_MISSING_ID, buildNotification(mContext,
                R.string.notify_bluetooth_missing_title, R.string.notify_bluetooth_missing_text, false));
    }

    public void cancelNotification(int id) {
        mNotificationManager.cancel(id);
    }

    /**
     * The notification ClassicHandlerService shows while it runs in the foreground.
     */
    public static Notification staticAppRunningNotification(Context context) {
        return buildNotification(context, R.string.notify_app_running_title, R.string.notify_app_running_text, true);
    }

    private static Notification buildNotification(Context context, int titleId, int textId, boolean ongoing) {
        // From Android O every notification needs a channel; creating an existing one does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notify_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(context.getString(titleId))
                .setContentText(context.getString(textId))
                .setOngoing(ongoing)
                .build();
    }
}
