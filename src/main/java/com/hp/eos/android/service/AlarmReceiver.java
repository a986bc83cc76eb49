/*
 * Handles three broadcasts: a local-notification alarm, a click on such a notification, and boot
 * completion. For an alarm it posts a system notification and then deletes the stored notice by
 * its "id" extra. That notification's click intent is addressed back to this receiver with the
 * "body" extra. For a click it either launches the app with that body, or brings the running task
 * forward and dispatches a PushNotificationEvent to the global sandbox. On boot it calls
 * LUA_LocalNotificationService.noticeNew.
 */
package com.hp.eos.android.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.PushNotificationEvent;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.Serializable;

@TargetApi(11)
@SuppressLint("NewApi")
public class AlarmReceiver extends BroadcastReceiver {

	private static String TAG = AlarmReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// The notice is deleted only after showNotify has built and posted the notification from
		// this intent's extras.
		if(intent != null && "com.eos.LocalNotificationService".equals(intent.getAction())){
			showNotify(context,intent);
			LUA_LocalNotificationService.deleteNotice(context,intent.getStringExtra("id"));
		}
		
	    if(intent != null && "com.eos.click.LocalNotificationService".equals(intent.getAction())){
	    	// With no root activity the runtime is not up. The body is handed to the launch intent
	    	// instead, and FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an
	    	// activity.
	    	if(RuntimeContext.getRootActivity() == null){
	    		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	    		launchIntent.putExtra("body", intent.getSerializableExtra("body"));
	    		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		context.startActivity(launchIntent);
	    	}else{
	    		// moveTaskToFront runs only when the root activity is the root of its task. The
	    		// event is dispatched either way.
	    		if(RuntimeContext.getRootActivity().isTaskRoot()){
	    			ActivityManager activityManager = (ActivityManager) RuntimeContext.getRootActivity().getApplicationContext().getSystemService(android.content.Context.ACTIVITY_SERVICE);
	    			activityManager.moveTaskToFront(RuntimeContext.getRootActivity().getTaskId(), 0);
	    		}
	    		// The body is stored under "notification_data" before the event is dispatched, so
	    		// handlers reading that key see it. Both steps run on a new background thread, not
	    		// on the receiver's thread.
	    		new Thread() {
	    			public void run() {
	    				Serializable body = intent.getSerializableExtra("body");
	    				PushNotificationEvent be = new PushNotificationEvent(String.valueOf(body));
	    				GlobalSandbox.sandbox().put("notification_data", body);
	    				GlobalSandbox.sandbox().dispatchEvent(be);
	    			}
	    		}.start();
	    	}
	    }
	    
	    if(intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
			LUA_LocalNotificationService.noticeNew(context);
		}
	}
	
	public static final String DefaultSound = "DefaultSound";
	@SuppressLint("NewApi")
	@TargetApi(11)
	private void showNotify(Context context,Intent notificationIntent){
		
		// a click on the notification is broadcast back to this receiver
		Intent intent = new Intent("com.eos.click.LocalNotificationService");
        intent.setClass(context, AlarmReceiver.class);
        intent.putExtra("body", notificationIntent.getSerializableExtra("body"));
        // A random request code from 0 to 9999 usually makes this PendingIntent distinct from
        // earlier ones. In that case FLAG_CANCEL_CURRENT does not replace the click intent, and
        // its body, of a notification still showing.
        int random = (int) (Math.random() *10000);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, random, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification;
		
		String sound_str = notificationIntent.getStringExtra("sound_str");
		
		Notification.Builder builder = new Notification.Builder(context)
		.setSmallIcon(context.getResources().getIdentifier("icon", "drawable", context.getPackageName()))
		.setTicker(notificationIntent.getStringExtra("title"))
		.setContentIntent(pIntent)
		.setSmallIcon(context.getResources().getIdentifier("icon", "drawable", context.getPackageName())) .setWhen(System.currentTimeMillis())
		.setVibrate(new long[]{0, 50, 100, 150})
		.setContentTitle(notificationIntent.getStringExtra("title"))
		.setContentText(notificationIntent.getStringExtra("action"));

		// Only the exact "sound_str" value "DefaultSound" enables the default sound. Any other
		// value, or a missing extra, sets the sound to Uri.EMPTY after build.
		if(DefaultSound.equals(sound_str)){
			builder.setDefaults(Notification.DEFAULT_SOUND);
			notification = builder.build();
		}else{
			notification = builder.build();
			notification.sound = Uri.EMPTY;
		}
			
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// This assignment replaces any flags the builder set, leaving only auto-cancel, so a click
		// dismisses the notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// A fresh random id from 0 to 99999 means each alarm usually posts a new notification
		// rather than updating an earlier one.
		random = (int) (Math.random() *100000);
		notificationManager.notify(random, notification);
	}
}
