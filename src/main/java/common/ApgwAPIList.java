/*
 * Builds full gateway endpoint URLs by joining a base URL to the path constants below, and wraps a
 * few gateway calls made through ConnectionSetting.connectToURL. The base URL is resolved lazily.
 * The first getAPGWUrl call reads APGW_URL from system.properties on the classpath, then from the
 * Config section of a Config.ini file, and keeps the localhost default if neither has it.
 * setAPGWUrl and updateURLFromServer replace the base URL and mark it loaded, so a value set
 * before the first lookup is not overwritten by the file sources. getContact, getContacts and
 * registerModule all go through getAPGWUrl, so each one triggers the lazy load when needed.
 */
package common;

import garroTo.Constant;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.ini4j.Ini;
import org.ini4j.Profile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApgwAPIList {
	// Message
	public static final String GET_MODULE_ID = "/m2p/getModuleId.api";
	public static final String GET_SERVICE_ID = "/m2p/getServiceId.api";
	public static final String GET_RECEIVER_SERVICE_ID = "/m2p/getReceiverServiceId.api";
	public static final String SET_MODULE_SERVICE = "/m2p/moduleService.api";

	// Machine
	public static final String MACHINE_TYPE = "/m2p/machineType.api";
	public static final String MACHINE_REG = "/m2p/machineReg.api";

	// Active
	public static final String GROUPCHAT = "/emma/groupchat.api";
	public static final String CHAT = "/emma/chat.api";
	/**
	 * Same path as SET_MODULE_SERVICE, so both constants build the same URL.
	 */
	public static final String MODULE_SERVICE = "/m2p/moduleService.api";

	// NAV
	public static final String EID_TO_SERVICE_ID = "/m2p/eid2serviceid.api";

	// Template
	public static final String GetActions = "/connector/v1/actions";
	public static final String PermissionCheck = "/connector/templateAPI/hasPermission";
	public static final String MODULE_SET = "/m2p/moduleSet.api";

	public static final String registerModule = "/connector/v1/connectors";
	public static final String CONNECTOR_ALIVE_CHECK = "/connector/utility/aliveCheck";
	public static final String MODULE_NAME = "/connector/v1/module_name";
	
	
	// Contact
	public static final String GET_CONTACT = "/connector/v1/contacts";

	private static boolean isApgwURLLoaded = false;
	/**
	 * Default base URL, used when no source supplies APGW_URL; it has no trailing slash because
	 * every path constant starts with one.
	 */
	private static String apgwURL = "http://localhost:8080";

	public static synchronized String getAPGWUrl(String apiName) {

		if (!isApgwURLLoaded)
			ApgwAPIList.loadAPGWUrl();

		return apgwURL + apiName;
	}

	private static void loadAPGWUrl() {

		// Marked loaded before any source is read, so if every source fails, loading is not
		// attempted again and the default stays.
		isApgwURLLoaded = true;

		Properties prop = new Properties();
		InputStream input = ApgwAPIList.class.getClassLoader().getResourceAsStream("system.properties");
		// get property
		try {
			// A missing system.properties resource leaves prop empty, so the lookup falls through
			// to Config.ini.
			if (input != null) {
				prop.load(input);
				input.close();
			}
			String urlProperty = prop.getProperty("APGW_URL");
			if (urlProperty != null) {
				ApgwAPIList.setAPGWUrl(urlProperty);
				// system.properties takes priority; returning here skips Config.ini.
				return;
			} else {
				System.out.println("APGW_URL not detected in system.propertie, not changing defalut value");
			}
		} catch (IOException e) {
			System.out.println("APGW_URL not detected in system.propertie, not changing defalut value");
		}

		// projectPath is concatenated directly, so it must end with a path separator for WEB-INF
		// to resolve under it; when it is null the file is looked up relative to the working
		// directory.
		String settingFileName = Constant.projectPath != null ? Constant.projectPath + "WEB-INF/Config.ini" : "Config.ini";
		File f = new File(settingFileName);

		// loading ini setting to configure
		if (f.exists()) {
			try {
				Ini ini = new Ini(new FileReader(settingFileName));
				Profile.Section config_ini = ini.get("Config");
				// Only the APGW_URL key of the Config section is read; a missing section or key
				// keeps the default.
				if (config_ini != null && config_ini.get("APGW_URL") != null) {
					ApgwAPIList.setAPGWUrl(config_ini.get("APGW_URL"));
					return;
				}
			} catch (IOException e) {
				System.out.println("APGW_URL not detected in config.ini, not changing defalut value");
			}
		} else {
			System.out.println("APGW_URL not detected in config.ini, not changing defalut value");
		}

	}

	public static void setAPGWUrl(String url) {
		isApgwURLLoaded = true;
		apgwURL = url;
	}

	/**
	 * Sends a GET to the contacts endpoint with the caller's query string appended unchanged, so
	 * it must already be URL-encoded. Returns the first element of the contacts array, or null
	 * when the call fails, the key is missing or the array is empty.
	 */
	public static JSONObject getContact(String contactQueryString) throws MalformedURLException, JSONException {
		URL apgwUrl = new URL(ApgwAPIList.getAPGWUrl(GET_CONTACT) + "?" + contactQueryString);
		JSONObject response = ConnectionSetting.connectToURL(apgwUrl, null, null, "get", null);

		if (response != null && response.has("contacts")) {
			JSONArray contacts = response.getJSONArray("contacts");
			if (contacts.length() > 0) {
				return contacts.getJSONObject(0);
			}
		}
		return null;
	}
	
	/**
	 * Sends the same request as getContact but returns the whole contacts array. It returns null
	 * only when the response is missing or has no contacts key, so an empty array is returned as
	 * is.
	 */
	public static JSONArray getContacts(String contactQueryString) throws MalformedURLException, JSONException {
		URL apgwUrl = new URL(ApgwAPIList.getAPGWUrl(GET_CONTACT) + "?" + contactQueryString);
		JSONObject response = ConnectionSetting.connectToURL(apgwUrl, null, null, "get", null);

		if (response != null && response.has("contacts")) {
			return response.getJSONArray("contacts");
		}
		return null;
	}

	/**
	 * Registers a connector with a POST whose fields travel in the query string, while the body is
	 * an empty JSON object. api_url and index_path are expanded to full gateway URLs, and null
	 * values become empty strings, except connectorType, which defaults to others. status and
	 * systemName are fixed, and the result is true only when ret_code equals 0000, ignoring case.
	 */
	public static boolean registerModule(String api_url, String index_path, String moduleName, String connectorType, String connectorSubType) {
		try {
			api_url = (api_url == null) ? "" : ApgwAPIList.getAPGWUrl(api_url);
			index_path = (index_path == null) ? "" : ApgwAPIList.getAPGWUrl(index_path);
			moduleName = (moduleName == null) ? "" : moduleName;
			connectorType = (connectorType == null) ? "others" : connectorType;
			connectorSubType = (connectorSubType == null) ? "" : connectorSubType;
			String urlString = ApgwAPIList.getAPGWUrl(registerModule) + "?";
			urlString += "api_url=" + URLEncoder.encode(api_url, "UTF-8");
			urlString += "&index_path=" + URLEncoder.encode(index_path, "UTF-8");
			urlString += "&moduleName=" + URLEncoder.encode(moduleName, "UTF-8");
			urlString += "&connectorType=" + URLEncoder.encode(connectorType, "UTF-8");
			urlString += "&connectorSubType=" + URLEncoder.encode(connectorSubType, "UTF-8");
			urlString += "&status=" + "1";
			urlString += "&systemName=" + "template";

			URL url = new URL(urlString);
			JSONObject result = ConnectionSetting.connectToURL(url, null, null, "post", null);
			// getString throws JSONException when ret_code is absent, and the catch below turns
			// that into false.
			if (result == null || !result.getString("ret_code").equalsIgnoreCase("0000")) {
				return false;
			}
		} catch (MalformedURLException | UnsupportedEncodingException | JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Fetches a URL list from a fixed local HTTPS endpoint and applies entries named EmmaUrl and
	 * ApgwUrl to EmmaAPIList and to this class, ignoring other names. Returns true on a 0000
	 * ret_code even if no entry matched, and false otherwise.
	 */
	public static Boolean updateURLFromServer() {
		try {
			URL url = new URL("https://localhost:8443/connector/v1/urlList");
			JSONObject result = ConnectionSetting.connectToURL(url, null, null, "get", null);
			if (result != null && result.getString("ret_code").equalsIgnoreCase("0000")) {
				JSONArray urlList = result.getJSONArray("url_list");
				for (int i = 0; i < urlList.length(); i++) {
					JSONObject urlEntry = urlList.getJSONObject(i);
					if (urlEntry.getString("name").equalsIgnoreCase("EmmaUrl")) {
						EmmaAPIList.setEmmaUrl(urlEntry.getString("url"));
					}
					if (urlEntry.getString("name").equalsIgnoreCase("ApgwUrl")) {
						ApgwAPIList.setAPGWUrl(urlEntry.getString("url"));
					}
				}
				return true;
			} else {
				System.out.println("APGW_URL not detected in localDB, not changing defalut value" + " , the localDB response is :" + result);
			}

		} catch (MalformedURLException | JSONException e) {
			System.out.println("APGW_URL update failed , connector API not ready yet, should try later");
		}

		return false;
	}

}
