package com.hp.eos.android.sandbox;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** F9: the sandbox global, the app's folders, its callbacks and the values it keeps across starts. */
@RunWith(ProgramRunner.class)
public class SandboxTest {

	@Test
	public void sandboxGlobalFoldersCallbacksAndStoredValues() throws Exception {
		Program p = Program.start().open("f_sandbox");
		p.lua("r = {}\n"
				+ "r.file = sandbox:resolveFile('app://f_sandbox/index.json')\n"
				+ "r.data = sandbox:resolveFile('data://f_sandbox/notes.txt')\n"
				+ "r.appPath = sandbox.appPath\n"
				+ "r.dataPath = sandbox.dataPath\n"
				+ "r.color = sandbox.metadata:get('color')\n"
				+ "sandbox:eval('evaluated = 6 * 7')\n"
				+ "r.evaluated = evaluated\n"
				+ "r.missing = sandbox:call('nothing', {}, function() end)\n"
				+ "sandbox:call('greet', {'you'}, function(v) r.greeting = v end)\n"
				+ "r.scale = sandbox.scale\n"
				+ "r.installs = installs\n"
				+ "r.version = sandbox.globalSandbox['$deviceInfo']:get('app.version')\n"
				+ "helper:save('k', {a = 1, b = 'two'}, 'f_sandbox')\n");
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return ((Map<?, ?>) p.global("r")).get("greeting") != null;
			}
		}, 10000);
		Map<?, ?> r = (Map<?, ?>) p.global("r");
		File app = GlobalSandbox.sandbox().getAppFolder("f_sandbox");
		assertEquals(new File(app, "index.json").getAbsolutePath(), r.get("file"));
		assertEquals(app.getAbsolutePath(), r.get("appPath"));
		assertEquals(new File((String) r.get("dataPath"), "notes.txt").getAbsolutePath(), r.get("data"));
		assertEquals("red", r.get("color"));
		assertEquals(42.0, r.get("evaluated"));
		assertEquals(false, r.get("missing"));
		assertEquals("hello you", r.get("greeting"));
		assertEquals(2.0, (Double) r.get("scale"), 1e-6);
		assertEquals(1.0, r.get("installs"));
		assertEquals("1.0", r.get("version"));

		// a new start: the value comes back from the system database, onInstalled does not run again
		final SystemDatabase first = RuntimeContext.getSystemDatabase();
		final GlobalSandbox firstSandbox = GlobalSandbox.sandbox();
		p.controller.pause().stop().destroy();
		Program q = new Program().launch(true).waitForPage();
		q.runUntil(new Program.Condition() {
			public boolean holds(Program q) {
				return RuntimeContext.getSystemDatabase() != first && GlobalSandbox.sandbox() != firstSandbox
						&& GlobalSandbox.sandbox().getAppSandbox("Bootstrap") != null;
			}
		}, 30000);
		q.open("f_sandbox");
		q.lua("back = helper:load('k', 'f_sandbox')\n"
				+ "installsNow = installs");
		Map<String, Object> saved = new HashMap<String, Object>();
		saved.put("a", 1.0);
		saved.put("b", "two");
		assertEquals(saved, q.global("back"));
		assertEquals(0.0, q.global("installsNow"));
	}
}
