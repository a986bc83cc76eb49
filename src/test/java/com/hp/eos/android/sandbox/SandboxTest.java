package com.hp.eos.android.sandbox;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The sandbox global, the app's folders, its callbacks and the values it keeps across starts. */
@RunWith(ProgramRunner.class)
public class SandboxTest {

	@Test
	public void sandboxGlobalFoldersCallbacksAndStoredValues() throws Exception {
		Program p = Program.start().open("f_sandbox");
		// resolveFile gives nil for a path that leads out of the app's folder. Calling a function
		// that does not exist returns false. Saving nil deletes a key. The fourth argument of save
		// sets an expiry, and the expired value is not returned even in the same run. Calling with
		// a nil callback still runs the function.
		p.lua("r = {}\n"
				+ "r.file = sandbox:resolveFile('app://f_sandbox/index.json')\n"
				+ "r.data = sandbox:resolveFile('data://f_sandbox/notes.txt')\n"
				+ "r.outside = sandbox:resolveFile('../f_sandboxx/notes.txt')\n"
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
				+ "helper:save('text', 'words', 'f_sandbox')\n"
				+ "helper:save('number', 42, 'f_sandbox')\n"
				+ "helper:save('table', {a = 1, b = 'two'}, 'f_sandbox')\n"
				+ "helper:save('list', {1, 2, 3}, 'f_sandbox')\n"
				+ "helper:save('dropped', 'soon', 'f_sandbox')\n"
				+ "helper:save('dropped', nil, 'f_sandbox')\n"
				+ "helper:save('expired', 'old', 'f_sandbox', 1)\n"
				+ "r.expiredNow = helper:load('expired', 'f_sandbox')\n"
				+ "sandbox:eval('function answer(done, v) done(v) answered = v end')\n"
				+ "sandbox:call('answer', {'alone'}, nil)\n"
				+ "r.answered = answered\n");
		// The greet callback may fire later, so the assertions wait until it has set r.greeting.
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
		assertEquals(null, r.get("outside"));
		assertEquals("alone", r.get("answered"));
		assertEquals("red", r.get("color"));
		// Lua numbers reach Java as doubles, so 6 * 7 arrives as 42.0.
		assertEquals(42.0, r.get("evaluated"));
		assertEquals(false, r.get("missing"));
		assertEquals("hello you", r.get("greeting"));
		assertEquals(2.0, (Double) r.get("scale"), 1e-6);
		// installs reads 1 on the first start and 0 on the next one.
		assertEquals(1.0, r.get("installs"));
		assertEquals("1.0", r.get("version"));
		// an expired value is not handed back in the same run either
		assertEquals(null, r.get("expiredNow"));

		// a new start: the values come back from the system database as they were saved, but for
		// the deleted and the expired one; onInstalled does not run again
		final SystemDatabase first = RuntimeContext.getSystemDatabase();
		// The first start's objects are kept so the wait below can tell when the new start has
		// replaced them.
		final GlobalSandbox firstSandbox = GlobalSandbox.sandbox();
		p.controller.pause().stop().destroy();
		// The new program counts as started only after both singletons have changed and the
		// Bootstrap app sandbox exists.
		Program q = new Program().launch(true).waitForPage();
		q.runUntil(new Program.Condition() {
			public boolean holds(Program q) {
				return RuntimeContext.getSystemDatabase() != first && GlobalSandbox.sandbox() != firstSandbox
						&& GlobalSandbox.sandbox().getAppSandbox("Bootstrap") != null;
			}
		}, 30000);
		q.open("f_sandbox");
		q.lua("local function load(key) return helper:load(key, 'f_sandbox') end\n"
				+ "back = {text = load('text'), number = load('number'), table = load('table'), list = load('list'),\n"
				+ "  dropped = load('dropped'), expired = load('expired')}\n"
				+ "installsNow = installs");
		Map<String, Object> table = new HashMap<String, Object>();
		table.put("a", 1.0);
		table.put("b", "two");
		// The keys 'dropped' and 'expired' load as nil, so they are not entries in the Lua table.
		// The expected map leaves them out.
		Map<String, Object> back = new HashMap<String, Object>();
		back.put("text", "words");
		back.put("number", 42.0);
		back.put("table", table);
		back.put("list", Arrays.asList(1.0, 2.0, 3.0));
		assertEquals(back, q.global("back"));
		assertEquals(0.0, q.global("installsNow"));
	}
}
