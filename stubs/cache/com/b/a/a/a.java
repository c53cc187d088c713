// Stand-in for the response-cache library that the app calls under its obfuscated names, which
// can't be had here: one response, fetched through the cache.
package com.b.a.a;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

public class a {

	private final Response response;

	private a(Response response) {
		this.response = response;
	}

	/** Fetches the URL, from the cache where it holds a fresh answer. */
	public static a a(String url, b cache) throws IOException {
		return new a(cache.client.newCall(new Request.Builder().url(url).build()).execute());
	}

	/** Whether the answer came from the cache. */
	public boolean a() {
		return response.cacheResponse() != null;
	}

	/** The body. */
	public InputStream d() {
		return response.body().byteStream();
	}
}
