package com.ralnotro.player;

import com.ralnotro.player.host.Start;
import com.ralnotro.player.util.Preferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/**
 * Base of the tests: the device of the start (sample library and stand-ins) and settings read
 * afresh, since Preferences keeps them in statics that outlive a test's application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {
	@Before
	public void setUpDevice() throws Exception {
		Field preferences = Preferences.class.getDeclaredField("sPreferences");
		preferences.setAccessible(true);
		preferences.set(null, null);
		Preferences.load(RuntimeEnvironment.getApplication());
		Start.setUpLibrary();
	}
}
