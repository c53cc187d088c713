/*
 * Loads a list of videos for a category from the YouTube Data API in the background. loadVideos
 * maps the category to a source of video ids: the configured playlist, an ordered search, a search
 * in the saved channel, or a free-text search. fetchVideoDetails then asks for snippet and
 * statistics for those ids and builds VideoInfo objects. Every request goes through downloadText
 * with the subclass's getCachePolicy. Download and JSON failures give null rather than an
 * exception.
 */
package com.welvilin.stopmotionstudio.youtube;

import android.os.AsyncTask;

import com.b.a.a.a;
import com.b.a.a.b;
import com.welvilin.stopmotionstudio.config.YouTubeConfig;
import com.welvilin.stopmotionstudio.util.AppSettings;
import com.welvilin.stopmotionstudio.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class VideoSearchTask extends
		AsyncTask<Void, Void, ArrayList<VideoInfo>> {

	/**
	 * Matched case-insensitively against "favorites", "popular", "latest" and "me"; any other
	 * value becomes the search text. A null category throws in loadVideos.
	 */
	private String category;

	public VideoSearchTask(String category) {
		super();
		this.category = category;
	}

	/**
	 * Called once for each request in downloadText and passed along with the URL.
	 */
	abstract public b getCachePolicy();

	/**
	 * Asks for up to 49 video ids with safe search and region US, optionally limited to one
	 * channel and one query. It returns null if the download or JSON parsing fails.
	 */
	private ArrayList<String> searchVideoIds(String q, String order,
			String channelId) {

		String url = String
				.format("%s/search?part=id&forDeveloper=true&regionCode=%s&maxResults=49&type=video&order=%s&safeSearch=strict&key=%s",
						YouTubeConfig.getApiUrl(), "US", order, YouTubeConfig.getApiKey());

		if (channelId != null) {
			url += "&channelId=" + channelId;
		}

		if (q != null) {
			// Removes '=', '&' and '/' and then URL-encodes the rest, so "a=b/c d" is sent as
			// "abc+d"; if encoding throws, the stripped text is sent as it is.
			q = q.replace("=", "").replace("&", "").replace("/", "");
			try {
				q = URLEncoder.encode(q, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			url = String.format("%s&q=%s", url, q);
		}

		// acquire data
		String data = downloadText(url);

		// error
		if (data == null) {
			Logger.log("Failed to get data.");
			return null;
		}
		Logger.log(data);

		// create json object
		JSONObject json = null;
		try {
			json = new JSONObject(data);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}

		// process items
		try {

			// An item without id.videoId makes the whole call return null, not a shorter list.
			JSONArray items = json.getJSONArray("items");
			ArrayList<String> videoIds = new ArrayList<String>(items.length());
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				JSONObject id = item.getJSONObject("id");
				String videoId = id.getString("videoId");
				videoIds.add(videoId);
			}

			return videoIds;

		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
	}

	/**
	 * Makes a second request that turns ids into full VideoInfo objects. A null list, or any
	 * failure, ends in a null result.
	 */
	private ArrayList<VideoInfo> fetchVideoDetails(List<String> videoIds) {

		try {

			StringBuilder sb = new StringBuilder();
			// Empty ids are skipped and every id gets a trailing comma, so ["x", "", "y"] becomes
			// "x,y,".
			for (String videoId : videoIds) {
				if (videoId.length() > 0) {
					sb.append(videoId);
					sb.append(',');
				}
			}

			// send request
			String url = String
					.format("%s/videos?part=snippet,statistics&id=%s&maxResults=50&key=%s",
							YouTubeConfig.getApiUrl(), sb, YouTubeConfig.getApiKey());
			String data = downloadText(url);

			// error
			if (data == null) {
				Logger.log("Failed to get data.");
				return null;
			}
			Logger.log(data);

			// create json object
			JSONObject json = null;
			try {
				json = new JSONObject(data);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return null;
			}

			// process items
			try {

				JSONArray items = json.getJSONArray("items");
				ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>(
						items.length());
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);

					// snippet
					JSONObject snipet = item.getJSONObject("snippet");

					// set data
					VideoInfo video = new VideoInfo();
					video.setTitle(snipet.getString("title"));
					video.setDescription(snipet.getString("description"));
					video.setChannelId(snipet.getString("channelId"));
					video.setChannelTitle(snipet.getString("channelTitle"));
					video.setId(item.getString("id"));
					video.setThumbnailUrl(snipet.getJSONObject("thumbnails")
							.getJSONObject("high").getString("url"));

					// statistics... (optional)
					JSONObject statistics = item.getJSONObject("statistics");
					if (statistics != null) {

						if (statistics.has("viewCount")) {
							video.setViewCount(statistics.getInt("viewCount"));
						} else {
							video.setViewCount(0);
						}

						if (statistics.has("likeCount")) {
							video.setLikeCount(statistics.getInt("likeCount"));
						} else {
							video.setLikeCount(0);
						}

						if (statistics.has("commentCount")) {
							video.setCommentCount(statistics
									.getInt("commentCount"));
						} else {
							video.setCommentCount(0);
						}
					}

					// set url
					video.setUrl(String.format(
							"%s%s", YouTubeConfig.getWatchUrl(), video.getId()));

					videos.add(video);
				}

				return videos;

			} catch (JSONException e1) {
				e1.printStackTrace();
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads up to 50 items of the configured playlist and takes each item's
	 * contentDetails.videoId; it has the same null-on-failure rules as searchVideoIds.
	 */
	private ArrayList<String> fetchPlaylistVideoIds() {

		String key = YouTubeConfig.getApiKey();
		String playlistId = YouTubeConfig.getPlaylistId();
		String url = String
				.format("%s/playlistItems?part=contentDetails&maxResults=50&playlistId=%s&key=%s",
						YouTubeConfig.getApiUrl(), playlistId, key);

		// acquire data
		String data = downloadText(url);

		// error
		if (data == null) {
			Logger.log("Failed to get data.");
			return null;
		}
		Logger.log(data);

		// create json object
		JSONObject json = null;
		try {
			json = new JSONObject(data);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}

		// process items
		try {

			JSONArray items = json.getJSONArray("items");
			ArrayList<String> videoIds = new ArrayList<String>(items.length());
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				JSONObject contentDetails = item
						.getJSONObject("contentDetails");
				String videoId = contentDetails.getString("videoId");
				videoIds.add(videoId);
			}

			return videoIds;

		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
	}

	private ArrayList<String> searchVideoIdsByOrder(String order) {
		return searchVideoIds(null, order, null);
	}

	/**
	 * Logs the URL with the API key value replaced up to the next '&', then reads the response as
	 * text. Null means the request itself failed.
	 */
	public String downloadText(String url) {

		try {
			// the API key is masked in the log
			Logger.log("url %s", url.replaceAll("key=[^&]*", "key=***"));
			a cachedResponse = a.a(url, getCachePolicy());
			StringBuilder sb = new StringBuilder();
			InputStream inputStream = cachedResponse.d();
			BufferedReader rd = new BufferedReader(
					new InputStreamReader(inputStream));
			String line = "";
			try {
				// Lines are joined without separators, which JSON parsing does not need. An
				// IOException during reading keeps the text read so far and returns it.
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			rd.close();

			// Logged only after the full body has been read.
			Logger.log(cachedResponse.a() ? "Cache hit" : "Cache miss");

			return sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	protected ArrayList<VideoInfo> loadVideos(Void... params) {

		// Each branch first gets ids and then details, so a null id list from the first step
		// becomes a null result from fetchVideoDetails.
		if (category.equalsIgnoreCase("favorites")) {
			// fetch data
			ArrayList<String> ids = fetchPlaylistVideoIds();
			return fetchVideoDetails(ids);
		}

		if (category.equalsIgnoreCase("popular")) {
			// fetch data
			ArrayList<String> ids = searchVideoIdsByOrder("relevance");
			return fetchVideoDetails(ids);
		}

		if (category.equalsIgnoreCase("latest")) {
			// fetch data
			ArrayList<String> ids = searchVideoIdsByOrder("date");
			return fetchVideoDetails(ids);
		}

		if (category.equalsIgnoreCase("me")) {

			String channelId = AppSettings.getInstance().getString(
					"youtube_channel_id", null);
			if (channelId != null) {
				// fetch data
				ArrayList<String> ids = searchVideoIds(null, "date", channelId);
				return fetchVideoDetails(ids);
			} else {
				// With no saved channel id the result is an empty list, not null, so callers can
				// tell "nothing to show" from a failed load.
				return new ArrayList<VideoInfo>();
			}
		}

		// fetch data
		ArrayList<String> ids = searchVideoIds(category, "relevance", null);
		// Any other category is a free-text search ordered by relevance.
		return fetchVideoDetails(ids);

	}

	@Override
	protected ArrayList<VideoInfo> doInBackground(Void... params) {
		return loadVideos(params);
	}
}
