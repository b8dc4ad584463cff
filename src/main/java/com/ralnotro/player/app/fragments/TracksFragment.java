/*
 * Lists music tracks from the media store, either all of them or one artist, album or genre as
 * chosen by the "type" and "id" intent extras read in onCreate. makeCursor builds the query, and
 * obtainData turns each row into a TrackLibraryData, splitting a file with cue-sheet data into one
 * entry per sheet track when the preference allows. compare and isMatchesForFilter give the base
 * class its sort order and filter test. getView highlights rows that match the track now playing,
 * and a receiver registered from onAttach to onDetach redraws rows when the meta or play state
 * changes. A select action mode collects row positions in mSelectedItems for batch play or
 * add-to-playlist; outside it, a click plays the whole list and a long press opens a per-track
 * menu.
 */
package com.ralnotro.player.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.ralnotro.player.Application;
import com.ralnotro.player.Application.Track;
import com.ralnotro.player.R;
import com.ralnotro.player.app.LibraryEmptyViewFragment;
import com.ralnotro.player.util.CharsetUtils;
import com.ralnotro.player.util.Constants;
import com.ralnotro.player.util.CueUtils;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.util.SelectActionMode;
import com.ralnotro.player.util.Utils;
import com.ralnotro.player.util.ViewHolder;

import java.util.ArrayList;
import java.util.Locale;

public class TracksFragment extends LibraryEmptyViewFragment implements SelectActionMode.Callback {

	/**
	 * Only triggers a redraw, so getView can recheck which row matches the playing track; the data
	 * itself is not reloaded.
	 */
	private final BroadcastReceiver mMediaStatusReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,Intent intent) {
			notifyDataSetChanged();
		}
	};

	/**
	 * titleComparable is computed once here, so compare does not redo makeComparable on every
	 * comparison. number holds the media store track column, or the index within the sheet for
	 * cue-expanded entries.
	 */
	protected class TrackLibraryData extends LibraryData {

		public final String title;
		public final String titleComparable;
		public final String album;
		public final String artist;
		public final String path;
		public final int number;

		public TrackLibraryData(long id,String title,String album,String artist,String path,int number) {
			super(id);
			this.title=title;
			this.titleComparable=makeComparable(title);
			this.album=album;
			this.artist=artist;
			this.path=path;
			this.number=number;
		}
	}

	/**
	 * Default text colors of a freshly inflated row, put back when a row stops being the playing
	 * one.
	 */
	private ColorStateList[] mListItemColors;
	/**
	 * Holds positions in the array from getData(), not media ids, so they only hold meaning for
	 * the list as currently shown; cleared each time select mode starts.
	 */
	private ArrayList<Integer> mSelectedItems;
	private SelectActionMode mSelectActionMode;

	/**
	 * Both default to -1 when the extra is absent, which falls into the all-tracks branch of
	 * makeCursor.
	 */
	private long mContentId;
	private int mActionType;

	public TracksFragment() {
		super();

		mSelectedItems=new ArrayList<Integer>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActionType=getActivity().getIntent().getIntExtra("type",-1);
		mContentId=getActivity().getIntent().getLongExtra("id",-1);
	}

	@Override
	public AbsListView obtainListView(LayoutInflater inflater,ViewGroup container) {
		return Utils.obtainListView(inflater.getContext());
	}

	@Override
	public Cursor makeCursor() {
		String[] cursorColumns={BaseColumns._ID,AudioColumns.TITLE,AudioColumns.ALBUM,AudioColumns.ARTIST,AudioColumns.DATA,AudioColumns.TRACK};
		// Keeps only music rows with a non-empty title. For type 0 with id 42 the artist branch
		// appends " AND artist_id=42" to this clause.
		String cursorWhere=AudioColumns.IS_MUSIC.concat("=1 AND ").concat(AudioColumns.TITLE).concat(" != \"\"");
		String cursorOrder=AudioColumns.TITLE_KEY;

		Uri uri;

		// Action type: 0 = artist, 1 = album, 2 = genre, otherwise all tracks
		if(mActionType==0) {
			uri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			cursorWhere=cursorWhere.concat(" AND ").concat(AudioColumns.ARTIST_ID).concat("=").concat(Long.toString(mContentId));
		} else if(mActionType==1) {
			uri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			cursorWhere=cursorWhere.concat(" AND ").concat(AudioColumns.ALBUM_ID).concat("=").concat(Long.toString(mContentId));
			// Album view orders by track number first, then by title key.
			cursorOrder=AudioColumns.TRACK.concat(", ").concat(AudioColumns.TITLE_KEY);
		} else if(mActionType==2) {
			// Genre membership comes from a URI scoped to the genre id, so no extra where term is
			// added and the order stays by title key.
			uri=MediaStore.Audio.Genres.Members.getContentUri("external",mContentId);
		} else {
			uri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}

		return getActivity().getContentResolver().query(
			uri,cursorColumns,cursorWhere,null,cursorOrder
		);
	}

	@Override
	public int compare(Object lhs,Object rhs) {
		TrackLibraryData clhs=(TrackLibraryData)lhs;
		TrackLibraryData crhs=(TrackLibraryData)rhs;

		// Only the album view (type 1) compares numbers first: numbers 3 and 7 give -4. Equal
		// numbers, or any other type, fall back to titleComparable. Cue-expanded entries carry
		// their sheet index, so they keep sheet order.
		int result=mActionType==1?clhs.number-crhs.number:0;

		return result==0?clhs.titleComparable.compareTo(crhs.titleComparable):result;
	}

	@Override
	protected ArrayList<LibraryData> obtainData(Cursor cursor) {
		ArrayList<LibraryData> result=new ArrayList<LibraryData>();

		// Expands cue data when the preference is "always", or when it is "albums" and this is the
		// album view.
		boolean expand=(Preferences.cuePretreatment==Preferences.CUE_PRETREATMENT_ALBUMS?mActionType==1:false)||Preferences.cuePretreatment==Preferences.CUE_PRETREATMENT_ALWAYS;

		if(cursor.moveToFirst()) {
			do {
				// Returning null drops the partial list when loading is interrupted.
				if(isObtainingInterrupted()) {
					return null;
				}

				// Column indices follow the order of cursorColumns in makeCursor: 0 id, 1 title, 2
				// album, 3 artist, 4 path, 5 track.
				String path=cursor.getString(4);
				String title=CharsetUtils.decodeFrom8bit(cursor.getString(1));
				String album=CharsetUtils.decodeFrom8bit(cursor.getString(2));
				String artist=CharsetUtils.decodeFrom8bit(cursor.getString(3));
				long id=cursor.getLong(0);

				boolean normal=true;
				if(expand) {
					// A null result means the file has no cue data, so it stays a normal single
					// entry.
					CueUtils.Data cueData=CueUtils.getDataForTrack(path);
					if(cueData!=null) {
						normal=false;
						for(int i=0;i<cueData.tracks.size();i++) {
							Track track=CueUtils.makeTrackFromData(cueData,i,artist,title,path);
							// Every entry from one file shares that file's media id and album, so
							// sharing or removing any of them acts on the whole file.
							result.add(new TrackLibraryData(id,track.title,album,track.artist,track.path,i));
						}
					}
				}

				if(normal) {
					result.add(new TrackLibraryData(id,title,album,artist,path,cursor.getInt(5)));
				}
			} while(cursor.moveToNext());
		}

		return result;
	}

	@Override
	protected boolean isMatchesForFilter(String filter,LibraryData data) {
		TrackLibraryData trackData=(TrackLibraryData)data;

		// contains is case-sensitive, so the filter must already be lower-case to match these
		// lower-cased strings. The text tested is the same display text that getView shows for
		// title and artist.
		return (
				Utils.getUnknownString(getActivity(),trackData.title).toLowerCase(Locale.getDefault()).contains(filter)
			) || (
				Utils.getUnknownString(getActivity(),trackData.album).toLowerCase(Locale.getDefault()).contains(filter)
			) || (
				Utils.getUnknownString(getActivity(),trackData.artist).toLowerCase(Locale.getDefault()).contains(filter)
			);
	}

	@Override
	protected View getView(int position,View convertView,ViewGroup parent,LibraryData data) {
		TrackLibraryData trackData=(TrackLibraryData)data;

		ViewHolder viewHolder=null;
		if(convertView==null) {
			convertView=getLayoutInflater().inflate(R.layout.listview_items,parent,false);
			viewHolder=new ViewHolder(convertView,android.R.id.text1,android.R.id.text2);
			convertView.setTag(viewHolder);
			// Captured from each newly inflated row, before any playing color is applied to it.
			mListItemColors=new ColorStateList[]{viewHolder.text1.getTextColors(),viewHolder.text2.getTextColors()};
		} else {
			viewHolder=(ViewHolder)convertView.getTag();
		}

		viewHolder.text1.setText(Utils.getUnknownString(getActivity(),trackData.title));
		viewHolder.text2.setText(Utils.getUnknownString(getActivity(),trackData.artist));

		Track track=Application.getPlayerAudioInfo();
		int pathHash=Utils.getPathHashCode(trackData.path);
		// First compares by path hash. If that fails and the playing path carries cue meta, the
		// file path extracted from that meta is compared instead, so a row for the underlying file
		// can still light up.
		boolean playTrack=track!=null?track.compare(pathHash):false;
		if(!playTrack&&track!=null) {
			playTrack=CueUtils.hasMeta(track.path)?Utils.getPathHashCode(CueUtils.extractMeta(track.path).path)==pathHash:false;
		}

		// viewHolder.playing records the color state of a recycled view, so colors change only on
		// a transition, and default colors are restored from mListItemColors.
		if(playTrack&&!viewHolder.playing) {
			boolean light=getThemeData().interfaceLight;
			viewHolder.text1.setTextColor(light?0xff0099cc:0xff33b5e5);
			viewHolder.text2.setTextColor(light?0xff0099cc:0xff33b5e5);
		} else if(!playTrack&&viewHolder.playing) {
			viewHolder.text1.setTextColor(mListItemColors[0]);
			viewHolder.text2.setTextColor(mListItemColors[1]);
		}
		viewHolder.playing=playTrack;

		// The selection tint shows only while select mode runs; otherwise a recycled view's
		// background is cleared.
		if(isSelectRunning()&&mSelectedItems.contains(position)) {
			convertView.setBackgroundColor(0x8833b5e5);
		} else {
			convertView.setBackgroundDrawable(null);
		}

		return convertView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		IntentFilter filter=new IntentFilter();
		filter.addAction(Constants.ACTION_META_CHANGED);
		filter.addAction(Constants.ACTION_PLAYSTATE_CHANGED);
		// Registered on the activity, so it must be paired with the unregister in onDetach.
		getActivity().registerReceiver(mMediaStatusReceiver,filter);
	}

	@Override
	public void onDetach() {
		getActivity().unregisterReceiver(mMediaStatusReceiver);

		super.onDetach();
	}

	@Override
	public void onItemClickExternal(AdapterView<?> l,View v,int position,long id) {
		if(!isSelectRunning()) {
			LibraryData[] data=getData();
			// A normal click queues every shown track and starts playback at the clicked position.
			ArrayList<Track> tracks=new ArrayList<Track>(data.length);
			for(int i=0;i<data.length;i++) {
				TrackLibraryData trackData=(TrackLibraryData)data[i];
				tracks.add(new Track(trackData.artist,trackData.title,trackData.path));
			}
			Utils.playAll(getActivity(),tracks,position);
		} else {
			if(mSelectedItems.contains(position)) {
				// The cast makes this remove(Object), removing the value; remove(int) would delete
				// by index, so position 3 would drop the fourth entry instead.
				mSelectedItems.remove((Integer)position);
			} else {
				mSelectedItems.add(position);
			}

			mSelectActionMode.setSelectedCount(mSelectedItems.size());

			notifyDataSetChanged();
		}
	}

	@Override
	public void startSelectActionMode() {
		// Starting while a mode already exists does nothing, so the current selection is kept.
		if(mSelectActionMode==null) {
			mSelectedItems.clear();
			mSelectActionMode=new SelectActionMode(getActivity(),this,getThemeData().actionBarLight,false,true,true);

			notifyDataSetChanged();
		}
	}

	@Override
	public void destroySelectActionMode() {
		if(mSelectActionMode!=null) {
			mSelectActionMode.destroy();
			mSelectActionMode=null;

			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isSelectRunning() {
		return mSelectActionMode!=null;
	}

	@Override
	public void onResultSelected(int result) {
		LibraryData[] data=getData();
		ArrayList<Track> tracks=new ArrayList<Track>();
		// Walks the data in list order, so the tracks follow list order, not the order of clicks.
		for(int i=0;i<data.length;i++) {
			if(mSelectedItems.contains(i)) {
				TrackLibraryData trackData=(TrackLibraryData)data[i];
				tracks.add(new Track(trackData.artist,trackData.title,trackData.path));
			}
		}

		// 1: add to playlist, 2: play selected
		if(result==SelectActionMode.ACTION_MODE_OPTIONS_ADDPLAYLIST) {
			Utils.addToPlaylist(getActivity(),tracks);
		} else if(result==SelectActionMode.ACTION_MODE_OPTIONS_PLAYALL) {
			Utils.playAll(getActivity(),tracks,0);
		}
	}

	@Override
	public void onCreateContextMenuExternal(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) {
		// Ids 64 to 67 must match the ones handled in onContextItemSelected; no menu is built
		// while select mode runs.
		if(!isSelectRunning()) {
			int position=((AdapterView.AdapterContextMenuInfo)menuInfo).position;
			menu.add(0,64,0,getResources().getString(R.string.menu_share));
			menu.add(0,65,0,getResources().getString(R.string.menu_addplaylist));
			menu.add(0,66,0,getResources().getString(R.string.menu_removedata));
			menu.add(0,67,0,getResources().getString(R.string.menu_search));
			menu.setHeaderTitle(((TrackLibraryData)getData(position)).title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getItemId()==64) {
			int position=((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			TrackLibraryData trackData=(TrackLibraryData)getData(position);
			// Shares by media id, which for a cue-expanded entry is the id of the whole file.
			Utils.share(getActivity(),trackData.id);
		} else if(item.getItemId()==65) {
			int position=((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			TrackLibraryData trackData=(TrackLibraryData)getData(position);
			Utils.addToPlaylist(getActivity(),new Track(trackData.artist,trackData.title,trackData.path));
		} else if(item.getItemId()==66) {
			int position=((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			TrackLibraryData trackData=(TrackLibraryData)getData(position);
			// Copied into a final local so the dialog listener can use it after this method
			// returns.
			final long id=trackData.id;
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.menu_removedata)
			.setMessage(getString(R.string.text_removeconfirm,trackData.title))
			.setNegativeButton(Utils.SR.string.no,null)
			.setPositiveButton(Utils.SR.string.yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d,int which) {
					Utils.removeTracks(getActivity(),id,Utils.RemoveType.TRACK);
				}
			}).show();
		} else if(item.getItemId()==67) {
			int position=((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
			TrackLibraryData trackData=(TrackLibraryData)getData(position);
			Utils.doSearch(getActivity(),trackData.title);
		}

		// Always hands the item on to the base class, including the ids handled above.
		return super.onContextItemSelected(item);
	}

	@Override
	public String getFragmentTitle(Context context) {
		return context.getString(R.string.tab_tracks);
	}
}
