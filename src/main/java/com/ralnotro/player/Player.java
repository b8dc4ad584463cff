/*
 * Runs the now-playing screen: it picks a layout from tablet size, aspect ratio and orientation,
 * wires the transport buttons to static player calls on Application, and keeps the time and seek
 * bar current through a Handler that reposts the activity itself as a Runnable. The delay for each
 * repost comes from refreshNow. Between onStart and onStop a broadcast receiver refreshes track
 * info and button states on meta and play-state changes. Seek-bar drags and long holds on
 * previous/next share mNewTrackingPosition and mLastTrackingUpdateTime: live seeks are throttled
 * to one per 200 ms, and one final seek is made on release. On portrait phones, onGlobalLayout
 * fills the spare height below the square album art with spacer views or padding.
 */
package com.ralnotro.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnotro.player.app.SearchableActivity;
import com.ralnotro.player.database.PlaybackData;
import com.ralnotro.player.util.Constants;
import com.ralnotro.player.util.CueUtils;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.util.ThemeUtils;
import com.ralnotro.player.util.Utils;
import com.ralnotro.player.widget.AlbumCoverController;
import com.ralnotro.player.widget.SwitchingImageButton;
import com.ralnotro.player.widget.TrackInfoView;

/**
 * The activity implements Runnable itself, so the same object can be posted to mRefreshHandler in
 * onStart and removed again in onStop.
 */
@SuppressLint("HandlerLeak")
public class Player extends SearchableActivity implements Runnable, SeekBar.OnSeekBarChangeListener, SwitchingImageButton.RewindListener,
		View.OnClickListener, Constants, ThemeUtils.Styleable, ViewTreeObserver.OnGlobalLayoutListener {
	
	/**
	 * Hold duration in ms after which scanning switches from SCAN_STEP to SCAN_BOOST.
	 */
	private static final int	SCAN_THRESHOLD				= 5000;
	/**
	 * Milliseconds of track skipped per millisecond of hold, up to SCAN_THRESHOLD. A 3000 ms hold
	 * moves 3000 * 20 = 60000 ms.
	 */
	private static final int	SCAN_STEP					= 20;
	/**
	 * Milliseconds skipped per millisecond of hold beyond the threshold. A 7000 ms hold moves 5000
	 * * 20 + 2000 * 60 = 220000 ms.
	 */
	private static final int	SCAN_BOOST					= 60;
	
	/**
	 * Minimum gap between live seeks during a drag or a hold; positions in between are only shown,
	 * not sent to the player.
	 */
	private static final int	SEEKER_REFRESH_TIME_MS		= 200;
	
	/**
	 * Track length in ms, cached by updateMusicInfo. A value of zero or less means unknown, which
	 * disables the seek bar and shows "--:--".
	 */
	private long				mDuration;
	
	private AlbumCoverController	mAlbumArt;
	
	private ImageButton			mRepeat;
	private SwitchingImageButton mPrevious;
	private SwitchingImageButton mNext;
	private ImageButton			mPlay;
	private ImageButton			mShuffle;
	private SeekBar				mProgress;
	
	private TextView			mCurrentTime;
	private TextView			mTotalTime;
	
	private TrackInfoView		mTrackInfoView;
	
	/**
	 * Time of the most recent finish() of any Player instance. It is static so that other
	 * activities can check it through overridePendingTransitionIfNeeded.
	 */
	private static long sFinishTime = 0;
	
	/**
	 * Registered in onStart and unregistered in onStop. Only a meta change reloads track info and
	 * duration; both actions refresh the menu and all three state buttons.
	 */
	private final BroadcastReceiver mMediaStatusReceiver	= new BroadcastReceiver() {
																@Override
																public void onReceive(Context context, Intent intent) {
																	if (intent.getAction().equals(ACTION_META_CHANGED)) {
																		updateMusicInfo();
																	}
																	invalidateOptionsMenu();
																	setPauseButtonImage();
																	setShuffleButtonImage();
																	setRepeatButtonImage();
																}
															};
	
	/**
	 * Built during construction on the main thread, so run() and refreshNow touch views on the UI
	 * thread.
	 */
	private final Handler		mRefreshHandler 		= new Handler();
	
	private MenuItem			mSearchMenuItem;
	
	/**
	 * A value of -1 means nothing is being tracked, and refreshNow shows the player's own
	 * position. A value of 0 or more overrides the displayed position during a drag or hold, and
	 * it is the target of the final seek.
	 */
	private long				mNewTrackingPosition 	= -1;
	
	private ThemeUtils.ThemeData mThemeData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept so that onStart can compare it with the current theme data and restart the activity
		// if the theme changed meanwhile.
		mThemeData = ThemeUtils.setStyle(this);
		
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final Configuration configuration = getResources().getConfiguration();
		
		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		final boolean tablet = Utils.isTablet(configuration);
		// Tablets count as landscape only when width/height is 1.6 or more. For example, 1280x800
		// gives 1.6 and the landscape layout, while 1024x768 gives 1.33 and the large layout.
		// Phones go by the reported orientation.
		final boolean landscape = tablet ? ((float)displayMetrics.widthPixels / displayMetrics.heightPixels >= 1.6f) : (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
		
		setContentView(landscape ? R.layout.audio_player_land : tablet ? R.layout.audio_player_large : R.layout.audio_player);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		ThemeUtils.setBackground(this);
		
		mTrackInfoView 	= (TrackInfoView) findViewById(R.id.player_track);
		mTotalTime 		= (TextView) findViewById(R.id.player_time_total);
		mCurrentTime 	= (TextView) findViewById(R.id.player_time_current);
		mAlbumArt 		= (AlbumCoverController) findViewById(R.id.player_art);
		mRepeat 		= (ImageButton) findViewById(R.id.button1);
		mPrevious 		= (SwitchingImageButton) findViewById(R.id.button2);
		mPlay 			= (ImageButton) findViewById(R.id.button3);
		mNext 			= (SwitchingImageButton) findViewById(R.id.button4);
		mShuffle 		= (ImageButton) findViewById(R.id.button5);
		
		mAlbumArt.setOnClickListener(this);
		mAlbumArt.setMode(landscape ? AlbumCoverController.Mode.LANDSCAPE : tablet ? AlbumCoverController.Mode.LARGE : AlbumCoverController.Mode.DEFAULT);
		
		mRepeat.setOnClickListener(this);
		// Button highlight uses the user theme color when the action bar is inversed, otherwise a
		// fixed blue. The same rule is repeated for every transport button.
		mRepeat.setBackgroundDrawable(Utils.makeSelectorDrawable(getThemeData().actionBarInversed ? Preferences.themeColor : 0xFF33B5E5));
		mRepeat.setContentDescription(getString(R.string.player_repeat_all));
		mRepeat.setImageResource(getThemeData().interfaceLight ? R.drawable.ic_action_repeat_light : R.drawable.ic_action_repeat_dark);
		Utils.setContentDescriptionViewer(mRepeat);
		
		mPrevious.setRewindListener(this, SwitchingImageButton.Direction.BACKWARD);
		mPrevious.setOnClickListener(this);
		mPrevious.setBackgroundDrawable(Utils.makeSelectorDrawable(getThemeData().actionBarInversed ? Preferences.themeColor : 0xFF33B5E5));
		mPrevious.setContentDescription(getString(R.string.player_previous));
		mPrevious.setImageResource(getThemeData().interfaceLight ? R.drawable.ic_action_previous_light : R.drawable.ic_action_previous_dark);
		
		mPlay.setOnClickListener(this);
		mPlay.setBackgroundDrawable(Utils.makeSelectorDrawable(getThemeData().actionBarInversed ? Preferences.themeColor : 0xFF33B5E5));
		mPlay.setContentDescription(getString(R.string.player_play));
		mPlay.setImageResource(getThemeData().interfaceLight ? R.drawable.ic_action_play_light : R.drawable.ic_action_play_dark);
		Utils.setContentDescriptionViewer(mPlay);
		
		mNext.setRewindListener(this, SwitchingImageButton.Direction.FORWARD);
		mNext.setOnClickListener(this);
		mNext.setBackgroundDrawable(Utils.makeSelectorDrawable(getThemeData().actionBarInversed ? Preferences.themeColor : 0xFF33B5E5));
		mNext.setContentDescription(getString(R.string.player_next));
		mNext.setImageResource(getThemeData().interfaceLight ? R.drawable.ic_action_next_light : R.drawable.ic_action_next_dark);
		
		mShuffle.setOnClickListener(this);
		mShuffle.setBackgroundDrawable(Utils.makeSelectorDrawable(getThemeData().actionBarInversed ? Preferences.themeColor : 0xFF33B5E5));
		mShuffle.setContentDescription(getString(R.string.player_shuffle_on));
		mShuffle.setImageResource(getThemeData().interfaceLight ? R.drawable.ic_action_shuffle_light : R.drawable.ic_action_shuffle_dark);
		Utils.setContentDescriptionViewer(mShuffle);
		
		mProgress = (SeekBar) findViewById(android.R.id.progress);
		mProgress.setOnSeekBarChangeListener(this);
		// The bar works in per-mille of the track: 0 is the start and 1000 is the end. refreshNow
		// and onProgressChanged convert using mDuration.
		mProgress.setMax(1000);

		mContent = (ViewGroup)findViewById(android.R.id.content);
		
		final View artParent = (View)mAlbumArt.getParent();
		ThemeUtils.setActionBarStyle(this, artParent, true);
		
		// Only portrait phones get spacers. Other layouts never register the listener, so
		// onGlobalLayout stays idle.
		if (!tablet && !landscape) {
			mDecorationsNecessary = true;
			artParent.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
		
		updateMusicInfo();
	}
	
	/**
	 * Spacer views added by onGlobalLayout. They are kept so the next pass can remove them before
	 * adding new ones.
	 */
	private final View[]		mDecorations			= new View[5];
	private ViewGroup			mContent;
	private boolean				mDecorationsNecessary	= false;
	/**
	 * Extra height (art height minus width) for which the spacers were last built. It is used to
	 * skip layout passes where nothing changed.
	 */
	private int					mDecorationsHeight		= 0;
	
	@Override
	public void onGlobalLayout() {
		if (mDecorationsNecessary) {
			int newImageDecosHeight = 0;
			// Spare height is how much taller the art view is than it is wide. For a 400x700 px
			// view it is 300.
			if ((newImageDecosHeight = (mAlbumArt.getHeight() - mAlbumArt.getWidth())) != mDecorationsHeight) {
				mDecorationsHeight = newImageDecosHeight;
				final float density = getResources().getDisplayMetrics().density;
				final LinearLayout contentLayer = (LinearLayout)mContent.getChildAt(0);
				
				// Clears the previous spacers first, so the layout never holds two sets.
				for (int i = 0; i < mDecorations.length; i++) {
					if (mDecorations[i] != null) {
						contentLayer.removeView(mDecorations[i]);
						mDecorations[i] = null;
					}
				}
				
				// At 64dp or more, the spare height is split into outer thirds and an inner part.
				// For example, 300 px gives outer 100 and middle 100, which splits into inner 33
				// and rest 34.
				if (newImageDecosHeight >= (density * 64)) {
					final int outerHeight = (int) (newImageDecosHeight / 3f), middleHeight = newImageDecosHeight - outerHeight - outerHeight, innerHeight = (int) (middleHeight / 3f), restHeight = middleHeight - innerHeight - innerHeight;
					contentLayer.addView(mDecorations[0] = new View(this), 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, outerHeight));
					// Added before the two inserts below, so after they shift the list this spacer
					// sits after the view that follows the track info. The resulting order is [3],
					// track info, [2], that view, [1].
					contentLayer.addView(mDecorations[1] = new View(this), contentLayer.indexOfChild(mTrackInfoView) + 2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, restHeight));
					contentLayer.addView(mDecorations[2] = new View(this), contentLayer.indexOfChild(mTrackInfoView) + 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, innerHeight));
					contentLayer.addView(mDecorations[3] = new View(this), contentLayer.indexOfChild(mTrackInfoView), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, innerHeight));
					contentLayer.addView(mDecorations[4] = new View(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, outerHeight));
					// Only the top and bottom spacers are tinted. The three inner ones stay
					// transparent.
					mDecorations[0].setBackgroundColor(0x44000000);
					mDecorations[4].setBackgroundColor(0x44000000);
					mTrackInfoView.setShowAlbums(true);
				} else if (newImageDecosHeight >= (density * 32)) {
					final int upperHeight = (int) (newImageDecosHeight / 2f), lowerHeight = newImageDecosHeight - upperHeight;
					contentLayer.addView(mDecorations[0] = new View(this), 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, upperHeight));
					contentLayer.addView(mDecorations[1] = new View(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lowerHeight));
					mDecorations[0].setBackgroundColor(0x44000000);
					mDecorations[1].setBackgroundColor(0x44000000);
					mTrackInfoView.setShowAlbums(true);
				} else if (newImageDecosHeight > 0) {
					final int upperHeight = (int) (newImageDecosHeight / 2f), lowerHeight = newImageDecosHeight - upperHeight;
					mContent.setPadding(0, upperHeight, 0, lowerHeight);
					mTrackInfoView.setShowAlbums(true);
				} else if (newImageDecosHeight < 0) {
					mTrackInfoView.setShowAlbums(false);
				}
				// After a positive height is handled, the next layout pass is compared against
				// zero rather than against the height just handled.
				if (newImageDecosHeight > 0) {
					mDecorationsHeight = 0;
				}
			}
		}
	}
	
	@Override
	public ThemeUtils.ThemeData getThemeData() {
		return mThemeData;
	}
	
	@Override
	public void onClick(final View view) {
		if (view == mRepeat) {
			Application.playerCycleRepeat();
		} else if (view == mPrevious) {
			Application.playerPrevious(true);
		} else if (view == mPlay) {
			doPauseResume();
		} else if (view == mNext) {
			Application.playerNext();
		} else if (view == mShuffle) {
			Application.playerToggleShuffle();
		} else if (view == mAlbumArt) {
			// The album art opens the track list of the currently playing playlist.
			startActivity(new Intent(this, Tracks.class).putExtra("id", PlaybackData.PLAYLIST_CURRENT).putExtra("type", 3));
			overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		}
	}
	
	@Override
	protected void onStart() {
		// Registers this instance by hash code; onStop releases the same key.
		Application.markServiceUsed(hashCode());
		
		final IntentFilter statusFilter = new IntentFilter();
		statusFilter.addAction(ACTION_META_CHANGED);
		statusFilter.addAction(ACTION_PLAYSTATE_CHANGED);
		registerReceiver(mMediaStatusReceiver, statusFilter);
		
		updateMusicInfo();
		invalidateOptionsMenu();
		setPauseButtonImage();
		setShuffleButtonImage();
		setRepeatButtonImage();
		// Starts the refresh loop. run() reposts itself with the delay that refreshNow returns.
		mRefreshHandler.post(this); // update play position
		
		super.onStart();
		
		// The theme changed while the screen was in the background, so the activity is restarted
		// with its original intent to apply it.
		if (!mThemeData.equals(ThemeUtils.getThemeData())) {
			this.finish();
			this.startActivity(getIntent());
			this.overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		}
	}
	
	@Override
	protected void onStop() {
		Application.markServiceUnused(hashCode());
		
		unregisterReceiver(mMediaStatusReceiver);
		// Removing the pending callback ends the refresh loop until the next onStart.
		mRefreshHandler.removeCallbacks(this); // stop "refreshing"
		
		super.onStop();
	}
	
	@Override
	protected boolean isShowActionBar() {
		return true;
	}
	
	@Override
	protected void onSearchActivate() {
		// Relies on onCreateOptionsMenu having already set mSearchMenuItem.
		mSearchMenuItem.setVisible(false);
		setSearchQueryHint(R.string.text_searchmusic);
	}
	
	@Override
	protected void onSearchDeactivate() {
		mSearchMenuItem.setVisible(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// These item ids (255, 5, 6, 2, 3) are matched in onOptionsItemSelected.
		mSearchMenuItem = menu.add(Menu.NONE, 255, 0, R.string.menu_search).setIcon(getThemeData().actionBarLight ? R.drawable.ic_action_search_light : R.drawable.ic_action_search_dark);
		// Show search icon if there is room
		mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, 5, 0, R.string.menu_share);
		menu.add(Menu.NONE, 6, 0, R.string.menu_addplaylist);
		// The equalizer item appears only when some installed activity handles the audio effect
		// panel intent.
		if (getPackageManager().resolveActivity(new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), 0) != null) {
			menu.add(Menu.NONE, 2, 0, R.string.menu_eqalizer);
		}
		
		menu.add(Menu.NONE, 3, 0, R.string.menu_settings);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Up navigation returns to Main, clearing activities above it. While a search is active,
		// the event is left to the superclass.
		if (item.getItemId() == android.R.id.home && !isSearching()) {
			this.finish();
			this.startActivity(new Intent(this, Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));	
			this.overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		} else if (item.getItemId() == 255) {
			onStartSearch();
		} else if (item.getItemId() == 5) {
			final Application.Track audioInfo = Application.getPlayerAudioInfo();
			if (audioInfo != null) {
				// The shared path is the one CueUtils.extractMeta derives from the track path, not
				// the raw track path.
				Utils.share(this, CueUtils.extractMeta(Application.getPlayerAudioInfo().path).path);
			}
		} else if (item.getItemId() == 6) {
			final Application.Track audioInfo = Application.getPlayerAudioInfo();
			if (audioInfo != null) {
				Utils.addToPlaylist(this, audioInfo);
			}
		} else if (item.getItemId() == 2) {
			// Passes the player's audio session so the effect panel applies to this playback.
			startActivityForResult(new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, Application.getPlayerAudioSessionId()), 0);
		} else if (item.getItemId() == 3) {
			startActivity(new Intent(this, Settings.class));
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Play/Pause
	 */
	private void doPauseResume() {
		if (!Application.isPlayerPlaying()) {
			Application.playerPlay();
		} else {
			Application.playerPause();
		}
		// Refreshes at once so the time and button reflect the new state without waiting for the
		// broadcast.
		refreshNow();
		setPauseButtonImage();
	}
	
	/**
	 * Set Repeat Button - change Repeat Button look and keep state
	 */
	private void setRepeatButtonImage() {
		final int mode = Application.getPlayerRepeatMode();
		// Repeat-all and repeat-one use their own highlighted icons. Any other mode shows the
		// plain icon for the current theme.
		mRepeat.setImageResource(mode == REPEAT_ALL ? R.drawable.ic_action_repeat_all : mode == REPEAT_ONE ? R.drawable.ic_action_repeat_one
				: (getThemeData().interfaceLight ? R.drawable.ic_action_repeat_light : R.drawable.ic_action_repeat_dark));
		mRepeat.setContentDescription(getString(mode == REPEAT_ALL ? R.string.player_repeat_all : mode == REPEAT_ONE ? R.string.player_repeat_one : R.string.player_repeat_off));
	}
	
	/**
	 * Set Shuffle Button - change Shuffle Button look and keep state
	 */
	private void setShuffleButtonImage() {
		final int mode = Application.getPlayerShuffleMode();
		mShuffle.setImageResource(mode == SHUFFLE_ON ? R.drawable.ic_action_shuffle_on : (getThemeData().interfaceLight ? R.drawable.ic_action_shuffle_light : R.drawable.ic_action_shuffle_dark));
		// The icon is highlighted only for SHUFFLE_ON, while the description reads "off" only for
		// SHUFFLE_OFF. Any other mode gets the plain icon with the "on" text.
		mShuffle.setContentDescription(getString(mode == SHUFFLE_OFF ? R.string.player_shuffle_off : R.string.player_shuffle_on));
	}
	
	/**
	 * Pause Button
	 */
	private void setPauseButtonImage() {
		final boolean playing = Application.isPlayerPlaying();
		mPlay.setImageResource(playing ? (getThemeData().interfaceLight ? R.drawable.ic_action_pause_light : R.drawable.ic_action_pause_dark) : (getThemeData().interfaceLight ? R.drawable.ic_action_play_light : R.drawable.ic_action_play_dark));
		mPlay.setContentDescription(getString(playing ? R.string.player_pause : R.string.player_play));
	}
	
	@Override
	public void run() {
		// The delay is whatever refreshNow returns: usually the time to the next whole second, or
		// 100 ms while an async action is pending.
		final long next = refreshNow();
		mRefreshHandler.postDelayed(this, next);
	}
	
	/**
	 * Player position when the current hold started. Every WORK offset is measured from here.
	 */
	private long			mStartHoldingPosition;
	/**
	 * Time of the last live seek. The seek bar and the hold buttons share it, so their throttling
	 * is shared too.
	 */
	private long			mLastTrackingUpdateTime;
	
	@Override
	public void onRewind(final SwitchingImageButton control, final long howlong, final SwitchingImageButton.EventState eventState) {
		switch (eventState) {
			case START:
				mStartHoldingPosition = Application.getPlayerPosition();
				break;
			case WORK:
				// scan with SCAN_STEP speed for SCAN_THRESHOLD ms and with
				// SCAN_BOOST speed after that, backwards for a negative howlong
				final long position = mStartHoldingPosition + (Math.abs(howlong) < SCAN_THRESHOLD ? (howlong * SCAN_STEP) : Long.signum(howlong) * (SCAN_THRESHOLD * SCAN_STEP + (Math.abs(howlong) - SCAN_THRESHOLD) * SCAN_BOOST));
				// Hitting the end only stops tracking. No new position is stored, so the last
				// valid one remains for the final seek.
				if (position >= mDuration) {
					control.stopTracking(); // reached end of track
				} else if (position <= 0) {
					mNewTrackingPosition = 0; // the hold's end seeks to the start
					control.stopTracking(); // reached start of track
					Application.playerPrevious(false);
				} else {
					mNewTrackingPosition = position;
					// decide if it's time to immediately update player
					if (System.currentTimeMillis() - mLastTrackingUpdateTime >= SEEKER_REFRESH_TIME_MS) {
						Application.playerSeek(mNewTrackingPosition);
						mLastTrackingUpdateTime = System.currentTimeMillis();
					}
					refreshNow(); // update info display
				}
				break;
			case END:
				// Release commits the last tracked position, and clearing it to -1 returns the
				// display to the player's own position.
				Application.playerSeek(mNewTrackingPosition);
				mNewTrackingPosition = -1;
				refreshNow(); // update info display
				break;
			default:
				break;
		}
	}
	
	/* Begin seek progressbar interface implementation */
	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		if (fromUser) {
			// Converts per-mille to ms. For example, progress 250 on a 240000 ms track gives
			// 60000.
			final long position = (progress * mDuration / 1000);
			mNewTrackingPosition = position;
			
			// decide if it's time to immediately update player
			if (System.currentTimeMillis() - mLastTrackingUpdateTime >= SEEKER_REFRESH_TIME_MS) {
				Application.playerSeek(mNewTrackingPosition);
				mLastTrackingUpdateTime = System.currentTimeMillis();
			}
			refreshNow(); // update info display
		}
	}
	
	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
		// Starting the timer here makes the first live seek of a drag wait a full interval.
		mLastTrackingUpdateTime = System.currentTimeMillis();
	}
	
	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		// Release always commits the final dragged position, even if the throttle skipped it.
		Application.playerSeek(mNewTrackingPosition);
		mNewTrackingPosition = -1;
	}
	
	private long refreshNow() {
		// A tracked drag or hold position takes priority over the player's reported position.
		final long position = mNewTrackingPosition < 0 ? Application.getPlayerPosition() : mNewTrackingPosition;
		if (position < 0 || mDuration <= 0) {
			mCurrentTime.setText("--:--");
			// With no usable position or duration, the bar is empty while an async action is
			// pending and full otherwise.
			mProgress.setProgress(Application.isPlayerHasAsyncAction() ? 0 : 1000);
			if (Application.isPlayerHasAsyncAction()) {
				// Polls quickly while the player is busy, so the display recovers soon after.
				return 100;
			}
		} else {
			mCurrentTime.setText(Utils.makeTimeString(this, position / 1000));
			mProgress.setProgress((int) (1000 * position / mDuration));
		}
		// Wakes at the next whole second of position. For example, 61250 ms gives 750, and an
		// unknown position of -1 gives 1001.
		return 1000 - position % 1000;
	}
	
	/* End seek progressbar interface implementation */
	private void updateMusicInfo() {
		mTrackInfoView.refreshData();
		// Duration is refreshed only here: on create, on start and on a meta change.
		mDuration 	= Application.getPlayerDuration();
		mProgress.setEnabled(mDuration > 0);
		mTotalTime.setText(mDuration > 0 ? Utils.makeTimeString(this, mDuration / 1000) : "--:--");
		mAlbumArt.invalidate();
	}
	
	/**
	 * Applies the fade transition only if a Player finished less than 1000 ms ago, then clears the
	 * mark so the fade is used once.
	 */
	public static void overridePendingTransitionIfNeeded(Activity activity) {
		if ((System.currentTimeMillis() - sFinishTime) < 1000) {
			activity.overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
			sFinishTime = 0;
		}
	}
	
	@Override
	public void finish() {
		// Stamped before finishing so overridePendingTransitionIfNeeded can detect that a Player
		// just closed.
		sFinishTime = System.currentTimeMillis();
		super.finish();
	}
}
