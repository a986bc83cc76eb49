package com.hp.eos.android.widget;

import com.hp.marykay.Program;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.hp.marykay.ProgramRunner.class)
public class ScratchTest {
	@Test
	public void scratch() throws Exception {
		Program p = Program.start().open("w_common");
		p.await("loaded");
		System.out.println("BEGIN");
		p.lua("box:suspendLayout(); box.marginLeft = 60; box.width = 150; box:resumeLayout(0.3, function() moved = true end)");
		System.out.println("END " + p.global("moved"));
	}
}
