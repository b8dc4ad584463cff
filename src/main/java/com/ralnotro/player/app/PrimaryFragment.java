/*
 * A base fragment that offers no filtering by default. getThemeData expects the hosting activity
 * to implement ThemeUtils.Styleable and fails with a ClassCastException otherwise.
 */
package com.ralnotro.player.app;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;

import com.ralnotro.player.util.ThemeUtils;

public abstract class PrimaryFragment extends Fragment {

	@Override
	@SuppressLint("NewApi")
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// On API 15 and up, the user-visible hint is set back to true after every state save.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			setUserVisibleHint(true);
		}
	}

	public boolean isFilterable() {
		return false;
	}

	public void filterContent(final String filter) {}

	public ThemeUtils.ThemeData getThemeData() {
		return ((ThemeUtils.Styleable) getActivity()).getThemeData();
	}

}
