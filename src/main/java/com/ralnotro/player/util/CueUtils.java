/*
 * Parses CUE sheets into a disc performer and title plus per-track start offsets, and caches each
 * result by path hash. A slice of an audio file is named by appending "|S:start|E:end" in
 * milliseconds to its path. makeTrackFromData builds such paths, and extractMeta and hasMeta read
 * them back. getDataForTrack looks for a .cue file next to an audio file. preloadSlicedLibrary
 * scans MediaStore music once to count, per artist, the extra tracks that sliced files add;
 * invalidateSlicedLibrary allows a rescan.
 */
package com.ralnotro.player.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.ralnotro.player.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

public class CueUtils {
	/**
	 * Built by extractMeta; startTime and endTime stay 0 when their fields are absent.
	 */
	public static class PathMeta {
		public String path;
		
		public int startTime;
		public int endTime;

		public boolean hasMeta;
	}
	
	/**
	 * Holds the values found before the first TRACK line, and the tracks in file order.
	 */
	public static class Data {
		public String performer;
		public String title;
		
		public static class Item {
			public String performer;
			public String title;
			/**
			 * The track's start offset in milliseconds, taken from its earliest INDEX line.
			 */
			public int index;
		}
		
		public final ArrayList<Data.Item> tracks = new ArrayList<Data.Item>();
	}
	
	/**
	 * Keyed by path hash and guarded by synchronizing on itself; nothing here removes entries.
	 */
	private static final SparseArray<Data> sData = new SparseArray<Data>();

	public static Data getData(String path) {
		synchronized (sData) {
			int pathHashCode = Utils.getPathHashCode(path);
			
			Data data = sData.get(pathHashCode);
	
			// On a cache miss the file is parsed; any failure is rethrown as a RuntimeException
			// and nothing is cached.
			if (null == data) {
				try {
					data = new Data();
					
					BufferedReader reader = new BufferedReader(new FileReader(path));
					
					String line;
					
					// Stays at -1 until the first TRACK line, which is how header values are told
					// apart from track values.
					int track = -1;
					int trackStartTime = -1;
					String trackPerformer = null;
					String trackTitle = null;
					
					while (true) {
						line = reader.readLine();
						
						if (line != null)
							line = line.trim();
	
						// A TRACK line or the end of the file closes the block before it, so the
						// final pass flushes the last track.
						if (null == line || line.startsWith("TRACK")) {
							// Only blocks that had an INDEX line become tracks.
							if (trackStartTime >= 0) {
								Data.Item trackData = new Data.Item();
			
								trackData.index = trackStartTime;
								trackData.performer = trackPerformer;
								trackData.title = trackTitle;
	
								data.tracks.add(trackData);
							} else {
								// values before the first TRACK describe the whole disc
								if (-1 == track) {
									data.performer = trackPerformer;
									data.title = trackTitle;
								}
							}
	
							trackStartTime = -1;
							track++;
						}
						
						if (null == line)
							break;
						
						// PERFORMER and TITLE values carry over to later tracks until overwritten.
						// For example, PERFORMER "Foo" gives Foo, because 11 characters of prefix
						// and the closing quote are cut.
						if (line.startsWith("PERFORMER") && line.length() > 11)
							trackPerformer = line.substring(11, line.length() - 1);
						
						// TITLE "Bar" gives Bar, because the 7-character prefix and the closing
						// quote are cut.
						if (line.startsWith("TITLE") && line.length() > 7)
							trackTitle = line.substring(7, line.length() - 1);
						
						if (line.startsWith("INDEX") && line.length() > 9) {
							// Skips the 9 characters of "INDEX 01 ". For example, "INDEX 01
							// 03:25:40" gives 25 * 1000 + 3 * 60000 = 205000 ms.
							String indString = line.substring(9);
							
							if (indString.indexOf(":")>=0) {
								int ind = 0;
								
								String[] groups = indString.split(":");
								
								// mm:ss:ff to milliseconds, frames are ignored
								for (int i = groups.length - 2; i >= 0; i--)
									ind += (int) ((Integer.parseInt(groups[i]) * 1000) * (Math.pow(60, (groups.length - i - 2))));
								
								// When a track has several INDEX lines, such as 00 and 01, the
								// smallest offset wins.
								if ((trackStartTime == -1) || (ind < trackStartTime))
									trackStartTime = ind;
							}
						}
					}
					
					reader.close();
					
					sData.put(pathHashCode, data);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			
			return data;
		}
	}
	
	/**
	 * Canonicalizes the path and swaps its extension, so /m/a.flac looks for /m/a.cue. A path with
	 * no dot, a missing file or a parse error returns null.
	 */
	public static Data getDataForTrack(String track) {
		try {
			File trackFile = new File(track);
	
			String cue_path = trackFile.getCanonicalPath();
			cue_path = cue_path.substring(0, cue_path.lastIndexOf(".")) + ".cue";
	
			if (new File(cue_path).exists())
				return CueUtils.getData(cue_path);
	
		} catch (Exception e) {}
		
		return null;
	}

	/**
	 * For example, "/m/a.flac|S:205000|E:400000" yields path /m/a.flac, startTime 205000 and
	 * endTime 400000. Each field's first character is its key, and the value starts after the
	 * colon. Unknown keys are ignored. A null path returns a PathMeta with a null path.
	 */
	public static PathMeta extractMeta(String path) {
		PathMeta res = new PathMeta();

		if (null != path) {
			if (path.indexOf("|")<0) {
				res.path = path;
				res.hasMeta = false;
			} else {
				res.hasMeta = true;

				String[] fields = path.split("\\|");
				
				res.path = fields[0];
				
				String value;
				for (int i=1; i<fields.length; i++) {
					value = fields[i].substring(2);
					
					switch (fields[i].charAt(0)) {
						case 'S':
							res.startTime = Integer.parseInt(value);
							break;
						case 'E':
							res.endTime = Integer.parseInt(value);
							break;
					}
				}
			}
		}
		
		return res;
	}

	public static boolean hasMeta(String path) {
		return (null != path && path.indexOf("|")>=0);
	}

	private static String addMeta(String path, char what, Object value) {
		return path + "|" + what + ":" + value;
	}
	
	public static Application.Track makeTrackFromData(Data data, int index, String defaultArtist, String defaultTitle, String path) {
		// Artist and title fall back from the track to the disc, then to the given defaults.
		String trackArtist = data.tracks.get(index).performer;

		if (null == trackArtist)
			trackArtist = data.performer;

		if (null == trackArtist)
			trackArtist = defaultArtist;

		String trackTitle = data.tracks.get(index).title;

		if (null == trackTitle)
			trackTitle = data.title;

		if (null == trackTitle)
			trackTitle = defaultTitle;
		
		// A track ends where the next one starts; the last track gets Integer.MAX_VALUE, which
		// MediaPlayer clamps to the file's duration. For example, starts of 0 and 205000 give
		// track 0 the suffix "|S:0|E:205000".
		int endTime = index + 1 >= data.tracks.size() ? Integer.MAX_VALUE : data.tracks.get(index + 1).index;
		int startTime = data.tracks.get(index).index;
		
		String trackPath = path;

		trackPath = addMeta(trackPath, 'S', startTime);
		trackPath = addMeta(trackPath, 'E', endTime);
		
		return new Application.Track(trackArtist, trackTitle, trackPath);
	}
	
	/**
	 * Maps an artist id to the number of entries gained by slicing: a sheet with n tracks adds n -
	 * 1.
	 */
	public static final HashMap<Long, Integer> ADDITIONAL_TRACKS_COUNT = new HashMap<Long, Integer>();
	
	public static boolean mLibraryPreloaded = false;
	
	public static void preloadSlicedLibrary(Context context) {
		// Only the first call after startup, or after invalidateSlicedLibrary, scans; later calls
		// return at once.
		if (!mLibraryPreloaded) {
			mLibraryPreloaded = true;
			
			ADDITIONAL_TRACKS_COUNT.clear();
			
			// Runs on the caller's thread, and every music file with a non-empty title is checked
			// for a sibling cue sheet, which gets parsed and cached.
			Cursor c = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST_ID }, MediaStore.Audio.Media.IS_MUSIC + "=1 AND "
							+ MediaStore.Audio.Media.TITLE + " != \"\"", null, null);
			
			if (null != c) {
				if (c.moveToFirst()) {
					do {
						String path = c.getString(0);
						Data data = getDataForTrack(path);
						
						if (null != data) {
							long artistId = c.getLong(1);
							int additionalCount = 0;
							
							if (ADDITIONAL_TRACKS_COUNT.containsKey(artistId))
								additionalCount = ADDITIONAL_TRACKS_COUNT.get(artistId);
							
							// For example, one artist with sliced files of 10 and 5 tracks
							// accumulates 9 + 4 = 13.
							ADDITIONAL_TRACKS_COUNT.put(artistId, (data.tracks.size() - 1) + additionalCount);
						}
					} while (c.moveToNext());
				}
				
				c.close();
			}
		}
	}
	
	public static void invalidateSlicedLibrary() {
		// The parsed sheets stay in sData; only the counts are rebuilt on the next preload.
		ADDITIONAL_TRACKS_COUNT.clear();
		mLibraryPreloaded = false;
	}
}
