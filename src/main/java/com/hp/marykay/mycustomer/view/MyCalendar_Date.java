package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.view.View;

import java.util.Calendar;
import java.util.HashMap;

/**
 * A date picker: the month and day wheels of MyCalendar_All under its year label. The hour and
 * minute wheels are hidden.
 */
public class MyCalendar_Date extends MyCalendar_All {

	public MyCalendar_Date(Context context) {
		super(context);
		hours.setVisibility(View.GONE);
		minute.setVisibility(View.GONE);
	}

	/**
	 * The date map holds "year", "month" (1-12) and "day" as numbers or numeric text; a missing key
	 * keeps today's value, and a null map shows today.
	 */
	public void setData(HashMap date, Object success) {
		Calendar calendar = Calendar.getInstance();
		if (date != null) {
			if (date.get("year") != null)
				calendar.set(Calendar.YEAR, (int) Double.parseDouble(date.get("year").toString()));
			if (date.get("month") != null)
				calendar.set(Calendar.MONTH, (int) Double.parseDouble(date.get("month").toString()) - 1);
			if (date.get("day") != null)
				calendar.set(Calendar.DAY_OF_MONTH, (int) Double.parseDouble(date.get("day").toString()));
		}
		setData(sdf.format(calendar.getTime()), success);
	}

	/**
	 * The date part of MyCalendar_All's text, e.g. "2024年05月3日".
	 */
	@Override
	public String getDate() {
		return data_year + "年" + items_month[month.select_number % items_month.length] + items_day[day.select_number % items_day.length];
	}
}
