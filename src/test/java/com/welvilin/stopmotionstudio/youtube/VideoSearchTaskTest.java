package com.welvilin.stopmotionstudio.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.b.a.a.b;
import com.sun.net.httpserver.HttpServer;
import com.welvilin.stopmotionstudio.config.YouTubeConfig;
import com.welvilin.stopmotionstudio.util.AppSettings;
import com.welvilin.stopmotiontv.MainActivityTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VideoSearchTask's dispatch by category, its search text and its failures, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VideoSearchTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private List<String> titles(String category) throws Exception {
		final b cache = b.a(folder.newFolder(), 1024 * 1024);
		ArrayList<VideoInfo> videos = new VideoSearchTask(category) {
			@Override
			public b getCachePolicy() {
				return cache;
			}
		}.loadVideos();
		if (videos == null) {
			return null;
		}
		List<String> titles = new ArrayList<>();
		for (VideoInfo video : videos) {
			titles.add(video.getTitle());
		}
		return titles;
	}

	@Test
	public void categoriesIgnoreCaseAndOtherTextIsSearchedWithoutEqualsAmpersandOrSlash() throws Exception {
		HttpServer server = MainActivityTest.startServer(folder, MainActivityTest.VIDEOS);
		assertEquals(Arrays.asList("Clay Dragon", "Brick City"), titles("FAVORITES"));
		assertEquals(Arrays.asList("Brick City", "Paper Boats", "Clay Dragon"), titles("Latest"));
		assertEquals(Arrays.asList("Clay Dragon", "Paper Boats"), titles("c=l&a/y"));
		server.stop(0);
	}

	@Test
	public void brokenOrFailedAnswerGivesNull() throws Exception {
		HttpServer server = MainActivityTest.startServer(folder, MainActivityTest.VIDEOS);
		String api = AppSettings.getInstance().getString(YouTubeConfig.API_URL, null);
		AppSettings.getInstance().setValue(YouTubeConfig.API_URL, api + "/missing");
		assertNull(titles("popular"));
		server.stop(0);
		AppSettings.getInstance().setValue(YouTubeConfig.API_URL, api);
		assertNull(titles("popular"));
	}
}
