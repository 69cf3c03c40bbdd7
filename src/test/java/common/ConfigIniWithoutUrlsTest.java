/*
 * Checks that a Config.ini with no [Config] section leaves the default gateway and Emma addresses
 * in place, even though another section holds an APGW_URL key.
 */
package common;

import static org.junit.Assert.assertEquals;

import garroTo.Constant;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigIniWithoutUrlsTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	@Test
	public void configIniWithoutAConfigSectionKeepsTheDefaultUrls() throws Exception {
		File webInf = root.newFolder("WEB-INF");
		Files.write(new File(webInf, "Config.ini").toPath(), "[Other]\nAPGW_URL = http://elsewhere\n".getBytes("UTF-8"));
		Constant.projectPath = root.getRoot().getPath() + "/";

		assertEquals("http://localhost:8080/a", ApgwAPIList.getAPGWUrl("/a"));
		assertEquals("https://localhost/b", EmmaAPIList.getEmmaUrl("/b"));
	}
}
