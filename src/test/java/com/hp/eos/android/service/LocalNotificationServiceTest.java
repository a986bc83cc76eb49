/*
 * Adds a local notification from Lua, then follows it through the stack. It checks the alarm it
 * schedules and the row stored in alarm_t. Firing that alarm shows the notification and deletes
 * the row. Sending its content intent delivers the body to a Lua handler bound to
 * PushNotification. Three more notifications, two sharing a time, are then added and cleared.
 * After the clear, no alarm remains scheduled and the table is empty.
 */
package com.hp.eos.android.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.hp.eos.android.utils.DBHelper;
import com.hp.marykay.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A local notification added by a script fires, shows and reaches the script on a tap; clear. */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class LocalNotificationServiceTest {

	private static int rows() {
		// Counts the rows of alarm_t directly in the helper's database, so the stored alarms can
		// be checked apart from the alarm manager.
		Cursor c = DBHelper.getDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("select count(*) from alarm_t", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void addedNotificationFiresShowsAndIsTapped() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Program p = Program.start().open("s_svc");
		// The datetime is in seconds, 600 seconds ahead. The alarm's trigger time is that value
		// times 1000, in milliseconds.
		long at = System.currentTimeMillis() / 1000 + 600;
		p.lua("local n = registryGetService('localnotification')\n"
				+ "sandbox.globalSandbox.eventDispatcher:bind('PushNotification', function(e) tapped = e.body end)\n"
				+ "n:add({title = 'Meeting', action = 'Room 5', body = 'agenda', datetime = " + at + ", sound = n.defaultSound})");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(at * 1000, alarm.getTriggerAtMs());
		assertEquals(1, rows());

		alarms.fireAlarm(alarm);
		Program.idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only one notification has fired, so it is the first one listed.
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Meeting", shadowOf(shown).getContentTitle());
		assertEquals("Room 5", shadowOf(shown).getContentText());
		assertEquals("the fired row is deleted", 0, rows());

		// Sending the content intent stands for a tap. The body "agenda" reaches the bound
		// PushNotification handler.
		shown.contentIntent.send();
		Program.idle();
		assertEquals("agenda", p.await("tapped"));

		// Two of the three alarms share a time, and all of them must still be removed by clear.
		p.lua("local n = registryGetService('localnotification')\n"
				+ "n:add({title = 'One', action = 'a', body = '1', datetime = " + at + "})\n"
				+ "n:add({title = 'Two', action = 'b', body = '2', datetime = " + (at + 60) + "})\n"
				+ "n:add({title = 'Three', action = 'c', body = '3', datetime = " + at + "})\n"
				+ "n:clear()");
		assertTrue("clear cancels every stored alarm", alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, rows());
	}
}
