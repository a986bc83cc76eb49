/*
 * Tests the widgets used by my-customer pages. Each test opens a test page, drives it through its
 * script or through touch events sent to the widget's views, and checks both the views and the
 * globals the script sets. Animation and scrolling only advance when the main looper's clock runs,
 * so the tests move time on with pass or AppLayer.frames between an action and its check. Touch
 * sequences are built with touch(), and drag() turns a count of wheel rows into one slow drag.
 */
package com.hp.marykay.mycustomer.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.RectF;
import android.widget.ImageView;
import android.widget.ListView;

import com.hp.marykay.AppLayer;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;
import com.hp.marykay.mycustomer.view.ColumnarView;
import com.hp.marykay.mycustomer.view.MyListView;
import com.hp.marykay.mycustomer.view.table.SyncHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** moveup, circleimage, chartview, linedatepicker and linetimepicker, gestureView, gridtable. */
@RunWith(ProgramRunner.class)
public class MyCustomerWidgetsTest {

	/** lets the main looper's clock run on, as time passes on a device */
	static void pass(long ms) {
		// idleFor moves the looper's clock on by ms and runs every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void moveUpSwitchesItsListsAndTellsTheScript() throws Exception {
		Program p = Program.start().open("m_moveup");
		p.await("moveup");
		// Runs the tasks posted for the next 100 ms before the layout is read.
		pass(100);
		View layout = AppLayer.widget(p, "moveup").innerView();
		AppLayer.text(layout, "Profile");
		// Before any switch, the script's will and changed globals hold index 0.
		assertEquals(0.0, p.global("will"));
		assertEquals(0.0, p.global("changed"));
		ViewPager pages = AppLayer.find(layout, ViewPager.class).get(0);
		assertEquals(2, pages.getAdapter().getCount());
		p.lua("moveup:switch(1)");
		// Shows frames for 1000 ms so the pager's scroll to page 1 completes and its callbacks
		// reach the script.
		AppLayer.frames(p, 1000);
		assertEquals(1, pages.getCurrentItem());
		// Both callbacks, before and after the change, report the new index 1.
		assertEquals(1.0, p.global("will"));
		assertEquals(1.0, p.global("changed"));
		// a header set again takes the old one's place
		p.lua("moveup:setHeader({qName = 'label', text = 'Team', width = 320, height = 80})");
		AppLayer.text(layout, "Team");
		// Checks every TextView in the layout, so a leftover old header is found wherever it sits.
		for (android.widget.TextView t : AppLayer.find(layout, android.widget.TextView.class))
			assertTrue("the old header is gone", !"Profile".equals(t.getText().toString()));
	}

	@Test
	public void circleImageCutsOutWhatTheHoleShowsAndTurnsThePicture() throws Exception {
		Program p = Program.start().open("m_circle");
		// The cut-out image is saved to a file, and its path is read into the global path.
		p.lua("path = circle.selectedImagePath");
		// the hole: the view's width less the mask padding on both sides
		Bitmap cut = BitmapFactory.decodeFile((String) p.global("path"));
		assertEquals(80, cut.getWidth());
		assertEquals(80, cut.getHeight());
		ImageView view = (ImageView) AppLayer.widget(p, "circle").innerView();
		// the 40 pixel picture just covers the hole, at the top, centred
		assertEquals(new RectF(10, 0, 90, 80), shown(view));
		p.lua("circle:setRotate(90)");
		float[] corner = { 0, 0 };
		view.getImageMatrix().mapPoints(corner);
		// Turning by 90 degrees puts the picture's top-left corner at the right edge of the shown
		// area, x 90.
		assertEquals("the picture's top left corner is at the top right", "[90.0, 0.0]", java.util.Arrays.toString(corner));
		p.lua("circle:reSet()");
		corner = new float[] { 0, 0 };
		view.getImageMatrix().mapPoints(corner);
		// reSet removes the turn, so the corner is back at the left edge of the hole, x 10.
		assertEquals("[10.0, 0.0]", java.util.Arrays.toString(corner));
	}

	/** where the view shows its picture */
	static RectF shown(ImageView view) {
		// The drawable's bounds are in picture coordinates, and the image matrix maps them to
		// where the view draws them.
		RectF r = new RectF(view.getDrawable().getBounds());
		view.getImageMatrix().mapRect(r);
		return r;
	}

	@Test
	public void chartViewScalesTheScriptsBarsToItsHeight() throws Exception {
		Program p = Program.start().open("m_chart");
		ColumnarView chart = (ColumnarView) AppLayer.widget(p, "chart").innerView();
		// The chart is drawn into a bitmap of its own size, so the recorded rectangles are in view
		// coordinates.
		Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		// The legacy canvas shadow records each drawn rectangle with its paint, in drawing order.
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) Shadow.extract(canvas);
		// the background, then a bar for each month
		assertEquals(3, drawn.getRectPaintHistoryCount());
		RectF jan = drawn.getDrawnRect(1).rect;
		RectF feb = drawn.getDrawnRect(2).rect;
		// The page's script gives the first month blue and the second green.
		assertEquals(Color.BLUE, drawn.getDrawnRect(1).paint.getColor());
		assertEquals(Color.GREEN, drawn.getDrawnRect(2).paint.getColor());
		assertEquals("bars stand on one line", feb.bottom, jan.bottom, 0);
		// The tallest bar is more than half the view's height but less than all of it, since text
		// and padding also take room.
		assertTrue("the tallest bar takes the height less text and padding: " + feb, feb.height() > chart.getHeight() / 2 && feb.height() < chart.getHeight());
		// bars reach half the padding below their zero line, where the background ends
		float below = ColumnarView.dip2px(chart.getContext(), 12f) / 2;
		// Above the extra strip below the zero line, bar height is in proportion to the value, and
		// the first month has half the second's. If below were 6 and the second bar 206 high, the
		// first bar would have to be 106, within 1 pixel.
		assertEquals((feb.height() - below) / 2, jan.height() - below, 1);
		// The first bar ends before the second one starts, so the bars do not overlap.
		assertTrue(jan.right < feb.left);
	}

	/** the text of the row of a wheel that stands at the centre line */
	static String selected(MyListView wheel) {
		// The centre line is two rows below the first visible row, so its item is the one at that
		// adapter position.
		return String.valueOf(wheel.getAdapter().getItem(wheel.getFirstVisiblePosition() + 2));
	}

	@Test
	public void datePickerAndTimePickerShowTheScriptsValuesAndReportThem() throws Exception {
		Program p = Program.start().open("m_pickers");
		p.lua("showDate(2024, 2, 29) showTime('2024-05-03 09:07')");
		// Lets the wheels scroll to the values that were set before they are read.
		AppLayer.frames(p, 600);
		assertEquals("2024年02月29日", p.global("date"));
		List<MyListView> wheels = AppLayer.find(AppLayer.widget(p, "datepicker").innerView(), MyListView.class);
		// The date picker has a month wheel and a day wheel.
		assertEquals(2, wheels.size());
		assertEquals("02月", selected(wheels.get(0)));
		assertEquals("29日", selected(wheels.get(1)));
		assertEquals("2024年05月3日 09:07", p.global("time"));
		wheels = AppLayer.find(AppLayer.widget(p, "timepicker").innerView(), MyListView.class);
		// The time picker has four wheels, and the hour and minute wheels are the last two.
		assertEquals(4, wheels.size());
		assertEquals("09", selected(wheels.get(2)));
		assertEquals("07", selected(wheels.get(3)));
		// the user drags the hour wheel three rows on, and the month wheel two
		drag(p, wheels.get(2), 3);
		// Three rows on the hour wheel take 09 to 12.
		assertEquals("2024年05月3日 12:07", p.global("time"));
		wheels = AppLayer.find(AppLayer.widget(p, "datepicker").innerView(), MyListView.class);
		drag(p, wheels.get(0), 2);
		// Two rows on the month wheel take month 02 to 04, and the day stays at 29.
		assertEquals("2024年04月29日", p.global("date"));
	}

	/** a slow drag of a wheel by rows, shown frame by frame, then let go */
	static void drag(Program p, MyListView wheel, int rows) {
		// The drag starts at the horizontal centre, three quarters of the way down. dy is
		// negative, so the finger moves up by rows times a row's height.
		float x = wheel.getWidth() / 2, y = wheel.getHeight() * 3 / 4, dy = -rows * wheel.getChildAt(0).getHeight();
		long t = SystemClock.uptimeMillis();
		// Every event of the gesture carries the same down time t, which is how the view ties them
		// into one gesture.
		touch(wheel, t, t, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			AppLayer.frames(p, 100);
			// Ten equal steps 100 ms apart, so the last move lands exactly dy from the start.
			touch(wheel, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 10);
		}
		// The finger rests for 300 ms before it lifts.
		AppLayer.frames(p, 300);
		touch(wheel, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy);
		// Gives the wheel 1000 ms to settle on a row and report its value.
		AppLayer.frames(p, 1000);
	}

	static void touch(View v, long down, long at, int action, float x, float y) {
		// A metaState of 0 means no modifier keys. Recycling hands the event back to the pool once
		// dispatched.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void gestureViewTellsTheScriptOfTapsAndSwipes() throws Exception {
		Program p = Program.start().open("m_gesture");
		p.await("pad");
		View pad = AppLayer.widget(p, "pad").innerView();
		long t = SystemClock.uptimeMillis();
		touch(pad, t, t, MotionEvent.ACTION_DOWN, 50, 50);
		// A down and up 50 ms apart at the same point make a single tap.
		touch(pad, t, t + 50, MotionEvent.ACTION_UP, 50, 50);
		assertEquals(1.0, p.global("touches"));
		// Moving t on 1000 ms keeps the next gesture from joining the tap before it.
		t += 1000;
		touch(pad, t, t, MotionEvent.ACTION_DOWN, 250, 100);
		touch(pad, t, t + 20, MotionEvent.ACTION_MOVE, 200, 100);
		touch(pad, t, t + 40, MotionEvent.ACTION_MOVE, 120, 100);
		// The finger moves 210 pixels to the left in 60 ms, which the pad reports as a left swipe.
		touch(pad, t, t + 60, MotionEvent.ACTION_UP, 40, 100);
		assertEquals("left", p.global("swiped"));
		t += 1000;
		touch(pad, t, t, MotionEvent.ACTION_DOWN, 50, 50);
		touch(pad, t, t + 50, MotionEvent.ACTION_UP, 50, 50);
		touch(pad, t + 150, t + 150, MotionEvent.ACTION_DOWN, 52, 50);
		// Two taps 150 ms and 2 pixels apart count as a double tap.
		touch(pad, t + 150, t + 200, MotionEvent.ACTION_UP, 52, 50);
		assertEquals(Boolean.TRUE, p.global("doubled"));
	}

	@Test
	public void gridTableShowsTheScriptsCellsUnderTheirTitles() throws Exception {
		Program p = Program.start().open("m_grid");
		View table = AppLayer.widget(p, "grid").innerView();
		// The title row shows the first and the last column titles.
		AppLayer.text(table, "C0");
		AppLayer.text(table, "C3");
		ListView rows = AppLayer.find(table, ListView.class).get(0);
		assertEquals(3, rows.getAdapter().getCount());
		AppLayer.text(rows, "R2");
		// 2/3 is a cell value from the page's script, shown in the rows list.
		AppLayer.text(rows, "2/3");
	}

	@Test
	public void pickersKeepMonthLengthsAndTablesScrollTheirRowsTogether() throws Exception {
		Program p = Program.start().open("m_pickers");
		// a day past the month's end goes on into the next month; February has 29 days in leap years only
		p.lua("showDate(2023, 2, 29)");
		AppLayer.frames(p, 600);
		// In a year that is not a leap year, day 29 of month 2 runs on to day 1 of month 3.
		assertEquals("2023年03月1日", p.global("date"));
		p.lua("showDate(2024, 2, 29)");
		AppLayer.frames(p, 600);
		assertEquals("2024年02月29日", p.global("date"));
		List<MyListView> wheels = AppLayer.find(AppLayer.widget(p, "datepicker").innerView(), MyListView.class);
		assertEquals("1日", wheels.get(1).getAdapter().getItem(29));
		// The day wheel puts day n at index n - 1, and after the month's last day it goes on with
		// day 1 again.
		assertEquals("29日", wheels.get(1).getAdapter().getItem(28));

		// A second page is opened in the same program.
		p.open("m_grid");
		View table = AppLayer.widget(p, "grid").innerView();
		List<SyncHorizontalScrollView> strips = AppLayer.find(table, SyncHorizontalScrollView.class);
		// The title strip plus one strip per row.
		assertEquals("the titles and 3 rows", 4, strips.size());
		// Scrolling one row's strip moves all four strips the same distance.
		strips.get(2).scrollTo(60, 0);
		for (SyncHorizontalScrollView strip : strips) {
			assertEquals(60, strip.getScrollX());
		}
		// let go: the rows snap to the nearest column
		long t = SystemClock.uptimeMillis();
		// Only an up event is sent, and that is enough to make the strips snap.
		touch(strips.get(2), t, t, MotionEvent.ACTION_UP, 100, 10);
		AppLayer.frames(p, 400);
		for (SyncHorizontalScrollView strip : strips) {
			// From 60 the strips snap to 100, which the assertion takes as the nearest column
			// edge.
			assertEquals(100, strip.getScrollX());
		}
	}
}
