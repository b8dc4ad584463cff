/*
 * Collects the music tracks that match the query extra from the media store once, in onCreate,
 * into mTracks. It shows them as a title-and-artist list above a bottom action bar. Tapping a row
 * plays the whole result list from that row, and tapping the bar opens Player. The menu item opens
 * the action bar's search box and is hidden while the box is open; submitting a query ends this
 * screen. onStart and onStop take and release this activity's key with Application, and onStart
 * restarts the screen when the theme no longer equals the one taken in onCreate.
 */
package com.ralnotro.player;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotro.player.Application.Track;
import com.ralnotro.player.app.SearchableActivity;
import com.ralnotro.player.util.CharsetUtils;
import com.ralnotro.player.util.ThemeUtils;
import com.ralnotro.player.util.Utils;
import com.ralnotro.player.util.ViewHolder;
import com.ralnotro.player.widget.BottomActionBar;

import java.util.ArrayList;

/**
 * Lists the music tracks whose title, artist or album contains the "query" extra.
 */
public class Search extends SearchableActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ThemeUtils.Styleable {

	/**
	 * Filled only in onCreate and read by the adapter and by onItemClick, so a list position is
	 * always an index into it.
	 */
	private final ArrayList<Track> mTracks = new ArrayList<Track>();

	/**
	 * Null when the intent has no "query" extra; onSearchActivate also puts it back into the
	 * search box.
	 */
	private String mQuery;

	private BottomActionBar mBottomActionBar;
	private MenuItem mSearchMenuItem;

	/**
	 * The theme this activity was built with; onStart compares it with the current one to decide
	 * on a restart.
	 */
	private ThemeUtils.ThemeData mThemeData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The style is set before super.onCreate and before any view is made, so every view
		// created below takes it.
		mThemeData = ThemeUtils.setStyle(this);

		super.onCreate(savedInstanceState);

		// While this screen is in front, the volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ThemeUtils.setBackground(this);

		mQuery = getIntent().getStringExtra("query");
		setTitle(mQuery);

		// Music with a non-empty title, as on the Tracks page, ordered by title key. The query goes
		// in as a parameter of each LIKE.
		final String like = "%" + mQuery + "%";
		// The columns are read below by index: 0 is the artist, 1 the title and 2 the file path.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { AudioColumns.ARTIST, AudioColumns.TITLE, AudioColumns.DATA },
				AudioColumns.IS_MUSIC + "=1 AND " + AudioColumns.TITLE + " != \"\" AND (" + AudioColumns.TITLE + " LIKE ? OR "
						+ AudioColumns.ARTIST + " LIKE ? OR " + AudioColumns.ALBUM + " LIKE ?)",
				new String[] { like, like, like }, AudioColumns.TITLE_KEY);

		// A null cursor leaves mTracks empty, so the list shows only the empty text.
		if (cursor != null) {
			// Artist and title pass through CharsetUtils.decodeFrom8bit; the path is kept as the
			// provider returns it.
			while (cursor.moveToNext())
				mTracks.add(new Track(CharsetUtils.decodeFrom8bit(cursor.getString(0)), CharsetUtils.decodeFrom8bit(cursor
						.getString(1)), cursor.getString(2)));

			cursor.close();
		}

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		FrameLayout listLayout = new FrameLayout(this);

		AbsListView listView = Utils.obtainListView(this);
		listLayout.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// The empty text shows only while the list has no rows.
		TextView emptyText = Utils.makeEmptyTextView(this);
		listLayout.addView(emptyText);
		listView.setEmptyView(emptyText);

		// getItemId returns the position, and onItemClick uses that position as the index into
		// mTracks.
		listView.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;

				// Rows are recycled: a new row keeps its ViewHolder as its tag, and a view the
				// list hands back reuses that holder instead of looking up its text views again.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.listview_items, parent, false);
					viewHolder = new ViewHolder(convertView, android.R.id.text1, android.R.id.text2);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				viewHolder.text1.setText(Utils.getUnknownString(Search.this, mTracks.get(position).title));
				viewHolder.text2.setText(Utils.getUnknownString(Search.this, mTracks.get(position).artist));

				return convertView;
			}

			@Override
			public int getCount() {
				return mTracks.size();
			}

			@Override
			public Object getItem(int position) {
				return mTracks.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		});

		listView.setOnItemClickListener(this);

		// Height 0 with weight 1 gives the list all the height left over once the bottom bar has
		// its fixed height.
		mainLayout.addView(listLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		// The bar is kept in a field so that onStart can restore its position and onClick can tell
		// its clicks from others.
		mainLayout.addView(mBottomActionBar = BottomActionBar.make(this, getThemeData(), false), new LayoutParams(
				LayoutParams.MATCH_PARENT, BottomActionBar.getActionBarHeight(this, getResources().getConfiguration())));

		mBottomActionBar.setOnClickListener(this);

		ThemeUtils.setActionBarStyle(this, mainLayout, true);

		setContentView(mainLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public ThemeUtils.ThemeData getThemeData() {
		return mThemeData;
	}

	@Override
	protected void onStart() {
		// Paired with markServiceUnused in onStop under the same key, hashCode().
		Application.markServiceUsed(hashCode());

		mBottomActionBar.restorePosition();

		Player.overridePendingTransitionIfNeeded(this);

		super.onStart();

		// The theme changed while stopped: the activity restarts so every view gets the new style.
		if (!mThemeData.equals(ThemeUtils.getThemeData())) {
			// getIntent() starts the new instance with the same extras, so it runs the same query
			// under the new theme; the fade replaces the default transition.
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Plays all results, starting at the tapped row.
		Utils.playAll(this, mTracks, position);
	}

	@Override
	protected boolean isShowActionBar() {
		return true;
	}

	@Override
	protected void onSearchActivate() {
		// Depends on onCreateOptionsMenu having created mSearchMenuItem.
		mSearchMenuItem.setVisible(false);
		setSearchQueryHint(R.string.text_searchmusic);
		// The current query is put into the box so it can be edited rather than typed again.
		setSearchQuery(mQuery);
	}

	@Override
	protected void onSearchDeactivate() {
		mSearchMenuItem.setVisible(true);
	}

	@Override
	protected void onSearchSubmitted() {
		// The new query opens a new Search, which takes the place of this one.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		(mSearchMenuItem = menu.add(Menu.NONE, 255, 0, R.string.menu_search)).setIcon(
				getThemeData().actionBarLight ? R.drawable.ic_action_search_light : R.drawable.ic_action_search_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While a search is open, home is not handled here and only reaches super.
		if (item.getItemId() == android.R.id.home && !isSearching()) {
			finish();
			overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		} else if (item.getItemId() == 255) {
			onStartSearch();
		}

		// Every item, handled here or not, is still passed to super, and super's result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v == mBottomActionBar) {
			// CLEAR_TOP brings back a Player already running in the task, closing the activities
			// above it, rather than stacking another Player.
			startActivity(new Intent(this, Player.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP));

			overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		}
	}

}
