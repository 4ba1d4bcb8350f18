/*
 * Tests the image tags against a temporary web root holding an 800x600 JPEG whose left half is
 * dark and right half is bright. Each test wires a tag to a mock page context the way a container
 * would, sets attributes and calls doEndTag, sometimes after doStartTag. It then checks the
 * returned code and one of three results: page attributes, files written under the web root, or
 * the response body decoded as an image.
 */
package com.cj.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Calls the tags as a JSP container does, on a web root of the test's own.
 */
public class ImageTagsTest {

	/**
	 * Each test gets a fresh directory, deleted afterwards, so written targets never leak between
	 * tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File webRoot;
	private MockHttpServletResponse response;
	private MockPageContext pageContext;

	@Before
	public void setUp() throws Exception {
		webRoot = folder.getRoot();
		// The "file:" prefix makes the mock context resolve resource paths on the file system
		// under the temporary root, so relative tag paths land there.
		MockServletContext sc = new MockServletContext("file:" + webRoot.getAbsolutePath());
		response = new MockHttpServletResponse();
		// Kept in a field so that body() can decode whatever a streaming tag wrote.
		pageContext = new MockPageContext(sc, new MockHttpServletRequest(sc), response);
		// 800x600, dark on the left half, bright on the right half
		BufferedImage source = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics g = source.getGraphics();
		// A new TYPE_INT_RGB image starts all black, so only the right half needs filling.
		g.setColor(Color.WHITE);
		g.fillRect(400, 0, 400, 600);
		ImageIO.write(source, "jpg", new File(webRoot, "src.jpg"));
	}

	/**
	 * Page context and parent are set before any attribute, as a container does. A null parent
	 * means a top-level tag, and a batchTag parent makes convertImage queue its work instead.
	 */
	private <T extends Tag> T start(T tag, Tag parent) {
		tag.setPageContext(pageContext);
		tag.setParent(parent);
		return tag;
	}

	/**
	 * Only meaningful after a tag has returned SKIP_PAGE having streamed a JPEG into the response.
	 */
	private BufferedImage body() throws Exception {
		return ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
	}

	private static void assertSize(BufferedImage image, int width, int height) {
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
	}

	@Test
	public void getSizeStoresWidthAndHeight() throws Exception {
		getSize tag = start(new getSize(), null);
		tag.setSourceFile("src.jpg");
		tag.setIdWidth("w");
		tag.setIdHeight("h");
		tag.doStartTag();
		assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
		assertEquals(Integer.valueOf(800), pageContext.getAttribute("w"));
		assertEquals(Integer.valueOf(600), pageContext.getAttribute("h"));
	}

	@Test
	public void convertWritesResizedTargetKeepingRatio() throws Exception {
		convertImage tag = start(new convertImage(), null);
		// An absolute source path is accepted, as well as the relative ones in other tests. The
		// target's directories a/b do not exist yet, so the read below succeeds only if the tag
		// creates them.
		tag.setSourceFile(new File(webRoot, "src.jpg").getAbsolutePath());
		tag.setTargetFile("a/b/out.jpg");
		tag.setWidth(400);
		tag.setKeepRatio(true);
		tag.doStartTag();
		assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
		// With keepRatio, a width of 400 gives a height of 600*400/800 = 300.
		assertSize(ImageIO.read(new File(webRoot, "a/b/out.jpg")), 400, 300);
	}

	@Test
	public void convertStreamsJpegResponse() throws Exception {
		convertImage tag = start(new convertImage(), null);
		tag.setSourceFile("src.jpg");
		tag.setWidth(200);
		tag.setHeight(100);
		// Without a target the image is streamed and the page is skipped. Without keepRatio both
		// sizes are taken as given, so 200x100 is produced even though the ratio is 4:3.
		assertEquals(Tag.SKIP_PAGE, tag.doEndTag());
		assertSize(body(), 200, 100);
	}

	@Test
	public void cropWritesCentredCrop() throws Exception {
		cropImage tag = start(new cropImage(), null);
		tag.setSourceFile("src.jpg");
		tag.setTargetFile("crop.jpg");
		tag.setWidth(200);
		tag.setHeight(100);
		tag.doStartTag();
		assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
		BufferedImage crop = ImageIO.read(new File(webRoot, "crop.jpg"));
		assertSize(crop, 200, 100);
		// centred: x 300..500 of the source, so dark on the left and bright on the right
		assertTrue((crop.getRGB(20, 50) & 0xFF) < 60);
		assertTrue((crop.getRGB(180, 50) & 0xFF) > 200);
	}

	@Test
	public void cropStreamsJpegResponse() throws Exception {
		cropImage tag = start(new cropImage(), null);
		tag.setSourceFile("src.jpg");
		tag.setWidth(150);
		// Height -1 at origin 0,0 is expected to keep the full source height, giving 150x600.
		tag.setHeight(-1);
		tag.setX(0);
		tag.setY(0);
		assertEquals(Tag.SKIP_PAGE, tag.doEndTag());
		assertSize(body(), 150, 600);
	}

	@Test
	public void batchConvertsQueuedRecordsAtItsEnd() throws Exception {
		batchTag batch = start(new batchTag(), null);
		// Nested tags run between the batch's start and end, as an included body would.
		assertEquals(Tag.EVAL_BODY_INCLUDE, batch.doStartTag());
		convertImage first = start(new convertImage(), batch);
		first.setSourceFile("src.jpg");
		first.setTargetFile("batch/one.jpg");
		first.setWidth(80);
		first.setHeight(60);
		first.doEndTag();
		convertImage second = start(new convertImage(), batch);
		second.setSourceFile("src.jpg");
		second.setTargetFile("batch/two.jpg");
		// Height 300 with keepRatio is expected to give width 800*300/600 = 400.
		second.setHeight(300);
		second.setKeepRatio(true);
		second.doEndTag();
		// The files must not exist yet, which shows that nested tags only queue their work.
		assertFalse(new File(webRoot, "batch/one.jpg").exists());
		assertFalse(new File(webRoot, "batch/two.jpg").exists());

		assertEquals(Tag.EVAL_PAGE, batch.doEndTag());
		assertSize(ImageIO.read(new File(webRoot, "batch/one.jpg")), 80, 60);
		assertSize(ImageIO.read(new File(webRoot, "batch/two.jpg")), 400, 300);
	}

	/**
	 * Each case must fail with a JspException: no source, a crop with no height, a batch child
	 * with no target, and a source file that does not exist.
	 */
	@Test
	public void missingParametersThrow() throws Exception {
		convertImage noSource = start(new convertImage(), null);
		noSource.setTargetFile("out.jpg");
		assertThrows(noSource);

		cropImage noHeight = start(new cropImage(), null);
		noHeight.setSourceFile("src.jpg");
		noHeight.setWidth(10);
		assertThrows(noHeight);

		// The batch parent is never started, yet the nested tag must reject a missing target on
		// its own.
		convertImage noTargetInBatch = start(new convertImage(), start(new batchTag(), null));
		noTargetInBatch.setSourceFile("src.jpg");
		assertThrows(noTargetInBatch);

		convertImage missingFile = start(new convertImage(), null);
		missingFile.setSourceFile("missing.jpg");
		missingFile.setTargetFile("out.jpg");
		assertThrows(missingFile);
		// A failed read must leave no partial target behind.
		assertFalse(new File(webRoot, "out.jpg").exists());
	}

	@Test
	public void overwriteFalseLeavesExistingTarget() throws Exception {
		File target = new File(webRoot, "keep.jpg");
		// The bytes are not a JPEG, so an unchanged file proves the tag neither read nor rewrote
		// it.
		byte[] before = "not replaced".getBytes("UTF-8");
		Files.write(target.toPath(), before);
		convertImage tag = start(new convertImage(), null);
		tag.setSourceFile("src.jpg");
		tag.setTargetFile("keep.jpg");
		tag.setWidth(10);
		tag.setOverwrite(false);
		assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
		assertArrayEquals(before, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void urlSourcesAreFetchedOverHttps() throws Exception {
		// a TLS server of the test's own, serving the web root with a key made for localhost
		File keys = new File(webRoot, "keys.p12");
		// The keytool of the running JRE is used, and an exit code of 0 is required before the
		// store is read.
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		// The subject alternative name dns:localhost lets HTTPS hostname checks pass for
		// localhost.
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keystore", keys.getPath(),
				"-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost").inheritIO().start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The key's own store serves as the trust store, so the client accepts the self-signed
		// certificate.
		tmf.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Port 0 lets the system pick a free port, which is read back once the server is running.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			// Any request path is served as a file under the web root.
			byte[] image = Files.readAllBytes(new File(webRoot, exchange.getRequestURI().getPath()).toPath());
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		server.start();
		// The default factory is JVM-wide, so it is saved here and restored in the finally block
		// to keep other tests unaffected.
		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		try {
			int port = server.getAddress().getPort();
			// a relative url on a page served over TLS, whose Host header names another server
			MockHttpServletRequest request = (MockHttpServletRequest) pageContext.getRequest();
			request.setScheme("https");
			// The 800 asserted below can come only from a URL built from the https scheme plus the
			// local name and port, since images.example serves nothing.
			request.setServerName("images.example");
			request.setLocalName("localhost");
			request.setLocalPort(port);
			getSize size = start(new getSize(), null);
			size.setSourceUrl("/src.jpg");
			size.setIdWidth("w");
			size.setIdHeight("h");
			size.doEndTag();
			assertEquals(Integer.valueOf(800), pageContext.getAttribute("w"));

			// An absolute URL, used as given by both crop and convert.
			String url = "https://localhost:" + port + "/src.jpg";
			cropImage crop = start(new cropImage(), null);
			crop.setSourceUrl(url);
			crop.setTargetFile("crop.jpg");
			crop.setWidth(200);
			crop.setHeight(100);
			assertEquals(Tag.EVAL_PAGE, crop.doEndTag());
			assertSize(ImageIO.read(new File(webRoot, "crop.jpg")), 200, 100);
			convertImage convert = start(new convertImage(), null);
			convert.setSourceUrl(url);
			convert.setWidth(200);
			convert.setHeight(100);
			assertEquals(Tag.SKIP_PAGE, convert.doEndTag());
			assertSize(body(), 200, 100);
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
			server.stop(0);
		}
	}

	/**
	 * The AssertionError thrown by fail is not a JspException, so it escapes the catch and fails
	 * the test. Any other exception type also propagates.
	 */
	private static void assertThrows(Tag tag) {
		try {
			tag.doEndTag();
			fail("expected JspException");
		} catch (JspException expected) {
		}
	}
}
