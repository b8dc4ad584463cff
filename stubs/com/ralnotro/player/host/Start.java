package com.ralnotro.player.host;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.ralnotro.player.Main;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric the way a device would. It writes a small sample
 * library into external storage, installs the stand-ins of the device (the media library provider,
 * media player durations and tags), launches the launcher activity, creates the services that the
 * app starts, writes target/screen.png and prints the tab titles and the rows on screen. Run it
 * with its main; tests reuse its static helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * The sample library: folder under Music, file name, then the tags title, artist, album,
	 * genre, year and track number, and the length in seconds. The last file has a cue sheet.
	 */
	public static final String[][] LIBRARY = {
			{ "Ana Lee/Morning Light", "01 Sunrise.wav", "Sunrise", "Ana Lee", "Morning Light", "Jazz", "2011", "1", "4" },
			{ "Ana Lee/Morning Light", "02 Coffee.wav", "Coffee", "Ana Lee", "Morning Light", "Jazz", "2011", "2", "6" },
			{ "Ana Lee/Morning Light", "03 Open Road.wav", "Open Road", "Ana Lee", "Morning Light", "Jazz", "2011", "3", "5" },
			{ "Ben Ortiz/City Nights", "01 Neon.wav", "Neon", "Ben Ortiz", "City Nights", "Rock", "2014", "1", "7" },
			{ "Ben Ortiz/City Nights", "02 Late Train.wav", "Late Train", "Ben Ortiz", "City Nights", "Rock", "2014", "2", "3" },
			{ "Cora Vance/Live Set", "Live Set.wav", "Live Set", "Cora Vance", "Live Set", "Rock", "2019", "1", "30" } };

	private static final String[] INFO_IDS = { "INAM", "IART", "IPRD", "IGNR", "ICRD", "ITRK" };

	private static final int[] METADATA_KEYS = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
			MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE, MediaMetadataRetriever.METADATA_KEY_YEAR,
			MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, MediaMetadataRetriever.METADATA_KEY_DURATION };

	private static final HashMap<String, ServiceController<? extends Service>> sServices = new HashMap<String, ServiceController<? extends Service>>();
	private static android.app.Application sAttachedTo;
	private static PausedExecutorService sBackground;
	private static int sStartId;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);

		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());

		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws IOException {
		setUpLibrary();

		Activity activity = launch().get();
		writeScreen(activity, new File("target/screen.png"));

		System.out.println("Tabs: " + TextUtils.join(" | ", tabTitles(activity)));
		for (String row : rowsOnScreen(activity))
			System.out.println("  " + row);
	}

	/**
	 * The folder of the sample library in external storage.
	 */
	public static File musicFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Music");
	}

	/**
	 * Writes the sample library and installs the stand-ins that read it.
	 */
	public static MediaProvider setUpLibrary() throws IOException {
		writeLibrary();
		return installStandIns();
	}

	/**
	 * Writes the files of LIBRARY, the cue sheet beside the last one, cover.jpg in the first
	 * album's folder and the playlist "Road Trip.m3u" in the music folder.
	 */
	public static void writeLibrary() throws IOException {
		for (String[] track : LIBRARY) {
			String[] tags = new String[12];
			for (int i = 0; i < INFO_IDS.length; i++) {
				tags[i * 2] = INFO_IDS[i];
				tags[i * 2 + 1] = track[i + 2];
			}

			writeWav(new File(musicFolder(), track[0] + "/" + track[1]), Integer.parseInt(track[8]), tags);
		}

		writeText(new File(musicFolder(), "Cora Vance/Live Set/Live Set.cue"), "PERFORMER \"Cora Vance\"\nTITLE \"Live Set\"\n"
				+ "FILE \"Live Set.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"Intro\"\n    INDEX 01 00:00:00\n"
				+ "  TRACK 02 AUDIO\n    TITLE \"Waves\"\n    INDEX 01 00:10:00\n"
				+ "  TRACK 03 AUDIO\n    TITLE \"Outro\"\n    INDEX 01 00:20:00\n");

		writeText(new File(musicFolder(), "Road Trip.m3u"), "#EXTM3U\nAna Lee/Morning Light/03 Open Road.wav\n"
				+ "Ben Ortiz/City Nights/01 Neon.wav\n");

		Bitmap cover = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cover);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawColor(0xFFE08A1E);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(100, 100, 60, paint);

		OutputStream out = new FileOutputStream(new File(musicFolder(), "Ana Lee/Morning Light/cover.jpg"));
		cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/**
	 * Writes a silent WAV file, 8 kHz mono 16-bit, with RIFF INFO tags given as id and value
	 * pairs, e.g. "INAM", "Title".
	 */
	public static void writeWav(File file, int seconds, String... tags) throws IOException {
		int dataSize = seconds * 16000;
		ByteBuffer wav = ByteBuffer.allocate(dataSize + 4096).order(ByteOrder.LITTLE_ENDIAN);

		wav.put(ascii("RIFF")).putInt(0).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
		wav.put(ascii("LIST")).putInt(0).put(ascii("INFO"));

		for (int i = 0; i + 1 < tags.length; i += 2) {
			byte[] value = (tags[i + 1] + "\0").getBytes("UTF-8");
			wav.put(ascii(tags[i])).putInt(value.length).put(value);
			if (value.length % 2 != 0)
				wav.put((byte) 0);
		}

		wav.putInt(40, wav.position() - 44);
		wav.put(ascii("data")).putInt(dataSize).position(wav.position() + dataSize);
		wav.putInt(4, wav.position() - 8);

		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write(wav.array(), 0, wav.position());
		out.close();
	}

	private static byte[] ascii(String text) {
		return text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	private static void writeText(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Registers a fresh MediaProvider for the "media" authority (it indexes external storage as
	 * it is now) and gives MediaPlayer the duration and MediaMetadataRetriever the tags of each
	 * file in it.
	 */
	public static MediaProvider installStandIns() {
		attach();
		MediaProvider provider = Robolectric.setupContentProvider(MediaProvider.class, "media");

		Cursor cursor = provider.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_data", "title", "artist",
				"album", "genre", "year", "track", "duration" }, null, null, null);

		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(cursor.getInt(7), 0));

			for (int i = 0; i < METADATA_KEYS.length; i++) {
				String value = cursor.getString(i + 1);
				if (value != null && !value.equals(MediaStore.UNKNOWN_STRING))
					ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEYS[i], value);
			}
		}

		cursor.close();

		return provider;
	}

	/**
	 * Does what Android does with the services that the app started or stopped since the last
	 * call: creates each one once and hands it every start intent, and destroys it on stopService
	 * or once it stopped itself. Returns whether there was anything to do.
	 */
	@SuppressWarnings("unchecked")
	public static boolean runServices() {
		ShadowApplication shadow = shadowOf(attach());
		boolean ran = false;
		Intent intent;

		while ((intent = shadow.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = sServices.get(name);

			if (service == null) {
				try {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				sServices.put(name, service);
			}

			service.withIntent(intent).startCommand(0, ++sStartId);
			ran = true;
		}

		while ((intent = shadow.getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = sServices.remove(intent.getComponent().getClassName());

			if (service != null)
				service.destroy();

			ran = true;
		}

		for (String name : new ArrayList<String>(sServices.keySet())) {
			if (shadowOf(sServices.get(name).get()).isStoppedBySelf()) {
				sServices.remove(name).destroy();
				ran = true;
			}
		}

		return ran;
	}

	/**
	 * The running instance of a service class, or null.
	 */
	public static <T extends Service> T getService(Class<T> cls) {
		ServiceController<? extends Service> service = sAttachedTo == RuntimeEnvironment.getApplication() ? sServices.get(cls.getName()) : null;

		return service == null ? null : cls.cast(service.get());
	}

	/**
	 * Runs the main looper's due tasks, the AsyncTasks and the started services until all are
	 * quiet and no thread of the app is still working (they post their results to the main
	 * looper); up to ten seconds of real time. Delayed tasks wait for the looper's clock
	 * (ShadowLooper.idleFor).
	 */
	public static void idle() {
		attach();

		for (int round = 0; round < 500; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean ran = sBackground.runAll() > 0;
			ran |= runServices();

			if (!ran && !appThreadsAlive() && shadowOf(Looper.getMainLooper()).isIdle())
				break;

			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * Once for each application (Robolectric makes one per test): forgets the services of the
	 * last one and queues AsyncTasks for idle().
	 */
	private static android.app.Application attach() {
		android.app.Application application = RuntimeEnvironment.getApplication();

		if (sAttachedTo != application) {
			sAttachedTo = application;
			sServices.clear();
			sBackground = new PausedExecutorService();
			ShadowPausedAsyncTask.overrideExecutor(sBackground);
		}

		return application;
	}

	private static boolean appThreadsAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.isAlive() && thread.getClass().getName().startsWith("com.ralnotro.player."))
				return true;

		return false;
	}

	/**
	 * Launches Main as the launcher does and lets it settle.
	 */
	public static ActivityController<Main> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(attach(), Main.class);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();

		idle();

		return controller;
	}

	/**
	 * Draws the activity's window into a PNG file (real pixels under GraphicsMode NATIVE).
	 */
	public static void writeScreen(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));

		file.getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * The texts of the buttons in the scrolling tab strip.
	 */
	public static ArrayList<String> tabTitles(Activity activity) {
		ArrayList<String> titles = new ArrayList<String>();

		for (HorizontalScrollView strip : find(activity.getWindow().getDecorView(), HorizontalScrollView.class))
			for (Button tab : find(strip, Button.class))
				titles.add(tab.getText().toString());

		return titles;
	}

	/**
	 * One line per list or grid row that is on screen: the texts of its visible TextViews,
	 * joined by " | ".
	 */
	public static ArrayList<String> rowsOnScreen(Activity activity) {
		ArrayList<String> rows = new ArrayList<String>();
		Rect rect = new Rect();

		for (AbsListView list : find(activity.getWindow().getDecorView(), AbsListView.class)) {
			if (!list.isShown() || !list.getGlobalVisibleRect(rect))
				continue;

			for (int i = 0; i < list.getChildCount(); i++) {
				if (!list.getChildAt(i).getGlobalVisibleRect(rect))
					continue;

				ArrayList<String> texts = new ArrayList<String>();
				for (TextView text : find(list.getChildAt(i), TextView.class))
					if (text.isShown() && text.length() > 0)
						texts.add(text.getText().toString());

				rows.add(TextUtils.join(" | ", texts));
			}
		}

		return rows;
	}

	/**
	 * The views of the class in the tree under view, depth first, the view itself first.
	 */
	public static <T extends View> ArrayList<T> find(View view, Class<T> cls) {
		ArrayList<T> found = new ArrayList<T>();
		if (cls.isInstance(view))
			found.add(cls.cast(view));

		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(find(((ViewGroup) view).getChildAt(i), cls));

		return found;
	}
}
