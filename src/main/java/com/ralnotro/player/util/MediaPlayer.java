/*
 * Wraps android.media.MediaPlayer to play a whole file or a slice named by CueUtils path metadata,
 * and reports positions and durations relative to the slice start. The platform player does not
 * stop at the slice end. So this object, as a Runnable on mChecker, polls at most once per
 * MAX_DELAY ms. When the slice is used up, it pauses and calls onMediaPlayerCompleted.
 * setDataSource must succeed, as shown by isInitialized, before start or seek. A media server
 * death rebuilds the platform player and reports onMediaPlayerError.
 */
package com.ralnotro.player.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Handler;

public class MediaPlayer implements android.media.MediaPlayer.OnErrorListener, Runnable {
	/**
	 * Longest wait between polls; once a poll finds at most this much time left, the next poll
	 * ends the slice.
	 */
	private static final int MAX_DELAY = 1000;

	private final Context mContext;
	
	private android.media.MediaPlayer mMediaPlayer;
	
	/**
	 * Bound to the Looper of the constructing thread, so polls run there and that thread needs a
	 * looper.
	 */
	private Handler mChecker = new Handler();
	
	private boolean mIsInitialized = false;
	
	/**
	 * The highest slice-relative position seen since the last load, start or seek; -1 means none
	 * yet.
	 */
	private int mHighestPosition = -1;
	/**
	 * This holds the time left at the last poll. MAX_VALUE means no poll has run since the last
	 * load, start or seek.
	 */
	private int mLastTickTime = Integer.MAX_VALUE;
	
	/**
	 * Slice bounds within the file, in ms; after setDataSource, mEndTime is at most the file's
	 * duration.
	 */
	private int mStartTime;
	private int mEndTime;
	
	public MediaPlayer(Context context) {
		mContext = context;

		initMediaPlayer();
	}
	
	private void initMediaPlayer() {
		mMediaPlayer = new android.media.MediaPlayer();
		mMediaPlayer.setOnErrorListener(this);
	}

	public void setDataSource(String path) {
		if (CueUtils.hasMeta(path)) {
			CueUtils.PathMeta meta = CueUtils.extractMeta(path);
			
			path = meta.path;
			
			mStartTime = meta.startTime;
			mEndTime = meta.endTime;
			
			// A missing or non-positive E field leaves endTime at 0, so the slice runs to the end
			// of the file.
			if (mEndTime <= mStartTime)
				mEndTime = Integer.MAX_VALUE;
		} else {
			mStartTime = 0;
			mEndTime = Integer.MAX_VALUE;
		}
		
		try {
			// reset() returns the player to idle so that a new data source can be set.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepare();
		} catch (Exception e) {
			// On failure the slice bounds keep their new values but the player is unusable until
			// the next successful load.
			mIsInitialized = false;
			return;
		}

		// For example, a 300000 ms file with endTime MAX_VALUE gets endTime 300000. A start at or
		// past the end falls back to 0.
		if (mMediaPlayer.getDuration()<mEndTime) {
			mEndTime = mMediaPlayer.getDuration();
			
			if (mStartTime>=mEndTime) {
				mStartTime = 0;
			}
		}
		
		// Drops any poll left over from the previous track.
		mChecker.removeCallbacks(this);
		
		if (mStartTime>0)
			mMediaPlayer.seekTo(mStartTime);
		
		// Announces this audio session so that audio effect apps can attach to it.
		Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
		intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
		intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, mContext.getPackageName());

		mContext.sendBroadcast(intent);
		
		mLastTickTime = Integer.MAX_VALUE;
		mHighestPosition = -1;
		
		mIsInitialized = true;
	}
	
	@Override
	public void run() {
		initTimer();
	}
	
	public boolean isInitialized() {
		return (mIsInitialized);
	}
	
	// Polls the position and reports completion once the track segment end is reached
	private void initTimer() {
		// Removing first keeps at most one poll queued.
		mChecker.removeCallbacks(this);
		
		int position = getPosition();
		
		if (position>mHighestPosition)
			mHighestPosition = position;
		
		int duration = getDuration();
		// Using the highest position keeps a slight backward jitter from extending playback.
		int remainingTime = duration - mHighestPosition;
		
		// Example: duration 200000 and position 199400 leave 600 ms, so the next poll runs 600 ms
		// later. Because mLastTickTime is then 600, which is not above MAX_DELAY, that poll
		// completes. A position below the highest seen, or no time left, also completes.
		if ((remainingTime>0) && (position>=mHighestPosition) && (mLastTickTime>MAX_DELAY)) {
			mLastTickTime = remainingTime;
			mChecker.postDelayed(this, Math.min(remainingTime, MAX_DELAY));
		} else {
			mLastTickTime = Integer.MAX_VALUE;
			
			// Pausing rather than stopping keeps a slice from playing on into the next one.
			mMediaPlayer.pause();
			
			if (null != mOnMediaPlayerStateChangedListener)
				mOnMediaPlayerStateChangedListener.onMediaPlayerCompleted();
		}
	}
	
	public void start() {
		mMediaPlayer.start();
		mHighestPosition = getPosition();
		// A poll from before a pause must not end the track at once.
		mLastTickTime = Integer.MAX_VALUE;
		
		// Polls once immediately, which also schedules the next poll.
		initTimer();
	}

	public void stop() {
		mChecker.removeCallbacks(this);
		
		// reset() is only called on a prepared player; afterwards a new setDataSource is required.
		if (mIsInitialized)
			mMediaPlayer.reset();
		
		mIsInitialized = false;
	}

	public void release() {
		stop();
		// The platform player is not recreated, so this object cannot be used after release.
		mMediaPlayer.release();
	}

	public void pause() {
		// Polling stops so completion cannot fire while paused; start() resumes it.
		mChecker.removeCallbacks(this);
		mMediaPlayer.pause();
	}

	@Override
	public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
		// Any error stops polling.
		mChecker.removeCallbacks(this);

		switch (what) {
		// After a media server death the player is unusable, so its listener is detached and a
		// fresh player is built; the caller must load a source again.
		case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			mIsInitialized = false;
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.release();
			initMediaPlayer();

			if (null != mOnMediaPlayerStateChangedListener)
				mOnMediaPlayerStateChangedListener.onMediaPlayerError();
			
			return true;
		default:
			break;
		}

		// Other error codes return false and are left to the platform player's default handling.
		return false;
	}
	
	private OnMediaPlayerStateChangedListener mOnMediaPlayerStateChangedListener;
	
	public void setOnMediaPlayerStateChangedListener(OnMediaPlayerStateChangedListener onMediaPlayerStateChangedListener) {
		mOnMediaPlayerStateChangedListener = onMediaPlayerStateChangedListener;
	}

	public int getDuration() {
		// The slice length, capped by the file's duration.
		return Math.min(mMediaPlayer.getDuration(), mEndTime-mStartTime);
	}
	
	public int getPosition() {
		// For example, slice start 205000 and player position 210000 give 5000.
		return mMediaPlayer.getCurrentPosition() - mStartTime;
	}
	
	/**
	 * where is relative to the segment start. Resetting the baseline keeps a backward seek from
	 * ending the track. Until the seek completes the player may still report the old position,
	 * so the target is the baseline and the poll waits for the seek to be handled.
	 */
	public void seek(int where) {
		mMediaPlayer.seekTo(mStartTime + where);
		mHighestPosition = where;
		mLastTickTime = Integer.MAX_VALUE;
		
		mChecker.removeCallbacks(this);
		if (mMediaPlayer.isPlaying())
			mChecker.post(this);
	}
	
	public void setVolume(float vol) {
		mMediaPlayer.setVolume(vol, vol);
	}
	
	public int getAudioSessionId() {
		return mMediaPlayer.getAudioSessionId();
	}
	
	/**
	 * onMediaPlayerCompleted fires when the slice end is reached; onMediaPlayerError fires after
	 * the player has been rebuilt following a media server death.
	 */
	public static interface OnMediaPlayerStateChangedListener {
		public void onMediaPlayerCompleted();
		public void onMediaPlayerError();
	}
}
