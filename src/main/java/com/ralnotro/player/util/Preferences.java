/*
 * Loads the app's settings from the default shared preferences into public static fields on the
 * first call to load, so other code reads plain fields instead of querying storage. The constants
 * name the storage keys and the allowed values of the int-coded settings. Some ints are bit masks,
 * read with isBitSet and built with compress. Writes go through edit(), which needs load to have
 * run. The fields are not refreshed from storage afterwards, so a writer also assigns the field
 * itself, as ThemeUtils.setStyle does.
 */
package com.ralnotro.player.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Класс управления настройками */
public final class Preferences {
	/**
	 * Values stored under KEY_THEME that ThemeUtils.getThemeData maps to a style; any other value,
	 * such as the load default -1, leaves no style chosen.
	 */
	public static final int THEME_DEFAULT = 0;
	public static final int THEME_SYSTEM = 1;
	public static final int THEME_GOOGLE = 2;

	/**
	 * Values for KEY_THEME_BACKGROUND, which ThemeUtils reads only while theme is THEME_DEFAULT.
	 */
	public static final int BACKGROUND_DEFAULT = 0;
	public static final int BACKGROUND_WALLPAPER = 1;
	public static final int BACKGROUND_IMAGE = 2;
	
	public static final int CUE_PRETREATMENT_NONE = 0;
	public static final int CUE_PRETREATMENT_ALBUMS = 1;
	public static final int CUE_PRETREATMENT_ALWAYS = 2;
	
	/**
	 * Values for KEY_ALBUMS_LIST_STYLE; load falls back to ALBUMS_STYLE_GRID_GPM (2).
	 */
	public static final int ALBUMS_STYLE_LIST_CLEAR = 0;
	public static final int ALBUMS_STYLE_LIST_IMAGES = 1;
	public static final int ALBUMS_STYLE_GRID_GPM = 2;
	public static final int ALBUMS_STYLE_GRID_CLASSIC = 3;
	public static final int ALBUMS_STYLE_GRID_CLEAR = 4;
	/**
	 * Opaque ARGB fallback for themeColor, the colour ThemeUtils paints behind a solid action bar.
	 */
	public static final int DEFAULT_THEME_COLOR = 0xFF666666;

	/**
	 * Storage keys; each string equals the name of the field that load fills from it.
	 */
	public static final String
		KEY_THEME="theme", KEY_THEME_COLOR="themeColor", KEY_THEME_LIGHT="themeLight",
		KEY_THEME_BACKGROUND="themeBackground", KEY_THEME_BACKGROUND_PATH="themeBackgroundPath",
		KEY_SIMPLE_ACTION_BAR="simpleActionBar",	
		KEY_CROP_ALBUM_ART="cropAlbumArt", KEY_DOWNLOAD_ART="downloadArt", KEY_FIND_ART="findArt",
		KEY_ALBUMS_LIST_STYLE="albumsListStyle",
		KEY_DISPLAY_TABS="displayTabs", KEY_DEFAULT_PAGE="defaultPage",
		KEY_ROOT_DIR="rootDir", KEY_DEFAULT_CHARSET="defaultCharset",
		KEY_CACHE_ALBUMS="cacheAlbums", KEY_CUE_PRETREATMENT="cuePretreatment",
		KEY_STOP_WHEN_CALL="stopOnCall", KEY_AUTO_PLAYBACK="autoPlayback",
		KEY_NOTIFICATION_SHOW_INFO="notificationShowInfo", KEY_NOTIFICATION_PRIORITY="notificationPriority",
		KEY_LOCK_SCREEN_SHOW="lockScreenShow", KEY_LOCK_SCREEN_SHOW_INFO="lockScreenShowInfo",
		KEY_APPWIDGET_STYLE="appWidgetStyle", KEY_APPWIDGET_TRANSPARENCY="appWidgetTransparency";

	/**
	 * Null until the first load and never reset after it, so it both marks that loading has
	 * happened and backs edit().
	 */
	private static SharedPreferences sPreferences=null;

	/**
	 * Cached settings that any caller may change; assigning a field does not write it to storage.
	 */
	public static int theme;
	public static int themeColor;
	public static boolean themeLight;
	public static int themeBackground;
	public static String themeBackgroundPath;
	public static boolean simpleActionBar;
	public static boolean cropAlbumArt;
	public static int albumsListStyle;
	/**
	 * The load default 0x3F has bits 0 to 5 set, so isBitSet(displayTabs, n) is true for n from 0
	 * to 5 and false for 6.
	 */
	public static int displayTabs;
	public static int defaultPage;
	public static String rootDir;
	public static boolean stopOnCall;
	public static boolean autoPlayback;
	public static String defaultCharset;
	public static int cuePretreatment;
	public static boolean cacheAlbums;
	public static boolean findArt;
	public static boolean downloadArt;
	public static boolean lockScreenShow;
	public static int lockScreenShowInfo;
	public static int notificationShowInfo;
	public static int notificationPriority;
	public static int appWidgetStyle;
	public static int appWidgetTransparency;
	
	/**
	 * Throws NullPointerException if load has not run yet. Edits reach storage only after commit
	 * or apply, and they never update the static fields.
	 */
	public static SharedPreferences.Editor edit() {
		return sPreferences.edit();
	}

	/**
	 * Tests bit number bit of pref. Example: pref 0x05 and bit 2 give 1, so true. A negative
	 * shifted value gives -1 or 0 here, so it reads false.
	 */
	public static boolean isBitSet(int pref, int bit) {
		return (pref >> bit) % 2 == 1;
	}

	/**
	 * Packs values[i] into bit i, the reverse of isBitSet. Example: {true,false,true} gives 0b101 =
	 * 5. Java masks shift counts to 5 bits, so entry 32 would land on bit 0 again.
	 */
	public static int compress(boolean values[]) {
		int r=0;
		for (int i=0; i<values.length; ++i)
			r |= (values[i] ? 1 : 0) << i;
		return r;
	}

	/**
	 * Only the first call reads anything; later calls return at once, even with another Context.
	 */
	public static void load(Context context) {
		if (sPreferences==null) {
			sPreferences = PreferenceManager.getDefaultSharedPreferences(context);

			// -1 matches no THEME_ constant, so on first run ThemeUtils.setStyle detects the
			// system theme and stores THEME_SYSTEM.
			theme = sPreferences.getInt(KEY_THEME, -1);
			themeColor = sPreferences.getInt(KEY_THEME_COLOR, DEFAULT_THEME_COLOR);
			themeLight = sPreferences.getBoolean(KEY_THEME_LIGHT, false);
			themeBackground = sPreferences.getInt(KEY_THEME_BACKGROUND, BACKGROUND_DEFAULT);
			themeBackgroundPath = sPreferences.getString(KEY_THEME_BACKGROUND_PATH, null);
			simpleActionBar = sPreferences.getBoolean(KEY_SIMPLE_ACTION_BAR, false);
			cropAlbumArt = sPreferences.getBoolean(KEY_CROP_ALBUM_ART, true);
			albumsListStyle = sPreferences.getInt(KEY_ALBUMS_LIST_STYLE, ALBUMS_STYLE_GRID_GPM);
			displayTabs = sPreferences.getInt(KEY_DISPLAY_TABS, 0x3F);
			defaultPage = sPreferences.getInt(KEY_DEFAULT_PAGE, 2);
			rootDir = sPreferences.getString(KEY_ROOT_DIR, null);
			stopOnCall = sPreferences.getBoolean(KEY_STOP_WHEN_CALL, true);
			autoPlayback = sPreferences.getBoolean(KEY_AUTO_PLAYBACK, true);
			// The stored charset name, or the empty string when none is stored, goes through
			// CharsetUtils.validateCharset before it is kept.
			defaultCharset = CharsetUtils.validateCharset(sPreferences.getString(KEY_DEFAULT_CHARSET,""));
			cuePretreatment = sPreferences.getInt(KEY_CUE_PRETREATMENT, CUE_PRETREATMENT_NONE);
			findArt = sPreferences.getBoolean(KEY_FIND_ART, true);
			downloadArt = sPreferences.getBoolean(KEY_DOWNLOAD_ART, false);
			cacheAlbums = sPreferences.getBoolean(KEY_CACHE_ALBUMS, false);
			lockScreenShow = sPreferences.getBoolean(KEY_LOCK_SCREEN_SHOW, true);
			lockScreenShowInfo = sPreferences.getInt(KEY_LOCK_SCREEN_SHOW_INFO, 0x07);
			notificationShowInfo = sPreferences.getInt(KEY_NOTIFICATION_SHOW_INFO, 0x01);
			notificationPriority = sPreferences.getInt(KEY_NOTIFICATION_PRIORITY, 0x00);
			appWidgetStyle = sPreferences.getInt(KEY_APPWIDGET_STYLE, 0);
			appWidgetTransparency = sPreferences.getInt(KEY_APPWIDGET_TRANSPARENCY, 0);
		}
	}
}
