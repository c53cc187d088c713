// Stand-in for the response-cache library that the app calls under its obfuscated names, which
// can't be had here: the cache itself. The HTTP and the disk cache are OkHttp's.
package com.b.a.a;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class b {

	final OkHttpClient client;

	private b(OkHttpClient client) {
		this.client = client;
	}

	/** Opens the cache in that folder, holding at most maxBytes. */
	public static b a(File directory, long maxBytes) {
		return new b(new OkHttpClient.Builder().cache(new Cache(directory, maxBytes)).build());
	}
}
