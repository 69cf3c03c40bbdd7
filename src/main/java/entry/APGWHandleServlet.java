/*
 * Abstract servlet that turns each JSON POST into a GarroTo handler and hands it to one of two
 * hooks that subclasses override. A request without a jobId goes to apgwCallback with its content;
 * any other request first stores the handler's message, then goes to receiveApgwCall. The parsed
 * body, handler and message sit in instance fields that the hooks read, so doPost is synchronized
 * to stop one request overwriting another's state mid-call.
 */
package entry;

import garroTo.GarroTo;
import garroTo.Constant;
import garroTo.EmmaMessage;

import common.ApgwAPIList;
import common.JSONHelper;

import exception.RequestParseException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class APGWHandleServlet extends HttpServlet {

	protected JSONObject body = null;
	protected GarroTo requestHandler = null;
	protected EmmaMessage message = null;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Stores the filesystem path of the web application root in a static field, so other code
		// can read it without a servlet context.
		Constant.projectPath = getServletContext().getRealPath("/");
		String path = ApgwAPIList.getAPGWUrl("");
		System.out.println(path);
	}

	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) {
		try {
			body = JSONHelper.jsonFromRequest(req);
			requestHandler = new GarroTo(body, req);

			// A null jobId is the only test separating callbacks from calls.
			if (requestHandler.jobId == null) {
				// no jobId, so this is a callback
				apgwCallback((JSONObject) requestHandler.content);
				return;
			}
			
			// handle message
			message = requestHandler.contentHandler.getMessage();
			receiveApgwCall(req, resp);
			
		} catch (RequestParseException e) {
			e.printStackTrace();
			// A body that fails to parse gets a 400 response, and neither hook runs.
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
	
	/**
	 * Default does nothing; subclasses override it and read message and requestHandler set just
	 * before.
	 */
	protected void receiveApgwCall(HttpServletRequest req, HttpServletResponse resp) {
		return;
	}
	
	protected void apgwCallback(JSONObject result) {
		return;
	}
}
