/*
 * Shows one playlist, or the player queue when the id matches PlaybackData.PLAYLIST_CURRENT, as a
 * drag-sortable list whose rows can be filtered, multi-selected, played or removed. onCreateView
 * builds the drag zone and SortableListView, and onActivityCreated then loads the tracks that
 * still exist on disk into mListItems and attaches an adapter. A filter keeps an index map from
 * visible rows to mListItems, and row clicks, menus and the adapter resolve positions through
 * fixPosition. Reordering and removal write through to PlaybackData or the player queue and then
 * update mListItems, while a broadcast receiver registered between onStart and onStop redraws rows
 * when playback changes.
 */
package com.ralnotro.player.app.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnotro.player.Application;
import com.ralnotro.player.Application.Track;
import com.ralnotro.player.R;
import com.ralnotro.player.app.PrimaryFragment;
import com.ralnotro.player.database.PlaybackData;
import com.ralnotro.player.util.Constants;
import com.ralnotro.player.util.CueUtils;
import com.ralnotro.player.util.SelectActionMode;
import com.ralnotro.player.util.Utils;
import com.ralnotro.player.util.ViewHolder;
import com.ralnotro.player.widget.SortableListView;
import com.ralnotro.player.widget.SortableListView.SortableAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class SortableFragment extends PrimaryFragment implements SortableListView.OnDropListener, AdapterView.OnItemClickListener, Constants, SelectActionMode.Callback {
	/** The list adapter.
	 * @see #onActivityCreated(Bundle)
	 */
	private BaseAdapter mListAdapter;
	/** The playlist id */
	private long mPlaylistId;
	/**
	 * The SortableListView
	 */
	private SortableListView mListView;
	/**
	 * Every track shown, in playlist order; selection, filter and context-menu positions are all
	 * indexes into this list.
	 */
	private final ArrayList<Application.Track> mListItems = new ArrayList<Application.Track>();
	/**
	 * @see #getStrokeDrawable(int)
	 */
	private final SparseArray<BitmapDrawable> mDrawables = new SparseArray<BitmapDrawable>();
	/**
	 * @see #onActivityCreated(Bundle)
	 */
	private RelativeLayout mDragZone;
	/**
	 * Maps each visible row to its index in mListItems while a filter is set, or null to show all
	 * rows. For example, matches at items 0, 3 and 5 give {0, 3, 5}, so row 1 shows item 3.
	 */
	private int[] mFiltered = null;
	/**
	 * True only when the constraint is null; dragging is allowed only then.
	 */
	private boolean mFilterIsEmpty = true;
	/**
	 * The filter in force, so the indexes are rebuilt after rows are removed.
	 */
	private String mConstraint;
	// Color state lists for text which become highlighted when corresponding
	// track is playing
	private ColorStateList[] mListItemColors;
	/** The select action mode */
	private SelectActionMode mSelectActionMode;
	/**
	 * Indexes into mListItems, not visible row numbers, so they stay valid while the filter
	 * changes.
	 */
	private ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();

	/**
	 * Returns a cached tiled drawable with a stroke of the given color.
	 */
	public BitmapDrawable getStrokeDrawable(final int color) {
		// On a miss, draws a tile 4dp wide and 6dp high with a bar from about 3dp to 4dp across
		// and 2dp to 6dp down. At density 2 that is an 8x12 bitmap with a 3x8 pixel bar at (5,4).
		// Repeating the tile gives a dashed vertical line.
		BitmapDrawable drawable = mDrawables.get(color);
		if (drawable == null) {
			final float density = getResources().getDisplayMetrics().density;
			final Bitmap bmap = Bitmap.createBitmap((int) (4.f * density), (int) (6.f * density), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bmap);
			final Paint paint = new Paint();
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			canvas.drawRect((int) (2.99f * density), (int) (2.f * density), (int) (4.f * density), (int) (6.f * density), paint);
			drawable = new BitmapDrawable(getResources(), bmap);
			drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			mDrawables.append(color, drawable);
		}

		return drawable;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Get playlist id
		mPlaylistId = getActivity().getIntent().getLongExtra("id", -1);
		final boolean lightMode = getThemeData().interfaceLight;
		setHasOptionsMenu(true);
		// Retrieve playlist data
		ArrayList<Track> tracks;

		if (mPlaylistId == PlaybackData.PLAYLIST_CURRENT) {
			tracks = Application.getPlayerQueue();
		} else {
			tracks = PlaybackData.getPlaylist(getActivity(), mPlaylistId);
		}
		// The playing track's hash is only looked up for the queue, and -1 disables the match
		// below.
		int playingPathHash = mPlaylistId == PlaybackData.PLAYLIST_CURRENT ? Application.getPlayerAudioHashCode() : -1, initialPosition = -1;
		// If data was retrieved correctly
		if (tracks != null) {
			// Copy data to internal playing list
			for (int i = 0; i < tracks.size(); ++i) {
				// Null entries and tracks whose file (after cue metadata is stripped from the
				// path) no longer exists are skipped, so positions here can differ from the stored
				// playlist.
				if (tracks.get(i) != null) {
					File f = new File(CueUtils.extractMeta(tracks.get(i).path).path);
					if (f != null && f.exists()) {
						mListItems.add(tracks.get(i));

						if (playingPathHash != -1 && tracks.get(i).compare(playingPathHash)) {
							// Points two rows above the playing track so it is not pinned to the
							// top edge. For the first two items the value is negative, and no
							// scroll is done.
							initialPosition = mListItems.size() - 3;
						}
					}
				}
			}
		}
		// Initialize list view and it's properties
		mListView.setColors(lightMode ? Color.WHITE : 0xFF0099CC, lightMode ? 0x44000000 : 0x44FFFFFF);
		// The drag zone is the RelativeLayout that wraps the list in onCreateView.
		mListView.setDragZone(mDragZone);
		mListView.setDropListener(this);
		registerForContextMenu(mListView);
		// Initialize adapter
		mListAdapter = new SortableAdapter() {
			@Override
			public View getView(int position, View convertView, final ViewGroup parent, final int color) {
				position = fixPosition(position);
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_items_sort, parent, false);
				}

				ViewHolder mHolder = (ViewHolder) convertView.getTag();

				// The first holder created stores the layout's default text colors, which are
				// restored when a row stops being the playing track.
				if (mHolder == null) {
					mHolder = new ViewHolder(convertView, android.R.id.text1, android.R.id.text2, android.R.id.hint, 0, android.R.id.button1);
					convertView.setTag(mHolder);
					mListItemColors = new ColorStateList[] { mHolder.text1.getTextColors(),
							mHolder.text2.getTextColors() };
				}

				final Track track = mListItems.get(position);
				mHolder.text1.setText(track.title);
				mHolder.text2.setText(Utils.getUnknownString(getActivity(), track.artist));
				mHolder.hint.setText(Integer.toString(position + 1));
				mHolder.custom[0].setBackgroundDrawable(getStrokeDrawable(color));
				final Track playing = Application.getPlayerAudioInfo();
				final boolean isPlaying = playing != null && playing.compare(track);

				// Colors change only when the playing state of a recycled view flips, which the
				// holder's playing flag records.
				if (isPlaying && !mHolder.playing) {
					final boolean lightMode = getThemeData().interfaceLight;
					mHolder.text1.setTextColor(lightMode ? 0xFF0099CC : 0xFF33B5E5);
					mHolder.text2.setTextColor(lightMode ? 0xFF0099CC : 0xFF33B5E5);
				} else if (!isPlaying && mHolder.playing) {
					mHolder.text1.setTextColor(mListItemColors[0]);
					mHolder.text2.setTextColor(mListItemColors[1]);
				}

				mHolder.playing = isPlaying;

				// position is already mapped through fixPosition, matching how mSelectedItems
				// stores indexes.
				if (isSelectRunning() && mSelectedItems.contains(position)) {
					convertView.setBackgroundColor(0x8833B5E5);
				} else {
					convertView.setBackgroundDrawable(null);
				}

				return convertView;
			}

			@Override
			public int getCount() {
				// An empty filter array gives zero rows, which shows the empty view.
				return mFiltered != null ? mFiltered.length : mListItems.size();
			}
		};
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		final TextView emptyView = Utils.makeEmptyTextView(getActivity());
		((ViewGroup) mListView.getParent()).addView(emptyView);
		mListView.setEmptyView(emptyView);

		// Scroll to current track
		if (initialPosition >= 0) {
			mListView.setSelectionFromTop(initialPosition, 0);
		}

		// Refresh now playing playlist data if needed
		if (mPlaylistId == PlaybackData.PLAYLIST_CURRENT) {
			getActivity().setTitle(R.string.caption_nowplaying);
			refreshPlayingData();
		}
	}

	/**
	 * Find original position of item by it's current position data.
	 */
	private int fixPosition(final int position) {
		// Only valid for rows currently shown; with a filter, position must be below
		// mFiltered.length.
		return mFiltered != null ? mFiltered[position] : position;
	}

	@Override
	public void onDrop(int from, int to) {
		// Call onDrop() only when filter is not activated
		if (mFiltered == null) {
			// from and to are list positions, and they equal mListItems indexes because no filter
			// is active here.
			final Track track = mListItems.remove(from);
			mListItems.add(to, track);

			final Track[] list = new Track[mListItems.size()];

			for (int i = 0; i < list.length; i++) {
				list[i] = mListItems.get(i);
			}

			// Rearrange playlist
			PlaybackData.remakePlaylist(getActivity(), mPlaylistId, list, list.length);

			// If this is active playlist, refresh data
			if (mPlaylistId == PlaybackData.PLAYLIST_CURRENT) {
				Application.playerUpdateSort(list, from, to);
			} else {
				// The rows were written anew with new ids, which removing entries relies on
				mListItems.clear();
				mListItems.addAll(PlaybackData.getPlaylist(getActivity(), mPlaylistId));
			}
		}
	}

	@Override
	public boolean isDragAvailable() {
		// Drops use raw positions, so dragging is blocked while a filter or a selection is active.
		return mFilterIsEmpty && !isSelectRunning();
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		position = fixPosition(position);

		if (isSelectRunning()) {
			if (mSelectedItems.contains(position)) {
				// The cast makes this remove the stored index by value, not the element at that
				// position.
				mSelectedItems.remove((Integer) position);
			} else {
				mSelectedItems.add(position);
			}

			mSelectActionMode.setSelectedCount(mSelectedItems.size());
			mListAdapter.notifyDataSetChanged();
		} else {
			// Plays the whole list starting at the clicked track, even when a filter hides other
			// rows.
			Utils.playAll(getActivity(), mListItems, position);
		}
	}

	/**
	 * Refresh data for list adapter and view.
	 */
	private void refreshPlayingData() {
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Initialize intent filter to catch media changed event.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_PLAYSTATE_CHANGED);
		filter.addAction(ACTION_META_CHANGED);
		// Register broadcast receiver and refresh playing data
		getActivity().registerReceiver(mMediaStatusReceiver, filter);
		refreshPlayingData();
	}

	@Override
	public void onStop() {
		// Unregister receiver
		getActivity().unregisterReceiver(mMediaStatusReceiver);
		super.onStop();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
		// Create view structure
		mDragZone = new RelativeLayout(inflater.getContext());
		// The list fills the drag zone, which is what the list view receives as its drag zone
		// later.
		mDragZone.addView(mListView = new SortableListView(inflater.getContext()), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mListView.setFastScrollEnabled(true);
		mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		final float density = getResources().getDisplayMetrics().density;
		// 16dp side padding, for example 32 pixels at density 2.
		mListView.setPadding((int) (density * 16f), 0, (int) (density * 16f), 0);

		return mDragZone;
	}

	private final BroadcastReceiver mMediaStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			refreshPlayingData();
		}
	};

	@Override
	public void filterContent(final String constraint) {
		// This flag is showing that filter is empty
		mFilterIsEmpty = constraint == null;
		mConstraint = constraint;

		// Reset previous filter data
		mFiltered = null;

		// Scans every track and matches the lower-cased constraint as a substring of the artist or
		// title, skipping null fields.
		if (constraint != null && constraint.length() >= 0) {
			int[] filtered = new int[20];
			int filteredSize = 0;
			// Convert to lower case string
			final String filterString = constraint.toLowerCase(Locale.getDefault());

			for (int i = 0; i < mListItems.size(); ++i) {
				if ((mListItems.get(i).artist != null && mListItems.get(i).artist.toLowerCase(Locale.getDefault()).contains(filterString))
						|| (mListItems.get(i).title != null && mListItems.get(i).title.toLowerCase(Locale.getDefault()).contains(filterString))) {
					// The array grows by 20 slots whenever it is full.
					if (filteredSize >= filtered.length) {
						final int[] oldFiltered = filtered;
						filtered = new int[filteredSize + 20];
						System.arraycopy(oldFiltered, 0, filtered, 0, oldFiltered.length);
					}

					filtered[filteredSize++] = i;
				}
			}

			// The array is trimmed to the match count so getCount can use its length directly.
			if (filteredSize > 0 && filtered.length != filteredSize) {
				final int[] oldFiltered = filtered;
				filtered = new int[filteredSize];
				System.arraycopy(oldFiltered, 0, filtered, 0, filteredSize);
			} else if (filteredSize == 0) {
				filtered = new int[0];
			}

			mFiltered = filtered;
		}

		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void startSelectActionMode() {
		if (mSelectActionMode == null) {
			mSelectedItems.clear();
			// The last flag is false for the player queue, and the selected item set starts empty
			// for each new mode.
			mSelectActionMode = new SelectActionMode(getActivity(), this, getThemeData().actionBarLight, true, false, mPlaylistId != PlaybackData.PLAYLIST_CURRENT);
			mListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void destroySelectActionMode() {
		if (mSelectActionMode != null) {
			mSelectActionMode.destroy();
			mSelectActionMode = null;
			mListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean isSelectRunning() {
		return mSelectActionMode != null;
	}

	@Override
	public void onResultSelected(final int type) {
		ArrayList<Track> tracks = new ArrayList<Track>();

		for (int i = 0; i < mSelectedItems.size(); ++i) {
			// Each stored index maps to a track in mListItems.
			tracks.add(mListItems.get(mSelectedItems.get(i)));
		}

		if (tracks.size() == 0) {
			return;
		}

		boolean removed = false;

		// 0 removes the selected tracks, 2 plays them
		if (type == SelectActionMode.ACTION_MODE_OPTIONS_REMOVE) {
			if (mPlaylistId == PlaybackData.PLAYLIST_CURRENT) {
				final String[] paths = new String[tracks.size()];

				for (int i = 0; i < paths.length; ++i) {
					paths[i] = tracks.get(i).path;
				}

				// Queue entries are removed by path, and removal is assumed to succeed; saved
				// playlists are removed by row id and count as removed only when rows were
				// deleted.
				Application.playerRemoveTrack(paths);
				removed = true;
			} else {
				final long[] ids = new long[tracks.size()];

				for (int i = 0; i < ids.length; ++i) {
					ids[i] = tracks.get(i).id;
				}

				removed = PlaybackData.deleteTrackFromPlaylist(getActivity(), mPlaylistId, ids) > 0;
			}

			if (removed) {
				// Removing from the highest index down keeps the lower indexes valid. For example,
				// selected {4, 1} sorts to {1, 4}, then index 4 is removed before index 1.
				Collections.sort(mSelectedItems);
				for (int i = mSelectedItems.size() - 1; i >= 0; --i) {
					mListItems.remove(mSelectedItems.get(i).intValue());
				}
				// Rebuilds the filter map, since the removed rows shift every later index.
				filterContent(mConstraint);

				if (mPlaylistId == PlaybackData.PLAYLIST_CURRENT) {
					refreshPlayingData();
				}
			}
		} else if (type == SelectActionMode.ACTION_MODE_OPTIONS_PLAYALL) {
			Utils.playAll(getActivity(), tracks, 0);
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenuInfo info) {
		if (isSelectRunning()) {
			return;
		}

		// Maps the pressed row through the filter so the title matches the tapped track.
		final int position = fixPosition(((AdapterContextMenuInfo) info).position);
		menu.add(0, 96, 0, getResources().getString(R.string.menu_share));
		menu.add(0, 97, 0, getResources().getString(R.string.menu_addplaylist));
		menu.add(0, 98, 0, R.string.menu_removefromplaylist);

		if (mPlaylistId == PlaybackData.PLAYLIST_CURRENT) {
			// Deleting the underlying files is offered only for the queue.
			menu.add(0, 99, 0, R.string.menu_removedata);
		}

		menu.add(0, 100, 0, getResources().getString(R.string.menu_search));
		menu.setHeaderTitle(mListItems.get(position).title);

		super.onCreateContextMenu(menu, v, info);
	}

	/**
	 * position must be an mListItems index; the list changes only when the removal reports
	 * success, but the rows are always redrawn.
	 */
	private final void removeFromPlaylist(final int position, final String path) {
		boolean removed = false;

		if (mPlaylistId == PlaybackData.PLAYLIST_CURRENT) {
			Application.playerRemoveTrack(path);
			removed = true;
		} else {
			removed = PlaybackData.deleteTrackFromPlaylist(getActivity(), mPlaylistId, mListItems.get(position).id) > 0;
		}

		if (removed) {
			mListItems.remove(position);
			filterContent(mConstraint);

			if (mPlaylistId == PlaybackData.PLAYLIST_CURRENT) {
				refreshPlayingData();
			}
		}

		mListView.invalidateViews();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The id matched below is the one given in onCreateContextMenu, 96 to 100.
		final int position = fixPosition(((AdapterContextMenuInfo) item.getMenuInfo()).position);
		final String path = mListItems.get(position).path;

		if (item.getItemId() == 96) {
			Utils.share(getActivity(), CueUtils.extractMeta(path).path);
		} else if (item.getItemId() == 97) {
			Utils.addToPlaylist(getActivity(), mListItems.get(position));
		} else if (item.getItemId() == 98) {
			removeFromPlaylist(position, path);
		} else if (item.getItemId() == 99) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.menu_removedata)
					.setMessage(getString(R.string.text_removeconfirm, mListItems.get(position).title))
					.setNegativeButton(Utils.SR.string.no, null).setPositiveButton(Utils.SR.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// The entry is removed first, then the file is deleted from the path
							// with its cue metadata stripped; position and path were captured when
							// the dialog was built.
							removeFromPlaylist(position, path);
							Utils.removeTracks(getActivity(), CueUtils.extractMeta(path).path);
						}
					}).show();

		} else if (item.getItemId() == 100) {
			Utils.doSearch(getActivity(), mListItems.get(position).title);
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		if (mPlaylistId == PlaybackData.PLAYLIST_CURRENT) {
			// Id 4 is the save action, added only for the queue.
			menu.add(0, 4, 0, R.string.menu_save).setIcon(getThemeData().actionBarLight ? R.drawable.ic_action_save_light : R.drawable.ic_action_save_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean isSaveItem = item.getItemId() == 4;

		if (isSaveItem) {
			final ArrayList<Track> playing = Application.getPlayerQueue();
			// Saves a snapshot of the current queue as a new playlist.
			Utils.createPlaylist(getActivity(), playing.toArray(new Track[playing.size()]));
		} else {
			return super.onOptionsItemSelected(item);
		}

		return isSaveItem;
	}

	@Override
	public boolean isFilterable() {
		return true;
	}
}
