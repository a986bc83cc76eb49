/*
 * Drives the launcher's environment prompt under Robolectric: askForEnv gets a copy of the bundled
 * app.properties switched to runtime=on with a "test" environment whose storage home is f_env,
 * then the test taps the second choice, accepts the clean prompt and checks that Bootstrap came up
 * in that environment with its earlier file removed. The buttons helper walks the picker's view
 * tree so the choices can be read and clicked in layout order.
 */
package com.hp.eos.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.marykay.MaryKayActivity;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With runtime=on the user picks the environment, may clean its storage, and the program starts in it. */
@RunWith(ProgramRunner.class)
public class EnvPickerTest {

	/**
	 * Depth-first, in child order, so the list matches the on-screen order; a Button's own
	 * children are not searched.
	 */
	private static void buttons(View v, List<Button> found) {
		if (v instanceof Button) {
			found.add((Button) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				buttons(((ViewGroup) v).getChildAt(i), found);
			}
		}
	}

	@Test
	public void pickedEnvironmentStartsAfterTheCleanPrompt() throws Exception {
		Program.serve();
		// the launcher before its start: the phone permission prompt is left unanswered
		Program p = new Program();
		// setup() takes the activity through create, start and resume, as a real launch would.
		p.controller = Robolectric.buildActivity(MaryKayActivity.class).setup();
		p.activity = p.controller.get();

		// the asset's app.properties as a runtime=on build would have it, and the list that
		// loadSystemConfig makes of it: a "default" entry first (no runtime.default), then runtime.test
		Properties props = new Properties();
		InputStream in = p.activity.getAssets().open("app.properties");
		props.load(in);
		in.close();
		props.setProperty("runtime", "on");
		props.setProperty("runtime.test", "Test");
		// The end of the test expects the sandbox root to be this folder under getRootFile once
		// "test" is picked.
		props.setProperty("%test.storage.home", "f_env");
		// A file left inside that folder; its absence at the end shows the clean prompt's positive
		// answer emptied the storage.
		File old = new File(p.activity.getRootFile(), "f_env/old.txt");
		FileUtils.writeStringToFile(old, "from an earlier start");
		// The order of this list sets the button order asserted below: "Default" first, "Test"
		// second.
		p.activity.askForEnv(props, Arrays.asList("default=Default", "test=Test"));
		Program.idle();

		Dialog picker = ShadowDialog.getLatestDialog();
		List<Button> choices = new ArrayList<Button>();
		buttons(picker.getWindow().getDecorView(), choices);
		assertEquals(2, choices.size());
		assertEquals("Default", choices.get(0).getText().toString());
		assertEquals("Test", choices.get(1).getText().toString());

		// The permission left unanswered at launch is granted before the choice, so the start
		// after picking is not held by it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		choices.get(1).performClick();
		Program.idle();
		assertFalse(picker.isShowing());
		AlertDialog clean = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(RuntimeContext.getString("boot_dialog_clean_title"), shadowOf(clean).getTitle());
		// The positive button is the clean answer, checked by old.txt no longer existing.
		clean.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		p.waitForPage();
		assertTrue(Program.tree(p.page().getView()).contains("\"Bootstrap\""));
		assertEquals("test", SystemConfig.CURRENT.getEnv());
		assertEquals(new File(p.activity.getRootFile(), "f_env"), GlobalSandbox.sandbox().getRoot());
		assertFalse(old.exists());
	}
}
