/*
 * Tests how Emma message and bulletin content are built, how requests are posted to the gateway,
 * and how image messages are made from files or URLs. A fresh MockWebServer serves as gateway for
 * each test, answering remote file downloads and requestToAPGW in the order the responses were
 * queued.
 */
package garroTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import common.ApgwAPIList;

import exception.EmmaMessageException;

import garroTo.EmmaBulletinFile.EmmaBulletinFileType;
import garroTo.EmmaMessage.EmmaMessageType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmmaContentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final MockWebServer apgw = new MockWebServer();

	@Before
	public void pointAtGateway() throws Exception {
		apgw.start();
		ApgwAPIList.setAPGWUrl("http://localhost:" + apgw.getPort());
	}

	@After
	public void stop() throws Exception {
		apgw.shutdown();
	}

	@Test
	public void messagesAndBulletinsAreSentThroughTheGateway() throws Exception {
		EmmaMessage message = new EmmaMessage("hi all", EmmaMessageType.TEXT);
		// One receiver gives a receiver object; an email receiver is expected under the key email,
		// next to command sendmsg, the text, the sender service id and message_id.
		JSONObject one = EmmaContentHandler.messageContent(message, EmmaReceiver.createAccountReceiverByEmail("a@corp"), "svc-1", "m-9");
		JSONObject content = one.getJSONObject("content");
		assertEquals("sendmsg", content.getString("command"));
		assertEquals("hi all", content.getString("message"));
		assertEquals("svc-1", content.getString("sender"));
		assertEquals("m-9", content.getString("message_id"));
		assertEquals("a@corp", content.getJSONObject("receiver").getString("email"));

		// A list gives a receivers array in list order; a group receiver carries type group and
		// group_id.
		JSONArray many = EmmaContentHandler.messageContent(message, Arrays.asList(EmmaReceiver.createAccountReceiverByEid("e1"),
				EmmaReceiver.createGroupReceiver("g1")), "svc-1", null).getJSONObject("content").getJSONArray("receivers");
		assertEquals("e1", many.getJSONObject(0).getString("eid"));
		assertEquals("group", many.getJSONObject(1).getString("type"));
		assertEquals("g1", many.getJSONObject(1).getString("group_id"));

		File notice = folder.newFile("notice.txt");
		Files.write(notice.toPath(), "read me".getBytes("UTF-8"));
		// This answer serves the URL-based bulletin file; the file-based one reads disk and makes
		// no request.
		apgw.enqueue(new MockResponse().setBody("remote text"));
		JSONObject fromFile = EmmaContentHandler.bulletinContent("svc-1", "body", "subject", new Date(0), null, "b1", null,
				new EmmaBulletinFile(EmmaBulletinFileType.TEXT, notice)).getJSONObject("content");
		assertEquals("postbulletin", fromFile.getString("command"));
		// The test expects end_time as an empty string when no end time is given, and a file
		// object with the name and Base64 of the file's bytes.
		assertEquals("", fromFile.getString("end_time"));
		assertEquals("notice.txt", fromFile.getJSONObject("file").getString("filename"));
		assertEquals("read me", new String(Base64.getDecoder().decode(fromFile.getJSONObject("file").getString("content")), "UTF-8"));
		JSONObject fromUrl = EmmaContentHandler.bulletinContent("svc-1", "body", "subject", null, null, "b1", "m-1",
				new EmmaBulletinFile(EmmaBulletinFileType.TEXT, apgw.url("/files/report.txt").toString())).getJSONObject("content");
		// For a URL, the file name is expected from the last path segment and the content is
		// Base64 of the downloaded body.
		assertEquals("report.txt", fromUrl.getJSONObject("file").getString("filename"));
		assertEquals("remote text", new String(Base64.getDecoder().decode(fromUrl.getJSONObject("file").getString("content")), "UTF-8"));
		apgw.takeRequest();

		apgw.enqueue(new MockResponse().setBody("{}"));
		// The expected request is a POST to /apgw2/request/ plus the third argument, with the
		// second in FET_SERVICE_ID and the content JSON as body.
		assertEquals(200, GarroTo.requestToAPGW(one, "svc-1", "svc-2").code());
		RecordedRequest sent = apgw.takeRequest();
		assertEquals("POST", sent.getMethod());
		assertEquals("/apgw2/request/svc-2", sent.getPath());
		assertEquals("svc-1", sent.getHeader("FET_SERVICE_ID"));
		JSONObject body = new JSONObject(sent.getBody().readUtf8());
		assertEquals("a@corp", body.getJSONObject("content").getJSONObject("receiver").getString("email"));
		// getLong throws if ts is missing or not a number, which fails the test.
		body.getLong("ts");
	}

	@Test
	public void imagesAreBase64AndNonImagesOrBadUrlsRefused() throws Exception {
		File png = folder.newFile("dot.png");
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] bytes = Files.readAllBytes(png.toPath());

		EmmaMessage fromFile = EmmaMessage.getEmmaImageMessage(png);
		assertEquals(EmmaMessageType.IMAGE, fromFile.type);
		// The body is expected to be Base64 of the file's bytes as stored, not a re-encoded image.
		assertEquals(Base64.getEncoder().encodeToString(bytes), fromFile.body);

		apgw.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
		// The same bytes served from a URL must give the same body.
		assertEquals(fromFile.body, EmmaMessage.getEmmaImageMessage(apgw.url("/dot.png").toString()).body);

		File text = folder.newFile("note.txt");
		Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
		try {
			EmmaMessage.getEmmaImageMessage(text);
			// fail is reached only if no EmmaMessageException is thrown; the test then checks the
			// fixed not-an-image message.
			fail();
		} catch (EmmaMessageException e) {
			assertEquals("此檔案不是圖片！", e.getMessage());
		}
		try {
			// A string that is not a URL is expected to throw with the fixed URL-error message.
			EmmaMessage.getEmmaImageMessage("no url");
			fail();
		} catch (EmmaMessageException e) {
			assertEquals("URL錯誤！", e.getMessage());
		}
	}
}
