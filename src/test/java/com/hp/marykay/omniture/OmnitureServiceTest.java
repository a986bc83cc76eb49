package com.hp.marykay.omniture;

import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

/** omniture: a script tracks a page state and an action through Adobe Mobile. */
@RunWith(ProgramRunner.class)
public class OmnitureServiceTest {

	@Test
	public void scriptTracksAStateAndAnActionWhichWaitForTheBatch() throws Exception {
		Program p = Program.start().open("m_omniture");
		p.lua("version = omniture:getVersion()");
		assertEquals("4.18.2-AN", p.global("version"));
		p.lua("track()");
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				p.lua("count()");
				return Double.valueOf(2).equals(p.global("queued"));
			}
		}, 20000);
		// the batch of 5 is not full yet: both hits wait in the queue
		p.lua("omniture:trackingClearQueue()");
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				p.lua("count()");
				return Double.valueOf(0).equals(p.global("queued"));
			}
		}, 20000);
	}
}
