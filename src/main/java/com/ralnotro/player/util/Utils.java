package com.ralnotro.player.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnotro.player.Application;
import com.ralnotro.player.Application.Track;
import com.ralnotro.player.R;
import com.ralnotro.player.Search;
import com.ralnotro.player.database.PlaybackData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers shared by the screens: library queries, playing, playlists, views and texts. */
public class Utils {
	/** A page that gives its tab title. */
	public interface Nominal {
		public String getFragmentTitle(Context context);
	}

	/** Ids of the Android system's own resources, looked up by name. */
	public static final class SR {
		public static final class string {
			public static final int yes = get("yes", "string");
			public static final int no = get("no", "string");
		}

		public static final class dimen {
			public static final int status_bar_height = get("status_bar_height", "dimen");
		}

		public static final class drawable {
			public static final int ic_menu_moreoverflow_normal_holo_light = get("ic_menu_moreoverflow_normal_holo_light", "drawable");
			public static final int ic_menu_moreoverflow_normal_holo_dark = get("ic_menu_moreoverflow_normal_holo_dark", "drawable");
		}

		private static int get(String name, String type) {
			return Resources.getSystem().getIdentifier(name, type, "android");
		}
	}

	public enum RemoveType {
		ALBUM, ARTIST, TRACK
	}

	private static final String[] AUDIO_EXTENSIONS = {
		"mp3", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav", "mka", "amr", "mid", "midi"
	};

	/** ID3v1 genres with the Winamp extensions, indexed by their number. */
	private static final String[] GENRES = {
		"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
		"New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
		"Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
		"Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
		"Alternative Rock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
		"Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
		"Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychedelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
		"Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebop", "Latin", "Revival", "Celtic", "Bluegrass",
		"Avantgarde", "Gothic Rock", "Progressive Rock", "Psychedelic Rock", "Symphonic Rock", "Slow Rock", "Big Band", "Chorus", "Easy Listening", "Acoustic",
		"Humour", "Speech", "Chanson", "Opera", "Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove",
		"Satire", "Slow Jam", "Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul", "Freestyle",
		"Duet", "Punk Rock", "Drum Solo", "A Cappella", "Euro-House", "Dance Hall", "Goa", "Drum & Bass", "Club-House", "Hardcore",
		"Terror", "Indie", "BritPop", "Afro-Punk", "Polsk Punk", "Beat", "Christian Gangsta Rap", "Heavy Metal", "Black Metal", "Crossover",
		"Contemporary Christian", "Christian Rock", "Merengue", "Salsa", "Thrash Metal", "Anime", "JPop", "Synthpop"
	};

	/** "17" or "(17)". */
	private static final Pattern GENRE_NUMBER = Pattern.compile("^\\((\\d{1,3})\\)$|^(\\d{1,3})$");

	/** Music with a title, as every library page lists it. */
	private static final String MUSIC_SELECTION = AudioColumns.IS_MUSIC + "=1 AND " + AudioColumns.TITLE + " != \"\"";

	/* Library */

	public static ArrayList<Track> getSongListForAlbum(Context context, long id) {
		// The album page expands cue sheets from pretreatment 1 on, the other pages only at 2.
		return getSongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MUSIC_SELECTION + " AND " + AudioColumns.ALBUM_ID + "=?", new String[] { Long.toString(id) },
				AudioColumns.TRACK + ", " + AudioColumns.TITLE_KEY,
				Preferences.cuePretreatment == Preferences.CUE_PRETREATMENT_ALBUMS || Preferences.cuePretreatment == Preferences.CUE_PRETREATMENT_ALWAYS);
	}

	public static ArrayList<Track> getSongListForArtist(Context context, long id) {
		return getSongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MUSIC_SELECTION + " AND " + AudioColumns.ARTIST_ID + "=?", new String[] { Long.toString(id) },
				AudioColumns.TITLE_KEY, Preferences.cuePretreatment == Preferences.CUE_PRETREATMENT_ALWAYS);
	}

	public static ArrayList<Track> getSongListForGenre(Context context, long id) {
		// The genre id is part of the members Uri.
		return getSongList(context, MediaStore.Audio.Genres.Members.getContentUri("external", id),
				MUSIC_SELECTION, null, AudioColumns.TITLE_KEY, Preferences.cuePretreatment == Preferences.CUE_PRETREATMENT_ALWAYS);
	}

	private static ArrayList<Track> getSongList(Context context, Uri uri, String selection, String[] selectionArgs, String order, boolean expand) {
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { AudioColumns.ARTIST, AudioColumns.TITLE, AudioColumns.DATA },
				selection, selectionArgs, order);
		ArrayList<Track> result = readTracks(cursor, 0, 1, 2, -1, true, expand);
		if (cursor != null)
			cursor.close();
		return result;
	}

	/**
	 * Reads the tracks of a cursor as stored, without decoding; idColumn -1 gives tracks without
	 * an id.
	 */
	public static ArrayList<Track> getSongListForCursor(Cursor cursor, int artistColumn, int titleColumn, int pathColumn, int idColumn) {
		return readTracks(cursor, artistColumn, titleColumn, pathColumn, idColumn, false, false);
	}

	/**
	 * Library strings are decoded with CharsetUtils; with expand, a file with a cue sheet beside it
	 * gives one track per sheet entry, as TracksFragment.obtainData does.
	 */
	private static ArrayList<Track> readTracks(Cursor cursor, int artistColumn, int titleColumn, int pathColumn, int idColumn, boolean library, boolean expand) {
		ArrayList<Track> result = new ArrayList<Track>();

		if (cursor != null && cursor.moveToFirst()) {
			do {
				String artist = cursor.getString(artistColumn);
				String title = cursor.getString(titleColumn);
				String path = cursor.getString(pathColumn);

				if (library) {
					artist = CharsetUtils.decodeFrom8bit(artist);
					title = CharsetUtils.decodeFrom8bit(title);
				}

				CueUtils.Data cueData = expand ? CueUtils.getDataForTrack(path) : null;
				if (cueData != null) {
					for (int i = 0; i < cueData.tracks.size(); i++)
						result.add(CueUtils.makeTrackFromData(cueData, i, artist, title, path));
				} else if (idColumn >= 0) {
					result.add(new Track(cursor.getLong(idColumn), artist, title, path));
				} else {
					result.add(new Track(artist, title, path));
				}
			} while (cursor.moveToNext());
		}

		return result;
	}

	/** The library's playlists, by name. */
	public static ArrayList<PlaybackData.Playlist> getGlobalPlaylists(Context context) {
		ArrayList<PlaybackData.Playlist> result = new ArrayList<PlaybackData.Playlist>();

		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME },
				null, null, MediaStore.Audio.Playlists.NAME);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					result.add(new PlaybackData.Playlist(cursor.getLong(0), CharsetUtils.decodeFrom8bit(cursor.getString(1)),
							PlaybackData.Playlist.Type.GLOBAL));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return result;
	}

	/**
	 * Deletes from the device every file of the album, artist or track, with its library row and
	 * its entries in the play queue.
	 */
	public static void removeTracks(Activity activity, long id, RemoveType type) {
		String column = type == RemoveType.ALBUM ? AudioColumns.ALBUM_ID
				: type == RemoveType.ARTIST ? AudioColumns.ARTIST_ID : MediaStore.Audio.Media._ID;

		ArrayList<String> paths = new ArrayList<String>();
		Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { AudioColumns.DATA }, column + "=?", new String[] { Long.toString(id) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					paths.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		ArrayList<String> removed = new ArrayList<String>();
		for (int i = 0; i < paths.size(); i++)
			if (removeFile(activity.getContentResolver(), paths.get(i)))
				removed.add(paths.get(i));

		removeFromQueue(removed);
	}

	/** The same for one file; returns whether it was deleted. */
	public static boolean removeTracks(Activity activity, String path) {
		boolean result = removeFile(activity.getContentResolver(), path);

		if (result) {
			ArrayList<String> removed = new ArrayList<String>();
			removed.add(path);
			removeFromQueue(removed);
		}

		return result;
	}

	/** Deletes the file and, once it is gone, its library row. */
	private static boolean removeFile(ContentResolver resolver, String path) {
		if (!new File(path).delete())
			return false;

		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioColumns.DATA + "=?", new String[] { path });
		return true;
	}

	/** Queue entries of cue segments carry meta after the path, so they are matched by their file. */
	private static void removeFromQueue(ArrayList<String> paths) {
		ArrayList<String> entries = new ArrayList<String>();
		ArrayList<Track> queue = Application.getPlayerQueue();

		for (int i = 0; i < queue.size(); i++)
			if (paths.contains(CueUtils.extractMeta(queue.get(i).path).path))
				entries.add(queue.get(i).path);

		if (entries.size() > 0)
			Application.playerRemoveTrack(entries.toArray(new String[entries.size()]));
	}

	/* Playing */

	/** Reads the cursor before it returns, so the caller may close it right after. */
	public static void playAll(Context context, Cursor cursor, int artistColumn, int titleColumn, int pathColumn, int position) {
		playAll(context, readTracks(cursor, artistColumn, titleColumn, pathColumn, -1, true, false), position);
	}

	/** Replaces the queue and plays from position; -1 shuffles. An empty list does nothing. */
	public static void playAll(Context context, ArrayList<Track> tracks, int position) {
		// PlaybackData.getPlaylist gives null when the database did not answer.
		if (tracks != null)
			Application.playerPlayQueue(tracks, position);
	}

	/* Playlists */

	public static void addToPlaylist(Activity activity, Track track) {
		ArrayList<Track> tracks = new ArrayList<Track>();
		tracks.add(track);
		addToPlaylist(activity, tracks);
	}

	/** Offers the play queue, a new playlist and the local playlists. */
	public static void addToPlaylist(final Activity activity, final ArrayList<Track> tracks) {
		final ArrayList<PlaybackData.Playlist> playlists = PlaybackData.getPlaylists(activity);
		final int count = playlists != null ? playlists.size() : 0;

		String[] items = new String[count + 2];
		items[0] = activity.getString(R.string.text_queue);
		items[1] = activity.getString(R.string.text_new_playlist);
		for (int i = 0; i < count; i++)
			items[i + 2] = playlists.get(i).name;

		new AlertDialog.Builder(activity).setTitle(R.string.menu_addplaylist)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Application.playerAddToQueue(tracks);
							showTracksAdded(activity, tracks.size());
						} else if (which == 1) {
							createPlaylist(activity, tracks.toArray(new Track[tracks.size()]));
						} else {
							long id = playlists.get(which - 2).id;
							ArrayList<Track> playlist = PlaybackData.getPlaylist(activity, id);
							if (playlist != null) {
								int oldSize = playlist.size();
								playlist.addAll(tracks);
								int size = PlaybackData.remakePlaylist(activity, id,
										playlist.toArray(new Track[playlist.size()]), playlist.size());
								showTracksAdded(activity, size - oldSize);
							}
						}
					}
				}).show();
	}

	/** Asks for a name, then creates the local playlist and fills it with the tracks. */
	public static void createPlaylist(final Activity activity, final Track[] tracks) {
		final EditText edit = new EditText(activity);
		edit.setSingleLine(true);
		edit.setText(R.string.text_new_playlist_name_template);
		edit.selectAll();

		new AlertDialog.Builder(activity).setTitle(R.string.text_new_playlist).setView(edit)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						long id = PlaybackData.createPlaylist(activity, edit.getText().toString().trim());
						if (id >= 0)
							showTracksAdded(activity, PlaybackData.remakePlaylist(activity, id, tracks, tracks.length));
					}
				}).show();
	}

	/** Asks for the new name of a local playlist. */
	public static void renamePlaylist(final Activity activity, String name, final long id) {
		final EditText edit = new EditText(activity);
		edit.setSingleLine(true);
		edit.setText(name);
		edit.selectAll();

		new AlertDialog.Builder(activity).setTitle(R.string.menu_renameplaylist).setView(edit)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newName = edit.getText().toString().trim();
						if (newName.length() > 0)
							PlaybackData.renamePlaylist(activity, id, newName);
					}
				}).show();
	}

	private static void showTracksAdded(Context context, int count) {
		Toast.makeText(context, context.getResources().getQuantityString(R.plurals.plurals_tracksadded, count, count),
				Toast.LENGTH_SHORT).show();
	}

	/* Sharing and search */

	public static void share(Activity activity, String path) {
		share(activity, Uri.fromFile(new File(path)));
	}

	/** Shares the library item by its content Uri. */
	public static void share(Activity activity, long id) {
		share(activity, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
	}

	private static void share(Activity activity, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, uri);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_share)));
	}

	public static void doSearch(Activity activity, String query) {
		activity.startActivity(new Intent(activity, Search.class).setAction(Intent.ACTION_SEARCH).putExtra("query", query));
	}

	/* Folders */

	public static boolean isAudio(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot >= 0 && Arrays.asList(AUDIO_EXTENSIONS).contains(fileName.substring(dot + 1).toLowerCase(Locale.US));
	}

	/**
	 * The audio files of the folder sorted by name, then with recursive those of its subfolders.
	 * Titles come from the tags, else the file name; a file that cannot be read is left out.
	 */
	public static ArrayList<Track> getTracksFolder(Context context, String path, boolean recursive) {
		ArrayList<Track> result = new ArrayList<Track>();
		addTracksFolder(new File(path), recursive, result);
		return result;
	}

	private static void addTracksFolder(File folder, boolean recursive, ArrayList<Track> result) {
		File[] contents = folder.listFiles();
		if (contents == null)
			return;
		Arrays.sort(contents);

		for (int i = 0; i < contents.length; i++) {
			if (contents[i].isFile() && isAudio(contents[i].getName())) {
				try {
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					mmr.setDataSource(contents[i].getPath());
					CharsetUtils.DecodedMetadata data = CharsetUtils.obtainRetrieverData(mmr);
					if (data.title == null || data.title.trim().length() == 0)
						data.title = contents[i].getName();
					mmr.release();
					result.add(new Track(data.artist, data.title, contents[i].getPath()));
				} catch (Exception e) {
					// not readable as audio
				}
			}
		}

		if (recursive)
			for (int i = 0; i < contents.length; i++)
				if (contents[i].isDirectory())
					addTracksFolder(contents[i], true, result);
	}

	/* Views */

	public static ListView obtainListView(Context context) {
		ListView listView = new ListView(context);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setFastScrollEnabled(true);
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		final float density = context.getResources().getDisplayMetrics().density;
		listView.setPadding((int) (density * 16f), 0, (int) (density * 16f), 0);
		return listView;
	}

	/** The album grid; AlbumsFragment sets its columns. */
	public static GridView obtainGridView(Context context) {
		GridView gridView = new GridView(context);
		gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setFastScrollEnabled(true);
		gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		return gridView;
	}

	public static TextView makeEmptyTextView(Context context) {
		TextView textView = new TextView(context);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		textView.setGravity(Gravity.CENTER);
		textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		textView.setText(R.string.text_dataempty);
		return textView;
	}

	/** The framework's preference category: a single TextView, used as a section header. */
	public static int getPreferenceCategoryId(Context context) {
		return android.R.layout.preference_category;
	}

	/** Transparent normally, the colour translucent when focused and stronger when pressed. */
	public static Drawable makeSelectorDrawable(int color) {
		final int rgb = color & 0x00ffffff;
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x99000000 | rgb));
		drawable.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(0x44000000 | rgb));
		drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		return drawable;
	}

	/** A long press shows the view's content description as a toast. */
	public static void setContentDescriptionViewer(View view) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(v.getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	/* Texts */

	/** text_unknown for null, empty or the library's unknown marker. */
	public static String getUnknownString(Context context, String string) {
		return string == null || string.length() == 0 || MediaStore.UNKNOWN_STRING.equals(string)
				? context.getString(R.string.text_unknown) : string;
	}

	/** A genre stored as an ID3v1 number, "17" or "(17)", gives its name; others stay as they are. */
	public static String parseGenreName(Context context, String genre) {
		genre = getUnknownString(context, genre);

		Matcher matcher = GENRE_NUMBER.matcher(genre);
		if (matcher.matches()) {
			int index = Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
			if (index < GENRES.length)
				return GENRES[index];
		}

		return genre;
	}

	/** "2 albums, 14 tracks"; only the tracks when the artist is unknown. */
	public static String makeAlbumsLabel(Context context, int albums, int tracks, boolean isUnknown) {
		Resources resources = context.getResources();
		String tracksLabel = resources.getQuantityString(R.plurals.plurals_tracks, tracks, tracks);

		return isUnknown ? tracksLabel
				: resources.getQuantityString(R.plurals.plurals_albums, albums, albums) + ", " + tracksLabel;
	}

	/** "3:07", or with hours "1:02:05". */
	public static String makeTimeString(Context context, long seconds) {
		long hours = seconds / 3600;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/* Device */

	/** Large screen layout or more. */
	public static boolean isTablet(Configuration configuration) {
		return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The action bar shows an overflow button: from KitKat on, or without a permanent menu key. */
	public static boolean isShowsOverflowMenuButton(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || !ViewConfiguration.get(context).hasPermanentMenuKey();
	}

	/** A permanent menu key keeps the menu reachable when the overflow button hides. */
	public static boolean isCanHideOverflowMenuButton(Context context) {
		return ViewConfiguration.get(context).hasPermanentMenuKey();
	}

	/* Other */

	public static int getPathHashCode(String path) {
		return path.hashCode();
	}

	/** Keeps the aspect; the longer side becomes maxSize. */
	public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		if (width >= height) {
			height = Math.max(1, height * maxSize / width);
			width = maxSize;
		} else {
			width = Math.max(1, width * maxSize / height);
			height = maxSize;
		}

		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
