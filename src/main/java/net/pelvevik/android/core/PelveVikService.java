/*
 * Started by Core.start only when a notification text is configured. Each start command either
 * puts the service in the foreground with a notification built from the running instance's
 * configuration or stops it when there is no instance. START_STICKY asks the system to recreate
 * the service after the process is killed, and that recreated service then goes through the same
 * instance check.
 */
package net.pelvevik.android.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * The foreground service that keeps the SDK measuring, with the notification from the Configuration.
 */
public final class PelveVikService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "pelvevik";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PelveVik pelveVik = PelveVik.getInstance();
        if (pelveVik == null) {
            // The SDK was stopped: a restart by the system does not bring it back
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, buildNotification(pelveVik.getCore().getConfiguration()));
        return START_STICKY;
    }

    private Notification buildNotification(Configuration configuration) {
        String text = configuration.getServiceNotificationText();
        // Channels exist only from API 26; creating one again with the same id keeps a single
        // channel, whose name is the notification text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, text, NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing, so the user cannot swipe the notification away while the service runs.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(text)
                .setSmallIcon(configuration.getServiceNotificationIcon())
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }
}
