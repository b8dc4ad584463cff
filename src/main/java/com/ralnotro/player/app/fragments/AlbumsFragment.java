/*
 * Shows the device's albums from the MediaStore as a list or grid, chosen by the albums style
 * preference, either all albums or only those of one artist when the hosting intent asks for it.
 * makeCursor queries the rows, obtainData turns them into AlbumLibraryData entries, and compare
 * and isMatchesForFilter order and filter them. getView then binds each entry in the chosen
 * layout. A multi-select mode keeps chosen positions in mSelectedItems and hands their tracks to
 * play or add-to-playlist actions. A per-item context menu offers the same actions plus removal
 * and search, and grid items forward press feedback through a custom selector.
 */
package com.ralnotro.player.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralnotro.player.Application;
import com.ralnotro.player.R;
import com.ralnotro.player.Tracks;
import com.ralnotro.player.app.LibraryEmptyViewFragment;
import com.ralnotro.player.graphics.BorderDrawable;
import com.ralnotro.player.util.AlbumArtUtils;
import com.ralnotro.player.util.CharsetUtils;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.util.SelectActionMode;
import com.ralnotro.player.util.Utils;
import com.ralnotro.player.util.ViewHolder;

import java.util.ArrayList;
import java.util.Locale;

public class AlbumsFragment extends LibraryEmptyViewFragment implements View.OnTouchListener, SelectActionMode.Callback{

	private boolean mIsTablet;

	private int mAlbumsListStyle;

	/**
	 * Read from the intent's "type" extra; 0 limits the list to one artist's albums, and any other
	 * value, including the -1 default, lists all albums.
	 */
	private int mActionType;
	/**
	 * Artist id used in the query filter when mActionType is 0; -1 when the intent carries no "id"
	 * extra.
	 */
	private long mContentId;

	/**
	 * Adapter positions of the checked albums, in the order they were picked; only meaningful
	 * while mSelectActionMode is non-null.
	 */
	private ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();
	private SelectActionMode mSelectActionMode;

	@Override
	public void onCreate( final Bundle bundle ) {
		super.onCreate(bundle);
		// A single border drawable is shared as the background of every item's frame view, so its
		// size is reset on each bind in getView.
		mBorders = new BorderDrawable(0x44000000, 0, (int)getResources().getDisplayMetrics().density);
		AlbumArtUtils.refreshGrid(getActivity());
		// The style is captured once here; obtainListView, onPostCreate and getView all branch on
		// this stored value rather than on the live preference.
		mAlbumsListStyle = Preferences.albumsListStyle;
		mActionType = getActivity().getIntent().getIntExtra("type", -1);
		mContentId = getActivity().getIntent().getLongExtra("id", -1);
	}

	@Override
	public void onStart() {
		super.onStart();
		mIsTablet = Utils.isTablet(getResources().getConfiguration());
		// When the preference changed after this fragment was created, the list or grid view
		// already built no longer matches it, so a Tracks host restarts itself with the same
		// intent to rebuild with the new style.
		if(mAlbumsListStyle != Preferences.albumsListStyle && getActivity() instanceof Tracks) {
			getActivity().finish();
			startActivity(getActivity().getIntent());
			getActivity().overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		}
	}

	@Override
	public AbsListView obtainListView( final LayoutInflater inflater, final ViewGroup parent) {
		AbsListView result = null;
		switch(mAlbumsListStyle) {
			case Preferences.ALBUMS_STYLE_LIST_CLEAR:
			case Preferences.ALBUMS_STYLE_LIST_IMAGES:
				result = Utils.obtainListView(inflater.getContext()); break;
			case Preferences.ALBUMS_STYLE_GRID_GPM:
			case Preferences.ALBUMS_STYLE_GRID_CLASSIC:
			case Preferences.ALBUMS_STYLE_GRID_CLEAR:
				result = Utils.obtainGridView(inflater.getContext()); break;
		}
		
		return result;
	}

	@Override
	public void onPostCreate() {
		// Only grid styles need a column count and the invisible selector that routes press
		// feedback to the touched item's background.
		switch(mAlbumsListStyle) {
			case Preferences.ALBUMS_STYLE_GRID_GPM:
			case Preferences.ALBUMS_STYLE_GRID_CLASSIC:
			case Preferences.ALBUMS_STYLE_GRID_CLEAR: {
				redefineGridSize();
				getListView().setSelector(mSelector);
			} break;
		}
	}

	@Override
	public Cursor makeCursor() {
		String sort = null;
		Cursor cursor = null;
		
		String[] projection = {
				MediaStore.Audio.Albums._ID,
				MediaStore.Audio.Albums.ALBUM,
				MediaStore.Audio.Albums.ARTIST,
				MediaStore.Audio.Albums.ALBUM_ART,
				MediaStore.Audio.Albums.LAST_YEAR,
		};
		
		// Artist mode sorts by year and then album title; for example, albums from 1999 and 2003
		// show in that order, with same-year albums ordered by title.
		if(mActionType == 0) {
			sort = MediaStore.Audio.Albums.LAST_YEAR+", "+MediaStore.Audio.Albums.ALBUM;
			
			// Builds the filter by concatenating the numeric id, so no selection arguments are
			// passed.
			String selection = "artist_id="+Long.toString(mContentId);
			
			cursor = getActivity().getContentResolver().
					query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, null, sort);
		} else {
			sort = MediaStore.Audio.Albums.ALBUM_KEY;
			
			cursor = getActivity().getContentResolver().
					query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, sort);
		}
		
		return cursor;
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		AlbumLibraryData data1 = (AlbumLibraryData)obj1;
		AlbumLibraryData data2 = (AlbumLibraryData)obj2;
		
		int result = 0;
		if(mActionType == 0) {
			result = data1.year-data2.year;
		}
		if(result == 0) {
			result = data1.albumComparable.compareTo(data2.albumComparable);
		}
		if(result == 0) {
			result = data1.artistComparable.compareTo(data2.artistComparable);
		}
		return result;
	}

	@Override
	protected ArrayList<LibraryData> obtainData( final Cursor cursor) {
		ArrayList<LibraryData> result = new ArrayList<LibraryData>();
		if (cursor.moveToFirst()) {
			do {
				if(isObtainingInterrupted()) {
					return null;
				}
				final long id = cursor.getLong(0);
				final String album = CharsetUtils.decodeFrom8bit(cursor.getString(1));
				final String artist = CharsetUtils.decodeFrom8bit(cursor.getString(2));
				final String coverPath = cursor.getString(3);
				final int year = cursor.getInt(4);
				
				result.add(new AlbumLibraryData(id, album, artist, coverPath, year));
			} while (cursor.moveToNext());
		}
		
		return result;
	}

	@Override
	protected boolean isMatchesForFilter(String filter, LibraryData data) {
		final AlbumLibraryData albumData = (AlbumLibraryData)data;
		return
				(Utils.getUnknownString(getActivity(), albumData.album).toLowerCase(Locale.getDefault()).contains(filter) ||
				Utils.getUnknownString(getActivity(), albumData.artist).toLowerCase(Locale.getDefault()).contains(filter));
	}

	@Override
	protected View getView(int position, View convertView, ViewGroup parent, LibraryData data) {
		final AlbumLibraryData albumData = (AlbumLibraryData)data;
		switch(mAlbumsListStyle) {
			case Preferences.ALBUMS_STYLE_LIST_CLEAR: {
				ViewHolder viewHolder = null;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.listview_items, parent, false);
					final int[] ids = new int[] {android.R.id.text1, android.R.id.text2};
					viewHolder = new ViewHolder(convertView, ids);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder)convertView.getTag();
				}

				
				viewHolder.text1.setText(Utils.getUnknownString(getActivity(), albumData.album));
				viewHolder.text2.setText(Utils.getUnknownString(getActivity(), albumData.artist));
				if(isSelectRunning()) {
					if(mSelectedItems.contains(position)){
						convertView.setBackgroundColor(0x8833B5E5);
					} else {
						convertView.setBackgroundDrawable(null);
					}
				} else {
					convertView.setBackgroundDrawable(null);
				}

				break;
			}
			case Preferences.ALBUMS_STYLE_LIST_IMAGES: {
				ViewHolder viewHolder = null;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.listview_items_album, parent, false);
					// The list-with-images layout binds icon and custom views besides the two text
					// lines; custom[0] receives the shared border.
					final int[] ids = new int[] {android.R.id.text1, android.R.id.text2, 0, android.R.id.icon, android.R.id.custom};
					viewHolder = new ViewHolder(convertView, ids);
					convertView.setTag(viewHolder);
					viewHolder.custom[0].setBackgroundDrawable(mBorders);
				} else {
					viewHolder = (ViewHolder)convertView.getTag();
				}

				mBorders.setSize((int)getResources().getDisplayMetrics().density);
				viewHolder.text1.setText(Utils.getUnknownString(getActivity(), albumData.album));
				viewHolder.text2.setText(Utils.getUnknownString(getActivity(), albumData.artist));
				AlbumArtUtils.getAlbumArt(getActivity(), viewHolder.icon, albumData.id, albumData.coverPath, albumData.artist, albumData.album);

				if(isSelectRunning()) {
					if(mSelectedItems.contains(position)){
						convertView.setBackgroundColor(0x8833B5E5);
					} else {
						convertView.setBackgroundDrawable(null);
					}
				} else {
					convertView.setBackgroundDrawable(null);
				}
				break;
			}
			case Preferences.ALBUMS_STYLE_GRID_GPM: {
				ViewHolder viewHolder = null;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.gridview_items_gpm, parent, false);
					final int[] ids = new int[] {android.R.id.text1, android.R.id.text2, 0, android.R.id.icon, android.R.id.custom, android.R.id.selectedIcon, android.R.id.empty};
					viewHolder = new ViewHolder(convertView, ids);
					convertView.setTag(viewHolder);
					viewHolder.custom[0].setBackgroundDrawable(mBorders);
					// Grid items report touches so onTouch can record which background the
					// selector should animate.
					convertView.setOnTouchListener(this);
				} else {
					viewHolder = (ViewHolder)convertView.getTag();
				}
				
				final float density = getResources().getDisplayMetrics().density;
				mBorders.setSize((int)density);
				final int size = AlbumArtUtils.getGridItemSize();
				// Vertical gap in pixels: 8 dp on phones and 16 dp on tablets, so at density 2.0 a
				// phone gets 16 px.
				final int padding = (int)((mIsTablet ? 16 : 8)*density); 
				// Only the first row, positions below the column count, gets top padding. With 3
				// columns, positions 0 to 2 get it and position 3 does not.
				final int extraPadding = position < AlbumArtUtils.getGridColumnsCount() ? padding : 0; 
				convertView.setPadding(0, extraPadding, 0, padding);
				viewHolder.text1.setText(Utils.getUnknownString(getActivity(), albumData.album));
				viewHolder.text2.setText(Utils.getUnknownString(getActivity(), albumData.artist));
				AlbumArtUtils.getAlbumArt(getActivity(), viewHolder.icon, albumData.id, albumData.coverPath, albumData.artist, albumData.album);
				final ViewGroup.LayoutParams params = convertView.getLayoutParams();
				// The image area is made square-high and the item as wide as the computed grid
				// cell.
				viewHolder.custom[2].getLayoutParams().height = size;
				params.width = size;
				
				if(isSelectRunning()) {
					if(mSelectedItems.contains(position)){
						// In grid styles the highlight goes on custom[1] rather than on the whole
						// item, so padding is not tinted.
						viewHolder.custom[1].setBackgroundColor(0x8833B5E5);
					} else {
						viewHolder.custom[1].setBackgroundDrawable(null);
					}
				} else {
					viewHolder.custom[1].setBackgroundDrawable(null);
				}
				
				break;
			}
			case Preferences.ALBUMS_STYLE_GRID_CLASSIC:
			case Preferences.ALBUMS_STYLE_GRID_CLEAR: {
				ViewHolder viewHolder = null;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.gridview_items_classic, parent, false);
					final int[] ids = new int[] {android.R.id.text1, android.R.id.text2, 0, android.R.id.icon, android.R.id.custom, android.R.id.selectedIcon};
					viewHolder = new ViewHolder(convertView, ids);
					convertView.setTag(viewHolder);
					// The clear grid style hides both text lines once, when the view is created;
					// the classic style fills them on each bind below.
					if(mAlbumsListStyle == Preferences.ALBUMS_STYLE_GRID_CLEAR) {
						viewHolder.text1.setVisibility(View.GONE);
						viewHolder.text2.setVisibility(View.GONE);
					}
					viewHolder.custom[0].setBackgroundDrawable(mBorders);
					convertView.setOnTouchListener(this);
				} else {
					viewHolder = (ViewHolder)convertView.getTag();
				}
				
				final float density = getResources().getDisplayMetrics().density;
				mBorders.setSize((int)density);
				final int size = AlbumArtUtils.getGridItemSize();
				final int padding = (int)((mIsTablet ? 16 : 8)*density); 
				final int extraPadding = position < AlbumArtUtils.getGridColumnsCount() ? padding : 0; 
				convertView.setPadding(0, extraPadding, 0, padding);
				if(mAlbumsListStyle == Preferences.ALBUMS_STYLE_GRID_CLASSIC) {
					viewHolder.text1.setText(Utils.getUnknownString(getActivity(), albumData.album));
					viewHolder.text2.setText(Utils.getUnknownString(getActivity(), albumData.artist));
				}
				AlbumArtUtils.getAlbumArt(getActivity(), viewHolder.icon, albumData.id, albumData.coverPath, albumData.artist, albumData.album);
				convertView.getLayoutParams().width = size;
				// Height covers the square image plus both paddings. With size 300 and padding 16,
				// a first-row item is 332 px high and later rows are 316 px.
				convertView.getLayoutParams().height = size+extraPadding+padding;
				if(isSelectRunning()) {
					if(mSelectedItems.contains(position)){
						viewHolder.custom[1].setBackgroundColor(0x8833B5E5);
					} else {
						viewHolder.custom[1].setBackgroundDrawable(null);
					}
				} else {
					viewHolder.custom[1].setBackgroundDrawable(null);
				}
			}
		}
		return convertView;
	}

	@Override
	public void onItemClickExternal(AdapterView<?> parent, View v, int position,
			long id) {
		if(isSelectRunning()) {
			if(mSelectedItems.contains(position)) {
				// The cast makes remove drop the matching value; passing a plain int would remove
				// by index instead.
				mSelectedItems.remove((Integer)position);
			} else {
				mSelectedItems.add(position);
			}
			mSelectActionMode.setSelectedCount(mSelectedItems.size());
			notifyDataSetChanged();
		} else {
			getActivity().startActivity(new Intent(getActivity(), Tracks.class).putExtra("id", getData(position).id).putExtra("type", 1));
			getActivity().overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Grid metrics are recomputed only when the new orientation is known.
		if(newConfig.orientation != Configuration.ORIENTATION_UNDEFINED) {
			redefineGridSize();
		}
	}
	
	private void redefineGridSize() {
		// Refreshes the shared grid metrics first so the column count read next reflects the
		// current screen; list views are left untouched.
		if(getListView() instanceof GridView) {
			AlbumArtUtils.refreshGrid(getActivity());
			((GridView)getListView()).setNumColumns(AlbumArtUtils.getGridColumnsCount());
		}
	}

	/**
	 * Holds one album row, with comparable forms of album and artist built once at construction
	 * for sorting.
	 */
	protected class AlbumLibraryData extends LibraryData {
		
		public final String album;
		public final String albumComparable;
		public final String artist;
		public final String artistComparable;
		public final String coverPath;
		public final int year;
		
		public AlbumLibraryData(long id, String album, String artist, String coverPath, int year) {
			super(id);
			this.album = album;
			this.albumComparable = makeComparable(album);
			this.artist = artist;
			this.artistComparable = makeComparable(artist);
			this.coverPath = coverPath;
			this.year = year;
		}
	}

	private BorderDrawable mBorders;
	private Drawable mWorkDrawable;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final View bkgView = v.findViewById(android.R.id.background);
		if(bkgView != null) {
			mWorkDrawable = bkgView.getBackground();
		}
		return false;
	}

	// Invisible grid selector that forwards its transitions to the background of the touched item
	private Drawable mSelector = new TransitionDrawable(new Drawable[0]) {

		// Draws nothing, so the grid's own selector highlight stays invisible.
		@Override
		public void draw(Canvas canvas) {
			//Do nothing
		}
		
		@Override
		public void startTransition(int durationMillis) {
			// Only acts when the current state of the touched background is itself a
			// TransitionDrawable; otherwise the press gets no animation.
			if(mWorkDrawable != null) {
				Drawable current = mWorkDrawable.getCurrent();
				if(current instanceof TransitionDrawable) {
					((TransitionDrawable)current).startTransition(durationMillis);
				}
			}
		}

		@Override
		public void resetTransition() {
			if(mWorkDrawable != null) {
				Drawable current = mWorkDrawable.getCurrent();
				if(current instanceof TransitionDrawable) {
					((TransitionDrawable)current).resetTransition();
				}
			}
		}
	};

	@Override
	public void startSelectActionMode() {
		if(mSelectActionMode == null) {
			mSelectedItems.clear();
			mSelectActionMode = new SelectActionMode(getActivity(), this, getThemeData().actionBarLight,
					false, true, true);
			notifyDataSetChanged();
		}
	}

	@Override
	public void destroySelectActionMode() {
		// Tears down the action mode and redraws so every highlight is removed.
		if(mSelectActionMode != null) {
			mSelectActionMode.destroy();
			mSelectActionMode = null;
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isSelectRunning() {
		return (mSelectActionMode != null);
	}

	@Override
	public void onResultSelected( final int result ) {
		final ArrayList<Application.Track> selected = new ArrayList<Application.Track>();
		for(int i = 0; i < mSelectedItems.size(); ++i) {
			selected.addAll(Utils.getSongListForAlbum(getActivity(), getData(mSelectedItems.get(i)).id));
		}
		if(selected.size() == 0) {
			return;
		}
		if(result == SelectActionMode.ACTION_MODE_OPTIONS_ADDPLAYLIST) {
			Utils.addToPlaylist(getActivity(), selected);
		} else if(result == SelectActionMode.ACTION_MODE_OPTIONS_PLAYALL) {
			Utils.playAll(getActivity(), selected, 0);
		}
	}

	@Override
	public String getFragmentTitle( final Context context ) {
		return context.getString(R.string.tab_albums);
	}

	@Override
	public void onCreateContextMenuExternal(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu is shown while select mode runs. Item ids 48 to 51 must match the checks
		// in onContextItemSelected.
		if(!isSelectRunning()) {
			int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
			menu.add(0, 48, 0, getResources().getString(R.string.menu_playall));
			menu.add(0, 49, 0, getResources().getString(R.string.menu_addplaylist));
			menu.add(0, 50, 0, getResources().getString(R.string.menu_removedata));
			menu.add(0, 51, 0, getResources().getString(R.string.menu_search));
	
			menu.setHeaderTitle(Utils.getUnknownString(getActivity(), ((AlbumLibraryData)getData(position)).album));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each branch resolves the long-pressed position from the menu info and looks up its
		// album.
		if(item.getItemId() == 48) {
			int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			AlbumLibraryData data = (AlbumLibraryData)getData(position);
			Utils.playAll(getActivity(), Utils.getSongListForAlbum(getActivity(), data.id), 0);
		} else if(item.getItemId() == 49) {
			int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			AlbumLibraryData data = (AlbumLibraryData)getData(position);
			Utils.addToPlaylist(getActivity(), Utils.getSongListForAlbum(getActivity(), data.id));
		} else if(item.getItemId() == 50) {
			int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			AlbumLibraryData data = (AlbumLibraryData)getData(position);
			// The id is copied into a final local so the dialog's listener can use it after this
			// method returns.
			final long id = data.id;
			new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_removedata)
			.setMessage(getString(R.string.text_removeconfirm, Utils.getUnknownString(getActivity(), data.album))).
			setNegativeButton(Utils.SR.string.no, null).
			setPositiveButton(Utils.SR.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					// Removes the album's tracks only after the user confirms; the negative button
					// just closes the dialog.
					Utils.removeTracks(getActivity(), id, Utils.RemoveType.ALBUM);
				}
			}).show();
		} else if(item.getItemId() == 51) {
			int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			AlbumLibraryData data = (AlbumLibraryData)getData(position);
			Utils.doSearch(getActivity(), data.album);
		}
		// Always passes the item on to the superclass, whichever branch ran.
		return super.onContextItemSelected(item);
	}

}
