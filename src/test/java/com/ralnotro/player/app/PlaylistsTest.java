/*
 * Covers the Playlists page and the Tracks screen, which shows either a saved playlist or the play
 * queue, using the FoldersTest helpers for clicks, menus and dialogs. Clicking a device playlist
 * and confirming copies it into a My playlists section, and three of the tests start by doing
 * that. The drag helper sends raw touch events to the list, so its reordering runs as it would for
 * a finger. titles turns track lists into names, for comparing against PlaybackData and the player
 * queue.
 */
package com.ralnotro.player.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ralnotro.player.AppTestCase;
import com.ralnotro.player.Application;
import com.ralnotro.player.Main;
import com.ralnotro.player.Tracks;
import com.ralnotro.player.database.PlaybackData;
import com.ralnotro.player.host.Start;
import com.ralnotro.player.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import static com.ralnotro.player.app.FoldersTest.click;
import static com.ralnotro.player.app.FoldersTest.menu;
import static com.ralnotro.player.app.FoldersTest.openTab;
import static com.ralnotro.player.app.FoldersTest.rows;
import static com.ralnotro.player.app.FoldersTest.yes;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistsTest extends AppTestCase {
	private Main launchPlaylists() {
		Main main = Start.launch().get();
		openTab(main, "PLAYLISTS");
		return main;
	}

	@Test
	public void copiesGlobalPlaylistThenOpensAndPlaysIt() {
		Main main = launchPlaylists();
		// Before any copy, only the Device playlists header and its one entry are listed.
		assertEquals("[Device playlists, Road Trip]", rows(main).toString());

		click(main, "Road Trip");
		yes();
		// Confirming adds a My playlists section above, so the local Road Trip becomes the first
		// row with that text.
		assertEquals("[My playlists, Road Trip, Device playlists, Road Trip]", rows(main).toString());

		// Clicking the local copy starts Tracks through an intent. Robolectric only records
		// started activities, so the test builds Tracks from that intent itself.
		click(main, "Road Trip");
		Intent intent = shadowOf(main).getNextStartedActivity();
		Activity tracks = Robolectric.buildActivity(Tracks.class, intent).setup().get();
		Start.idle();
		assertEquals("Road Trip", tracks.getTitle().toString());
		// Each Tracks row reads as position, title and artist.
		assertEquals("[1 | Open Road | Ana Lee, 2 | Neon | Ben Ortiz]", rows(tracks).toString());
		click(tracks, "Neon");
		// Playing from a playlist queues the whole playlist, here both tracks.
		assertEquals(2, Application.getPlayerQueueLength());
		assertEquals("Neon", Application.getPlayerAudioInfo().title);
	}

	@Test
	public void localPlaylistMenuPlaysRenamesAndDeletes() {
		Main main = launchPlaylists();
		click(main, "Road Trip");
		yes();

		// The local copy is listed first, so these menu calls act on it and not on the device
		// playlist.
		menu(main, "Road Trip", "Play all");
		assertEquals(2, Application.getPlayerQueueLength());
		assertEquals("Open Road", Application.getPlayerAudioInfo().title);

		menu(main, "Road Trip", "Rename playlist");
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		// The first EditText of the rename dialog gets the new name before it is confirmed.
		Start.find(rename.getWindow().getDecorView(), EditText.class).get(0).setText("Drive");
		yes();
		assertEquals("[My playlists, Drive, Device playlists, Road Trip]", rows(main).toString());

		menu(main, "Drive", "Delete playlist");
		yes();
		assertEquals("[Device playlists, Road Trip]", rows(main).toString());
		// Deleting also removes the playlist from PlaybackData, leaving no local playlists.
		assertEquals(0, PlaybackData.getPlaylists(main).size());
	}

	@Test
	public void playlistScreenReordersByDragAndRemovesEntries() {
		Main main = launchPlaylists();
		click(main, "Road Trip");
		yes();
		// The fresh copy is the only local playlist, so index 0 is it.
		long id = PlaybackData.getPlaylists(main).get(0).id;
		// Opens Tracks directly with the playlist's id and title, skipping the Playlists page.
		Activity screen = Robolectric.buildActivity(Tracks.class, new Intent(main, Tracks.class).putExtra("type", 3)
				.putExtra("id", id).putExtra("title", "Road Trip")).setup().get();
		Start.idle();

		// Dragging row 0 onto row 1 swaps the two, both on screen and in the stored playlist.
		drag(screen, 0, 1);
		assertEquals("[1 | Neon | Ben Ortiz, 2 | Open Road | Ana Lee]", rows(screen).toString());
		assertEquals("[Neon, Open Road]", titles(PlaybackData.getPlaylist(main, id)).toString());

		// After options-menu item 0, a row click selects Open Road instead of playing it, and the
		// Remove action then deletes the selected row.
		shadowOf(screen).clickMenuItem(0);
		click(screen, "Open Road");
		action(screen, "Remove from playlist");
		assertEquals("[1 | Neon | Ben Ortiz]", rows(screen).toString());
		assertEquals("[Neon]", titles(PlaybackData.getPlaylist(main, id)).toString());

		// Removing the last entry through the context menu leaves the stored playlist empty.
		menu(screen, "Neon", "Remove from playlist");
		assertEquals(0, PlaybackData.getPlaylist(main, id).size());
	}

	@Test
	public void queueScreenReordersAndSavesAsPlaylist() {
		Main main = Start.launch().get();
		// Fills the queue with the three Morning Light files and starts at index 0, Sunrise.
		Utils.playAll(main, Utils.getTracksFolder(main, new File(Start.musicFolder(), "Ana Lee/Morning Light").getPath(), false), 0);
		Start.idle();
		// These extras open the screen titled Now playing, and the checks below show that it lists
		// the player queue.
		Activity screen = Robolectric.buildActivity(Tracks.class, new Intent(main, Tracks.class).putExtra("type", 3)
				.putExtra("id", -3L)).setup().get();
		Start.idle();
		assertEquals("Now playing", screen.getTitle().toString());

		// Held past two rows, the rows between show where they move to.
		drag(screen, 0, 2, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE);
		assertEquals("[2 | Coffee | Ana Lee, 3 | Open Road | Ana Lee, 1 | Sunrise | Ana Lee]", rows(screen).toString());
		// Lifting the finger commits the move. Sunrise goes to the end of the queue and stays the
		// playing track.
		drag(screen, 0, 2, MotionEvent.ACTION_UP);
		assertEquals("[Coffee, Open Road, Sunrise]", titles(Application.getPlayerQueue()).toString());
		assertEquals("Sunrise", Application.getPlayerAudioInfo().title);

		// Removing Coffee on this screen removes it from the player queue itself.
		menu(screen, "Coffee", "Remove from playlist");
		assertEquals("[Open Road, Sunrise]", titles(Application.getPlayerQueue()).toString());

		// Menu item 4 opens a name dialog prefilled with My playlist. Confirming it saves the two
		// remaining tracks, in order, and shows a toast with the count.
		shadowOf(screen).clickMenuItem(4);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("My playlist", Start.find(name.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
		yes();
		assertEquals("2 tracks added", ShadowToast.getTextOfLatestToast());
		PlaybackData.Playlist saved = PlaybackData.getPlaylists(main).get(0);
		assertEquals("My playlist", saved.name);
		assertEquals("[Open Road, Sunrise]", titles(PlaybackData.getPlaylist(main, saved.id)).toString());
	}

	/** Clicks the action of the selection mode with that title. */
	public static void action(Activity activity, String title) {
		FoldersTest.view(activity, title).performClick();
		Start.idle();
	}

	static void drag(Activity activity, int from, int to) {
		drag(activity, from, to, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
	}

	/** Touch events on the list: a down on row from, the others on row to. */
	static void drag(Activity activity, int from, int to, int... actions) {
		// The ListView is looked up under android.R.id.list, so the screen must contain a view
		// with that id.
		android.widget.ListView list = Start.find(activity.findViewById(android.R.id.list), android.widget.ListView.class).get(0);
		// from and to are child indexes of rows on screen, not adapter positions.
		View start = list.getChildAt(from), end = list.getChildAt(to);
		// All events share one down time and are spaced 50 ms apart, so the list sees a press held
		// and moved over time.
		long time = android.os.SystemClock.uptimeMillis();
		// x sits 10 pixels inside the left padding, and y is the vertical middle of the target
		// row.
		float x = list.getPaddingLeft() + 10;
		for (int i = 0; i < actions.length; i++) {
			// Only ACTION_DOWN lands on the start row. Every other action goes to the end row, so
			// a MOVE followed by an UP hit the same point.
			View row = actions[i] == MotionEvent.ACTION_DOWN ? start : end;
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50 * i, actions[i], x, row.getTop() + row.getHeight() / 2, 0));
		}
		Start.idle();
	}

	public static ArrayList<String> titles(ArrayList<Application.Track> tracks) {
		ArrayList<String> titles = new ArrayList<String>();
		// Order follows the given list, so comparing the strings checks the ordering too.
		for (Application.Track track : tracks)
			titles.add(track.title);
		return titles;
	}
}
