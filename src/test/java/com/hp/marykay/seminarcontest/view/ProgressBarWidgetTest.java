package com.hp.marykay.seminarcontest.view;

import android.widget.ProgressBar;

import com.hp.marykay.AppLayer;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;
import com.hp.marykay.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** contestprogress, contestprogresssmall. */
@RunWith(ProgramRunner.class)
public class ProgressBarWidgetTest {

	@Test
	public void contestProgressBarsShowThePagesAndTheScriptsProgress() throws Exception {
		Program p = Program.start().open("m_progress");
		ProgressBar big = AppLayer.find(AppLayer.widget(p, "big").innerView(), ProgressBar.class).get(0);
		assertEquals(100, big.getMax());
		assertEquals(50, big.getProgress());
		assertEquals(0.5, (Double) p.global("shown"), 1e-6);
		ProgressBar small = AppLayer.find(AppLayer.widget(p, "small").innerView(), ProgressBar.class).get(0);
		assertEquals(100, small.getProgress());
		assertEquals(R.drawable.full, shadowOf(small.getProgressDrawable()).getCreatedFromResId());
		// the script moves both bars on
		p.lua("small:setProgress(0.25) big:setProgress(0.75)");
		assertEquals(25, small.getProgress());
		big = AppLayer.find(AppLayer.widget(p, "big").innerView(), ProgressBar.class).get(0);
		assertEquals(75, big.getProgress());
	}
}
