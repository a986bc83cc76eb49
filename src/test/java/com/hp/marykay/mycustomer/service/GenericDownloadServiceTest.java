package com.hp.marykay.mycustomer.service;

import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** M22 genericdownload: a script downloads a file from the app server. */
@RunWith(ProgramRunner.class)
public class GenericDownloadServiceTest {

	@Test
	public void scriptDownloadsAFileAndWatchesItComplete() throws Exception {
		Program p = Program.start().open("m_generic");
		File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "docs/price-list.json");
		p.lua("fetch('prices', 'http://127.0.0.1:" + Program.server.getPort() + "/docs/prices', '" + dest + "')");
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				List<?> statuses = (List<?>) p.global("statuses");
				return statuses != null && statuses.contains(4.0);
			}
		}, 20000);
		// running, then complete
		assertEquals("[3.0, 4.0]", String.valueOf(p.global("statuses")));
		List<?> progress = (List<?>) p.global("progress");
		assertEquals(1000.0, progress.get(progress.size() - 1));
		assertTrue(FileUtils.readFileToString(dest).contains("\"method\":\"GET\""));
		p.lua("listed = ids()");
		assertEquals("[prices]", String.valueOf(p.global("listed")));
	}
}
