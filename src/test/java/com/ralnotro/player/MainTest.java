/*
 * Robolectric tests that launch Main through Start.launch on the sample library, then check the
 * tab strip, the pages of the pager, the bottom bar, the page filter of the search field and the
 * options menu. Preferences fields set before a launch choose which tabs show and which page opens
 * first. The static helpers below find the pager and a page's list, and send touches. settle and
 * swipe draw the window and move the looper clock until pager scrolls finish. click and open tap a
 * row and build the Tracks activity from the intent that Main recorded.
 */
package com.ralnotro.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralnotro.player.app.EmptyViewFragment;
import com.ralnotro.player.host.Start;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.util.Utils;
import com.ralnotro.player.widget.BottomActionBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (tabs and bottom bar), browsing the library pages, the filter and the menu of Main.
 */
public class MainTest extends AppTestCase {
	/**
	 * Expected rows of the Artists page in on-screen order, each given as "name | summary" text
	 * the way Start.rowsOnScreen reports it.
	 */
	private static final String[] ARTISTS = { "Ana Lee | 1 album, 3 tracks", "Ben Ortiz | 1 album, 2 tracks",
			"Cora Vance | 1 album, 1 track" };

	@Test
	public void startShowsArtistsTabsAndBottomBar() {
		// With the default settings all six tabs show and the pager opens at index 2, the Artists
		// page.
		Main main = Start.launch().get();

		assertEquals(Arrays.asList("PLAYLISTS", "GENRES", "ARTISTS", "ALBUMS", "TRACKS", "FOLDERS"), Start.tabTitles(main));
		assertEquals(2, pager(main).getCurrentItem());
		assertTrue(tab(main, "ARTISTS").isSelected());
		assertEquals(Arrays.asList(ARTISTS), Start.rowsOnScreen(main));

		BottomActionBar bar = Start.find(main.getWindow().getDecorView(), BottomActionBar.class).get(0);
		assertTrue(bar.isShown());
		// The bottom bar's own pager has two pages, the track info and the buttons, as
		// tabsAndSwipesTurnPages walks through.
		assertEquals(2, ((ViewPager) bar.findViewById(android.R.id.toggle)).getAdapter().getCount());

		// The bar opens the player.
		((View) Start.find(bar, TextView.class).get(0).getParent().getParent()).performClick();
		// Robolectric records started intents rather than running them, so the next started
		// activity names the screen the click asked for.
		assertEquals(Player.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tabsFollowSettings() {
		// Genres and Albums only: the default page (Artists) is off, so the first tab opens.
		Preferences.displayTabs = 1 << 1 | 1 << 3;
		Main main = Start.launch().get();
		assertEquals(Arrays.asList("GENRES", "ALBUMS"), Start.tabTitles(main));
		assertEquals(0, pager(main).getCurrentItem());
		assertEquals(Arrays.asList("Jazz", "Rock"), Start.rowsOnScreen(main));

		// Albums as the default page.
		Preferences.defaultPage = 3;
		// defaultPage counts in the full page order (3 = Albums), but the pager index counts only
		// the shown tabs, so Albums lands at index 1.
		assertEquals(1, pager(Start.launch().get()).getCurrentItem());

		// One tab: no strip, the action bar with the page's title instead; none: the tracks.
		for (int tabs : new int[] { 1 << 2, 0 }) {
			Preferences.displayTabs = tabs;
			main = Start.launch().get();
			assertTrue(Start.tabTitles(main).isEmpty());
			assertTrue(main.getActionBar().isShowing());
			assertEquals(tabs == 0 ? "Tracks" : "Artists", main.getTitle().toString());
			assertEquals(tabs == 0 ? 6 : 3, Start.rowsOnScreen(main).size());
		}

		// A tab set changed in the settings while Main was stopped restarts it.
		Preferences.displayTabs = 0x3F;
		// The controller is kept so the lifecycle can be stepped by hand: pause and stop, then
		// change the setting, then restart.
		org.robolectric.android.controller.ActivityController<Main> controller = Start.launch();
		controller.pause().stop();
		Preferences.displayTabs = 1 << 3;
		controller.restart().start();
		assertTrue(controller.get().isFinishing());
		assertEquals(Main.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Each tab click or swipe is followed by settle, because the pager only reaches its new item
	 * after the scroll animation runs.
	 */
	@Test
	public void tabsAndSwipesTurnPages() {
		Main main = Start.launch().get();

		tab(main, "ALBUMS").performClick();
		settle(main);
		assertEquals(3, pager(main).getCurrentItem());
		assertTrue(tab(main, "ALBUMS").isSelected());
		assertFalse(tab(main, "ARTISTS").isSelected());
		assertEquals(Arrays.asList("City Nights | Ben Ortiz", "Live Set | Cora Vance", "Morning Light | Ana Lee"), Start.rowsOnScreen(main));

		// A swipe to the right goes back a page; the strip follows.
		swipe(main, pager(main), 0.2f, 0.8f);
		assertTrue(tab(main, "ARTISTS").isSelected());
		assertEquals(Arrays.asList(ARTISTS), Start.rowsOnScreen(main));

		// The bottom bar pages from the track info to the buttons.
		ViewPager bar = (ViewPager) main.findViewById(android.R.id.toggle);
		View previous = null;
		for (ImageButton button : Start.find(bar, ImageButton.class))
			if (main.getString(R.string.player_previous).contentEquals(button.getContentDescription()))
				previous = button;

		// The previous button sits on the bar's second page, so it has no visible area until a
		// left swipe brings that page in.
		assertFalse(visible(previous));
		swipe(main, bar, 0.8f, 0.2f);
		assertTrue(visible(previous));
		// texts keeps only the visible text views, so this checks that the shown bar has a known
		// track rather than the unknown-text label.
		assertFalse(texts(bar).contains(main.getString(R.string.text_unknown)));
	}

	@Test
	public void browseOpensAlbumAndGenre() {
		Main main = Start.launch().get();

		// Albums page row 2 is Morning Light by Ana Lee; Genres page row 1 is Rock. The pages'
		// fragments are read by full page index even when the page is not the current one.
		Tracks album = open(main, list(main, 3), 2, 1);
		assertEquals(Arrays.asList("Sunrise | Ana Lee", "Coffee | Ana Lee", "Open Road | Ana Lee"), Start.rowsOnScreen(album));

		Tracks genre = open(main, list(main, 1), 1, 2);
		assertEquals(Arrays.asList("Late Train | Ben Ortiz", "Live Set | Cora Vance", "Neon | Ben Ortiz"), Start.rowsOnScreen(genre));
	}

	@Test
	public void searchFieldFiltersPageAndSubmitOpensSearch() {
		Main main = Start.launch().get();
		SearchView field = startSearch(main);

		// The filter ignores case: "ANA" keeps only Ana Lee's row. Start.idle runs the pending
		// work before the rows are read.
		field.setQuery("ANA", false);
		Start.idle();
		assertEquals(Arrays.asList(ARTISTS[0]), Start.rowsOnScreen(main));

		// Another page closes the search and clears the filter.
		pager(main).setCurrentItem(4, true);
		settle(main);
		assertFalse(main.isSearching());
		assertEquals(6, Start.rowsOnScreen(main).size());
		// Going back to Artists without animation needs only an idle. The filter stays cleared, so
		// all three artists return.
		pager(main).setCurrentItem(2, false);
		Start.idle();
		assertEquals(Arrays.asList(ARTISTS), Start.rowsOnScreen(main));

		// A tap on a filtered track plays the shown list from that track.
		pager(main).setCurrentItem(4, false);
		// A page switch ended the search mode, so the search button has to be tapped again for a
		// new field.
		startSearch(main).setQuery("train", false);
		Start.idle();
		assertEquals(Arrays.asList("Late Train | Ben Ortiz"), Start.rowsOnScreen(main));
		// A reload of the library filters its new rows.
		Utils.removeTracks(main, new File(Start.musicFolder(), "Ana Lee/Morning Light/02 Coffee.wav").getPath());
		Start.idle();
		assertEquals(Arrays.asList("Late Train | Ben Ortiz"), Start.rowsOnScreen(main));
		// One filtered row is left, so the queue holds just that track: a tap plays the shown
		// list, not the whole page.
		click(list(main, 4), 0);
		assertEquals("Late Train", Application.getPlayerAudioInfo().title);
		assertEquals(1, Application.getPlayerQueueLength());

		// With submit true, the query leaves the page filter, starts the Search activity through
		// ACTION_SEARCH with a "query" extra, and ends search mode.
		field.setQuery("neon", true);
		Start.idle();
		assertFalse(main.isSearching());
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("neon", search.getStringExtra("query"));
		assertEquals(Arrays.asList("Neon | Ben Ortiz"), Start.rowsOnScreen(Robolectric.buildActivity(Search.class, search).setup().get()));
	}

	@Test
	public void menuShufflesAllOpensEqualizerAndSettings() {
		Main main = Start.launch().get();
		Menu menu = shadowOf(main).getOptionsMenu();
		// Menu ids in these tests: 1 shuffles all, 2 opens the equalizer, 3 opens the settings,
		// 255 is the search field. Id 2 is absent while no activity answers the panel intent.
		assertNull(menu.findItem(2));

		main.onOptionsItemSelected(menu.findItem(1));
		Start.idle();
		assertEquals(6, Application.getPlayerQueueLength());
		// Shuffle all queues all 6 tracks, with shuffle mode 1 and playback started.
		assertEquals(1, Application.getPlayerShuffleMode());
		assertTrue(Application.isPlayerPlaying());

		// The equalizer appears once the system has an effect panel.
		Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.fx";
		info.activityInfo.name = "com.example.fx.Panel";
		// Registers an activity for the effect-panel intent, so the package manager resolves it
		// and the rebuilt menu gains the equalizer item.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(panel, info);
		main.invalidateOptionsMenu();
		Start.idle();
		menu = shadowOf(main).getOptionsMenu();
		assertEquals(main.getString(R.string.menu_eqalizer), menu.findItem(2).getTitle());

		main.onOptionsItemSelected(menu.findItem(2));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(panel.getAction(), started.getAction());
		// The panel intent carries the player's audio session; -1 is only the fallback that
		// getIntExtra returns when the extra is missing.
		assertEquals(Application.getPlayerAudioSessionId(), started.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));

		main.onOptionsItemSelected(menu.findItem(3));
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/* Helpers */

	public static ViewPager pager(Main main) {
		return (ViewPager) main.findViewById(android.R.id.list);
	}

	public static AbsListView list(Main main, int page) {
		// mFragments is indexed by pager position; the cast assumes that page's fragment is an
		// EmptyViewFragment holding a list.
		return ((EmptyViewFragment) main.mFragments.get(page)).getListView();
	}

	/**
	 * Drags a finger across the view, from and to given as fractions of its width.
	 */
	static void swipe(Activity activity, View view, float from, float to) {
		// Sends 11 events 10 ms apart: DOWN at i = 0, MOVE for i = 1 to 9, and UP at i = 10, at x
		// = width * (from + (to - from) * i / 10) on the middle line. For example, on a 360 px
		// view from 0.2 to 0.8, i = 5 gives x = 180.
		long time = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		for (int i = 0; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, view.getWidth() * (from + (to - from) * i / 10), y, 0));

		settle(activity);
	}

	/**
	 * Draws the window (which runs the pagers' scroll) until the looper's clock passed the
	 * animations.
	 */
	public static void settle(Activity activity) {
		// Three rounds, each drawing the decor onto a bitmap of its own size and then moving the
		// looper 400 ms, give 1200 ms of clock for scrolls to finish.
		for (int i = 0; i < 3; i++) {
			View decor = activity.getWindow().getDecorView();
			decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
					android.graphics.Bitmap.Config.ARGB_8888)));
			ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
			Start.idle();
		}
	}

	static void click(AbsListView list, int position) {
		// getChildAt counts the visible children, so position matches the list row only while the
		// list is scrolled to its top.
		list.performItemClick(list.getChildAt(position), position, 0);
		Start.idle();
	}

	/**
	 * Taps the row and opens the Tracks screen it starts, checking its type extra.
	 */
	static Tracks open(Main main, AbsListView list, int position, int type) {
		click(list, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Tracks.class.getName(), intent.getComponent().getClassName());
		assertEquals(type, intent.getIntExtra("type", -1));
		Tracks tracks = Robolectric.buildActivity(Tracks.class, intent).setup().get();
		Start.idle();
		return tracks;
	}

	/**
	 * Taps the search button of the bottom bar; returns the search field.
	 */
	static SearchView startSearch(Main main) {
		// Clicks each image button whose description is the search label; the assertion then
		// requires that Main entered search mode.
		for (ImageButton button : Start.find(main.getWindow().getDecorView(), ImageButton.class))
			if (main.getString(R.string.menu_search).contentEquals(button.getContentDescription()))
				button.performClick();

		assertTrue(main.isSearching());
		// Menu item 255 is the search item; its action view is the SearchView that the caller
		// types into.
		return (SearchView) shadowOf(main).getOptionsMenu().findItem(255).getActionView();
	}

	static Button tab(Main main, String title) {
		// Returns the first Button whose text equals the title exactly (the tabs are upper case),
		// or null when none matches.
		for (Button button : Start.find(main.getWindow().getDecorView(), Button.class))
			if (title.contentEquals(button.getText()))
				return button;

		return null;
	}

	static boolean visible(View view) {
		// isShown checks the view and its ancestors, and getGlobalVisibleRect is false when the
		// view is clipped away entirely, as on a pager page that is off-screen.
		return view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
	}

	static ArrayList<String> texts(View root) {
		ArrayList<String> texts = new ArrayList<String>();
		for (TextView text : Start.find(root, TextView.class))
			if (visible(text))
				texts.add(text.getText().toString());

		return texts;
	}
}
