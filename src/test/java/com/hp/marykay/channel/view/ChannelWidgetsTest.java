/*
 * Tests the channel widgets, each on its own test page: the score view's stars, the ad pager with
 * its indicator dots, the video list, and the download management list. Each test opens a page,
 * reads the widget's inner views, drives the page's script through lua(), and checks globals the
 * script sets. Taps on ads, video rows and download buttons are followed with runUntil until the
 * expected page or state appears. The helpers stars, valueStars, row and ids read widget internals
 * into plain values for the assertions.
 */
package com.hp.marykay.channel.view;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.hp.marykay.AppLayer;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;
import com.hp.marykay.channel.widget.VideoCell;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** scoreview, advertisement, videolist, channel.management. */
@RunWith(ProgramRunner.class)
public class ChannelWidgetsTest {

	/** the number of value stars over the gray row, and how many of them are half */
	private static int[] stars(Program p) {
		// The score view's container has the full gray row of stars as child 0 and the row of
		// value stars over it as child 1.
		RelativeLayout container = (RelativeLayout) AppLayer.widget(p, "score").innerView();
		LinearLayout gray = (LinearLayout) container.getChildAt(0);
		LinearLayout value = (LinearLayout) container.getChildAt(1);
		int half = 0;
		for (int i = 0; i < value.getChildCount(); i++) {
			android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) value.getChildAt(i).getBackground()).getBitmap();
			// A star counts as half when the top-left pixel of its bitmap has exactly this color.
			// Any other color counts as a whole star.
			if (b.getPixel(0, 0) == 0xFFFFC800) {
				half++;
			}
		}
		// The result is {gray stars, value stars, half stars}. For example {5, 3, 1} means five
		// gray stars, with three value stars over them of which one is half.
		return new int[] { gray.getChildCount(), value.getChildCount(), half };
	}

	@Test
	public void scoreViewShowsHalfStarsAndRoundsTheScriptsScore() throws Exception {
		Program p = Program.start().open("m_score");
		// The page's own starting score gives 4 value stars, one of them half.
		assertArrayEquals(new int[] { 5, 4, 1 }, stars(p));
		// 2.4 gives two whole stars and no half. With 2.5 the next call adds a third star that is
		// half, so a half star starts at .5.
		p.lua("rate('2.4')");
		assertArrayEquals(new int[] { 5, 2, 0 }, stars(p));
		p.lua("rate('2.5')");
		assertArrayEquals(new int[] { 5, 3, 1 }, stars(p));
		// Passed as a number and not a string, the score leaves the value row empty in this
		// widget.
		p.lua("rate(4)");
		assertArrayEquals(new int[] { 5, 0, 0 }, stars(p));
	}

	private static void assertArrayEquals(int[] expected, int[] actual) {
		// Arrays are compared as their toString forms, so a failure prints both arrays in full.
		assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
	}

	@Test
	public void advertisementPagesTheAdsAndATapOpensTheDetailPage() throws Exception {
		Program p = Program.start().open("m_ad");
		ViewPager pager = AppLayer.find(AppLayer.widget(p, "ad").innerView(), ViewPager.class).get(0);
		// The page's script supplies two ads, one page each.
		assertEquals(2, pager.getAdapter().getCount());
		// one indicator dot a page, the first one filled
		java.util.List<android.widget.ImageView> dots = AppLayer.find(AppLayer.widget(p, "ad").innerView(), android.widget.ImageView.class);
		assertEquals(2, dots.size());
		// Each dot must show a bitmap, which the filled and the empty dot both do.
		assertNotNull(((android.graphics.drawable.BitmapDrawable) dots.get(0).getDrawable()).getBitmap());
		assertNotNull(((android.graphics.drawable.BitmapDrawable) dots.get(1).getDrawable()).getBitmap());
		// the script loads its ads again: no error, and one dot a page still
		p.lua("reloaded = select(2, ad:reloadData('[{\"imageurl\": \"images/a.png\", \"vid\": \"7\"}, {\"imageurl\": \"images/a.png\", \"vid\": \"8\"}]')) ~= false");
		assertEquals(Boolean.TRUE, p.global("reloaded"));
		// Still two dots after the reload, not four, so reloading replaces the dots instead of
		// adding to them.
		assertEquals(2, AppLayer.find(AppLayer.widget(p, "ad").innerView(), android.widget.ImageView.class).size());
		// each page goes in front of the pages before it
		final View first = pager.getChildAt(pager.getChildCount() - 1);
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				// A background on the page shows that its ad image has loaded, which happens after
				// the pager is built.
				return first.getBackground() != null;
			}
		}, 10000);
		first.performClick();
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return Program.tree(p.page().getView()).contains("\"Detail\"");
			}
		}, 10000);
		// The tapped ad's vid, 7 in the reloaded data, is left in the app sandbox for the detail
		// page.
		assertEquals("7", p.pageSandbox().getAppSandbox().get("vid"));
	}

	@Test
	public void videoListShowsTheScriptsVideosAndATapOpensTheDetailPage() throws Exception {
		Program p = Program.start().open("m_videos");
		ListView list = (ListView) AppLayer.widget(p, "videos").innerView();
		// One video from the page's own data, shown as one row.
		assertEquals(1, list.getAdapter().getCount());
		VideoCell cell = AppLayer.find(list, VideoCell.class).get(0);
		assertEquals("Make-up basics", cell.getTitle().getText().toString());
		assertEquals("时长 :  2.1 分钟", cell.getTime().getText().toString());
		// The page's data scores this video high enough for 4 value stars.
		assertEquals(4, valueStars(cell));
		// new data: the row shows the new video's score
		p.lua("videos:reloadData({{id = '6', title = 'Skin care', length = '60', score = '2', imageurl = 'images/video.png'}})");
		// The cell is looked up again after reloadData, because the list may build new cells for
		// the new data.
		cell = AppLayer.find(list, VideoCell.class).get(0);
		assertEquals(2, valueStars(cell));
		cell.getClickButton().performClick();
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return Program.tree(p.page().getView()).contains("\"Detail\"");
			}
		}, 10000);
		// The tapped row's video id, 6, is handed to the detail page through the app sandbox.
		assertEquals("6", p.pageSandbox().getAppSandbox().get("vid"));
	}

	/** the value stars of the cell's score */
	private static int valueStars(VideoCell cell) {
		// Inside a cell's ScoreView the value stars are child 2, unlike the container read by
		// stars().
		return ((ViewGroup) AppLayer.find(cell, com.hp.marykay.channel.widget.ScoreView.class).get(0).getChildAt(2)).getChildCount();
	}

	/** the shown download row whose title is title */
	static View row(Program p, String title) {
		// Walks up from the TextView with the given title to the ExpandableListView's direct
		// child, the whole row, so buttons and other texts of that row can be found in it. It
		// returns null while no shown text matches.
		for (android.widget.TextView t : AppLayer.find(AppLayer.widget(p, "downloads").innerView(), android.widget.TextView.class)) {
			if (title.equals(t.getText().toString())) {
				View v = t;
				while (!(v.getParent() instanceof android.widget.ExpandableListView)) {
					v = (View) v.getParent();
				}
				return v;
			}
		}
		return null;
	}

	@Test
	public void managementDownloadsATaskTheUserStartsAndListsItAsDownloaded() throws Exception {
		Program p = Program.start().open("m_downloads");
		// The URL points at the test app server on its local port. Ids and titles of the tasks
		// come from the page's script and the server.
		p.lua("load('http://127.0.0.1:" + Program.server.getPort() + "/videos/1.mp4')");
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return row(p, "Lesson one") != null && row(p, "Lesson two") != null;
			}
		}, 10000);
		// Lua numbers come back as doubles, but the added list prints as [1], the id of the task
		// just added.
		assertEquals("[1]", String.valueOf(p.global("added")));
		View one = row(p, "Lesson one");
		assertEquals("Duration: 1.5 min", ((android.widget.TextView) one.findViewById(com.hp.marykay.R.id.time)).getText().toString());
		// btn_ctrl of the row starts its download.
		one.findViewById(com.hp.marykay.R.id.btn_ctrl).performClick();
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return !((java.util.Map<?, ?>) p.global("status")).isEmpty();
			}
		}, 20000);
		// For task 1 the script has seen status 2 and progress 100.
		assertEquals(2.0, ((java.util.Map<?, ?>) p.global("status")).get("1"));
		assertEquals(100.0, ((java.util.Map<?, ?>) p.global("progress")).get("1"));
		final ManagementWidget widget = (ManagementWidget) AppLayer.widget(p, "downloads");
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				// The widget moves a task to downloaded once it finishes, so the list of tasks
				// still downloading empties.
				return widget.downloading.isEmpty();
			}
		}, 10000);
		// downloaded holds task 2 before task 1.
		assertEquals("[2, 1]", ids(widget.downloaded));
		java.io.File video = p.pageSandbox().getDataFile("video/1.mp4");
		assertTrue(video.isFile());
		// The saved file holds the server's reply, and that reply includes the request's method.
		assertTrue(org.apache.commons.io.FileUtils.readFileToString(video).contains("\"method\":\"GET\""));
	}

	static String ids(java.util.List<com.hp.marykay.channel.utils.VideoDownloadTask> tasks) {
		// Collects the task ids in list order, so the string shows order as well as content, for
		// example [2, 1].
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (com.hp.marykay.channel.utils.VideoDownloadTask t : tasks) {
			ids.add(t.getId());
		}
		return ids.toString();
	}
}
