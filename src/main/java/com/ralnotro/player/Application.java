package com.ralnotro.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ralnotro.player.appwidget.AppWidgetUpdater;
import com.ralnotro.player.database.PlaybackData;
import com.ralnotro.player.util.AlbumArtUtils;
import com.ralnotro.player.util.CharsetUtils;
import com.ralnotro.player.util.Constants;
import com.ralnotro.player.util.CueUtils;
import com.ralnotro.player.util.MediaPlayer;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

/**
 * Holds the player: the queue, the modes and the playing track live in static members, so every
 * screen reads and drives them at once on the main thread. The Service keeps playback alive with
 * its notification, and carries out commands, lock screen, audio focus and call handling.
 */
@SuppressLint("HandlerLeak")
public class Application extends android.app.Application implements Constants {
	/**
	 * Keys of the saved player state.
	 */
	private static final String STATE_QUEUE_POSITION	= "queuePosition";
	private static final String STATE_PLAY_POSITION		= "playPosition";
	private static final String STATE_REPEAT_MODE		= "repeatMode";
	private static final String STATE_SHUFFLE_MODE		= "shuffleMode";

	/**
	 * Previous restarts a track that has played longer than this, in ms.
	 */
	private static final int RESTART_THRESHOLD			= 3000;

	/**
	 * The longer side of the small cover copy, in dp.
	 */
	private static final int SCALED_ART_SIZE			= 128;

	private static Context sContext;

	private static Handler sHandler;

	private static MediaPlayer sPlayer;

	private static ArrayList<Track> sQueue = new ArrayList<Track>();

	/**
	 * 0-based, -1 while the queue is empty.
	 */
	private static int sQueuePosition = -1;

	/**
	 * Played tracks, the newest last. Shuffle avoids them and previous walks them back.
	 */
	private static final ArrayList<Track> sHistory = new ArrayList<Track>();

	private static final Random sRandom = new Random();

	private static int sRepeatMode = REPEAT_OFF;
	private static int sShuffleMode = SHUFFLE_OFF;

	/**
	 * The wanted play state. While a track opens it tells whether it starts once open.
	 */
	private static boolean sIsPlaying = false;

	/**
	 * True from the first play until stop or close: the service keeps the foreground meanwhile.
	 */
	private static boolean sIsActive = false;

	/**
	 * True from an open request until the track is open.
	 */
	private static boolean sHasAsyncAction = false;

	/**
	 * The position the track opens at, in ms; it is also saved while the track is not open.
	 */
	private static long sPendingSeek = 0;

	/**
	 * Failed opens in a row.
	 */
	private static int sOpenFailCount = 0;

	private static boolean sPausedByFocusLoss = false;
	private static boolean sPausedByCall = false;

	private static float sVolume = 1f;

	private static String sAlbumName;
	private static long sAudioId = -1;
	private static long sAlbumId = -1;

	private static Bitmap sAlbumArt;
	private static Bitmap sAlbumArtScaled;
	private static boolean sLoadingAlbumArt = false;

	/**
	 * Counts cover loads, so only the newest one is taken.
	 */
	private static int sAlbumArtRequest = 0;

	/**
	 * Keys of the screens on view.
	 */
	private static final HashSet<Integer> sServiceUsers = new HashSet<Integer>();

	private static Service sService;

	private static final AudioManager.OnAudioFocusChangeListener sFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			sHandler.obtainMessage(MSG_FOCUS_CHANGE, focusChange, 0).sendToTarget();
		}
	};

	public static class Track {
		/**
		 * The row it was read from, e.g. a playlist entry's _id, or -1.
		 */
		public final long id;
		public final String artist;
		public final String title;
		/**
		 * May carry cue segment meta, see CueUtils.extractMeta.
		 */
		public final String path;

		public Track(String artist, String title, String path) {
			this(-1, artist, title, path);
		}

		public Track(long id, String artist, String title, String path) {
			this.id = id;
			this.artist = artist;
			this.title = title;
			this.path = path;
		}

		public boolean compare(int pathHashCode) {
			return Utils.getPathHashCode(path) == pathHashCode;
		}

		public boolean compare(Track track) {
			return TextUtils.equals(path, track.path);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		sContext = this;

		Preferences.load(this);

		sHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_START_TRACK:
					onOpenTrack();
					break;
				case MSG_TRACK_ENDED:
					onTrackEnded();
					break;
				case MSG_FOCUS_CHANGE:
					onFocusChange(msg.arg1);
					break;
				case MSG_FADE_DOWN:
					// Down to 20% in steps of 5%.
					sVolume -= .05f;
					if (sVolume > .2f)
						sHandler.sendEmptyMessageDelayed(MSG_FADE_DOWN, 10);
					else
						sVolume = .2f;
					sPlayer.setVolume(sVolume);
					break;
				case MSG_FADE_UP:
					// Back up in steps of 1%.
					sVolume += .01f;
					if (sVolume < 1f)
						sHandler.sendEmptyMessageDelayed(MSG_FADE_UP, 10);
					else
						sVolume = 1f;
					sPlayer.setVolume(sVolume);
					break;
				}
			}
		};

		sPlayer = new MediaPlayer(this);
		sPlayer.setOnMediaPlayerStateChangedListener(new MediaPlayer.OnMediaPlayerStateChangedListener() {
			@Override
			public void onMediaPlayerCompleted() {
				sHandler.sendEmptyMessage(MSG_TRACK_ENDED);
			}

			@Override
			public void onMediaPlayerError() {
				// The player was rebuilt, so the track opens again.
				openTrack(sQueuePosition, sIsPlaying, 0, false);
			}
		});

		// Set again here, so every new instance starts from a clean player.
		sQueue = new ArrayList<Track>();
		sQueuePosition = -1;
		sHistory.clear();
		sIsPlaying = sIsActive = sHasAsyncAction = sLoadingAlbumArt = false;
		sPausedByFocusLoss = sPausedByCall = false;
		sOpenFailCount = 0;
		sVolume = 1f;
		sAlbumName = null;
		sAudioId = sAlbumId = -1;
		sAlbumArt = sAlbumArtScaled = null;
		sServiceUsers.clear();
		sService = null;

		// The saved player comes back as a paused track at its position.
		final ArrayList<Track> queue = PlaybackData.getPlaylist(this, PlaybackData.PLAYLIST_CURRENT);
		PlaybackData.StateList states = PlaybackData.getStates(this);

		// Without an answer of the database the defaults apply.
		if (states == null)
			states = new PlaybackData.StateList(null);

		sRepeatMode = (int) states.get(STATE_REPEAT_MODE, REPEAT_OFF);
		sShuffleMode = (int) states.get(STATE_SHUFFLE_MODE, SHUFFLE_OFF);

		if (queue != null && queue.size() > 0) {
			sQueue = queue;

			int position = (int) states.get(STATE_QUEUE_POSITION, 0);
			if (position < 0 || position >= queue.size())
				position = 0;

			openTrack(position, false, states.get(STATE_PLAY_POSITION, 0), true);
		}
	}

	/* Queue */

	/**
	 * A copy the caller may keep.
	 */
	public static ArrayList<Track> getPlayerQueue() {
		return new ArrayList<Track>(sQueue);
	}

	public static int getPlayerQueueLength() {
		return sQueue.size();
	}

	public static int getPlayerQueuePosition() {
		return sQueuePosition;
	}

	public static Track getPlayerAudioInfo() {
		return sQueuePosition >= 0 ? sQueue.get(sQueuePosition) : null;
	}

	public static int getPlayerAudioHashCode() {
		final Track track = getPlayerAudioInfo();
		return track != null ? Utils.getPathHashCode(track.path) : -1;
	}

	/**
	 * Replaces the queue and plays from position; -1 turns shuffle on and plays a random track.
	 */
	public static void playerPlayQueue(ArrayList<Track> list, int position) {
		if (list.isEmpty())
			return;

		if (position < 0) {
			sShuffleMode = SHUFFLE_ON;
			position = sRandom.nextInt(list.size());
		}

		sQueue = new ArrayList<Track>(list);
		sHistory.clear();
		sOpenFailCount = 0;
		sPausedByFocusLoss = sPausedByCall = false;

		saveQueue();
		openTrack(position, true, 0, true);
		notifyChange(ACTION_QUEUE_CHANGED, ACTION_QUEUE_CHANGED_GLOBAL);
	}

	/**
	 * Appends to the queue. Into an empty queue the first track loads paused.
	 */
	public static void playerAddToQueue(ArrayList<Track> list) {
		if (list.isEmpty())
			return;

		sQueue.addAll(list);
		saveQueue();

		if (sQueuePosition < 0)
			openTrack(0, false, 0, true);
		else
			notifyChange(ACTION_META_CHANGED, null); // the track's place in the queue, e.g. 6/7

		notifyChange(ACTION_QUEUE_CHANGED, ACTION_QUEUE_CHANGED_GLOBAL);
	}

	/**
	 * The queue screen moved the entry at from to to: list is the new order. The current track
	 * keeps playing and its position follows it.
	 */
	public static void playerUpdateSort(Track[] list, int from, int to) {
		final Track current = getPlayerAudioInfo();

		int position = sQueuePosition;
		if (position == from)
			position = to;
		else if (from < position && position <= to)
			position--;
		else if (to <= position && position < from)
			position++;

		// The screen leaves out entries of missing files, so the current track is looked up
		// when the count does not fit.
		if (position < 0 || position >= list.length || list[position] != current)
			position = Arrays.asList(list).indexOf(current);

		final ArrayList<Track> queue = new ArrayList<Track>(Arrays.asList(list));

		if (position >= 0)
			setQueue(queue, position, true);
		else
			setQueue(queue, Math.min(Math.max(sQueuePosition, 0), queue.size() - 1), false);
	}

	/**
	 * Drops every entry with one of the paths. Removing the current one moves on to the next, or
	 * to the start of the queue after its end.
	 */
	public static void playerRemoveTrack(String... paths) {
		final HashSet<String> removed = new HashSet<String>(Arrays.asList(paths));
		final ArrayList<Track> queue = new ArrayList<Track>();

		int position = -1;
		boolean keepTrack = false;

		for (int i = 0; i < sQueue.size(); i++) {
			if (i == sQueuePosition) {
				// The entry that follows the current one lands here, if the current one goes.
				position = queue.size();
				keepTrack = !removed.contains(sQueue.get(i).path);
			}
			if (!removed.contains(sQueue.get(i).path))
				queue.add(sQueue.get(i));
		}

		if (position >= queue.size())
			position = 0;

		setQueue(queue, position, keepTrack);
	}

	/**
	 * Takes a changed queue. With keepTrack the current track stays at position, else the track
	 * at position opens in the current play state.
	 */
	private static void setQueue(ArrayList<Track> queue, int position, boolean keepTrack) {
		sQueue = queue;
		saveQueue();

		if (queue.isEmpty()) {
			clearTrack();
		} else if (keepTrack) {
			sQueuePosition = position;
			notifyChange(ACTION_META_CHANGED, null);
		} else {
			sOpenFailCount = 0;
			openTrack(position, sIsPlaying, 0, true);
		}

		notifyChange(ACTION_QUEUE_CHANGED, ACTION_QUEUE_CHANGED_GLOBAL);
	}

	/**
	 * The queue is empty: playback ends and the track data goes.
	 */
	private static void clearTrack() {
		sHandler.removeMessages(MSG_TRACK_ENDED);
		sHandler.removeMessages(MSG_START_TRACK);
		sPlayer.stop();

		sQueuePosition = -1;
		sIsPlaying = sIsActive = sHasAsyncAction = sLoadingAlbumArt = false;
		sPendingSeek = 0;
		sAlbumName = null;
		sAudioId = sAlbumId = -1;
		sAlbumArt = sAlbumArtScaled = null;
		sAlbumArtRequest++;

		abandonAudioFocus();
		notifyChange(ACTION_META_CHANGED, ACTION_META_CHANGED_GLOBAL);
		notifyChange(ACTION_PLAYSTATE_CHANGED, ACTION_PLAYSTATE_CHANGED_GLOBAL);
	}

	/**
	 * Written before the track changes, so it does not meet the state writer of the change.
	 */
	private static void saveQueue() {
		PlaybackData.remakePlaylist(sContext, PlaybackData.PLAYLIST_CURRENT, sQueue.toArray(new Track[sQueue.size()]), sQueue.size());
	}

	/* Opening */

	/**
	 * Makes the track at position current and posts its opening. It starts once open when play
	 * is set, at seek ms.
	 */
	private static void openTrack(int position, boolean play, long seek, boolean addToHistory) {
		sQueuePosition = position;
		sIsPlaying = play;
		sHasAsyncAction = true;
		sPendingSeek = seek;

		final Track track = sQueue.get(position);

		if (addToHistory) {
			sHistory.add(track);
			if (sHistory.size() > MAX_HISTORY_SIZE)
				sHistory.remove(0);
		}

		// The old track stops at once, so nothing plays until the new one is open.
		sPlayer.stop();

		loadTrackInfo(track);

		sAlbumArt = sAlbumArtScaled = null;
		sLoadingAlbumArt = false;
		sAlbumArtRequest++;

		// The end of the old track, if still pending, no longer counts.
		sHandler.removeMessages(MSG_TRACK_ENDED);
		sHandler.removeMessages(MSG_START_TRACK);
		sHandler.sendEmptyMessage(MSG_START_TRACK);

		notifyChange(ACTION_META_CHANGED, ACTION_META_CHANGED_GLOBAL);
	}

	private static void onOpenTrack() {
		final Track track = getPlayerAudioInfo();

		sPlayer.setDataSource(track.path);
		sHasAsyncAction = false;

		if (!sPlayer.isInitialized()) {
			// A track that was only to be shown stays as it is; play tries it again.
			if (sIsPlaying)
				skipFailedTrack();
			else
				notifyChange(ACTION_META_CHANGED, null);
			return;
		}

		sOpenFailCount = 0;

		if (sPendingSeek > 0)
			sPlayer.seek((int) sPendingSeek);
		sPendingSeek = 0;

		loadAlbumArt(track);

		// The duration is known now.
		notifyChange(ACTION_META_CHANGED, null);

		if (sIsPlaying)
			startPlayback();
	}

	private static void skipFailedTrack() {
		final int position = ++sOpenFailCount < MAX_OPEN_TRY_COUNT ? findNext(sRepeatMode != REPEAT_OFF) : -1;

		if (position >= 0) {
			openTrack(position, true, 0, true);
		} else {
			sOpenFailCount = 0;
			stop();
			showToast(R.string.text_error, false);
		}
	}

	private static void onTrackEnded() {
		if (sRepeatMode == REPEAT_ONE) {
			sPlayer.seek(0);
			sPlayer.start();
			return;
		}

		final int position = findNext(sRepeatMode == REPEAT_ALL);

		if (position >= 0) {
			openTrack(position, true, 0, true);
		} else {
			// The end of the queue: playback stops and the last track waits at its start.
			sPlayer.seek(0);
			stop();
		}
	}

	/**
	 * The queue position that follows the current one, or -1 at the end of the queue, which wrap
	 * passes over. Shuffle picks a random track that is not in the history; when every track is
	 * in it, a new round starts (with wrap).
	 */
	private static int findNext(boolean wrap) {
		if (sQueue.isEmpty())
			return -1;

		if (sShuffleMode == SHUFFLE_ON) {
			ArrayList<Integer> candidates = new ArrayList<Integer>();

			for (int i = 0; i < sQueue.size(); i++)
				if (!sHistory.contains(sQueue.get(i)))
					candidates.add(i);

			if (candidates.isEmpty()) {
				if (!wrap)
					return -1;

				// Only the current track stays recent.
				final Track current = getPlayerAudioInfo();
				sHistory.clear();
				sHistory.add(current);

				for (int i = 0; i < sQueue.size(); i++)
					if (i != sQueuePosition || sQueue.size() == 1)
						candidates.add(i);
			}

			return candidates.get(sRandom.nextInt(candidates.size()));
		}

		if (sQueuePosition + 1 < sQueue.size())
			return sQueuePosition + 1;

		return wrap ? 0 : -1;
	}

	/* Transport */

	public static void playerPlay() {
		sPausedByFocusLoss = sPausedByCall = false;
		play();
	}

	public static void playerPause() {
		sPausedByFocusLoss = sPausedByCall = false;
		pause();
	}

	public static boolean isPlayerPlaying() {
		return sIsPlaying;
	}

	private static void playerPlayPause() {
		if (sIsPlaying)
			playerPause();
		else
			playerPlay();
	}

	private static void play() {
		if (sQueuePosition < 0 || sIsPlaying)
			return;

		if (sHasAsyncAction) {
			// It starts once open.
			sIsPlaying = true;
			notifyChange(ACTION_PLAYSTATE_CHANGED, ACTION_PLAYSTATE_CHANGED_GLOBAL);
		} else if (!sPlayer.isInitialized()) {
			sOpenFailCount = 0;
			openTrack(sQueuePosition, true, sPendingSeek, false);
		} else {
			startPlayback();
		}
	}

	private static void startPlayback() {
		final AudioManager audioManager = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);

		if (audioManager.requestAudioFocus(sFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			sIsPlaying = false;
			notifyChange(ACTION_PLAYSTATE_CHANGED, ACTION_PLAYSTATE_CHANGED_GLOBAL);
			return;
		}

		sHandler.removeMessages(MSG_FADE_DOWN);
		sHandler.removeMessages(MSG_FADE_UP);
		sPlayer.setVolume(sVolume = 1f);
		sPlayer.start();

		sIsPlaying = sIsActive = true;

		if (sService == null)
			sContext.startService(new Intent(sContext, Service.class));

		notifyChange(ACTION_PLAYSTATE_CHANGED, ACTION_PLAYSTATE_CHANGED_GLOBAL);
	}

	private static void pause() {
		if (!sIsPlaying)
			return;

		sIsPlaying = false;

		if (sPlayer.isInitialized())
			sPlayer.pause();

		notifyChange(ACTION_PLAYSTATE_CHANGED, ACTION_PLAYSTATE_CHANGED_GLOBAL);
	}

	/**
	 * Pauses and ends the active state, so the service leaves the foreground.
	 */
	private static void stop() {
		sPausedByFocusLoss = sPausedByCall = false;
		sIsPlaying = sIsActive = false;

		if (sPlayer.isInitialized())
			sPlayer.pause();

		abandonAudioFocus();
		notifyChange(ACTION_PLAYSTATE_CHANGED, ACTION_PLAYSTATE_CHANGED_GLOBAL);
	}

	private static void abandonAudioFocus() {
		((AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(sFocusListener);
	}

	/**
	 * Returns whether another track started.
	 */
	public static boolean playerNext() {
		final int position = findNext(sRepeatMode != REPEAT_OFF);

		if (position < 0)
			return false;

		sOpenFailCount = 0;
		openTrack(position, sIsPlaying, 0, true);
		return true;
	}

	/**
	 * With restartFirst, a track that has played for more than 3 s restarts instead. Returns
	 * whether another track started.
	 */
	public static boolean playerPrevious(boolean restartFirst) {
		if (sQueuePosition < 0)
			return false;

		if (restartFirst && getPlayerPosition() > RESTART_THRESHOLD) {
			playerSeek(0);
			return false;
		}

		int position = -1;

		if (sShuffleMode == SHUFFLE_ON) {
			// Walks the history back; entries no longer queued are passed over.
			while (position < 0 && sHistory.size() > 1) {
				sHistory.remove(sHistory.size() - 1);
				position = sQueue.indexOf(sHistory.get(sHistory.size() - 1));
			}
		} else if (sQueuePosition > 0) {
			position = sQueuePosition - 1;
		} else if (sRepeatMode != REPEAT_OFF) {
			position = sQueue.size() - 1;
		}

		if (position < 0)
			return false;

		sOpenFailCount = 0;
		openTrack(position, sIsPlaying, 0, sShuffleMode != SHUFFLE_ON);
		return true;
	}

	public static void playerSeek(long ms) {
		// Screens pass -1 when they have no target.
		if (ms < 0)
			return;

		if (sPlayer.isInitialized())
			sPlayer.seek((int) ms);
		else
			sPendingSeek = ms;
	}

	/**
	 * In ms, -1 when unknown.
	 */
	public static long getPlayerPosition() {
		return sPlayer.isInitialized() ? sPlayer.getPosition() : -1;
	}

	/**
	 * In ms, -1 when unknown.
	 */
	public static long getPlayerDuration() {
		return sPlayer.isInitialized() ? sPlayer.getDuration() : -1;
	}

	public static int getPlayerAudioSessionId() {
		return sPlayer.getAudioSessionId();
	}

	public static boolean isPlayerHasAsyncAction() {
		return sHasAsyncAction;
	}

	/* Modes */

	public static int getPlayerRepeatMode() {
		return sRepeatMode;
	}

	/**
	 * REPEAT_OFF, then REPEAT_ALL, then REPEAT_ONE, then off again.
	 */
	public static void playerCycleRepeat() {
		sRepeatMode = sRepeatMode == REPEAT_OFF ? REPEAT_ALL : sRepeatMode == REPEAT_ALL ? REPEAT_ONE : REPEAT_OFF;
		notifyChange(ACTION_PLAYSTATE_CHANGED, ACTION_PLAYSTATE_CHANGED_GLOBAL);
	}

	public static int getPlayerShuffleMode() {
		return sShuffleMode;
	}

	public static void playerToggleShuffle() {
		sShuffleMode = sShuffleMode == SHUFFLE_ON ? SHUFFLE_OFF : SHUFFLE_ON;
		notifyChange(ACTION_PLAYSTATE_CHANGED, ACTION_PLAYSTATE_CHANGED_GLOBAL);
	}

	/* Focus */

	private static void onFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_LOSS:
			sPausedByFocusLoss = false;
			pause();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (sIsPlaying) {
				pause();
				sPausedByFocusLoss = true;
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			sHandler.removeMessages(MSG_FADE_UP);
			sHandler.sendEmptyMessage(MSG_FADE_DOWN);
			break;
		case AudioManager.AUDIOFOCUS_GAIN:
			if (sPausedByFocusLoss) {
				sPausedByFocusLoss = false;
				play();
			} else {
				sHandler.removeMessages(MSG_FADE_DOWN);
				sHandler.sendEmptyMessage(MSG_FADE_UP);
			}
			break;
		}
	}

	/* Now-playing data */

	public static String getPlayerTrackName() {
		final Track track = getPlayerAudioInfo();
		return track != null ? track.title : null;
	}

	/**
	 * With checkUnknown, MediaStore's unknown marker gives null too.
	 */
	public static String getPlayerArtistName(boolean checkUnknown) {
		final Track track = getPlayerAudioInfo();
		return track != null ? checkUnknown(track.artist, checkUnknown) : null;
	}

	/**
	 * With checkUnknown, MediaStore's unknown marker gives null too.
	 */
	public static String getPlayerAlbumName(boolean checkUnknown) {
		return checkUnknown(sAlbumName, checkUnknown);
	}

	private static String checkUnknown(String value, boolean checkUnknown) {
		return checkUnknown && MediaStore.UNKNOWN_STRING.equals(value) ? null : value;
	}

	/**
	 * The library _id of the current file, -1 when it is not in the library.
	 */
	public static long getPlayerAudioId() {
		return sAudioId;
	}

	/**
	 * Looks the file up in the library, else reads the album from its tags.
	 */
	private static void loadTrackInfo(Track track) {
		final String path = CueUtils.extractMeta(track.path).path;

		sAlbumName = null;
		sAudioId = sAlbumId = -1;

		final Cursor cursor = sContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID },
				MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				sAudioId = cursor.getLong(0);
				sAlbumName = CharsetUtils.decodeFrom8bit(cursor.getString(1));
				sAlbumId = cursor.getLong(2);
			}
			cursor.close();
		}

		if (sAudioId < 0) {
			try {
				final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(path);
				sAlbumName = CharsetUtils.obtainRetrieverData(retriever).album;
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	public static Bitmap getPlayerAlbumArt() {
		return sAlbumArt;
	}

	/**
	 * A small copy for the bottom bar, the notification and the widgets.
	 */
	public static Bitmap getPlayerAlbumArtScaled() {
		return sAlbumArtScaled;
	}

	public static boolean isPlayerLoadingAlbumArt() {
		return sLoadingAlbumArt;
	}

	/**
	 * Off the main thread: the album's art of the library, else the embedded picture, else (with
	 * findArt) an image in the file's folder.
	 */
	private static void loadAlbumArt(Track track) {
		final int request = ++sAlbumArtRequest;
		final String path = CueUtils.extractMeta(track.path).path;
		final long albumId = sAlbumId;
		final int scaledSize = (int) (SCALED_ART_SIZE * sContext.getResources().getDisplayMetrics().density);

		sLoadingAlbumArt = true;

		new Thread() {
			@Override
			public void run() {
				Bitmap art = null;

				if (albumId >= 0) {
					final Cursor cursor = sContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Audio.Albums.ALBUM_ART }, MediaStore.Audio.Albums._ID + "=?",
							new String[] { Long.toString(albumId) }, null);

					if (cursor != null) {
						if (cursor.moveToFirst() && cursor.getString(0) != null)
							art = BitmapFactory.decodeFile(cursor.getString(0));
						cursor.close();
					}
				}

				if (art == null) {
					try {
						final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						retriever.setDataSource(path);
						final byte[] picture = retriever.getEmbeddedPicture();
						if (picture != null)
							art = BitmapFactory.decodeByteArray(picture, 0, picture.length);
						retriever.release();
					} catch (Exception e) {
					}
				}

				if (art == null && Preferences.findArt) {
					final String artPath = AlbumArtUtils.findArtInFolder(new File(path).getParent());
					if (artPath != null)
						art = BitmapFactory.decodeFile(artPath);
				}

				final Bitmap result = art;
				final Bitmap scaled = art != null ? Utils.scaleBitmap(art, scaledSize) : null;

				sHandler.post(new Runnable() {
					@Override
					public void run() {
						// A newer track has its own load.
						if (request == sAlbumArtRequest) {
							sAlbumArt = result;
							sAlbumArtScaled = scaled;
							sLoadingAlbumArt = false;
							notifyChange(ACTION_META_CHANGED, null);
						}
					}
				});
			}
		}.start();
	}

	/* Changes */

	/**
	 * Broadcasts the change (the global twin with artist, album, track and playing), then brings
	 * the widgets, the service and the saved state up to date.
	 */
	private static void notifyChange(String action, String globalAction) {
		sContext.sendBroadcast(new Intent(action));

		if (globalAction != null) {
			sContext.sendBroadcast(new Intent(globalAction)
					.putExtra("artist", getPlayerArtistName(false))
					.putExtra("album", getPlayerAlbumName(false))
					.putExtra("track", getPlayerTrackName())
					.putExtra("playing", sIsPlaying));
		}

		AppWidgetUpdater.notifyChange(sContext);

		if (sService != null)
			sService.update();

		saveState();
	}

	private static void saveState() {
		final long position = sPlayer.isInitialized() ? sPlayer.getPosition() : sPendingSeek;

		PlaybackData.putStates(sContext,
				new PlaybackData.State(STATE_QUEUE_POSITION, sQueuePosition),
				new PlaybackData.State(STATE_PLAY_POSITION, (int) Math.max(position, 0)),
				new PlaybackData.State(STATE_REPEAT_MODE, sRepeatMode),
				new PlaybackData.State(STATE_SHUFFLE_MODE, sShuffleMode));
	}

	public static void showToast(int resId, boolean longDuration) {
		Toast.makeText(sContext, resId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/* Service */

	/**
	 * A screen on view; key is the screen's hashCode.
	 */
	public static void markServiceUsed(int key) {
		sServiceUsers.add(key);
	}

	/**
	 * When no screen is on view and nothing plays, the state is saved and the service stops.
	 */
	public static void markServiceUnused(int key) {
		sServiceUsers.remove(key);

		if (sServiceUsers.isEmpty() && !sIsPlaying) {
			saveState();
			stopPlayerService();
		}
	}

	/**
	 * True exactly while the service is in the foreground.
	 */
	public static boolean isPlayerServiceForeground() {
		return sService != null && sService.mForeground;
	}

	private static void stopPlayerService() {
		if (sService != null) {
			final Service service = sService;
			sService = null;
			service.release();
			service.stopSelf();
		}
	}

	public static class Service extends android.app.Service {
		private static final int NOTIFICATION_ID = 1;

		/**
		 * Notification priorities by the notificationPriority setting: default, low, min, high,
		 * max.
		 */
		private static final int[] PRIORITIES = { Notification.PRIORITY_DEFAULT, Notification.PRIORITY_LOW,
				Notification.PRIORITY_MIN, Notification.PRIORITY_HIGH, Notification.PRIORITY_MAX };

		private boolean mForeground = false;

		private boolean mNotificationShown = false;

		private RemoteControlClient mRemoteControlClient;

		private PendingIntent mMediaButtonIntent;

		private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if (state == TelephonyManager.CALL_STATE_IDLE) {
					if (sPausedByCall) {
						sPausedByCall = false;
						if (Preferences.autoPlayback)
							play();
					}
				} else if (Preferences.stopOnCall && sIsPlaying) {
					pause();
					sPausedByCall = true;
				}
			}
		};

		@Override
		public void onCreate() {
			super.onCreate();

			sService = this;

			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			final String action = intent.getAction();

			if (ACTION_COMMAND_PLAY.equals(action)) {
				playerPlay();
			} else if (ACTION_COMMAND_PAUSE.equals(action)) {
				playerPause();
			} else if (ACTION_COMMAND_PLAYPAUSE.equals(action)) {
				playerPlayPause();
			} else if (ACTION_COMMAND_NEXT.equals(action)) {
				playerNext();
			} else if (ACTION_COMMAND_PREVIOUS.equals(action)) {
				playerPrevious(true);
			} else if (ACTION_COMMAND_REPEAT.equals(action)) {
				playerCycleRepeat();
			} else if (ACTION_COMMAND_SHUFFLE.equals(action)) {
				playerToggleShuffle();
			} else if (ACTION_COMMAND_STOP.equals(action)) {
				stop();
			} else if (ACTION_COMMAND_CLOSE.equals(action)) {
				stop();
				saveState();
				stopPlayerService();
				return START_NOT_STICKY;
			} else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
				onMediaButton(intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
			}

			if (sService == this)
				update();

			return START_NOT_STICKY;
		}

		@Override
		public void onDestroy() {
			release();

			if (sService == this)
				sService = null;

			super.onDestroy();
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		private void onMediaButton(KeyEvent event) {
			if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
				return;

			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				playerPlayPause();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				playerPlay();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				playerPause();
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				playerNext();
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				playerPrevious(true);
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				stop();
				break;
			}
		}

		/**
		 * While active the service is in the foreground with the notification. Stopped, the
		 * notification stays and follows the changes; with an empty queue it goes.
		 */
		private void update() {
			if (getPlayerAudioInfo() == null) {
				if (mNotificationShown) {
					stopForeground(true);
					mForeground = mNotificationShown = false;
				}
			} else if (sIsActive) {
				final Notification notification = makeNotification();

				if (!mForeground) {
					startForeground(NOTIFICATION_ID, notification);
					mForeground = mNotificationShown = true;
					// The progress lines run only while the service is in the foreground.
					sendBroadcast(new Intent(ACTION_PLAYSTATE_CHANGED));
				} else {
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
				}
			} else {
				if (mForeground) {
					stopForeground(false);
					mForeground = false;
				}

				if (mNotificationShown)
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, makeNotification());
			}

			updateRemoteControl();
		}

		/**
		 * Leaves the foreground, removes the notification and the lock screen client and stops
		 * listening to calls.
		 */
		private void release() {
			stopForeground(true);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
			mForeground = mNotificationShown = false;

			unregisterRemoteControl((AudioManager) getSystemService(AUDIO_SERVICE));

			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		private PendingIntent makeCommand(String action) {
			return PendingIntent.getService(this, 0, new Intent(action).setComponent(new ComponentName(this, Service.class)), 0);
		}

		private Notification makeNotification() {
			final Intent intent = new Intent(this, Player.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			final Notification notification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.ic_notification)
					.setContent(makeNotificationViews(R.layout.notification, false))
					.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
					.getNotification();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification.priority = PRIORITIES[Preferences.notificationPriority];
				notification.bigContentView = makeNotificationViews(R.layout.notification_expanded, true);
			}

			return notification;
		}

		/**
		 * Track and artist; by the bits of notificationShowInfo the cover (0), the album (1) and
		 * the queue position (2).
		 */
		private RemoteViews makeNotificationViews(int layoutId, boolean expanded) {
			final RemoteViews views = new RemoteViews(getPackageName(), layoutId);
			final int info = Preferences.notificationShowInfo;

			final String track = getPlayerTrackName();
			final String artist = getPlayerArtistName(true);

			views.setTextViewText(R.id.player_track, track != null ? track : getString(R.string.text_unknown));
			views.setTextViewText(R.id.player_artist, artist != null ? artist : getString(R.string.text_unknown));

			if (Preferences.isBitSet(info, 0)) {
				final Bitmap art = getPlayerAlbumArtScaled();
				views.setImageViewBitmap(R.id.player_art, art != null ? art
						: AppWidgetUpdater.makeNoCoverImage(getPlayerArtistName(false), getPlayerAlbumName(false)));
			} else {
				views.setViewVisibility(R.id.player_art, View.GONE);
			}

			if (Preferences.isBitSet(info, 1)) {
				final String album = getPlayerAlbumName(true);
				views.setTextViewText(android.R.id.text1, album != null ? album : getString(R.string.text_unknown));
			} else {
				views.setViewVisibility(android.R.id.text1, View.GONE);
			}

			if (Preferences.isBitSet(info, 2))
				views.setTextViewText(android.R.id.text2, Integer.toString(getPlayerQueuePosition() + 1) + "/" + Integer.toString(getPlayerQueueLength()));
			else
				views.setViewVisibility(android.R.id.text2, View.GONE);

			views.setImageViewResource(R.id.button3, sIsPlaying ? R.drawable.ic_action_pause_dark : R.drawable.ic_action_play_dark);

			if (expanded)
				views.setOnClickPendingIntent(R.id.button2, makeCommand(ACTION_COMMAND_PREVIOUS));
			views.setOnClickPendingIntent(R.id.button3, makeCommand(ACTION_COMMAND_PLAYPAUSE));
			views.setOnClickPendingIntent(R.id.button4, makeCommand(ACTION_COMMAND_NEXT));
			views.setOnClickPendingIntent(android.R.id.closeButton, makeCommand(ACTION_COMMAND_CLOSE));

			return views;
		}

		/**
		 * With lockScreenShow, a client is registered while active: play state, title and artist;
		 * by the bits of lockScreenShowInfo the cover (0), the album (1), the track number and the
		 * queue length (2).
		 */
		private void updateRemoteControl() {
			final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

			if (!Preferences.lockScreenShow || !sIsActive || getPlayerAudioInfo() == null) {
				unregisterRemoteControl(audioManager);
				return;
			}

			if (mRemoteControlClient == null) {
				final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(this, Service.class));
				mMediaButtonIntent = PendingIntent.getService(this, 0, intent, 0);

				// The lock screen shows the client of the media button receiver on top.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					audioManager.registerMediaButtonEventReceiver(mMediaButtonIntent);

				mRemoteControlClient = new RemoteControlClient(mMediaButtonIntent);
				mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
						| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
						| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
						| RemoteControlClient.FLAG_KEY_MEDIA_STOP);
				audioManager.registerRemoteControlClient(mRemoteControlClient);
			}

			mRemoteControlClient.setPlaybackState(sIsPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);

			final int info = Preferences.lockScreenShowInfo;
			final RemoteControlClient.MetadataEditor editor = mRemoteControlClient.editMetadata(true);

			editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getPlayerTrackName());
			editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, getPlayerArtistName(true));

			// The client recycles the bitmaps it is given, so it gets a copy.
			final Bitmap art = getPlayerAlbumArt();
			if (Preferences.isBitSet(info, 0) && art != null)
				editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, art.copy(art.getConfig(), false));

			String album = Preferences.isBitSet(info, 1) ? getPlayerAlbumName(true) : null;

			// The editor takes no key for a track count, so the queue length goes into the album
			// line, e.g. "Album (3/12)", as on the large widget.
			if (Preferences.isBitSet(info, 2)) {
				editor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, getPlayerQueuePosition() + 1);

				final String numbers = Integer.toString(getPlayerQueuePosition() + 1) + "/" + Integer.toString(getPlayerQueueLength());
				album = album != null ? album + " (" + numbers + ")" : numbers;
			}

			if (album != null)
				editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);

			editor.apply();
		}

		private void unregisterRemoteControl(AudioManager audioManager) {
			if (mRemoteControlClient != null) {
				audioManager.unregisterRemoteControlClient(mRemoteControlClient);
				mRemoteControlClient = null;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					audioManager.unregisterMediaButtonEventReceiver(mMediaButtonIntent);
			}
		}
	}
}
