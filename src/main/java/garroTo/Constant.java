/*
 * Holds a fixed template library version and a settable project path, and reads a VERSION property
 * from system.properties on the classpath, falling back to v1.0.0.
 */
package garroTo;

import common.ApgwAPIList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Constant {
    public static final String templateLibraryVersion = "2.3.12";
    public static String projectPath = null;
	
	public static String getVersion() {
		Properties prop = new Properties();
		InputStream input = ApgwAPIList.class.getClassLoader().getResourceAsStream("system.properties");

		String defaultVersion = "v1.0.0";

		try {

			if (input != null) {
				prop.load(input);
				input.close();
			}

			// If the resource is missing, prop stays empty, so this yields null and the default
			// version is used.
			String version = prop.getProperty("VERSION");

			if (version == null) {
				version = defaultVersion;
			}
			
			return version;

		} catch (IOException ex) {
			System.out.println("propertie file has no VERSION, default version is " + defaultVersion);
			return defaultVersion;
		}
	}
    
}
