package com.welvilin.stopmotiontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.welvilin.stopmotionstudio.config.YouTubeConfig;
import com.welvilin.stopmotionstudio.projectexplorer.CAMovieViewActivity;
import com.welvilin.stopmotionstudio.util.AppContext;
import com.welvilin.stopmotionstudio.util.AppSettings;
import com.welvilin.stopmotionstudio.youtube.VideoInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import videoserver.VideoServer;

/** The jobs of shared/JOBS.md, through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Test data for the stand-in server, in its data file's form. */
	public static final String VIDEOS = ""
			+ "clay1\tClay Dragon\tA dragon wakes up.\tUCclay\tClay Studio\t2026-01-05T10:00:00Z\t300\t9\t2\tPLfav\t22,18\t-\n"
			+ "brick2\tBrick City\tA city of bricks.\tUCbrick\tBrick Films\t2026-03-01T10:00:00Z\t900\t50\t7\tPLfav\t22\t-\n"
			+ "paper3\tPaper Boats\tBoats of paper and clay.\tUCclay\tClay Studio\t2026-02-10T10:00:00Z\t100\t1\t0\t-\t17\t-\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;

	/** Starts the stand-in server on the test's data and points the settings at it. */
	public static HttpServer startServer(TemporaryFolder folder, String videos) throws Exception {
		File data = folder.newFile();
		Files.writeString(data.toPath(), videos);
		HttpServer server = VideoServer.start(data.toPath(), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Application app = RuntimeEnvironment.getApplication();
		AppContext.context = app;
		AppSettings.getInstance().context = app;
		AppSettings.getInstance().setValue(YouTubeConfig.API_URL, base + "/youtube/v3");
		AppSettings.getInstance().setValue(YouTubeConfig.WATCH_URL, base + "/watch?v=");
		AppSettings.getInstance().setValue(YouTubeConfig.PLAYLIST_ID, "PLfav");
		// Each task runs where it is started; its result is posted to the main looper as usual.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return server;
	}

	@Before
	public void setUp() throws Exception {
		server = startServer(folder, VIDEOS);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private MainActivity start(String channelId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (channelId != null) {
			intent.putExtra("youtube_channel_id", channelId);
		}
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static List<String> titles(MainActivity activity) {
		GridView grid = activity.findViewById(R.id.caprojectgridtab_gridview);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			titles.add(((VideoInfo) grid.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	private static long requests() {
		return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("url ")).count();
	}

	private static void selectTab(MainActivity activity, int index) {
		((TabLayout) activity.findViewById(R.id.tab_navigation)).getTabAt(index).select();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startShowsTabsAndFavoritesFullScreen() {
		MainActivity activity = start(null);

		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		TabLayout tabs = activity.findViewById(R.id.tab_navigation);
		assertEquals(4, tabs.getTabCount());
		assertEquals("Favorites", tabs.getTabAt(0).getText());
		assertEquals("Me", tabs.getTabAt(3).getText());
		GridView grid = activity.findViewById(R.id.caprojectgridtab_gridview);
		assertTrue(grid.getNumColumns() >= 4 && grid.getNumColumns() <= 10);
		assertEquals(Arrays.asList("Clay Dragon", "Brick City"), titles(activity));

		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("Clay Dragon", ((TextView) cell.findViewById(R.id.grid_item_label)).getText().toString());
		assertNotNull(((ImageView) cell.findViewById(R.id.grid_item_image)).getDrawable());

		// Leaving while the first fetch runs, then coming back, fetches the favorites again.
		List<Runnable> pending = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
		left.pause().stop().restart().resume();
		pending.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Clay Dragon", "Brick City"), titles(left.get()));
	}

	@Test
	public void popularAndNewestOrderTheSearchAndKeepTheirLists() {
		MainActivity activity = start(null);

		selectTab(activity, 1);
		assertEquals(Arrays.asList("Brick City", "Clay Dragon", "Paper Boats"), titles(activity));
		selectTab(activity, 2);
		assertEquals(Arrays.asList("Brick City", "Paper Boats", "Clay Dragon"), titles(activity));
		long before = requests();
		selectTab(activity, 1);
		assertEquals(Arrays.asList("Brick City", "Clay Dragon", "Paper Boats"), titles(activity));
		assertEquals(before, requests());
	}

	@Test
	public void meListsTheChannelGivenOnceNewestFirst() {
		selectTab(start("UCclay"), 3);
		MainActivity later = start(null);
		selectTab(later, 3);
		assertEquals(Arrays.asList("Paper Boats", "Clay Dragon"), titles(later));
	}

	@Test
	public void meWithoutChannelIsEmptyAndSendsNothing() {
		MainActivity activity = start(null);
		long before = requests();
		selectTab(activity, 3);
		assertTrue(titles(activity).isEmpty());
		assertEquals(before, requests());
	}

	@Test
	public void searchBarSearchesHidesAndGivesWayToBack() {
		MainActivity activity = start(null);
		TabLayout tabs = activity.findViewById(R.id.tab_navigation);
		selectTab(activity, 1);
		EditText text = activity.findViewById(R.id.edittextsearch);
		text.setText("Boats");
		activity.findViewById(R.id.btn_search).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_bar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tab_navigation).getVisibility());
		assertEquals(Arrays.asList("Paper Boats"), titles(activity));

		long before = requests();
		text.setText("cla");
		assertEquals(before, requests());
		text.setText("clay");
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Clay Dragon", "Paper Boats"), titles(activity));

		activity.findViewById(R.id.btn_search_cancel).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, activity.findViewById(R.id.search_bar).getVisibility());
		assertEquals(0, tabs.getSelectedTabPosition());
		assertEquals(Arrays.asList("Clay Dragon", "Brick City"), titles(activity));

		selectTab(activity, 1);
		activity.findViewById(R.id.btn_search).performClick();
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, activity.findViewById(R.id.search_bar).getVisibility());
		assertEquals(Arrays.asList("Brick City", "Clay Dragon", "Paper Boats"), titles(activity));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void clickPlaysTheChosenStream() {
		MainActivity activity = start(null);
		GridView grid = activity.findViewById(R.id.caprojectgridtab_gridview);
		grid.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CAMovieViewActivity.class.getName(), intent.getComponent().getClassName());
		String url = intent.getStringExtra("url");
		assertTrue(url, url.contains("v=clay1&itag=22&signature="));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Event gallery_play_video")));

		CAMovieViewActivity movie = Robolectric.buildActivity(CAMovieViewActivity.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) movie.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(url, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void offlineStartShowsTheNotice() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		start(null);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_offline),
				((TextView) dialog.findViewById(R.id.message)).getText().toString());
		TextView ok = dialog.findViewById(R.id.positiveBtn);
		assertEquals("OK", ok.getText().toString());
		ok.performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void repeatedRequestIsAnsweredFromTheCache() {
		MainActivity activity = start(null);
		activity.findViewById(R.id.btn_search).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Cache hit")));
		activity.findViewById(R.id.btn_search).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Cache hit")));
		assertTrue(new File(activity.getFilesDir(), "youtube_cache").isDirectory());
	}
}
