package com.hp.eos.android.page;

import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A page comes from its JSON, runs its scripts in its own sandbox and gets its callbacks. */
@RunWith(ProgramRunner.class)
public class PageLifecycleTest {

	@Test
	public void pageJsonScriptsWidgetsAndCallbacks() throws Exception {
		Program p = Program.start().open("f_life");
		// the locale's page JSON (index.en.json) wins over index.json; its metadata hides the status bar
		assertTrue(Program.tree(p.page().getView()).contains("\"english\""));
		assertTrue(((Page) p.page()).mCurrentStatusBarStatus.isHidden);

		p.lua("helper:pushPage({pageId = 'second', greeting = 'hi'})");
		p.awaitFront("f_life/second");
		p.lua("helper:popPage({})");
		p.awaitFront("f_life/index");

		assertEquals(Arrays.asList("index created userdata userdata", "index fronted", "second created hi",
				"index idle", "second fronted", "index fronted", "second destroyed"), p.global("events"));
	}
}
