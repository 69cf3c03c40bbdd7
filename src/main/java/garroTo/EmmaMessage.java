/*
 * Represents one Emma message: a body string, a type, an optional ext object and a referred
 * command id. The JSON constructor parses an inbound message body and derives the type from its
 * tag. The string constructor and the static image factories build outbound messages whose body is
 * Base64 image data. getReferAction fetches the referred action from a remote endpoint when the
 * command id is positive.
 */
package garroTo;

import common.ApgwAPIList;
import common.ConnectionSetting;

import exception.EmmaMessageException;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tomcat.util.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class EmmaMessage {

    public static enum EmmaMessageType {
        IMAGE("image"), 
        TEXT("text"), 
        PHOTO("photo"), 
        VOICE("voice"), 
        UNKNOWN("unknown");
        
        private String value;

        private EmmaMessageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static EmmaMessageType fromString(String text) {
            for (EmmaMessageType m : EmmaMessageType.values()) {
                if (m.getValue().equalsIgnoreCase(text)) {
                    return m;
                }
            }
            return null;
        }
    };

    public String body = null;
    public EmmaMessageType type = null;
    public int referCommandId = -1;
    public JSONObject extData = null;

    public EmmaMessage(JSONObject msgBody, String emmaServiceId, String msgFrom) throws JSONException {
        this.body = msgBody.getString("body");
        // An absent ext becomes an empty object, so extData is non-null after this constructor.
        if (msgBody.has("ext")) {
        	this.extData = msgBody.getJSONObject("ext");
        } else {
        	this.extData = new JSONObject();
        }

        // A missing or non-integer command_id falls back to -1, which getReferAction treats as no
        // action.
        try {
        	this.referCommandId = this.extData.getInt("command_id");
        } catch (JSONException e) {
        	this.referCommandId = -1;
        }

        // The tag message maps to TEXT; getString throws JSONException when tag is absent, which
        // fails the whole parse.
        if (msgBody.getString("tag").equalsIgnoreCase("message")) {

            this.type = EmmaMessageType.TEXT;

        } else if (msgBody.getString("tag").equalsIgnoreCase(EmmaMessageType.IMAGE.getValue())) {
            this.type = EmmaMessageType.IMAGE;

            String bodyString = msgBody.getString("body");
            // Keeps only the eid value up to the first #, e.g. a body of x?eid=42#frag becomes
            // eid=42; a body without eid= is left unchanged.
            String [] bodyToken = bodyString.split("eid=");
            if(bodyToken.length > 1) {
                String externalActionId = bodyToken[1].split("#")[0];
                this.body = "eid="+externalActionId;
            }
            
        } else if(EmmaMessageType.fromString(msgBody.getString("tag")) != null) {
            this.type = EmmaMessageType.fromString(msgBody.getString("tag"));
        } else {
            this.type = EmmaMessageType.UNKNOWN;
        }

    }

    public JSONObject getReferAction() {
        // Command ids of 0 or below, including the default -1, skip the network call.
        if(this.referCommandId < 1) {
        	return null;
        }
        String url = ApgwAPIList.getAPGWUrl(ApgwAPIList.GetActions) + "/" + referCommandId;
        
		Request.Builder builder = new Request.Builder().url(url)
		.addHeader("API_Key", "template")
		.get();
		OkHttpClient client = ConnectionSetting.createHttpClient(true);	
        
        Response response = ConnectionSetting.doRequest(builder.build(), client);
        // Only status 200 is parsed; any other status or an unparseable body returns null.
        if(response.code() == 200) {
        	try {
				return new JSONObject(response.body().string());
			} catch (JSONException|IOException e) {
				e.printStackTrace();
				return null;
			}
        } else {
            response.close();
            return null;
        }
	}

    /**
     * Leaves referCommandId at -1 and extData null.
     */
    public EmmaMessage(String returnBody, EmmaMessageType returnType) {
        this.body = returnBody;
        this.type = returnType;
    }

    /**
     * Downloads the whole image and Base64-encodes it without checking that the bytes are an
     * image, unlike the File overload.
     */
    public static EmmaMessage getEmmaImageMessage(String url) throws EmmaMessageException {
        URL parseUrl = null;
        byte[] imageBytes = null;
        try {
            parseUrl = new URL(url);
            imageBytes = IOUtils.toByteArray(parseUrl);
        } catch (MalformedURLException e) {
            throw new EmmaMessageException("URL錯誤！");
        } catch (IOException e) {
            throw new EmmaMessageException("圖片解析錯誤！");
        }
        byte[] encoded = Base64.encodeBase64(imageBytes);
        String encodedFile = new String(encoded);

        return new EmmaMessage(encodedFile, EmmaMessageType.IMAGE);
    }

    public static EmmaMessage getEmmaImageMessage(File file) throws EmmaMessageException {
        byte[] fileBytes = null;
        try {
            // ImageIO.read returns null when no registered reader recognises the file, and that
            // case becomes an EmmaMessageException before the bytes are read.
            Image image = ImageIO.read(file);
            if (image == null) {

                throw new EmmaMessageException("此檔案不是圖片！");
            }
            fileBytes = FileUtils.readFileToByteArray(file);
        } catch (IOException ex) {

            throw new EmmaMessageException("檔案解析錯誤！");
        }
        byte[] encoded = Base64.encodeBase64(fileBytes);
        String encodedFile = new String(encoded);

        return new EmmaMessage(encodedFile, EmmaMessageType.IMAGE);
    }

}
