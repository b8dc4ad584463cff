/*
 * Lists the audio genres from the MediaStore and lets the user open, play or queue the songs of a
 * genre. The overridden hooks give LibraryEmptyViewFragment its cursor over genre id and name, the
 * conversion of rows into GenreLibraryData, their sort order, text filtering and row views. A tap
 * either opens the Tracks screen for that genre or, while a SelectActionMode is running, toggles
 * the tapped position in mSelectedItems. onResultSelected() then expands the chosen genres into
 * tracks to play or add to a playlist. A long press offers the same two actions for a single
 * genre.
 */
package com.ralnotro.player.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import com.ralnotro.player.util.SelectActionMode;
import com.ralnotro.player.util.Utils;
import com.ralnotro.player.util.ViewHolder;

import java.util.ArrayList;
import java.util.Locale;

public class GenresFragment extends LibraryEmptyViewFragment implements
        SelectActionMode.Callback
{
    
    /**
     * Non-null exactly while multi-selection is active; isSelectRunning() tests it.
     */
    private SelectActionMode mSelectActionMode;
    /**
     * List positions of the chosen genres in the order they were picked, held as Integer objects,
     * so removal has to go by value.
     */
    private ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();
    
    @Override
    public AbsListView obtainListView(LayoutInflater inflater, ViewGroup container)
    {
        return Utils.obtainListView(inflater.getContext());
    }
    
    @Override
    public Cursor makeCursor()
    {
        // Column order matters: obtainData reads index 0 as the id and index 1 as the name.
        String[] projection = new String[] {
            MediaStore.Audio.Genres._ID,
            MediaStore.Audio.Genres.NAME 
        };
        return getActivity().getContentResolver().query(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection, null,null,
                MediaStore.Audio.Genres.DEFAULT_SORT_ORDER);
    }
    
    @Override
    public int compare(Object lhs, Object rhs)
    {
        // Compares the null-safe sort keys with String.compareTo, so the order is case-sensitive.
        return ((GenreLibraryData) lhs).genreComparable.compareTo(((GenreLibraryData) rhs).genreComparable);
    }
    
    protected class GenreLibraryData extends LibraryEmptyViewFragment.LibraryData
    {
        
        public final String genre;
        public final String genreComparable;
        
        public GenreLibraryData(long id, String genre)
        {
            super(id);
            this.genre = genre;
            this.genreComparable = makeComparable(genre);
        }
        
        @Override
        protected String makeComparable(String string)
        {
            // A null genre name sorts as the empty string, ahead of any named genre.
            return string == null ? "" : string;
        }
    }
    
    @Override
    protected ArrayList<LibraryData> obtainData(Cursor cursor)
    {
        ArrayList<LibraryData> result = new ArrayList<LibraryEmptyViewFragment.LibraryData>();
        if (cursor.moveToFirst())
        {
            do
            {
                // Returns null, not a partial list, when loading is interrupted.
                if (isObtainingInterrupted())
                    return null;
                // Genre names pass through CharsetUtils.decodeFrom8bit before they are stored and
                // compared.
                result.add(new GenreLibraryData(cursor.getLong(0), CharsetUtils.decodeFrom8bit(cursor.getString(1))));
                
            } while (cursor.moveToNext());
        }
        return result;
    }
    
    @Override
    protected boolean isMatchesForFilter(String filter, LibraryData data)
    {
        String title = Utils.getUnknownString(getActivity(), ((GenreLibraryData) data).genre);
        // The filter comes in lower case from filterContent.
        return title.toLowerCase(Locale.getDefault()).contains(filter);
    }
    
    @Override
    protected View getView(int position, View convertView, ViewGroup parent,
                           LibraryData libraryData)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = getLayoutInflater().inflate(R.layout.listview_items_simple,
                    parent, false);
            holder = new ViewHolder(convertView, android.R.id.text1);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        GenreLibraryData data = (GenreLibraryData) libraryData;
        holder.text1.setText(Utils.parseGenreName(getActivity(), data.genre));
        // Rows are recycled, so the highlight has to be cleared explicitly, or a selected row's
        // colour would show up on an unselected one.
        if(isSelectRunning() && mSelectedItems.contains(position)){
            convertView.setBackgroundColor(0x8833B5E5);
        }else{
            convertView.setBackgroundDrawable(null);
        }
        return convertView;
    }
    
    @Override
    public void onItemClickExternal(AdapterView<?> parent, View view, int position, long id)
    {
        if (isSelectRunning())
        {
            if(mSelectedItems.contains(position)){
                // Integer.valueOf makes this remove(Object), which deletes the position value;
                // remove(int) would instead drop whatever entry sits at that index.
                mSelectedItems.remove(Integer.valueOf(position));
            }else{
                mSelectedItems.add(Integer.valueOf(position));
            }
            mSelectActionMode.setSelectedCount(mSelectedItems.size());
            notifyDataSetChanged();
        } else { 
            // Passes the genre's id under 'id' and a 'type' of 2 to the Tracks screen.
            getActivity().startActivity(new Intent(getActivity(), Tracks.class)
                    .putExtra("id", getData(position).id).putExtra("type", 2));
            getActivity().overridePendingTransition(R.anim.fast_fade_in,
                    R.anim.fast_fade_out);
        }
    }
    
    @Override
    public void startSelectActionMode()
    {
        // Starting while already active does nothing; a new session begins with an empty
        // selection.
        if (mSelectActionMode == null)
        {
            mSelectedItems.clear();
            mSelectActionMode = new SelectActionMode(getActivity(), this,
                    getThemeData().actionBarLight, false, true, true);
            notifyDataSetChanged();
        }
    }

    @Override
    public void destroySelectActionMode()
    {
        // The selection list is left as it is, but getView ignores it once the mode is gone; it is
        // cleared at the next start.
        if (mSelectActionMode != null)
        {
            mSelectActionMode.destroy();
            mSelectActionMode = null;
            notifyDataSetChanged();
        }
    }
    
    @Override
    public boolean isSelectRunning()
    {
        return mSelectActionMode != null;
    }
    
    @Override
    public void onResultSelected(int result)
    {
        ArrayList<Application.Track> selectedTracks = new ArrayList<Application.Track>();
        // Tracks of all selected genres are concatenated in selection order.
        for (int i = 0; i < mSelectedItems.size(); i++)
        {
            selectedTracks.addAll(Utils.getSongListForGenre(getActivity(), getData(mSelectedItems.get(i)).id));
        }
        
        // Nothing happens when the selected genres have no songs, or for any other result code.
        if (selectedTracks.size() != 0)
        {
            if (result == SelectActionMode.ACTION_MODE_OPTIONS_ADDPLAYLIST)
            {
                Utils.addToPlaylist(getActivity(), selectedTracks);
            } else if (result == SelectActionMode.ACTION_MODE_OPTIONS_PLAYALL)
            {
                Utils.playAll(getActivity(), selectedTracks, 0);
            }
        }
    }
    
    @Override
    public void onCreateContextMenuExternal(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // No per-genre menu is offered while selecting.
        if(isSelectRunning()){
            return;
        }
        // There is no header row here, so the menu position is used directly as the data index.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        menu.add(0, 16, 0, getResources().getString(R.string.menu_playall));
        menu.add(0, 17, 0, getResources().getString(R.string.menu_addplaylist));
        menu.setHeaderTitle(Utils.getUnknownString(getActivity(), ((GenreLibraryData) getData(position)).genre));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Ids 16 and 17 are the ones added in onCreateContextMenuExternal(); both fetch the
        // genre's songs inline before acting.
        if (item.getItemId() == 16)
        {
            int position = ((AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo()).position;
            GenreLibraryData data = (GenreLibraryData) getData(position);
            Utils.playAll(
                    getActivity(),
                    Utils.getSongListForGenre(getActivity(),
                            data.id), 0);
        } else if (item.getItemId() == 17)
        {
            int position = ((AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo()).position;
            GenreLibraryData data = (GenreLibraryData) getData(position);
            Utils.addToPlaylist(
                    getActivity(),
                    Utils.getSongListForGenre(getActivity(),
                            data.id));
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    public String getFragmentTitle(Context context)
    {
        return context.getString(R.string.tab_genres);
    }
}
