/*
 * Tests ApgwAPIList against MockWebServer gateways, each started on a random port before every
 * test with the static gateway address pointed at it. Queued responses are served in call order,
 * so enqueue order must match the order of the calls. updateURLFromServer is tested against a
 * separate HTTPS mock on fixed port 8443, which ConnectorRegisterJobTest also builds through
 * startHttpsOn8443.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApgwAPIListTest {

	private final MockWebServer apgw = new MockWebServer();

	/** The gateway's own https address, which updateURLFromServer calls. */
	public static MockWebServer startHttpsOn8443() throws Exception {
		// The localhost subject alternative name lets a client that connects to localhost match
		// the certificate's host name.
		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
		MockWebServer https = new MockWebServer();
		// false serves HTTPS directly instead of acting as a CONNECT tunnel proxy.
		https.useHttps(server.sslSocketFactory(), false);
		// start throws if another process already holds port 8443.
		https.start(8443);
		return https;
	}

	@Before
	public void pointAtGateway() throws Exception {
		apgw.start();
		ApgwAPIList.setAPGWUrl("http://localhost:" + apgw.getPort());
	}

	@After
	public void stop() throws Exception {
		apgw.shutdown();
	}

	@Test
	public void contactsAreQueriedAndNoneGivesNull() throws Exception {
		String two = "{\"contacts\":[{\"eid\":\"e1\",\"name\":\"Ann\"},{\"eid\":\"e2\",\"name\":\"Bo\"}]}";
		apgw.enqueue(new MockResponse().setBody(two));
		// Three answers for three calls; the last one, an empty contacts array, goes to the final
		// lookup, which the test expects to give null.
		apgw.enqueue(new MockResponse().setBody(two));
		apgw.enqueue(new MockResponse().setBody("{\"contacts\":[]}"));

		// The raw query string is expected after "?" on /connector/v1/contacts, and the first of
		// the two matching contacts comes back.
		assertEquals("Ann", ApgwAPIList.getContact("name=Ann").getString("name"));
		RecordedRequest request = apgw.takeRequest();
		assertEquals("GET", request.getMethod());
		assertEquals("/connector/v1/contacts?name=Ann", request.getPath());

		JSONArray all = ApgwAPIList.getContacts("dept=x");
		assertEquals(2, all.length());
		assertEquals("e2", all.getJSONObject(1).getString("eid"));

		assertNull(ApgwAPIList.getContact("name=Nobody"));
	}

	@Test
	public void registerModuleIsTrueOnlyOn0000() throws Exception {
		apgw.enqueue(new MockResponse().setBody("{\"ret_code\":\"0000\"}"));
		apgw.enqueue(new MockResponse().setBody("{\"ret_code\":\"0001\",\"message\":\"registered already\"}"));
		String base = "http://localhost:" + apgw.getPort();

		// The expected path shows both relative paths prefixed with the current gateway base and
		// URL-encoded, and connectorType=others when the fourth argument is null.
		assertTrue(ApgwAPIList.registerModule("/api", "/index", "mod", null, "sub"));
		RecordedRequest request = apgw.takeRequest();
		assertEquals("POST", request.getMethod());
		assertEquals("/connector/v1/connectors?api_url=" + URLEncoder.encode(base + "/api", "UTF-8") + "&index_path="
				+ URLEncoder.encode(base + "/index", "UTF-8") + "&moduleName=mod"
				+ "&connectorType=others&connectorSubType=sub&status=1&systemName=template", request.getPath());

		// Only ret_code "0000" counts as success, so this second answer, "0001", gives false.
		assertFalse(ApgwAPIList.registerModule("/api", "/index", "mod", "fit", "sub"));
	}

	@Test
	public void updateURLFromServerSetsBothAddressesOn0000Only() throws Exception {
		MockWebServer https = startHttpsOn8443();
		try {
			// The addresses set from this answer stay in static state after the test; the next
			// @Before resets only the gateway address, not the Emma one.
			https.enqueue(new MockResponse().setBody("{\"ret_code\":\"0000\",\"url_list\":["
					+ "{\"name\":\"ApgwUrl\",\"url\":\"http://apgw.new\"},{\"name\":\"EmmaUrl\",\"url\":\"https://emma.new\"}]}"));
			https.enqueue(new MockResponse().setBody("{\"ret_code\":\"9999\"}"));

			assertTrue(ApgwAPIList.updateURLFromServer());
			assertEquals("/connector/v1/urlList", https.takeRequest().getPath());
			assertEquals("http://apgw.new/x", ApgwAPIList.getAPGWUrl("/x"));
			assertEquals("https://emma.new/y", EmmaAPIList.getEmmaUrl("/y"));

			// The queued "9999" answer gives false.
			assertFalse(ApgwAPIList.updateURLFromServer());
		} finally {
			// Shutting down in finally frees port 8443 even when an assertion fails.
			https.shutdown();
		}
	}
}
