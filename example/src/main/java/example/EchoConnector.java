/*
 * Runs a connector in an embedded Tomcat on port 8081, with one servlet at /echo that answers each
 * gateway call with the received body prefixed by "echo: " and logs any result the gateway sends
 * back later. main sets TemplateConfig's scheduler switch, its job list and the registration job's
 * module name and paths before it constructs TemplateConfig, and starts Tomcat only after that.
 */
package example;

import entry.APGWHandleServlet;
import entry.TemplateConfig;

import garroTo.Constant;
import garroTo.EmmaMessage;
import garroTo.EmmaMessage.EmmaMessageType;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import job.ConnectorRegisterJob;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;

/**
 * A connector web app in an embedded Tomcat: answers each Emma message with its echo and registers
 * itself with the gateway.
 */
public class EchoConnector extends APGWHandleServlet {

	@Override
	protected void receiveApgwCall(HttpServletRequest req, HttpServletResponse resp) {
		System.out.println("echo connector: " + requestHandler.contentHandler.getMsgFrom() + " wrote " + message.body);
		EmmaMessage echo = new EmmaMessage("echo: " + message.body, EmmaMessageType.TEXT);
		// "0000" is the code the tests read back as return_code; false answers inside this HTTP
		// response, whereas an asynchronous answer passes true after willResponseWithAsyncCall.
		requestHandler.resultToAPGW(resp, echo, "0000", false);
	}

	@Override
	protected void apgwCallback(JSONObject result) {
		System.out.println("echo connector: the gateway sent back " + result);
	}

	/** args[0]: the web app root, holding WEB-INF/Config.ini. */
	public static void main(String[] args) throws Exception {
		// With no argument, the root is the relative folder webapp, resolved against the working
		// directory.
		String webapp = args.length > 0 ? args[0] : "webapp";
		System.out.println("echo connector " + Constant.getVersion());

		TemplateConfig.enableScheduler = true;
		TemplateConfig.jobs.add(ConnectorRegisterJob.class);
		ConnectorRegisterJob.setJobConfig("echo", "/echo", "/echo");
		new TemplateConfig();

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("echo-tomcat").toString());
		tomcat.setPort(8081);
		Context context = tomcat.addContext("", new File(webapp).getAbsolutePath());
		// Load-on-startup 1 makes Tomcat initialise the servlet when it starts rather than on the
		// first request.
		Tomcat.addServlet(context, "echo", new EchoConnector()).setLoadOnStartup(1);
		context.addServletMappingDecoded("/echo", "echo");
		tomcat.getConnector();
		tomcat.start();
		System.out.println("echo connector listening on http://localhost:8081/echo");
		tomcat.getServer().await();
	}
}
