package com.ralnotro.player.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for Android's MediaStore provider (the device's media library) under Robolectric.
 * Registered for the "media" authority, it indexes the audio files under the external storage
 * folder into SQLite when it is created: tags from the RIFF INFO chunk of WAV files, else the file
 * name as title; global playlists from .m3u files. It answers the audio media, albums, artists
 * (and an artist's albums), genres (and members) and playlists (and members) URIs of the
 * "external" volume; the caller's selection, arguments and sort order go to SQLite as they come.
 * Only media rows can be deleted.
 */
public class MediaProvider extends ContentProvider {
	private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("wav", "mp3", "flac", "ogg", "m4a", "aac", "wma", "mid");

	/**
	 * The audio columns after _id, with their types; views list them without.
	 */
	private static final String TYPED_COLUMNS = "_data TEXT, title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, "
			+ "artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT, genre TEXT, genre_id INTEGER, track INTEGER, "
			+ "year INTEGER, duration INTEGER, is_music INTEGER";
	private static final String COLUMNS = TYPED_COLUMNS.replaceAll(" [A-Z]+", "");

	private SQLiteDatabase mDatabase;

	private final HashMap<String, Long> mArtistIds = new HashMap<String, Long>();
	private final HashMap<String, Long> mAlbumIds = new HashMap<String, Long>();
	private final HashMap<String, Long> mGenreIds = new HashMap<String, Long>();

	@Override
	public boolean onCreate() {
		mDatabase = SQLiteDatabase.create(null);
		mDatabase.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, " + TYPED_COLUMNS + ")");
		mDatabase.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
		mDatabase.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
		mDatabase.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		mDatabase.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, artist_id, NULL AS album_art, "
				+ "MIN(year) AS minyear, MAX(year) AS maxyear, COUNT(*) AS numsongs FROM audio GROUP BY album_id");
		mDatabase.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, COUNT(DISTINCT album_id) AS number_of_albums, "
				+ "COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
		mDatabase.execSQL("CREATE VIEW genre_members AS SELECT _id, _id AS audio_id, " + COLUMNS + " FROM audio");
		mDatabase.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, audio_id, playlist_id, play_order, " + COLUMNS
				+ " FROM playlist_map m JOIN audio a ON a._id = m.audio_id");

		ArrayList<File> playlists = new ArrayList<File>();
		scan(Environment.getExternalStorageDirectory(), playlists);

		for (File playlist : playlists)
			addPlaylist(playlist);

		return true;
	}

	/**
	 * Walks the folder in name order, so ids come out the same on every run; playlists are read
	 * once every audio file has its row.
	 */
	private void scan(File folder, ArrayList<File> playlists) {
		File[] files = folder.listFiles();

		if (files == null)
			return;

		Arrays.sort(files);

		for (File file : files) {
			String name = file.getName().toLowerCase(Locale.US);
			String extension = name.substring(name.lastIndexOf('.') + 1);

			if (file.isDirectory())
				scan(file, playlists);
			else if (extension.equals("m3u"))
				playlists.add(file);
			else if (AUDIO_EXTENSIONS.contains(extension))
				addAudio(file);
		}
	}

	private void addAudio(File file) {
		long[] duration = new long[1];
		HashMap<String, String> tags = readInfo(file, duration);

		String title = tags.get("INAM");
		if (title == null)
			title = file.getName().substring(0, file.getName().lastIndexOf('.'));

		String artist = tags.containsKey("IART") ? tags.get("IART") : MediaStore.UNKNOWN_STRING;
		String album = tags.containsKey("IPRD") ? tags.get("IPRD") : MediaStore.UNKNOWN_STRING;
		String genre = tags.get("IGNR");

		ContentValues values = new ContentValues();
		values.put("_data", file.getAbsolutePath());
		values.put("title", title);
		values.put("title_key", MediaStore.Audio.keyFor(title));
		values.put("artist", artist);
		values.put("artist_id", id(mArtistIds, artist));
		values.put("artist_key", MediaStore.Audio.keyFor(artist));
		values.put("album", album);
		values.put("album_id", id(mAlbumIds, album));
		values.put("album_key", MediaStore.Audio.keyFor(album));
		values.put("track", number(tags.get("ITRK")));
		values.put("year", number(tags.get("ICRD")));
		values.put("duration", duration[0]);
		values.put("is_music", 1);

		if (genre != null) {
			if (!mGenreIds.containsKey(genre)) {
				ContentValues genreValues = new ContentValues();
				genreValues.put("_id", id(mGenreIds, genre));
				genreValues.put("name", genre);
				mDatabase.insert("genres", null, genreValues);
			}

			values.put("genre", genre);
			values.put("genre_id", mGenreIds.get(genre));
		}

		mDatabase.insert("audio", null, values);
	}

	/**
	 * The same name always gets the same id, a new name the next one.
	 */
	private static long id(HashMap<String, Long> ids, String name) {
		if (!ids.containsKey(name))
			ids.put(name, (long) ids.size() + 1);

		return ids.get(name);
	}

	/**
	 * The leading digits, as "2011-05-01" gives 2011 and "3/12" gives 3; null without any.
	 */
	private static Integer number(String value) {
		int end = 0;

		while (value != null && end < value.length() && Character.isDigit(value.charAt(end)))
			end++;

		return end == 0 ? null : Integer.valueOf(value.substring(0, end));
	}

	/**
	 * Reads the RIFF INFO tags of a WAV file by their four letter ids, and its duration in
	 * milliseconds from the data size and byte rate; other files give no tags and 0.
	 */
	private static HashMap<String, String> readInfo(File file, long[] duration) {
		HashMap<String, String> tags = new HashMap<String, String>();

		try {
			RandomAccessFile input = new RandomAccessFile(file, "r");
			byte[] bytes = new byte[(int) input.length()];
			input.readFully(bytes);
			input.close();

			ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

			if (bytes.length < 12 || !new String(bytes, 0, 4, "US-ASCII").equals("RIFF")
					|| !new String(bytes, 8, 4, "US-ASCII").equals("WAVE"))
				return tags;

			int byteRate = 0;

			for (int chunk = 12; chunk + 8 <= bytes.length; chunk += 8 + ((buffer.getInt(chunk + 4) + 1) & ~1)) {
				String id = new String(bytes, chunk, 4, "US-ASCII");
				int size = buffer.getInt(chunk + 4);

				if (id.equals("fmt "))
					byteRate = buffer.getInt(chunk + 16);
				else if (id.equals("data") && byteRate > 0)
					duration[0] = size * 1000L / byteRate;
				else if (id.equals("LIST") && new String(bytes, chunk + 8, 4, "US-ASCII").equals("INFO")) {
					for (int tag = chunk + 12; tag + 8 <= chunk + 8 + size; tag += 8 + ((buffer.getInt(tag + 4) + 1) & ~1)) {
						String value = new String(bytes, tag + 8, buffer.getInt(tag + 4), "UTF-8");
						tags.put(new String(bytes, tag, 4, "US-ASCII"), value.replace("\0", "").trim());
					}
				}
			}
		} catch (IOException e) {
			// an unreadable file is indexed by its name alone
		}

		return tags;
	}

	/**
	 * A global playlist named after the .m3u file; its entries are paths, absolute or relative to
	 * the playlist's folder, and those in the library become its members in order.
	 */
	private void addPlaylist(File file) {
		ContentValues values = new ContentValues();
		values.put("name", file.getName().substring(0, file.getName().lastIndexOf('.')));
		values.put("_data", file.getAbsolutePath());
		long playlistId = mDatabase.insert("playlists", null, values);

		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			int order = 0;

			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;

				File entry = line.startsWith("/") ? new File(line) : new File(file.getParentFile(), line);
				Cursor cursor = mDatabase.query("audio", new String[] { "_id" }, "_data=?",
						new String[] { entry.getAbsolutePath() }, null, null, null);

				if (cursor.moveToFirst()) {
					ContentValues member = new ContentValues();
					member.put("playlist_id", playlistId);
					member.put("audio_id", cursor.getLong(0));
					member.put("play_order", order++);
					mDatabase.insert("playlist_map", null, member);
				}

				cursor.close();
			}

			reader.close();
		} catch (IOException e) {
			// the playlist stays empty
		}
	}

	/**
	 * Picks the table or view of a content://media/external/audio/... URI and puts the id that the
	 * URI carries in front of the caller's selection: where[0] gets the selection, args its
	 * values; returns the table.
	 */
	private String route(Uri uri, String selection, String[] selectionArgs, String[] where, ArrayList<String> args) {
		List<String> segments = uri.getPathSegments();
		String kind = segments.get(2);
		String table = kind.equals("media") ? "audio" : kind;
		String own = null;

		if (segments.size() > 4 && kind.equals("artists")) {
			table = "albums";
			own = "_id IN (SELECT album_id FROM audio WHERE artist_id=?)";
		} else if (segments.size() > 4 && kind.equals("genres")) {
			table = "genre_members";
			own = "genre_id=?";
		} else if (segments.size() > 4 && kind.equals("playlists")) {
			table = "playlist_members";
			own = "playlist_id=?";
		} else if (segments.size() > 3) {
			own = "_id=?";
		}

		if (own != null)
			args.add(segments.get(3));

		if (selectionArgs != null)
			args.addAll(Arrays.asList(selectionArgs));

		boolean hasSelection = selection != null && selection.length() > 0;
		where[0] = own == null ? selection : hasSelection ? own + " AND (" + selection + ")" : own;

		return table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] where = new String[1];
		ArrayList<String> args = new ArrayList<String>();
		String table = route(uri, selection, selectionArgs, where, args);

		Cursor cursor = mDatabase.query(table, projection, where[0], args.toArray(new String[args.size()]), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] where = new String[1];
		ArrayList<String> args = new ArrayList<String>();
		String table = route(uri, selection, selectionArgs, where, args);

		int count = mDatabase.delete(table, where[0], args.toArray(new String[args.size()]));

		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the media library is read from the files: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the media library is read from the files: " + uri);
	}
}
