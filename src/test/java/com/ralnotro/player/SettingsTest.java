/*
 * Opens Settings over Main and changes one preference of each kind through its dialog. Each test
 * then checks the preference summary, the Preferences static after a simulated restart, and the
 * effect on a Main started afterwards. open keeps Main's controller in mMain; restarting it makes
 * it start a new Main, read with next, when a setting that needs a rebuild has changed.
 * restartApplication clears the held instance and reloads the statics, so assertions after it read
 * stored values, not ones held in memory.
 */
package com.ralnotro.player;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.ralnotro.player.app.FoldersTest;
import com.ralnotro.player.host.Start;
import com.ralnotro.player.util.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import static com.ralnotro.player.TracksTest.next;
import static com.ralnotro.player.TracksTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Settings screen, one control of each kind: a change shows, is stored, survives a restart
 * of the application and has its effect on the screens.
 */
@SuppressWarnings("deprecation")
public class SettingsTest extends AppTestCase {
	/**
	 * The controller of the Main that the last open() stopped; tests restart it to see the effect
	 * of a change.
	 */
	private ActivityController<Main> mMain;

	@Test
	public void radioListChangesTheThemeOfMain() throws Exception {
		Settings settings = open();
		// Cancel keeps the theme; the list shows it chosen.
		click(settings, Preferences.KEY_THEME).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		ListView themes = click(settings, Preferences.KEY_THEME).getListView();
		assertEquals(Preferences.THEME_SYSTEM, themes.getCheckedItemPosition());
		// In this single-choice list a row click alone picks the theme and closes the dialog.
		themes.performItemClick(null, Preferences.THEME_GOOGLE, 0);
		settle();
		assertEquals("Google", settings.findPreference(Preferences.KEY_THEME).getSummary().toString());

		restartApplication();
		assertEquals(Preferences.THEME_GOOGLE, Preferences.theme);
		mMain.restart();
		Main main = next(mMain.get(), Main.class).get();
		// The tab of the page on view is marked in white instead of blue.
		assertEquals(0xFF33B5E5, pixel(mMain.get(), 270, 67));
		assertEquals(0xFFFFFFFF, pixel(main, 270, 67));
	}

	@Test
	public void checkBoxGivesTheSimpleBottomBar() throws Exception {
		// A check box has no dialog; the click toggles it, and the null that click returns is
		// ignored.
		click(open(), Preferences.KEY_SIMPLE_ACTION_BAR);
		assertTrue(Preferences.simpleActionBar);

		restartApplication();
		assertTrue(Preferences.simpleActionBar);
		Main main = Start.launch().get();
		assertTrue(FoldersTest.view(main, main.getString(R.string.player_previous)).isShown());
	}

	@Test
	public void textFieldSetsTheBackgroundImage() throws Exception {
		Settings settings = open();
		choose(settings, Preferences.KEY_THEME, Preferences.THEME_DEFAULT);
		choose(settings, Preferences.KEY_THEME_BACKGROUND, Preferences.BACKGROUND_IMAGE);
		File cover = new File(Start.musicFolder(), "Ana Lee/Morning Light/cover.jpg");
		edit(settings, Preferences.KEY_THEME_BACKGROUND_PATH, cover.getPath());
		assertEquals(cover.getPath(), settings.findPreference(Preferences.KEY_THEME_BACKGROUND_PATH).getSummary().toString());

		restartApplication();
		assertEquals(cover.getPath(), Preferences.themeBackgroundPath);
		mMain.restart();
		Main main = next(mMain.get(), Main.class).get();
		// The middle of the cover, a white circle, darkened under the pages.
		assertEquals(0xFF777777, pixel(main, 273, 483));

		// Another file: the image kept in memory is dropped, the next screen shows the new one.
		File blue = new File(Start.musicFolder(), "blue.png");
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF0000FF);
		FileOutputStream out = new FileOutputStream(blue);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Edited from a newly opened Settings; the Main launched afterwards draws the blue image
		// darkened.
		edit(open(), Preferences.KEY_THEME_BACKGROUND_PATH, blue.getPath());
		assertEquals(0xFF000077, pixel(Start.launch().get(), 273, 483));
	}

	@Test
	public void multipleChoiceChoosesTheTabs() throws Exception {
		AlertDialog dialog = click(open(), Preferences.KEY_DISPLAY_TABS);
		dialog.getListView().performItemClick(null, 0, 0);
		// Each click toggles a row; the positive button then stores the result.
		dialog.getListView().performItemClick(null, 1, 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();

		restartApplication();
		// 0x3C has bits 2 to 5 set and bits 0 and 1 clear, the two rows tapped, leaving four tabs.
		assertEquals(0x3C, Preferences.displayTabs);
		mMain.restart();
		assertEquals(Arrays.asList("ARTISTS", "ALBUMS", "TRACKS", "FOLDERS"), Start.tabTitles(next(mMain.get(), Main.class).get()));
	}

	@Test
	public void charsetIsStoredByNameAndDecodesTags() throws Exception {
		// "Привет" in windows-1251, read by the library as single-byte characters.
		Start.writeWav(new File(Start.musicFolder(), "Dee Park/hello.wav"), 2, "INAM", "\u00cf\u00f0\u00e8\u00e2\u00e5\u00f2", "IART", "Dee Park");
		Start.installStandIns();
		Settings settings = open();
		ListView charsets = click(settings, Preferences.KEY_DEFAULT_CHARSET).getListView();
		// Row 0 is the default-charset text, not a charset name.
		assertEquals(settings.getString(R.string.settings_preference_defaultcharset_text0), String.valueOf(charsets.getItemAtPosition(0)));
		for (int i = 0; i < charsets.getCount(); i++)
			if ("windows-1251".equals(String.valueOf(charsets.getItemAtPosition(i))))
				charsets.performItemClick(null, i, 0);
		settle();
		// The charset is stored as its name, a string, not as its row position.
		assertEquals("windows-1251", PreferenceManager.getDefaultSharedPreferences(settings).getAll().get(Preferences.KEY_DEFAULT_CHARSET));
		// Reopened, the list checks position 2, the row whose name matches the stored value.
		assertEquals(2, click(settings, Preferences.KEY_DEFAULT_CHARSET).getListView().getCheckedItemPosition());

		restartApplication();
		assertEquals("windows-1251", Preferences.defaultCharset);
		Main main = Start.launch().get();
		((ViewPager) main.findViewById(android.R.id.list)).setCurrentItem(4, false);
		settle();
		assertTrue(Start.rowsOnScreen(main).contains("\u041f\u0440\u0438\u0432\u0435\u0442 | Dee Park"));
	}

	@Test
	public void badColourIsRefused() throws Exception {
		Settings settings = open();
		edit(settings, Preferences.KEY_THEME_COLOR, "#336699");
		// "dusk" is refused, so the summary and the stored value keep #336699, read back as the
		// opaque int 0xFF336699.
		edit(settings, Preferences.KEY_THEME_COLOR, "dusk");
		assertEquals("#336699", settings.findPreference(Preferences.KEY_THEME_COLOR).getSummary().toString());

		restartApplication();
		assertEquals(0xFF336699, Preferences.themeColor);
	}

	/** Opens Settings from the menu of Main, which goes to the back. */
	private Settings open() {
		mMain = Start.launch();
		// Menu item 3 opens Settings; pause and stop then put Main in the back, as leaving it
		// would.
		shadowOf(mMain.get()).clickMenuItem(3);
		mMain.pause().stop();
		return next(mMain.get(), Settings.class).get();
	}

	/** Taps the row of the preference; gives its dialog, if it has one. */
	private static AlertDialog click(Settings settings, String key) {
		ListView list = settings.getListView();
		Preference preference = settings.findPreference(key);
		// Rows are matched by identity with the Preference object; every matching row is clicked.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == preference)
				list.performItemClick(null, i, 0);
		settle();
		// Gives the dialog the click opened, or null for a preference without one, such as a check
		// box.
		return preference instanceof DialogPreference ? (AlertDialog) ((DialogPreference) preference).getDialog() : null;
	}

	private static void choose(Settings settings, String key, int which) {
		click(settings, key).getListView().performItemClick(null, which, 0);
		settle();
	}

	private static void edit(Settings settings, String key, String text) {
		AlertDialog dialog = click(settings, key);
		((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** As a new process would: the statics of Preferences read afresh from the stored values. */
	private static void restartApplication() throws Exception {
		Field preferences = Preferences.class.getDeclaredField("sPreferences");
		preferences.setAccessible(true);
		// Clearing the held instance makes load read everything again instead of returning early.
		preferences.set(null, null);
		Preferences.load(RuntimeEnvironment.getApplication());
	}

	private static int pixel(Main main, int x, int y) {
		View decor = main.getWindow().getDecorView();
		// The whole decor view is drawn, so x and y count from the window's top-left corner.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}
}
