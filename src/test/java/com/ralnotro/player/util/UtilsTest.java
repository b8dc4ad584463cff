/*
 * Checks the Utils helpers both through the running app and by direct calls. Three tests launch
 * Main, act through the tab, menu, selection and dialog helpers of FoldersTest and PlaylistsTest,
 * and then read the outcome back from the player queue, the playlists in PlaybackData, toasts,
 * files on disk and the media library. The last test calls the parsing and formatting helpers with
 * a plain application context.
 */
package com.ralnotro.player.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ralnotro.player.AppTestCase;
import com.ralnotro.player.Application;
import com.ralnotro.player.Main;
import com.ralnotro.player.app.FoldersTest;
import com.ralnotro.player.database.PlaybackData;
import com.ralnotro.player.host.Start;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import static com.ralnotro.player.app.FoldersTest.click;
import static com.ralnotro.player.app.FoldersTest.menu;
import static com.ralnotro.player.app.FoldersTest.openTab;
import static com.ralnotro.player.app.FoldersTest.pick;
import static com.ralnotro.player.app.FoldersTest.yes;
import static com.ralnotro.player.app.PlaylistsTest.action;
import static com.ralnotro.player.app.PlaylistsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UtilsTest extends AppTestCase {
	@Test
	public void playsAllOfAnAlbumOrArtist() {
		Main main = Start.launch().get();
		openTab(main, "ALBUMS");
		menu(main, "City Nights", "Play all");
		// The album's tracks are queued in track-number order, Neon (1) before Late Train (2), and
		// playback starts at the first.
		assertEquals("[Neon, Late Train]", titles(Application.getPlayerQueue()).toString());
		assertEquals("Neon", Application.getPlayerAudioInfo().title);

		// Playing an empty list must leave the queue exactly as it was.
		Utils.playAll(main, new ArrayList<Application.Track>(), 0);
		assertEquals("[Neon, Late Train]", titles(Application.getPlayerQueue()).toString());

		// With cue sheets split on album pages only, the artist keeps the whole file.
		Preferences.cuePretreatment = Preferences.CUE_PRETREATMENT_ALBUMS;
		// Under this setting an album page splits the cue sheet of Live Set.wav into its three
		// indexed tracks.
		menu(main, "Live Set", "Play all");
		assertEquals("[Intro, Waves, Outro]", titles(Application.getPlayerQueue()).toString());
		openTab(main, "ARTISTS");
		// The artist page queues the same file as a single entry titled from its tags.
		menu(main, "Cora Vance", "Play all");
		assertEquals("[Live Set]", titles(Application.getPlayerQueue()).toString());
	}

	@Test
	public void addsToNewAndExistingPlaylistAndQueue() {
		Main main = Start.launch().get();
		openTab(main, "TRACKS");
		menu(main, "Neon", "Add to playlist");
		pick("New playlist");
		yes();
		assertEquals("1 track added", ShadowToast.getTextOfLatestToast());

		// Menu item 0 is expected to start multiple selection, as the "2 selected" check below
		// shows.
		shadowOf(main).clickMenuItem(0);
		click(main, "Sunrise");
		click(main, "Coffee");
		FoldersTest.view(main, "2 selected");
		action(main, "Add to playlist");
		pick("My playlist");
		assertEquals("2 tracks added", ShadowToast.getTextOfLatestToast());
		PlaybackData.Playlist playlist = PlaybackData.getPlaylists(main).get(0);
		assertEquals("My playlist", playlist.name);
		// The selected tracks are appended after Neon in list order, Coffee before Sunrise, not in
		// the order they were clicked.
		assertEquals("[Neon, Coffee, Sunrise]", titles(PlaybackData.getPlaylist(main, playlist.id)).toString());

		shadowOf(main).clickMenuItem(0);
		click(main, "Late Train");
		action(main, "Play all");
		assertEquals("[Late Train]", titles(Application.getPlayerQueue()).toString());

		openTab(main, "ARTISTS");
		menu(main, "Ana Lee", "Add to playlist");
		pick("Play queue");
		// All three Ana Lee tracks are appended after Late Train, again in list order.
		assertEquals("3 tracks added", ShadowToast.getTextOfLatestToast());
		assertEquals("[Late Train, Coffee, Open Road, Sunrise]", titles(Application.getPlayerQueue()).toString());
	}

	@Test
	public void removesAnAlbumFromTheDevice() {
		Main main = Start.launch().get();
		shadowOf(main).clickMenuItem(1);
		Start.idle();
		openTab(main, "ALBUMS");
		menu(main, "Morning Light", "Delete from device");
		yes();

		assertFalse(new File(Start.musicFolder(), "Ana Lee/Morning Light/01 Sunrise.wav").exists());
		assertFalse(new File(Start.musicFolder(), "Ana Lee/Morning Light/03 Open Road.wav").exists());
		// Zero rows for the artist shows the media library rows were removed, not only the files.
		Cursor cursor = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				"artist=?", new String[] { "Ana Lee" }, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
		assertEquals(3, Application.getPlayerQueueLength());
		assertFalse(titles(Application.getPlayerQueue()).contains("Coffee"));
	}

	@Test
	public void rules() {
		Context context = RuntimeEnvironment.getApplication();
		// Numeric genres, bare or in parentheses, map to names; text that is not all digits and an
		// unlisted number like 999 come back unchanged.
		assertEquals("Rock", Utils.parseGenreName(context, "17"));
		assertEquals("Jazz", Utils.parseGenreName(context, "(8)"));
		assertEquals("17 Hippos", Utils.parseGenreName(context, "17 Hippos"));
		assertEquals("999", Utils.parseGenreName(context, "999"));
		String unknown = context.getString(com.ralnotro.player.R.string.text_unknown);
		// A null genre, an empty string and MediaStore.UNKNOWN_STRING all give the localized
		// unknown text.
		assertEquals(unknown, Utils.parseGenreName(context, null));
		assertEquals(unknown, Utils.getUnknownString(context, ""));
		assertEquals(unknown, Utils.getUnknownString(context, MediaStore.UNKNOWN_STRING));

		// Seconds become m:ss, and an hour part is added when needed, e.g. 3725 = 1 h 2 min 5 s
		// gives 1:02:05.
		assertEquals("0:05", Utils.makeTimeString(context, 5));
		assertEquals("3:07", Utils.makeTimeString(context, 187));
		assertEquals("1:02:05", Utils.makeTimeString(context, 3725));

		assertEquals("2 albums, 14 tracks", Utils.makeAlbumsLabel(context, 2, 14, false));
		assertEquals("1 album, 1 track", Utils.makeAlbumsLabel(context, 1, 1, false));
		// Passing true drops the album count and keeps only the track count.
		assertEquals("14 tracks", Utils.makeAlbumsLabel(context, 2, 14, true));

		// The extension after the last dot is matched case-insensitively; a bare "wav" with no dot
		// is not audio.
		assertTrue(Utils.isAudio("Song.MP3"));
		assertTrue(Utils.isAudio("a.b.flac"));
		assertFalse(Utils.isAudio("Road Trip.m3u"));
		assertFalse(Utils.isAudio("cover.jpg"));
		assertFalse(Utils.isAudio("wav"));
	}
}
