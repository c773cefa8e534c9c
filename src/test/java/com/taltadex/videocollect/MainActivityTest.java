/*
 * Drives the activity's "ex" bridge under Robolectric the way the page would, then checks the
 * stored videos, properties, thumbnail files and async page fetches. setUp builds the activity and
 * takes the WebView and the "ex" object from it. Most tests call Ex methods directly. The async
 * tests also start a local HttpServer and poll the main looper until the notification URL arrives.
 * tearDown stops any server a test started.
 */
package com.taltadex.videocollect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric simulates the activity, WebView and main looper on the JVM, and shadowOf exposes the
 * last loaded URL and the registered JavaScript interfaces.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * a PNG given as a data URL, the input saveImgDataUrl expects; the test checks only that what
	 * gets written is a JPEG
	 */
	private static final String PNG_DATA_URL = "data:image/png;base64,"
		+ "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4zwAE/xkgFAAb8gP91pbyKwAAAABJRU5ErkJggg==";

	private MainActivity activity;
	private WebView webView;
	private Ex ex;
	private HttpServer server;
	/**
	 * set by the /page handler on the server's thread, and read only after fetch has returned
	 */
	private String receivedCookie;

	@Before
	public void setUp() {
		// setup() runs the lifecycle through onCreate, so the WebView is already the content view
		// here
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		webView = (WebView) content.getChildAt(0);
		// the same AppEx instance onCreate registered as "ex"
		ex = (Ex) shadowOf(webView).getJavascriptInterface("ex");
	}

	@After
	public void tearDown() {
		// null when a test never called startServer; stop(0) ends the server without waiting
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * builds the JSON by concatenation, so id and family must not hold quotes or backslashes
	 */
	private void insert(String id, String family, int addedTime) {
		ex.insertVideo("{\"id\":\"" + id + "\",\"family\":\"" + family
			+ "\",\"title\":\"Title " + id + "\",\"addedTime\":" + addedTime + "}");
	}

	private String ids() throws Exception {
		JSONArray videos = new JSONArray(ex.getAllVideos());
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < videos.length(); i++) {
			result.append(videos.getJSONObject(i).getString("id")).append(' ');
		}
		// ids in the order getAllVideos returns them, one space apart; an empty collection gives
		// ""
		return result.toString().trim();
	}

	@Test
	public void startLoadsThePageAndShowsItOnceLoaded() throws Exception {
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, webView.getVisibility());
		// loaded is called off the main thread, as the page does, and the change shows only after
		// idle() runs what it posted with runOnUiThread
		Thread page = new Thread(() -> ex.loaded());
		page.start();
		page.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void collectionListsNewestFirstAndKeepsOneOfEachVideo() throws Exception {
		insert("a", "yt", 100);
		insert("b", "yt", 300);
		insert("c", "vm", 200);
		// a repeated id and family must not replace the first row: with addedTime 400, a would
		// list first, but 300, 200, 100 gives "b c a"
		insert("a", "yt", 400);
		assertEquals("b c a", ids());
		assertTrue(ex.videoExists("c", "vm"));
		assertFalse(ex.videoExists("c", "yt"));

		ex.deleteVideo("{\"id\":\"c\",\"family\":\"vm\"}");
		// malformed JSON must leave the collection unchanged and throw nothing
		ex.deleteVideo("{\"id\":");
		ex.insertVideo("{\"id\":");
		assertEquals("b a", ids());
		assertFalse(ex.videoExists("c", "vm"));
	}

	@Test
	public void freeVersionHoldsFiveVideos() {
		for (int i = 1; i <= 4; i++) {
			insert("v" + i, "yt", i);
		}
		assertFalse(ex.maxReached());
		insert("v5", "yt", 5);
		assertTrue(ex.maxReached());
	}

	@Test
	public void setPStoresAndOverwritesAProperty() {
		ex.setP("lastFamily", "yt");
		// read back through a fresh DbHelper, so the value must be stored in the database and not
		// only held by Ex
		assertEquals("yt", new DbHelper(activity).getProperty("lastFamily"));
		ex.setP("lastFamily", "vm");
		assertEquals("vm", new DbHelper(activity).getProperty("lastFamily"));
	}

	@Test
	public void thumbnailsAreSavedAsJpegAndDeleted() throws Exception {
		File imgDir = new File(activity.getFilesDir(), "img");
		ex.saveImgDataUrl(PNG_DATA_URL, "v1", "yt", "0.8");
		File inSubdir = new File(imgDir, "yt/v1.jpg");
		byte[] start = new byte[2];
		try (InputStream in = new FileInputStream(inSubdir)) {
			in.read(start);
		}
		// every JPEG file starts with the bytes 0xFF 0xD8
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, start);
		ex.deleteImg("v1", "yt");
		assertFalse(inSubdir.exists());

		ex.saveImgDataUrl(PNG_DATA_URL, "v2", "", "1");
		assertTrue(new File(imgDir, "v2.jpg").exists());
		// an empty family saves straight into img, and a blank family given to deleteImg must find
		// that same file
		ex.deleteImg("v2", " ");
		assertFalse(new File(imgDir, "v2.jpg").exists());
	}

	@Test
	public void pChainsMethodsGivenInBase64() {
		Base64.Encoder base64 = Base64.getEncoder();
		// each argument is a Base64 method name, and each call's result receives the next, giving
		// getImgDir().getFile().getAbsolutePath()
		String path = ex.p(
			base64.encodeToString("getImgDir".getBytes()),
			base64.encodeToString("getFile".getBytes()),
			base64.encodeToString("getAbsolutePath".getBytes()));
		assertEquals(new File(activity.getFilesDir(), "img").getAbsolutePath(), path);
	}

	private String startServer() throws Exception {
		// port 0 lets the system pick a free port, and base uses the port actually bound
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/page", exchange -> {
			receivedCookie = exchange.getRequestHeaders().getFirst("Cookie");
			// the charset is declared only by the meta tag, because the Content-Type header names
			// none
			answer(exchange, 200, "text/html",
				"<html><head><meta charset=\"ISO-8859-1\"><title>Caf\u00e9</title></head></html>");
		});
		server.createContext("/latin", exchange -> {
			exchange.getResponseHeaders().add("Content-Encoding", "identity");
			answer(exchange, 200, "text/html; charset=ISO-8859-1", "<title>Caf\u00e9</title>");
		});
		server.createContext("/image", exchange -> answer(exchange, 200, "image/png", "png"));
		server.createContext("/loop", exchange -> {
			exchange.getResponseHeaders().add("Location", base + "/loop");
			answer(exchange, 302, "text/html", "");
		});
		server.createContext("/first", exchange -> {
			exchange.getResponseHeaders().add("Location", base + "/page");
			exchange.getResponseHeaders().add("Set-Cookie", "session=42");
			answer(exchange, 302, "text/html", "");
		});
		server.start();
		return base;
	}

	private void answer(HttpExchange exchange, int code, String type, String page) throws java.io.IOException {
		// ISO-8859-1 writes é as one byte, which decodes correctly only with the declared charset
		byte[] body = page.getBytes("ISO-8859-1");
		exchange.getResponseHeaders().add("Content-Type", type);
		// -1 tells HttpServer there is no body, while 0 would mean a chunked body of unknown
		// length
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private HttpGetResult fetch(String id, String url) throws Exception {
		ex.handleAsynchOperation("{\"asynchOperationId\":\"" + id
			+ "\",\"asynchOperationType\":\"getPage\",\"url\":\"" + url + "\",\"userAgent\":\"test\"}");
		String notification = "javascript:asynchResultReady('" + id + "')";
		// up to 500 waits of 10 ms each, idling the looper so the posted loadUrl can run
		for (int i = 0; i < 500 && !notification.equals(shadowOf(webView).getLastLoadedUrl()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(notification, shadowOf(webView).getLastLoadedUrl());
		return ex.getAsynchResult(id);
	}

	@Test
	public void getPageDecodesWithThePageCharsetAndNotifies() throws Exception {
		String base = startServer();
		HttpGetResult page = fetch("1", base + "/page");
		assertTrue(page.isSuccess());
		assertTrue(page.getData().contains("<title>Caf\u00e9</title>"));

		// no context serves /missing, so the server answers 404
		assertFalse(fetch("2", base + "/missing").isSuccess());
		assertTrue(fetch("4", base + "/latin").getData().contains("<title>Caf\u00e9</title>"));
		assertFalse(fetch("5", base + "/image").isSuccess());

		ex.handleAsynchOperation("{\"asynchOperationId\":\"3\",\"asynchOperationType\":\"other\"}");
		// an unknown operation type stores no result under its id
		assertNull(ex.getAsynchResult("3"));
	}

	@Test
	public void getPageFollowsARedirectWithItsCookiesAndEndsALoop() throws Exception {
		String base = startServer();
		// with automatic following off, the cookie, redirected URL and tried URLs must come from
		// Ex following Location itself; finally restores the default for other tests
		HttpURLConnection.setFollowRedirects(false);
		try {
			HttpGetResult page = fetch("1", base + "/first");
			assertEquals("session=42", receivedCookie);
			assertEquals(base + "/page", page.getRedirectedUrl());
			assertEquals(Arrays.asList(base + "/first", base + "/page"), page.getTriedUrls());
			assertTrue(page.getData().contains("<title>Caf\u00e9</title>"));
			// a redirect to itself must end in a failed result and not keep fetching
			assertFalse(fetch("2", base + "/loop").isSuccess());
		} finally {
			HttpURLConnection.setFollowRedirects(true);
		}
	}
}
