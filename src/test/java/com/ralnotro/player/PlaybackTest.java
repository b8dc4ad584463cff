package com.ralnotro.player;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralnotro.player.database.PlaybackData;
import com.ralnotro.player.host.Start;
import com.ralnotro.player.util.Constants;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.widget.BottomActionBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import static com.ralnotro.player.Application.*;
import static com.ralnotro.player.host.Start.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player's rules, driven from the Tracks page. Its rows sort by title: Coffee (6 s), Late
 * Train (3 s), Live Set (30 s), Neon (7 s), Open Road (5 s), Sunrise (4 s).
 */
public class PlaybackTest extends AppTestCase implements Constants {
	/** Launches Main, opens the Tracks tab and taps the row. */
	static Main playFromTracksPage(int row) {
		return ServiceTest.playFromTracksPage(row).get();
	}

	static boolean showsText(View view, String text) {
		for (TextView textView : find(view, TextView.class))
			if (textView.isShown() && text.equals(textView.getText().toString()))
				return true;
		return false;
	}

	/** Runs the looper clock on by ms, then lets the app settle. */
	static void advance(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		Start.idle();
	}

	/** A new process: a new Application instance is created on the same storage. */
	static void restart() {
		final Context base = RuntimeEnvironment.getApplication().getBaseContext();
		new Application() {
			{
				attachBaseContext(base);
			}
		}.onCreate();
		Start.idle();
	}

	@Test
	public void tapOnTracksPagePlaysTheListFromIt() {
		Main main = playFromTracksPage(3);

		assertEquals(6, getPlayerQueueLength());
		assertEquals(3, getPlayerQueuePosition());
		assertEquals("Neon", getPlayerTrackName());
		assertEquals("Ben Ortiz", getPlayerArtistName(true));
		assertEquals("City Nights", getPlayerAlbumName(true));
		assertTrue(getPlayerAudioId() >= 0);
		assertTrue(isPlayerPlaying());
		assertEquals(7000, getPlayerDuration());
		assertTrue(showsText(find(main.getWindow().getDecorView(), BottomActionBar.class).get(0), "Neon"));

		Intent global = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (ACTION_META_CHANGED_GLOBAL.equals(intent.getAction()))
				global = intent;
		assertEquals("Neon", global.getStringExtra("track"));

		long position = getPlayerPosition();
		advance(2000);
		assertEquals(position + 2000, getPlayerPosition(), 100);
	}

	@Test
	public void previousRestartsFirstAndWrapsOnlyWithRepeat() {
		playFromTracksPage(2);

		playerSeek(5000);
		Start.idle();
		assertEquals(5000, getPlayerPosition(), 100);
		// The buttons restart a track that played more than 3 s; it plays on from its start.
		assertFalse(playerPrevious(true));
		advance(1500);
		assertEquals(2, getPlayerQueuePosition());
		assertEquals(1500, getPlayerPosition(), 100);

		// The cover swipe goes back at once.
		playerSeek(5000);
		Start.idle();
		assertTrue(playerPrevious(false));
		Start.idle();
		assertEquals("Late Train", getPlayerTrackName());
		assertTrue(playerPrevious(true));
		Start.idle();
		assertEquals(0, getPlayerQueuePosition());
		assertFalse(playerPrevious(true));

		playerCycleRepeat();
		assertEquals(REPEAT_ALL, getPlayerRepeatMode());
		assertTrue(playerPrevious(true));
		assertEquals(5, getPlayerQueuePosition());
		assertTrue(playerNext());
		Start.idle();
		assertEquals(0, getPlayerQueuePosition());
		assertTrue(isPlayerPlaying());
	}

	@Test
	public void endOfQueueFollowsTheRepeatMode() {
		playFromTracksPage(5);

		// Paused and resumed within the last second, the rest of the track still plays.
		advance(3500);
		playerPause();
		playerPlay();
		Start.idle();
		assertTrue(isPlayerPlaying());
		assertEquals(3500, getPlayerPosition(), 200);

		// Repeat off: playback stops and the last track waits at its start.
		advance(1000);
		assertFalse(isPlayerPlaying());
		assertEquals(5, getPlayerQueuePosition());
		assertEquals(0, getPlayerPosition());
		assertFalse(playerNext());

		playerCycleRepeat();
		playerCycleRepeat();
		assertEquals(REPEAT_ONE, getPlayerRepeatMode());
		playerPlay();
		advance(4500);
		assertEquals(5, getPlayerQueuePosition());
		assertTrue(isPlayerPlaying());
		assertEquals(500, getPlayerPosition(), 200);

		playerCycleRepeat();
		assertEquals(REPEAT_OFF, getPlayerRepeatMode());
		playerCycleRepeat();
		advance(4000);
		assertEquals("Coffee", getPlayerTrackName());
		assertTrue(isPlayerPlaying());
	}

	@Test
	public void shufflePlaysEachTrackOnceAndPreviousWalksTheHistoryBack() {
		playFromTracksPage(0);
		playerToggleShuffle();
		assertEquals(SHUFFLE_ON, getPlayerShuffleMode());

		ArrayList<Integer> played = new ArrayList<Integer>();
		played.add(getPlayerQueuePosition());
		for (int i = 0; i < 5; i++) {
			assertTrue(playerNext());
			played.add(getPlayerQueuePosition());
		}
		assertEquals(6, new HashSet<Integer>(played).size());
		// With repeat off, a round ends once every track played.
		assertFalse(playerNext());

		for (int i = 4; i >= 0; i--) {
			assertTrue(playerPrevious(true));
			assertEquals(played.get(i).intValue(), getPlayerQueuePosition());
		}
		assertFalse(playerPrevious(true));
	}

	@Test
	public void cueSegmentsPlayAsSeparateTracks() {
		Preferences.cuePretreatment = Preferences.CUE_PRETREATMENT_ALWAYS;
		// Rows: Coffee, Intro, Late Train, Neon, Open Road, Outro, Sunrise, Waves.
		playFromTracksPage(1);

		assertEquals(8, getPlayerQueueLength());
		assertEquals("Intro", getPlayerTrackName());
		assertEquals("Cora Vance", getPlayerArtistName(true));
		assertEquals("Live Set", getPlayerAlbumName(true));
		assertEquals(10000, getPlayerDuration());
		advance(10000);
		assertEquals("Late Train", getPlayerTrackName());

		playerPrevious(false);
		playerPlay();
		Start.idle();
		for (int i = 0; i < 6; i++)
			playerNext();
		Start.idle();
		assertEquals("Waves", getPlayerTrackName());
		assertEquals(10000, getPlayerDuration());
		assertTrue(getPlayerPosition() < 100);
		advance(9500);
		assertEquals("Waves", getPlayerTrackName());
		assertEquals(9500, getPlayerPosition(), 200);
	}

	@Test
	public void failedOpensAreSkippedUntilTheLimit() throws IOException {
		ArrayList<String> paths = new ArrayList<String>();
		for (String[] track : Start.LIBRARY)
			paths.add(Start.musicFolder() + "/" + track[0] + "/" + track[1]);
		// Coffee and Late Train cannot be opened.
		for (int i : new int[] { 1, 4 })
			ShadowMediaPlayer.addException(DataSource.toDataSource(paths.get(i)), new IOException());

		playFromTracksPage(0);
		assertEquals("Live Set", getPlayerTrackName());
		assertTrue(isPlayerPlaying());

		for (String path : paths)
			ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException());
		playerCycleRepeat();
		playerNext();
		Start.idle();
		// Five tries: Neon, Open Road, Sunrise, Coffee, Late Train.
		assertEquals("Late Train", getPlayerTrackName());
		assertFalse(isPlayerPlaying());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restartRestoresQueueTrackPositionAndModes() {
		playFromTracksPage(2);
		playerNext();
		advance(2000);
		playerCycleRepeat();
		playerToggleShuffle();
		playerPause();
		Start.idle();
		long position = getPlayerPosition();

		restart();
		assertEquals(6, getPlayerQueueLength());
		assertEquals("Live Set", getPlayerQueue().get(2).title);
		assertEquals("Neon", getPlayerTrackName());
		assertFalse(isPlayerPlaying());
		assertEquals(position, getPlayerPosition());
		assertEquals(REPEAT_ALL, getPlayerRepeatMode());
		assertEquals(SHUFFLE_ON, getPlayerShuffleMode());

		// Three taps on repeat while a write is in progress come back to the same mode.
		synchronized (PlaybackData.class) {
			for (int i = 0; i < 3; i++)
				playerCycleRepeat();
		}
		Start.idle();
		restart();
		assertEquals(REPEAT_ALL, getPlayerRepeatMode());

		playerPlay();
		advance(1000);
		assertEquals(position + 1000, getPlayerPosition(), 100);
	}
}
