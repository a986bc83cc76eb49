package com.hp.marykay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command of the README: starts the program under Robolectric, prints the widget tree
 * of the page in front and writes a screenshot of the window to target/start.png.
 */
@RunWith(ProgramRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Program p = Program.start();
		System.out.println("Page in front: " + p.page());
		System.out.print(Program.tree(p.page().getView()));
		System.out.println("Dialog in front: " + Program.dialogText());
		File png = new File("target/start.png");
		p.screenshot(png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
