/*
 * Keeps the runtime-supported subset of a fixed list of single-byte charsets and lists their
 * display names for selection, with an empty first entry meaning no recoding. decodeFrom8bit takes
 * a string whose characters all fall in U+0000 to U+00FF and reinterprets those values as bytes in
 * the charset held in Preferences.defaultCharset. It leaves any other string untouched.
 * obtainRetrieverData applies this to the artist, album and title read from a
 * MediaMetadataRetriever.
 */
package com.ralnotro.player.util;

import android.media.MediaMetadataRetriever;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class CharsetUtils {
	private static final String[] ALL_CHARSETS = { "ISO-8859-1", // Latin-1
			"windows-1251", // Cyrillic
			"windows-1252" // Western European
	};

	/**
	 * Filled once by the static block, in the order of ALL_CHARSETS; unsupported names are
	 * skipped.
	 */
	private static final Charset[] AVAILABLE_CHARSETS;
	
	public static class DecodedMetadata {
		public String artist;
		public String album;
		public String title;
		
		private DecodedMetadata(String artist, String album, String title) {
			this.artist = artist;
			this.album = album;
			this.title = title;
		}
	}

	static {
		ArrayList<Charset> charsets = new ArrayList<Charset>();

		for (int i = 0; i < ALL_CHARSETS.length; i++) {
			Charset charset = null;
			try {
				// forName throws for unknown or unsupported names; such entries are dropped.
				charset = Charset.forName(ALL_CHARSETS[i]);
			} catch (Exception e) {
			}
			if (null != charset)
				charsets.add(charset);
		}

		AVAILABLE_CHARSETS = charsets.toArray(new Charset[charsets.size()]);
	}

	public static String[] getCharsets() {
		// Index 0 holds the empty choice, so charset i goes to i + 1. With all three supported,
		// the array has length 4.
		String[] res = new String[AVAILABLE_CHARSETS.length + 1];

		for (int i = 0; i < AVAILABLE_CHARSETS.length; i++)
			res[i + 1] = AVAILABLE_CHARSETS[i].displayName();

		res[0] = "";

		return res;
	}

	/**
	 * Returns the argument only if it equals a supported display name; anything else, including
	 * null, yields "", which disables recoding.
	 */
	public static String validateCharset(String charset) {
		for (int i = 0; i < AVAILABLE_CHARSETS.length; i++)
			if (AVAILABLE_CHARSETS[i].displayName().equals(charset))
				return charset;

		return "";
	}

	// Re-decodes a string whose characters all fit in one byte using the default charset
	public static String decodeFrom8bit(String s) {
		String defaultCharset = Preferences.defaultCharset;

		String result = null;
		if (null != s && null != defaultCharset && !defaultCharset.isEmpty()) {
			try {
				// getBytes() uses the platform default charset (UTF-8 on Android). Equal lengths
				// mean every character encodes as one byte, so there is nothing to recode.
				if (s.getBytes().length != s.length()) {
					// In UTF-16LE each character takes two bytes, low byte first; for example é
					// (U+00E9) becomes E9 00.
					byte[] bytes = s.getBytes("UTF-16LE");

					if (bytes.length % 2 == 0) {
						boolean isNeedToRecode = true;

						// A nonzero high byte means a character above U+00FF, so the string is
						// already real Unicode.
						for (int i = 1; i < bytes.length; i += 2)
							if (bytes[i] != 0) {
								isNeedToRecode = false;
								break;
							}

						if (isNeedToRecode) {
							byte[] lowBytes = new byte[bytes.length / 2];

							for (int i = 0; i < lowBytes.length; i++)
								lowBytes[i] = bytes[i * 2];

							// An unknown charset name throws here; the exception is swallowed, and
							// the original string is returned.
							result = new String(lowBytes, defaultCharset);
						}
					}
				}
			} catch (Exception e) {
			}

			if (null != result)
				s = result;
		}

		return s;
	}

	public static DecodedMetadata obtainRetrieverData(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for absent keys, and decodeFrom8bit passes null through
		// unchanged.
		String extArtist = decodeFrom8bit(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		String extAlbum = decodeFrom8bit(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		String extTitle = decodeFrom8bit(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		
		return new DecodedMetadata(extArtist, extAlbum, extTitle);
	}
}
