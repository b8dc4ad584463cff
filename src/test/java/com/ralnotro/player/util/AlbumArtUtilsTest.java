/*
 * Exercises AlbumArtUtils through the Albums page of Main and through direct calls. The tests
 * check which of the three sample albums gets a real cover in each list style, which image a
 * folder lookup picks, and when loaded covers stay in the memory cache. emptyCache runs before
 * each test, turning album caching off and wiping the memory cache, so earlier loads cannot decide
 * later results. getAlbumArt first leaves a placeholder and swaps in the image later, so the
 * checks call Start.idle() between a request and its assertion.
 */
package com.ralnotro.player.util;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotro.player.AppTestCase;
import com.ralnotro.player.Main;
import com.ralnotro.player.MainTest;
import com.ralnotro.player.graphics.AppearanceDrawable;
import com.ralnotro.player.graphics.NoCoverDrawable;
import com.ralnotro.player.host.Start;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Album covers on the Albums page and the rules behind them: grid geometry, the folder image, the
 * cache.
 */
public class AlbumArtUtilsTest extends AppTestCase {
	/**
	 * Album used for the direct cover checks, and the one that ends up with a real image.
	 */
	private static final String COVERED = "Morning Light";

	@Before
	public void emptyCache() {
		Preferences.cacheAlbums = false;
		AlbumArtUtils.wipeMemoryCache();
	}

	@Test
	public void albumsPageShowsCoverAndPlaceholdersInFiveStyles() throws IOException {
		// Main is launched fresh for each style. Style 0 rows have no icon view, style 4 hides the
		// titles, and styles 2 and up lay the albums out as a grid.
		for (int style = 0; style <= 4; style++) {
			Preferences.albumsListStyle = style;
			Main main = Start.launch().get();
			// Page 3 of the pager holds the albums list read below.
			MainTest.pager(main).setCurrentItem(3, false);
			MainTest.settle(main);

			AbsListView albums = MainTest.list(main, 3);
			// All three albums fit on screen, so each child index is also the album's order.
			assertEquals(3, albums.getChildCount());
			for (int i = 0; i < 3; i++) {
				View row = albums.getChildAt(i);
				ImageView icon = (ImageView) row.findViewById(android.R.id.icon);
				TextView title = (TextView) row.findViewById(android.R.id.text1);

				assertEquals("style " + style, style != 4, title.isShown());
				if (style == 0)
					assertNull(icon);
				else
					assertEquals("style " + style + " row " + i, i != 2, icon.getDrawable() instanceof NoCoverDrawable);
			}

			if (style >= 2) {
				assertEquals(2, ((GridView) albums).getNumColumns());
				// Each cell is exactly half the grid width, with no space left over between the
				// two columns.
				assertEquals(albums.getWidth(), 2 * albums.getChildAt(0).getWidth());
			}

			if (style == 2) {
				Start.writeScreen(main, new File("target/screen-albums.png"));
				// The cover's white disc shows at the centre of the third item's icon.
				ImageView icon = (ImageView) albums.getChildAt(2).findViewById(android.R.id.icon);
				int[] at = new int[2];
				icon.getLocationInWindow(at);
				Bitmap screen = Bitmap.createBitmap(main.getWindow().getDecorView().getWidth(), main.getWindow().getDecorView().getHeight(),
						Bitmap.Config.ARGB_8888);
				main.getWindow().getDecorView().draw(new android.graphics.Canvas(screen));
				// A red component above 200 at the centre pixel of the icon shows that the cover
				// was actually drawn, not only set.
				assertTrue(Color.red(screen.getPixel(at[0] + icon.getWidth() / 2, at[1] + icon.getHeight() / 2)) > 200);
			}
		}

		// Without the folder search, the album without a cover in the library keeps the placeholder.
		Preferences.findArt = false;
		// Wiping the cache forces a new lookup, and this one may not search the folder.
		AlbumArtUtils.wipeMemoryCache();
		Main main = Start.launch().get();
		assertTrue(((ImageView) MainTest.list(main, 3).getChildAt(2).findViewById(android.R.id.icon)).getDrawable() instanceof NoCoverDrawable);
	}

	@Test
	public void folderImageChoice() throws IOException {
		File folder = new File(Start.musicFolder(), "Art");
		// A folder that does not exist yet gives null.
		assertNull(AlbumArtUtils.findArtInFolder(folder.getPath()));
		folder.mkdirs();
		touch(new File(folder, "cover.txt"));
		touch(new File(folder, "b.png"));
		// Passing a file path instead of a folder also gives null.
		assertNull(AlbumArtUtils.findArtInFolder(new File(folder, "b.png").getPath()));

		// Any image by name, then front, folder, cover.
		String[] images = { "a.jpg", "Front.JPG", "folder.png", "cover.jpeg" };
		// Each added file must take over from all files before it, and Front.JPG shows that names
		// and extensions match regardless of case.
		for (String image : images) {
			touch(new File(folder, image));
			assertEquals(new File(folder, image).getAbsolutePath(), AlbumArtUtils.findArtInFolder(folder.getPath()));
		}
	}

	@Test
	public void cacheKeptOrWipedByCacheAlbums() throws IOException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		long covered = albumId(COVERED);
		AlbumArtUtils.refreshGrid(activity);

		// A view rebound to another album before its cover came keeps the other one's placeholder.
		ImageView view = new ImageView(activity);
		AlbumArtUtils.getAlbumArt(activity, view, covered, null, "Ana Lee", COVERED);
		AlbumArtUtils.getAlbumArt(activity, view, albumId("Live Set"), null, "Cora Vance", "Live Set");
		Start.idle();
		assertTrue(view.getDrawable() instanceof NoCoverDrawable);

		AlbumArtUtils.getAlbumArt(activity, view, covered, null, "Ana Lee", COVERED);
		// A new request for the cover shows the placeholder at once, and the image replaces it
		// only after idling.
		assertTrue(view.getDrawable() instanceof NoCoverDrawable);
		Start.idle();
		assertTrue(view.getDrawable() instanceof AppearanceDrawable);

		// Main, destroyed for good, keeps covers in memory only when the setting says so; a
		// configuration change (saved state) keeps them always.
		for (int i = 0; i < 3; i++) {
			Preferences.cacheAlbums = i == 0;
			ActivityController<Main> main = Start.launch();
			// Case 1 saves state before the activity is destroyed, like a configuration change.
			// Case 2 neither caches nor saves.
			if (i == 1)
				main.saveInstanceState(new android.os.Bundle());
			main.pause().stop().destroy();

			AlbumArtUtils.getAlbumArt(activity, view, covered, null, "Ana Lee", COVERED);
			// A cached cover comes back at once as a BitmapDrawable, with no idling. Cases 0 and 1
			// expect that, and case 2 does not.
			assertEquals("case " + i, i < 2, view.getDrawable() instanceof BitmapDrawable);
		}

		// A cover path from the library is used even without the folder search.
		Preferences.findArt = false;
		File image = new File(Start.musicFolder(), "Ana Lee/Morning Light/cover.jpg");
		// Ids 1000 and 1001 have no library entry. Without a path the placeholder stays, and with
		// the given cover path the image loads.
		AlbumArtUtils.getAlbumArt(activity, view, 1000, null, "Nobody", "Nothing");
		Start.idle();
		assertTrue(view.getDrawable() instanceof NoCoverDrawable);
		AlbumArtUtils.getAlbumArt(activity, view, 1001, image.getPath(), "Nobody", "Nothing");
		Start.idle();
		assertTrue(view.getDrawable() instanceof AppearanceDrawable);
	}

	private static long albumId(String album) {
		// Matches the album by exact name in the MediaStore albums table and returns the first
		// row's id, so the album must exist.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Albums._ID }, MediaStore.Audio.Albums.ALBUM + "=?", new String[] { album }, null);
		cursor.moveToFirst();
		long id = cursor.getLong(0);
		cursor.close();
		return id;
	}

	private static void touch(File file) throws IOException {
		// Creates an empty file, or truncates an existing one.
		new FileOutputStream(file).close();
	}
}
