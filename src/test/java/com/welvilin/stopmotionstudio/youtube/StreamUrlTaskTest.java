package com.welvilin.stopmotionstudio.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** StreamUrlTask's choice among the formats of a watch page, and its failures. */
@RunWith(RobolectricTestRunner.class)
public class StreamUrlTaskTest {

	private static String entry(String itag, String signature) {
		String url = URLEncoder.encode("http://streams/" + itag + "?a=1", StandardCharsets.UTF_8);
		return "itag=" + itag + (signature == null ? "" : "\\u0026signature=" + signature)
				+ "\\u0026url=" + url + "\\u0026type=video";
	}

	private static String map(String... entries) {
		return "{\"url_encoded_fmt_stream_map\":\"" + String.join(",", entries) + "\"}";
	}

	/** Serves the page as the watch page and resolves its stream. */
	private static String resolve(String page) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/watch?v=x&t=10";
			return new StreamUrlTask().resolveStreamUrl(url);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void choosesMp4HighThenMp4MediumThen3gpMediumThen3gpLow() throws Exception {
		assertEquals("http://streams/22?a=1&signature=s22", resolve(map(entry("18", "s18"), entry("22", "s22"))));
		assertEquals("http://streams/18?a=1&signature=s18", resolve(map(entry("17", "s17"), entry("18", "s18"))));
		assertEquals("http://streams/22?a=1&signature=s22", resolve(map(entry("36", "s36"), entry("22", "s22"))));
		assertEquals("http://streams/17?a=1&signature=s17", resolve(map(entry("13", "s13"), entry("17", "s17"), entry("36", "s36"))));
		assertEquals("http://streams/13?a=1&signature=s13", resolve(map(entry("13", "s13"), entry("43", "s43"))));
		assertNull(resolve(map(entry("43", "s43"), entry("5", "s5"))));
	}

	@Test
	public void failsOnAgeCheckMapCountMissingSignatureOrUnlistedItag() throws Exception {
		assertNull(resolve("<div id=\"verify-age-thumb\"></div>" + map(entry("18", "s18"))));
		assertNull(resolve("<html>no player</html>"));
		assertNull(resolve(map(entry("18", "s18")) + map(entry("22", "s22"))));
		assertNull(resolve(map(entry("18", null), entry("22", null))));
		assertNull(resolve(map(entry("99", "s99"))));
	}
}
