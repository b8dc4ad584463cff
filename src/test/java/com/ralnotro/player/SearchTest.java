/*
 * Drives the Search screen through Robolectric in two ways. One test reaches it from the
 * long-press menu of a folder row and plays a match; the other starts it with an ACTION_SEARCH
 * intent and submits a new query from its field. Each new Search screen is built from the intent
 * that the previous activity started, through TracksTest.next. settle runs after each step, so the
 * work the screen queues on the looper is done before its rows are read.
 */
package com.ralnotro.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.SearchView;

import com.ralnotro.player.app.FoldersTest;
import com.ralnotro.player.host.Start;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import static com.ralnotro.player.TracksTest.next;
import static com.ralnotro.player.TracksTest.search;
import static com.ralnotro.player.TracksTest.settle;
import static com.ralnotro.player.TracksTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Search screen: the library's tracks whose title, artist or album holds the query.
 */
public class SearchTest extends AppTestCase {
	@Test
	public void contextMenuSearchListsAlbumMatchesAndTapPlays() {
		Main main = Start.launch().get();
		((ViewPager) main.findViewById(android.R.id.list)).setCurrentItem(3, false);
		// Runs the looper so the Folders page has its rows before FoldersTest.row looks for one.
		settle();
		FoldersTest.row(main, "City Nights").performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The entry is found by its label, not its position; if no entry reads Search, nothing is
		// clicked and next fails on the missing started intent.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if ("Search".equals(String.valueOf(menu.getListView().getItemAtPosition(i))))
				shadowOf(menu).clickOnItem(i);

		Search search = next(main, Search.class).get();
		assertEquals("City Nights", search.getTitle().toString());
		// Rows read as "title | artist"; only the two Ben Ortiz tracks on City Nights match.
		assertEquals(Arrays.asList("Late Train | Ben Ortiz", "Neon | Ben Ortiz"), Start.rowsOnScreen(search));
		tap(search, "Neon");
		// Tapping one result queues the whole list shown, two tracks here, and starts the one
		// tapped.
		assertEquals(2, Application.getPlayerQueueLength());
		assertEquals("Neon", Application.getPlayerAudioInfo().title);
	}

	@Test
	public void newQueryReplacesTheScreenAndNoMatchShowsTheEmptyText() {
		// SearchManager.QUERY is the key "query"; setup() takes the screen through create, start
		// and resume.
		Search search = Robolectric.buildActivity(Search.class, new Intent(Intent.ACTION_SEARCH).putExtra("query", "ana")).setup().get();
		settle();
		// Three rows, the three Ana Lee tracks, whose artist holds "ana".
		assertEquals(3, Start.rowsOnScreen(search).size());

		SearchView field = search(search);
		assertEquals("ana", field.getQuery().toString());
		// Submitting does not refill this screen: it finishes and starts a new Search for the new
		// query.
		field.setQuery("zzz", true);
		settle();
		assertTrue(search.isFinishing());

		Search none = next(search, Search.class).get();
		assertEquals("zzz", none.getTitle().toString());
		assertEquals(Collections.emptyList(), Start.rowsOnScreen(none));
		assertTrue(FoldersTest.view(none, none.getString(R.string.text_dataempty)).isShown());
	}
}
