// A stand-in for the API gateway (APGW), for running the library by hand: it is not the gateway.
// It answers the calls the library makes from its own state and the seed in stubs/apgw.properties.
// Start from the project's root: java stubs/ApgwStub.java [seed file]
// It listens on http://localhost:8080 and https://localhost:8443 (a self-signed key made at start).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApgwStub {

	static final String HTTP_URL = "http://localhost:8080";
	static final String HTTPS_URL = "https://localhost:8443";

	static final Properties seed = new Properties();
	static final Map<String, String> moduleNames = new ConcurrentHashMap<>();
	static final Map<String, String> connectors = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		try (FileReader reader = new FileReader(args.length > 0 ? args[0] : "stubs/apgw.properties")) {
			seed.load(reader);
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", ApgwStub::handle);
			server.start();
		}
		System.out.println("stand-in APGW listening on " + HTTP_URL + " and " + HTTPS_URL);
	}

	static SSLContext selfSignedContext() throws Exception {
		Path dir = Files.createTempDirectory("apgw-stub");
		String store = dir.resolve("apgw.p12").toString();
		char[] pass = "changeit".toCharArray();
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "apgw", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
				"-keystore", store, "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	static void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String answer;
		String did;
		try {
			if (path.equals("/connector/utility/aliveCheck")) {
				answer = "{\"status\":\"alive\"}";
				did = "alive";
			} else if (path.equals("/connector/v1/urlList")) {
				answer = "{\"ret_code\":\"0000\",\"url_list\":[{\"name\":\"ApgwUrl\",\"url\":\"" + HTTP_URL
						+ "\"},{\"name\":\"EmmaUrl\",\"url\":\"" + HTTPS_URL + "\"}]}";
				did = "gave ApgwUrl " + HTTP_URL + ", EmmaUrl " + HTTPS_URL;
			} else if (path.equals("/connector/v1/module_name") && method.equals("POST")) {
				Matcher m = Pattern.compile("\"modulename\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
				if (m.find()) {
					moduleNames.put(m.group(1), m.group(1));
					answer = "{\"ret_code\":\"0000\"}";
					did = "kept module name " + m.group(1);
				} else {
					answer = "{\"ret_code\":\"0002\",\"message\":\"no modulename\"}";
					did = "refused: no modulename in " + body;
				}
			} else if (path.equals("/connector/v1/connectors") && method.equals("POST")) {
				String module = query.getOrDefault("moduleName", "");
				if (connectors.putIfAbsent(module, query.toString()) == null) {
					answer = "{\"ret_code\":\"0000\"}";
					did = "registered connector " + query;
				} else {
					answer = "{\"ret_code\":\"0001\",\"message\":\"module " + json(module) + " is registered already\"}";
					did = "refused: module " + module + " is registered already";
				}
			} else if (path.equals("/connector/v1/contacts")) {
				List<String> found = new ArrayList<>();
				for (int n = 1; seed.containsKey("contact." + n); n++) {
					String[] f = seed.getProperty("contact." + n).split(",");
					Map<String, String> contact = new LinkedHashMap<>();
					contact.put("eid", f[0].trim());
					contact.put("email", f[1].trim());
					contact.put("name", f[2].trim());
					if (contact.entrySet().containsAll(query.entrySet())) {
						found.add("{\"eid\":\"" + json(contact.get("eid")) + "\",\"email\":\"" + json(contact.get("email"))
								+ "\",\"name\":\"" + json(contact.get("name")) + "\"}");
					}
				}
				answer = "{\"contacts\":[" + String.join(",", found) + "]}";
				did = found.size() + " contact(s) for " + query;
			} else if (path.equals("/m2p/eid2serviceid.api")) {
				String eid = query.getOrDefault("eid", "");
				String serviceId = seed.getProperty("bot." + eid);
				if (serviceId != null) {
					answer = "{\"resultCode\":\"00\",\"serviceid\":\"" + json(serviceId) + "\"}";
					did = "eid " + eid + " is service " + serviceId;
				} else {
					answer = "{\"resultCode\":\"01\",\"message\":\"unknown eid\"}";
					did = "unknown eid " + eid;
				}
			} else if (path.startsWith("/connector/v1/actions/")) {
				String id = path.substring("/connector/v1/actions/".length());
				String name = seed.getProperty("action." + id);
				if (name != null) {
					answer = "{\"id\":" + Integer.parseInt(id) + ",\"name\":\"" + json(name) + "\"}";
					did = "action " + id + " is " + name + " (API_Key " + ex.getRequestHeaders().getFirst("API_Key") + ")";
				} else {
					status = 404;
					answer = "{\"message\":\"unknown action\"}";
					did = "unknown action " + id;
				}
			} else if (path.equals("/connector/templateAPI/hasPermission")) {
				String action = query.getOrDefault("action_id", "");
				String from = query.getOrDefault("message_from", "");
				boolean allowed = Arrays.asList(seed.getProperty("permission." + action, "").split("\\s*,\\s*")).contains(from);
				status = allowed ? 200 : 403;
				answer = allowed ? "{}" : "{\"message\":\"not allowed\"}";
				did = (allowed ? "allowed " : "refused ") + from + " action " + action;
			} else if (path.equals("/apgw2/response") && method.equals("POST")) {
				answer = "{}";
				did = "answer for job " + ex.getRequestHeaders().getFirst("FET_APGW_JOB_ID") + ": " + body;
			} else if (path.startsWith("/apgw2/request/") && method.equals("POST")) {
				answer = "{}";
				did = "request from " + ex.getRequestHeaders().getFirst("FET_SERVICE_ID") + " to "
						+ path.substring("/apgw2/request/".length()) + ": " + body;
			} else {
				status = 404;
				answer = "{\"message\":\"not found\"}";
				did = "not found";
			}
		} catch (RuntimeException e) {
			status = 400;
			answer = "{\"message\":\"" + json(String.valueOf(e.getMessage())) + "\"}";
			did = "bad request: " + e;
		}
		System.out.println(method + " " + ex.getRequestURI() + " -> " + status + " " + did);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> result = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					result.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	static String json(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
