/*
 * Shows a full-screen grid of videos with four tabs (favorites, popular, newest, mine) and a
 * search bar that replaces the tabs while it is open. Each tab loader shows its kept list if it
 * has one. Otherwise it starts a VideoSearchTask whose result becomes both that tab's kept list
 * and currentList, and is passed to showItems, which rebuilds the grid adapter. Only one task is
 * tracked at a time: every new load, including resolving a stream URL for playback, first cancels
 * the task held in loadTask, and a cancelled task never delivers its result. Tapping a video
 * resolves its stream URL and opens the movie view activity with it.
 */
package com.welvilin.stopmotiontv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.b.a.a.b;
import com.welvilin.stopmotionstudio.analytics.EventTracker;
import com.welvilin.stopmotionstudio.youtube.StreamUrlTask;
import com.welvilin.stopmotionstudio.youtube.VideoInfo;
import com.welvilin.stopmotionstudio.youtube.VideoSearchTask;
import com.welvilin.stopmotionstudio.util.AppContext;
import com.welvilin.stopmotionstudio.util.AppSettings;
import com.welvilin.stopmotionstudio.util.DialogUtils;
import com.welvilin.stopmotionstudio.util.Logger;
import com.welvilin.stopmotionstudio.util.NetworkUtils;
import com.welvilin.stopmotionstudio.util.Utils;
import com.welvilin.stopmotionstudio.projectexplorer.CAMovieViewActivity;
import com.welvilin.stopmotionstudio.ui.GridViewWithHeaderAndFooter;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {
	
	/**
	 * The list the grid shows right now. It is the same instance as one of the kept tab lists, or
	 * it holds search results, which are never kept.
	 */
	private ArrayList<VideoInfo> currentList = new ArrayList<VideoInfo>();
	private GridViewWithHeaderAndFooter gridView;
	private GalleryAdapter galleryAdapter;
	/**
	 * Passed to every search task through getCachePolicy. It is created in onCreate from the
	 * youtube_cache directory under the app's files, before the first load starts.
	 */
	private b youtubeCache;
	/**
	 * showItems hides this progress indicator by setting its alpha to zero, not by changing its
	 * visibility.
	 */
	private View progressView;
	/**
	 * Every load path calls cancelLoad() before storing its own task here, and every tab selection
	 * calls it too, so a slower older task cannot overwrite newer results.
	 */
	private AsyncTask loadTask;
	
	// Cache
    // - Favorites
    private ArrayList<VideoInfo> favoritesList;

    /**
     * Like favoritesList, each kept list stays null until its tab's task completes. After that,
     * selecting the tab reuses the list without starting a new task.
     */
    private ArrayList<VideoInfo> popularList;

    private ArrayList<VideoInfo> latestList;

    private ArrayList<VideoInfo> myList;

    /**
     * Only brings back the tab strip. Callers then reselect a tab, because the grid would
     * otherwise still show search results.
     */
    private void hideSearchBar() {
        findViewById(R.id.search_bar).setVisibility(View.GONE);
        TabLayout tabs = findViewById(R.id.tab_navigation);
        tabs.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves the video's page URL to a stream URL in a background task and opens the movie view
     * with it; a null stream URL opens nothing. Because this task takes over loadTask, any list
     * fetch still running is cancelled, and that tab's kept list stays null.
     */
    private void playVideo(VideoInfo videoInfo) {
        if (videoInfo != null && videoInfo.getUrl() != null) {
            String url = videoInfo.getUrl();

            StreamUrlTask task = new StreamUrlTask();
            task.setListener(new StreamUrlTask.StreamUrlListener() {
                @Override
                public void onStreamUrl(String url) {
                    if (url != null) {
                        Intent intent = new Intent(getApplicationContext(), CAMovieViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                }
            });
            cancelLoad();
            this.loadTask = task.execute(url);
            // The event is logged when the lookup starts, whether or not playback opens
            // afterwards.
            EventTracker.getInstance().logEvent("gallery_play_video",url);
        }
    }

    /**
     * Search results replace currentList only and are never kept, so every search, including each
     * long-enough change in the search field, starts a new task.
     */
    private void loadSearch(String token){

        final VideoSearchTask task = new VideoSearchTask(token) {
            @Override
            public b getCachePolicy() {
                return MainActivity.this.youtubeCache;
            }

            public void showVideos(ArrayList<VideoInfo> pVideoInfos) {
                if( isCancelled() == true)
                    return;
                MainActivity.this.currentList = pVideoInfos;
                MainActivity.this.showItems(MainActivity.this.currentList);
            }

            @Override
            public void onPostExecute(ArrayList<VideoInfo> result) {
                showVideos(result);
            }
        };
        cancelLoad();
        this.loadTask = task.execute();
    }

    /**
     * Builds a new adapter each time instead of changing the old adapter's data, so the grid
     * always shows exactly the list it was given.
     */
    private void setAdapterList(ArrayList<VideoInfo> pVideoInfos){
        galleryAdapter = new GalleryAdapter(getApplicationContext(),pVideoInfos);
        gridView.setAdapter(galleryAdapter);
    }

    /**
     * The four tab loaders share one pattern, and this one requests the favorites feed. Because
     * the kept list is only stored inside showVideos, a fetch that is cancelled or unfinished
     * leaves it null, and the next selection of the tab tries again.
     */
    private void loadFavorites(){

        if (this.favoritesList !=null){
            this.currentList = this.favoritesList;
            showItems(this.currentList);
            return;
        }

        VideoSearchTask task = new VideoSearchTask("favorites") {
            @Override
            public b getCachePolicy() {
                return MainActivity.this.youtubeCache;
            }

            public void showVideos(ArrayList<VideoInfo> pVideoInfos) {
                if( isCancelled() == true)
                    return;

                // The chained assignment makes the kept list and currentList the same instance.
                MainActivity.this.favoritesList = MainActivity.this.currentList = pVideoInfos;
                MainActivity.this.showItems(MainActivity.this.currentList);
            }

            @Override
            public void onPostExecute(ArrayList<VideoInfo> result) {
                showVideos(result);
            }
        };
        cancelLoad();
        loadTask = task.execute();
    }

    /**
     * A null list keeps the current adapter. setLoading(false) returns true only when it has
     * already notified the grid itself; otherwise the grid is notified here and the progress view
     * is hidden.
     */
    private void showItems(ArrayList<VideoInfo> pVideoInfos){
        if (pVideoInfos != null){
            setAdapterList(pVideoInfos);
        }

        if (galleryAdapter.setLoading(false) == false ) {
            galleryAdapter.notifyDataSetChanged();
            progressView.setAlpha(0.0f);
        }
    }
    /**
     * Same pattern as loadFavorites, for the popular feed and popularList.
     */
    private void loadPopular(){

        if (this.popularList !=null){
            this.currentList = this.popularList;
            showItems(this.currentList);
            return;
        }

        VideoSearchTask task = new VideoSearchTask("popular") {
            @Override
            public b getCachePolicy() {
                return MainActivity.this.youtubeCache;
            }

            public void showVideos(ArrayList<VideoInfo> pVideoInfos) {
                if( isCancelled() == true)
                    return;
                MainActivity.this.popularList = MainActivity.this.currentList = pVideoInfos;
                MainActivity.this.showItems(MainActivity.this.currentList);
            }

            @Override
            public void onPostExecute(ArrayList<VideoInfo> result) {
                showVideos(result);
            }
        };
        cancelLoad();
        loadTask = task.execute();
    }

    /**
     * Same pattern as loadFavorites, for the latest feed, which the third tab (newest) shows, and
     * latestList.
     */
    private void loadLatest(){

        if (this.latestList !=null){
            this.currentList = this.latestList;
            showItems(this.currentList);
            return;
        }

        VideoSearchTask task = new VideoSearchTask("latest") {
            @Override
            public b getCachePolicy() {
                return MainActivity.this.youtubeCache;
            }

            public void showVideos(ArrayList<VideoInfo> pVideoInfos) {
                if( isCancelled() == true)
                    return;
                MainActivity.this.latestList = MainActivity.this.currentList = pVideoInfos;
                MainActivity.this.showItems(MainActivity.this.currentList);
            }

            @Override
            public void onPostExecute(ArrayList<VideoInfo> result) {
                showVideos(result);
            }
        };
        cancelLoad();
        loadTask = task.execute();
    }
    /**
     * Same pattern as loadFavorites, for the feed requested as "me" and myList.
     */
    private void loadMine(){
        if (this.myList !=null){
            this.currentList = this.myList;
            showItems(this.currentList);
            return;
        }

        VideoSearchTask task = new VideoSearchTask("me") {
            @Override
            public b getCachePolicy() {
                return MainActivity.this.youtubeCache;
            }

            public void showVideos(ArrayList<VideoInfo> pVideoInfos) {
                if( isCancelled() == true)
                    return;
                MainActivity.this.myList = MainActivity.this.currentList = pVideoInfos;
                MainActivity.this.showItems(MainActivity.this.currentList);
            }

            @Override
            public void onPostExecute(ArrayList<VideoInfo> result) {
                showVideos(result);
            }
        };
        cancelLoad();
        loadTask = task.execute();
    }

    /**
     * cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips onPostExecute,
     * so its showVideos never runs. Any exception from cancel is swallowed. loadTask is cleared in
     * every case, so the field never refers to a task that was cancelled.
     */
    private void cancelLoad(){
        if (this.loadTask != null){
            try {
                this.loadTask.cancel(true);
            } catch(Exception e){

            }
        }
        this.loadTask = null;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search bar first, showing the selected tab's list again, and leaves
        // the activity only otherwise.
        if (findViewById(R.id.search_bar).getVisibility() == View.VISIBLE) {
            hideSearchBar();
            TabLayout tabs = findViewById(R.id.tab_navigation);
            tabs.getTabAt(tabs.getSelectedTabPosition()).select();
        } else {
            super.onBackPressed();
        }
    }
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores the application context in a static field so helper classes can reach it,
		// starting with the setup steps that follow.
		AppContext.context = getApplicationContext();
		setContentView(R.layout.activity_main);


        //TAKE YOUTUBE CHANNEL ID FROM PARAMETER
        Intent intent = getIntent();
        // A channel id passed in by the launching intent is saved to settings. Without one, the
        // stored value stays as it was.
        String youtubeChannelId = intent.getStringExtra("youtube_channel_id");
        if (youtubeChannelId != null){
            AppSettings.getInstance().setValue("youtube_channel_id", youtubeChannelId);
        }

		// Show as "Full Screen".
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Tabs.
        final TabLayout tabs = findViewById(R.id.tab_navigation);
        tabs.setTabGravity(TabLayout.GRAVITY_CENTER);

        // The integer passed to setTag(...) is read back by the switch in the listener below, so tags 0
        // to 3 must match its cases.
        TabLayout.Tab tab1 =  tabs.newTab();
        tab1.setText(R.string.gallery_favorites);
        tab1.setTag(0);
        tabs.addTab(tab1);

        TabLayout.Tab tab2 =  tabs.newTab();
        tab2.setText(R.string.gallery_popular);
        tab2.setTag(1);
        tabs.addTab(tab2);

        TabLayout.Tab tab3 =  tabs.newTab();
        tab3.setText(R.string.gallery_newest);
        tab3.setTag(2);
        tabs.addTab(tab3);

        TabLayout.Tab tab4 =  tabs.newTab();
        tab4.setText(R.string.gallery_me);
        tab4.setTag(3);
        tabs.addTab(tab4);

        // Change the tab.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab e) {
                // A kept list starts no task, so the load still running is cancelled here.
                cancelLoad();
                // A tag outside 0 to 3 matches no case and leaves the grid unchanged.
                switch ((Integer)e.getTag()) {
                    case 0:
                        loadFavorites();
                        break;
                    case 1:
                        loadPopular();
                        break;
                    case 2:
                        loadLatest();
                        break;
                    case 3:
                        loadMine();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab e) {
                // Nothing to do.
            }

            @Override
            public void onTabReselected(TabLayout.Tab e) {
                // Reselecting shows the kept list again, or retries the fetch when that list is
                // still null. onBackPressed and onRestart depend on this: they call select() on
                // the tab that is already selected, which lands here.
                onTabSelected(e);
            }
        });

        // Search.
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening search hides the tabs and searches at once with whatever text the field
                // already holds, which may be empty.
                findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
                tabs.setVisibility(View.GONE);
                EditText et = findViewById(R.id.edittextsearch);
                et.setFocusableInTouchMode(true);
                et.requestFocus();
                loadSearch(et.getText().toString());
            }
        });
        findViewById(R.id.btn_search_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchBar();
                // Cancelling search always goes back to the favorites tab. Back, by contrast,
                // keeps whichever tab was selected.
                tabs.getTabAt(0).select();
            }
        });

		AppSettings.getInstance().context = getApplicationContext();
		Utils.init(this);
		
		// Init YouTube cache.
        File youtubeCacheDirectory = new File(getFilesDir(), "youtube_cache");
        youtubeCache = b.a(youtubeCacheDirectory, 5 * 1024 * 1024);

		((EditText)findViewById(R.id.edittextsearch)).addTextChangedListener( new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only text longer than three characters starts a search. For example, typing
				// "cats" searches at the fourth letter and again after each later change, while
				// shorter text leaves the last results on screen. Each search cancels the one
				// before it.
				if (s.toString().length() > 3)
				{
					loadSearch(s.toString());
				}
				
			}
		});

        this.gridView = findViewById(R.id.caprojectgridtab_gridview);
        this.progressView = findViewById(R.id.caprojectsgrid_progress);
        this.gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        this.gridView.setColumnWidth(GridView.AUTO_FIT);



        // Define numColumns.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The column count is the screen width divided by minItemSize, limited to between 4 and
        // 10. For example, if minItemSize is 400, a 1920 px wide screen gives 4 columns; if it is
        // 200, a 3840 px screen gives 19, which is cut to 10.
        int minItemSize = Utils.dpToPx(200);
        int numColumns = displayMetrics.widthPixels / minItemSize;

        if(numColumns<4)
            numColumns = 4;
        
        if(numColumns>10)
            numColumns = 10;

        this.gridView.setNumColumns(numColumns);

        // currentList starts out empty, not null, so the grid gets an empty adapter before the
        // first load finishes, and showItems can rely on galleryAdapter existing.
        if (this.currentList !=null){
            setAdapterList(this.currentList);
        }

        // Load favorites (default view).
        loadFavorites();

        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is looked up directly by the clicked position in the adapter's current
                // list. The image's own click listener in getView plays the same item.
                VideoInfo item = MainActivity.this.galleryAdapter.getItemAt(position);
                playVideo(item);
            }
        });
        
        // Test networking.
        if (NetworkUtils.isOnline(this) == false)
        {
        	// Being offline is only reported in an alert. The favorites load has already started
        	// above and is not stopped.
        	DialogUtils.showAlert(this, AppContext.getString(R.string.error_offline), null);
        }
	}


    @Override
    public void onStop() {
        super.onStop();
        // Stopping cancels any fetch or stream lookup that is still running. If it was a tab
        // fetch, that tab's kept list stays null.
        cancelLoad();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Loads the selected tab again when onStop or playVideo cancelled its first fetch.
        TabLayout tabs = findViewById(R.id.tab_navigation);
        // The array is in the same order as the tabs, which were added with tags 0 to 3, so the
        // selected position picks out that tab's own list.
        ArrayList<?>[] lists = {favoritesList, popularList, latestList, myList};
        if (tabs.getVisibility() == View.VISIBLE && lists[tabs.getSelectedTabPosition()] == null) {
            tabs.getTabAt(tabs.getSelectedTabPosition()).select();
        }
    }

    /**
     * Keeps the list instance it was built with. The loading flag only decides whether setLoading
     * notifies the grid; it does not change what the grid shows.
     */
    public class GalleryAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<VideoInfo> items;
        private boolean loading = false;

        public GalleryAdapter(Context pContext, ArrayList<VideoInfo> pListVideoInfo) {
            this.context = pContext;
            this.items = pListVideoInfo;
        }

        public VideoInfo getItemAt(int aIdx) {
            return this.items.get(aIdx);
        }

        /**
         * Returns true only when the flag actually changed and the grid was notified, which lets
         * showItems skip notifying a second time.
         */
        public boolean setLoading(boolean isLoading){
            boolean notify = false;
            if (this.loading != isLoading) {
                this.loading = isLoading;
                this.notifyDataSetChanged();
                notify = true;
            }
            return notify;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids do not stay with an item when the list
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A cell is inflated only when no recycled view is offered. A recycled cell gets its
            // image, label and click listener set again below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.caimagegriditem, null);
            }

            final VideoInfo item = this.getItemAt(position);

            ImageView imageView = convertView.findViewById(R.id.grid_item_image);
            imageView.setClipToOutline(true);

            // Load thumbnail with placeholder.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.image_loading);

            // Glide clears any earlier request for this ImageView before starting the new one, so
            // a recycled cell does not end up showing the previous item's thumbnail.
            Glide.with(context)
                    .load(item.getThumbnailUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options)
                    .into(imageView);

            Logger.log(item.getTitle());
            final TextView textView = convertView.findViewById(R.id.grid_item_label);
            textView.setText(item.getTitle());

            // Listeners
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideo(item);
                }
            });
            return convertView;
        }
    }
}
