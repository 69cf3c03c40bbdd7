/*
 * Runs a real embedded Tomcat with an APGWHandleServlet subclass at /echo, configured through a
 * temporary WEB-INF/Config.ini whose gateway address is a MockWebServer. The mock answers by path
 * through a Dispatcher, so any number of calls get answers, and tests read the recorded requests
 * in arrival order with takeRequest. Because that server is shared by all tests, each test takes
 * every request it causes; a leftover would be read by a later test instead. Tests post Emma
 * envelopes over OkHttp and check the HTTP answer, what the servlet stored in the static fields
 * reset before each test, and the gateway calls made.
 */
package entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import garroTo.EmmaMessage;
import garroTo.EmmaMessage.EmmaMessageType;
import garroTo.GarroTo;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APGWHandleServletTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One server for the whole class, started in start and stopped in stop.
	 */
	static MockWebServer apgw = new MockWebServer();
	static Tomcat tomcat;
	/**
	 * Written on Tomcat request threads and read on the test thread, hence volatile.
	 */
	static volatile GarroTo handled;
	static volatile JSONObject callback;
	static volatile int calls;
	/**
	 * A CountDownLatch cannot be reset, so reset builds new ones before each test.
	 */
	static CountDownLatch slowEntered;
	static CountDownLatch overlapped;

	/** A connector as a web app writes one: echoes the message, or answers later when asked to. */
	public static class EchoServlet extends APGWHandleServlet {
		@Override
		protected void receiveApgwCall(HttpServletRequest req, HttpServletResponse resp) {
			// Keeps this request's handler so tests can inspect its job id and parsed content
			// after the answer.
			handled = requestHandler;
			calls++;
			if (message.body.equals("slow")) {
				slowEntered.countDown();
				try {
					// If no other request arrives within a second, the call continues anyway; an
					// interrupt is ignored.
					overlapped.await(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			} else {
				overlapped.countDown();
			}
			if (message.body.equals("async")) {
				// The call is marked asynchronous before resultToAPGW is called with true; the
				// test expects a 202 with "{}" and then a POST of the answer to /apgw2/response.
				requestHandler.willResponseWithAsyncCall(resp);
				requestHandler.resultToAPGW(resp, new EmmaMessage("later", EmmaMessageType.TEXT), "0000", true);
			} else {
				requestHandler.resultToAPGW(resp, new EmmaMessage("got " + message.body, EmmaMessageType.TEXT), "0000", false);
			}
		}

		@Override
		protected void apgwCallback(JSONObject result) {
			callback = result;
			calls++;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Routes: eid bot1 maps to service id svc-1 with resultCode "00", any other eid gets "01",
		// action 7 has a definition, and the permission check for action 7 from the sender gets an
		// empty 200.
		apgw.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				if (path.equals("/m2p/eid2serviceid.api?eid=bot1")) {
					return new MockResponse().setBody("{\"resultCode\":\"00\",\"serviceid\":\"svc-1\"}");
				} else if (path.startsWith("/m2p/eid2serviceid.api")) {
					return new MockResponse().setBody("{\"resultCode\":\"01\"}");
				} else if (path.equals("/connector/v1/actions/7")) {
					return new MockResponse().setBody("{\"id\":7,\"name\":\"leave\"}");
				} else if (path.equals("/connector/templateAPI/hasPermission?action_id=7&message_from=alice")) {
					return new MockResponse();
				}
				// /apgw2/ paths get 200 and "{}"; every other path gets 403, which the permission
				// test relies on for action 8.
				return new MockResponse().setResponseCode(path.startsWith("/apgw2/") ? 200 : 403).setBody("{}");
			}
		});
		apgw.start();

		File webapp = folder.newFolder("webapp");
		new File(webapp, "WEB-INF").mkdir();
		Files.write(new File(webapp, "WEB-INF/Config.ini").toPath(),
				("[Config]\nAPGW_URL = http://localhost:" + apgw.getPort() + "\nEMMA_URL = https://localhost\n").getBytes("UTF-8"));

		tomcat = new Tomcat();
		tomcat.setBaseDir(folder.newFolder("tomcat").getPath());
		// Port 0 lets the system pick; post reads the bound port back from the connector.
		tomcat.setPort(0);
		Context context = tomcat.addContext("", webapp.getPath());
		Tomcat.addServlet(context, "echo", new EchoServlet()).setLoadOnStartup(1);
		context.addServletMappingDecoded("/echo", "echo");
		tomcat.getConnector();
		tomcat.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		apgw.shutdown();
	}

	@Before
	public void reset() {
		handled = null;
		callback = null;
		calls = 0;
		slowEntered = new CountDownLatch(1);
		overlapped = new CountDownLatch(1);
	}

	/**
	 * Builds an Emma envelope whose content is a form-encoded string: sender and receiver as
	 * at-sign names with %40 for '@', and msgBody as URL-encoded JSON carrying the body and ext
	 * with command_id 7 and key k. The body goes into the JSON unescaped, so callers pass plain
	 * words; request_id r-1 is what the answer must echo as ack_id.
	 */
	private static String emmaCall(String receiver, String body) throws Exception {
		String msgBody = "{\"tag\":\"message\",\"body\":\"" + body + "\",\"ext\":{\"command_id\":7,\"k\":\"v\"}}";
		String content = "msgFrom=alice%40corp&msgReceiver=" + receiver + "%40corp&adLogin=alice&msgBody="
				+ URLEncoder.encode(msgBody, "UTF-8") + "&dbMsgId=m-1";
		return new JSONObject().put("protocol", new JSONObject().put("name", "emma").put("version", "1.0"))
				.put("content-type", "text/plain").put("content", content).put("ts", 1L).put("request_id", "r-1").toString();
	}

	/**
	 * Sends the FET_APGW_JOB_ID header only when a job id is given; the 30-second read timeout
	 * leaves room for the slow servlet.
	 */
	private static Response post(String body, String jobId) throws Exception {
		Request.Builder request = new Request.Builder().url("http://localhost:" + tomcat.getConnector().getLocalPort() + "/echo")
				.post(RequestBody.create(MediaType.parse("application/json"), body));
		if (jobId != null) {
			request.header("FET_APGW_JOB_ID", jobId);
		}
		return new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build().newCall(request.build()).execute();
	}

	@Test
	public void emmaCallIsAnsweredSynchronouslyFromTheServiceIdAndIds() throws Exception {
		Response response = post(emmaCall("bot1", "hello"), "job-1");
		assertEquals(200, response.code());
		JSONObject answer = new JSONObject(response.body().string());
		assertEquals("r-1", answer.getString("ack_id"));
		assertEquals("0000", answer.getString("return_code"));
		JSONObject content = answer.getJSONObject("content");
		assertEquals("sendmsg", content.getString("command"));
		assertEquals("got hello", content.getString("message"));
		assertEquals("svc-1", content.getString("sender"));
		assertEquals("alice", content.getJSONObject("receiver").getString("eid"));
		assertEquals("m-1", content.getString("message_id"));

		// The only gateway call is the service-id lookup for the receiver, sent as a POST with the
		// eid in the query.
		RecordedRequest lookup = apgw.takeRequest();
		assertEquals("POST", lookup.getMethod());
		assertEquals("/m2p/eid2serviceid.api?eid=bot1", lookup.getPath());
		// The handler kept the job id from the request header, plus the parsed message type and
		// ext data.
		assertEquals("job-1", handled.jobId);
		assertEquals(EmmaMessageType.TEXT, handled.contentHandler.getMessage().type);
		assertEquals("v", handled.contentHandler.getExtData().getString("k"));
	}

	@Test
	public void concurrentCallsEachAnswerTheirOwnMessage() throws Exception {
		// The slow request runs on another thread; once it is inside the servlet, the fast one
		// releases it, and each answer must carry its own body, so handling state is not shared
		// between requests.
		Future<Response> slow = Executors.newSingleThreadExecutor().submit(() -> post(emmaCall("bot1", "slow"), "job-6"));
		// await returns false after ten seconds without failing, and the test then goes on.
		slowEntered.await(10, TimeUnit.SECONDS);
		Response fast = post(emmaCall("bot1", "fast"), "job-7");
		String slowAnswer = slow.get().body().string();
		// Drains the two service-id lookups so later tests do not read them.
		apgw.takeRequest();
		apgw.takeRequest();
		assertEquals("got slow", new JSONObject(slowAnswer).getJSONObject("content").getString("message"));
		assertEquals("got fast", new JSONObject(fast.body().string()).getJSONObject("content").getString("message"));
	}

	@Test
	public void asyncAnswerIs202ThenPostedToTheGateway() throws Exception {
		Response response = post(emmaCall("bot1", "async"), "job-2");
		assertEquals(202, response.code());
		assertEquals("{}", response.body().string());

		// The first recorded request is the lookup; the second is the answer posted
		// asynchronously.
		apgw.takeRequest();
		RecordedRequest later = apgw.takeRequest();
		assertEquals("POST", later.getMethod());
		assertEquals("/apgw2/response", later.getPath());
		assertEquals("job-2", later.getHeader("FET_APGW_JOB_ID"));
		JSONObject body = new JSONObject(later.getBody().readUtf8());
		assertEquals("r-1", body.getString("ack_id"));
		assertEquals("later", body.getJSONObject("content").getString("message"));
	}

	@Test
	public void callWithoutJobIdIsACallbackAndBadBodiesCallNothing() throws Exception {
		// An envelope with JSON content, no request_id and, in post, no job id is expected to
		// reach apgwCallback only, leaving handled null.
		String result = new JSONObject().put("protocol", new JSONObject().put("name", "emma").put("version", "1.0"))
				.put("content-type", "application/json").put("content", new JSONObject().put("status", "sent")).put("ts", 2L).toString();
		post(result, null);
		assertEquals("sent", callback.getString("status"));
		assertNull(handled);

		// calls counts entries into both overridden methods, so zero after these two posts shows
		// that neither a body that is not JSON nor an envelope without ts reached either method.
		calls = 0;
		post("this is no json", "job-3");
		JSONObject noTs = new JSONObject(result);
		noTs.remove("ts");
		post(noTs.toString(), null);
		assertEquals(0, calls);
	}

	@Test
	public void unknownEidLeavesTheServiceIdNull() throws Exception {
		// The dispatcher answers "01" for this eid, so no service id is set and the answer has no
		// sender.
		JSONObject answer = new JSONObject(post(emmaCall("stranger", "hi"), "job-4").body().string());
		apgw.takeRequest();
		assertNull(handled.contentHandler.getEmmaServiceId());
		assertFalse(answer.getJSONObject("content").has("sender"));
	}

	@Test
	public void referredActionIsFetchedAndPermissionChecked() throws Exception {
		post(emmaCall("bot1", "act"), "job-5");
		apgw.takeRequest();

		assertEquals(7, handled.contentHandler.getActionId());
		JSONObject action = handled.contentHandler.getAction();
		assertEquals("leave", action.getString("name"));
		// The action fetch is recorded after the lookup and carries the API_Key header.
		RecordedRequest fetch = apgw.takeRequest();
		assertEquals("/connector/v1/actions/7", fetch.getPath());
		assertEquals("template", fetch.getHeader("API_Key"));

		// An empty 200 from the permission URL, built from the action id and the sender, counts as
		// allowed.
		assertTrue(handled.hasActionPermission(action));
		assertEquals("/connector/templateAPI/hasPermission?action_id=7&message_from=alice", apgw.takeRequest().getPath());
		// The dispatcher gives 403 for action 8, so permission is refused; the request is drained.
		assertFalse(handled.hasActionPermission("8"));
		apgw.takeRequest();
		// Action "0" is allowed with no gateway call, as the empty 300 ms poll shows.
		assertTrue(handled.hasActionPermission("0"));
		assertNull(apgw.takeRequest(300, TimeUnit.MILLISECONDS));
	}
}
