/*
 * Builds the settings screen in code and keeps the static Preferences fields and the stored
 * preferences in step. onCreate fills each preference from the current Preferences field through
 * one of the add helpers. Each helper ends in addPreference, which turns off the preference's own
 * persistence and makes this activity its change listener. onPreferenceChange picks a branch by
 * key, sets the field, puts the same value into the editor and commits. Radio lists carry an index
 * into their entry texts. Multiple choices carry a set of index strings, which compress packs into
 * a bit mask, and the charset list's index is turned back into a name through mCharsets.
 */
package com.ralnotro.player;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.ralnotro.player.appwidget.AppWidgetUpdater;
import com.ralnotro.player.util.CharsetUtils;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.util.ThemeUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The settings screen, built in code. The preferences carry the Preferences keys but do not
 * persist themselves: onPreferenceChange sets the Preferences field and stores the value, since
 * Preferences.load reads the stored values only once.
 */
@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Entry i is both the list text and the summary for stored theme value i; the stored value
	 * must stay within the array, or indexing it in onCreate or onPreferenceChange throws.
	 */
	private static final int[] THEME_TEXTS = { R.string.settings_preference_theme_text_0,
			R.string.settings_preference_theme_text_1, R.string.settings_preference_theme_text_2 };

	/**
	 * Read the same way as THEME_TEXTS, by the stored themeBackground value, both when the screen
	 * is built and after a change.
	 */
	private static final int[] BACKGROUND_TEXTS = { R.string.settings_preference_themebackground_text_0,
			R.string.settings_preference_themebackground_text_1, R.string.settings_preference_themebackground_text_2 };

	/**
	 * Only list texts: the album style preference keeps its description string as summary, and the
	 * stored value is the chosen index.
	 */
	private static final int[] ALBUMS_STYLE_TEXTS = { R.string.settings_preference_albumsliststyle_text_0,
			R.string.settings_preference_albumsliststyle_text_1, R.string.settings_preference_albumsliststyle_text_2,
			R.string.settings_preference_albumsliststyle_text_3, R.string.settings_preference_albumsliststyle_text_4 };

	/**
	 * In Main.FRAGMENTS order, as displayTabs and defaultPage count them.
	 */
	private static final int[] TAB_TEXTS = { R.string.tab_playlists, R.string.tab_genres, R.string.tab_artists,
			R.string.tab_albums, R.string.tab_tracks, R.string.tab_folders };

	/**
	 * Like the arrays above, these give list texts only; the stored value is the entry's index, so
	 * reordering or inserting texts changes what an already stored number means.
	 */
	private static final int[] CUE_TEXTS = { R.string.settings_preference_cuepretreatment_text_0,
			R.string.settings_preference_cuepretreatment_text_1, R.string.settings_preference_cuepretreatment_text_2 };

	private static final int[] LOCK_SCREEN_INFO_TEXTS = { R.string.settings_preference_lockscreenshowinfo_text_0,
			R.string.settings_preference_lockscreenshowinfo_text_1, R.string.settings_preference_lockscreenshowinfo_text_2 };

	private static final int[] NOTIFICATION_INFO_TEXTS = { R.string.settings_preference_notificationshowinfo_text_0,
			R.string.settings_preference_notificationshowinfo_text_1, R.string.settings_preference_notificationshowinfo_text_2 };

	private static final int[] NOTIFICATION_PRIORITY_TEXTS = { R.string.settings_preference_notificationpriority_text_0,
			R.string.settings_preference_notificationpriority_text_1, R.string.settings_preference_notificationpriority_text_2,
			R.string.settings_preference_notificationpriority_text_3, R.string.settings_preference_notificationpriority_text_4 };

	private static final int[] APPWIDGET_STYLE_TEXTS = { R.string.settings_preference_appwidgetstyle_text_0,
			R.string.settings_preference_appwidgetstyle_text_1 };

	/**
	 * Entry i is the charset name stored for choice i; entry 0 is "", the system default.
	 */
	private String[] mCharsets;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screen takes the chosen theme like the others; this also settles a theme that was
		// never chosen, so Preferences.theme indexes THEME_TEXTS.
		ThemeUtils.setStyle(this);

		super.onCreate(savedInstanceState);

		// The screen starts empty; addCategory and the add helpers fill it, and nothing is
		// inflated from a resource.
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));

		// Settings without a description string show their current value as the summary.
		PreferenceCategory category = addCategory(R.string.settings_category_general);
		// The summary is the text for the current value; onPreferenceChange replaces it when a new
		// theme is chosen.
		addRadioList(category, Preferences.KEY_THEME, R.string.settings_preference_theme,
				getString(THEME_TEXTS[Preferences.theme]), getTexts(THEME_TEXTS), Preferences.theme);
		addRadioList(category, Preferences.KEY_THEME_BACKGROUND, R.string.settings_preference_themebackground,
				getString(BACKGROUND_TEXTS[Preferences.themeBackground]), getTexts(BACKGROUND_TEXTS), Preferences.themeBackground);
		// The path serves as both the summary and the starting text of the edit box.
		addEditText(category, Preferences.KEY_THEME_BACKGROUND_PATH, R.string.settings_preference_themebackgroundpath,
				Preferences.themeBackgroundPath, Preferences.themeBackgroundPath);
		// A null summary leaves the check box without a summary line.
		addCheckBox(category, Preferences.KEY_THEME_LIGHT, R.string.settings_preference_themelight, null, Preferences.themeLight);
		// Shown and edited as #RRGGBB without alpha; for example 0xFF3366CC appears as "#3366CC"
		// in both places.
		addEditText(category, Preferences.KEY_THEME_COLOR, R.string.settings_preference_themecolor,
				formatColor(Preferences.themeColor), formatColor(Preferences.themeColor));
		addCheckBox(category, Preferences.KEY_SIMPLE_ACTION_BAR, R.string.settings_preference_simpleactionbar,
				getString(R.string.settings_preference_simpleactionbar_description), Preferences.simpleActionBar);

		category = addCategory(R.string.settings_category_covers);
		addCheckBox(category, Preferences.KEY_CROP_ALBUM_ART, R.string.settings_preference_cropalbumart,
				getString(R.string.settings_preference_cropalbumart_description), Preferences.cropAlbumArt);
		addCheckBox(category, Preferences.KEY_FIND_ART, R.string.settings_preference_findart,
				getString(R.string.settings_preference_findart_description), Preferences.findArt);
		addCheckBox(category, Preferences.KEY_CACHE_ALBUMS, R.string.settings_preference_cachealbums,
				getString(R.string.settings_preference_cachealbums_description), Preferences.cacheAlbums);

		category = addCategory(R.string.settings_category_pages);
		addRadioList(category, Preferences.KEY_ALBUMS_LIST_STYLE, R.string.settings_preference_albumsliststyle,
				getString(R.string.settings_preference_albumsliststyle_description), getTexts(ALBUMS_STYLE_TEXTS),
				Preferences.albumsListStyle);
		// displayTabs is a bit mask over TAB_TEXTS, while defaultPage below is a single index into
		// the same texts.
		addMultiChoice(category, Preferences.KEY_DISPLAY_TABS, R.string.settings_preference_displaytabs,
				getString(R.string.settings_preference_displaytabs_description), getTexts(TAB_TEXTS), Preferences.displayTabs);
		addRadioList(category, Preferences.KEY_DEFAULT_PAGE, R.string.settings_preference_defaultpage,
				getString(R.string.settings_preference_defaultpage_description), getTexts(TAB_TEXTS), Preferences.defaultPage);

		category = addCategory(R.string.settings_category_stdlists);
		addEditText(category, Preferences.KEY_ROOT_DIR, R.string.settings_preference_rootdir,
				getString(R.string.settings_preference_rootdir_description), Preferences.rootDir);

		mCharsets = CharsetUtils.getCharsets();
		// The copy lets only the displayed list get the label at 0, while mCharsets keeps the
		// names that onPreferenceChange maps a chosen index back to. The copy's runtime type is
		// String[], so only Strings may be stored in it, as getString returns.
		final CharSequence[] charsetTexts = mCharsets.clone();
		charsetTexts[0] = getString(R.string.settings_preference_defaultcharset_text0);
		// The search starts at 1, so choice 0 stays selected when no later name equals
		// defaultCharset, including a name that is not in the list; if several names match, the
		// last one wins.
		int charset = 0;
		for (int i = 1; i < mCharsets.length; i++) {
			if (mCharsets[i].equals(Preferences.defaultCharset))
				charset = i;
		}
		addRadioList(category, Preferences.KEY_DEFAULT_CHARSET, R.string.settings_preference_defaultcharset,
				getString(R.string.settings_preference_defaultcharset_description), charsetTexts, charset);

		addRadioList(category, Preferences.KEY_CUE_PRETREATMENT, R.string.settings_preference_cuepretreatment,
				getString(R.string.settings_preference_cuepretreatment_description), getTexts(CUE_TEXTS),
				Preferences.cuePretreatment);

		category = addCategory(R.string.settings_category_playback);
		addCheckBox(category, Preferences.KEY_STOP_WHEN_CALL, R.string.settings_preference_stoponcall,
				getString(R.string.settings_preference_stoponcall_description), Preferences.stopOnCall);
		addCheckBox(category, Preferences.KEY_AUTO_PLAYBACK, R.string.settings_preference_autoplayback,
				getString(R.string.settings_preference_autoplayback_description), Preferences.autoPlayback);

		category = addCategory(R.string.settings_category_lockscreen);
		addCheckBox(category, Preferences.KEY_LOCK_SCREEN_SHOW, R.string.settings_preference_lockscreenshow,
				getString(R.string.settings_preference_lockscreenshow_description), Preferences.lockScreenShow);
		addMultiChoice(category, Preferences.KEY_LOCK_SCREEN_SHOW_INFO, R.string.settings_preference_lockscreenshowinfo,
				getString(R.string.settings_preference_lockscreenshowinfo_description), getTexts(LOCK_SCREEN_INFO_TEXTS),
				Preferences.lockScreenShowInfo);

		category = addCategory(R.string.settings_category_notification);
		addMultiChoice(category, Preferences.KEY_NOTIFICATION_SHOW_INFO, R.string.settings_preference_notificationshowinfo,
				getString(R.string.settings_preference_notificationshowinfo_description), getTexts(NOTIFICATION_INFO_TEXTS),
				Preferences.notificationShowInfo);
		addRadioList(category, Preferences.KEY_NOTIFICATION_PRIORITY, R.string.settings_preference_notificationpriority,
				getString(R.string.settings_preference_notificationpriority_description), getTexts(NOTIFICATION_PRIORITY_TEXTS),
				Preferences.notificationPriority);

		category = addCategory(R.string.settings_category_widget);
		addRadioList(category, Preferences.KEY_APPWIDGET_STYLE, R.string.settings_preference_appwidgetstyle,
				getString(R.string.settings_preference_appwidgetstyle_description), getTexts(APPWIDGET_STYLE_TEXTS),
				Preferences.appWidgetStyle);

		// Transparency 0 to 10, shown in per cent.
		final CharSequence[] transparencyTexts = new CharSequence[11];
		// Index i is shown as i times 10 per cent, for example 3 as "30%"; the stored transparency
		// is the index, from 0 to 10.
		for (int i = 0; i < transparencyTexts.length; i++)
			transparencyTexts[i] = (i * 10) + "%";
		addRadioList(category, Preferences.KEY_APPWIDGET_TRANSPARENCY, R.string.settings_preference_appwidgettransparency,
				getString(R.string.settings_preference_appwidgettransparency_description), transparencyTexts,
				Preferences.appWidgetTransparency);
	}

	/**
	 * Resolves the ids in order, so text i lines up with stored value i.
	 */
	private CharSequence[] getTexts(int[] ids) {
		final CharSequence[] texts = new CharSequence[ids.length];
		for (int i = 0; i < ids.length; i++)
			texts[i] = getString(ids[i]);
		return texts;
	}

	private static String formatColor(int color) {
		// The mask drops the alpha byte and %06X pads to six upper-case hex digits; for example
		// 0xFF00000A gives "#00000A".
		return String.format("#%06X", 0xFFFFFF & color);
	}

	private PreferenceCategory addCategory(int title) {
		final PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(title);
		// A category is attached to the screen before it takes preferences.
		getPreferenceScreen().addPreference(category);
		return category;
	}

	private void addPreference(PreferenceCategory category, Preference preference, String key, int title, CharSequence summary) {
		preference.setKey(key);
		// With persistence off, the framework stores nothing; the value is written only in
		// onPreferenceChange, under the same key.
		preference.setPersistent(false);
		preference.setTitle(title);
		preference.setSummary(summary);
		// Dialog preferences, such as the edit text and the multiple choice, get the same title on
		// their dialog.
		if (preference instanceof DialogPreference)
			((DialogPreference) preference).setDialogTitle(title);
		// Set on every preference, so each change reaches onPreferenceChange, whose return value
		// decides whether the preference takes it.
		preference.setOnPreferenceChangeListener(this);
		category.addPreference(preference);
	}

	private void addCheckBox(PreferenceCategory category, String key, int title, CharSequence summary, boolean checked) {
		final CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setChecked(checked);
		addPreference(category, preference, key, title, summary);
	}

	private void addRadioList(PreferenceCategory category, String key, int title, CharSequence summary, CharSequence[] entries, int value) {
		final RadioListPreference preference = new RadioListPreference(this);
		preference.setEntries(entries);
		preference.setValue(value);
		addPreference(category, preference, key, title, summary);
	}

	private void addEditText(PreferenceCategory category, String key, int title, CharSequence summary, String text) {
		final EditTextPreference preference = new EditTextPreference(this);
		preference.setText(text);
		addPreference(category, preference, key, title, summary);
	}

	/**
	 * Entry i stands for bit i of the stored mask (Preferences.isBitSet).
	 */
	private void addMultiChoice(PreferenceCategory category, String key, int title, CharSequence summary, CharSequence[] entries, int bits) {
		// Entry values are the index strings "0", "1", and so on; for example bits 5 (binary 101)
		// with three entries checks "0" and "2".
		final MultiSelectListPreference preference = new MultiSelectListPreference(this);
		final CharSequence[] values = new CharSequence[entries.length];
		final Set<String> checked = new HashSet<String>();
		for (int i = 0; i < entries.length; i++) {
			values[i] = Integer.toString(i);
			if (Preferences.isBitSet(bits, i))
				checked.add(values[i].toString());
		}
		preference.setEntries(entries);
		preference.setEntryValues(values);
		preference.setValues(checked);
		addPreference(category, preference, key, title, summary);
	}

	/**
	 * Packs the chosen entry values of a multiple choice into its bit mask.
	 */
	private static int compress(Preference preference, Object newValue) {
		// The array length is the entry count, so every index string from addMultiChoice fits;
		// unchosen entries stay false. For example, the set {"0", "2"} becomes [true, false,
		// true], the reverse of addMultiChoice.
		final boolean[] values = new boolean[((MultiSelectListPreference) preference).getEntries().length];
		for (Object value : (Set<?>) newValue)
			values[Integer.parseInt((String) value)] = true;
		return Preferences.compress(values);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Each branch puts at most one value, and the single commit after the chain writes it.
		final String key = preference.getKey();
		final SharedPreferences.Editor editor = Preferences.edit();

		if (Preferences.KEY_THEME.equals(key)) {
			// The field is set in the same expression as the put, so code reading Preferences sees
			// the new theme at once, before the commit below.
			editor.putInt(key, Preferences.theme = (Integer) newValue);
			// The summary is set from the resource id of the new value, unlike lists whose summary
			// is a fixed description.
			preference.setSummary(THEME_TEXTS[Preferences.theme]);
		} else if (Preferences.KEY_THEME_BACKGROUND.equals(key)) {
			editor.putInt(key, Preferences.themeBackground = (Integer) newValue);
			preference.setSummary(BACKGROUND_TEXTS[Preferences.themeBackground]);
			// Called after the field has changed, for the background choice and the background
			// path alike.
			ThemeUtils.dropBackgroundDrawable();
		} else if (Preferences.KEY_THEME_BACKGROUND_PATH.equals(key)) {
			editor.putString(key, Preferences.themeBackgroundPath = (String) newValue);
			preference.setSummary(Preferences.themeBackgroundPath);
			ThemeUtils.dropBackgroundDrawable();
		} else if (Preferences.KEY_THEME_LIGHT.equals(key)) {
			editor.putBoolean(key, Preferences.themeLight = (Boolean) newValue);
		} else if (Preferences.KEY_THEME_COLOR.equals(key)) {
			int color;
			try {
				// Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws for
				// others, such as "#12G".
				color = Color.parseColor((String) newValue);
			} catch (Exception e) {
				// No colour: the old value stays.
				return false;
			}
			// An accepted value is stored with its alpha, although the summary and the edit text
			// show only the RGB part.
			editor.putInt(key, Preferences.themeColor = color);
			preference.setSummary(formatColor(color));
		} else if (Preferences.KEY_SIMPLE_ACTION_BAR.equals(key)) {
			editor.putBoolean(key, Preferences.simpleActionBar = (Boolean) newValue);
		} else if (Preferences.KEY_CROP_ALBUM_ART.equals(key)) {
			editor.putBoolean(key, Preferences.cropAlbumArt = (Boolean) newValue);
		} else if (Preferences.KEY_FIND_ART.equals(key)) {
			editor.putBoolean(key, Preferences.findArt = (Boolean) newValue);
		} else if (Preferences.KEY_CACHE_ALBUMS.equals(key)) {
			editor.putBoolean(key, Preferences.cacheAlbums = (Boolean) newValue);
		} else if (Preferences.KEY_ALBUMS_LIST_STYLE.equals(key)) {
			editor.putInt(key, Preferences.albumsListStyle = (Integer) newValue);
		} else if (Preferences.KEY_DISPLAY_TABS.equals(key)) {
			// The new set of index strings becomes a mask; the preference itself keeps the set
			// once the change is accepted.
			editor.putInt(key, Preferences.displayTabs = compress(preference, newValue));
		} else if (Preferences.KEY_DEFAULT_PAGE.equals(key)) {
			editor.putInt(key, Preferences.defaultPage = (Integer) newValue);
		} else if (Preferences.KEY_ROOT_DIR.equals(key)) {
			editor.putString(key, Preferences.rootDir = (String) newValue);
		} else if (Preferences.KEY_DEFAULT_CHARSET.equals(key)) {
			// The charset is stored by name, so the list's own int is refused.
			final int charset = (Integer) newValue;
			// Returning false skips the commit at the end, so this branch commits on its own. A
			// refused value does not move the list, so its selection is set to the chosen index by
			// hand.
			editor.putString(key, Preferences.defaultCharset = mCharsets[charset]).commit();
			((RadioListPreference) preference).setValue(charset);
			return false;
		} else if (Preferences.KEY_CUE_PRETREATMENT.equals(key)) {
			editor.putInt(key, Preferences.cuePretreatment = (Integer) newValue);
		} else if (Preferences.KEY_STOP_WHEN_CALL.equals(key)) {
			editor.putBoolean(key, Preferences.stopOnCall = (Boolean) newValue);
		} else if (Preferences.KEY_AUTO_PLAYBACK.equals(key)) {
			editor.putBoolean(key, Preferences.autoPlayback = (Boolean) newValue);
		} else if (Preferences.KEY_LOCK_SCREEN_SHOW.equals(key)) {
			editor.putBoolean(key, Preferences.lockScreenShow = (Boolean) newValue);
		} else if (Preferences.KEY_LOCK_SCREEN_SHOW_INFO.equals(key)) {
			editor.putInt(key, Preferences.lockScreenShowInfo = compress(preference, newValue));
		} else if (Preferences.KEY_NOTIFICATION_SHOW_INFO.equals(key)) {
			editor.putInt(key, Preferences.notificationShowInfo = compress(preference, newValue));
		} else if (Preferences.KEY_NOTIFICATION_PRIORITY.equals(key)) {
			editor.putInt(key, Preferences.notificationPriority = (Integer) newValue);
		} else if (Preferences.KEY_APPWIDGET_STYLE.equals(key)) {
			editor.putInt(key, Preferences.appWidgetStyle = (Integer) newValue);
		} else if (Preferences.KEY_APPWIDGET_TRANSPARENCY.equals(key)) {
			editor.putInt(key, Preferences.appWidgetTransparency = (Integer) newValue);
		}

		// For a key that no branch matches, nothing was put, the commit writes nothing, and the
		// change is still accepted below.
		editor.commit();

		// Placed widgets are redrawn with the new style or transparency.
		if (Preferences.KEY_APPWIDGET_STYLE.equals(key) || Preferences.KEY_APPWIDGET_TRANSPARENCY.equals(key))
			AppWidgetUpdater.notifyChange(this);

		// True lets the preference keep the new value: the check box flips, the list moves its
		// selection, and the edit text keeps the typed text.
		return true;
	}

}
