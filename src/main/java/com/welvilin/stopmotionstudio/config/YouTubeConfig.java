package com.welvilin.stopmotionstudio.config;

import com.welvilin.stopmotionstudio.util.AppSettings;

/**
 * The data API's key, the favorites playlist and the service's addresses, read from the settings.
 * No key is shipped.
 */
public class YouTubeConfig {

	public static final String API_KEY = "youtube_api_key";
	public static final String PLAYLIST_ID = "youtube_playlist_id";
	public static final String API_URL = "youtube_api_url";
	public static final String WATCH_URL = "youtube_watch_url";

	public static String getApiKey() {
		return AppSettings.getInstance().getString(API_KEY, null);
	}

	public static String getPlaylistId() {
		return AppSettings.getInstance().getString(PLAYLIST_ID, null);
	}

	/** The data API's base, without a trailing '/'. */
	public static String getApiUrl() {
		return AppSettings.getInstance().getString(API_URL, "https://www.googleapis.com/youtube/v3");
	}

	/** The watch page's address, to which the video id is appended. */
	public static String getWatchUrl() {
		return AppSettings.getInstance().getString(WATCH_URL, "http://www.youtube.com/watch?v=");
	}
}
