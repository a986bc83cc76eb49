package com.hp.marykay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README: starts the program under Robolectric, prints the widget tree
 * of the page in front and writes a screenshot of the window to target/start.png. The screenshot
 * needs Robolectric's native graphics, which its runtime has for Linux x86_64 but not Linux Arm;
 * without it the start runs the same and no screenshot is written.
 */
@RunWith(Start.Runner.class)
public class Start {

	static final boolean NATIVE_GRAPHICS = Start.class.getClassLoader().getResource(
			"native/" + (System.getProperty("os.name").startsWith("Mac") ? "mac" : "linux") + "/"
					+ System.getProperty("os.arch").replace("amd64", "x86_64")) != null;

	/** chooses the graphics mode before Robolectric reads it */
	public static class Runner extends ProgramRunner {
		static {
			if (NATIVE_GRAPHICS) {
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			}
		}

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}
	}

	@Test
	public void start() throws Exception {
		Program p = Program.start();
		System.out.println("Page in front: " + p.page());
		System.out.print(Program.tree(p.page().getView()));
		System.out.println("Dialog in front: " + Program.dialogText());
		if (NATIVE_GRAPHICS) {
			File png = new File("target/start.png");
			// the splash behind the page is taken away after 5 s
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			p.screenshot(png);
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} else {
			System.out.println("No screenshot: Robolectric has no native graphics for this machine.");
		}
	}
}
