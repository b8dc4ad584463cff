/*
 * Shows the app's own (local) playlists and global playlists in one list, each group under its own
 * header row, and lets the user open, play, rename, delete or copy them. refreshPlaylists rebuilds
 * the shared mList, and the anonymous adapter, click handlers and context-menu handlers all read
 * rows from it by position. The adapter is created in onActivityCreated and must exist before
 * onStart calls refreshPlaylists. A broadcast receiver, registered in onStart and unregistered in
 * onStop, rebuilds the list whenever playlists change elsewhere.
 */
package com.ralnotro.player.app.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotro.player.Application;
import com.ralnotro.player.R;
import com.ralnotro.player.Tracks;
import com.ralnotro.player.app.EmptyViewFragment;
import com.ralnotro.player.database.PlaybackData;
import com.ralnotro.player.util.Utils;
import com.ralnotro.player.util.ViewHolder;

import java.io.File;
import java.util.ArrayList;

public class PlaylistsFragment extends EmptyViewFragment implements AdapterView.OnItemClickListener {

    /**
     * Rows in display order: each non-empty group is one UNDEFINED-typed header row with id 0,
     * followed by its LOCAL or GLOBAL playlists.
     */
    private final ArrayList<PlaybackData.Playlist> mList = new ArrayList<PlaybackData.Playlist>();

    private BaseAdapter mAdapter;
    /**
     * Registered only between onStart and onStop, so refresh broadcasts reach the fragment only
     * while it is started.
     */
    private BroadcastReceiver mPlaylistsRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPlaylists();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnCreateContextMenuListener(this);
        // The adapter is kept in mAdapter so that refreshPlaylists and the delete dialog can call
        // notifyDataSetChanged after changing mList.
        getListView().setAdapter(mAdapter = new BaseAdapter() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Header rows are disabled, so the enabled flag doubles as the row kind;
                // getItemViewType uses the same test, so a recycled convertView always comes from
                // a row of the same kind.
                if (isEnabled(position)) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_items_simple, parent, false);
                    }
                    ViewHolder vh = (ViewHolder) convertView.getTag();
                    if (vh == null) {
                        vh = new ViewHolder(convertView, android.R.id.text1);
                        convertView.setTag(vh);
                    }
                    vh.text1.setText(mList.get(position).name);
                } else {
                    // Section header row
                    if (convertView == null) {
                        // The header layout is inflated without a parent, and its root view is
                        // used directly as a TextView.
                        convertView = LayoutInflater.from(getActivity()).inflate(Utils.getPreferenceCategoryId(getActivity()), null);
                    }
                    ((TextView) convertView).setText(mList.get(position).name);
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                // Rows are counted straight from mList, so header rows are included in the count.
                return mList != null ? mList.size() : 0;
            }

            @Override
            public int getViewTypeCount() {
                // This count must match the two values (0 and 1) returned by getItemViewType.
                return 2;
            }

            @Override
            public boolean isEnabled(int position) {
                // Makes header rows unclickable, which is why onItemClick never sees a header
                // position.
                return mList.get(position).type != PlaybackData.Playlist.Type.UNDEFINED;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public int getItemViewType(int position) {
                return isEnabled(position) ? 0 : 1;
            }
        });
        getListView().setOnItemClickListener(this);
        notifyDataEmpty();
    }

    /**
     * Asks for confirmation, then copies a global playlist into a new local playlist with the same
     * name, reading its members from the external MediaStore playlist with the given id.
     */
    public void copyPlaylist(final long playlistId, final String name) {

        new AlertDialog.Builder(getActivity()).setTitle(name).setMessage(R.string.text_makelocal)
                .setNegativeButton(Utils.SR.string.no, null)
                .setPositiveButton(Utils.SR.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Cursor c = getActivity().getContentResolver().query(
                                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), new String[]{
                                "artist", "title", "_data"}, null, null, null);
                        if (c != null) {
                            final ArrayList<Application.Track> songs = new ArrayList<Application.Track>();
                            if (c.moveToFirst()) {
                                do {
                                    // Column 2 is "_data", the file path; members whose file no
                                    // longer exists are skipped, so 5 members with 2 missing files
                                    // give a 3-track copy.
                                    String file = c.getString(2);
                                    if (new File(file).exists()) {
                                        songs.add(new Application.Track(c.getString(0), c.getString(1), file));
                                    }
                                } while (c.moveToNext());
                            }
                            // The cursor is closed before any database writes, and the path lists
                            // are kept in songs.
                            c.close();
                            // A negative id means creation failed, and then nothing is written and
                            // the list is not refreshed. If every file is missing, the new
                            // playlist is still created but stays empty.
                            long id = PlaybackData.createPlaylist(getActivity(), name);
                            if (id >= 0) {
                                if (songs.size() > 0) {
                                    // Copies the collected tracks into an array, since
                                    // remakePlaylist takes an array and a count.
                                    Application.Track[] result = new Application.Track[songs.size()];
                                    for (int i = 0; i < songs.size(); i++) {
                                        result[i] = songs.get(i);
                                    }
                                    PlaybackData.remakePlaylist(getActivity(), id, result, result.length);
                                }
                                refreshPlaylists();
                            }
                        }
                    }
                }).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Local rows open the Tracks screen with the playlist id and title. Global rows instead
        // offer to copy the playlist, because their ids refer to MediaStore rather than to the
        // app's playlist database.
        if (mList.get(position).type == PlaybackData.Playlist.Type.LOCAL) {
            getActivity().startActivity(
                    new Intent(getActivity(), Tracks.class).putExtra("id", mList.get(position).id)
                            .putExtra("title", mList.get(position).name)
                            .putExtra("type", 3));
            getActivity().overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
        } else if (mList.get(position).type == PlaybackData.Playlist.Type.GLOBAL) {
            copyPlaylist(mList.get(position).id, mList.get(position).name);
        }
    }

    @Override
    public void onStart() {
        // The receiver is registered before the refresh, and onStop unregisters it, so each
        // register has a matching unregister.
        getActivity().registerReceiver(mPlaylistsRefreshReceiver,
                new IntentFilter(PlaybackData.ACTION_REFRESH_PLAYLISTS));
        refreshPlaylists();
        super.onStart();
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(mPlaylistsRefreshReceiver);
        super.onStop();
    }

    @Override
    public AbsListView obtainListView(LayoutInflater inflater, ViewGroup container) {
        return Utils.obtainListView(inflater.getContext());
    }

    /**
     * Clears and rebuilds mList in a fixed order: the local group first, then the global group. A
     * group that is null or empty gets no header.
     */
    public void refreshPlaylists() {
        mList.clear();
        ArrayList<PlaybackData.Playlist> local = PlaybackData.getPlaylists(getActivity());
        if (local != null && local.size() > 0) {
            mList.add(new PlaybackData.Playlist(0, getString(R.string.text_playlistslocal), PlaybackData.Playlist.Type.UNDEFINED));
            mList.addAll(local);
        }
        ArrayList<PlaybackData.Playlist> global = Utils.getGlobalPlaylists(getActivity());
        if (global != null && global.size() > 0) {
            mList.add(new PlaybackData.Playlist(0, getString(R.string.text_playlistsglobal), PlaybackData.Playlist.Type.UNDEFINED));
            mList.addAll(global);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only LOCAL rows get the three menu items. A long press on a GLOBAL row opens the copy dialog
     * and adds no items, and a header row gets neither.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        if (mList.get(position).type == PlaybackData.Playlist.Type.LOCAL) {
            menu.add(0, 0, 0, getResources().getString(R.string.menu_playall));
            menu.add(0, 1, 0, getResources().getString(R.string.menu_renameplaylist));
            menu.add(0, 2, 0, getResources().getString(R.string.menu_deleteplaylist));
            menu.setHeaderTitle(mList.get(position).name);
            super.onCreateContextMenu(menu, v, menuInfo);
        } else if (mList.get(position).type == PlaybackData.Playlist.Type.GLOBAL) {
            copyPlaylist(mList.get(position).id, mList.get(position).name);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ids 0, 1 and 2 match the ones added in onCreateContextMenu. The position
        // indexes mList as it is when the item is selected.
        final int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        if (item.getItemId() == 0) {
            // Loads the playlist's tracks from the database and starts playback at the first
            // track.
            Utils.playAll(getActivity(), PlaybackData.getPlaylist(getActivity(), mList.get(position).id), 0);
        } else if (item.getItemId() == 1) {
            Utils.renamePlaylist(getActivity(), mList.get(position).name, mList.get(position).id);
        } else if (item.getItemId() == 2) {
            // The id is captured now because mList may be rebuilt by a broadcast before the user
            // confirms.
            final long id = mList.get(position).id;
            new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_deleteplaylist)
                    .setMessage(getString(R.string.text_removeconfirm, mList.get(position).name))
                    .setNegativeButton(Utils.SR.string.no, null)
                    .setPositiveButton(Utils.SR.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PlaybackData.deletePlaylist(getActivity(), id);
                            // The list may have been rebuilt meanwhile, so the row is found by its id.
                            for (int i = mList.size() - 1; i >= 0; i--)
                                if (mList.get(i).type == PlaybackData.Playlist.Type.LOCAL && mList.get(i).id == id) mList.remove(i);
                            // Drop the section header if its section is now empty
                            if (mList.size() > 0 && mList.get(0).type == PlaybackData.Playlist.Type.UNDEFINED
                                    && (mList.size() <= 1 || mList.get(1).type == PlaybackData.Playlist.Type.UNDEFINED)) {
                                // Only the first row is checked, because deletion removes only
                                // LOCAL rows, which sit under the first header. For example, after
                                // deleting the last playlist from [local header, A, global header,
                                // G], row 1 is the global header, so the local header is removed
                                // as well.
                                mList.remove(0);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }).show();
        }
        // The superclass result is returned even for items handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    public String getFragmentTitle(Context context) {
        // Title shown for this fragment's tab.
        return context.getString(R.string.tab_playlists);
    }
}
