/*
 * Writes a Config.ini with a [Config] section under a temporary web-app root and checks that the
 * gateway and Emma base addresses come from it, then that the static setters replace those
 * addresses.
 */
package common;

import static org.junit.Assert.assertEquals;

import garroTo.Constant;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	@Test
	public void urlsComeFromConfigIniUnderTheWebAppRootAndVersionFromSystemProperties() throws Exception {
		File webInf = root.newFolder("WEB-INF");
		Files.write(new File(webInf, "Config.ini").toPath(),
				"[Config]\nAPGW_URL = http://apgw.test:9000\nEMMA_URL = https://emma.test\n".getBytes("UTF-8"));
		// projectPath is set with a trailing slash before the first address lookup.
		Constant.projectPath = root.getRoot().getPath() + "/";

		// GET_CONTACT is expected to be /connector/v1/contacts, joined to the base with no extra
		// slash.
		assertEquals("http://apgw.test:9000/connector/v1/contacts", ApgwAPIList.getAPGWUrl(ApgwAPIList.GET_CONTACT));
		assertEquals("https://emma.test/x", EmmaAPIList.getEmmaUrl("/x"));
		assertEquals("v2.0.0-test", Constant.getVersion());

		// Values set here take precedence over the file for the lookups that follow.
		ApgwAPIList.setAPGWUrl("http://other:1");
		EmmaAPIList.setEmmaUrl("http://emma:2");
		assertEquals("http://other:1/a", ApgwAPIList.getAPGWUrl("/a"));
		assertEquals("http://emma:2/b", EmmaAPIList.getEmmaUrl("/b"));
	}
}
