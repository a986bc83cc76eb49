/*
 * Adds a second display to the display manager shadow and asks the script screen service to show a
 * label there. The latest dialog must be a Presentation on that display, showing and containing
 * the label text. hide() must dismiss it.
 */
package com.hp.eos.android.service;

import android.app.Dialog;
import android.app.Presentation;

import com.hp.marykay.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A script shows a widget on a second display and hides it again. */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class ScreenServiceTest {

	@Test
	public void widgetShowsOnTheSecondDisplayAndHides() throws Exception {
		Program p = Program.start().open("s_svc");
		// The qualifier string sets the size of the added display. The returned id is the one the
		// Presentation must report.
		int second = ShadowDisplayManager.addDisplay("w1280dp-h720dp");
		p.lua("registryGetService('screen'):show({qName = 'label', text = 'On the wall', width = 200, height = 40})");
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown instanceof Presentation);
		assertEquals(second, ((Presentation) shown).getDisplay().getDisplayId());
		assertTrue(shown.isShowing());
		assertTrue(Program.tree(shown.getWindow().getDecorView()), Program.tree(shown.getWindow().getDecorView()).contains("\"On the wall\""));
		p.lua("registryGetService('screen'):hide()");
		assertFalse(shown.isShowing());
	}
}
