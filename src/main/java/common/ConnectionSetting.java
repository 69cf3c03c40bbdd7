/*
 * Shared HTTP plumbing built on OkHttp. The URL-based connectToURL turns a URL, a method and JSON
 * parameters into a request, optionally with Basic auth and extra headers, sends it on a fresh
 * client and parses the body as a JSONObject. createHttpClient installs the socket factory from
 * getSSLSocketFactoryNoValidate together with trustAllCerts and a hostname verifier that returns
 * true, and the URL-based connectToURL always requests that setup. The socket factory is built
 * once and cached in a static field. splitQuery and sshSetting are standalone helpers for parsing
 * query strings and for opening an SSH local port forward.
 */
package common;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionSetting {
	
	/**
	 * Content type for the POST, PUT and PATCH bodies that connectToURL builds from params.
	 */
	public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	protected static SSLSocketFactory noValidateSSLSocketFactory = null; // singleton

	/**
	 * Each check returns without throwing, and createHttpClient casts element zero to
	 * X509TrustManager, so this must stay the first entry.
	 */
	public static TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) {
		}
	} };

	/**
	 * Lazily builds and caches the factory. If SSLContext setup throws, the field stays null, null
	 * is returned and creation is retried on the next call; the method is not synchronized, so
	 * concurrent first calls may each build one.
	 */
	public static SSLSocketFactory getSSLSocketFactoryNoValidate() {

		if (noValidateSSLSocketFactory != null)
			return noValidateSSLSocketFactory;

		try {

			// Install the all-trusting trust manager
			SSLContext sc = SSLContext.getInstance("SSL");

			sc.init(null, trustAllCerts, new SecureRandom());
			noValidateSSLSocketFactory = sc.getSocketFactory();

		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			e.printStackTrace();
		}

		return noValidateSSLSocketFactory;
	}

	/**
	 * Splits on & and then on the first = only, so a=b=c maps a to b=c, and pairs with no = are
	 * skipped. A repeated key keeps the last value but its first position in the LinkedHashMap.
	 * Both sides are URL-decoded as UTF-8, so + becomes a space.
	 */
	public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			if (idx < 0)
				continue;
			query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		}
		return query_pairs;
	}

	/**
	 * Joins user and password with a colon (u and p give u:p) and Base64-encodes the result; if
	 * encoding throws, the header value is just Basic followed by a space.
	 */
	public static String getBasicAuthorization(String user, String password) {
		String authString = user + ":" + password;
		String base64auth = "";
		try {
			base64auth = common.Base64.encode(authString);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "Basic " + base64auth;
	}

	public static JSONObject connectToURL(URL url, String user, String password, String method, JSONObject params) {
		return(connectToURL(url,user,password,method,params,null));
	}
	
	/**
	 * For GET, params become a URL-encoded query string appended after ?, so the URL must not
	 * already carry a query; each pair ends with &, e.g. {a:1} gives ?a=1&. DELETE sends no body.
	 * Any other method sends params as JSON, or an empty object when null; a method other than
	 * post, put or patch sets nothing, so the builder's default GET applies.
	 */
	public static JSONObject connectToURL(URL url, String user, String password, String method, JSONObject params, Map<String, String> headers) {

		Request.Builder builder = builderWithBasicAuthHeader(user, password);
		// addHeader appends rather than replaces, so a caller-supplied Authorization becomes a
		// second value next to the Basic one.
		if(headers != null) {
			for(String key: headers.keySet()) {
				builder.addHeader(key, headers.get(key));
			}
		}
		if (method.equalsIgnoreCase("get")) {

			if (params != null) {
				StringBuilder queryString = new StringBuilder();
				Iterator<String> keys = params.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					try {
						queryString.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8") + "&");
					} catch (JSONException | UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				try {
					url = new URL(url.toString() + "?" + queryString.toString());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			builder = builder.get();
		} else if (method.equalsIgnoreCase("delete")) {
			builder = builder.delete();
		} else {
			if (params == null)
				params = new JSONObject();
			if (method.equalsIgnoreCase("post")) {
				builder = builder.post(RequestBody.create(ConnectionSetting.JSON, params.toString()));
			} else if (method.equalsIgnoreCase("put")) {
				builder = builder.put(RequestBody.create(ConnectionSetting.JSON, params.toString()));
			} else if (method.equalsIgnoreCase("patch")) {
				builder = builder.patch(RequestBody.create(ConnectionSetting.JSON, params.toString()));
			}

		}

		Request request = builder.url(url).build();
		// A new client is built on every call, always with skipSSL set to true.
		OkHttpClient client = ConnectionSetting.createHttpClient(true);
		return ConnectionSetting.connectToURL(request, client);
	}

	/**
	 * Adds Authorization only when both user and password are non-null; otherwise the builder
	 * starts with no headers.
	 */
	public static Request.Builder builderWithBasicAuthHeader(String user, String password) {
		Request.Builder builder = new Request.Builder();
		if (user != null && password != null) {
			builder.addHeader("Authorization", ConnectionSetting.getBasicAuthorization(user, password));
		}
		return builder;
	}

	/**
	 * When skipSSL is true, the cached socket factory and trustAllCerts[0] are installed and the
	 * hostname verifier accepts any name; when it is false, OkHttp's defaults apply.
	 */
	public static OkHttpClient createHttpClient(Boolean skipSSL) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		if (skipSSL) {
			builder.sslSocketFactory(getSSLSocketFactoryNoValidate(), (X509TrustManager) trustAllCerts[0]);

			builder.hostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		}
		return builder.build();
	}

	/**
	 * Returns the Response of a synchronous call, or null when the call throws IOException.
	 */
	public static Response doRequest(Request request, OkHttpClient client) {
		try {
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) {
				response.close();
			}
			return response;
		} catch (IOException e) {
			System.out.print("request failed to : " + request.url().toString() + ", error message is :" + e.getMessage());
			return null;
		}
	}

	/**
	 * Executes synchronously and reads the whole body as a string, whatever the HTTP status. An
	 * empty body, a network failure and a JSON parse failure all yield null, the failures also
	 * being printed, so callers cannot tell these cases apart.
	 */
	public static JSONObject connectToURL(Request request, OkHttpClient client) {
		try {

			ResponseBody body = client.newCall(request).execute().body();
			String responseString = body.string();
			body.close();

			if (responseString.length() == 0)
				return null;

			return new JSONObject(responseString);

		} catch (IOException e) {
			System.out.print("request failed to : " + request.url().toString() + ", error message is :" + e.getMessage());
		} catch (JSONException e) {
			System.out.print("request failed to : " + request.url().toString() + ", error message is :" + e.getMessage());
		}

		return null;
	}

	/**
	 * Opens a password-authenticated SSH session to sshHost and forwards local port lport to
	 * rhost:rport through it. The session is neither kept nor returned, and any failure is only
	 * printed to stderr.
	 */
	public static void sshSetting(String sshUser, String sshPwd, String sshHost, int sshPort, int lport, String rhost, int rport) {
		try {
			JSch jsch = new JSch();
			Session session = jsch.getSession(sshUser, sshHost, sshPort);
			session.setPassword(sshPwd);
			session.setConfig("StrictHostKeyChecking", "no");
			System.out.println("Establishing Connection...");
			session.connect();
			int assignedPort = session.setPortForwardingL(lport, rhost, rport);
			System.out.println("localhost:" + assignedPort + " -> " + rhost + ":" + rport);
		} catch (Exception e) {
			System.err.print(e);
		}
	}

}
