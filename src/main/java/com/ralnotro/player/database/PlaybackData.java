/*
 * Keeps playlists, the current play queue and a set of named integer states in one SQLite
 * database. Each public method is synchronized on the class, waits until sSession is null, opens a
 * new helper's database into sSession, does its work, then closes it and sets sSession back to
 * null, so only one handle is open at a time. The current queue lives in its own table without a
 * playlist column and is chosen by passing PLAYLIST_CURRENT instead of a playlist id. putStates
 * does not write directly: it queues the newest set and lets one background thread write it,
 * merging calls that arrive while a write is running. createPlaylist and a renamePlaylist that
 * changed a row broadcast ACTION_REFRESH_PLAYLISTS.
 */
package com.ralnotro.player.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.ralnotro.player.Application;
import com.ralnotro.player.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public final class PlaybackData extends SQLiteOpenHelper implements BaseColumns {

    private static final String TABLE_PLAYLISTS = "playlists_table";
    private static final String TABLE_CURRENT = "current_table";
    private static final String TABLE_TRACKS = "tracks_table";
    private static final String TABLE_STATE = "state_table";

    /**
     * Non-null while a method or the state writer has the database open; waitForDatabase polls it
     * to keep sessions from overlapping.
     */
    private static SQLiteDatabase sSession = null;

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "playlists.db";

    private static final String PLAYLIST_NAME = "name";
    private static final String TRACK_PLAYLISTID = "playlist_id";
    private static final String TRACK_POSITION = "position";
    private static final String TRACK_PATH = "path";
    private static final String TRACK_ARTIST = "artist";
    private static final String TRACK_TITLE = "title";
    private static final String STATE_NAME = "name";
    private static final String STATE_VALUE = "value";

    /**
     * Milliseconds waitForDatabase keeps polling before the caller gives up.
     */
    private static final int WAIT_TIMEOUT = 10000;

    /**
     * Negative, so it never matches an autoincrement row id; it selects current_table in the track
     * methods and is refused by deletePlaylist, deleteTrackFromPlaylist and renamePlaylist.
     */
    public static final long PLAYLIST_CURRENT = -3;

    public static final String ACTION_REFRESH_PLAYLISTS = "com.ralnotro.player.intent.action.REFRESH_PLAYLISTS";

    /**
     * sQueuedStates holds the newest set not yet written. sOldStates holds the last set the writer
     * took, so a call identical to the newest set is dropped.
     */
    private static State[] sQueuedStates, sOldStates;
    /**
     * The one running state writer, or null when none runs; putStates starts a new one only when
     * this is null.
     */
    private static Thread sStatesThread;

    public static class StateList {
        private final State[] mStates;

        public StateList(State[] states) {
            mStates = states;
        }

        /**
         * Linear scan in which the first matching key wins; a null array, as getStates builds for
         * an empty table, yields the default. The stored value is an int widened to long.
         */
        public long get(String key, long defaultLongValue) {
            if (mStates != null)
                for (int i = 0; i < mStates.length; i++)
                    if (key.equals(mStates[i].key))
                        return mStates[i].value;

            return defaultLongValue;
        }
    }

    public static class State {
        private final String key;
        private final int value;

        public State(String key, int value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            // Identity shortcut; otherwise key and value decide, which is what Arrays.equals in
            // putStates relies on to drop repeated sets.
            if (super.equals(o)) return true;
            if (!(o instanceof State)) return false;
            return ((State) o).key.equals(key) && ((State) o).value == value;
        }
    }

    public static class Playlist {
        public final long id;
        public final String name;
        /**
         * getPlaylists only ever builds LOCAL entries.
         */
        public final Type type;

        public static enum Type {
            LOCAL, GLOBAL, UNDEFINED
        }

        public Playlist(long id, String name, Type type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }

    private PlaybackData(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per saved playlist; its _ID is the playlist id that tracks_table rows refer to.
        db.execSQL(
                "CREATE TABLE " + TABLE_PLAYLISTS + " (" +
                        _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        PLAYLIST_NAME + " TEXT);");
        // The play queue, stored like playlist tracks but with no playlist_id column, since there
        // is only one queue.
        db.execSQL(
                "CREATE TABLE " + TABLE_CURRENT + " (" +
                        _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        TRACK_POSITION + " INTEGER," +
                        TRACK_PATH + " TEXT," +
                        TRACK_ARTIST + " TEXT," +
                        TRACK_TITLE + " TEXT" +
                        ");");
        db.execSQL(
                "CREATE TABLE " + TABLE_TRACKS + " (" +
                        _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        TRACK_PLAYLISTID + " INTEGER," +
                        TRACK_POSITION + " INTEGER," +
                        TRACK_PATH + " TEXT," +
                        TRACK_ARTIST + " TEXT," +
                        TRACK_TITLE + " TEXT" +
                        ");");
        // Name and integer value pairs; putStates rewrites the whole table on each write.
        db.execSQL(
                "CREATE TABLE " + TABLE_STATE + " (" +
                        _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        STATE_NAME + " TEXT," +
                        STATE_VALUE + " INTEGER" +
                        ");");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
    }

    // Busy-waits until no session is open or the timeout has passed.
    private static boolean waitForDatabase() {
        long startWaitTime = System.currentTimeMillis();
        while (sSession != null && System.currentTimeMillis() - startWaitTime < WAIT_TIMEOUT);
        return System.currentTimeMillis() - startWaitTime < WAIT_TIMEOUT;
    }

    /**
     * Replaces every stored track of the playlist or queue with the first count entries of tracks
     * and returns how many rows were written, or 0 on timeout. Null entries are skipped but
     * positions keep the array index, so for tracks {A, null, B} and count 5, count is clamped to
     * 3, A is stored at position 0, B at 2, and 2 is returned.
     */
    public static synchronized int remakePlaylist(Context context, long playlistId, Application.Track[] tracks, int count) {
        if (waitForDatabase()) {
            sSession = new PlaybackData(context).getWritableDatabase();

            // The old rows are deleted before, and outside, the insert transaction.
            if (playlistId == PLAYLIST_CURRENT) sSession.execSQL("DELETE FROM " + TABLE_CURRENT);
            else
                sSession.execSQL("DELETE FROM " + TABLE_TRACKS + " WHERE " + TRACK_PLAYLISTID + "="
                        + Long.toString(playlistId));

            int nTracks = 0;
            if (count > tracks.length) count = tracks.length;

            sSession.beginTransaction();

            ContentValues values = new ContentValues();
            for (int i = 0; i < count; i++) {
                if (tracks[i] != null) {
                    // Only tracks_table has a playlist_id column, so the queue rows leave it out.
                    if (playlistId != PLAYLIST_CURRENT) values.put(TRACK_PLAYLISTID, playlistId);
                    values.put(TRACK_POSITION, i);
                    values.put(TRACK_PATH, tracks[i].path);
                    values.put(TRACK_ARTIST, tracks[i].artist);
                    values.put(TRACK_TITLE, tracks[i].title);
                    sSession.insert(playlistId == PLAYLIST_CURRENT ? TABLE_CURRENT : TABLE_TRACKS, null, values);
                    values.clear();
                    nTracks++;
                }
            }

            // Marking success before endTransaction commits all inserts at once; without it they
            // would be rolled back.
            sSession.setTransactionSuccessful();
            sSession.endTransaction();

            sSession.close();
            sSession = null;

            return nTracks;
        }
        return 0;
    }

    /**
     * Returns the tracks ordered by position, or null if the wait timed out.
     */
    public static synchronized ArrayList<Application.Track> getPlaylist(Context context, long playlistId) {
        ArrayList<Application.Track> tracks = null;
        if (waitForDatabase()) {
            sSession = new PlaybackData(context).getReadableDatabase();

            Cursor cursor = sSession.query(
                    playlistId == PLAYLIST_CURRENT ? TABLE_CURRENT : TABLE_TRACKS,
                    new String[] {
                            _ID,
                            TRACK_POSITION,
                            TRACK_PATH,
                            TRACK_ARTIST,
                            TRACK_TITLE
                    },
                    playlistId == PLAYLIST_CURRENT ? null : TRACK_PLAYLISTID + "="
                            + Long.toString(playlistId), null, null, null, TRACK_POSITION);
            // The indexes point into the projection above: 3 artist, 4 title, 2 path, 0 _ID.
            tracks = Utils.getSongListForCursor(cursor, 3, 4, 2, 0);
            if (cursor != null) cursor.close();

            sSession.close();
            sSession = null;
        }
        return tracks;
    }

    private static void sendBroadcast(Context context) {
        context.sendBroadcast(new Intent(ACTION_REFRESH_PLAYLISTS));
    }

    /**
     * Returns every saved playlist sorted by name; the list is empty when no rows exist and null
     * only when the wait timed out.
     */
    public static synchronized ArrayList<Playlist> getPlaylists(Context context) {
        ArrayList<Playlist> playlists = null;
        if (waitForDatabase()) {
            sSession = new PlaybackData(context).getReadableDatabase();

            Cursor cursor = sSession.query(
                    TABLE_PLAYLISTS,
                    new String[] {
                            _ID,
                            PLAYLIST_NAME
                    },
                    null, null, null, null, PLAYLIST_NAME);
            playlists = new ArrayList<Playlist>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    playlists.add(new Playlist(cursor.getLong(0), cursor.getString(1),
                            Playlist.Type.LOCAL));
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();

            sSession.close();
            sSession = null;
        }
        return playlists;
    }

    /**
     * Returns the new row id, or -1 for a null or empty name or a timeout; the insert itself also
     * returns -1 if it fails. The broadcast is sent after the session is released.
     */
    public static synchronized long createPlaylist(Context context, String playlistName) {
        long id = -1;
        if (playlistName != null && playlistName.length() > 0 && waitForDatabase()) {
            sSession = new PlaybackData(context).getReadableDatabase();

            ContentValues values = new ContentValues();
            values.put(PLAYLIST_NAME, playlistName);
            id = sSession.insert(TABLE_PLAYLISTS, null, values);

            sSession.close();
            sSession = null;

            sendBroadcast(context);
        }
        return id;
    }

    /**
     * Removes the playlist's tracks first, then its row; the queue cannot be deleted this way.
     */
    public static synchronized void deletePlaylist(Context context, long id) {
        if (id != PLAYLIST_CURRENT && waitForDatabase()) {
            sSession = new PlaybackData(context).getWritableDatabase();

            sSession.execSQL("DELETE FROM " + TABLE_TRACKS + " WHERE " + TRACK_PLAYLISTID + "="
                    + Long.toString(id));
            sSession.execSQL("DELETE FROM " + TABLE_PLAYLISTS + " WHERE " + _ID + "="
                    + Long.toString(id));

            sSession.close();
            sSession = null;
        }
    }

    /**
     * The values in trackIds are row _ID values, not positions. Returns the number of rows
     * deleted.
     */
    public static synchronized int deleteTrackFromPlaylist(Context context, long playlistId,
            long... trackIds) {
        int numRows = 0;
        if (playlistId != PLAYLIST_CURRENT && waitForDatabase()) {
            sSession = new PlaybackData(context).getWritableDatabase();

            // For trackIds {3, 7, 9} this builds "(3, 7, 9)".
            StringBuilder argsBuilder = new StringBuilder();
            argsBuilder.append("(");
            for (int i = 0; i < trackIds.length; i++) {
                argsBuilder.append(trackIds[i]);
                if (i < trackIds.length - 1) argsBuilder.append(", ");
            }
            String args = argsBuilder.append(")").toString();
            // Matching playlist_id too means ids that belong to another playlist are not deleted.
            numRows = sSession.delete(TABLE_TRACKS, TRACK_PLAYLISTID + "="
                    + Long.toString(playlistId) + " AND " + _ID + " IN " + args, null);

            sSession.close();
            sSession = null;
        }
        return numRows;
    }

    public static synchronized void renamePlaylist(Context context, long playlistId, String playlistName) {
        if (playlistId != PLAYLIST_CURRENT && waitForDatabase()) {
            sSession = new PlaybackData(context).getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(PLAYLIST_NAME, playlistName);
            int result = sSession.update(TABLE_PLAYLISTS, values, _ID + "="
                    + Long.toString(playlistId), null);

            sSession.close();
            sSession = null;
            // result counts updated rows, so no broadcast goes out when no playlist had this id.
            if (result > 0) sendBroadcast(context);
        }
    }

    /**
     * Returns null on timeout; otherwise a StateList whose array is null when the table is empty.
     */
    public static synchronized StateList getStates(Context context) {
        StateList state = null;
        if (waitForDatabase()) {
            sSession = new PlaybackData(context).getReadableDatabase();

            Cursor cursor = sSession.query(
                    TABLE_STATE,
                    new String[] {
                            STATE_NAME,
                            STATE_VALUE
                    },
                    null, null, null, null, null);
            State[] states = null;
            int i = 0;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Sized from the cursor's row count once the first row is known to exist.
                    if (states == null) states = new State[cursor.getCount()];
                    states[i++] = new State(cursor.getString(0), cursor.getInt(1));
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();

            sSession.close();
            sSession = null;

            state = new StateList(states);
        }
        return state;
    }

    /**
     * Queues states for the writer thread and returns at once. A set equal to the one still
     * queued, or if none is queued to the last one taken, is dropped. Because this method holds
     * the class lock, it cannot run while the writer is inside its locked loop body.
     */
    public static synchronized void putStates(final Context context, State... states) {
        // Arrays.equals compares element by element through State.equals, so equal pairs in the
        // same order count as a repeat.
        if (Arrays.equals(states, sQueuedStates != null ? sQueuedStates : sOldStates)) return;

        // A null field cannot be locked on, so the first set is stored directly.
        if (sQueuedStates == null) sQueuedStates = states;
        else
            synchronized (sQueuedStates) {
                sQueuedStates = states;
            }

        if (sStatesThread == null) {
            // The writer loop holds the class lock for a whole write, so the public methods wait
            // while it runs.
            sStatesThread = new Thread() {
                @Override
                public void run() {
                    if (waitForDatabase()) {
                        // Keeps writing while new sets arrive during a write. The end is decided
                        // under the lock, so no set queued meanwhile is left unwritten.
                        while (true) synchronized (PlaybackData.class) {
                            if (sQueuedStates == null) {
                                sStatesThread = null;
                                break;
                            }
                            PlaybackData.State[] states;
                            // The set taken becomes sOldStates, which is what the next putStates
                            // compares against.
                            synchronized (sQueuedStates) {
                                states = sQueuedStates;
                                sOldStates = sQueuedStates;
                                sQueuedStates = null;
                            }
                            sSession = new PlaybackData(context).getWritableDatabase();

                            sSession.beginTransaction();

                            // Deleting and reinserting in one transaction leaves either the old or
                            // the new full set stored.
                            sSession.execSQL("DELETE FROM " + TABLE_STATE);
                            ContentValues values = new ContentValues();
                            for (int i = 0; i < states.length; i++) {
                                values.put(STATE_NAME, states[i].key);
                                values.put(STATE_VALUE, states[i].value);
                                sSession.insert(TABLE_STATE, null, values);
                                values.clear();
                            }

                            sSession.setTransactionSuccessful();
                            sSession.endTransaction();

                            sSession.close();
                            sSession = null;
                        }
                    } else synchronized (PlaybackData.class) {
                        // Gave up waiting, so the next call starts a writer again.
                        sStatesThread = null;
                    }
                }
            };
            sStatesThread.start();
        }
    }
}
