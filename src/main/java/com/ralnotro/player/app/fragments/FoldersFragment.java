/*
 * Shows a file browser over device storage that lists the subfolders and audio files of one
 * directory and lets the user go down, go back up, and play or queue what it finds. The current
 * directory is never stored as a full path. build() rebuilds it from mStart, the normalized root
 * taken from Preferences.rootDir, plus the folder names stacked in mDepth. navigate() pushes or
 * pops that stack, relists the directory into mItemsFolders and mItemsFiles, and refreshes the
 * adapter. In that adapter, row 0 is a header and the other rows map to folders first and then
 * files through getItemInfo(). Root changes from the context menu, a media mount event or a new
 * preference seen in onStart all go through defineStartPath().
 */
package com.ralnotro.player.app.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotro.player.Application;
import com.ralnotro.player.R;
import com.ralnotro.player.app.PrimaryFragment;
import com.ralnotro.player.util.AsyncBuilder;
import com.ralnotro.player.util.CharsetUtils;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.util.Utils;
import com.ralnotro.player.util.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Serves as the list's item click listener and builds its context menus.
 */
public class FoldersFragment extends PrimaryFragment implements AdapterView.OnItemClickListener, Utils.Nominal
{
    /**
     * Entry kinds returned by getItemInfo(); in row order all folders come before all files.
     */
    private static final int ITEM_TYPE_FILE = 0;
    private static final int ITEM_TYPE_FOLDER = 1;
    
    /**
     * Sentinel passed to navigate() to move one level up instead of entering a folder.
     */
    private static final String PREVIOUS = "?";
    
    /**
     * Bundle key under which the mDepth stack is saved and restored when the fragment is
     * recreated.
     */
    private static final String KEY_PATH = "path";
    private static final String SLASH = "/";
    /**
     * Names, not paths, of the audio files in the current directory; each is appended to
     * build(false) to get a full path.
     */
    private final ArrayList<String> mItemsFiles = new ArrayList<String>();
    /**
     * Names of the listed subfolders of the current directory; they fill the rows right after the
     * header.
     */
    private final ArrayList<String> mItemsFolders = new ArrayList<String>();
    private Drawable mFileDrawable;
    private Drawable mFolderDrawable;
    private BaseAdapter mItemsAdapter;
    /**
     * Hash of Preferences.rootDir as last applied, 0 when unset; onStart compares it with the
     * current value to notice a root chosen elsewhere.
     */
    private int mRootDirHash = 0;
    /**
     * Root relative to '/', with no leading slash and with a trailing slash, e.g. 'sdcard/Music/',
     * or empty for the filesystem root.
     */
    private String mStart;
    private ListView mListView;
    /**
     * Runs on media mount and unmount so that a root which appears or vanishes is checked again;
     * mDepth is kept, so the same subfolder path is relisted under the recomputed start.
     */
    private final BroadcastReceiver mMemoryStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            defineStartPath();
        }
    };
    /**
     * Time of the last level-up done by proceedButtonClick(), used for its 500 ms exit window; 0
     * after the exit toast.
     */
    private long mLastBack = 0;
    /**
     * Background job for play all or add to playlist on a folder; a new request interrupts the old
     * one, and onStop interrupts it too.
     */
    private AsyncBuilder mBuilder;
    /**
     * Stack of folder names below mStart; the last entry is the current folder, and its name is
     * what the header row shows.
     */
    private final ArrayList<String> mDepth = new ArrayList<String>();
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        boolean isLight = getThemeData().interfaceLight;
        mFolderDrawable = getResources().getDrawable(
                isLight ? R.drawable.ic_navigation_folder_light
                        : R.drawable.ic_navigation_folder_dark);
        mFileDrawable = getResources().getDrawable(
                isLight ? R.drawable.ic_navigation_music_light
                        : R.drawable.ic_navigation_music_dark);
        // Row 0 is always the path header. With no entries there is one more row, an empty-text
        // filler; otherwise row n shows getItemInfo(n - 1).
        mItemsAdapter = new BaseAdapter()
        {
            final LayoutInflater mLayoutInflater = LayoutInflater
                    .from(getActivity());
            
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent)
            {
                if (position == 0)
                {
                    if (convertView == null)
                    {
                        convertView = mLayoutInflater.inflate(
                                Utils.getPreferenceCategoryId(getActivity()),
                                parent, false);
                    }
                    // Inside a subfolder the header shows only that folder's name.
                    if (mDepth.size() > 0)
                    {
                        ((TextView) convertView).setText(mDepth.get(mDepth
                                .size() - 1));
                    } else
                    {
                        // At the top, mStart 'sdcard/Music/' gives the name 'Music' and the label
                        // 'Root / Music'; an empty mStart has an empty name and shows just 'Root'.
                        File f = new File(mStart);
                        ((TextView) convertView).setText((f != null
                                && f.getName() != null && f.getName().length() > 0) ? "Root / "
                                + f.getName() : "Root");
                    }
                    
                } else
                {
                    // With no entries the second row is a filler whose height is the list height
                    // minus two header heights and a small margin, so the empty text fills the
                    // visible area.
                    if (mItemsFiles.size() + mItemsFolders.size() == 0)
                    {
                        if (convertView == null)
                        {
                            convertView = new LinearLayout(getActivity());
                            ((LinearLayout) convertView).addView(Utils
                                    .makeEmptyTextView(getActivity()));
                            float density = getResources().getDisplayMetrics().density;
                            // parent.getChildAt(0) is the header row already laid out; density is
                            // cast to int before doubling, so density 1.5 gives a 2 px margin.
                            convertView.setLayoutParams(new AbsListView.LayoutParams(
                                    AbsListView.LayoutParams.MATCH_PARENT,
                                    parent.getHeight()
                                            - parent.getChildAt(0).getHeight()
                                            * 2 - (int) density * 2));
                        }
                    } else
                    // it is an item
                    {
                        if (convertView == null)
                        {
                            convertView = mLayoutInflater.inflate(
                                    R.layout.listview_items_folders, parent,
                                    false);
                        }
                        // Recycled rows keep their ViewHolder in the tag, so it is created once
                        // for each inflated view.
                        ViewHolder holder = (ViewHolder) convertView.getTag();
                        if (holder == null)
                        {
                            holder = new ViewHolder(convertView,
                                    android.R.id.text1, 0, 0, android.R.id.icon);
                            convertView.setTag(holder);
                        }
                        // Subtract one for the header before mapping the row to a folder or file.
                        ItemInfo info = getItemInfo(position - 1);
                        holder.text1.setText(info.mTitle);
                        holder.icon
                                .setImageDrawable(info.mType == ITEM_TYPE_FILE ? mFileDrawable
                                        : mFolderDrawable);
                    }
                }
                return convertView;
            }
            
            @Override
            public long getItemId(int position)
            {
                // Ids and items are unused; rows are resolved through getItemInfo() instead.
                return 0;
            }
            
            @Override
            public Object getItem(int position)
            {
                return null;
            }
            
            @Override
            public int getViewTypeCount()
            {
                // Three view types: 0 for entry rows, 1 for the header and 2 for the empty filler;
                // getItemViewType must stay within 0..2.
                return 3;
            }
            
            @Override
            public boolean isEnabled(int position)
            {
                // Nothing is clickable when the list is empty; otherwise every row but the header
                // is.
                return mItemsFiles.size() + mItemsFolders.size() == 0 ? false
                        : position != 0;
            }
            
            @Override
            public boolean areAllItemsEnabled()
            {
                return false;
            }
            
            @Override
            public int getItemViewType(int position)
            {
                // When empty, positions 0 and 1 give types 1 (header) and 2 (filler), matching the
                // count of 2 from getCount().
                return mItemsFiles.size() + mItemsFolders.size() == 0 ? position + 1
                        : (position == 0 ? 1 : 0);
            }
            
            @Override
            public int getCount()
            {
                int count = mItemsFiles.size() + mItemsFolders.size() + 1;
                // A count of 1 means no entries, so it is raised to 2 to make room for the filler
                // row.
                return count == 1 ? 2 : count;
            }
        };
        // The fragment itself creates the context menus and handles clicks for this list.
        mListView.setOnCreateContextMenuListener(this);
        mListView.setAdapter(mItemsAdapter);
        mListView.setOnItemClickListener(this);
        // The start is listed first. A saved stack is then appended to mDepth, and navigate(null)
        // relists the restored folder without pushing anything.
        defineStartPath();
        if (savedInstanceState != null
                && savedInstanceState.containsKey(KEY_PATH))
        {
            mDepth.addAll(savedInstanceState.getStringArrayList(KEY_PATH));
            navigate(null);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The receiver stays registered for the fragment's whole lifetime and is removed in
        // onDestroy(). The file data scheme is needed because these media intents carry a data
        // URI, and an IntentFilter without a scheme would not match them.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iFilter.addDataScheme("file");
        getActivity().registerReceiver(mMemoryStatusReceiver, iFilter);
        // Records the root seen at creation, so onStart() resets navigation only when it changes
        // later.
        mRootDirHash = Preferences.rootDir == null ? 0
                : Preferences.rootDir.hashCode();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the folder stack is saved; mStart is computed again from Preferences on restore.
        outState.putStringArrayList(KEY_PATH, mDepth);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDestroy()
    {
        getActivity().unregisterReceiver(mMemoryStatusReceiver);
        super.onDestroy();
    }
    
    @Override
    public void onStart()
    {
        int rootDirHash = Preferences.rootDir == null ? 0
                : Preferences.rootDir.hashCode();
        // A different hash means the root preference changed while the fragment was stopped, so
        // the stack is dropped and browsing restarts at the new root.
        if (mRootDirHash != rootDirHash)
        {
            mRootDirHash = rootDirHash;
            mDepth.clear();
            defineStartPath();
        }
        super.onStart();
    }
    
    private void defineStartPath()
    {
        // Normalizes Preferences.rootDir into mStart's form. For '/sdcard/Music/' the loops strip
        // it to 'sdcard/Music', a slash is appended, and '/sdcard/Music/' is checked for
        // existence. A null, blank or missing root gives an empty mStart, meaning the filesystem
        // root.
        String path = Preferences.rootDir;
        if (path != null)
        {
            while (path.startsWith(SLASH))
                path = path.substring(1);
            while (path.endsWith(SLASH))
                path = path.substring(0, path.length() - 1);
            if (path.trim().length() == 0)
            {
                path = null;
            } else
            {
                path += SLASH;
                boolean exists = false;
                try
                {
                    // File.exists() can throw a SecurityException; any failure is treated as the
                    // folder not existing.
                    exists = new File(SLASH + path).exists();
                } catch (Exception e)
                {
                    //ignore
                }
                if (!exists)
                    path = null;
            }
        }
        mStart = path == null ? "" : path;
        // mDepth is not touched here, so callers that want to start from the top clear it first.
        navigate(null);
    }
    
    /**
     * Back handling; returns true when the press is consumed. Inside a subfolder it goes up one
     * level and stamps mLastBack. At the top, a press within 500 ms of the last level-up only
     * shows the exit toast and resets the stamp. Any other press returns false so the caller can
     * handle it.
     */
    public boolean proceedButtonClick()
    {
        if (mDepth.size() > 0)
        {
            navigate(PREVIOUS);
            mLastBack = System.currentTimeMillis();
            return true;
        }
        if (System.currentTimeMillis() - mLastBack < 500)
        {
            Application.showToast(R.string.text_exit, false);
            mLastBack = 0;
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * Returns the absolute path of the current folder, always ending in '/': mStart
     * 'sdcard/Music/' with mDepth [Rock] gives '/sdcard/Music/Rock/', and an empty start with no
     * depth gives '/'. With previous true it first pops the last stack entry, so the call changes
     * mDepth and yields the parent folder.
     */
    private String build(boolean previous)
    {
        String path = SLASH + mStart;
        if (previous && mDepth.size() > 0)
        {
            mDepth.remove(mDepth.size() - 1);
        }
        for (int i = 0; i < mDepth.size(); i++)
        {
            path += mDepth.get(i) + SLASH;
        }
        return path;
    }
    
    private void navigate(String folder)
    {
        String path = build(PREVIOUS.equals(folder));
        // build() has already popped for PREVIOUS. A real folder name is pushed and appended, and
        // null relists the current folder unchanged.
        if (!PREVIOUS.equals(folder) && folder != null)
        {
            mDepth.add(folder);
            path += folder + SLASH;
        }
        File f = new File(path);
        // listFiles() returns null for a missing or unreadable directory; the NullPointerException
        // that follows is caught below and leaves both lists empty.
        File[] contents = f.listFiles();
        mItemsFiles.clear();
        mItemsFolders.clear();
        try
        {
            for (int j = 0; j < contents.length; j++)
            {
                // Only readable entries are kept, and of those only writable ones, except that
                // entries named mnt or storage are kept even when not writable. Files are kept
                // only when Utils.isAudio accepts their name.
                if (contents[j].canRead()
                        && (contents[j].canWrite()
                                || contents[j].getName().equals("mnt") || contents[j]
                                .getName().equals("storage")))
                {
                    if (contents[j].isDirectory())
                    {
                        mItemsFolders.add(contents[j].getName());
                    } else if (Utils.isAudio(contents[j].getName()))
                    {
                        mItemsFiles.add(contents[j].getName());
                    }
                }
            }
            // Sorting is skipped only at the filesystem root, where entries keep listFiles()
            // order. Elsewhere Strings sort in natural order, so upper-case names come before
            // lower-case ones.
            if (mDepth.size() > 0
                    || (mStart != null && mStart.length() > 0))
            {
                Collections.sort(mItemsFiles);
                Collections.sort(mItemsFolders);
            }
        } catch (Exception e)
        {
            // ignore
        }
        // Runs even after a failed listing, so the list always shows the current state and starts
        // at the top.
        mItemsAdapter.notifyDataSetChanged();
        mListView.setSelectionFromTop(0, 0);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Keeps the list view for onActivityCreated(), which runs after this and attaches the
        // adapter.
        return mListView = Utils.obtainListView(inflater.getContext());
    }
    
    @Override
    public void onStop()
    {
        if (mBuilder != null)
        {
            // Interrupts any unfinished folder scan and drops the reference.
            mBuilder.interrupt();
            mBuilder = null;
        }
        super.onStop();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Subtract the header row; the header and the empty filler get no menu.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - 1;
        if (position < 0 || mItemsFiles.size()+mItemsFolders.size()<=0)
            return;
        ItemInfo info = getItemInfo(position);
        // Item ids 80 to 85 are matched in onContextItemSelected(). Files get share, add to
        // playlist, remove data and search; folders get play all, add to playlist, make root and
        // search.
        if (info.mType == ITEM_TYPE_FILE)
            menu.add(0, 80, 0, getResources().getString(R.string.menu_share));
        if (info.mType == ITEM_TYPE_FOLDER)
            menu.add(0, 81, 0, getResources().getString(R.string.menu_playall));
        if (info.mType == ITEM_TYPE_FOLDER || info.mType == ITEM_TYPE_FILE)
            menu.add(0, 82, 0,
                    getResources().getString(R.string.menu_addplaylist));
        if (info.mType == ITEM_TYPE_FOLDER)
            menu.add(0, 83, 0,
                    getResources().getString(R.string.menu_makeroot));
        if (info.mType == ITEM_TYPE_FILE)
            menu.add(0, 84, 0,
                    getResources().getString(R.string.menu_removedata));
        if (info.mType == ITEM_TYPE_FOLDER || info.mType == ITEM_TYPE_FILE)
            menu.add(0, 85, 0, getResources().getString(R.string.menu_search));
        menu.setHeaderTitle(info.mTitle);
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Positions are adjusted for the header in the same way as in onCreateContextMenu().
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position - 1;
        if (position < 0)
            return true;
        if (item.getItemId() == 80)
        {
            Utils.share(getActivity(), build(false)
                    + getItemInfo(position).mTitle);
        } else if (item.getItemId() == 81)
        {
            // Any previous scan is interrupted before the new one replaces mBuilder.
            if (mBuilder != null)
                mBuilder.interrupt();
            final String path = build(false) + getItemInfo(position).mTitle;
            mBuilder = new AsyncBuilder(getActivity(), true,
                    getString(R.string.menu_playall))
            {
                @Override
                public ArrayList<Application.Track> buildTracks(Context context)
                {
                    return Utils.getTracksFolder(context, path, true);
                }
                
                @Override
                public void onBuildCompleted(ArrayList<Application.Track> tracks)
                {
                    Utils.playAll(FoldersFragment.this.getActivity(), tracks, 0);
                    mBuilder = null;
                }
            };
        } else if (item.getItemId() == 82)
        {
            ItemInfo info = getItemInfo(position);
            final String path = build(false) + info.mTitle;
            if (info.mType == ITEM_TYPE_FILE)
            {
                try
                {
                    // A single file is read on the spot. Its title falls back to the file name
                    // when the tag is blank, and any read failure quietly skips adding it.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(path);
                    CharsetUtils.DecodedMetadata data = CharsetUtils
                            .obtainRetrieverData(mmr);
                    if (data.title == null || data.title.trim().length() == 0)
                        data.title = new File(path).getName();
                    mmr.release();
                    Utils.addToPlaylist(getActivity(),
                            new Application.Track(data.artist, data.title, path));
                } catch (Exception error)
                {
                    // ignore
                }
            } else if (info.mType == ITEM_TYPE_FOLDER)
            {
                if (mBuilder != null)
                    mBuilder.interrupt();
                mBuilder = new AsyncBuilder(getActivity(), true,
                        getString(R.string.menu_addplaylist))
                {
                    
                    @Override
                    public ArrayList<Application.Track> buildTracks(Context context)
                    {
                        return Utils.getTracksFolder(context, path, true);
                    }
                    
                    @Override
                    public void onBuildCompleted(ArrayList<Application.Track> tracks)
                    {
                        Utils.addToPlaylist(FoldersFragment.this.getActivity(), tracks);
                        mBuilder = null;
                    }
                };
            }
        } else if (item.getItemId() == 83)
        {
            // The new root is absolute, e.g. '/sdcard/Music/Rock', and defineStartPath() strips
            // and re-adds the slashes. Both the static field and the stored preference are
            // updated, and mRootDirHash is set so that onStart() does not reset a second time.
            String newRoot = build(false) + getItemInfo(position).mTitle;
            SharedPreferences.Editor editor = Preferences.edit();
            Preferences.rootDir = newRoot;
            editor.putString(Preferences.KEY_ROOT_DIR, newRoot).commit();
            
            mRootDirHash = newRoot.hashCode();
            mDepth.clear();
            defineStartPath();
            Application.showToast(R.string.text_makerootinfo, true);
        } else if (item.getItemId() == 84)
        {
            final String path = build(false) + getItemInfo(position).mTitle;
            // Ask for confirmation before removing the track's data
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.menu_removedata)
                    .setMessage(
                            getString(R.string.text_removeconfirm,
                                    getItemInfo(position).mTitle))
                    .setNegativeButton(Utils.SR.string.no, null)
                    .setPositiveButton(Utils.SR.string.yes,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog,int which)
                                {
                                    if(Utils.removeTracks(getActivity(), path)){
                                        // A file row's index in mItemsFiles is its entry index
                                        // minus the folder count. The entry is removed only when
                                        // Utils.removeTracks returns true.
                                        mItemsFiles.remove(position-mItemsFolders.size());
                                        mItemsAdapter.notifyDataSetChanged();
                                    }
                                }
                            }).show();
            
        } else if (item.getItemId() == 85)
        {
            Utils.doSearch(getActivity(), getItemInfo(position).mTitle);
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position 0 is the path header
        position--;
        // An empty list never gets here, because isEnabled() turns off every row in that state.
        ItemInfo info = getItemInfo(position);
        if (info.mType == ITEM_TYPE_FOLDER)
        {
            navigate(info.mTitle);
        } else if (info.mType == ITEM_TYPE_FILE)
        {
            // Every playable file in the folder becomes the queue in row order, and playback
            // starts at the clicked file.
            ArrayList<Application.Track> songsToPlay = new ArrayList<Application.Track>(
                    mItemsFiles.size());
            String path = build(false);
            // The clicked row's index among the files. A file that is gone or fails in the catch
            // below is left out of songsToPlay, so songClicked is moved back when that file comes
            // before it.
            int songClicked = position - mItemsFolders.size();
            // With 2 folders and files [a, b, c], a click on row 5 gives position 4 and
            // songClicked 2. If a is missing, songClicked becomes 1, which is c's index in
            // songsToPlay.
            for (int i = 0; i < mItemsFiles.size(); i++)
            {
                String filePath = path + mItemsFiles.get(i);
                File audio = new File(filePath);
                if (audio == null || !audio.exists() || !audio.isFile())
                {
                    if (i < songClicked)
                        songClicked--;
                    continue;
                }
                try
                {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(filePath);
                    CharsetUtils.DecodedMetadata data = CharsetUtils
                            .obtainRetrieverData(mmr);
                    if (data.title == null || data.title.trim().length() == 0)
                        data.title = audio.getName();
                    mmr.release();
                    songsToPlay.add(new Application.Track(data.artist, data.title, filePath));
                } catch (Exception error)
                {
                    // skipped tracks before the clicked one shift its index
                    if (i < songClicked)
                        songClicked--;
                }
            }
            Utils.playAll(getActivity(), songsToPlay, songClicked);
        }
    }
    
    /**
     * Maps an entry index, header already removed, to folders first and then files. With 2
     * folders, index 3 is file 1; an index past the end throws from ArrayList.get.
     */
    private ItemInfo getItemInfo(int position)
    {
        int type;
        String title;
        if (position >= mItemsFolders.size())
        {
            type = ITEM_TYPE_FILE;
            title = mItemsFiles.get(position - mItemsFolders.size());
        } else
        {
            type = ITEM_TYPE_FOLDER;
            title = mItemsFolders.get(position);
        }
        return new ItemInfo(type, title);
    }
    
    @Override
    public String getFragmentTitle(Context context)
    {
        return context.getString(R.string.tab_folders);
    }
    
    /**
     * Kind and display name of one list entry, built fresh by getItemInfo() on each lookup.
     */
    private static class ItemInfo
    {
        public final int mType;
        public final String mTitle;
        
        public ItemInfo(int type, String title)
        {
            mType = type;
            mTitle = title;
        }
    }
}
