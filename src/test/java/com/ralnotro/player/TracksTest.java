package com.ralnotro.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralnotro.player.host.Start;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.widget.BottomActionBar;
import com.ralnotro.player.widget.BottomTabView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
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
		View indicator = find(artist.getWindow().getDecorView(), BottomTabView.class, null);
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
		assertTrue(find(album.getWindow().getDecorView(), TextView.class, "2 selected").isShown());
		find(album.getWindow().getDecorView(), View.class, "Play all").performClick();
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
	public void playlistAndQueueFromThePlayerCover() {
		Main main = Start.launch().get();
		((ViewPager) main.findViewById(android.R.id.list)).setCurrentItem(0, false);
		settle();
		tap(main, "Road Trip");
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		tap(main, "Road Trip");
		Tracks playlist = next(main, Tracks.class).get();
		assertEquals("Road Trip", playlist.getTitle().toString());
		tap(playlist, "Neon");
		assertEquals("Neon", Application.getPlayerAudioInfo().title);

		// The player's cover opens the queue, which filters like the other lists.
		bottomBar(playlist);
		Player player = next(playlist, Player.class).get();
		View cover = player.findViewById(R.id.player_art);
		for (int action : new int[] { 0, 1 })
			cover.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, cover.getWidth() / 2, cover.getHeight() / 2, 0));
		Tracks queue = next(player, Tracks.class).get();
		assertEquals("Now playing", queue.getTitle().toString());
		assertEquals(Arrays.asList("1 | Open Road | Ana Lee", "2 | Neon | Ben Ortiz"), Start.rowsOnScreen(queue));
		search(queue).setQuery("ben", false);
		settle();
		assertEquals(Arrays.asList("2 | Neon | Ben Ortiz"), Start.rowsOnScreen(queue));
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

	/** The first view of the class under root with that text or description; any if null. */
	static <T extends View> T find(View root, Class<T> cls, String text) {
		if (cls.isInstance(root) && (text == null || text.equals(String.valueOf(root.getContentDescription()))
				|| root instanceof TextView && text.equals(((TextView) root).getText().toString())))
			return cls.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), cls, text);
			if (found != null && (found.isShown() || text == null))
				return found;
		}
		return null;
	}

	static AbsListView shownList(Activity activity) {
		return firstShown(activity.getWindow().getDecorView());
	}

	private static AbsListView firstShown(View view) {
		if (view instanceof AbsListView && view.isShown() && view.getGlobalVisibleRect(new Rect()))
			return (AbsListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AbsListView found = firstShown(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps the row on screen that shows the text. */
	static void tap(Activity activity, String text) {
		View row = find(activity.getWindow().getDecorView(), TextView.class, text);
		while (!(row.getParent() instanceof AbsListView))
			row = (View) row.getParent();
		AbsListView list = (AbsListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		settle();
	}

	/** Taps the track info of the bottom bar. */
	static void bottomBar(Activity activity) {
		View view = find(find(activity.getWindow().getDecorView(), BottomActionBar.class, null), TextView.class, null);
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
	}

	/** Opens the search field from the action bar. */
	static SearchView search(Activity activity) {
		shadowOf(activity).clickMenuItem(255);
		return find(activity.getWindow().getDecorView(), SearchView.class, null);
	}

	/** Whether the view draws anything at that fraction of its width, on its bottom line. */
	static boolean lit(View view, float x) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel((int) (x * view.getWidth()), view.getHeight() - 1) != 0;
	}
}
