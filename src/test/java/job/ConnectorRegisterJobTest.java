/*
 * Runs ConnectorRegisterJob through TemplateConfig's Quartz scheduling against a gateway mock that
 * answers every path with ret_code "0000" and an HTTPS mock on 8443 whose URL list points back at
 * that gateway. The test expects, no sooner than about nine seconds after TemplateConfig is built,
 * an alive check, a URL-list fetch, a module-name post and the connector registration, in that
 * order, and then the job removed from the default scheduler.
 */
package job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import common.ApgwAPIList;
import common.ApgwAPIListTest;

import entry.TemplateConfig;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

public class ConnectorRegisterJobTest {

	@Test
	public void registersTenSecondsAfterStartThenDeletesItself() throws Exception {
		MockWebServer apgw = new MockWebServer();
		// A dispatcher instead of a queue, so every call, however many, gets "0000".
		apgw.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setBody("{\"ret_code\":\"0000\"}");
			}
		});
		apgw.start();
		String apgwUrl = "http://localhost:" + apgw.getPort();
		MockWebServer https = ApgwAPIListTest.startHttpsOn8443();
		// Only ApgwUrl is listed, pointing at the same mock, so the registration's api_url and
		// index_path use its base.
		https.enqueue(new MockResponse().setBody("{\"ret_code\":\"0000\",\"url_list\":[{\"name\":\"ApgwUrl\",\"url\":\"" + apgwUrl + "\"}]}"));
		ApgwAPIList.setAPGWUrl(apgwUrl);

		// The job config, scheduler switch and job list are set before TemplateConfig is
		// constructed, as in EchoConnector.
		ConnectorRegisterJob.setJobConfig("echo", "/api", "/index");
		TemplateConfig.enableScheduler = true;
		TemplateConfig.jobs.add(ConnectorRegisterJob.class);
		long start = System.currentTimeMillis();
		new TemplateConfig();

		// The 30-second wait covers the delay before the first run.
		RecordedRequest alive = apgw.takeRequest(30, TimeUnit.SECONDS);
		assertNotNull(alive);
		assertEquals("/connector/utility/aliveCheck", alive.getPath());
		// At least 9000 ms must have passed, a little below the ten seconds in the test's name.
		assertFalse(System.currentTimeMillis() - start < 9000);
		assertEquals("/connector/v1/urlList", https.takeRequest(5, TimeUnit.SECONDS).getPath());
		RecordedRequest name = apgw.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("/connector/v1/module_name", name.getPath());
		// modulename comes from the first argument to setJobConfig.
		assertEquals("echo", new JSONObject(name.getBody().readUtf8()).getString("modulename"));
		RecordedRequest register = apgw.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("POST", register.getMethod());
		// connectorType=fit and connectorSubType equal to the module name are expected here,
		// unlike the others in ApgwAPIListTest.
		assertEquals("/connector/v1/connectors?api_url=" + URLEncoder.encode(apgwUrl + "/api", "UTF-8") + "&index_path="
				+ URLEncoder.encode(apgwUrl + "/index", "UTF-8") + "&moduleName=echo"
				+ "&connectorType=fit&connectorSubType=echo&status=1&systemName=template", register.getPath());

		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		// The key is the class's toString in group1, the name under which the job is expected to
		// be scheduled.
		JobKey key = JobKey.jobKey(ConnectorRegisterJob.class.toString(), "group1");
		// Polls up to 50 times 100 ms, five seconds in all, for the job to delete itself.
		for (int i = 0; i < 50 && scheduler.checkExists(key); i++) {
			Thread.sleep(100);
		}
		assertFalse(scheduler.checkExists(key));
		scheduler.shutdown();
		https.shutdown();
		apgw.shutdown();
	}
}
