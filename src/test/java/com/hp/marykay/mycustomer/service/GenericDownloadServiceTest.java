/*
 * Tests the generic download service as a script uses it. fetch() downloads from the test server
 * to a file and records every status and progress value in the globals statuses and progress.
 * Going by these assertions, 3 is running, 4 complete, 2 paused and 1 stopped, and 1000 is the
 * final progress. The service keeps its entries in a table that a new service instance reads back.
 * Removing an entry drops it from the table but leaves its file on disk.
 */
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

/** genericdownload: a script downloads a file from the app server. */
@RunWith(ProgramRunner.class)
public class GenericDownloadServiceTest {

	@Test
	public void scriptDownloadsAFileAndWatchesItComplete() throws Exception {
		Program p = Program.start().open("m_generic");
		File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "docs/price-list.json");
		// Id, URL and destination go into the Lua call as single-quoted literals.
		p.lua("fetch('prices', 'http://127.0.0.1:" + Program.server.getPort() + "/docs/prices', '" + dest + "')");
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				List<?> statuses = (List<?>) p.global("statuses");
				// Lua numbers arrive as doubles, so complete is 4.0 and not 4. statuses is null
				// until the first status comes in.
				return statuses != null && statuses.contains(4.0);
			}
		}, 20000);
		// running, then complete
		assertEquals("[3.0, 4.0]", String.valueOf(p.global("statuses")));
		List<?> progress = (List<?>) p.global("progress");
		// Only the last progress value is fixed, and it is 1000.
		assertEquals(1000.0, progress.get(progress.size() - 1));
		// The server's reply includes the request method, so the file holds the downloaded reply.
		assertTrue(FileUtils.readFileToString(dest).contains("\"method\":\"GET\""));
		// ids() is the page's listing of the entries' ids.
		p.lua("listed = ids()");
		assertEquals("[prices]", String.valueOf(p.global("listed")));
	}

	@Test
	public void downloadStatesAndEntriesKeptInTheTable() throws Exception {
		Program p = Program.start().open("m_generic");
		String url = "http://127.0.0.1:" + Program.server.getPort() + "/docs/";
		File have = new File(RuntimeEnvironment.getApplication().getCacheDir(), "have.json");
		FileUtils.write(have, "{}");
		// a file already there completes at once
		p.lua("fetch('have', '" + url + "have', '" + have + "')");
		// A destination that already exists goes straight to complete, with no running state and
		// progress 1000 at once.
		assertEquals("[4.0]", String.valueOf(p.global("statuses")));
		assertEquals("[1000.0]", String.valueOf(p.global("progress")));
		// The file that was already there keeps its content, so it is not downloaded again.
		assertEquals("{}", FileUtils.readFileToString(have));
		// an entry added is stopped until resumed; pause and stop are kept
		File later = new File(RuntimeEnvironment.getApplication().getCacheDir(), "later.json");
		// A single Lua chunk: add without starting, watch the entry, pause, read the status back
		// through get, stop, then add under the same id and look up an id that does not exist.
		p.lua("later = downloads:add('later', '" + url + "later', '" + later + "') seen = watch(later)"
				+ " added = later:getStatus() later:pause() paused = downloads:get('later'):getStatus() later:stop()"
				+ " same = downloads:add('later', 'x', 'y') == later missing = downloads:get('none') == nil");
		// A newly added entry has status 1.
		assertEquals(1.0, p.global("added"));
		assertEquals(2.0, p.global("paused"));
		// watch saw the pause, then the stop.
		assertEquals("[2.0, 1.0]", String.valueOf(p.global("seen")));
		// Adding under an id that is already there returns the existing entry and ignores the new
		// URL and path.
		assertEquals(Boolean.TRUE, p.global("same"));
		assertEquals(Boolean.TRUE, p.global("missing"));
		p.lua("listed = ids()");
		assertEquals("[have, later]", String.valueOf(p.global("listed")));
		// the table keeps the entries for the next start
		assertEquals(2, new GenericDownloadServiceImpl().list().size());
		p.lua("downloads:remove('have') listed = ids()");
		assertEquals("[later]", String.valueOf(p.global("listed")));
		// remove drops the entry only, and the downloaded file stays.
		assertTrue(have.isFile());
	}
}
