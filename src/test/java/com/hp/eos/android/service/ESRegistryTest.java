/*
 * Reads the registry's private service table by reflection. It checks that it has at least 20
 * names and that each name, fetched from Lua, gives an IService of exactly the registered class.
 * The appmanagement service then answers a plain call, pathForApp. It also answers a call made
 * inside an async coroutine, installFile, for a zip holding only a manifest. That call is awaited
 * before the installed manifest is checked on disk.
 */
package com.hp.eos.android.service;

import android.util.Pair;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.marykay.Program;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The registry as scripts reach it. */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class ESRegistryTest {

	@Test
	public void everyRegisteredNameGivesAServiceWhosePlainAndCoroutineCallsAnswerTheScript() throws Exception {
		Program p = Program.start().open("s_svc");
		Field f = ESRegistry.class.getDeclaredField("services");
		f.setAccessible(true);
		// Each entry maps a name to a pair whose first element is the class that
		// registryGetService must return.
		Map<String, Pair<Class<?>, Object[]>> services = (Map<String, Pair<Class<?>, Object[]>>) f.get(ESRegistry.getInstance());
		// The message lists the names, so a short table shows what is there.
		assertTrue(services.keySet().toString(), services.size() >= 20);
		for (String name : services.keySet()) {
			p.lua("svc = registryGetService('" + name + "')");
			Object svc = p.global("svc");
			assertTrue(name + " -> " + svc, svc instanceof IService);
			assertEquals(name, services.get(name).first, svc.getClass());
		}

		File zip = new File(GlobalSandbox.sandbox().getTempRoot(), "s_zip.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("manifest.json"));
		out.write("{\"appId\": \"s_zip\", \"version\": \"1.0\", \"index\": \"index\"}".getBytes("UTF-8"));
		out.close();
		p.lua("local am = registryGetService('appmanagement')\n"
				+ "path, pathOk = am:pathForApp('s_svc')\n"
				+ "async(function() installed, installOk = am:installFile('" + zip.getAbsolutePath() + "', 's_zip') end)");
		assertEquals(Boolean.TRUE, p.global("pathOk"));
		assertEquals(GlobalSandbox.sandbox().getAppFolder("s_svc").getAbsolutePath(), p.global("path"));
		assertEquals(Boolean.TRUE, p.await("installOk"));
		assertEquals(Boolean.TRUE, p.global("installed"));
		assertTrue(new File(GlobalSandbox.sandbox().getAppFolder("s_zip"), "manifest.json").isFile());
	}
}
