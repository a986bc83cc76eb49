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

/** M3 scoreview, M4 advertisement, M5 videolist, M6 channel.management. */
@RunWith(ProgramRunner.class)
public class ChannelWidgetsTest {

	/** the number of value stars over the gray row, and how many of them are half */
	private static int[] stars(Program p) {
		RelativeLayout container = (RelativeLayout) AppLayer.widget(p, "score").innerView();
		LinearLayout gray = (LinearLayout) container.getChildAt(0);
		LinearLayout value = (LinearLayout) container.getChildAt(1);
		int half = 0;
		for (int i = 0; i < value.getChildCount(); i++) {
			android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) value.getChildAt(i).getBackground()).getBitmap();
			if (b.getPixel(0, 0) == 0xFFFFC800) {
				half++;
			}
		}
		return new int[] { gray.getChildCount(), value.getChildCount(), half };
	}

	@Test
	public void scoreViewShowsHalfStarsAndRoundsTheScriptsScore() throws Exception {
		Program p = Program.start().open("m_score");
		assertArrayEquals(new int[] { 5, 4, 1 }, stars(p));
		p.lua("rate('2.4')");
		assertArrayEquals(new int[] { 5, 2, 0 }, stars(p));
		p.lua("rate('2.5')");
		assertArrayEquals(new int[] { 5, 3, 1 }, stars(p));
		p.lua("rate(4)");
		assertArrayEquals(new int[] { 5, 0, 0 }, stars(p));
	}

	private static void assertArrayEquals(int[] expected, int[] actual) {
		assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
	}

	@Test
	public void advertisementPagesTheAdsAndATapOpensTheDetailPage() throws Exception {
		Program p = Program.start().open("m_ad");
		ViewPager pager = AppLayer.find(AppLayer.widget(p, "ad").innerView(), ViewPager.class).get(0);
		assertEquals(2, pager.getAdapter().getCount());
		// each page goes in front of the pages before it
		final View first = pager.getChildAt(pager.getChildCount() - 1);
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return first.getBackground() != null;
			}
		}, 10000);
		first.performClick();
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return Program.tree(p.page().getView()).contains("\"Detail\"");
			}
		}, 10000);
		assertEquals("7", p.pageSandbox().getAppSandbox().get("vid"));
	}

	@Test
	public void videoListShowsTheScriptsVideosAndATapOpensTheDetailPage() throws Exception {
		Program p = Program.start().open("m_videos");
		ListView list = (ListView) AppLayer.widget(p, "videos").innerView();
		assertEquals(1, list.getAdapter().getCount());
		VideoCell cell = AppLayer.find(list, VideoCell.class).get(0);
		assertEquals("Make-up basics", cell.getTitle().getText().toString());
		assertEquals("时长 :  2.1 分钟", cell.getTime().getText().toString());
		cell.getClickButton().performClick();
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return Program.tree(p.page().getView()).contains("\"Detail\"");
			}
		}, 10000);
		assertEquals("5", p.pageSandbox().getAppSandbox().get("vid"));
	}
}
