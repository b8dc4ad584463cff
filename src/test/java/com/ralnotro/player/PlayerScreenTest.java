/*
 * Tests the Player screen. openPlayer starts a row of the Tracks page playing, clicks the current
 * track's title in Main's bottom bar, and builds the Player from the intent Main recorded, storing
 * it in mPlayer. shows, click, description and startedTracks all read or drive mPlayer, so
 * openPlayer must run first in each test. touch sends a DOWN, an optional single MOVE and an UP,
 * and moves the looper clock between them so that holds such as a scan take effect. send lets a
 * test build a multi-step gesture one event at a time.
 */
package com.ralnotro.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnotro.player.host.Start;
import com.ralnotro.player.widget.BottomActionBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static com.ralnotro.player.Application.*;
import static com.ralnotro.player.PlaybackTest.advance;
import static com.ralnotro.player.host.Start.find;
import static com.ralnotro.player.PlaybackTest.showsText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Player screen, opened from the bottom bar while a row of the Tracks page plays.
 */
public class PlayerScreenTest extends AppTestCase {
	private Player mPlayer;

	private void openPlayer(int row) {
		Main main = PlaybackTest.playFromTracksPage(row);
		View bar = find(main.getWindow().getDecorView(), BottomActionBar.class).get(0);
		for (TextView text : find(bar, TextView.class)) {
			View view = text;
			// Climbs from the text that shows the playing track's name to its first clickable
			// ancestor. For any other text the loop does not run, view stays equal to text, and
			// the search goes on.
			while (text.isShown() && text.getText().toString().equals(getPlayerTrackName()) && !view.isClickable())
				view = (View) view.getParent();
			if (view != text) {
				view.performClick();
				break;
			}
		}
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Player.class.getName(), intent.getComponent().getClassName());
		mPlayer = Robolectric.buildActivity(Player.class, intent).setup().get();
		Start.idle();
	}

	private boolean shows(String text) {
		return showsText(mPlayer.getWindow().getDecorView(), text);
	}

	private void click(int id) {
		mPlayer.findViewById(id).performClick();
		Start.idle();
	}

	private String description(int id) {
		return mPlayer.findViewById(id).getContentDescription().toString();
	}

	/** A touch gesture on the view from (x1, y1) to (x2, y2), held for holdMs. */
	private static void touch(View view, float x1, float y1, float x2, float y2, long holdMs) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x1, y1, 0));
		if (x2 != x1 || y2 != y1)
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x2, y2, 0));
		// advance runs the looper clock for the hold, so timed behaviour such as the scan of a
		// held button happens before the finger lifts.
		advance(holdMs);
		time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x2, y2, 0));
		Start.idle();
	}

	/** One touch event on the view; action may be a second finger's. */
	private static void send(View view, int action, float x, float y) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	private Intent startedTracks() {
		Intent intent = shadowOf(mPlayer).getNextStartedActivity();
		assertEquals(Tracks.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void showsTheTrackCoverAndTimesAndPlaysOrPauses() throws Exception {
		openPlayer(0);
		// Coffee is row 0: "1/6" is the queue position out of six, and "0:06" is its 6 s length.
		assertTrue(shows("Coffee") && shows("Morning Light") && shows("Ana Lee") && shows("1/6") && shows("0:06"));
		assertNotNull(getPlayerAlbumArt());

		advance(3000);
		assertTrue(shows("0:03"));
		// 3 s into Coffee's 6 s is halfway, which this bar reads as a progress of 500.
		assertEquals(500, ((SeekBar) mPlayer.findViewById(android.R.id.progress)).getProgress(), 20);
		Start.writeScreen(mPlayer, new File("target/player.png"));

		click(R.id.button3);
		assertFalse(isPlayerPlaying());
		assertEquals(mPlayer.getString(R.string.player_play), description(R.id.button3));
		// While paused the clock moves on, but the shown time stays at 0:03.
		advance(2000);
		assertTrue(shows("0:03"));
		click(R.id.button3);
		assertTrue(isPlayerPlaying());
	}

	@Test
	public void buttonsAndSeekBarDriveThePlayer() {
		openPlayer(0);
		// button1 cycles the repeat mode: one click shows repeat all and a second one gives repeat
		// one. button5 turns shuffle on and then off again.
		click(R.id.button1);
		assertEquals(mPlayer.getString(R.string.player_repeat_all), description(R.id.button1));
		click(R.id.button1);
		assertEquals(REPEAT_ONE, getPlayerRepeatMode());
		click(R.id.button5);
		assertEquals(mPlayer.getString(R.string.player_shuffle_on), description(R.id.button5));
		click(R.id.button5);
		assertEquals(SHUFFLE_OFF, getPlayerShuffleMode());

		// button4 goes to the next track, Late Train (2/6, 3 s). button2 comes back to Coffee
		// because Late Train has played for less than 3 s.
		click(R.id.button4);
		assertTrue(shows("Late Train") && shows("2/6") && shows("0:03"));
		click(R.id.button2);
		assertTrue(shows("Coffee") && shows("1/6"));

		SeekBar seekBar = (SeekBar) mPlayer.findViewById(android.R.id.progress);
		// The middle of the track between the paddings; a tap there seeks to half of Coffee's 6 s,
		// which is 3000 ms.
		float middle = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
		touch(seekBar, middle, seekBar.getHeight() / 2f, middle, seekBar.getHeight() / 2f, 0);
		assertEquals(3000, getPlayerPosition(), 100);
		assertTrue(shows("0:03"));
	}

	@Test
	public void holdingNextOrPreviousScansTheTrack() throws Exception {
		// Long Way (4 min) comes after Live Set on the Tracks page.
		Start.writeWav(new File(Start.musicFolder(), "Dee Park/Long Way.wav"), 240, "INAM", "Long Way", "IART", "Dee Park");
		Start.installStandIns();
		// Sorted by title, row 3 is now Long Way, which puts Live Set just before it.
		openPlayer(3);
		View next = mPlayer.findViewById(R.id.button4), previous = mPlayer.findViewById(R.id.button2);
		touch(next, 10, 10, 10, 10, 1500);
		long position = getPlayerPosition();
		// 20 times as fast as playback: over 10 s on in a hold of about a second.
		assertTrue("at " + position, position > 10000 && position < 27000);

		// Past 5 s it scans faster, backwards as far as forwards: back and on again is where it was.
		playerSeek(200000);
		// After 6 s held on each button, at the faster rate, the position comes back to within 2 s
		// of 200000 ms out of the track's 240000.
		touch(previous, 10, 10, 10, 10, 6000);
		touch(next, 10, 10, 10, 10, 6000);
		assertEquals(200000, getPlayerPosition(), 2000);

		// Held past the start of the track, the one before plays.
		touch(previous, 10, 10, 10, 10, 8000);
		assertEquals("Live Set", getPlayerTrackName());
	}

	@Test
	public void coverSwipesAndTapsAndTrackInfoOpenTheLists() {
		// Row 2 is Live Set. A left drag on the cover plays the next track, Neon; a right drag
		// returns to Live Set.
		openPlayer(2);
		View cover = mPlayer.findViewById(R.id.player_art);
		float x = cover.getWidth() / 2f, y = cover.getHeight() / 2f;
		touch(cover, x, y, x - 200, y, 100);
		assertEquals("Neon", getPlayerTrackName());
		touch(cover, x, y, x + 200, y, 100);
		assertEquals("Live Set", getPlayerTrackName());
		// A second finger does not end the swipe, which here comes back to its start.
		send(cover, MotionEvent.ACTION_DOWN, x, y);
		send(cover, MotionEvent.ACTION_MOVE, x - 200, y);
		// A second pointer's down, with index 1 in the pointer-index bits. The swipe continues and
		// ends at its starting x, so the track does not change.
		send(cover, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 200, y);
		send(cover, MotionEvent.ACTION_MOVE, x, y);
		send(cover, MotionEvent.ACTION_UP, x, y);
		// A cancelled swipe or tap neither switches the track nor opens the queue.
		send(cover, MotionEvent.ACTION_DOWN, x, y);
		send(cover, MotionEvent.ACTION_MOVE, x - 200, y);
		send(cover, MotionEvent.ACTION_CANCEL, x - 200, y);
		send(cover, MotionEvent.ACTION_DOWN, x, y);
		send(cover, MotionEvent.ACTION_CANCEL, x, y);
		Start.idle();
		assertEquals("Live Set", getPlayerTrackName());
		assertNull(shadowOf(mPlayer).getNextStartedActivity());
		// A plain tap on the cover opens the queue as a Tracks screen with id -3 and type 3.
		touch(cover, x, y, x, y, 100);
		Intent queue = startedTracks();
		assertEquals(-3, queue.getLongExtra("id", 0));
		assertEquals(3, queue.getIntExtra("type", -1));

		// Reads the playing track's album and artist ids from the media store, so the extras of
		// the intents that follow can be compared with them.
		Cursor cursor = mPlayer.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "album_id", "artist_id" }, "_id=?", new String[] { Long.toString(getPlayerAudioId()) }, null);
		cursor.moveToFirst();
		View info = mPlayer.findViewById(R.id.player_track);
		// A tap near the top of the track info opens the album (type 1); one near the bottom opens
		// the artist (type 0).
		touch(info, 20, 5, 20, 5, 0);
		Intent album = startedTracks();
		assertEquals(1, album.getIntExtra("type", -1));
		assertEquals(cursor.getLong(0), album.getLongExtra("id", 0));
		touch(info, 20, info.getHeight() - 5, 20, info.getHeight() - 5, 0);
		Intent artist = startedTracks();
		assertEquals(0, artist.getIntExtra("type", -1));
		assertEquals(cursor.getLong(1), artist.getLongExtra("id", 0));
		cursor.close();
	}

	@Test
	public void menuSharesTheFileAndAddsTheTrackToTheQueue() {
		openPlayer(0);
		shadowOf(mPlayer).clickMenuItem(5);
		// Menu item 5 starts an intent that wraps an ACTION_SEND intent under EXTRA_INTENT, with a
		// file Uri built from the track's path.
		Intent send = shadowOf(mPlayer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(getPlayerAudioInfo().path)), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Menu item 6 shows a dialog; its first item appends the playing track, so the queue grows
		// to 7 with Coffee at index 6, while the position reads 1/7.
		shadowOf(mPlayer).clickMenuItem(6);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		Start.idle();
		assertEquals(7, getPlayerQueueLength());
		assertEquals("Coffee", getPlayerQueue().get(6).title);
		assertTrue(shows("1/7"));
	}
}
