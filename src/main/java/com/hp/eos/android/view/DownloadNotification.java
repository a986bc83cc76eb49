/*
 * Shows an ongoing status-bar notification with a 0–100 progress bar that opens the given activity
 * when tapped, and removes it again. Layout, view id and drawable are looked up by name in the
 * app's own package. The resource id of the string app_name is both the notification id and the
 * PendingIntent request code, so repeated notifyDownload calls replace one notification, and
 * cancal removes that same one.
 */
package com.hp.eos.android.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class DownloadNotification {

    private Class<? extends Activity> display;
    private NotificationManager notificationManager;
    private Notification notification;
    private Context context;

    public DownloadNotification(Context ctx, Class<? extends Activity> cls) {
        context = ctx;
        display = cls;
        notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // getIdentifier returns 0 if the package has no drawable named icon.
        notification = new Notification(ctx.getResources().getIdentifier("icon", "drawable", context.getPackageName()), "", System.currentTimeMillis());
    }

    public void notifyDownload(int progress) {
        notification.contentView = new RemoteViews(this.context.getPackageName(), context.getResources().getIdentifier("eos_notification_download_view", "layout", context.getPackageName()));
        notification.contentView.setProgressBar(context.getResources().getIdentifier("notification_download_view_progressbar", "id", context.getPackageName()), 100, progress, false);
        Intent notificationIntent = new Intent(this.context, this.display);
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, context.getResources().getIdentifier("app_name", "string", context.getPackageName()),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;
        //下载期间常驻通知栏
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(context.getResources().getIdentifier("app_name", "string", context.getPackageName()), notification);
    }

    public void cancal() {
        notificationManager.cancel(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
    }
}
