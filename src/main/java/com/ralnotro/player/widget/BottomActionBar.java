/*
 * Builds a bottom bar that stacks a thin playback progress line above a ViewPager of DataView
 * pages, which show the current track and offer controls calling the static player methods on
 * Application. make() is the only way to build it. On tablets or with the simple bar setting it
 * makes one combined page; otherwise it makes an info page and a controls page, and it opens on a
 * static page position shared by every instance. While attached to a window it listens for meta
 * and playstate broadcasts and pushes them to each page, and clicks on any page reach a single
 * outer listener with the bar itself as the view.
 */
package com.ralnotro.player.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewsPagerAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnotro.player.Application;
import com.ralnotro.player.R;
import com.ralnotro.player.graphics.BorderDrawable;
import com.ralnotro.player.graphics.NoCoverDrawable;
import com.ralnotro.player.util.Constants;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.util.ThemeUtils;
import com.ralnotro.player.util.Utils;

public class BottomActionBar extends LinearLayout implements Constants,
		ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Page last selected in any bar: onPageSelected writes it, make() and restorePosition() read
	 * it, and refreshPosition() resets it to 0, so a newly built bar opens on the page the user
	 * left.
	 */
	private static int sPagerPosition = 0;

	/**
	 * The search button casts the Context given to DataView to this type, so the host must
	 * implement it when search buttons are built.
	 */
	public interface Searchable {

		public void onStartSearch();

	}

	/**
	 * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow. Meta changes
	 * refresh the track info and playstate changes refresh the buttons; both also restart the
	 * progress line.
	 */
	private final BroadcastReceiver mMediaStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_META_CHANGED.equals(intent.getAction())) {
				for (int i = 0; i < mPagerAdapter.getCount(); i++)
					((DataView) mPagerAdapter.getView(i)).onMetaChanged();
			} else if (ACTION_PLAYSTATE_CHANGED.equals(intent.getAction())) {
				for (int i = 0; i < mPagerAdapter.getCount(); i++)
					((DataView) mPagerAdapter.getView(i)).onPlaystateChanged();
			}
			mPlaybackProgressLine.start();
		}

	};

	/**
	 * One pager page. isLeft adds album art with track and artist lines, and isRight adds the
	 * transport buttons; a page with both is the single combined page. Search and overflow buttons
	 * exist only on a page built with both isLeft and buttons.
	 */
	static class DataView extends LinearLayout implements
			PopupMenu.OnMenuItemClickListener {

		private TextView mTrack;

		private TextView mArtist;

		private ImageView mAlbumArt;

		private ImageButton mPlay;

		private ImageButton mRepeat;

		private ImageButton mShuffle;

		/**
		 * Picks the light or dark icon resources each time the button images are refreshed.
		 */
		private final boolean mIsLight;

		/**
		 * Checked again in onMetaChanged and onPlaystateChanged, so a page refreshes only the
		 * views it created; the others stay null.
		 */
		private final boolean mIsLeft;

		private final boolean mIsRight;

		public DataView(final Context context, final boolean isLight,
				final boolean isInversed, final boolean buttons,
				final boolean isLeft, final boolean isRight) {
			super(context);
			mIsLeft = isLeft;
			mIsRight = isRight;

			final float scale = getResources().getDisplayMetrics().density;
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);

			final boolean isTablet = Utils.isTablet(context.getResources()
					.getConfiguration());

			// Fixed width used when the page also holds the info zone; e.g. at density 2.0 a phone
			// gets 112 px and a tablet 128 px. A controls-only page passes MATCH_PARENT (-1)
			// instead, which makeButton turns into equal weighted widths.
			final int buttonWidth = (int) ((isTablet ? 64 : 56) * scale);
			mIsLight = isLight;
			// Colour handed to Utils.makeSelectorDrawable for every button background and, on an
			// info page, for the page itself.
			final int buttonColor = (isInversed ? Color.LTGRAY
					: 0xff33b5e5);

			if (mIsLeft) {
				final int albumSize = (int) ((isTablet ? 40 : 32) * scale);
				final RelativeLayout albumLay = new RelativeLayout(context);
				final LayoutParams lp = new LayoutParams(albumSize, albumSize);
				lp.setMargins((int) (8 * scale), 0, (int) (8 * scale), 0);
				addView(albumLay, lp);
				mAlbumArt = new ImageView(context);
				mAlbumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
				albumLay.addView(mAlbumArt, new ViewGroup.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				// Overlay stacked over the art inside the RelativeLayout, carrying a black
				// BorderDrawable built with the density as whole pixels.
				final View v = new View(context);
				v.setBackgroundDrawable(new BorderDrawable(Color.BLACK,
						0, (int) scale));
				albumLay.addView(v, new ViewGroup.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				final LinearLayout dataLay = makeDataZone(context, isLight);
				// makeDataZone adds the title first and the subtitle second, so these indices
				// depend on that order.
				mTrack = (TextView) dataLay.getChildAt(0);
				mArtist = (TextView) dataLay.getChildAt(1);
				if (isTablet)
					mTrack.setPadding(0, (int) (2 * scale), 0, 0);
				// Needs mTrack, mArtist and mAlbumArt, so it has to run after they are assigned
				// above.
				updateMusicInfo();

				addView(dataLay);

				setBackgroundDrawable(Utils.makeSelectorDrawable(buttonColor));
			}
			if (mIsRight) {
				// Repeat and shuffle are left out only on phones with the simple bar, leaving
				// mRepeat and mShuffle null; the image setters check for that.
				if (isTablet || !Preferences.simpleActionBar) {
					mRepeat = makeButton(
							context,
							isLight ? R.drawable.ic_action_repeat_light
									: R.drawable.ic_action_repeat_dark,
							buttonColor, mIsLeft ? buttonWidth
									: LayoutParams.MATCH_PARENT);
					addView(mRepeat);
					mRepeat.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View view) {
							Application.playerCycleRepeat();
						}

					});
					mRepeat.setContentDescription(context
							.getString(R.string.player_repeat_all));
					Utils.setContentDescriptionViewer(mRepeat);
				}

				final ImageButton prev = makeButton(
						context,
						isLight ? R.drawable.ic_action_previous_light
								: R.drawable.ic_action_previous_dark,
						buttonColor, mIsLeft ? buttonWidth
								: LayoutParams.MATCH_PARENT);
				addView(prev);
				prev.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						Application.playerPrevious(true);
					}

				});
				prev.setContentDescription(context
						.getString(R.string.player_previous));
				Utils.setContentDescriptionViewer(prev);

				mPlay = makeButton(
						context,
						isLight ? R.drawable.ic_action_play_light
								: R.drawable.ic_action_play_dark,
						buttonColor, mIsLeft ? buttonWidth
								: LayoutParams.MATCH_PARENT);
				addView(mPlay);
				mPlay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						doPauseResume();
					}

				});
				mPlay.setContentDescription(context
						.getString(R.string.player_play));
				Utils.setContentDescriptionViewer(mPlay);

				final ImageButton next = makeButton(
						context,
						isLight ? R.drawable.ic_action_next_light
								: R.drawable.ic_action_next_dark,
						buttonColor, mIsLeft ? buttonWidth
								: LayoutParams.MATCH_PARENT);
				addView(next);
				next.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						Application.playerNext();
					}

				});
				next.setContentDescription(context
						.getString(R.string.player_next));
				Utils.setContentDescriptionViewer(next);

				if (isTablet || !Preferences.simpleActionBar) {
					mShuffle = makeButton(
							context,
							isLight ? R.drawable.ic_action_shuffle_light
									: R.drawable.ic_action_shuffle_dark,
							buttonColor, mIsLeft ? buttonWidth
									: LayoutParams.MATCH_PARENT);
					addView(mShuffle);
					mShuffle.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View view) {
							Application.playerToggleShuffle();
						}

					});
					mShuffle.setContentDescription(context
							.getString(R.string.player_shuffle_on));
					Utils.setContentDescriptionViewer(mShuffle);
				}

				// Replaces the placeholder icons passed to makeButton with images and descriptions
				// matching the current player state.
				setPauseButtonImage();
				setShuffleButtonImage();
				setRepeatButtonImage();
			}
			if (mIsLeft && buttons) {
				// Always uses the fixed width, since this branch needs mIsLeft anyway.
				final ImageButton search = makeButton(
						context,
						isLight ? R.drawable.ic_action_search_light
								: R.drawable.ic_action_search_dark,
						buttonColor, buttonWidth);
				addView(search);
				search.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						((Searchable) context).onStartSearch();
					}

				});
				search.setContentDescription(context
						.getString(R.string.menu_search));
				Utils.setContentDescriptionViewer(search);

				// An overflow button appears only when Utils reports that the device shows one and
				// cannot hide it. Pressing it fills a PopupMenu from the activity's own options
				// menu and routes picks back through onMenuItemClick.
				if (Utils.isShowsOverflowMenuButton(getContext())
						&& !Utils.isCanHideOverflowMenuButton(getContext())) {
					final ImageButton more = makeButton(
							context,
							isLight ? Utils.SR.drawable.ic_menu_moreoverflow_normal_holo_light
									: Utils.SR.drawable.ic_menu_moreoverflow_normal_holo_dark,
							buttonColor, buttonWidth);
					addView(more);
					more.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View view) {
							final PopupMenu pm = new PopupMenu(context, view);
							((Activity) getContext()).onCreateOptionsMenu(pm
									.getMenu());
							pm.setOnMenuItemClickListener(DataView.this);
							pm.show();
						}

					});
				}
			}
		}

		/**
		 * Passes the picked item to the activity's options handler; returning false tells
		 * PopupMenu the click was not handled here.
		 */
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			((Activity) getContext()).onOptionsItemSelected(item);
			return false;
		}

		/**
		 * A null track or artist name shows the unknown text. Without scaled art, a
		 * NoCoverDrawable is built from the artist and album names fetched with false.
		 */
		private void updateMusicInfo() {
			final String tArtist = Application.getPlayerArtistName(true);
			final String tTrack = Application.getPlayerTrackName();
			final Bitmap albumArt = Application.getPlayerAlbumArtScaled();
			mTrack.setText(tTrack == null ? getContext().getString(
					R.string.text_unknown) : tTrack);
			mArtist.setText(tArtist == null ? getContext().getString(
					R.string.text_unknown) : tArtist);
			if (albumArt == null)
				mAlbumArt.setImageDrawable(new NoCoverDrawable(Application
						.getPlayerArtistName(false), Application
						.getPlayerAlbumName(false)));
			else
				mAlbumArt.setImageBitmap(albumArt);
		}

		/**
		 * Chooses pause or play from the current state, then redraws the play button immediately.
		 */
		final void doPauseResume() {
			if (Application.isPlayerPlaying())
				Application.playerPause();
			else
				Application.playerPlay();
			setPauseButtonImage();
		}

		private void setRepeatButtonImage() {
			if (mRepeat != null) {
				final int repeatMode = Application.getPlayerRepeatMode();
				// REPEAT_ALL maps to the repeat-all resources and REPEAT_ONE to repeat-one. Any other
				// value shows the theme's plain icon and the repeat-off description.
				mRepeat.setImageResource(repeatMode == REPEAT_ALL ? R.drawable.ic_action_repeat_all
						: repeatMode == REPEAT_ONE ? R.drawable.ic_action_repeat_one
								: mIsLight ? R.drawable.ic_action_repeat_light
										: R.drawable.ic_action_repeat_dark);
				mRepeat.setContentDescription(getContext().getString(
						repeatMode == REPEAT_ALL ? R.string.player_repeat_all
								: repeatMode == REPEAT_ONE ? R.string.player_repeat_one
										: R.string.player_repeat_off));
			}
		}

		/**
		 * The icon is on only for SHUFFLE_ON, while the description says off only for SHUFFLE_OFF,
		 * so any other mode gets the plain icon with the on description.
		 */
		private void setShuffleButtonImage() {
			if (mShuffle != null) {
				final int shuffleMode = Application.getPlayerShuffleMode();
				mShuffle.setImageResource(shuffleMode == SHUFFLE_ON ? R.drawable.ic_action_shuffle_on
						: mIsLight ? R.drawable.ic_action_shuffle_light
								: R.drawable.ic_action_shuffle_dark);
				mShuffle.setContentDescription(getContext().getString(
						shuffleMode == SHUFFLE_OFF ? R.string.player_shuffle_off
								: R.string.player_shuffle_on));
			}
		}

		/**
		 * Shows the pause image while playing and the play image otherwise, with the matching
		 * description.
		 */
		private void setPauseButtonImage() {
			if (mPlay != null) {
				final boolean isPlaying = Application.isPlayerPlaying();
				mPlay.setImageResource(isPlaying ? (mIsLight ? R.drawable.ic_action_pause_light
						: R.drawable.ic_action_pause_dark)
						: (mIsLight ? R.drawable.ic_action_play_light
								: R.drawable.ic_action_play_dark));
				mPlay.setContentDescription(getContext()
						.getString(
								isPlaying ? R.string.player_pause
										: R.string.player_play));
			}
		}

		/**
		 * Refresh hooks called by the receiver and on attach; each page updates only the half it
		 * owns.
		 */
		public void onMetaChanged() {
			if (mIsLeft)
				updateMusicInfo();
		}

		public void onPlaystateChanged() {
			if (mIsRight) {
				setPauseButtonImage();
				setShuffleButtonImage();
				setRepeatButtonImage();
			}
		}
	}

	/**
	 * A buttonWidth above zero fixes that width. Zero or less (MATCH_PARENT is -1) gives width 0
	 * with weight 1, so the buttons share the row equally. Horizontal padding is 12 density units,
	 * e.g. 24 px at density 2.0.
	 */
	private static final ImageButton makeButton(final Context context,
			final int imgId, final int buttonColor, final int buttonWidth) {
		final float scale = context.getResources().getDisplayMetrics().density;
		final ImageButton button = new ImageButton(context);
		button.setBackgroundDrawable(Utils.makeSelectorDrawable(buttonColor));
		button.setImageResource(imgId);
		if (buttonWidth > 0)
			button.setLayoutParams(new ViewGroup.LayoutParams(buttonWidth,
					LayoutParams.MATCH_PARENT));
		else
			button.setLayoutParams(new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT, 1));
		button.setPadding((int) (12 * scale), 0, (int) (12 * scale), 0);
		return button;
	}

	/**
	 * Vertical column with weight 1, so it takes the width left beside the art and buttons. Child
	 * 0 is the bold title and child 1 the subtitle; both are single line, end-ellipsized, 10sp and
	 * uppercase, with translucent black text for light themes and white for dark.
	 */
	private static final LinearLayout makeDataZone(final Context context,
			final boolean isLight) {
		final LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER_VERTICAL);

		final TextView title = new TextView(context);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setSingleLine(true);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		title.setTextColor(isLight ? 0xcc000000 : 0xccffffff);
		title.setTypeface(null, Typeface.BOLD);
		title.setAllCaps(true);
		container.addView(title, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		final TextView subtitle = new TextView(context);
		subtitle.setEllipsize(TextUtils.TruncateAt.END);
		subtitle.setSingleLine(true);
		subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		subtitle.setTextColor(!isLight ? 0xccffffff : 0xcc000000);
		subtitle.setAllCaps(true);
		container.addView(subtitle, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		return container;
	}

	/**
	 * Set only when make() builds two pages; restorePosition() does nothing while it is false.
	 */
	private boolean mRestorable = false;

	private final ViewPager mViewPager;

	private final ViewsPagerAdapter mPagerAdapter;

	private final PlaybackProgressLine mPlaybackProgressLine;

	/**
	 * Private so that make() finishes the setup by adding pages and attaching the adapter. The
	 * progress line is 2 density units tall and the pager takes the remaining height through
	 * weight 1.
	 */
	private BottomActionBar(final Context context) {
		super(context);

		setOrientation(VERTICAL);

		mPlaybackProgressLine = new PlaybackProgressLine(context);
		addView(mPlaybackProgressLine, new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) (2 * getResources()
						.getDisplayMetrics().density)));

		mViewPager = new ViewPager(context);
		addView(mViewPager, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1));
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setId(android.R.id.toggle);

		mPagerAdapter = new ViewsPagerAdapter();
	}

	/**
	 * The theme picks the progress colours, and the idle position is MIN_PROGRESS for inversed
	 * bars and MAX_PROGRESS otherwise.
	 */
	public static BottomActionBar make(final Context context,
			final ThemeUtils.ThemeData themeData, final boolean buttons) {
		final BottomActionBar bottomActionBar = new BottomActionBar(context);
		bottomActionBar.mPlaybackProgressLine.setColors(
				themeData.actionBarInversed ? 0xffaaaaaa : 0xff33b5e5,
				themeData.actionBarInversed ? 0xff111111
						: themeData.actionBarLight ? 0x33000000 : 0x33ffffff);
		bottomActionBar.mPlaybackProgressLine
				.setIdlePosition(themeData.actionBarInversed ? PlaybackProgressLine.MIN_PROGRESS : PlaybackProgressLine.MAX_PROGRESS);
		// Single page on tablets or with the simple bar. mRestorable then stays false, so
		// restorePosition() does nothing.
		if (Utils.isTablet(context.getResources().getConfiguration())
				|| Preferences.simpleActionBar) {
			final DataView dataView = new DataView(context,
					themeData.actionBarLight, themeData.actionBarInversed,
					buttons, true, true);
			// Every page sends its clicks to the bar's onClick, which forwards them to
			// mOnClickListener.
			dataView.setOnClickListener(bottomActionBar);
			bottomActionBar.mPagerAdapter.addView(dataView);
		} else {
			// Two pages: track info on the left, playback controls on the right
			DataView v = new DataView(context, themeData.actionBarLight,
					themeData.actionBarInversed, buttons, true, false);
			bottomActionBar.mPagerAdapter.addView(v);
			v.setOnClickListener(bottomActionBar);
			v = new DataView(context, themeData.actionBarLight,
					themeData.actionBarInversed, buttons, false, true);
			bottomActionBar.mPagerAdapter.addView(v);
			v.setOnClickListener(bottomActionBar);
			bottomActionBar.mRestorable = true;
		}
		// The adapter is set before setCurrentItem so the pager has pages to select from the
		// shared position.
		bottomActionBar.mViewPager.setAdapter(bottomActionBar.mPagerAdapter);
		bottomActionBar.mViewPager.setCurrentItem(sPagerPosition);
		if (themeData.actionBarInversed)
			bottomActionBar.setBackgroundColor(0xff333333);
		return bottomActionBar;
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset,
			final int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(final int page) {
		// Stored so that the next bar built, or restorePosition(), reopens this page.
		sPagerPosition = page;
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
	}

	/**
	 * Makes the next make() or restorePosition() open the first page.
	 */
	public static void refreshPosition() {
		sPagerPosition = 0;
	}

	/**
	 * Passing false jumps to the stored page without the scroll animation.
	 */
	public void restorePosition() {
		if (mRestorable)
			mViewPager.setCurrentItem(sPagerPosition, false);
	}

	/**
	 * The receiver is registered only while attached and misses changes made in between, so every
	 * page is refreshed from the current player state on each attach.
	 */
	@Override
	protected void onAttachedToWindow() {
		final IntentFilter f = new IntentFilter();
		f.addAction(ACTION_META_CHANGED);
		f.addAction(ACTION_PLAYSTATE_CHANGED);
		getContext().registerReceiver(mMediaStatusReceiver, f);
		for (int i = 0; i < mPagerAdapter.getCount(); i++) {
			((DataView) mPagerAdapter.getView(i)).onMetaChanged();
			((DataView) mPagerAdapter.getView(i)).onPlaystateChanged();
		}
		mPlaybackProgressLine.start();
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		getContext().unregisterReceiver(mMediaStatusReceiver);
		super.onDetachedFromWindow();
	}

	private OnClickListener mOnClickListener;

	/**
	 * Kept here rather than passed to the view, so taps reach the listener only when onClick
	 * forwards them from a page, with the bar itself as the view.
	 */
	@Override
	public void setOnClickListener(final OnClickListener l) {
		mOnClickListener = l;
	}

	@Override
	public void onClick(final View view) {
		if (view instanceof DataView && mOnClickListener != null)
			mOnClickListener.onClick(this);
	}

	/**
	 * Height in pixels: 56 dp on tablets, otherwise 40 in landscape and 48 in any other
	 * orientation; e.g. a phone in landscape at density 1.5 gets 60.
	 */
	public static int getActionBarHeight(final Context context,
			final Configuration config) {
		final boolean isTablet = Utils.isTablet(config);
		return (int) ((isTablet ? 56
				: config.orientation == Configuration.ORIENTATION_LANDSCAPE ? 40
						: 48) * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		// Changes the existing layout params in place, and skips the change when the orientation
		// is undefined.
		if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED)
			getLayoutParams().height = getActionBarHeight(getContext(),
					newConfig);
		super.onConfigurationChanged(newConfig);
	}

}
