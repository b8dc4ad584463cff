package com.ralnotro.player.util;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import com.ralnotro.player.graphics.AppearanceDrawable;
import com.ralnotro.player.graphics.NoCoverDrawable;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Album covers for the albums page: the grid's geometry, covers decoded off the main thread into a
 * memory cache keyed by album id, and the search for a cover image in a folder.
 */
public class AlbumArtUtils {
	/**
	 * Smallest width of a grid item. For example, a 360dp wide phone gets 2 columns of 180dp, and
	 * a 800dp wide tablet 5 columns of 160dp.
	 */
	private static final int GRID_ITEM_MIN_SIZE_DP = 160;

	/**
	 * Base names of the images that count as the cover of a folder, best first.
	 */
	private static final String[] COVER_NAMES = { "cover", "folder", "front" };

	private static int sGridColumnsCount = 2;
	private static int sGridItemSize = 0;

	/**
	 * Decoded covers by album id, up to an eighth of the memory the process may use.
	 */
	private static final LruCache<Long, Bitmap> sMemoryCache = new LruCache<Long, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(Long key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/**
	 * Works out the columns of the album grid from the screen width, at least two, and the square
	 * item size that fills the width.
	 */
	public static void refreshGrid(Activity activity) {
		final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

		sGridColumnsCount = Math.max(2, (int) (metrics.widthPixels / (GRID_ITEM_MIN_SIZE_DP * metrics.density)));
		sGridItemSize = metrics.widthPixels / sGridColumnsCount;
	}

	public static int getGridColumnsCount() {
		return sGridColumnsCount;
	}

	public static int getGridItemSize() {
		return sGridItemSize;
	}

	/**
	 * Shows the album's cover in view: a cached cover at once; otherwise the placeholder, then the
	 * cover decoded off the main thread fades in over it. The view is tagged with the album id, so
	 * a recycled view that shows another album by then is left alone.
	 */
	public static void getAlbumArt(final Activity activity, final ImageView view, final long albumId,
			final String coverPath, String artist, String album) {
		view.setTag(albumId);

		final Bitmap cached = sMemoryCache.get(albumId);

		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}

		final NoCoverDrawable placeholder = new NoCoverDrawable(artist, album);
		view.setImageDrawable(placeholder);

		final int size = sGridItemSize;

		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// A request for a view that was rebound to another album in the meantime is
				// skipped, and a cover that another request has loaded is reused.
				if (!Long.valueOf(albumId).equals(view.getTag()))
					return null;

				Bitmap bitmap = sMemoryCache.get(albumId);

				if (bitmap == null) {
					String path = coverPath;

					if (path == null && Preferences.findArt) {
						final String trackPath = getAlbumTrackPath(activity, albumId);

						if (trackPath != null)
							path = findArtInFolder(new File(trackPath).getParent());
					}

					if (path != null)
						bitmap = decodeScaled(path, size);

					if (bitmap != null)
						sMemoryCache.put(albumId, bitmap);
				}

				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// The view still shows this request's placeholder only when it was not rebound.
				if (bitmap != null && Long.valueOf(albumId).equals(view.getTag())
						&& view.getDrawable() == placeholder)
					view.setImageDrawable(new AppearanceDrawable(placeholder, bitmap));
			}
		}.execute();
	}

	/**
	 * Empties the cover cache, unless the settings keep covers in memory between visits.
	 */
	public static void wipeMemoryCache() {
		if (!Preferences.cacheAlbums)
			sMemoryCache.evictAll();
	}

	/**
	 * Returns the path of the cover image in the folder: an image named cover, folder or front (in
	 * that order), else the first jpg or png by name, or null when there is none.
	 */
	public static String findArtInFolder(String folderPath) {
		final File[] files = folderPath != null ? new File(folderPath).listFiles() : null;

		if (files == null)
			return null;

		Arrays.sort(files);

		String result = null;
		int resultRank = COVER_NAMES.length + 1;

		for (File file : files) {
			final String name = file.getName().toLowerCase(Locale.US);
			final int dot = name.lastIndexOf('.');

			if (dot < 0 || !file.isFile())
				continue;

			final String extension = name.substring(dot + 1);

			if (!extension.equals("jpg") && !extension.equals("jpeg") && !extension.equals("png"))
				continue;

			// Rank COVER_NAMES.length is any other image.
			final int rank = Arrays.asList(COVER_NAMES).indexOf(name.substring(0, dot));
			final int fileRank = rank >= 0 ? rank : COVER_NAMES.length;

			if (fileRank < resultRank) {
				result = file.getAbsolutePath();
				resultRank = fileRank;
			}
		}

		return result;
	}

	/**
	 * The path of one track of the album in the media library, or null.
	 */
	private static String getAlbumTrackPath(Activity activity, long albumId) {
		String result = null;

		final Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media.ALBUM_ID + "=?",
				new String[] { Long.toString(albumId) }, null);

		if (cursor != null) {
			if (cursor.moveToFirst())
				result = cursor.getString(0);

			cursor.close();
		}

		return result;
	}

	/**
	 * Decodes the image with its longer side scaled down to size, or returns null when it cannot
	 * be decoded.
	 */
	private static Bitmap decodeScaled(String path, int size) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		// Decodes at the largest power of two reduction that stays at least size, for example 4
		// for a 1000 px image and a 200 px item.
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;

		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size)
			options.inSampleSize *= 2;

		Bitmap bitmap = BitmapFactory.decodeFile(path, options);

		if (bitmap != null && (bitmap.getWidth() > size || bitmap.getHeight() > size)) {
			final Bitmap scaled = Utils.scaleBitmap(bitmap, size);

			if (scaled != bitmap)
				bitmap.recycle();

			bitmap = scaled;
		}

		return bitmap;
	}
}
