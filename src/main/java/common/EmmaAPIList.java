package common;

import garroTo.Constant;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class EmmaAPIList {

	public static String connectWebTokenUrl = "/rest/apgw/auth/check/connect_web_token";
	public static String redirectUrl = "/admroot/?callback=";
	// Message
	public static final String CHAT = "/emma/getServiceId.api";

	/**
	 * Public and non-final, so a direct write bypasses setEmmaUrl and leaves the loaded flag
	 * false; a first getEmmaUrl call after that write can then replace it with a value from the
	 * files.
	 */
	public static String emmaURL = "https://localhost";

	private static boolean isEmmaURLLoaded = false;

	public static synchronized String getEmmaUrl(String apiName) {

		if (!isEmmaURLLoaded)
			EmmaAPIList.loadEmmaUrl();

		return emmaURL + apiName;
	}

	private static void loadEmmaUrl() {

		// Set first, so a failed load is not repeated and the default remains.
		isEmmaURLLoaded = true;

		Properties prop = new Properties();
		InputStream input = EmmaAPIList.class.getClassLoader().getResourceAsStream("system.properties");
		// get property
		try {
			if (input != null) {
				prop.load(input);
				input.close();
			}
			String urlProperty = prop.getProperty("EMMA_URL");
			if (urlProperty != null) {
				EmmaAPIList.setEmmaUrl(urlProperty);
				return;
			} else {
				System.out.println("EMMA_URL not detected in system.propertie, not changing defalut value");
			}
		} catch (IOException e) {
			System.out.println("EMMA_URL not detected in system.propertie, not changing defalut value");
		}

		String settingFileName = Constant.projectPath != null ? Constant.projectPath + "WEB-INF/Config.ini" : "Config.ini";
		File f = new File(settingFileName);

		// loading ini setting to configure
		if (f.exists()) {
			try {
				Ini ini = new Ini(new FileReader(settingFileName));
				Profile.Section config_ini = ini.get("Config");
				if (config_ini != null && config_ini.get("EMMA_URL") != null) {
					EmmaAPIList.setEmmaUrl(config_ini.get("EMMA_URL"));
					return;
				}
			} catch (IOException e) {
				System.out.println("EMMA_URL not detected in config.ini, not changing defalut value");
			}
		} else {
			System.out.println("EMMA_URL not detected in config.ini, not changing defalut value");
		}

	}

	public static void setEmmaUrl(String url) {
		isEmmaURLLoaded = true;
		emmaURL = url;
	}

}
