/*
 * Lists the device's artists from the MediaStore artists table, one row per artist with its name
 * and album and track counts, and supports filtering, a multi-select mode and a per-row context
 * menu. obtainData turns the cursor into ArtistLibraryData entries, adding CUE-split track counts
 * from CueUtils.ADDITIONAL_TRACKS_COUNT, and getView, compare and isMatchesForFilter then read
 * those entries. Select mode is on while mSelectActionMode is non-null, and mSelectedItems holds
 * the selected list positions. Actions on selected or context-menu artists first expand each
 * artist into its tracks through Utils.getSongListForArtist.
 */
package com.ralnotro.player.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.ralnotro.player.Application;
import com.ralnotro.player.R;
import com.ralnotro.player.Tracks;
import com.ralnotro.player.app.LibraryEmptyViewFragment;
import com.ralnotro.player.util.CharsetUtils;
import com.ralnotro.player.util.CueUtils;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.util.SelectActionMode;
import com.ralnotro.player.util.Utils;
import com.ralnotro.player.util.ViewHolder;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment for display Artists library.
 */
public class ArtistsFragment extends LibraryEmptyViewFragment implements SelectActionMode.Callback{	
	
    /** Artist library data. */
    protected class ArtistLibraryData extends LibraryData {
    	
        /** The artist. */
        public final String artist;
        
    	/** Artist comparable string. */
    	public final String artistComparable;
    	
        /** The albums count. */
        public final int albumsCount;
        
        /** The tracks count. */
        public final int tracksCount;
        
        /**
         * Instantiates a new Artist library data.
         *
         * @param id the id
         * @param artist the artist
         * @param numalbums the numalbums
         * @param numsongs the numsongs
         */
        public ArtistLibraryData(long id, String artist, int numalbums, int numsongs) {
        	super(id);
            this.artist = artist;
            // The comparable form is computed once per entry, so compare reads a stored value
            // instead of deriving it on every comparison.
            this.artistComparable = makeComparable(artist);
            this.albumsCount = numalbums;
            this.tracksCount = numsongs;
        }
    }   
    
    /** The select action mode. */
    private SelectActionMode mSelectActionMode;
    
    /** The selected items. */
    private ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();

    @Override
    public AbsListView obtainListView(LayoutInflater layoutInflater, ViewGroup container) {
        return Utils.obtainListView(layoutInflater.getContext());
    }
    
    @Override
    public Cursor makeCursor() {
    	// The column order fixes the indexes read in obtainData: 0 is the id, 1 the artist, 2 the
    	// album count and 3 the track count.
    	final String[] projection = new String[] {
            BaseColumns._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };
    	
        return getActivity().getContentResolver().query(
            MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Artists.DEFAULT_SORT_ORDER
        );
    }
    
    @Override
	public int compare(Object object1, Object object2) {
		// Both arguments are cast to ArtistLibraryData, so any other LibraryData subtype passed
		// here throws ClassCastException.
		return ((ArtistLibraryData)object1).artistComparable.compareTo(((ArtistLibraryData)object2).artistComparable);
	}
	
    @Override
	protected ArrayList<LibraryData> obtainData(Cursor cursor) {
    	ArrayList<LibraryData> data = new ArrayList<LibraryData>();
    	
		// With the always-pretreat setting, the sliced library is preloaded before the loop reads
		// CueUtils.ADDITIONAL_TRACKS_COUNT.
		if (Preferences.cuePretreatment == Preferences.CUE_PRETREATMENT_ALWAYS) {
    		CueUtils.preloadSlicedLibrary(getActivity());
    	}
    	
        // An empty cursor fails moveToFirst and yields an empty list, not null.
        if (cursor.moveToFirst()) {
	        do {
	        	// Null means the load was interrupted, which keeps it distinct from an empty
	        	// library.
	        	if (isObtainingInterrupted()) {
					return null;
				}
	        	
	        	long artistId = cursor.getLong(0);
	        	int cueSplitTracks = 0;
	        	
	        	// The containsKey check avoids unboxing a null from get. For example, an artist
	        	// with 10 MediaStore tracks and a stored count of 3 gets tracksCount 13.
	        	if (CueUtils.ADDITIONAL_TRACKS_COUNT.containsKey(artistId)) {
	        		cueSplitTracks = CueUtils.ADDITIONAL_TRACKS_COUNT.get(artistId);
	        	}
	        	
	            // Only the artist name is passed through decodeFrom8bit; the album count is taken
	            // from the cursor unchanged.
	            data.add(new ArtistLibraryData(artistId,
	                CharsetUtils.decodeFrom8bit(cursor.getString(1)), cursor.getInt(2), cursor.getInt(3) + cueSplitTracks));
	        } while (cursor.moveToNext());
    	}
    	
    	return data;
	}
    
    @Override
    protected boolean isMatchesForFilter(String filterString, LibraryData data) {
        // Matching runs on the displayed name after the unknown-name substitution, lowercased with
        // the default locale; filterContent passes the filter in lower case.
        return Utils.getUnknownString(getActivity(), ((ArtistLibraryData)data).artist).toLowerCase(Locale.getDefault()).contains(filterString);
    }
    
    @Override
    protected View getView(int position, View convertView, ViewGroup parent, LibraryData data) {
        View rowView = convertView;
        ViewHolder holder;
        
        final ArtistLibraryData artistData = (ArtistLibraryData)data;
        
        // A new row is inflated only when there is no recycled view, and its ViewHolder is kept in
        // the tag so later reuse skips the id lookups.
        if (rowView == null) {
            rowView = this.getLayoutInflater().inflate(R.layout.listview_items, parent, false);
            
            holder = new ViewHolder(rowView, android.R.id.text1, android.R.id.text2);
            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }
        
        holder.text1.setText(Utils.getUnknownString(getActivity(), artistData.artist));
        holder.text2.setText(Utils.makeAlbumsLabel(getActivity(), artistData.albumsCount, artistData.tracksCount, false));
        
        // Recycled rows can still carry an old highlight, so the background is reset on every bind
        // rather than only being set.
        if (isSelectRunning() && mSelectedItems.contains(position)) {
        	rowView.setBackgroundColor(0x8833B5E5); 
        } else {
        	rowView.setBackgroundDrawable(null);
        }
        
        return rowView;
    }

	@Override
    public void onItemClickExternal(AdapterView<?> l, View v, int position, long id) {        
		if (isSelectRunning()) {
			if (mSelectedItems.contains(position)) {
            	// The cast makes this call remove(Object), which removes the position value.
            	// remove(int) would treat it as an index, so with only [5] stored, remove(5) would
            	// fail.
            	mSelectedItems.remove((Integer)position);
            } else {
            	mSelectedItems.add(position);
            }
			
			// The count shown by the action mode is refreshed, then the list is redrawn so the
			// highlight follows the toggle.
			mSelectActionMode.setSelectedCount(mSelectedItems.size());
			notifyDataSetChanged();
		} else {			
			// Outside select mode a click opens Tracks with the artist id and type 0.
			getActivity().startActivity(new Intent(getActivity(), Tracks.class).putExtra("id", getData(position).id).putExtra("type", 0));
			getActivity().overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		}
    }
    
    @Override
	public void startSelectActionMode() {
    	// The guard keeps a running session from being reset. Selections are cleared here because
    	// destroySelectActionMode leaves mSelectedItems as it is.
    	if (mSelectActionMode == null) {
    		mSelectedItems.clear();
    		
			mSelectActionMode = new SelectActionMode(getActivity(), this, getThemeData().actionBarLight, false, true, true);
			notifyDataSetChanged();
		}
	}
	
    @Override
	public void destroySelectActionMode() {
		if (mSelectActionMode != null) {
			mSelectActionMode.destroy();
			// Clearing the field is what ends select mode, since isSelectRunning only tests it for
			// null.
			mSelectActionMode = null;
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isSelectRunning() {
		return mSelectActionMode != null;
	}

	@Override
	public void onResultSelected(int result) {
		// The tracks of every selected artist are concatenated in the order the rows were
		// selected.
		ArrayList<Application.Track> trackList = new ArrayList<Application.Track>();
		
		for(int i = 0; i < mSelectedItems.size(); i++){
			trackList.addAll(Utils.getSongListForArtist(getActivity(), getData(mSelectedItems.get(i)).id));
		}
		
		// If the selected artists have no tracks, nothing happens, and result values other than
		// the two options are ignored.
		if (trackList.size() != 0) {
			// 1 = add to playlist, 2 = play all
			if (result == SelectActionMode.ACTION_MODE_OPTIONS_ADDPLAYLIST) {
				Utils.addToPlaylist(getActivity(), trackList);
			} else if (result == SelectActionMode.ACTION_MODE_OPTIONS_PLAYALL) {
				Utils.playAll(getActivity(), trackList, 0);
			}
		}
	}
	
	@Override
	public void onCreateContextMenuExternal(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The context menu is left empty while select mode is running.
        if (!isSelectRunning()) {
        	final int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        	
	        // Item ids 32 to 35 must match the ids handled in onContextItemSelected.
	        menu.add(0, 32, 0, getResources().getString(R.string.menu_playall));
	        menu.add(0, 33, 0, getResources().getString(R.string.menu_addplaylist));
	        
	        menu.add(0, 34, 0, getResources().getString(R.string.menu_removedata));
	        menu.add(0, 35, 0, getResources().getString(R.string.menu_search));
	        
	        menu.setHeaderTitle(Utils.getUnknownString(getActivity(), ((ArtistLibraryData)getData(position)).artist));
        }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == 32) {
			final int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			final ArtistLibraryData data = (ArtistLibraryData)getData(position);
			
			Utils.playAll(getActivity(), Utils.getSongListForArtist(getActivity(), data.id), 0);
		} else if (item.getItemId() == 33) {
			final int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			final ArtistLibraryData data = (ArtistLibraryData)getData(position);
			
			Utils.addToPlaylist(getActivity(), Utils.getSongListForArtist(getActivity(), data.id));
		} else if (item.getItemId() == 34) {
			final int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			final ArtistLibraryData data = (ArtistLibraryData)getData(position);
			// The id is copied to a final local so the dialog listener can use it after this
			// method returns.
			final long id = data.id;
			
			new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.menu_removedata)
	        .setMessage(getString(R.string.text_removeconfirm, Utils.getUnknownString(getActivity(), data.artist)))
	        .setNegativeButton(Utils.SR.string.no, null)
	        .setPositiveButton(Utils.SR.string.yes, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Tracks are removed only after the user confirms with the positive button.
	            	Utils.removeTracks(getActivity(), id, Utils.RemoveType.ARTIST);
	            }
	        }).show();
		} else if (item.getItemId() == 35) {
			final int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			final ArtistLibraryData data = (ArtistLibraryData)getData(position);
			
			// The search uses the raw artist name, without the unknown-name substitution used for
			// display.
			Utils.doSearch(getActivity(), data.artist);
		}
		
		// The superclass is called for every item, including the ids handled above, and its result
		// is returned.
		return super.onContextItemSelected(item);
	}

	@Override
	public String getFragmentTitle(Context context) {
		return context.getString(R.string.tab_artists);
	}
}
