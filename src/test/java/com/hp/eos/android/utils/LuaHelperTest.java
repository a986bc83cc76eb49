/*
 * Calls the helper global from Lua and reads its results back as Lua globals. One test runs the
 * data jobs in one synchronous chunk: JSON parsing, table printing, keyed save and load, MD5 of a
 * string and a file, URL coding and dump. The other test runs the network jobs inside async
 * against the test server and waits on the last global the coroutine sets, so every earlier result
 * is already assigned. It then checks that a queued post reaches the server's upload list, and
 * that a cookie from a second server leaves the saved session cookie in the stored list.
 */
package com.hp.eos.android.utils;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.marykay.Program;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The helper global's http and data jobs, as a script calls them. */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class LuaHelperTest {

	@Test
	public void dataJobsConvertStoreAndHash() throws Exception {
		Program p = Program.start().open("s_svc");
		// The file lives under the sandbox temp root and holds the same three bytes as the string
		// hashed in Lua, so the string digest and the file digest must be equal.
		File file = new File(GlobalSandbox.sandbox().getTempRoot(), "abc.txt");
		FileUtils.writeStringToFile(file, "abc");
		p.lua("parsed = helper:tojson('{\"a\": [1, 2],\\n \"b\": \"x\"}')\n"
				+ "plain = helper:tojson('not json')\n"
				+ "text = helper:tostring({n = 1})\n"
				+ "helper:save('greeting', 'hello', 's_svc')\n"
				+ "loaded = helper:load('greeting', 's_svc')\n"
				+ "md5, fileMd5 = helper:md5String('abc'), helper:fileMd5('" + file.getAbsolutePath() + "')\n"
				+ "encoded = helper:urlencode('a b&c=d')\n"
				+ "decoded = helper:urldecode(encoded)\n"
				+ "dumped = helper:dump(42)");
		Map<?, ?> parsed = (Map<?, ?>) p.global("parsed");
		// Lua numbers come back as doubles, so the array prints as 1.0 and 2.0 rather than 1 and
		// 2.
		assertEquals("[1.0, 2.0]", parsed.get("a").toString());
		assertEquals("x", parsed.get("b"));
		// Text that is not JSON is handed back as the same string, not as nil.
		assertEquals("not json", p.global("plain"));
		assertEquals(1, new JSONObject((String) p.global("text")).getInt("n"));
		assertEquals("hello", p.global("loaded"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", p.global("md5"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", p.global("fileMd5"));
		// Spaces become '+' and the reserved '&' and '=' are percent-escaped, as in form encoding;
		// urldecode then restores the original text.
		assertEquals("a+b%26c%3Dd", p.global("encoded"));
		assertEquals("a b&c=d", p.global("decoded"));
		// dump of the Lua number 42 gives its double form, 42.0.
		assertEquals("42.0", p.global("dumped"));
	}

	@Test
	public void httpJobsReachTheServer() throws Exception {
		Program p = Program.start().open("s_svc");
		// The paths in the script are appended to this value with no separator, so it must end
		// with a slash for URLs such as "echo?q=1" to resolve.
		String server = (String) GlobalSandbox.sandbox().get("$server");
		p.lua("sandbox.globalSandbox:put('$sessionId', 'S1')\n"
				+ "async(function()\n"
				+ "  got = helper:curl('GET', {['X-Test'] = 'yes'}, '" + server + "echo?q=1', nil)\n"
				+ "  posted = helper:curl('POST', '{\"Content-Type\": \"text/plain\"}', '" + server + "echo', 'body text')\n"
				+ "  downloaded = helper:download('" + server + "apps/Bootstrap.zip', 'dl/b.zip')\n"
				+ "  unzipped = helper:unzip('" + server + "apps/Bootstrap.zip', 'unz', false)\n"
				+ "  badzip = helper:unzip('" + server + "echo?notzip=1', 'unz2', false)\n"
				+ "  installed = helper:installApp('" + server + "apps/Bootstrap.zip', 's_inst', '2.0')\n"
				+ "  queued = helper:asyncPost('orders', '[{\"id\": 7}]', 'p1')\n"
				+ "end)");
		// queued is the last assignment in the coroutine, so once it is set every earlier result
		// global has been assigned too.
		Boolean queued = (Boolean) p.await("queued");
		JSONObject got = new JSONObject((String) p.global("got"));
		assertEquals(200, got.getInt("status"));
		JSONObject echo = new JSONObject(got.getString("body"));
		assertEquals("GET", echo.getString("method"));
		assertEquals("1", echo.getJSONObject("query").getString("q"));
		JSONObject posted = new JSONObject(new JSONObject((String) p.global("posted")).getString("body"));
		assertEquals("POST", posted.getString("method"));
		assertEquals("body text", posted.getString("body"));
		// The relative target 'dl/b.zip' resolves under the s_svc app's data folder, while the
		// global keeps the relative path.
		File data = GlobalSandbox.sandbox().getAppSandbox("s_svc").getDataFile("dl");
		assertEquals("dl/b.zip", p.global("downloaded"));
		assertTrue(new File(data, "b.zip").length() > 0);
		assertTrue(new File((String) p.global("unzipped"), "manifest.json").isFile());
		assertNull("a download that is no zip unzips to nothing", p.global("badzip"));
		assertEquals(Boolean.TRUE, p.global("installed"));
		assertTrue(new File(GlobalSandbox.sandbox().getAppFolder("s_inst"), "index.lua").isFile());

		assertEquals(Boolean.TRUE, queued);
		// asyncPost only queues the data, and the upload reaches the server later, so the test
		// polls the server's upload list for up to 15 s and reads the newest entry.
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return !Program.server.uploads.isEmpty();
			}
		}, 15000);
		JSONArray upload = new JSONArray(Program.server.uploads.get(Program.server.uploads.size() - 1));
		// Each uploaded entry carries its route and a values array whose items hold the caller's
		// id and the data parsed from the JSON string.
		assertEquals("orders", upload.getJSONObject(0).getString("route"));
		JSONObject value = upload.getJSONObject(0).getJSONArray("values").getJSONObject(0);
		assertEquals("p1", value.getString("id"));
		assertEquals(7, value.getJSONArray("data").getJSONObject(0).getInt("id"));

		// a cookie from another host leaves the server's saved session cookie in place
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().add("Set-Cookie", "elsewhere=1; Path=/");
				ex.sendResponseHeaders(200, -1);
				ex.close();
			}
		});
		other.start();
		RuntimeContext.getSystemDatabase().save("cookies", "0|SESSION|S1|127.0.0.1|/| ", "$cookies");
		p.lua("async(function() elsewhere = helper:curl('GET', nil, 'http://127.0.0.1:" + other.getAddress().getPort() + "/', nil) end)");
		p.await("elsewhere");
		other.stop(0);
		// After the second server's Set-Cookie response, the stored list must still contain the
		// SESSION entry.
		assertTrue(RuntimeContext.getSystemDatabase().loadString("cookies", "$cookies").contains("SESSION|S1"));
	}
}
