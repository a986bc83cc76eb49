package com.hp.eos.android.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Notification shown when an update package has been downloaded; tapping it opens the system
 * installer for the package. Like DownloadNotification, the icon and app_name are resolved by
 * name, and the app_name id is the notification id, so it replaces the download progress entry.
 */
public class InstallApkNotification {

    private NotificationManager notificationManager;
    private Context context;

    public InstallApkNotification(Context ctx) {
        context = ctx;
        notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notifyInstall(String apkPath) {
        File apk = new File(apkPath);
        int id = context.getResources().getIdentifier("app_name", "string", context.getPackageName());

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, id, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(context.getResources().getIdentifier("icon", "drawable", context.getPackageName()))
                .setContentTitle(context.getString(id))
                .setContentText(apk.getName())
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .getNotification();
        notificationManager.notify(id, notification);
    }
}
