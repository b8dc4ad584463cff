package com.ralnotro.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralnotro.player.app.FoldersTest;
import com.ralnotro.player.host.Start;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.widget.BottomActionBar;
import com.ralnotro.player.widget.BottomTabView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Tracks screen of each type, opened from the pages, and its own parts: title, pages and
 * indicator, filter, select mode, restarts. Its helpers serve SearchTest and SettingsTest too.
 */
public class TracksTest extends AppTestCase {
	@Test
	public void artistPagesIndicatorFilterAndAlbumStyle() {
		Main main = Start.launch().get();
		tap(main, "Ana Lee");
		ActivityController<Tracks> controller = next(main, Tracks.class);
		Tracks artist = controller.get();
		assertEquals("Ana Lee", artist.getTitle().toString());
		assertEquals(Arrays.asList("Morning Light | Ana Lee"), Start.rowsOnScreen(artist));
		assertTrue(shownList(artist) instanceof GridView);

		// The indicator under the pages lights the half of the page on view.
		ViewPager pager = (ViewPager) artist.findViewById(android.R.id.list);
		pager.setCurrentItem(1, false);
		View indicator = Start.find(artist.getWindow().getDecorView(), BottomTabView.class).get(0);
		assertTrue(lit(indicator, 0.75f) && !lit(indicator, 0.25f));
		settle();
		assertEquals(Arrays.asList("Coffee | Ana Lee", "Open Road | Ana Lee", "Sunrise | Ana Lee"), Start.rowsOnScreen(artist));

		// The search field filters the page on view; another page closes it and clears the filter.
		search(artist).setQuery("SUN", false);
		settle();
		assertEquals(Arrays.asList("Sunrise | Ana Lee"), Start.rowsOnScreen(artist));
		pager.setCurrentItem(0, false);
		assertTrue(lit(indicator, 0.25f) && !lit(indicator, 0.75f));
		assertFalse(artist.isSearching());
		pager.setCurrentItem(1, false);
		settle();
		assertEquals(3, Start.rowsOnScreen(artist).size());

		// Another album style, chosen while the screen was away, restarts it in that style.
		controller.pause().stop();
		Preferences.albumsListStyle = Preferences.ALBUMS_STYLE_LIST_CLEAR;
		controller.restart();
		assertTrue(artist.isFinishing());
		assertFalse(shownList(next(artist, Tracks.class).get()) instanceof GridView);
	}

	@Test
	public void albumSelectModePlaysTheChosenTracks() {
		Main main = Start.launch().get();
		((ViewPager) main.findViewById(android.R.id.list)).setCurrentItem(3, false);
		settle();
		tap(main, "Morning Light");
		Tracks album = next(main, Tracks.class).get();
		assertEquals("Morning Light", album.getTitle().toString());

		shadowOf(album).clickMenuItem(0);
		tap(album, "Open Road");
		tap(album, "Sunrise");
		assertTrue(FoldersTest.view(album, "2 selected").isShown());
		FoldersTest.view(album, "Play all").performClick();
		settle();
		assertEquals(2, Application.getPlayerQueueLength());
		assertEquals("Sunrise", Application.getPlayerAudioInfo().title);

		// The bottom bar opens the player; up leaves.
		bottomBar(album);
		assertEquals(Player.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
		shadowOf(album).clickMenuItem(android.R.id.home);
		assertTrue(album.isFinishing());
	}

	@Test
	public void genreTitleIsTheGenreNameAndThemeChangeRestarts() throws Exception {
		// A genre stored as its ID3v1 number, 9.
		Start.writeWav(new File(Start.musicFolder(), "Dee Park/Static.wav"), 2, "INAM", "Static", "IART", "Dee Park", "IGNR", "(9)");
		Start.installStandIns();
		Main main = Start.launch().get();
		((ViewPager) main.findViewById(android.R.id.list)).setCurrentItem(1, false);
		settle();
		tap(main, "Metal");
		ActivityController<Tracks> controller = next(main, Tracks.class);
		assertEquals("Metal", controller.get().getTitle().toString());
		assertEquals(Arrays.asList("Static | Dee Park"), Start.rowsOnScreen(controller.get()));

		controller.pause().stop();
		Preferences.theme = Preferences.THEME_GOOGLE;
		controller.restart();
		assertTrue(controller.get().isFinishing());
		assertEquals("Metal", next(controller.get(), Tracks.class).get().getTitle().toString());
	}

	@Test
	public void queueFromThePlayerCover() {
		Main main = PlaybackTest.playFromTracksPage(3);

		// The player's cover opens the queue, which filters like the other lists.
		bottomBar(main);
		Player player = next(main, Player.class).get();
		View cover = player.findViewById(R.id.player_art);
		for (int action : new int[] { 0, 1 })
			cover.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, cover.getWidth() / 2, cover.getHeight() / 2, 0));
		Tracks queue = next(player, Tracks.class).get();
		assertEquals("Now playing", queue.getTitle().toString());
		assertEquals(6, Start.rowsOnScreen(queue).size());
		search(queue).setQuery("ben", false);
		settle();
		assertEquals(Arrays.asList("2 | Late Train | Ben Ortiz", "4 | Neon | Ben Ortiz"), Start.rowsOnScreen(queue));

		// A row removed while filtered leaves the filter on the rest.
		FoldersTest.menu(queue, "Late Train", "Remove from playlist");
		assertEquals(Arrays.asList("3 | Neon | Ben Ortiz"), Start.rowsOnScreen(queue));
	}

	/** Runs the app until quiet, with frames of the looper clock for layout. */
	static void settle() {
		for (int i = 0; i < 2; i++) {
			Start.idle();
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/** Builds the activity that from started last, checking its class. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return controller;
	}

	/** The first list on screen. */
	static AbsListView shownList(Activity activity) {
		for (AbsListView list : Start.find(activity.getWindow().getDecorView(), AbsListView.class))
			if (list.isShown() && list.getGlobalVisibleRect(new Rect()))
				return list;
		return null;
	}

	/** Taps the row on screen that shows the text. */
	static void tap(Activity activity, String text) {
		View row = FoldersTest.row(activity, text);
		AbsListView list = (AbsListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		settle();
	}

	/** Taps the track info of the bottom bar. */
	static void bottomBar(Activity activity) {
		View view = Start.find(Start.find(activity.getWindow().getDecorView(), BottomActionBar.class).get(0), TextView.class).get(0);
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
	}

	/** Opens the search field from the action bar. */
	static SearchView search(Activity activity) {
		shadowOf(activity).clickMenuItem(255);
		return Start.find(activity.getWindow().getDecorView(), SearchView.class).get(0);
	}

	/** Whether the view draws anything at that fraction of its width, on its bottom line. */
	static boolean lit(View view, float x) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel((int) (x * view.getWidth()), view.getHeight() - 1) != 0;
	}
}
