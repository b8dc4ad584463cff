/*
 * Main screen of the music library, showing one pager page per enabled library fragment plus a
 * bottom bar that opens the player. onCreate picks the fragments from the displayTabs bitmask.
 * With two or more pages it hides the action bar and builds a scrollable strip of tab buttons;
 * with one page it shows the normal action bar instead. mFragments, pager positions and tab
 * indices share the same order, and tab children alternate button and separator, so tab j is child
 * 2j. Page changes, tab clicks, search callbacks and menu items all act on the current pager
 * position. onStart restarts the activity when the saved tab, album-style or theme settings no
 * longer match.
 */
package com.ralnotro.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ralnotro.player.app.PrimaryFragment;
import com.ralnotro.player.app.SearchableActivity;
import com.ralnotro.player.app.fragments.AlbumsFragment;
import com.ralnotro.player.app.fragments.ArtistsFragment;
import com.ralnotro.player.app.fragments.FoldersFragment;
import com.ralnotro.player.app.fragments.GenresFragment;
import com.ralnotro.player.app.fragments.PlaylistsFragment;
import com.ralnotro.player.app.fragments.TracksFragment;
import com.ralnotro.player.util.AlbumArtUtils;
import com.ralnotro.player.util.CueUtils;
import com.ralnotro.player.util.Preferences;
import com.ralnotro.player.util.SelectActionMode;
import com.ralnotro.player.util.ThemeUtils;
import com.ralnotro.player.util.Utils;
import com.ralnotro.player.widget.BottomActionBar;

import java.util.ArrayList;
import java.util.Locale;

public class Main extends SearchableActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, ThemeUtils.Styleable {
	/**
	 * onCreate reads this with a default of true, so only the self-restart in onStart, which puts
	 * false, skips invalidating the sliced library.
	 */
	private static final String EXTRA_INVALIDATE_SLICED_LIBRARY = "invalidateSlicedLibrary";

	private ViewPager mViewPager;
	/**
	 * True means the standard action bar is used and no tab strip exists; it starts false and
	 * onCreate sets it only when at most one fragment is enabled.
	 */
	private boolean mDisplayActionBar;
	private LinearLayout mScrollableTabsContainer;
	private HorizontalScrollView mScrollableTabs;

	/**
	 * Lets onDestroy tell a state-saving teardown from a real finish, so the album art cache is
	 * wiped only in the second case.
	 */
	private boolean mSaveCalledBeforeDestroy = false;
	private MenuItem mSearchMenuItem;

	/**
	 * Index i matches bit i of Preferences.displayTabs and the value of Preferences.defaultPage,
	 * so the order here must not change.
	 */
	public static final Class<?>[] FRAGMENTS = { PlaylistsFragment.class, GenresFragment.class, ArtistsFragment.class,
			AlbumsFragment.class, TracksFragment.class, FoldersFragment.class };

	/**
	 * Show tabs runnable
	 */
	final private Runnable mShowTabsRunnable = new Runnable() {
		@Override
		public void run() {
			// onSearchDeactivate posts this with a delay, and both search callbacks cancel it
			// first, so a pending show cannot undo a newer hide.
			mScrollableTabsContainer.setVisibility(View.VISIBLE);
		}
	};

	private BottomActionBar mBottomActionBar;
	/**
	 * One-shot flag used by the tab container's next measure; onConfigurationChanged sets it again
	 * so weights are rechecked for the new width.
	 */
	private boolean mRefreshWeight = true;

	/**
	 * Same order as the pager pages and the tab buttons; code indexes it directly with
	 * mViewPager.getCurrentItem().
	 */
	public final ArrayList<PrimaryFragment> mFragments = new ArrayList<PrimaryFragment>();

	/**
	 * mDisplayTabs and mAlbumsListStyle are snapshots taken at the end of onCreate and compared in
	 * onStart.
	 */
	private int mDisplayTabs;
	private int mAlbumsListStyle;
	/**
	 * Pager position where select mode was last started, so onPageSelected ends it on that
	 * fragment after the page has already changed; it starts at 0.
	 */
	private int mLastSelectionModeItem;

	private ThemeUtils.ThemeData mThemeData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme data kept here is what onStart compares with ThemeUtils.getThemeData() to
		// decide on a restart.
		mThemeData = ThemeUtils.setStyle(this);
		
		// Invalidation runs only on a fresh start (no saved state) and not when the intent carries
		// false from the self-restart.
		if(Preferences.cuePretreatment == Preferences.CUE_PRETREATMENT_ALWAYS 
				&& savedInstanceState == null && (getIntent() == null || getIntent().getBooleanExtra(EXTRA_INVALIDATE_SLICED_LIBRARY, true)))
			CueUtils.invalidateSlicedLibrary();
		
		BottomActionBar.refreshPosition();

		try {
			// Bit i enables FRAGMENTS[i]; for example a mask with only bits 2 and 4 set gives
			// ArtistsFragment as page 0 and TracksFragment as page 1. An instantiation failure is
			// swallowed and ends the loop, keeping the fragments already added.
			for (int i = 0; i < FRAGMENTS.length; i++) {
				if (Preferences.isBitSet(Preferences.displayTabs, i))
					mFragments.add((PrimaryFragment) FRAGMENTS[i].newInstance());
			}
		} catch (Exception ex) {

		}

		// Guarantees at least one page, so later mFragments.get(...) calls have an element.
		if (mFragments.size() == 0)
			mFragments.add(new TracksFragment());

		mDisplayActionBar |= mFragments.size() <= 1;

		// Window features must be requested before content is set, hence before super.onCreate and
		// setContentView.
		if (!mDisplayActionBar)
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ThemeUtils.setBackground(this);

		if (!mDisplayActionBar) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(null);
			getActionBar().hide();
		} else {
			// The cast requires the first fragment to implement Utils.Nominal; initPager makes the
			// same cast for every tab title.
			setTitle(((Utils.Nominal) mFragments.get(0)).getFragmentTitle(this));
		}

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		if (!mDisplayActionBar) {
			// Styled with actionBarStyle so the tab strip takes the action bar's look, and given
			// the same height as the bottom bar.
			FrameLayout tabsLayout = new FrameLayout(this, null, android.R.attr.actionBarStyle);
			mainLayout.addView(tabsLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));

			// Re-centres the selected tab after each layout change, because selectTab needs
			// measured child positions and widths to compute the scroll.
			mScrollableTabs = new HorizontalScrollView(this) {
				@Override
				protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
					super.onLayout(changed, left, top, right, bottom);

					if (changed)
						selectTab(mViewPager.getCurrentItem());
				}
			};

			tabsLayout.addView(mScrollableTabs, new LayoutParams(LayoutParams.MATCH_PARENT, BottomActionBar
					.getActionBarHeight(this, getResources().getConfiguration())));

			mScrollableTabs.setHorizontalScrollBarEnabled(false);
			mScrollableTabs.setHorizontalFadingEdgeEnabled(false);
			mScrollableTabs.setFillViewport(true);

			mScrollableTabs.addView(mScrollableTabsContainer = new LinearLayout(this) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

					// On the first measure after creation or a configuration change, a tab row
					// narrower than the display width gets weighted buttons that share the full
					// width; a wider row keeps wrap-content buttons and scrolls.
					if (mRefreshWeight) {
						mRefreshWeight = false;

						if (getMeasuredWidth() < getResources().getDisplayMetrics().widthPixels)
							setTabsWeighted(true);
					}
				}
			}, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		// Height 0 with weight 1 lets the pager take all space left between the tab strip and the
		// bottom bar.
		mainLayout.addView(mViewPager = new ViewPager(this), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		mViewPager.setOnPageChangeListener(this);

		// A view id is needed for the framework to save and restore the pager's state.
		mViewPager.setId(android.R.id.list);

		// With a light interface and tabs, the theme's window content overlay drawable becomes the
		// pager's background.
		if (getThemeData().interfaceLight && mDisplayActionBar == false) {
			TypedArray a = obtainStyledAttributes(new int[] { android.R.attr.windowContentOverlay });
			Drawable foreground = a.getDrawable(0);
			a.recycle();

			if (foreground != null) {
				mViewPager.setBackgroundDrawable(foreground);
			}
		}

		mainLayout.addView(
				mBottomActionBar = BottomActionBar.make(this, getThemeData(), !mDisplayActionBar),
				new LayoutParams(LayoutParams.MATCH_PARENT, BottomActionBar.getActionBarHeight(this,
						getResources().getConfiguration())));

		mBottomActionBar.setOnClickListener(this);

		ThemeUtils.setActionBarStyle(this, mainLayout, mDisplayActionBar);

		setContentView(mainLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// initPager needs both the pager and, in tab mode, the tab container created above.
		initPager();

		mDisplayTabs = Preferences.displayTabs;
		mAlbumsListStyle = Preferences.albumsListStyle;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mSaveCalledBeforeDestroy = true;

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Closes search, ends select mode on the fragment where it began, highlights the new tab,
		// and rebuilds the menu so the Select item's enabled state fits the new page.
		if (isSearching())
			closeSearch();

		PrimaryFragment fragment = mFragments.get(mLastSelectionModeItem);

		if (fragment instanceof SelectActionMode.Callback)
			((SelectActionMode.Callback) fragment).destroySelectActionMode();

		if (!mDisplayActionBar && mScrollableTabsContainer.getChildCount() > 0)
			selectTab(position);

		invalidateOptionsMenu();
	}

	@Override
	public ThemeUtils.ThemeData getThemeData() {
		return mThemeData;
	}

	@Override
	protected void onStart() {
		// Registration is keyed by this activity's hash code and released with the same key in
		// onStop.
		Application.markServiceUsed(hashCode());

		mBottomActionBar.restorePosition();

		Player.overridePendingTransitionIfNeeded(this);

		super.onStart();

		// Any change to the tabs, the album list style or the theme while the activity was stopped
		// restarts it through its own intent, with the extra set to false so the new instance
		// skips cue invalidation.
		if (mDisplayTabs != Preferences.displayTabs || mAlbumsListStyle != Preferences.albumsListStyle
				|| !mThemeData.equals(ThemeUtils.getThemeData())) {

			finish();

			startActivity(getIntent().putExtra(EXTRA_INVALIDATE_SLICED_LIBRARY, false));

			overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		}
	}

	@Override
	protected void onStop() {
		Application.markServiceUnused(hashCode());

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (!mSaveCalledBeforeDestroy)
			AlbumArtUtils.wipeMemoryCache();

		super.onDestroy();
	}

	@Override
	protected boolean isShowActionBar() {
		return mDisplayActionBar;
	}

	@Override
	protected void onSearchActivate() {
		// Select mode is ended on the current page before the search UI takes over.
		PrimaryFragment fragment = mFragments.get(mViewPager.getCurrentItem());

		if (fragment instanceof SelectActionMode.Callback)
			((SelectActionMode.Callback) fragment).destroySelectActionMode();

		if (!mDisplayActionBar) {
			mScrollableTabsContainer.removeCallbacks(mShowTabsRunnable);
			mScrollableTabsContainer.setVisibility(View.INVISIBLE);
		} else {
			mSearchMenuItem.setVisible(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Filterable pages filter their own content, so the hint says filter; other pages get the
		// search hint.
		setSearchQueryHint(mFragments.get(mViewPager.getCurrentItem()).isFilterable() ? R.string.text_filtermusic
				: R.string.text_searchmusic);
	}

	@Override
	protected void onSearchDeactivate() {
		if (!mDisplayActionBar) {
			mScrollableTabsContainer.removeCallbacks(mShowTabsRunnable);
			// Tabs reappear 250 ms after search closes; any earlier pending show is removed first.
			mScrollableTabsContainer.postDelayed(mShowTabsRunnable, 250);
		} else {
			mSearchMenuItem.setVisible(true);
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}

	}

	@Override
	protected void onSearchChanged(String query) {
		// A null query clears the filter on every filterable fragment, not just the current page,
		// then returns.
		if (query == null) {
			for (int i = 0; i < mFragments.size(); i++) {
				if (mFragments.get(i).isFilterable())
					mFragments.get(i).filterContent(null);
			}

			return;
		}

		// A non-null query filters only the current page, and only when that fragment is
		// filterable.
		if (mFragments.get(mViewPager.getCurrentItem()).isFilterable())
			mFragments.get(mViewPager.getCurrentItem()).filterContent(query);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 255 (search) exists only with the action bar; otherwise mSearchMenuItem stays null,
		// and the search callbacks touch it only in action-bar mode.
		if (mDisplayActionBar)
			(mSearchMenuItem = menu.add(0, 255, 0, R.string.menu_search)).setIcon(
					getThemeData().actionBarLight ? R.drawable.ic_action_search_light
							: R.drawable.ic_action_search_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(0, 0, 0, R.string.menu_select).setEnabled(
				mFragments.size() > 0 && mFragments.get(mViewPager.getCurrentItem()) instanceof SelectActionMode.Callback);

		menu.add(0, 1, 0, R.string.menu_shuffleall);

		// The equalizer item is added only when some activity resolves the audio effect control
		// panel intent.
		if (getPackageManager().resolveActivity(
				new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), 0) != null)
			menu.add(0, 2, 0, R.string.menu_eqalizer);

		menu.add(0, 3, 0, R.string.menu_settings);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids used here: 255 search, 0 select, 1 shuffle all, 2 equalizer, 3 settings.
		if (item.getItemId() == 255)
			onStartSearch();
		else if (item.getItemId() == 0) {
			if (isSearching())
				closeSearch();

			PrimaryFragment fragment = mFragments.get(mViewPager.getCurrentItem());

			if (fragment instanceof SelectActionMode.Callback) {
				// Recorded before select mode starts so onPageSelected can end it on this same
				// fragment later.
				mLastSelectionModeItem = mViewPager.getCurrentItem();
				((SelectActionMode.Callback) fragment).startSelectActionMode();
			}
		} else if (item.getItemId() == 1) {
			// Queries all music with a non-empty title, sorted by title key; indices 0, 1 and 2
			// passed to playAll match artist, title and data in the projection. The cursor is
			// closed right after, so playAll has to finish using it during the call.
			Cursor cursor = getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { Audio.Media.ARTIST, Audio.Media.TITLE, Audio.Media.DATA },
					Audio.Media.IS_MUSIC + "=1 AND " + Audio.Media.TITLE + " != \"\"", null, Audio.Media.TITLE_KEY);

			if (cursor != null) {
				Utils.playAll(this, cursor, 0, 1, 2, -1);

				cursor.close();
			}
		} else if (item.getItemId() == 2) {
			startActivityForResult(
					new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL).putExtra(
							AudioEffect.EXTRA_AUDIO_SESSION, Application.getPlayerAudioSessionId()), 0);
		} else if (item.getItemId() == 3)
			startActivity(new Intent(this, Settings.class));

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Weight 1 spreads the buttons across the row and 0 returns them to wrap-content; separators
	 * are not Buttons and keep their 1 dp width.
	 */
	private void setTabsWeighted(boolean weighted) {
		int childCount = mScrollableTabsContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = mScrollableTabsContainer.getChildAt(i);
			if (child instanceof Button)
				((LinearLayout.LayoutParams) child.getLayoutParams()).weight = weighted ? 1 : 0;
		}

		mScrollableTabsContainer.invalidate();
	}

	private View makeTabButton(String buttonTitle) {
		Button button = new Button(this);

		// The accent is white on an inversed action bar and a fixed blue otherwise; every tinted
		// state below is built from it.
		int accent = getThemeData().actionBarInversed ? Color.WHITE : 0xFF33B5E5;

		button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		// States in this list: idle and unselected draws nothing; selected draws the indicator
		// over a clear fill; focus adds a 0x33 tint and press a 0x80 tint of the accent.
		final StateListDrawable d = new StateListDrawable();

		d.addState(new int[] { -android.R.attr.state_focused, -android.R.attr.state_pressed,
				-android.R.attr.state_selected }, null);

		d.addState(new int[] { -android.R.attr.state_focused, -android.R.attr.state_pressed,
				android.R.attr.state_selected }, new SelectedTabDrawable(this, button, 0x00, accent));

		d.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed,
				-android.R.attr.state_selected }, new ColorDrawable(Color.argb(0x33, Color.red(accent),
				Color.green(accent), Color.blue(accent))));

		d.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_pressed,
				-android.R.attr.state_selected }, new ColorDrawable(Color.argb(0x80, Color.red(accent),
				Color.green(accent), Color.blue(accent))));

		d.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed,
				android.R.attr.state_selected }, new SelectedTabDrawable(this, button, 0x33, accent));

		d.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_pressed,
				android.R.attr.state_selected }, new SelectedTabDrawable(this, button, 0x80, accent));

		d.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed,
				android.R.attr.state_selected }, new SelectedTabDrawable(this, button, 0x80, accent));

		button.setBackgroundDrawable(d);

		// 32 dp side padding and a minimum width of 106 dp, converted to pixels through the
		// display density.
		int hPadding = (int) (32 * getResources().getDisplayMetrics().density);

		button.setPadding(hPadding, 0, hPadding, 0);
		button.setMinWidth((int) (106 * getResources().getDisplayMetrics().density));
		button.setGravity(Gravity.CENTER);

		// Selected text is fully opaque and other tabs use 0x99 alpha, in black or white to suit
		// the action bar.
		button.setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} },
				new int[] { getThemeData().actionBarLight ? Color.BLACK : Color.WHITE,
						getThemeData().actionBarLight ? 0x99000000 : 0x99FFFFFF }));

		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		button.setTypeface(null, Typeface.BOLD);

		button.setFocusable(true);
		// Focusable for key navigation but not in touch mode, so a tap selects through the click
		// listener without keeping focus.
		button.setFocusableInTouchMode(false);
		button.setSelectAllOnFocus(false);

		button.setText(buttonTitle);

		return button;
	}

	private View makeSeparator() {
		View separator = new View(this);
		float density = getResources().getDisplayMetrics().density;
		// A 1 dp wide line, inset 12 dp at top and bottom, placed between tab buttons.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (1 * density), LayoutParams.MATCH_PARENT);

		params.setMargins(0, (int) (12 * density), 0, (int) (12 * density));

		separator.setLayoutParams(params);
		separator.setBackgroundColor(getThemeData().actionBarLight ? 0x66000000 : 0x66FFFFFF);

		return separator;
	}

	private void initPager() {
		// The default page is matched by class, so when the Preferences.defaultPage fragment is
		// disabled, the pager stays on page 0.
		final FragmentPagerAdapter adapter = new FragmentPagerAdapter(getFragmentManager());

		int defaultFragmentIndex = -1;

		for (int i = 0; i < mFragments.size(); i++) {
			adapter.addFragment(mFragments.get(i));

			if (mFragments.get(i).getClass().equals(FRAGMENTS[Preferences.defaultPage]))
				defaultFragmentIndex = i;
		}

		mViewPager.setPageMargin((int) (32 * getResources().getDisplayMetrics().density));
		// Setting the offscreen limit to the page count keeps every fragment alive while paging.
		mViewPager.setOffscreenPageLimit(adapter.getCount());
		mViewPager.setAdapter(adapter);

		if (defaultFragmentIndex >= 0)
			mViewPager.setCurrentItem(defaultFragmentIndex);

		if (!mDisplayActionBar) {
			// Children alternate button and separator with none after the last, so page i's button
			// is child 2i; its tag holds i for onClick.
			for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
				final View button = makeTabButton(((Utils.Nominal) adapter.getItem(i)).getFragmentTitle(this)
						.toUpperCase(Locale.getDefault()));
				button.setTag(i);

				mScrollableTabsContainer.addView(button);

				if (i != adapter.getCount() - 1)
					mScrollableTabsContainer.addView(makeSeparator());

				button.setOnClickListener(this);
			}
		}

		selectTab(mViewPager.getCurrentItem());
	}

	@Override
	public void onClick(View v) {
		if (v == mBottomActionBar) {
			startActivity(new Intent(this, Player.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP));

			overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
		} else {
			// Tapping the current tab only re-centres it; any other tab animates the pager, and
			// onPageSelected then calls selectTab.
			int position = (Integer) v.getTag();

			if (mViewPager.getCurrentItem() == position)
				selectTab(position);
			else
				mViewPager.setCurrentItem(position, true);
		}
	}

	private void selectTab(int position) {
		if (!mDisplayActionBar) {
			// Stepping i by 2 visits only the buttons, with j counting pages.
			for (int i = 0, j = 0; i < mScrollableTabsContainer.getChildCount(); i += 2, j++)
				mScrollableTabsContainer.getChildAt(i).setSelected(j == position);

			View selected = mScrollableTabsContainer.getChildAt(position * 2);
			// Centres the selected button; for example left 400, width 200 in a 600 px strip
			// scrolls to 400 - 300 + 100 = 200.
			mScrollableTabs.smoothScrollTo(selected.getLeft() - mScrollableTabs.getWidth() / 2 + selected.getWidth() / 2,
					mScrollableTabs.getScrollY());
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// On the folders page, Back first goes to the fragment's proceedButtonClick and falls back
		// to default handling only when that returns false.
		if (!isSearching() && keyCode == KeyEvent.KEYCODE_BACK
				&& mFragments.get(mViewPager.getCurrentItem()) instanceof FoldersFragment)
			result = ((FoldersFragment) mFragments.get(mViewPager.getCurrentItem())).proceedButtonClick()
					|| super.onKeyDown(keyCode, event);
		else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (!mDisplayActionBar) {
			// Weights are cleared and the one-shot flag set so the next measure decides again for
			// the new width.
			setTabsWeighted(false);
			mRefreshWeight = true;
		}

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Fills its bounds with the tab colour at a chosen alpha and draws a solid 6 dp bar in the
	 * full tab colour along the bottom, sized from the parent button's width and height.
	 */
	static class SelectedTabDrawable extends ShapeDrawable {
		final Context mContext;
		final Paint mBackground = new Paint();
		final View mParent;
		final int mTabColor;

		public SelectedTabDrawable(Context context, View parent, int alpha, int tabColor) {
			this.mContext = context;
			// The alpha replaces the colour's top byte; for example 0x33 with 0xFF33B5E5 gives
			// 0x3333B5E5.
			this.mBackground.setColor((alpha << 24) | (0xFFFFFF & tabColor));
			this.mParent = parent;
			this.mTabColor = tabColor;

			setShape(new Shape() {
				@Override
				public void draw(Canvas canvas, Paint paint) {
					canvas.drawPaint(mBackground);
					final int indicatorHeight = (int) (6 * mContext.getResources().getDisplayMetrics().density);
					paint.setColor(mTabColor);
					final int w = mParent.getWidth(), h = mParent.getHeight();
					canvas.drawRect(0, h - indicatorHeight, w, h, paint);
				}
			});
		}
	}

}
