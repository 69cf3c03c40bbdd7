/*
 * Drives ConnectionSetting.connectToURL against a MockWebServer, checking each HTTP verb, how
 * params, credentials and extra headers are sent, and that empty, failed or unreachable answers
 * give null instead of an exception.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class ConnectionSettingTest {

	private final MockWebServer server = new MockWebServer();

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	@Test
	public void sendsEachMethodWithAuthHeadersAndParams() throws Exception {
		// Five answers for five calls: one GET, three body-carrying methods and one DELETE.
		for (int i = 0; i < 5; i++) {
			server.enqueue(new MockResponse().setBody("{\"n\":" + i + "}"));
		}
		URL url = server.url("/api").url();
		JSONObject params = new JSONObject().put("a", 1);
		Map<String, String> headers = Collections.singletonMap("X-Extra", "yes");

		// The password holds a colon and a non-ASCII letter; the expected header is Base64 of
		// "user:password" in UTF-8.
		assertEquals(0, ConnectionSetting.connectToURL(url, "user", "pä:ss", "get", params, headers).getInt("n"));
		RecordedRequest get = server.takeRequest();
		assertEquals("GET", get.getMethod());
		// GET carries params in the query, each pair followed by '&', so a trailing '&' is
		// expected.
		assertEquals("/api?a=1&", get.getPath());
		assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("user:pä:ss".getBytes("UTF-8")),
				get.getHeader("Authorization"));
		assertEquals("yes", get.getHeader("X-Extra"));

		for (String method : new String[] { "POST", "PUT", "PATCH" }) {
			// Method names are passed in lower case; with null user and password no Authorization
			// header is expected, and the body is params as JSON.
			ConnectionSetting.connectToURL(url, null, null, method.toLowerCase(), params);
			RecordedRequest sent = server.takeRequest();
			assertEquals(method, sent.getMethod());
			assertEquals("{\"a\":1}", sent.getBody().readUtf8());
			assertEquals("application/json; charset=utf-8", sent.getHeader("Content-Type"));
			assertNull(sent.getHeader("Authorization"));
		}

		ConnectionSetting.connectToURL(url, null, null, "delete", null);
		assertEquals("DELETE", server.takeRequest().getMethod());
	}

	@Test
	public void emptyOrFailedAnswersGiveNull() throws Exception {
		server.enqueue(new MockResponse().setBody(""));
		// A 500 status with an HTML body is expected to give null, like the empty body queued
		// before it.
		server.enqueue(new MockResponse().setResponseCode(500).setBody("<html>error</html>"));
		URL url = server.url("/api").url();
		assertNull(ConnectionSetting.connectToURL(url, null, null, "get", null));
		assertNull(ConnectionSetting.connectToURL(url, null, null, "get", null));
		server.shutdown();
		// After shutdown the connection cannot be made, and the call still returns null.
		assertNull(ConnectionSetting.connectToURL(url, null, null, "post", null));
	}
}
