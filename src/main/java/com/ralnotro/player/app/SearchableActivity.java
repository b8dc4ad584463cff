/*
 * Adds a search box to the action bar that appears on demand. onCreateOptionsMenu puts one reused
 * SearchView into a hidden, always-shown menu item and sets mIsInitialized, which the other search
 * methods check first. onStartSearch reveals the box, also showing the action bar when it is
 * normally hidden, and onClose reverses this. Text changes reach onSearchChanged, with empty text
 * turned into null and repeats dropped. A submitted query starts the Search activity. Back, the
 * home item and configuration changes close the search.
 */
package com.ralnotro.player.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;

import com.ralnotro.player.Search;
import com.ralnotro.player.util.Utils;
import com.ralnotro.player.widget.BottomActionBar;

import java.lang.reflect.Field;

public abstract class SearchableActivity extends Activity implements BottomActionBar.Searchable, SearchView.OnCloseListener, SearchView.OnQueryTextListener {

	private SearchView mSearchView;

	private MenuItem mSearchItem;

	private String mCurrentQuery = null;

	private boolean mIsSearching = false;

	private boolean mIsInitialized = false;

	private boolean mOverflowMenuProcessed = false;

	protected abstract boolean isShowActionBar();

	public final boolean isSearching() {
		return mIsSearching;
	}

	protected void onSearchChanged(final String query) {}

	protected void onSearchSubmitted() {}

	@SuppressLint("PrivateApi")
	@SuppressWarnings({
			"deprecation",
			"rawtypes"
	})
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Runs once per activity instance. On API 19 only, and when Utils allows it, reflection
		// reaches into the platform action bar's menu presenter and hides its overflow button.
		if (!mOverflowMenuProcessed) {
			mOverflowMenuProcessed = true;

			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && Utils.isCanHideOverflowMenuButton(this)) {
				try {
					final ViewGroup tActionBar = (ViewGroup) getWindow().getDecorView().findViewById(getResources().getIdentifier("action_bar", "id", "android"));
					final Field tActionMenuPresenterField = tActionBar.getClass().getSuperclass().getDeclaredField("mActionMenuPresenter");
					tActionMenuPresenterField.setAccessible(true);
					final Object tActionMenuPresenter = tActionMenuPresenterField.get(tActionBar);
					final Field tOverflowButtonField = tActionMenuPresenter.getClass().getDeclaredField("mOverflowButton");
					tOverflowButtonField.setAccessible(true);
					final View tOverflowButtonView = (View) tOverflowButtonField.get(tActionMenuPresenter);

					if (tOverflowButtonView != null) {
						tOverflowButtonView.setVisibility(View.GONE);
					}
				} catch (final Exception e) {
					// The overflow button stays visible if the internal fields are not found
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private String emptyToNull(String query) {
		if (query != null && query.length() == 0) {
			query = null;
		}

		return query;
	}

	@Override
	public final boolean onQueryTextChange(String newText) {
		newText = emptyToNull(newText);

		// Fires only on a real change. For example, with current "ab" and new "", the new value
		// becomes null, which differs, so onSearchChanged(null) runs; null after null does
		// nothing.
		if (newText == null && mCurrentQuery != null || newText != null && !newText.equals(mCurrentQuery)) {
			mCurrentQuery = newText;
			onSearchChanged(mCurrentQuery);
		}

		return false;
	}

	@Override
	public final boolean onQueryTextSubmit(String query) {
		query = emptyToNull(query);

		// An empty submission starts nothing but still closes the search.
		if (query != null) {
			onSearchSubmitted();
			startActivity(new Intent(this, Search.class).setAction(Intent.ACTION_SEARCH).putExtra("query", query));
		}

		closeSearch();
		return false;
	}

	protected void onSearchActivate() {}

	protected void onSearchDeactivate() {}

	public void setSearchQueryHint(final int resid) {
		// Before the menu exists, these setters do nothing, and the value is not kept for later.
		if (mIsInitialized) {
			mSearchView.setQueryHint(getString(resid));
		}
	}

	public void setSearchQuery(final String query) {
		if (mIsInitialized) {
			mSearchView.setQuery(query, false);
		}
	}

	@Override
	public final void onStartSearch() {
		// Repeated calls while already searching do nothing.
		if (mIsInitialized && !mIsSearching) {
			mIsSearching = true;

			if (!isShowActionBar()) {
				getActionBar().show();
			}

			mSearchItem.setVisible(true);
			mSearchView.setVisibility(View.VISIBLE);
			mSearchView.setIconified(false);

			onSearchActivate();

			mSearchView.requestFocus();
		}
	}

	@Override
	public final boolean onClose() {
		if (mIsInitialized && mIsSearching) {
			// Cleared first, so a nested onClose call during the steps below does nothing.
			mIsSearching = false;

			if (!isShowActionBar()) {
				getActionBar().hide();
			}

			mSearchView.setVisibility(View.GONE);
			mSearchItem.setVisible(false);
			mSearchView.setIconified(true);

			// Reports a null query to onSearchChanged if a query was still in effect.
			onQueryTextChange(null);
			onSearchDeactivate();
		}

		// Returning true tells the SearchView that the close was handled here.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final boolean tResult = super.onCreateOptionsMenu(menu);

		// One SearchView is made per activity and reused each time the menu is rebuilt. Only the
		// menu item, with id 255, is created anew.
		if (mSearchView == null) {
			mSearchView = new SearchView(this);
			mSearchView.setOnCloseListener(this);
			mSearchView.setOnQueryTextListener(this);
			mSearchView.setVisibility(View.GONE);
			mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}

		mSearchItem = menu.add(Menu.NONE, 255, 0, null).setActionView(mSearchView);
		mSearchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mSearchItem.setVisible(false);

		// A menu rebuilt mid-search comes back showing the expanded search box.
		if (mIsSearching) {
			mSearchItem.setVisible(true);
			mSearchView.setVisibility(View.VISIBLE);
			mSearchView.setIconified(false);
		}

		mIsInitialized = true;

		return tResult;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home && mIsInitialized && mIsSearching) {
			closeSearch();
		}

		return super.onOptionsItemSelected(item);
	}

	public void closeSearch() {
		if (mIsInitialized) {
			// The text is cleared first, so the box is empty when hidden; onClose then reports the
			// null query.
			mSearchView.setQuery(null, false);
			onClose();
		}
	}

	@Override
	public void onBackPressed() {
		if (mIsSearching && mIsInitialized) {
			closeSearch();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Any configuration change with a defined orientation, not only rotation, closes an active
		// search.
		if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED && mIsInitialized) {
			closeSearch();
		}

		super.onConfigurationChanged(newConfig);
	}

}
