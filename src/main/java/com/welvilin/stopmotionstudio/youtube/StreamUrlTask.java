/*
 * Resolves a video page URL into one direct stream URL on a background thread and hands it to a
 * listener. doInBackground calls resolveStreamUrl. That asks fetchStreamFormats to download the
 * page, find its single stream map and build one StreamFormat for each known itag that has a URL
 * and a signature. resolveStreamUrl then picks one format by a fixed order of container and
 * quality. The result goes through onPostExecute to deliverResult, which calls the listener only
 * for a non-null URL on a task that was not cancelled.
 */
package com.welvilin.stopmotionstudio.youtube;

import android.os.AsyncTask;

import com.welvilin.stopmotionstudio.util.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class StreamUrlTask extends AsyncTask<String, String, String> {

	/**
	 * Read only in deliverResult, so it can be set at any time before the task finishes; if it is
	 * null the result is only logged.
	 */
	protected StreamUrlListener listener;

	/**
	 * One row of the itag table built in fetchStreamFormats, mapping an itag number to a container
	 * name and a quality label such as "High Quality - 1280x720".
	 */
	class ItagFormat {
		public String itag;
		public String format;

		// 176x144
		// 400x226
		// 320x240
		// 640x360
		// 854x480
		// 1280x720
		// 1920x1080
		public String quality;

		ItagFormat(String itag, String format, String quality) {
			this.itag = itag;
			this.format = format;
			this.quality = quality;
		}
	}

	/**
	 * ext holds the container name from ItagFormat.format (for example "MP4") and type holds the
	 * quality label; resolveStreamUrl matches on lowercase substrings of both.
	 */
	class StreamFormat {
		public String ext = "";
		public String type = "";
		public String url = "";

		StreamFormat(String ext, String type, String url) {
			this.ext = ext;
			this.type = type;
			this.url = url;
		}
	}

	@Override
	protected String doInBackground(String... args) {
		return resolveStreamUrl(args);
	}

	/**
	 * Only params[0] is used. Formats are scanned in tiers, and the first format matching the
	 * highest tier wins, so FLV, WEBM and entries whose label matches no tier are never returned.
	 */
	protected String resolveStreamUrl(String... params) {
		String pageUrl = params[0];
		try {
			ArrayList<StreamFormat> formats = fetchStreamFormats(pageUrl);
			if (formats == null || formats.isEmpty() == true) {
				Logger.log("Couldn't get stream URI for " + pageUrl);
				return null;
			}

			String streamUrl = null;

			// First tier: an MP4 whose label contains "high quality", such as itag 22 or 37; when
			// several match, the list order decides.
			for (StreamFormat format : formats) {
				if (format.ext.toLowerCase().contains("mp4")
						&& format.type.toLowerCase().contains("high quality")) {
					streamUrl = format.url;
					break;
				}
			}

			// From here each step runs only while nothing has been chosen: MP4 medium, 3GP medium,
			// then MP4 low, then 3GP low.
			if (streamUrl == null) {
				for (StreamFormat format : formats) {
					if (format.ext.toLowerCase().contains("mp4")
							&& format.type.toLowerCase().contains("medium")) {
						streamUrl = format.url;
						break;
					}
				}
			}

			if (streamUrl == null) {
				for (StreamFormat format : formats) {
					if (format.ext.toLowerCase().contains("3gp")
							&& format.type.toLowerCase().contains("medium")) {
						streamUrl = format.url;
						break;
					}
				}
			}

			if (streamUrl == null) {
				for (StreamFormat format : formats) {
					if (format.ext.toLowerCase().contains("mp4")
							&& format.type.toLowerCase().contains("low")) {
						streamUrl = format.url;
						break;
					}
				}
			}

			if (streamUrl == null) {
				for (StreamFormat format : formats) {
					if (format.ext.toLowerCase().contains("3gp")
							&& format.type.toLowerCase().contains("low")) {
						streamUrl = format.url;
						break;
					}
				}
			}

			// Null here means formats were found but none matched a tier, for example a page
			// offering only FLV and WEBM.
			return streamUrl;

		} catch (Exception e) {
			// Anything thrown by fetchStreamFormats lands here, including checked exceptions
			// passed on through sneakyThrow.
			Logger.log("Couldn't get YouTube streaming URL", e);
		}

		Logger.log("Couldn't get stream URI for " + pageUrl);
		return null;
	}

	public ArrayList<StreamFormat> fetchStreamFormats(String url) {
		if (url == null) {
			return null;
		}

		// Everything from the first '&' on is dropped before the request, so "watch?v=X&t=5" is
		// fetched as "watch?v=X".
		int delimiterPos = url.indexOf('&');
		if (delimiterPos >= 0) {
			url = url.substring(0, delimiterPos);
		}

		try {

			HttpClient httpClient = new DefaultHttpClient();

			HttpParams httpParams = httpClient.getParams();
			String agent = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:8.0.1)";
			httpParams.setParameter(CoreProtocolPNames.USER_AGENT, agent);

			HttpGet request = new HttpGet(url);
			HttpResponse response = httpClient.execute(request);
			HttpEntity responseEntity = response.getEntity();
			InputStream inputStream = responseEntity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream));
			StringBuilder builder = new StringBuilder();
			String inputLine = null;
			try {
				// Lines are joined without separators, and each literal backslash-u0026 sequence
				// in the page becomes '&' so the later regexes can split on it.
				while ((inputLine = reader.readLine()) != null) {
					// unescape ampersands
					builder.append(inputLine.replace("\\u0026", "&"));
				}
			} finally {
				// Runs even if reading fails, so the stream is closed and the client's connections
				// are shut down before any exception moves on.
				inputStream.close();
				httpClient.getConnectionManager().shutdown();
			}

			final String content = builder.toString();

			String dataSet = "";
			String error = null;
			String ERROR_BAD_AGE = "verify-age-thumb";
			String ERROR_BAD_CAPTCHA = "das_captcha";

			// Pages carrying the age or captcha marker are rejected before parsing, and the method
			// returns null.
			if (content.contains(ERROR_BAD_AGE)) {
				error = "YouTube is asking for age verification. We can't handle that sorry.";
			} else if (content.contains(ERROR_BAD_CAPTCHA)) {
				error = "Captcha found, please try with different IP address.";
			} else {

				String STREAM_MAP_STRING = "stream_map\":\"(.*?)?\"";

				Pattern patternStreamMapString = Pattern
						.compile(STREAM_MAP_STRING);

				Matcher matcherStreamMapString = patternStreamMapString
						.matcher(content);

				List<String> streamMaps = new ArrayList<String>();
				while (matcherStreamMapString.find()) {
					streamMaps.add(matcherStreamMapString.group());
				}

				// Exactly one stream map match is accepted; zero or two or more both end the
				// method with null.
				if (streamMaps.size() == 1) {
					dataSet = streamMaps.get(0);
				} else {
					error = "Found zero or too many stream maps.";
				}
			}

			if (error != null) {
				Logger.log(error);
				return null;
			}

			// Each comma-separated piece describes one stream.
			String[] entries = dataSet.split(",");

			HashMap<String, String> urlsByItag = new HashMap<String, String>();

			for (String entry : entries) {
				String decoded = URLDecoder.decode(entry, "UTF-8");

				String itag = null;
				// The itag, signature and url patterns each need a following '&', so a value at
				// the very end of an entry is not found and that entry is skipped.
				String IT_TAG = "itag=([0-9]+?)[&]";
				Pattern patternIT_TAG = Pattern.compile(IT_TAG);
				Matcher matcherIT_TAG = patternIT_TAG.matcher(decoded);
				if (matcherIT_TAG.find()) {
					itag = matcherIT_TAG.group(1);
				}

				String sig = null;
				final String SIG = "signature=(.*?)[&]";
				Pattern patternSIG = Pattern.compile(SIG);
				Matcher matcherSIG = patternSIG.matcher(decoded);
				if (matcherSIG.find()) {
					sig = matcherSIG.group(1);
				}

				// the url is taken from the still encoded entry
				String URL = null;
				final String URLS = "url=(.*?)[&]";
				Pattern patternURL = Pattern.compile(URLS);
				Matcher matcherURL = patternURL.matcher(entry);
				if (matcherURL.find()) {
					URL = matcherURL.group(1);
				}

				// An entry needs all three parts to be kept; a later entry with the same itag
				// replaces the earlier one.
				if (itag != null && sig != null && URL != null) {
					// The url is decoded once and the signature from the decoded entry is appended
					// as a query parameter.
					urlsByItag.put(itag,
							URLDecoder.decode(URL, "UTF-8") + "&signature="
									+ sig);
				}
			}

			if (urlsByItag.size() == 0) {
				dataSet = "Couldn't find any URLs and corresponding signatures";
				Logger.log(dataSet);
				return null;
			}

			// Only itags listed here become formats; URLs found for any other itag are dropped.
			HashMap<String, ItagFormat> typeMap = new HashMap<String, ItagFormat>();
			typeMap.put("13", new ItagFormat("13", "3GP", "Low Quality - 176x144"));
			typeMap.put("17", new ItagFormat("17", "3GP", "Medium Quality - 176x144"));
			typeMap.put("36", new ItagFormat("36", "3GP", "High Quality - 320x240"));
			typeMap.put("5", new ItagFormat("5", "FLV", "Low Quality - 400x226"));
			typeMap.put("6", new ItagFormat("6", "FLV", "Medium Quality - 640x360"));
			typeMap.put("34", new ItagFormat("34", "FLV", "Medium Quality - 640x360"));
			typeMap.put("35", new ItagFormat("35", "FLV", "High Quality - 854x480"));
			typeMap.put("43", new ItagFormat("43", "WEBM", "Low Quality - 640x360"));
			typeMap.put("44", new ItagFormat("44", "WEBM", "Medium Quality - 854x480"));
			typeMap.put("45", new ItagFormat("45", "WEBM", "High Quality - 1280x720"));
			typeMap.put("18", new ItagFormat("18", "MP4", "Medium Quality - 480x360"));
			typeMap.put("22", new ItagFormat("22", "MP4", "High Quality - 1280x720"));
			typeMap.put("37", new ItagFormat("37", "MP4", "High Quality - 1920x1080"));
			typeMap.put("38", new ItagFormat("38", "MP4", "High Quality - 4096x230"));

			ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();

			// HashMap key order is unspecified, so the order of the returned list, and the pick
			// among equal-tier formats in resolveStreamUrl, can vary.
			for (String dataKey : typeMap.keySet()) {
				ItagFormat itagFormat = typeMap.get(dataKey);
				if (urlsByItag.containsKey(dataKey)) {
					StreamFormat format = new StreamFormat(itagFormat.format,
							itagFormat.quality, urlsByItag.get(dataKey));
					formats.add(format);
					Logger.log("YouTube Video streaming details: ext:"
							+ format.ext + ", type:" + format.type + ", url:"
							+ format.url);
				}
			}

			return formats;

		} catch (Throwable t) {
			// passed on unchecked so that the caller handles it
			throw StreamUrlTask.<RuntimeException> sneakyThrow(t);
		}
	}

	/**
	 * T is inferred as RuntimeException at the call site and the cast is erased, so any Throwable
	 * leaves without a throws clause. The return type lets callers write "throw", which tells the
	 * compiler the path ends.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}

	public void setListener(StreamUrlListener listener) {
		this.listener = listener;
	}

	/**
	 * A null result means resolution failed; it is logged earlier and no listener call is made.
	 */
	protected void deliverResult(String result) {
		super.onPostExecute(result);
		if (isCancelled())
			return;
		if (result != null) {
			Logger.log("Stream URL is " + result);
			if (listener != null) {
				listener.onStreamUrl(result);
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}

	/**
	 * Gets the chosen stream URL on the thread that runs onPostExecute; it is not called on
	 * failure or cancel.
	 */
	public static interface StreamUrlListener {
		public void onStreamUrl(String streamUrl);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

}
