package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.view.View;

/**
 * A time picker: the hour and minute wheels of MyCalendar_All. The year label and the month and
 * day wheels are hidden. setData takes the same "yyyy-MM-dd HH:mm" text as MyCalendar_All.
 */
public class MyCalendar_Time extends MyCalendar_All {

	public MyCalendar_Time(Context context) {
		super(context);
		year.setVisibility(View.GONE);
		month.setVisibility(View.GONE);
		day.setVisibility(View.GONE);
	}

	/**
	 * The time part of MyCalendar_All's text, e.g. "09:07".
	 */
	@Override
	public String getDate() {
		return items_hours[hours.select_number % items_hours.length] + ":" + items_minute[minute.select_number % items_minute.length];
	}
}
