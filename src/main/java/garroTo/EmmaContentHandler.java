/*
 * Parses an inbound Emma request into sender, receiver and message fields, and builds the outbound
 * JSON envelopes for replies, messages and bulletin posts. The constructor parses only text/plain
 * content of version 1.0, as a query string. It looks up the service id remotely and creates an
 * EmmaMessage. Static builders share getContent for the common command, protocol and request id,
 * then add receivers. Request ids and timestamps come from the current time in milliseconds.
 */
package garroTo;

import common.ApgwAPIList;
import common.ConnectionSetting;
import common.ContentType;

import exception.RequestParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmmaContentHandler extends BaseContentHandler {

    private JSONObject msgBody = null;

    private String msgFrom = null;

    private String msgReceiver = null;

    private String adLogin = null;

    private String emmaServiceId = null;

    private String msgId = null;

    private EmmaMessage message = null;

    public EmmaContentHandler(Object emmaContent, String contentType, String version) throws RequestParseException {
        super(emmaContent);

        // Any other content type or version leaves every field null, including message, which
        // getAction, getActionId and getExtData all dereference.
        if (contentType.equalsIgnoreCase(ContentType.TEXT_PLAIN) && version.equalsIgnoreCase("1.0")) {
            try {
                Map<String, String> map = ConnectionSetting.splitQuery((String) emmaContent);
                // adLogin and dbMsgId are optional; only these three keys are required.
                if (map.get("msgFrom") == null || map.get("msgReceiver") == null || map.get("msgBody") == null) {
                    throw new RequestParseException("parse apgw request query string error");
                }
                // Only the part before the first @ is kept, e.g. user@host gives user; a value
                // without @ is kept whole.
                msgFrom = map.get("msgFrom").split("@")[0];
                msgReceiver = map.get("msgReceiver").split("@")[0];
                adLogin = map.get("adLogin");
                msgBody = new JSONObject(map.get("msgBody"));
                // Must run after msgReceiver is set, because the lookup sends it as the eid; a
                // failed lookup leaves the service id null and the message is still built.
                this.emmaServiceId = this.emmaServiceId();
                this.msgId = map.get("dbMsgId");
                this.message = new EmmaMessage(msgBody, this.emmaServiceId, this.msgFrom);

            } catch (UnsupportedEncodingException e) {
                throw new RequestParseException("parse apgw request query string error");

            } catch (JSONException e) {
                throw new RequestParseException("parse apgw request emma body error");
            }

        }
    }

    private String emmaServiceId() {
        String result = null;
        try {

            // Posts to the eid-to-service-id endpoint with the receiver's eid as a query
            // parameter.
            URL url = new URL(ApgwAPIList.getAPGWUrl(ApgwAPIList.EID_TO_SERVICE_ID) + "?eid=" + this.msgReceiver);

            JSONObject response = ConnectionSetting.connectToURL(url, null, null, "POST", null);
            // Only a resultCode of 00, compared as text, yields a service id; a missing serviceid
            // key throws JSONException and also ends as null.
            if (response.has("resultCode")) {
                if (response.get("resultCode").toString().equalsIgnoreCase("00")) {
                    result = response.getString("serviceid");
                }
            }

        } catch (MalformedURLException | JSONException e) {
            // lookup failure leaves the service id unset
        }

        return result;
    }

    public String getMsgFrom() {
        return msgFrom;
    }

    public String getAdLogin() {
        return adLogin;
    }
    
    public String getEmmaServiceId() {
    	return this.emmaServiceId;
    }

    public EmmaMessage getMessage() {
        return message;
    }

    /**
     * Fixed protocol descriptor (name emma, version 1.0), shared by every envelope built here and
     * in GarroTo.
     */
    public static JSONObject getProtocal() {
        JSONObject result = new JSONObject();
        try {
            result.put("name", "emma");
            result.put("version", "1.0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds a reply to the original sender. sender is the looked-up service id and the receiver
     * is the account eid from msgFrom. message_id echoes the inbound dbMsgId; when that is null
     * the key is absent, since org.json's put removes keys set to null.
     */
    public JSONObject responseContent(EmmaMessage message) {
        JSONObject result = new JSONObject();
        try {
            result.put("command", "sendmsg");
            result.put("version", "1.0");
            result.put("message", message.body);
            result.put("message_type", message.type.getValue());
            result.put("sender", emmaServiceId);
            JSONObject receiver = new JSONObject();
            receiver.put("type", EmmaReceiver.EmmaReceiverType.ACCOUNT.getValue());
            receiver.put("eid", msgFrom);
            result.put("receiver", receiver);
            result.put("message_id", msgId);
            result.put("timestamp", (new Date()).getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Shared skeleton for outbound messages. One timestamp feeds timestamp, the default message_id
     * and request_id, so when msgId is null all three are equal.
     */
    private static JSONObject getContent(EmmaMessage message, String sender, String msgId) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject content = new JSONObject();

        long timestamp = (new Date()).getTime();
        if (msgId == null) {
            msgId = String.valueOf(timestamp);
        }

        try {
            content.put("command", "sendmsg");
            content.put("version", "1.0");
            content.put("message", message.body);
            content.put("message_type", message.type.getValue());
            content.put("sender", sender);
            content.put("message_id", msgId);
            content.put("timestamp", timestamp);

            result.put("protocol", EmmaContentHandler.getProtocal());
            result.put("request_id", EmmaContentHandler.generateRequestId(timestamp));
            result.put("content-type", ContentType.JSON);
            result.put("content", content);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static JSONObject messageContent(EmmaMessage message, List<EmmaReceiver> emmaReceivers, String sender,
            String msgId) {
        JSONObject result = null;

        try {

            // Receivers are added to this content object in place, and it is the same object
            // already held inside result.
            result = getContent(message, sender, msgId);

            JSONObject content = result.getJSONObject("content");

            JSONArray receivers = new JSONArray();

            // An empty list still sends an empty receivers array.
            for (EmmaReceiver receiver : emmaReceivers) {
                receivers.put(receiver.toJson());
            }

            content.put("receivers", receivers);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The single-receiver form uses the key receiver, not receivers.
     */
    public static JSONObject messageContent(EmmaMessage message, EmmaReceiver emmaReceiver, String sender,
            String msgId) {
        JSONObject result = null;

        try {

            result = getContent(message, sender, msgId);

            JSONObject content = result.getJSONObject("content");

            content.put("receiver", emmaReceiver.toJson());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds a postbulletin request. Unlike getContent, a null msgId becomes an empty string and
     * the envelope carries a ts field. Null start or end times are sent as empty strings, others
     * as yyyy-MM-dd HH:mm:ss in the JVM default time zone.
     */
    public static JSONObject bulletinContent(String poster, String content, String subject, Date startTime,
            Date endTime, String boardId, String msgId, EmmaBulletinFile file) throws IOException {
        JSONObject result = new JSONObject();
        JSONObject resultContent = new JSONObject();
        if (msgId == null) {
            msgId = "";
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {

            resultContent.put("command", "postbulletin");
            resultContent.put("version", "1.0");
            resultContent.put("poster", poster);
            resultContent.put("content", content);
            resultContent.put("subject", subject);

            if (startTime != null) {
                resultContent.put("start_time", sdf.format(startTime));
            } else {
                resultContent.put("start_time", "");
            }
            if (endTime != null) {
                resultContent.put("end_time", sdf.format(endTime));
            } else {
                resultContent.put("end_time", "");
            }

            resultContent.put("board_id", boardId);
            resultContent.put("message_id", msgId);
            resultContent.put("timestamp", (new Date()).getTime());

            // toJson reads the attachment bytes at this point, so a local or remote read failure
            // surfaces as IOException from this method.
            if (file != null) {
                resultContent.put("file", file.toJson());
            }

            result.put("protocol", EmmaContentHandler.getProtocal());
            // Taken separately from the content timestamp, so ts and request_id can differ from it
            // by a few milliseconds.
            final long timestamp = (new Date()).getTime();
            result.put("ts", timestamp);
            result.put("request_id", EmmaContentHandler.generateRequestId(timestamp));
            result.put("content-type", ContentType.JSON);
            result.put("content", resultContent);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A request id is the millisecond timestamp as decimal text, so two envelopes built in the
     * same millisecond share an id.
     */
    private static String generateRequestId(long timestamp) {
        return Long.toString(timestamp);
    }

    /**
     * These three delegate to the parsed message and depend on the constructor having taken the
     * text/plain 1.0 path.
     */
    public JSONObject getAction() {
    	return this.message.getReferAction();
    }

	public int getActionId() {
		return this.message.referCommandId;
	}
	
	public JSONObject getExtData() {
		return this.message.extData;
	}
}
