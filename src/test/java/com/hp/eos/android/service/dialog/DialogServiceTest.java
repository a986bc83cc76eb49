/*
 * Drives the helper global's busy and progress dialogs from Lua and checks the shared DialogHolder
 * dialogs after each step. The first start runs inside async, so the test polls until the busy
 * dialog shows, while the later calls take effect at once. Starts and stops nest: two starts and
 * one stop leave the dialog up with the newer message, and the last stop hides both dialogs.
 */
package com.hp.eos.android.service.dialog;

import com.hp.marykay.Program;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Busy and progress dialogs a script starts and stops through the helper global. */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class DialogServiceTest {

	@Test
	public void busyDialogNestsAndProgressShowsUnderIt() throws Exception {
		Program p = Program.start().open("s_svc");
		p.lua("async(function() helper:startBusy('50%', 'Saving profile') end)");
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return DialogHolder.BUSY_DIALOG.isShowing();
			}
		}, 10000);
		// The message view is found once by its tag, and the later "Loading orders" check reads
		// this same view, so a second start must update this view's text.
		TextView message = (TextView) ((ViewGroup) DialogHolder.BUSY_DIALOG.containerView)
				.findViewWithTag("message");
		assertEquals("Saving profile", message.getText().toString());

		p.lua("helper:setProgress(0.4)");
		assertTrue(DialogHolder.PROGRESS_DIALOG.isShowing());

		p.lua("helper:startBusy(nil, 'Loading orders')\n"
				+ "helper:stopBusy()");
		assertTrue("one start is still open", DialogHolder.BUSY_DIALOG.isShowing());
		assertEquals("Loading orders", message.getText().toString());
		p.lua("helper:stopBusy()");
		assertFalse(DialogHolder.BUSY_DIALOG.isShowing());
		assertFalse(DialogHolder.PROGRESS_DIALOG.isShowing());
	}
}
