/*
 * Checks the three home-screen widget sizes against the player: what they show, where a tap on
 * their body leads, what their buttons change, and how the Settings style and transparency restyle
 * them. ShadowAppWidgetManager takes the launcher's place. placeWidgets must run first, because it
 * fills mWidgets and the three widget ids that text, icon and click read from. The button ids map
 * to different actions on each size, so each click below names its widget.
 */
package com.ralnotro.player.appwidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotro.player.Application;
import com.ralnotro.player.AppTestCase;
import com.ralnotro.player.Main;
import com.ralnotro.player.Player;
import com.ralnotro.player.R;
import com.ralnotro.player.ServiceTest;
import com.ralnotro.player.Settings;
import com.ralnotro.player.host.Start;
import com.ralnotro.player.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTestCase {
	/**
	 * Set by placeWidgets, and null until it runs.
	 */
	private ShadowAppWidgetManager mWidgets;
	/**
	 * Ids returned by createWidget, one widget per provider.
	 */
	private int mLarge, mNormal, mSmall;

	/**
	 * Places one widget of each size, as the launcher would.
	 */
	private void placeWidgets() {
		mWidgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		mLarge = mWidgets.createWidget(LargeProvider.class, R.layout.appwidget_dark_large);
		mNormal = mWidgets.createWidget(NormalProvider.class, R.layout.appwidget_dark_normal);
		mSmall = mWidgets.createWidget(SmallProvider.class, R.layout.appwidget_dark_small);
	}

	private String text(int widget, int id) {
		return ((TextView) mWidgets.getViewFor(widget).findViewById(id)).getText().toString();
	}

	private int icon(int widget, int id) {
		// Yields the resource id the drawable was created from, so icons are compared by their
		// R.drawable id.
		return shadowOf(((ImageView) mWidgets.getViewFor(widget).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void click(int widget, int id) {
		mWidgets.getViewFor(widget).findViewById(id).performClick();
		Start.idle();
	}

	@Test
	public void widgetsShowNowPlayingAndTheirButtonsDriveTheService() {
		placeWidgets();
		// With nothing played yet, the large widget's track line shows the unknown text.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_unknown), text(mLarge, R.id.player_track));

		ServiceTest.playFromTracksPage(0);
		// All three sizes show the same track and artist once playback starts.
		for (int widget : new int[] { mLarge, mNormal, mSmall }) {
			assertEquals("Coffee", text(widget, R.id.player_track));
			assertEquals("Ana Lee", text(widget, R.id.player_artist));
		}
		// The large widget also shows the album with the position, here 1 of 6.
		assertEquals("Morning Light (1/6)", text(mLarge, android.R.id.text1));
		assertNotNull(((ImageView) mWidgets.getViewFor(mNormal).findViewById(R.id.player_art)).getDrawable());
		// button3 on the large widget toggles playback, and it shows the pause icon while playing.
		assertEquals(R.drawable.ic_action_pause_dark, icon(mLarge, R.id.button3));

		// A tap on the body opens Player while playing, else Main.
		mWidgets.getViewFor(mNormal).findViewById(android.R.id.content).performClick();
		assertEquals(Player.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// Pausing from the large widget also changes the small widget's button2 to the play icon,
		// so every size is refreshed.
		click(mLarge, R.id.button3);
		assertFalse(Application.isPlayerPlaying());
		assertEquals(R.drawable.ic_action_play_dark, icon(mSmall, R.id.button2));
		mWidgets.getViewFor(mSmall).findViewById(android.R.id.content).performClick();
		assertEquals(Main.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		click(mSmall, R.id.button2);
		assertTrue(Application.isPlayerPlaying());

		// Late Train has no cover: the large widget shows the placeholder.
		click(mNormal, R.id.button4);
		assertEquals("Late Train", text(mSmall, R.id.player_track));
		Bitmap art = ((BitmapDrawable) ((ImageView) mWidgets.getViewFor(mLarge).findViewById(R.id.player_art)).getDrawable()).getBitmap();
		assertTrue(art.sameAs(AppWidgetUpdater.makeNoCoverImage("Ben Ortiz", "City Nights")));
		// button1 on the small widget goes back. On the large widget, button4 goes forward and
		// button2 goes back, returning to Coffee.
		click(mSmall, R.id.button1);
		assertEquals("Coffee", text(mLarge, R.id.player_track));
		click(mLarge, R.id.button4);
		click(mLarge, R.id.button2);
		assertEquals("Coffee", text(mNormal, R.id.player_track));

		// button1 cycles repeat on the large and normal widgets, first to all and then to one, and
		// the icon changes on the other sizes as well.
		click(mLarge, R.id.button1);
		assertEquals(Application.REPEAT_ALL, Application.getPlayerRepeatMode());
		assertEquals(R.drawable.ic_action_repeat_all, icon(mNormal, R.id.button1));
		click(mNormal, R.id.button1);
		assertEquals(R.drawable.ic_action_repeat_one, icon(mLarge, R.id.button1));
		// button5 on the normal widget turns shuffle on.
		click(mNormal, R.id.button5);
		assertEquals(Application.SHUFFLE_ON, Application.getPlayerShuffleMode());
		assertEquals(R.drawable.ic_action_shuffle_on, icon(mLarge, R.id.button5));
	}

	@Test
	public void styleAndTransparencyFromTheSettings() {
		placeWidgets();
		PreferenceActivity settings = Robolectric.buildActivity(Settings.class).setup().get();

		for (String key : new String[] { Preferences.KEY_APPWIDGET_STYLE, Preferences.KEY_APPWIDGET_TRANSPARENCY }) {
			Preference preference = settings.findPreference(key);
			// Each listener is called directly with the new value, 1 for style and 3 for
			// transparency, and must return true to accept it.
			assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, key == Preferences.KEY_APPWIDGET_STYLE ? 1 : 3));
		}

		// Light: dark text on a light background, whose alpha 3 of 10 lowers to 178 of 255.
		for (int widget : new int[] { mLarge, mNormal, mSmall }) {
			View view = mWidgets.getViewFor(widget);
			// The track text becomes black at alpha 0xDD.
			assertEquals(0xDD000000, ((TextView) view.findViewById(R.id.player_track)).getCurrentTextColor());
			assertEquals(178, ((ImageView) view.findViewById(android.R.id.background)).getImageAlpha());
		}
		// The light style also switches the button icons to their light variants.
		assertEquals(R.drawable.ic_action_play_light, icon(mSmall, R.id.button2));
	}
}
