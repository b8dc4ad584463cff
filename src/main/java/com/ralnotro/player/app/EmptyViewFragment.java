/*
 * Builds a full-size linear layout that holds the list a subclass supplies, an empty-text view and
 * a centred large progress spinner, and makes one of the last two the list's empty view.
 * notifyDataLoading and notifyDataEmpty swap between them, and the layout starts in the loading
 * state. Both use fields that are set in onCreateView, so they must not be called before it.
 */
package com.ralnotro.player.app;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotro.player.util.Utils;

public abstract class EmptyViewFragment extends PrimaryFragment implements Utils.Nominal {

	private LinearLayout mLoadingProgress;

	private TextView mEmptyText;

	private AbsListView mListView;

	/**
	 * The text is made visible and the spinner gone, so at most one of the two shows beside an
	 * empty list. The list decides from its adapter's count whether its empty view appears.
	 */
	protected void notifyDataEmpty() {
		mEmptyText.setVisibility(View.VISIBLE);
		mListView.setEmptyView(mEmptyText);
		mLoadingProgress.setVisibility(View.GONE);
	}


	protected void notifyDataLoading() {
		mLoadingProgress.setVisibility(View.VISIBLE);
		mListView.setEmptyView(mLoadingProgress);
		mEmptyText.setVisibility(View.GONE);
	}


	/**
	 * Called on each onCreateView; the view it returns is added straight to the layout.
	 */
	public abstract AbsListView obtainListView(final LayoutInflater inflater, final ViewGroup container);

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mListView = obtainListView(inflater, container);
		layout.addView(mListView);

		mEmptyText = Utils.makeEmptyTextView(inflater.getContext());
		layout.addView(mEmptyText);

		mLoadingProgress = new LinearLayout(inflater.getContext());
		mLoadingProgress.setGravity(Gravity.CENTER);
		mLoadingProgress.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		final ProgressBar tBar = new ProgressBar(inflater.getContext(), null, android.R.attr.progressBarStyleLarge);
        tBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mLoadingProgress.addView(tBar);
		layout.addView(mLoadingProgress);

		notifyDataLoading();
		// A subclass overriding onPostCreate finds the list and both indicator views already
		// attached, in the loading state.
		onPostCreate();

		return layout;
	}

	public void onPostCreate() {}

	public AbsListView getListView() {
		return mListView;
	}

}
