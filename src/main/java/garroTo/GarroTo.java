/*
 * Handles one inbound request envelope and its reply. The JSON constructor reads protocol, content
 * type, content, ts and optional url and request_id from the body. It takes the job and service
 * ids from request headers and hands content to an EmmaContentHandler. A reply is either written
 * straight to the servlet response or, when async, acknowledged with 202 and later posted to the
 * response endpoint with the job id header.
 */
package garroTo;

import common.ApgwAPIList;
import common.ConnectionSetting;
import common.ContentType;

import exception.RequestParseException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ContentHandler;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GarroTo {
    
    public String transactionId = null;
    public String jobId= null;
	
	public EmmaContentHandler contentHandler = null;
    
    public String protocalName = null;
    public String protocalVersion = null;
    public String contentType = null;
    public Object content = null;
    public String url = null;
    public Long ts;
    public String request_id = null;
    
    public String service_id;
    
    public GarroTo (JSONObject requestBody, HttpServletRequest request) throws RequestParseException {
        try {
            this.protocalName = requestBody.getJSONObject("protocol").getString("name");
            this.protocalVersion = requestBody.getJSONObject("protocol").getString("version");
            this.contentType = requestBody.getString("content-type");
            // contentType must be assigned first, since getRequestContent branches on it.
            this.content = this.getRequestContent(requestBody);
            // ts is required, so a missing ts fails the parse, while url and request_id are
            // optional.
            this.ts = requestBody.getLong("ts");
        
        
        
        if(requestBody.has("url")) {
            this.url = requestBody.getString("url");
            
        }
        if(requestBody.has("request_id")) {
            this.request_id =  requestBody.getString("request_id");
        }
		// Absent headers come back as null, leaving jobId or service_id null.
		this.jobId = request.getHeader("FET_APGW_JOB_ID");
        this.service_id = request.getHeader("FET_APGW_SERVICE_ID");
        // A RequestParseException from the handler passes through unchanged; only JSONException is
        // mapped here.
        this.contentHandler = new EmmaContentHandler(this.content, this.contentType, this.protocalVersion);
        } catch (JSONException e) {
            throw new RequestParseException("parse apgw request body error");
        }
    }
    
    public GarroTo(String svc_id) {
	    this.service_id = svc_id;

    }   
    
    /**
     * Content is a JSON object for the JSON content type and a raw string for text/plain; any
     * other type yields null, which EmmaContentHandler then does not parse.
     */
    public Object getRequestContent(JSONObject requestBody) throws JSONException {
        Object result = null;
        if(contentType.equalsIgnoreCase(ContentType.JSON)) {
            result = requestBody.getJSONObject("content");
            
        } else if(contentType.equalsIgnoreCase(ContentType.TEXT_PLAIN)) {
            result = requestBody.getString("content");
        }
        return result;
    }
    
    /**
     * Wraps contentHandler's reply content in the protocol, ts and ack_id base, so it needs the
     * JSON constructor to have set contentHandler.
     */
    public JSONObject generateEmmaResponse(EmmaMessage message) {
        JSONObject result = this.getResponseBase();
        try {
            result.put("content-type", ContentType.JSON);
            result.put("content", contentHandler.responseContent(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    public static JSONObject apgwRequestContent(ContentHandler contentHandler) {
        JSONObject result = new JSONObject();
        return result;
    }
    
    private JSONObject getResponseBase() {
        JSONObject result = new JSONObject();
        try {
            result.put("protocol", EmmaContentHandler.getProtocal());
            result.put("ts", (new Date()).getTime());
            // The inbound request_id is echoed as ack_id; when it was absent, the key is left out.
            result.put("ack_id", request_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    public Response resultToAPGW(HttpServletResponse response, EmmaMessage message, String return_code, Boolean isAsync) {
        JSONObject responseJson = this.generateEmmaResponse(message);
        try {
            responseJson.put("return_code", return_code);
            // Overwrites the ts set in getResponseBase with a fresh time.
            responseJson.put("ts", (new Date()).getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // An async reply is posted with the stored job id to the response endpoint, and the caller
        // gets the Response. A sync reply is written to the servlet response with status 200, and
        // null is returned.
        if(isAsync) {
            Request.Builder builder = new Request.Builder()
            										.addHeader("FET_APGW_JOB_ID", this.jobId)
            										.url(ApgwAPIList.getAPGWUrl("/apgw2/response"))
            										.post(RequestBody.create(ConnectionSetting.JSON, responseJson.toString()));
            
            OkHttpClient client = ConnectionSetting.createHttpClient(true);
            return ConnectionSetting.doRequest(builder.build(), client);
        } else {
            response.setContentType("application/json;charset=UTF-8");
            response.setStatus(HttpServletResponse.SC_OK);
            try {
                PrintWriter out = response.getWriter();
                out.print(responseJson.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
            
        }
    }
    
    /**
     * Sends 202 with an empty JSON object, for the case where resultToAPGW will deliver the real
     * reply asynchronously later.
     */
    public void willResponseWithAsyncCall(HttpServletResponse response) {
        response.setContentType("application/json;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_ACCEPTED);
        try {
            PrintWriter out = response.getWriter();
            out.print("{}");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Stamps ts on requestBody in place, so the caller's object is changed, then posts it to the
     * request endpoint of the target service.
     */
    public static Response requestToAPGW(JSONObject requestBody, String service_id, String target_svc_id) throws MalformedURLException {
		try {
			requestBody.put("ts", (new Date()).getTime());
		} catch (JSONException e) {
			  e.printStackTrace();
		}
		Request.Builder builder = new Request.Builder()
														.addHeader("FET_SERVICE_ID", service_id)
														.url(ApgwAPIList.getAPGWUrl("/apgw2/request/"+target_svc_id))
														.post(RequestBody.create(ConnectionSetting.JSON, requestBody.toString()));
		OkHttpClient client = ConnectionSetting.createHttpClient(true);	
  	
        return ConnectionSetting.doRequest(builder.build(), client);
    }
    
    
	/**
	 * Reads the action's id as text, so numeric and string ids both work if they parse as an int.
	 */
	public boolean hasActionPermission(JSONObject referAction) throws Exception {
		return hasActionPermission(referAction.get("id").toString());
	}
    
	/**
	 * Ids below 1 are allowed without a remote check. Otherwise a 200 from the permission endpoint
	 * allows the action and any other status denies it. A non-numeric id throws
	 * NumberFormatException.
	 */
	public boolean hasActionPermission(String commandId) throws Exception {
		if(Integer.parseInt(commandId) < 1) {
			return true;
		}
		
		String url = ApgwAPIList.getAPGWUrl(ApgwAPIList.PermissionCheck);
		// Both values are URL-encoded, and a null sender becomes the text null through
		// String.valueOf.
		url += "?action_id="+URLEncoder.encode(commandId, "UTF-8")+"&message_from="+URLEncoder.encode(String.valueOf(contentHandler.getMsgFrom()), "UTF-8");
		Request.Builder builder = new Request.Builder().url(url).get();
		OkHttpClient client = ConnectionSetting.createHttpClient(true);
		Response response = ConnectionSetting.doRequest(builder.build(), client);
		response.close();
		if(response.code() == 200) {
			return true;
		} else {
			return false;
		}
	}
    
    
}
