/*
 * Posts a single download-progress notification, using a channel-based builder on Android O and
 * later and the support-library builder before that. showProgressNotification creates the channel
 * on first use, builds the notification, and always notifies with id 2, so each call replaces the
 * previous notification instead of adding one. Passing an intent makes the notification tappable
 * and auto-cancelling.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class UpdateNotifier extends ContextWrapper {
    public NotificationManager notificationManager;

    public UpdateNotifier(Context base) {
        super(base);
    }

    public NotificationCompat.Builder buildCompatNotification(String title, String message, int progress, Intent intent) {
        // Progress is out of 100, so callers pass a percentage; for example, 40 draws the bar 40%
        // full. Auto-cancel is on only when there is an intent to open.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(getApplicationInfo().icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon))
                .setProgress(100, progress, false)
                .setAutoCancel(intent != null);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
        // replaces its extras with those of the latest intent.
        if (intent != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return builder;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void createChannel() {
        // This id must match the one used in buildNotification and looked up in
        // showProgressNotification; low importance keeps progress updates silent.
        NotificationChannel channel = new NotificationChannel("channel_ls_update", "ls_update", NotificationManager.IMPORTANCE_LOW);
        getNotificationManager().createNotificationChannel(channel);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder buildNotification(String title, String message, int progress, Intent intent) {
        Notification.Builder builder = new Notification.Builder(this, "channel_ls_update")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(getApplicationInfo().icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon))
                .setProgress(100, progress, false)
                .setNumber(1)
                .setAutoCancel(intent != null);
        if (intent != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return builder;
    }

    public final NotificationManager getNotificationManager() {
        // Looked up lazily and cached for reuse across calls.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public void showProgressNotification(String title, String message, int progress, Intent intent) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = getNotificationManager().getNotificationChannel("channel_ls_update");
            // The channel must exist before notifying, because on O and later a notification
            // posted to a missing channel is not shown.
            if (channel == null) {
                createChannel();
            }
            Notification.Builder builder = buildNotification(title, message, progress, intent);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = buildCompatNotification(title, message, progress, intent);
            notification = builder.build();
        }

        getNotificationManager().notify(2, notification);
    }

}
