/*
 * Loads a library list off the main thread and keeps it current. invalidateData closes the old
 * cursor, asks the subclass for a new one, watches it for changes and starts a LibraryThread. That
 * thread calls obtainData, sorts the rows with this fragment as the comparator and posts the
 * fragment to mHandler. run() then swaps the rows in, reapplies the filter and restores the scroll
 * position. Cursor changes and media mount or unmount broadcasts call invalidateData again. A
 * non-null mThread marks a load in progress: rows are dimmed, and clicks and subclass context menu
 * items are withheld.
 */
package com.ralnotro.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.ralnotro.player.util.Constants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public abstract class LibraryEmptyViewFragment extends EmptyViewFragment implements AdapterView.OnItemClickListener, Constants, Runnable, Comparator<Object> {

	/**
	 * Loads rows for one invalidateData call. It holds the fragment only weakly and re-reads it
	 * before each step, so once the fragment has been collected the thread ends without touching
	 * it.
	 */
	private static class LibraryThread extends Thread {

		private final WeakReference<LibraryEmptyViewFragment> mFragment;

		private final boolean mWait;

		/**
		 * Stays set after interrupt(), unlike the thread's own flag, which an InterruptedException
		 * clears. Because of this, isInterrupted keeps reporting true for the rest of run.
		 */
		private boolean mIsInterrupted = false;

		private ArrayList<LibraryData> mData;

		/**
		 * Set when the cursor was closed or stale during obtainData. The fragment's run() then
		 * clears mThread and reloads.
		 */
		private boolean mError = false;

		public LibraryThread(LibraryEmptyViewFragment fragment, final boolean wait) {
			mFragment = new WeakReference<LibraryEmptyViewFragment>(fragment);
			mWait = wait;
		}

		@Override
		public void run() {
			try {
				if (mWait) {
					// An interrupt during this sleep throws, and the catch below ends the thread
					// before anything is read or posted.
					sleep(3000L);
				}
			} catch (final Exception e) {
				return;
			}

			final LibraryEmptyViewFragment tFragment = mFragment.get();
			if (tFragment != null) {
				try {
					mData = tFragment.obtainData(tFragment.mCursor);
				} catch (final StaleDataException e) {
					mError = true;
				} catch (final IllegalStateException e) {
					final String tMessage = e.getMessage();

					// Any other IllegalStateException is rethrown and ends the thread uncaught.
					if (tMessage != null && tMessage.startsWith("attempt to re-open an already-closed object")) {
						mError = true;
					} else {
						throw e;
					}
				}

				if (!mError && mData != null) {
					final LibraryEmptyViewFragment tComparator = mFragment.get();
					if (tComparator == null || isInterrupted()) {
						return;
					}

					Collections.sort(mData, tComparator);
				}

				final LibraryEmptyViewFragment tTarget = mFragment.get();
				if (tTarget != null && !isInterrupted()) {
					// Posted even after an error so that the main thread can retry. The fragment's
					// run() reads mData or mError through mThread.
					tTarget.mHandler.post(tTarget);
				}
			}
		}

		@Override
		public boolean isInterrupted() {
			return mIsInterrupted || super.isInterrupted();
		}

		@Override
		public void interrupt() {
			mIsInterrupted = true;
			super.interrupt();
		}

	}

	public abstract class LibraryData {

		public final long id;

		public LibraryData(final long id) {
			this.id = id;
		}


		/**
		 * Drops leading quotes, apostrophes, dots and spaces, then a leading "the" or "a" in any
		 * case followed by spaces. For example, "'The Band" becomes "Band", while "Abba" stays
		 * whole because its A is not followed by a space. Null gives an empty string.
		 */
		protected String makeComparable(final String string) {
			String tString = "";

			if (string != null) {
				tString = string;
				tString = tString.replaceAll("^[\"'. ]*", "");
				tString = tString.replaceAll("^([Tt][Hh][Ee]|[Aa]) +", "");
			}

			return tString;
		}

	}

	private final ArrayList<LibraryData> mData;

	/**
	 * Indices into mData of the rows that match the filter, in mData order. They are valid only
	 * for the current mData and must be rebuilt whenever it changes.
	 */
	private final ArrayList<Integer> mFilteredData;

	private boolean mIsFiltered;

	/**
	 * The filter in force, so a reload applies it to the new rows.
	 */
	private String mFilter;

	private final Handler mHandler;

	private BaseAdapter mAdapter;

	private LayoutInflater mLayoutInflater;

	private Cursor mCursor;

	private LibraryThread mThread;

	private Parcelable mListSavedState;

	private final ContentObserver mContentObserver;

	private final BroadcastReceiver mMediaMountReceiver;

	public abstract void onItemClickExternal(final AdapterView<?> parent, final View v, final int position, final long id);

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
		// Clicks reach the subclass only when no load is running.
		if (mThread == null) {
			onItemClickExternal(parent, v, position, id);
		}
	}

	public abstract void onCreateContextMenuExternal(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo);

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		if (mThread == null) {
			onCreateContextMenuExternal(menu, v, menuInfo);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * True when no load is running or the current one was interrupted, so obtainData can poll it
	 * and stop early.
	 */
	protected boolean isObtainingInterrupted() {
		return mThread == null || mThread.isInterrupted();
	}

	protected abstract boolean isMatchesForFilter(final String constraint, final LibraryData data);

	protected abstract View getView(final int position, final View convertView, final ViewGroup parent, LibraryData data);

	protected abstract Cursor makeCursor();

	protected abstract ArrayList<LibraryData> obtainData(final Cursor cursor);


	public LibraryEmptyViewFragment() {
		mData = new ArrayList<LibraryData>();
		mFilteredData = new ArrayList<Integer>();
		mIsFiltered = false;
		// The no-argument Handler binds to the looper of the thread that constructs the fragment.
		// run() and the content observer's onChange are delivered there.
		mHandler = new Handler();

		mAdapter = new LibraryAdapter();

		mContentObserver = new ContentObserver(mHandler) {

			@Override
			public void onChange(final boolean selfChange) {
				invalidateData();
				super.onChange(selfChange);
			}

		};

		mMediaMountReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				invalidateData();
			}

		};
	}

	private class LibraryAdapter extends BaseAdapter {

		@Override
		public View getView(int position, final View convertView, final ViewGroup parent) {
			if (mIsFiltered) {
				// Maps a list position to an mData index. For example, with mFilteredData [2, 5],
				// position 1 shows mData row 5.
				position = mFilteredData.get(position);
			}

			final View tView = LibraryEmptyViewFragment.this.getView(position, convertView, parent, mData.get(position));
			// Rows are dimmed to 0.8 alpha while a load is running.
			tView.setAlpha(mThread != null ? 0.8f : 1.0f);

			return tView;
		}

		@Override
		public int getCount() {
			return mIsFiltered ? mFilteredData.size() : mData.size();
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

	}

	public LibraryData getData(int position) {
		// Uses the same position mapping as the adapter's getView.
		if (mIsFiltered) {
			position = mFilteredData.get(position);
		}

		return mData.get(position);
	}

	/**
	 * The rows the list shows, in its order: only the matching ones while filtered, so list
	 * positions index it.
	 */
	public LibraryData[] getData() {
		final LibraryData[] tData = new LibraryData[mAdapter.getCount()];

		for (int i = 0; i < tData.length; i++) {
			tData[i] = getData(i);
		}

		return tData;
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean isFilterable() {
		return true;
	}

	@Override
	public void filterContent(final String filter) {
		// Null turns filtering off. Any other string, even an empty one, goes through
		// isMatchesForFilter in lower case, as the pages compare their lower-cased names.
		mFilter = filter;
		if (filter != null) {
			mIsFiltered = true;
			mFilteredData.clear();

			final String tFilter = filter.toLowerCase(Locale.getDefault());

			for (int i = 0; i < mData.size(); i++) {
				final LibraryData tObject = mData.get(i);

				if (isMatchesForFilter(tFilter, tObject)) {
					mFilteredData.add(i);
				}
			}
		} else {
			mIsFiltered = false;
			mFilteredData.clear();
		}

		mAdapter.notifyDataSetChanged();
	}


	@Override
	public void run() {
		// Runs on the main thread when a LibraryThread posts it. On error, mThread is cleared
		// first, so invalidateData starts the new load without the 3 s wait.
		if (mThread != null) {
			if (mThread.mError) {
				mThread = null;
				invalidateData();
			} else if (mThread.mData != null) {
				// Switches the empty view to the text, which the list shows only if the new rows
				// are empty. The filter is then reapplied, because the old mFilteredData indices
				// no longer match the new mData.
				notifyDataEmpty();
				mData.clear();
				mData.addAll(mThread.mData);
				filterContent(mFilter);

				if (mListSavedState != null) {
					getListView().onRestoreInstanceState(mListSavedState);
				}

				mThread = null;
			}
		}
	}

	protected void invalidateData() {
		// The scroll position is saved only while rows exist, and run() restores it after the next
		// load.
		if (mData.size() != 0) {
			mListSavedState = getListView().onSaveInstanceState();
		}

		if (mCursor != null) {
			// Unregistered before closing, so the old cursor no longer triggers reloads.
			mCursor.unregisterContentObserver(mContentObserver);
			mCursor.close();
		}

		try {
			mCursor = makeCursor();
		} catch (final Exception e) {
			// A failing makeCursor is treated like a missing cursor: rows are cleared and the
			// empty text is shown.
			mCursor = null;
		}

		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.registerContentObserver(mContentObserver);

			// When loads overlap, the replacement sleeps 3 s before reading. Another
			// invalidateData during that sleep interrupts it, so in a burst of changes each
			// superseded waiting thread stops before it reads.
			final boolean tShouldWait = mThread != null;
			if (mThread != null) {
				mThread.interrupt();
			}

			notifyDataLoading();
			// Started only once it is mThread, which obtainData checks through
			// isObtainingInterrupted.
			mThread = new LibraryThread(this, tShouldWait);
			mThread.start();
		} else {
			mData.clear();
			mFilteredData.clear();
			notifyDataEmpty();
		}

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		// This method is final, so subclasses cannot skip the wiring. The first load starts only
		// after the list built in onCreateView has its adapter.
		super.onActivityCreated(savedInstanceState);
		
		mLayoutInflater = LayoutInflater.from(getActivity());

		getListView().setOnCreateContextMenuListener(this);
		getListView().setOnItemClickListener(this);
		getListView().setAdapter(mAdapter);

		invalidateData();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final IntentFilter tMediaStatusFilter = new IntentFilter();
		tMediaStatusFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		tMediaStatusFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount intents carry a file: data URI, and a filter with no data scheme would not
		// match intents that have data.
		tMediaStatusFilter.addDataScheme("file");

		getActivity().registerReceiver(mMediaMountReceiver, tMediaStatusFilter);
	}

	@Override
	public void onDestroy() {
		if (mCursor != null) {
			mCursor.unregisterContentObserver(mContentObserver);
			mCursor.close();
		}

		// Unregisters the receiver that onCreate registered, through the same activity.
		getActivity().unregisterReceiver(mMediaMountReceiver);
		super.onDestroy();
	}

}
