/*
 * Drives the Folders page of Main under Robolectric, clicking rows and context-menu items as a
 * user would, then checking the rows on screen, the player queue, the files on disk and the
 * intents Main starts. Each test begins with launchFolders, so every test sees the same root
 * folder. The static helpers at the end find a view by its visible text, climb to its list row and
 * act on it. PlaylistsTest uses them as well. Every helper that acts on a view ends by calling
 * Start.idle().
 */
package com.ralnotro.player.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.TextView;

import com.ralnotro.player.AppTestCase;
import com.ralnotro.player.Application;
import com.ralnotro.player.Main;
import com.ralnotro.player.host.Start;
import com.ralnotro.player.util.Preferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FoldersTest extends AppTestCase {
	/** The Folders page with the music folder as root, as Settings stores it. */
	private Main launchFolders() {
		// Sets both the committed preference and the Preferences.rootDir field before Main is
		// launched, so the two agree.
		Preferences.edit().putString("rootDir", Start.musicFolder().getPath()).commit();
		Preferences.rootDir = Start.musicFolder().getPath();
		Main main = Start.launch().get();
		openTab(main, "FOLDERS");
		return main;
	}

	@Test
	public void browsesPlaysFolderAndGoesBack() {
		Main main = launchFolders();
		// The first row is the header naming the current root, and the artist folders follow it.
		assertEquals("[Root / Music, Ana Lee, Ben Ortiz, Cora Vance]", rows(main).toString());

		click(main, "Ana Lee");
		click(main, "Morning Light");
		// Inside an album folder, the first row names the folder and its .wav files follow.
		assertEquals("[Morning Light, 01 Sunrise.wav, 02 Coffee.wav, 03 Open Road.wav]", rows(main).toString());

		// Clicking the second file queues all three files of the folder, with the clicked one at
		// position 1, counting from 0.
		click(main, "02 Coffee.wav");
		assertEquals(3, Application.getPlayerQueueLength());
		assertEquals(1, Application.getPlayerQueuePosition());
		assertEquals("Coffee", Application.getPlayerAudioInfo().title);
		assertTrue(Application.isPlayerPlaying());

		// A file that went from the device after the listing is left out of the queue.
		new File(Start.musicFolder(), "Ana Lee/Morning Light/01 Sunrise.wav").delete();
		click(main, "03 Open Road.wav");
		// Only two of the three listed files still exist, so the new queue holds two tracks.
		assertEquals(2, Application.getPlayerQueueLength());
		assertEquals("Open Road", Application.getPlayerAudioInfo().title);

		// Each Back press moves up one folder: first to Ana Lee, whose only subfolder is Morning
		// Light, then to the root header.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Start.idle();
		assertEquals("[Ana Lee, Morning Light]", rows(main).toString());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Start.idle();
		assertEquals("Root / Music", rows(main).get(0));
	}

	@Test
	public void folderMenuPlaysQueuesAndMakesRoot() throws InterruptedException {
		Main main = launchFolders();

		// Cancelling the progress dialog drops the tracks it was building.
		row(main, "Cora Vance").performLongClick();
		Start.idle();
		// Item 0 of the folder's context menu starts building the tracks. The 300 ms sleep gives
		// that work time to begin before the latest dialog, the progress one, is cancelled.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Thread.sleep(300);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Start.idle();
		assertEquals(0, Application.getPlayerQueueLength());

		// Play all on Ben Ortiz queues his two tracks and starts with Neon.
		menu(main, "Ben Ortiz", "Play all");
		assertEquals(2, Application.getPlayerQueueLength());
		assertEquals("Neon", Application.getPlayerAudioInfo().title);

		// Adding Ana Lee's three files to the play queue appends them after the two already there,
		// so Sunrise lands at index 2 and the length becomes 5.
		menu(main, "Ana Lee", "Add to playlist");
		pick("Play queue");
		assertEquals(5, Application.getPlayerQueueLength());
		assertEquals("Sunrise", Application.getPlayerQueue().get(2).title);

		// Making Ana Lee the root changes Preferences.rootDir and reloads the list under a new
		// header.
		menu(main, "Ana Lee", "Set as root folder");
		assertEquals(new File(Start.musicFolder(), "Ana Lee").getPath(), Preferences.rootDir);
		assertEquals("[Root / Ana Lee, Morning Light]", rows(main).toString());
	}

	@Test
	public void fileMenuSharesSearchesAndRemoves() {
		Main main = launchFolders();
		click(main, "Ben Ortiz");
		click(main, "City Nights");
		File neon = new File(Start.musicFolder(), "Ben Ortiz/City Nights/01 Neon.wav");

		// Share starts a chooser that wraps an ACTION_SEND intent, and its EXTRA_STREAM URI
		// carries the file's path.
		menu(main, "01 Neon.wav", "Share");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(neon.getPath(), ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		// Search sends ACTION_SEARCH with the whole file name, extension included, as the query.
		menu(main, "01 Neon.wav", "Search");
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("01 Neon.wav", search.getStringExtra("query"));

		// Deleting asks for confirmation. After yes(), the file is gone from disk and its row is
		// gone from the list.
		menu(main, "01 Neon.wav", "Delete from device");
		yes();
		assertFalse(neon.exists());
		assertEquals("[City Nights, 02 Late Train.wav]", rows(main).toString());
		menu(main, "02 Late Train.wav", "Delete from device");
		yes();
		// With no files left, the folder shows its header and a Nothing here row.
		assertEquals("[City Nights, Nothing here]", rows(main).toString());
	}

	/* Helpers, shared with the other tests of the screens. */

	/** Clicks a tab of Main and lets the pager scroll there (it scrolls as it draws). */
	public static void openTab(Activity activity, String title) {
		// Every Button in the window whose text equals the title is clicked, not only the first
		// one.
		View decor = activity.getWindow().getDecorView();
		for (View tab : Start.find(decor, View.class))
			if (tab instanceof Button && title.equals(((Button) tab).getText().toString()))
				tab.performClick();
		// The decor view is drawn 40 times onto an off-screen bitmap, with the main looper
		// advanced 20 ms before each draw, which gives about 800 ms for the pager to reach the
		// tab.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			decor.draw(canvas);
		}
		Start.idle();
	}

	/** The texts of the rows of the list on screen. */
	public static ArrayList<String> rows(Activity activity) {
		return Start.rowsOnScreen(activity);
	}

	/** The first view on screen with that text or content description. */
	public static View view(Activity activity, String text) {
		// Only views that are shown and have a visible rect count, so rows scrolled off screen and
		// hidden views are skipped. A view matches by content description or, for a TextView, by
		// its text.
		for (View view : Start.find(activity.getWindow().getDecorView(), View.class))
			if (view.isShown() && view.getGlobalVisibleRect(new Rect()) && (text.equals(String.valueOf(view.getContentDescription()))
					|| view instanceof TextView && text.equals(((TextView) view).getText().toString())))
				return view;
		// The failure message lists the rows on screen, to show what was there instead.
		throw new AssertionError("no " + text + " in " + rows(activity));
	}

	/** The list row that shows the text. */
	public static View row(Activity activity, String text) {
		View row = view(activity, text);
		// The view must lie inside an AbsListView. The row is its ancestor that is a direct child
		// of the list.
		while (!(row.getParent() instanceof AbsListView))
			row = (View) row.getParent();
		return row;
	}

	public static void click(Activity activity, String text) {
		View row = row(activity, text);
		AbsListView list = (AbsListView) row.getParent();
		// Position and id come from the list itself, so the item-click listener gets the same
		// arguments as it would from a real tap.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Start.idle();
	}

	/** Long-presses the row, then picks the context menu item. */
	public static void menu(Activity activity, String text, String item) {
		row(activity, text).performLongClick();
		Start.idle();
		pick(item);
	}

	/** Clicks the item of the latest list dialog (context menu, add to playlist). */
	public static void pick(String item) {
		// Only the most recent AlertDialog is searched, so the menu or dialog must have been
		// opened just before.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Adapter adapter = dialog.getListView().getAdapter();
		// Items are compared through String.valueOf, so adapter items must print as their labels;
		// the first match is clicked.
		for (int i = 0; i < adapter.getCount(); i++)
			if (String.valueOf(adapter.getItem(i)).equals(item)) {
				shadowOf(dialog).clickOnItem(i);
				Start.idle();
				return;
			}
		throw new AssertionError("no item " + item);
	}

	/** Confirms the latest dialog. */
	public static void yes() {
		// Presses the positive button, whatever its label.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle();
	}
}
