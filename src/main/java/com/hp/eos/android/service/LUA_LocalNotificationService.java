/*
 * Schedules local notifications through AlarmManager and keeps each one as a row in the alarm_t
 * table so it can be cancelled or re-armed later. add stores a row and arms a broadcast to
 * AlarmReceiver at the row's time; clear cancels every stored alarm and empties the table;
 * noticeNew re-arms rows not yet due and drops past ones; deleteNotice removes one row by id. Each
 * scheduling path builds the intent with the same action, target and request code rule, so their
 * PendingIntents match one another.
 */
package com.hp.eos.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.utils.DBHelper;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class LUA_LocalNotificationService implements IService,LuaTableCompatible {
	
	private static String TAG = "LocalNotificationService";

	private static String calanderURL = "";
	private static String calanderEventURL = "";
	private static String calanderRemiderURL = "";
	static {
		// Picks the calendar content URIs by API level; level 8 and above use the
		// com.android.calendar authority.
		if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
			calanderURL = "content://com.android.calendar/calendars";
			calanderEventURL = "content://com.android.calendar/events";
			calanderRemiderURL = "content://com.android.calendar/reminders";

		} else {
			calanderURL = "content://calendar/calendars";
			calanderEventURL = "content://calendar/events";
			calanderRemiderURL = "content://calendar/reminders";
		}
	}

	public LUA_LocalNotificationService() {
		
	}
	
	@Override
	public LuaTable toLuaTable() {
		LuaTable data = new LuaTable();
		data.map.put("defaultSound","DefaultSound");
		return data;
	}

	@Override
	public boolean singleton() {
		return true;
	}
	
	/**
	 * Cancels every stored alarm, then deletes all rows; cancelling works because AlarmManager
	 * matches PendingIntents by request code, action and target component, not by extras, so
	 * rebuilding them from the rows is enough.
	 */
	public void clear(){
		Log.i("localNotification","clear all notification----------------");
		DBHelper dbUtil = DBHelper.getDbHelper(RuntimeContext.getRootActivity());
		String colStr = "id_f,title_f,action_f,body_f,time_f,sound_f";
		String[] colNames = colStr.split(",");
		Cursor cursor = dbUtil.getReadableDatabase().query("alarm_t", colNames, null, null, null, null, "time_f");
		if(cursor.moveToFirst()){
			do{
				Intent intent = new Intent(RuntimeContext.getRootActivity(),AlarmReceiver.class);
				intent.putExtra("id",cursor.getString(0));
				intent.putExtra("title", cursor.getString(1));
				intent.putExtra("action",cursor.getString(2));
				intent.putExtra("body",cursor.getString(3));
				intent.putExtra("sound_str",cursor.getString(4));
				intent.setAction("com.eos.LocalNotificationService");
				// Request code is the hash of title plus action, as in add: title a and action b
				// give "ab".hashCode() = 97*31+98 = 3105, so equal title and action map to the
				// same PendingIntent.
				int taskid = (cursor.getString(1)+cursor.getString(2)).hashCode();
				PendingIntent pendingIntent = PendingIntent.getBroadcast(RuntimeContext.getRootActivity(), taskid, intent, 0); 

				AlarmManager am=(AlarmManager)RuntimeContext.getRootActivity().getSystemService(Context.ALARM_SERVICE);
		        // time_f holds seconds, so multiplying by 1000 gives the epoch milliseconds that
		        // AlarmManager and the log format expect; 1700000000 becomes 1700000000000.
		        long milliSec = cursor.getLong(4)*1000;
		        am.cancel(pendingIntent);
				Log.d(TAG,"cancle notification:"+(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(milliSec)+"-------"+taskid);
			}while(cursor.moveToNext());
		}
		cursor.close();
		// Rows are deleted only after every alarm has been cancelled and the cursor closed.
		dbUtil.getWritableDatabase().delete("alarm_t", null, null);
	}
	
	/**
	 * Inserts one alarm_t row, storing a missing title, action, body, datetime or sound as an
	 * empty string, and returns SQLite's new row id, or -1 if the insert fails.
	 */
	public long saveData(Context context,Map data){
		DBHelper dbUtil = DBHelper.getDbHelper(context.getApplicationContext());
		ContentValues cv = new ContentValues();
		cv.put("title_f", data.get("title")==null?"":data.get("title").toString());
		cv.put("action_f", data.get("action")==null?"":data.get("action").toString());
		cv.put("body_f",data.get("body")==null?"":data.get("body").toString());
		cv.put("time_f",data.get("datetime")==null?"":data.get("datetime").toString());
		cv.put("sound_f", data.get("sound")==null?"":data.get("sound").toString());
		return dbUtil.getWritableDatabase().insert("alarm_t", null,cv);
	}
	
	/**
	 * Removes the row whose id_f equals the given id, the same id that add puts into the intent
	 * extras.
	 */
	public static void deleteNotice(Context context,String id){
		DBHelper dbUtil = DBHelper.getDbHelper(context.getApplicationContext());
		dbUtil.getWritableDatabase().delete("alarm_t", "id_f=?", new String[]{id});
		Log.i("localNotification","delet notification "+id);
	}
	
	/**
	 * Re-arms every row whose time is now or later, in time order, then deletes rows already past;
	 * now is taken in seconds to match time_f.
	 */
	public static void noticeNew(Context context) {
		Context appContext = context.getApplicationContext();
				DBHelper dbUtil = DBHelper.getDbHelper(appContext);
				Long now = System.currentTimeMillis()/1000;
				Cursor cursor = dbUtil.getReadableDatabase().query("alarm_t", "id_f,title_f,action_f,body_f,time_f,sound_f".split(","), "time_f >=?", new String[]{now+""}, null, null, "time_f");
				if(cursor.moveToFirst()){
					do{
						Intent intent = new Intent(appContext,AlarmReceiver.class);
						intent.putExtra("id",cursor.getString(0));
						intent.putExtra("title", cursor.getString(1));
						intent.putExtra("action",cursor.getString(2));
						intent.putExtra("body",cursor.getString(3));
						intent.putExtra("sound_str",cursor.getString(5));
						intent.setAction("com.eos.LocalNotificationService");
						int taskid = (cursor.getString(1)+cursor.getString(2)).hashCode();
						PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext,taskid, intent, 0); 
						AlarmManager am=(AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
				        long milliSec = cursor.getLong(4)*1000;
						// From API 23 setExactAndAllowWhileIdle lets the alarm fire on time even
						// in Doze; older levels fall back to set.
						if (Build.VERSION.SDK_INT >= 23) {
		        			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, milliSec, pendingIntent);
		        		}else{
		        			am.set(AlarmManager.RTC_WAKEUP, milliSec, pendingIntent);
		        		}
					}while(cursor.moveToNext());
				}
				cursor.close();
				dbUtil.getWritableDatabase().delete("alarm_t", "time_f<?", new String[]{now+""});
	}

	public static void noticeNew1(Context context) {
	}

	/**
	 * Expects a HashMap with a numeric datetime in seconds; the row is saved first so its
	 * generated id can travel in the intent.
	 */
	public void add(Object data) {
		HashMap<String,Object> param  = (HashMap<String,Object>)data;
		long id = saveData(RuntimeContext.getRootActivity(),param);
		ContentValues metaValue = new ContentValues();
		metaValue.put("title_f", param.get("title")==null?"":param.get("title").toString());
		metaValue.put("action_f", param.get("action")==null?"":param.get("action").toString());
		metaValue.put("body_f",param.get("body")==null?"":param.get("body").toString());
		metaValue.put("time_f",param.get("datetime")==null?"":""+ param.get("datetime"));
		metaValue.put("sound_f", param.get("sound")==null?"":param.get("sound").toString());
		
		
		Intent intent = new Intent(RuntimeContext.getRootActivity(),AlarmReceiver.class);
		intent.putExtra("id", String.valueOf(id));
		intent.putExtra("title", metaValue.getAsString("title_f"));
		intent.putExtra("action", metaValue.getAsString("action_f"));
		intent.putExtra("sound_str",metaValue.getAsString("sound_f"));
		intent.putExtra("body",(Serializable)param.get("body"));
		intent.setAction("com.eos.LocalNotificationService");
		int taskid = (metaValue.getAsString("title_f")+metaValue.getAsString("action_f")).hashCode();
		PendingIntent pendingIntent = PendingIntent.getBroadcast(RuntimeContext.getRootActivity(), taskid, intent, 0); 
		AlarmManager am=(AlarmManager)RuntimeContext.getRootActivity().getSystemService(Context.ALARM_SERVICE);
		// BigDecimal accepts forms such as 1700000000 or 1.7E9, and longValue drops any fraction,
		// so 1700000000.9 seconds becomes 1700000000000 ms.
		BigDecimal big  = new BigDecimal(metaValue.get("time_f").toString());
        long milliSec = big.longValue()*1000;
        if (Build.VERSION.SDK_INT >= 23) {
        	am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, milliSec, pendingIntent);
        }else{
            am.set(AlarmManager.RTC_WAKEUP, milliSec, pendingIntent);
        }
		Log.d(TAG,"new notification:"+(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(milliSec)+"-------"+taskid);

	}
}
