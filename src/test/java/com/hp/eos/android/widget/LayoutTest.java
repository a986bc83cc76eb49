/*
 * Reads laid-out pixel frames from the w_layout page as 'left,top widthxheight' strings and
 * compares them with hand-worked values for fixed sizes, box shares, percentages, margins and
 * overflow. Each check after a Lua change reads the frame again, so it sees the layout as redone
 * after that change.
 */
package com.hp.eos.android.widget;

import android.view.View;

import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

/** The layout rules widgets rest on: frames, percentages and margins; vbox/hbox shares; overflow. */
@RunWith(ProgramRunner.class)
public class LayoutTest {

	static String frame(Program p, String id) {
		View v = BasicWidgetsTest.view(p, id);
		return v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight();
	}

	@Test
	public void boxesShareWhatFixedChildrenLeave() throws Exception {
		Program p = Program.start().open("w_layout");
		assertEquals("0,0 200x100", frame(p, "va"));
		// vbb and vc split the 200 that va's fixed 100 leaves of a 300 high column into 133 and
		// 67, whole pixels summing to 200; once va is hidden, vbb starts at 0 and gets 200.
		assertEquals("0,100 200x133", frame(p, "vbb"));
		assertEquals("0,233 200x67", frame(p, "vc"));
		assertEquals("0,0 100x40", frame(p, "ha"));
		assertEquals("100,0 100x40", frame(p, "hbb"));
		assertEquals("200,0 100x40", frame(p, "hc"));
		p.lua("va.hidden = true");
		assertEquals("0,0 200x200", frame(p, "vbb"));
	}

	@Test
	public void percentagesMarginsAndOverflow() throws Exception {
		Program p = Program.start().open("w_layout");
		// percentages of what the margins leave: 50% of 320 - 20, 10% of 446 - 346
		assertEquals("20,346 150x10", frame(p, "pc"));
		assertEquals("0,360 100x40", frame(p, "ov"));
		assertEquals("110,360 100x20", frame(p, "oh"));
		p.lua("pc.width = 100; pc.marginLeft = '50%'");
		assertEquals("160,346 100x10", frame(p, "pc"));
	}
}
