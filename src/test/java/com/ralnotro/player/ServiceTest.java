/*
 * Plays tracks from Main's Tracks page and checks the playback service from outside. The tests
 * cover its foreground state and notification, the actions a notification or widget sends, the
 * lock-screen RemoteControlClient, audio focus, call state, and its end once no screen is left.
 * The helpers reach the service the way the system would: startService with an action, the
 * notification's RemoteViews applied to a FrameLayout, or a media-button PendingIntent sent with a
 * KeyEvent. Each helper ends with Start.idle, so a test reads state only after the queued work has
 * run. Preferences statics are set directly, just before the step that reads them.
 */
package com.ralnotro.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotro.player.host.Start;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.widget.PlaybackProgressLine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

public class ServiceTest extends AppTestCase {
	/**
	 * Launches Main, opens the Tracks page and taps a row: 0 Coffee, 1 Late Train, 2 Live Set, 3
	 * Neon, 4 Open Road, 5 Sunrise (Ana Lee's tracks are on "Morning Light", which has a cover).
	 */
	public static ActivityController<Main> playFromTracksPage(int row) {
		ActivityController<Main> main = Start.launch();
		((ViewPager) main.get().findViewById(android.R.id.list)).setCurrentItem(4, false);
		// Lets the pager lay out page 4 before its list is read.
		Start.idle();
		AbsListView list = TracksTest.shownList(main.get());
		// getChildAt counts visible children, so a child index equals the list position only while
		// position 0 is the first visible row.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		Start.idle();
		return main;
	}

	/**
	 * Tells the service what a notification or widget button would: starts it with the action.
	 */
	private static void command(String action) {
		Context context = RuntimeEnvironment.getApplication();
		// The explicit component sends the intent to Application.Service, whatever action it
		// carries.
		context.startService(new Intent(action).setComponent(new ComponentName(context, Application.Service.class)));
		Start.idle();
	}

	private static List<Notification> notifications() {
		Context context = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * The only notification, its small or big view applied.
	 */
	private static View notificationView(boolean expanded) {
		// Exactly one notification must exist, so get(0) below is that one.
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		Context context = RuntimeEnvironment.getApplication();
		// RemoteViews.apply inflates real views that findViewById can search; the FrameLayout
		// serves only as the parent for their layout params.
		return (expanded ? notification.bigContentView : notification.contentView).apply(context, new FrameLayout(context));
	}

	private static String text(View view, int id) {
		View text = view.findViewById(id);
		// A field that is not visible reads as null, so a test can tell a hidden field from an
		// empty one.
		return text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : null;
	}

	private static int progressPixel(PlaybackProgressLine line) {
		Bitmap bitmap = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
		line.draw(new Canvas(bitmap));
		// Samples a pixel on the top row at a third of the width; comparing two samples taken
		// seconds apart tells whether the drawn progress moved.
		return bitmap.getPixel(line.getWidth() / 3, 0);
	}

	private static void mediaKey(PendingIntent buttons, int action, int code) {
		try {
			// The Intent given here fills in the PendingIntent's own intent, adding
			// EXTRA_KEY_EVENT to it, as a media button press would.
			buttons.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
		} catch (PendingIntent.CanceledException e) {
			// Fails the test with the cause, so callers need no throws clause.
			throw new AssertionError(e);
		}
		Start.idle();
	}

	private static void idleFor(int ms) {
		// Advances the looper clock, running the delayed messages due within ms; Start.idle then
		// runs whatever those messages posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Start.idle();
	}

	@Test
	public void playingRunsTheServiceInTheForegroundWithItsNotification() {
		ActivityController<Main> main = playFromTracksPage(0);
		Application.Service service = Start.getService(Application.Service.class);

		assertTrue(Application.isPlayerServiceForeground());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// The notification shown is the newest one, which the cover's arrival may have renewed.
		Notification notification = notifications().get(0);
		assertEquals(R.drawable.ic_notification, notification.icon);
		assertEquals(Notification.PRIORITY_DEFAULT, notification.priority);
		// Tapping the notification opens Player.
		assertEquals(Player.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// By default the cover shows, the album and the queue position do not.
		View view = notificationView(false);
		assertEquals("Coffee", text(view, R.id.player_track));
		assertEquals("Ana Lee", text(view, R.id.player_artist));
		// Must be the very bitmap the application holds as the scaled cover, not a copy.
		assertSame(Application.getPlayerAlbumArtScaled(), ((BitmapDrawable) ((ImageView) view.findViewById(R.id.player_art)).getDrawable()).getBitmap());
		// text1 and text2 carry the album and the queue position; both are hidden by default.
		assertNull(text(view, android.R.id.text1));
		assertNull(text(view, android.R.id.text2));

		// The progress line of the bottom bar moves while the service is in the foreground.
		PlaybackProgressLine line = Start.find(main.get().getWindow().getDecorView(), PlaybackProgressLine.class).get(0);
		int before = progressPixel(line);
		idleFor(4000);
		assertNotEquals(before, progressPixel(line));
		// Once its screen is gone, it no longer follows the player.
		main.pause().stop().destroy();
		// With Main destroyed, four more seconds leave the same pixel.
		before = progressPixel(line);
		idleFor(4000);
		assertEquals(before, progressPixel(line));
	}

	@Test
	public void notificationButtonsDriveTheServiceAndCloseEndsIt() {
		playFromTracksPage(0);
		// The view is applied once; its buttons keep their click intents, so later taps reuse it,
		// while each state check applies a fresh view.
		View view = notificationView(true);

		// button3 toggles play and pause; after a pause the small view shows the play icon.
		view.findViewById(R.id.button3).performClick();
		Start.idle();
		assertFalse(Application.isPlayerPlaying());
		ImageView play = (ImageView) notificationView(false).findViewById(R.id.button3);
		assertEquals(R.drawable.ic_action_play_dark, shadowOf(play.getDrawable()).getCreatedFromResId());

		// button4 skips to the next row of the queue, Late Train after Coffee.
		view.findViewById(R.id.button4).performClick();
		Start.idle();
		assertEquals("Late Train", text(notificationView(true), R.id.player_track));

		// button2 goes back to Coffee.
		view.findViewById(R.id.button2).performClick();
		Start.idle();
		assertEquals("Coffee", text(notificationView(false), R.id.player_track));

		view.findViewById(R.id.button3).performClick();
		Start.idle();
		assertTrue(Application.isPlayerPlaying());

		// Close stops playback, leaves the foreground, ends the service and removes its
		// notification.
		view.findViewById(android.R.id.closeButton).performClick();
		Start.idle();
		assertFalse(Application.isPlayerPlaying());
		assertFalse(Application.isPlayerServiceForeground());
		assertNull(Start.getService(Application.Service.class));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void commandsStopPlayAndPause() {
		playFromTracksPage(0);

		// Stop pauses and leaves the foreground; the notification stays.
		command(Application.ACTION_COMMAND_STOP);
		assertFalse(Application.isPlayerPlaying());
		assertFalse(Application.isPlayerServiceForeground());
		assertEquals("Coffee", text(notificationView(false), R.id.player_track));

		// Play brings the service back to the foreground.
		command(Application.ACTION_COMMAND_PLAY);
		assertTrue(Application.isPlayerServiceForeground());
		command(Application.ACTION_COMMAND_PAUSE);
		assertFalse(Application.isPlayerPlaying());
	}

	@Test
	public void notificationInfoBitsAndPriority() {
		// 6 sets bits 1 and 2 and leaves bit 0 clear, so both views show the album and the queue
		// position but no cover.
		Preferences.notificationShowInfo = 6;
		playFromTracksPage(4);

		for (View view : new View[] { notificationView(false), notificationView(true) }) {
			assertEquals("Open Road", text(view, R.id.player_track));
			assertEquals(View.GONE, view.findViewById(R.id.player_art).getVisibility());
			assertEquals("Morning Light", text(view, android.R.id.text1));
			// Open Road is row 4 of the six-track queue, so it shows as position 5 of 6.
			assertEquals("5/6", text(view, android.R.id.text2));
		}

		Preferences.notificationPriority = 1;
		// The play command rebuilds the notification, which reads the new priority value, 1, as
		// PRIORITY_LOW.
		command(Application.ACTION_COMMAND_PLAY);
		assertEquals(Notification.PRIORITY_LOW, notifications().get(0).priority);
	}

	@Test
	public void lockScreenClientCarriesStateAndMetadata() {
		playFromTracksPage(0);
		Application.Service service = Start.getService(Application.Service.class);
		// The client and its state are read from private fields by name, since the test has no
		// other way to see them.
		RemoteControlClient client = ReflectionHelpers.getField(service, "mRemoteControlClient");
		MediaMetadata metadata = ReflectionHelpers.getField(client, "mMediaMetadata");

		assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
		assertEquals("Coffee", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
		assertEquals("Ana Lee", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
		// With the default bits, the album name carries the queue position: Coffee is 1 of 6.
		assertEquals("Morning Light (1/6)", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
		assertEquals(1, metadata.getLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER));
		assertNotNull(metadata.getBitmap(MediaMetadata.METADATA_KEY_ART));

		// Its media buttons reach the service; a key counts once, on its press.
		PendingIntent buttons = ReflectionHelpers.getField(client, "mRcMediaIntent");
		mediaKey(buttons, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Late Train", ((MediaMetadata) ReflectionHelpers.getField(client, "mMediaMetadata")).getString(MediaMetadata.METADATA_KEY_TITLE));
		// Previous returns to Coffee before the pause is checked.
		mediaKey(buttons, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);

		// Bit 1 alone: the album without numbers, and no cover.
		Preferences.lockScreenShowInfo = 2;
		mediaKey(buttons, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
		// Only the press toggles playback; if the release counted too, playback would resume and
		// the assertion below would fail.
		mediaKey(buttons, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
		assertFalse(Application.isPlayerPlaying());
		metadata = ReflectionHelpers.getField(client, "mMediaMetadata");
		assertEquals(RemoteControlClient.PLAYSTATE_PAUSED, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
		assertEquals("Morning Light", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
		assertFalse(metadata.containsKey(MediaMetadata.METADATA_KEY_TRACK_NUMBER));
		assertNull(metadata.getBitmap(MediaMetadata.METADATA_KEY_ART));

		// Without lockScreenShow, or once stopped, there is no client.
		Preferences.lockScreenShow = false;
		// The play command updates the client state; with lockScreenShow false, the field is left
		// null.
		command(Application.ACTION_COMMAND_PLAY);
		assertNull(ReflectionHelpers.getField(service, "mRemoteControlClient"));
	}

	@Test
	public void audioFocusPausesResumesAndDucks() {
		playFromTracksPage(0);
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The listener the service passed with its last focus request.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		// The platform MediaPlayer inside the application's player, reached by reflection so its
		// volume can be read from the shadow.
		android.media.MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Application.class, "sPlayer"), "mMediaPlayer");

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		Start.idle();
		assertFalse(Application.isPlayerPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Start.idle();
		assertTrue(Application.isPlayerPlaying());

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// One second of looper time lets the volume change finish; playback goes on, ducked to
		// 0.2.
		idleFor(1000);
		assertTrue(Application.isPlayerPlaying());
		assertEquals(.2f, shadowOf(player).getLeftVolume(), .001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idleFor(1000);
		assertEquals(1f, shadowOf(player).getLeftVolume(), .001f);

		// A lasting loss pauses for good, and a transient loss while paused resumes nothing.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		Start.idle();
		// After a lasting loss, the transient loss and the gain that follows resume nothing.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Start.idle();
		assertFalse(Application.isPlayerPlaying());
	}

	@Test
	public void callsPauseAndResumeAsSet() {
		playFromTracksPage(0);
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

		// A ringing call pauses playback; going off hook and then idle resumes it.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Start.idle();
		assertFalse(Application.isPlayerPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Start.idle();
		assertTrue(Application.isPlayerPlaying());

		// Only playback that the call paused resumes.
		Application.playerPause();
		// Paused by hand before the call, so the end of the call leaves it paused.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Start.idle();
		assertFalse(Application.isPlayerPlaying());

		// With autoPlayback off, a call still pauses playback but its end does not resume it.
		Preferences.autoPlayback = false;
		Application.playerPlay();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Start.idle();
		assertFalse(Application.isPlayerPlaying());

		// With stopOnCall off, an off-hook call does not pause playback.
		Preferences.stopOnCall = false;
		Application.playerPlay();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Start.idle();
		assertTrue(Application.isPlayerPlaying());
	}

	@Test
	public void leavingEveryScreenWhilePausedStopsTheService() {
		ActivityController<Main> main = playFromTracksPage(0);

		// Playing, the service outlives the screens.
		main.pause().stop();
		Start.idle();
		assertNotNull(Start.getService(Application.Service.class));

		// With Main back and playback paused, the service stays while a screen is shown; stopping
		// that screen ends it and its notification.
		main.restart().resume();
		Application.playerPause();
		Start.idle();
		assertNotNull(Start.getService(Application.Service.class));
		main.pause().stop();
		Start.idle();
		assertNull(Start.getService(Application.Service.class));
		assertTrue(notifications().isEmpty());
	}
}
