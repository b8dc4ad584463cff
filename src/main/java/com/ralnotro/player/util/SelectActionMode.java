/*
 * Wraps a platform ActionMode for multi-selection. The constructor starts the mode at once with
 * the selected count as its title. The menu holds only the actions enabled by the constructor
 * flags. A click on an action reports its id to the Callback and ends the mode, and this object
 * calls destroySelectActionMode at most once.
 */
package com.ralnotro.player.util;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.ralnotro.player.R;

/** Обертка для ActionMode */
public class SelectActionMode implements ActionMode.Callback {
	/**
	 * Menu item ids passed on to onResultSelected; they are the distinct values 0, 1 and 2, not
	 * bit flags.
	 */
	public static final int ACTION_MODE_OPTIONS_REMOVE = 0x0;
	public static final int ACTION_MODE_OPTIONS_ADDPLAYLIST = 0x1;
	public static final int ACTION_MODE_OPTIONS_PLAYALL = 0x2;

	public interface Callback {
		public boolean isSelectRunning();
		public void startSelectActionMode();
		public void onResultSelected(int item_id);
		public void destroySelectActionMode();
	}

	private final Activity mActivity;
	private final Callback mCallback;
	private final boolean mIsLight;
	private final boolean mRemoveSupport;
	private final boolean mAddSupport;
	private final boolean mPlaySupport;
	private final ActionMode mActionMode;
	/**
	 * Set once the mode has been ended from either side, so finish and the callback are not
	 * repeated.
	 */
	private boolean mDestroyed=false;
	private int mSelected=0;

	/**
	 * Every field is assigned before startActionMode, because the platform calls
	 * onCreateActionMode, which reads the support and light flags, from inside that call.
	 */
	public SelectActionMode(Activity activity, Callback callback, boolean isLight, boolean removeSupport, boolean addSupport, boolean playSupport) {
		mActivity = activity;
		mCallback = callback;
		mIsLight = isLight;
		mRemoveSupport = removeSupport;
		mAddSupport = addSupport;
		mPlaySupport = playSupport;
		mActionMode = mActivity.startActionMode(this);
		updateTitle();
	}

	/**
	 * For example, 3 formats text_selected with 3 and redraws the title.
	 */
	public void setSelectedCount(int selected) {
		mSelected = selected;
		updateTitle();
	}

	private void updateTitle() {
		mActionMode.setTitle(mActivity.getString(R.string.text_selected, mSelected));
	}

	/**
	 * Ending from code; further calls do nothing once mDestroyed is set.
	 */
	public void destroy() {
		if (!mDestroyed) {
			mActionMode.finish();
			mDestroyed = true;
		}
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// The choice is reported before finish, so the callback handles it while the mode is still
		// open; finish then leads to onDestroyActionMode.
		mCallback.onResultSelected(item.getItemId());
		mActionMode.finish();
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Each action is added only when enabled, with the icon variant for a light or a dark bar.
		if (mRemoveSupport)
			menu.add(Menu.NONE, ACTION_MODE_OPTIONS_REMOVE, Menu.NONE, R.string.menu_removefromplaylist)
				.setIcon(mIsLight ? R.drawable.ic_action_remove_light : R.drawable.ic_action_remove_dark);
		if (mAddSupport)
			menu.add(Menu.NONE, ACTION_MODE_OPTIONS_ADDPLAYLIST, Menu.NONE, R.string.menu_addplaylist)
				.setIcon(mIsLight ? R.drawable.ic_action_add_to_queue_light : R.drawable.ic_action_add_to_queue_dark);
		if (mPlaySupport)
			menu.add(Menu.NONE, ACTION_MODE_OPTIONS_PLAYALL, Menu.NONE, R.string.menu_playall)
				.setIcon(mIsLight ? R.drawable.ic_action_play_light : R.drawable.ic_action_play_dark);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// destroySelectActionMode runs at most once; if destroy() already set the flag, it is not
		// called here.
		if (!mDestroyed) {
			mDestroyed = true;
			mCallback.destroySelectActionMode();
		}
	}

	/**
	 * Returning false tells the platform the menu was left unchanged.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}
}
