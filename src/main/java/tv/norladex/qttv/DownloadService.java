/*
 * Keeps a foreground service up for the length of a download. start launches it with the title as
 * an intent extra. Each onStartCommand rebuilds the notification and calls startForeground with
 * the same id, so a second start while it runs only retitles the notification already showing.
 * stop ends the service, and START_NOT_STICKY keeps the system from recreating it after the
 * process is killed.
 */
package tv.norladex.qttv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service that keeps the process alive while OfflineDownloader transfers, with an
 * ongoing notification naming the title being downloaded.
 */
public class DownloadService extends Service {

    private static final String CHANNEL_ID = "downloads";
    private static final int NOTIFICATION_ID = 1;
    private static final String EXTRA_TITLE = "title";

    /** Starts the service, or renames its notification, for the download that begins. */
    static void start(Context context, String title) {
        Intent intent = new Intent(context, DownloadService.class).putExtra(EXTRA_TITLE, title);
        try {
            // startForegroundService can throw, for instance when the platform refuses a
            // foreground start from the background; the failure is only logged, never passed to
            // the caller.
            context.startForegroundService(intent);
        } catch (Exception e) {
            Log.w(OfflineDownloader.TAG, "download service not started: " + e);
        }
    }

    /** Ends the service once nothing is downloading. */
    static void stop(Context context) {
        context.stopService(new Intent(context, DownloadService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or a missing or empty title, leads to the fallback text "a video" in the
        // notification title.
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists leaves the existing channel in place, so
        // doing it on every start command is harmless.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads",
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading " + (title != null && !title.isEmpty() ? title : "a video"))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, startForeground takes a service type; data sync is the type
            // declared for a transfer.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
