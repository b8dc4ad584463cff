package com.ralnotro.player;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio;
import android.support.v4.view.ViewPager;
import android.view.FragmentPagerAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnotro.player.app.PrimaryFragment;
import com.ralnotro.player.app.SearchableActivity;
import com.ralnotro.player.app.fragments.AlbumsFragment;
import com.ralnotro.player.app.fragments.SortableFragment;
import com.ralnotro.player.app.fragments.TracksFragment;
import com.ralnotro.player.database.PlaybackData;
import com.ralnotro.player.util.CharsetUtils;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.util.SelectActionMode;
import com.ralnotro.player.util.ThemeUtils;
import com.ralnotro.player.util.Utils;
import com.ralnotro.player.widget.BottomActionBar;
import com.ralnotro.player.widget.BottomTabView;

import java.util.ArrayList;

/**
 * Shows one artist (type 0: albums and tracks pages), album (type 1), genre (type 2) or playlist
 * (type 3, id -3 is the play queue). The fragments read "type" and "id" from the intent
 * themselves.
 */
public class Tracks extends SearchableActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, ThemeUtils.Styleable {

	/**
	 * Pages of the screen. Only the artist has two; they then live in mViewPager.
	 */
	private final ArrayList<PrimaryFragment> mFragments = new ArrayList<PrimaryFragment>();

	/**
	 * Null unless the screen shows an artist.
	 */
	private ViewPager mViewPager;
	private BottomTabView mBottomTabView;

	private BottomActionBar mBottomActionBar;
	private MenuItem mSearchMenuItem;

	/**
	 * The page the selection mode was last started on, so a page change ends it there.
	 */
	private int mLastSelectionModeItem;

	private ThemeUtils.ThemeData mThemeData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mThemeData = ThemeUtils.setStyle(this);

		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ThemeUtils.setBackground(this);

		final int type = getIntent().getIntExtra("type", -1);
		final long id = getIntent().getLongExtra("id", -1);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		if (type == 0) {
			setTitle(Utils.getUnknownString(this, queryName(Audio.Artists.EXTERNAL_CONTENT_URI, Audio.Artists.ARTIST, id)));

			mFragments.add(new AlbumsFragment());
			mFragments.add(new TracksFragment());

			// Height 0 with weight 1 gives the pager all space above the indicator and the bottom
			// bar.
			mainLayout.addView(mViewPager = new ViewPager(this), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			mViewPager.setId(android.R.id.list);
			mViewPager.setOnPageChangeListener(this);

			final FragmentPagerAdapter adapter = new FragmentPagerAdapter(getFragmentManager());

			for (int i = 0; i < mFragments.size(); i++)
				adapter.addFragment(mFragments.get(i));

			mViewPager.setPageMargin((int) (32 * getResources().getDisplayMetrics().density));
			// Keeps both pages alive, so onSearchChanged can clear the filter of the hidden one.
			mViewPager.setOffscreenPageLimit(adapter.getCount());
			mViewPager.setAdapter(adapter);

			mainLayout.addView(mBottomTabView = new BottomTabView(this), new LayoutParams(LayoutParams.MATCH_PARENT,
					(int) (4 * getResources().getDisplayMetrics().density)));
			mBottomTabView.setColor(getThemeData().actionBarInversed ? Preferences.themeColor : 0xFF33B5E5);
			mBottomTabView.setPagesCount(adapter.getCount());
			mBottomTabView.setCurrentPage(mViewPager.getCurrentItem());
		} else {
			if (type == 1) {
				setTitle(Utils.getUnknownString(this, queryName(Audio.Albums.EXTERNAL_CONTENT_URI, Audio.Albums.ALBUM, id)));
				mFragments.add(new TracksFragment());
			} else if (type == 2) {
				setTitle(Utils.parseGenreName(this, queryName(Audio.Genres.EXTERNAL_CONTENT_URI, Audio.Genres.NAME, id)));
				mFragments.add(new TracksFragment());
			} else {
				// The play queue (id -3) gets its title from SortableFragment.
				if (id != PlaybackData.PLAYLIST_CURRENT)
					setTitle(getIntent().getStringExtra("title"));
				mFragments.add(new SortableFragment());
			}

			FrameLayout content = new FrameLayout(this);
			content.setId(android.R.id.list);
			mainLayout.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

			// Replace rather than add, so a fragment restored from saved state is not kept beside
			// the new one.
			getFragmentManager().beginTransaction().replace(android.R.id.list, mFragments.get(0)).commit();
		}

		mainLayout.addView(mBottomActionBar = BottomActionBar.make(this, getThemeData(), false), new LayoutParams(
				LayoutParams.MATCH_PARENT, BottomActionBar.getActionBarHeight(this, getResources().getConfiguration())));

		mBottomActionBar.setOnClickListener(this);

		ThemeUtils.setActionBarStyle(this, mainLayout, true);

		setContentView(mainLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Reads one column of the library row with that id, decoded as the pages decode it, or null.
	 */
	private String queryName(Uri uri, String column, long id) {
		String name = null;

		Cursor cursor = getContentResolver().query(uri, new String[] { column }, BaseColumns._ID + "=?",
				new String[] { Long.toString(id) }, null);

		if (cursor != null) {
			if (cursor.moveToFirst())
				name = CharsetUtils.decodeFrom8bit(cursor.getString(0));

			cursor.close();
		}

		return name;
	}

	private PrimaryFragment getCurrentFragment() {
		return mFragments.get(mViewPager != null ? mViewPager.getCurrentItem() : 0);
	}

	@Override
	public ThemeUtils.ThemeData getThemeData() {
		return mThemeData;
	}

	@Override
	protected void onStart() {
		// Keyed by this instance's hashCode and paired with markServiceUnused in onStop.
		Application.markServiceUsed(hashCode());

		mBottomActionBar.restorePosition();

		Player.overridePendingTransitionIfNeeded(this);

		super.onStart();

		// The theme changed while stopped: the activity restarts so every view gets the new style.
		if (!mThemeData.equals(ThemeUtils.getThemeData())) {
			finish();
			startActivity(getIntent());
			overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		}
	}

	@Override
	protected void onStop() {
		Application.markServiceUnused(hashCode());

		super.onStop();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		if (isSearching())
			closeSearch();

		// Ends the selection mode of the page it was started on.
		PrimaryFragment fragment = mFragments.get(mLastSelectionModeItem);

		if (fragment instanceof SelectActionMode.Callback)
			((SelectActionMode.Callback) fragment).destroySelectActionMode();

		mBottomTabView.setCurrentPage(position);
	}

	@Override
	protected boolean isShowActionBar() {
		return true;
	}

	@Override
	protected void onSearchActivate() {
		PrimaryFragment fragment = getCurrentFragment();

		if (fragment instanceof SelectActionMode.Callback)
			((SelectActionMode.Callback) fragment).destroySelectActionMode();

		// Depends on onCreateOptionsMenu having created mSearchMenuItem.
		mSearchMenuItem.setVisible(false);

		setSearchQueryHint(fragment.isFilterable() ? R.string.text_filtermusic : R.string.text_searchmusic);
	}

	@Override
	protected void onSearchDeactivate() {
		mSearchMenuItem.setVisible(true);
	}

	@Override
	protected void onSearchChanged(String query) {
		// A null query clears the filter on every filterable page, not only the current one.
		if (query == null) {
			for (int i = 0; i < mFragments.size(); i++) {
				if (mFragments.get(i).isFilterable())
					mFragments.get(i).filterContent(null);
			}

			return;
		}

		if (getCurrentFragment().isFilterable())
			getCurrentFragment().filterContent(query);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 255 and 0 must match the branches in onOptionsItemSelected. SortableFragment
		// adds its own item 4.
		(mSearchMenuItem = menu.add(Menu.NONE, 255, 0, R.string.menu_search)).setIcon(
				getThemeData().actionBarLight ? R.drawable.ic_action_search_light : R.drawable.ic_action_search_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(Menu.NONE, 0, 0, R.string.menu_select).setEnabled(getCurrentFragment() instanceof SelectActionMode.Callback);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && !isSearching()) {
			finish();
			overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		} else if (item.getItemId() == 255) {
			onStartSearch();
		} else if (item.getItemId() == 0) {
			if (isSearching())
				closeSearch();

			PrimaryFragment fragment = getCurrentFragment();

			if (fragment instanceof SelectActionMode.Callback) {
				mLastSelectionModeItem = mViewPager != null ? mViewPager.getCurrentItem() : 0;
				((SelectActionMode.Callback) fragment).startSelectActionMode();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v == mBottomActionBar) {
			startActivity(new Intent(this, Player.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP));

			overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		}
	}

}
