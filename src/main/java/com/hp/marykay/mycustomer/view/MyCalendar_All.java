/*
 * Builds a scrollable date-time picker with four looping wheels (month, day, hour, minute) beneath
 * a year label. Each wheel is a list whose adapter repeats its labels without end, and each starts
 * about 300 cycles in. When a wheel comes to rest, its scroll listener reads the wheel's position
 * back into the data_* fields. Moving the month wheel past a cycle boundary shifts the year, and a
 * month change rebuilds the day wheel for that month's length. After each update the current text
 * from getDate is passed to the stored Lua callback, if one is set.
 */
package com.hp.marykay.mycustomer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Compound view; the three constructors inflate the same layout, add it as the only child and then
 * call initView, which must run after addView so that findViewById can reach the inflated wheels.
 */
public  class MyCalendar_All  extends LinearLayout {

	/**月*/
	MyListView month;
	/**日*/
	MyListView day;
	/**时*/
	MyListView hours;
	/**分*/
	MyListView minute;

	/**
	 * Shows the year, which no wheel of its own holds; it is derived from the month wheel's cycle
	 * count.
	 */
	TextView year;

	/**月*/
	String[] items_month;

	/**日*/
	String[] items_day;

	/**时*/
	String[] items_hours;

	/**分*/
	String[] items_minute;


	/**
	 * Zero-based month as Calendar.MONTH returns it, so 0 is January.
	 */
	int data_month;

	/**
	 * One-based day of month; it is kept within the current month's length when the month changes.
	 */
	int data_day;

	int data_year;

	int data_hours;

	int data_minute;

	int oldday;

	int oldyear;
	
	/**
	 * Callback fired with getDate's text after setup and after each wheel stops; it is invoked
	 * only when it is a LuaFunction.
	 */
	Object success;

	/**
	 * Row height shared by every wheel row: 60dp converted to pixels in initView.
	 */
	AbsListView.LayoutParams alp ;
	//无论有多少条数据，模拟出300无限滚动
	public static int model = 300;
	
	
	/**
	 * Months with 31 days (1-based); months_little lists the 30-day months, and February falls
	 * through to the leap-year test in initDate.
	 */
	String[] months_big = {"1","3","5","7","8","10","12"};
	String[] months_little = {"4","6","9","11"};
	
	final List<String> list_big = Arrays.asList(months_big);
	final List<String> list_little = Arrays.asList(months_little);
	
	View child_content;

	
	public MyCalendar_All(Context context) {
		super(context);
		child_content = LayoutInflater.from(getContext()).inflate(
				R.layout.can_lists_all, null);
		addView(child_content);
		initView();
	}
	
	public MyCalendar_All(Context context, AttributeSet attrs) {
		super(context, attrs);
		child_content = LayoutInflater.from(getContext()).inflate(
				R.layout.can_lists_all, null);
		addView(child_content);
		initView();
	}
	
	
	@SuppressLint("NewApi")
	public MyCalendar_All(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		child_content = LayoutInflater.from(getContext()).inflate(
				R.layout.can_lists_all, null);
		addView(child_content);
		initView();
	}
	
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	
	/**
	 * Binds the four wheels and the year label, attaches the snapping listener to each wheel, then
	 * seeds the fields from the current time before building the wheels.
	 */
	public void initView(){
		month = (MyListView)findViewById(R.id.month);
		day = (MyListView)findViewById(R.id.day);
		hours = (MyListView)findViewById(R.id.hours);
		minute = (MyListView)findViewById(R.id.second);
		year = (TextView)findViewById(R.id.year_text);
		addScrollListener(month);
		addScrollListener(day);
		addScrollListener(hours);
		addScrollListener(minute);
		alp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, dip2px(getContext(),60));
		String dateSet = "";
		Calendar calendar = Calendar.getInstance();
		if(dateSet.length() != 16){
			data_year = calendar.get(Calendar.YEAR);
			data_month = calendar.get(Calendar.MONTH);
			data_day = calendar.get(Calendar.DAY_OF_MONTH);
			data_hours = calendar.get(Calendar.HOUR_OF_DAY);
			data_minute= calendar.get(Calendar.MINUTE);
		}else{
			data_year = calendar.get(Calendar.YEAR);
			data_month = Integer.parseInt(dateSet.substring(5, 7)) - 1;
			data_day = Integer.parseInt(dateSet.substring(8, 10));
		}
		// Anchors the year to the month wheel's starting cycle; the month listener adds whole
		// cycles scrolled away from cycle 300 to this value.
		oldYear = data_year;
		year.setText(data_year+"年");
		initData();
	}
	
	/**
	 * Expects "yyyy-MM-dd HH:mm" (16 characters). On null or empty input it stores the callback,
	 * shows a toast and changes nothing else. Input of any other length, or text that fails to
	 * parse, falls back to the current time; a parse failure also shows a toast. In every case
	 * except the early return, it re-anchors the year and rebuilds all wheels.
	 */
	@UIThread
	public void setData(String time,Object success){
		this.success = success;
		if(time != null &&!"".equals(time)){
		}else{
			Toast.makeText(getContext(), "时间设置不能为空", 1000).show();
			return;
		}
		if(time.length() != 16){
			Calendar calendar = Calendar.getInstance();
			data_year = calendar.get(Calendar.YEAR);
			data_month = calendar.get(Calendar.MONTH);
			data_day = calendar.get(Calendar.DAY_OF_MONTH);
			data_hours = calendar.get(Calendar.HOUR_OF_DAY);
			data_minute= calendar.get(Calendar.MINUTE);
		}else{
			try {
				Date date = sdf.parse(time);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				data_year = calendar.get(Calendar.YEAR);
				data_month = calendar.get(Calendar.MONTH);
				data_day = calendar.get(Calendar.DAY_OF_MONTH);
				data_hours = calendar.get(Calendar.HOUR_OF_DAY);
				data_minute= calendar.get(Calendar.MINUTE);
			} catch (ParseException e) {
				e.printStackTrace();
				Calendar calendar = Calendar.getInstance();
				data_year = calendar.get(Calendar.YEAR);
				data_month = calendar.get(Calendar.MONTH);
				data_day = calendar.get(Calendar.DAY_OF_MONTH);
				data_hours = calendar.get(Calendar.HOUR_OF_DAY);
				data_minute= calendar.get(Calendar.MINUTE);
				Toast.makeText(getContext(), "日期格式错误", 1000).show();
			}
		}
		oldYear = data_year;
		year.setText(data_year+"年");
		initData();
	}
	
	/**
	 * Year at the time of the last setData or initView; read only by the month listener.
	 */
	int oldYear;
	
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Converts dp to pixels, rounding to nearest: at density 2.0, 60dp gives 120.5, which
	 * truncates to 120; at 1.5 it gives 90.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
	
	/**
	 * Reads each wheel's select_number modulo its label count, so the result follows what the
	 * wheels show rather than the data_* fields; for example "2024年05月5日 09:05", where the day is
	 * not zero-padded but month, hour and minute are.
	 */
	public String getDate(){	
		HashMap<String, Object> time = new HashMap<String, Object>();
		return data_year+"年"+items_month[month.select_number % items_month.length]+items_day[day.select_number % items_day.length]+" "+items_hours[hours.select_number % items_hours.length]+":"+items_minute[minute.select_number % items_minute.length];
	}
	
	/**
	 * Rebuilds the month labels "01月" to "12月" and a fresh month adapter, then positions all four
	 * wheels from the data_* fields.
	 */
	private void initData(){
		items_month = new String[12];
		for (int i = 0; i < items_month.length; i++) {
			if(i+1 < 10){
				items_month[i] = "0"+(i+1)+"月";
			}else{
				items_month[i] = (i+1)+"月";
			}
		}
		month.setAdapter(new MyListAdapter(items_month));
		// Sets the first visible row two rows before the target, so the target shows as the third
		// row; e.g. May (4) gives 2 + 12*300 = 3602, and the first visible label is "03月".
		month.setSelection(data_month - 2 + items_month.length * model);
		initDate(data_month,data_year);
		initHours();
		initminute();
		
		// Delays the first callback by 500 ms, after the wheels have been positioned.
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(success != null && success instanceof LuaFunction){
					((LuaFunction) success).executeWithoutReturnValue(getDate());
				}
				
			}
		}, 500);
	}
	
	String[] items_date_1;
	String[] items_date_2;
	String[] items_date_3;
	String[] items_date_4;
	
	String[] items_date_5;
	
	/**
	 * Picks a 31, 30, 29 or 28 label array for the month; each length is built once and cached in
	 * its own items_date_* field. The day adapter is reused and its data is swapped. The selection
	 * uses the data_day field, not a parameter, so callers must update data_day first.
	 */
	public void initDate(int data_month, int data_year){
		if(list_big.contains(String.valueOf(data_month+1))){
			if(items_date_1 == null){
				items_day = new String[31];
				for (int i = 0; i < items_day.length; i++) {
					items_day[i] = (1+i)+"日";
				}
				items_date_1 = items_day;
			}else{
				items_day = items_date_1;
			}
			if(day.getAdapter() == null){
				day.setAdapter(new MyListAdapter(items_day));
			}else{
				((MyListAdapter)day.getAdapter()).reSet(items_day);
				((MyListAdapter)day.getAdapter()).notifyDataSetChanged();
			}
			// data_day is one-based, so subtracting 3 equals the zero-based index minus 2, the
			// same third-row placement the other wheels use.
			day.setSelection(data_day - 3 + items_day.length * model);
		}
		else if(list_little.contains(String.valueOf(data_month+1))){
			if(items_date_2 == null){
				items_day = new String[30];
				for (int i = 0; i < items_day.length; i++) {
					items_day[i] = (1+i)+"日";
				}
				items_date_2 = items_day;
			}else{
				items_day = items_date_2;
			}
			if(day.getAdapter() == null){
				day.setAdapter(new MyListAdapter(items_day));
			}else{
				((MyListAdapter)day.getAdapter()).reSet(items_day);
				((MyListAdapter)day.getAdapter()).notifyDataSetChanged();
			}
			day.setSelection(data_day - 3 + items_day.length * model);
		}else{
		    // Gregorian leap rule: 2024 and 2000 get 29 days, while 1900 and 2023 get 28.
		    if((data_year % 4 == 0 && data_year % 100 != 0) || (data_year % 400 == 0)){
		    	if(items_date_3 == null){
		    		items_day = new String[29];
					for (int i = 0; i < items_day.length; i++) {
						items_day[i] = (1+i)+"日";
					}
					items_date_3 = items_day;
				}else{
					items_day = items_date_3;
				}
		    	if(day.getAdapter() == null){
		    		day.setAdapter(new MyListAdapter(items_day));
				}else{
					((MyListAdapter)day.getAdapter()).reSet(items_day);
					((MyListAdapter)day.getAdapter()).notifyDataSetChanged();
				}
		    	day.setSelection(data_day - 3 + items_day.length * model);
		    }else{
		    	if(items_date_4 == null){
		    		items_day = new String[28];
					for (int i = 0; i < items_day.length; i++) {
						items_day[i] = (1+i)+"日";
					}
					items_date_4 = items_day;
				}else{
					items_day = items_date_4;
				}
		    	if(day.getAdapter() == null){
		    		day.setAdapter(new MyListAdapter(items_day));
				}else{
					((MyListAdapter)day.getAdapter()).reSet(items_day);
					((MyListAdapter)day.getAdapter()).notifyDataSetChanged();
				}
		    	day.setSelection(data_day - 3 + items_day.length * model);
		    }
		}
	}
	
	/**
	 * Labels "00" to "23" are built only once, then the wheel is re-centred on data_hours.
	 */
	public void initHours(){
		if(items_hours == null){
			items_hours = new String[24];
			for (int i = 0; i < items_hours.length; i++) {
				if(i < 10){
					items_hours[i] = ("0"+i);
				}else{
					items_hours[i] = (""+i);
				}
			}
		}
		if(hours.getAdapter() == null){
			hours.setAdapter(new MyListAdapter(items_hours));
		}else{
			((MyListAdapter)hours.getAdapter()).reSet(items_hours);
			((MyListAdapter)hours.getAdapter()).notifyDataSetChanged();
		}
		hours.setSmoothScrollbarEnabled(true);
		hours.setSelection(data_hours - 2 + items_hours.length * model);
	}
	
	/**
	 * Same pattern as initHours with labels "00" to "59".
	 */
	public void initminute(){
		if(items_minute == null){
			items_minute = new String[60];
			for (int i = 0; i < items_minute.length; i++) {
				if(i < 10){
					items_minute[i] = ("0"+i);
				}else{
					items_minute[i] = (""+i);
				}
			}
		}
		if(minute.getAdapter() == null){
			minute.setAdapter(new MyListAdapter(items_minute));
		}else{
			((MyListAdapter)minute.getAdapter()).reSet(items_minute);
			((MyListAdapter)minute.getAdapter()).notifyDataSetChanged();
		}
		minute.setSmoothScrollbarEnabled(true);
		minute.setSelection(data_minute - 2 + items_minute.length * model);
	}
	
	
    /**
     * Each wheel gets its own listener instance, so startfirst, endfirst and flag are kept
     * separately per wheel.
     */
    public void addScrollListener(final MyListView mListView){
    	mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// endfirst tracks the latest first-visible row; startfirst records it when a drag
			// begins, so the scroll direction can be found when the wheel stops.
			int startfirst,endfirst;
			boolean flag = false;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a touch drag arms the snap; an idle state reached without a drag (e.g.
				// after setSelection) updates the fields but does not snap.
				if(scrollState == SCROLL_STATE_TOUCH_SCROLL){
					startfirst = endfirst;
					flag = true;
				}else if(scrollState == SCROLL_STATE_IDLE){
					if("month".equals(view.getTag())){
						data_month= month.select_number % items_month.length;
						// Each 12-row cycle is one year: position 3612 gives 3612/12 = 301, so the
						// result is oldYear+1 and January (3612 % 12 = 0).
						data_year = oldYear + ((month.select_number / items_month.length) -300 );
						year.setText(data_year+"年");
						Calendar c = Calendar.getInstance();
						c.set(data_year, data_month, 1);
						// Clamps the day to the new month, e.g. 31 January moved to February 2023
						// gives 28, before initDate selects the row.
						data_day = Math.min(data_day, c.getActualMaximum(Calendar.DAY_OF_MONTH));
						initDate(data_month,data_year);
					}else if("day".equals(view.getTag())){
						oldday = data_day = day.select_number % items_day.length + 1;
						initDate(data_month,data_year);
					}else if("hours".equals(view.getTag())){
						data_hours = hours.select_number % items_hours.length;
						initHours();
					}else if("second".equals(view.getTag())){
						data_minute = minute.select_number % items_minute.length;
						initminute();
					}
					// Posted so that it runs after the re-selection done by initDate, initHours or
					// initminute.
					mListView.post(new Runnable() {
						
						@Override
						public void run() {
							if(success != null && success instanceof LuaFunction){
								((LuaFunction) success).executeWithoutReturnValue(getDate());
							}
							// Snaps the rows to align: if the first visible row did not change, or
							// the drag went upward, it aligns on endfirst; if the drag went
							// downward, it aligns on endfirst+1. It uses a 200 ms smooth scroll
							// above API 11 and a direct jump otherwise.
							if(startfirst == endfirst && flag){
								if(Build.VERSION.SDK_INT > 11){
									mListView.smoothScrollToPositionFromTop(endfirst, 0, 200);
								}else{
									mListView.setSelection(endfirst);
								}
					        }else if(startfirst < endfirst && flag){
					        	if(Build.VERSION.SDK_INT > 11){
					        	    mListView.smoothScrollToPositionFromTop(endfirst+1, 0, 200);
					        	}else{
					        		mListView.setSelection(endfirst+1);
					        	}
					        } else if(startfirst > endfirst && flag){
					        	if(Build.VERSION.SDK_INT > 11){
					               mListView.smoothScrollToPositionFromTop(endfirst, 0, 200);
					        	}else{
									mListView.setSelection(endfirst);
								}
					        } 
							// Disarms the snap so that later idle events without a new drag do not
							// scroll again.
							flag = false;
						}
					});
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The wheel is snapped once it stops (the idle branch above), not while it is dragged.
				endfirst = firstVisibleItem;
			}
		});
    }
	
	/**
	 * Looping adapter that reports Integer.MAX_VALUE rows and maps each position to a label with
	 * modulo, so a wheel can start deep in the list and scroll both ways.
	 */
	public class MyListAdapter extends BaseAdapter{

		String[] items;

		public MyListAdapter(String[] items) {
			this.items = items;
		}

		public int getCount() {
			return Integer.MAX_VALUE;
		}

		public Object getItem(int position) {
			return items[position % items.length];
		}

		public long getItemId(int position) {
			return position % items.length;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Position 3602 with 12 labels shows items[2].
			String item = items[position % items.length];
			TextView textView;
			// Reuses recycled rows; the inflated list_item root is cast to TextView, so that
			// layout's root must be a TextView.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item, null);
			}
			convertView.setTag(position);
			textView = (TextView) convertView;
			textView.setLayoutParams(alp);
			textView.setText(item);
			return convertView;
		}

		public void reSet(String[] items) {
			this.items = items;
		}

	}
}
