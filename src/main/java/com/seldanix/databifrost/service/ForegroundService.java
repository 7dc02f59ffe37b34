/*
 * Abstract Android Service that keeps the process in the foreground with a silent high-importance
 * notification. It holds a screen-dim wake lock and a high-performance Wi-Fi lock from onCreate
 * until onDestroy. Clients that bind receive a LocalBinder that hands back this instance directly.
 * An intent with STOP_ACTION stops the service; otherwise START_STICKY asks the system to restart
 * it after it is killed.
 */
package com.seldanix.databifrost.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.seldanix.databifrost.R;
import com.seldanix.databifrost.activity.MainActivity;

import java.util.Objects;

public abstract class ForegroundService extends Service {
    private final String TAG = ForegroundService.class.getSimpleName();
    private static final String STOP_ACTION = "STOP_ACTION";
    private static final String CHANNEL_ID = "com.seldanix.databifrost.service.ForegroundService";
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    public class LocalBinder extends Binder {
        public ForegroundService getService() {
            return ForegroundService.this;
        }
    }
    private final IBinder binder = new LocalBinder();

    /**
     * Stored by setNotification but read only by createNotification, which runs only in onCreate;
     * values set after creation do not change the shown notification.
     */
    private int notificationID = 0;
    private String notificationTitle = "", notificationContent = "";

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.foreground_service_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        // Clearing the sound keeps the channel silent even though its importance is high.
        channel.setSound(null, null);
        channel.setDescription(getString(R.string.foreground_service_notification_channel_description));
        manager.createNotificationChannel(channel);
        startForeground(notificationID, createNotification());
        // set wake lock
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Both locks are acquired without a timeout and are held until onDestroy releases them;
        // onDestroy assumes onCreate ran and set both fields.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getPackageName() + ":" + TAG);
        wakeLock.acquire();
        // set wifi lock
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getPackageName() + ":" + TAG);
        wifiLock.acquire();
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf is requested but START_STICKY is still returned, and the action is logged in
        // either case.
        if (intent != null && Objects.equals(intent.getAction(), STOP_ACTION)) stopSelf();
        Log.d(TAG, "onStartCommand, Action=" + (intent != null ? intent.getAction() : "null"));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        wifiLock.release();
        wakeLock.release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setNotification(int id, String title, String content) {
        notificationID = id;
        notificationTitle = title;
        notificationContent = content;
    }

    private Notification createNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        //注意这个而标记
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and
        // FLAG_IMMUTABLE prevents others from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(new NotificationCompat.BigTextStyle())
                .build();
    }

}
