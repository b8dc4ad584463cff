/*
 * Holds shared constants: shuffle and repeat mode values, integer message codes, size and retry
 * limits, and broadcast intent action strings. Classes that implement this interface can use the
 * names without qualification.
 */
package com.ralnotro.player.util;

public interface Constants {
	/**
	 * Shuffle modes are 0 (off) and 1 (on).
	 */
	public static final int SHUFFLE_OFF = 0;

	public static final int SHUFFLE_ON = 1;
	
	/**
	 * Repeat modes range from 0 to 2: off, whole queue, and single track.
	 */
	public static final int REPEAT_OFF = 0;

	public static final int REPEAT_ALL = 1;

	public static final int REPEAT_ONE = 2;

	/**
	 * Message codes 1 to 7 are distinct, so a single switch can tell them apart.
	 */
	public static final int MSG_START_TRACK = 1;

	public static final int MSG_TRACK_ENDED = 2;

	public static final int MSG_OBTAIN_PLAYER = 3;

	public static final int MSG_RELEASE_WAKELOCK = 4;

	public static final int MSG_FOCUS_CHANGE = 5;

	public static final int MSG_FADE_DOWN = 6;

	public static final int MSG_FADE_UP = 7;

	public static final int MAX_HISTORY_SIZE = 100;

	public static final int MAX_OPEN_TRY_COUNT = 5;

	/**
	 * Command actions live in the app's own namespace.
	 */
	public static final String ACTION_COMMAND_CLOSE = "com.ralnotro.player.intent.action.COMMAND_CLOSE";

	public static final String ACTION_COMMAND_STOP = "com.ralnotro.player.intent.action.COMMAND_STOP";

	public static final String ACTION_COMMAND_NEXT = "com.ralnotro.player.intent.action.COMMAND_NEXT";

	public static final String ACTION_COMMAND_PREVIOUS = "com.ralnotro.player.intent.action.COMMAND_PREVIOUS";

	public static final String ACTION_COMMAND_PLAY = "com.ralnotro.player.intent.action.COMMAND_PLAY";

	public static final String ACTION_COMMAND_PAUSE = "com.ralnotro.player.intent.action.COMMAND_PAUSE";

	public static final String ACTION_COMMAND_PLAYPAUSE = "com.ralnotro.player.intent.action.COMMAND_PLAYPAUSE";

	public static final String ACTION_COMMAND_REPEAT = "com.ralnotro.player.intent.action.COMMAND_REPEAT";

	public static final String ACTION_COMMAND_SHUFFLE = "com.ralnotro.player.intent.action.COMMAND_SHUFFLE";

	/**
	 * Each _GLOBAL action uses the com.android.music namespace and is paired with an
	 * app-namespaced twin.
	 */
	public static final String ACTION_META_CHANGED_GLOBAL = "com.android.music.metachanged";

	public static final String ACTION_META_CHANGED = "com.ralnotro.player.intent.action.META_CHANGED";

	public static final String ACTION_PLAYSTATE_CHANGED_GLOBAL = "com.android.music.playstatechanged";

	public static final String ACTION_PLAYSTATE_CHANGED = "com.ralnotro.player.intent.action.PLAYSTATE_CHANGED";

	public static final String ACTION_QUEUE_CHANGED_GLOBAL = "com.android.music.queuechanged";

	public static final String ACTION_QUEUE_CHANGED = "com.ralnotro.player.intent.action.QUEUE_CHANGED";
}
