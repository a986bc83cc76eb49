/*
 * Drives the section list with pinned headers on the w_list page, filled either by a data provider
 * (lst) or by Lua callbacks (cb). rows reads the first TextView of each row on screen, so its
 * output gives the visible order. Touches are sent through MoreWidgetsTest.touch either to the
 * index bar or to the list's parent, which handles pull to refresh, row swipes and long-press
 * drags. Timed animations finish by idling the main looper for a set time.
 */
package com.hp.eos.android.widget;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.eos.android.view.PinnedHeaderListView;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.hp.eos.android.widget.BasicWidgetsTest.find;
import static com.hp.eos.android.widget.BasicWidgetsTest.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The list with sections, pinned headers, index bar, row callbacks, swipe actions, drag to reorder, pull to refresh. */
@RunWith(ProgramRunner.class)
public class ListTest {

	/** the texts of the list's rows on screen, top to bottom */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = find(list.getChildAt(i), TextView.class);
			// A row with no TextView counts as an empty string, so indexes in the result still
			// line up with the list's children.
			texts.add(t == null ? "" : t.getText().toString());
		}
		return texts;
	}

	@Test
	public void dataProviderFillsSections() throws Exception {
		Program p = Program.start().open("w_list");
		p.await("loaded");
		PinnedHeaderListView list = find(view(p, "lst"), PinnedHeaderListView.class);
		// Section headers A and B appear as rows between their items, and only the rows that fit
		// on screen are listed.
		assertEquals("[A, A1, A2, A3, B, B1]", rows(list).toString());
		// The pinned header is the second child of the list's parent; it shows the section of the
		// top row and spans the full 320 px width.
		ViewGroup pinned = (ViewGroup) ((ViewGroup) list.getParent()).getChildAt(1);
		assertEquals("A", find(pinned, TextView.class).getText().toString());
		assertEquals(320, find(pinned, TextView.class).getWidth());
		// a tap on the index bar's "B" (26 letters over 180 px, B drawn at 6.9 to 13.8), a drag back to "A"
		View bar = ((ViewGroup) view(p, "lst")).getChildAt(1);
		MoreWidgetsTest.touch(bar, MotionEvent.ACTION_DOWN, 10, 13);
		// After the tap on B, section B's header is the first row and the pinned header follows
		// it.
		assertEquals("[B, B1, B2, B3, C, C1]", rows(list).toString());
		assertEquals("B", find(pinned, TextView.class).getText().toString());
		// Moving to y=3 falls in the first letter's slot, so the list returns to section A during
		// the drag.
		MoreWidgetsTest.touch(bar, MotionEvent.ACTION_MOVE, 10, 3);
		MoreWidgetsTest.touch(bar, MotionEvent.ACTION_UP, 10, 3);
		assertEquals("A", rows(list).get(0));
		// After scrollTo(0, 2) the top row is the item A2 and not a header, so the pinned header
		// keeps showing its section, A.
		p.lua("lst:scrollTo(0, 2)");
		assertEquals("A2", rows(list).get(0));
		assertEquals("A", find(pinned, TextView.class).getText().toString());
	}

	@Test
	public void callbacksFillRows() throws Exception {
		Program p = Program.start().open("w_list");
		p.lua("callbackList({qName = 'button', data = 'cell', height = 30, onclick = function(b) tapped = b.label end})");
		Program.idle();
		PinnedHeaderListView list = find(view(p, "cb"), PinnedHeaderListView.class);
		// Rows are named section-row, with headers S0 and S1 between them; the button template
		// supplies each row's widget.
		assertEquals("[S0, 0-0, S1, 1-0, 1-1]", rows(list).toString());
		// Each row is 40 px high even though the template's height is 30.
		assertEquals(40, list.getChildAt(1).getHeight()); // row_height
		find(list.getChildAt(3), TextView.class).performClick();
		assertEquals("1-0", p.await("tapped"));
		// pull to refresh
		View pull = (View) list.getParent();
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_DOWN, 100, 10);
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_MOVE, 100, 30);
		// The move to y=30 starts the pull, and the move to y=150 pulls far enough that the
		// release fires the refresh callback.
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_MOVE, 100, 150);
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_UP, 100, 150);
		assertEquals(true, p.await("refreshed"));
		// While it refreshes, the list stays pulled down by 40 px, a negative scroll, until
		// closeDragDown animates it back to 0.
		assertEquals(-40, pull.getScrollY());
		p.lua("cb:closeDragDown()");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Android calls computeScroll when a frame is drawn; no frame is drawn here, so one call
		// is made by hand after the clock has moved.
		pull.computeScroll(); // the next frame
		assertEquals(0, pull.getScrollY());
	}

	@Test
	public void rowsSwipeToTheirActionAndDragToReorder() throws Exception {
		Program p = Program.start().open("w_list");
		p.lua("callbackList()");
		Program.idle();
		PinnedHeaderListView list = find(view(p, "cb"), PinnedHeaderListView.class);
		View pull = (View) list.getParent();
		// swipe the row "1-0" (80..120) to the left
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_DOWN, 300, 100);
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_MOVE, 260, 100);
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_MOVE, 200, 100);
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_UP, 200, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ViewGroup row = (ViewGroup) list.getChildAt(3);
		// The swipe leaves the row's content moved 80 px left, uncovering the action view behind
		// it, which stays at rest.
		assertEquals(-80f, row.getChildAt(0).getTranslationX(), 0.5f);
		assertEquals(0f, row.getChildAt(1).getTranslationX(), 0.5f);
		find(row.getChildAt(1), TextView.class).performClick();
		// The action's callback receives the name of the swiped row.
		assertEquals("1-0", p.await("deleted"));
		// a tap elsewhere closes it; a long press on "0-0" lifts it, dropped on "1-1"
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_DOWN, 100, 10);
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_UP, 100, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The tap at y=10 is away from the open row and slides its content back to 0.
		assertEquals(0f, row.getChildAt(0).getTranslationX(), 0.5f);
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_DOWN, 100, 40);
		// Holding the press past the long-press timeout lifts row 0-0 at y=40, and the moves then
		// carry it down to y=140, over 1-1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_MOVE, 100, 90);
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_MOVE, 100, 140);
		MoreWidgetsTest.touch(pull, MotionEvent.ACTION_UP, 100, 140);
		// The move is reported as 'from>to' using both rows' names.
		assertEquals("0-0>1-1", p.await("moved"));
	}
}
