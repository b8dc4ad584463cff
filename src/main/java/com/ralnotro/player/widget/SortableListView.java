package com.ralnotro.player.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * <p>List view for sorting with dragging features.</p>
 */
public class SortableListView extends ListView
{
	/**
	 * <p>This listener allows to handle drag operation from the list.</p>
	 */
	public interface OnDropListener
	{
		/**
		 * Обрабатывает перемещение элемента
		 *
		 * @param from start position
		 * @param to end position
		 */
		void onDrop(int from, int to);


		/**
		 * <p>Allows to detect is drag and drop enabled or not.</p>
		 *
		 * @return is dragging functional enabled
		 */
		boolean isDragAvailable();
	}

	/**
	 * Main adapter for list supporting drag and drop
	 */
	public static abstract class SortableAdapter extends BaseAdapter
	{
		/**
		 * Ссылка на родительский класс
		 */
		private SortableListView mListView;


		@Override
		public long getItemId(final int position)
		{
			return 0;
		}


		@Override
		public Object getItem(final int position)
		{
			return null;
		}


		public abstract View getView(final int position, final View view, final ViewGroup parent, final int color);


		/**
		 * Shows rows as if the dragged item were already at mCurrentPosition. E.g. start 2,
		 * current 5: rows 2..5 show items 3, 4, 5 and then a dimmed 2.
		 */
		@Override
		public View getView(final int position, final View view, final ViewGroup parent)
		{
			int dropPosition = position;
			float alpha = VIEW_VISIBLE;
			if (mListView.m_dragView != null)
			{
				if (mListView.mCurrentPosition < position && position <= mListView.mStartPosition)
				{
					dropPosition--;
				} else if (mListView.mCurrentPosition > position && position >= mListView.mStartPosition)
				{
					dropPosition++;
				} else if (mListView.mCurrentPosition == position)
				{
					dropPosition = mListView.mStartPosition;
					alpha = VIEW_SHADOW;
				}
			}
			// List rows use mColors[1] and the floating copy uses mColors[0], so setColors must be
			// called before any row is built.
			final View result = getView(dropPosition, view, parent, mListView.mColors[1]);
			result.setAlpha(alpha);
			return result;
		}


		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
			// Rebuilds the floating copy too, so it matches the changed data.
			mListView.refreshDragging();
		}
	}

	/**
	 * Transparency of the item being moved
	 */
	private static final float VIEW_SHADOW = 0.2f;

	/**
	 * Default view transparency
	 */
	private static final float VIEW_VISIBLE = 1.0f;

	/**
	 * Intervals between relocations (scrolling).
	 */
	private static final int SCROLL_DURATION = 20;

	/**
	 * Y coordinate above which the list scrolls up.
	 */
	private int mUpperBound;

	/**
	 * Y coordinate below which the list scrolls down.
	 */
	private int mLowerBound;

	/**
	 * Listener of rearrange items.
	 */
	private OnDropListener mDropListener;

	/**
	 * Scroll speed based on the coordinates of the drop zone.
	 */
	private int mSpeed = 0;

	/**
	 * Offset of the touch point from the top of the dragged item.
	 */
	private int m_dragPoint;

	/**
	 * Original element index.
	 */
	private int mStartPosition = -1;

	/**
	 * Current item index.
	 */
	private int mCurrentPosition = -1;

	/**
	 * Current position of the dragged view.
	 */
	private int mLastFingerPosition = -1;

	/**
	 * List height at the start of dragging.
	 */
	private int mHeight;

	/**
	 * Drag items container.
	 */
	private RelativeLayout mDragZone;

	/**
	 * Floating copy of the dragged item, null when nothing is dragged.
	 */
	private View m_dragView;

	/**
	 * Dragging view parameters.
	 */
	private RelativeLayout.LayoutParams mDragItemParams;

	/**
	 * Смещение при перемещении
	 */
	private int mItemHeight;

	/**
	 * Цвета оформления списка
	 */
	private int[] mColors;

	/**
	 * Runs every SCROLL_DURATION ms while a drag is active. Scrolling moves rows under a still
	 * finger, so the target row is recomputed each tick.
	 */
	private final Runnable mScroller = new Runnable()
	{
		@Override
        public void run()
		{
			if (mSpeed != 0)
			{
				smoothScrollBy(mSpeed, SCROLL_DURATION);
			}

			if (m_dragView != null)
			{
				postDelayed(this, SCROLL_DURATION);

				// Restores the rows around the old target before the target changes.
				refreshAdapter(mCurrentPosition);
				mCurrentPosition = getItemForPosition(mLastFingerPosition);
			}
        }
    };


	public SortableListView(final Context context)
	{
		super(context);
	}


	public void setDragZone(final RelativeLayout dragZone)
	{
		mDragZone = dragZone;
	}


	public void setColors(final int background, final int highlight)
	{
		mColors = new int[] { background, highlight };
	}


	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event)
	{
		if (mDropListener != null && mDropListener.isDragAvailable() && event.getAction() == MotionEvent.ACTION_DOWN)
		{ // поиск индекса элемента
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			final int itemnum = pointToPosition(x, y);
			if (itemnum == AdapterView.INVALID_POSITION)
			{
				return super.onInterceptTouchEvent(event);
			}

			// Converts the adapter position to a child index among the visible rows.
			final View item = getChildAt(itemnum - getFirstVisiblePosition());
			m_dragPoint = y - item.getTop();

			// Every row needs a view with android.R.id.button1. Only a touch left of its width
			// plus list padding and margins starts a drag.
			final View dragHandle = item.findViewById(android.R.id.button1);
			int handleW = dragHandle.getWidth() + getPaddingLeft();
			if (dragHandle.getLayoutParams() instanceof LinearLayout.LayoutParams)
			{
				LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) dragHandle.getLayoutParams();
				handleW += (p.leftMargin + p.rightMargin);
			}
			if (x < handleW)
			{
				mItemHeight = item.getHeight();
				mStartPosition = itemnum;
				mCurrentPosition = itemnum;

				mHeight = getHeight();
				startDragging(item.getWidth(), y);
				item.setAlpha(VIEW_SHADOW);

				// Bounds start at the finger when it is already in the outer thirds, so a drag
				// started near an edge doesn't scroll at once. E.g. height 900 and y 100 give an
				// upper bound of 100 instead of 300.
				mUpperBound = Math.min(y, mHeight / 3);
				mLowerBound = Math.max(y, mHeight * 2 / 3);
				return false;
			}

			// A touch outside the handle discards any leftover floating copy.
			stopDragging();
		}

		return super.onInterceptTouchEvent(event);
	}


	/**
	 * Get adapter index for item on screen.
	 *
	 * @param y <b>y</b> coordinate relative to the list
	 * @return view index, -1 if no item is found
	 */
	private int getItemForPosition(final int y)
	{
		final int count = getChildCount();
		final int[] loc = new int[2];
		getLocationOnScreen(loc);
		final int top = loc[1];

		for (int childNum = 0; childNum < count; childNum++)
		{
			final View item = getChildAt(childNum);
			item.getLocationOnScreen(loc);
			// Y relative to the list's top on screen, the same frame as the finger offsets.
			final int itemY = loc[1] - top;
			// Both ends are inclusive, so a shared edge pixel matches the upper row first.
			if (y >= itemY && y <= itemY + item.getHeight())
			{
				return getFirstVisiblePosition() + childNum;
			}
		}
		return -1;
	}


	private int getLastItemY()
	{
		final int count = getChildCount();
		if (count > 0)
		{
			final int[] loc = new int[2];
			getLocationOnScreen(loc);
			final int top = loc[1];
			final View item = getChildAt(count - 1);
			item.getLocationOnScreen(loc);
			return loc[1] - top;
		}
		return -1;
	}


	/**
	 * Resets the scroll bounds once the finger leaves the starting zone.
	 */
	private void adjustScrollBounds(final int y)
	{
		// Once the finger leaves the starting zone, the bounds return to the standard thirds.
		if (y >= mHeight / 3)
		{
			mUpperBound = mHeight / 3;
		}

		if (y <= mHeight * 2 / 3)
		{
			mLowerBound = mHeight * 2 / 3;
		}
	}


	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		if (mDropListener == null || mDropListener.isDragAvailable() == false || m_dragView == null)
		{
			return super.onTouchEvent(event);
		}

		final int action = event.getAction();
		switch (action)
		{
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Clearing m_dragView first stops the scroller and makes getView show unshifted rows.
			stopDragging();

			if (mCurrentPosition >= 0)
			{
				// Reports a drop only when the item moved to a valid adapter position.
				if (mStartPosition != mCurrentPosition && mCurrentPosition < getCount())
				{
					mDropListener.onDrop(mStartPosition, mCurrentPosition);
				}
			}

			refreshAdapter();
			break;

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			final int y = (int) event.getY();
			// Keeps the floating copy inside the list and no lower than the top of the last
			// visible row.
			int itemY = y - m_dragPoint;
			if (itemY < 0)
			{
				itemY = 0;
			}
			else if (itemY > mHeight - mItemHeight)
			{
				itemY = mHeight - mItemHeight;
			}
			final int otherItemY = getLastItemY();
			if (itemY > otherItemY)
			{
				itemY = otherItemY;
			}

			mDragItemParams.topMargin = itemY;
			mDragZone.updateViewLayout(m_dragView, mDragItemParams);
			final int itemnum = getItemForPosition(m_dragPoint + itemY);
			final int oldPosition = mCurrentPosition;
			// Over a gap between rows, the target and the scroll speed stay unchanged.
			if (itemnum >= 0)
			{
				mCurrentPosition = itemnum;
				mLastFingerPosition = m_dragPoint + itemY;
				adjustScrollBounds(y);

				float speedFactor = 0;
				if (y > mLowerBound)
				{ // спускаем вниз
					// Positive speed scrolls down. E.g. height 900, lower bound 600, y 750 gives
					// 0.25, and a row height of 80 gives 20 px per tick.
					speedFactor = (y - mLowerBound) / (float) mLowerBound;
				}
				else if (y < mUpperBound)
				{
					// Negative speed scrolls up. E.g. upper bound 300 and y 150 give -150/600 =
					// -0.25.
					speedFactor = (y - mUpperBound) / (float) (mHeight - mUpperBound);
				}
				mSpeed = (int) (mItemHeight * speedFactor);
			}

			// A move past more than one row changes the rows in between as well.
			if (Math.abs(mCurrentPosition - oldPosition) > 1)
			{
				refreshAdapter();
			}
			else if (mCurrentPosition != oldPosition)
			{
				refreshAdapter(mCurrentPosition);
			}
			break;
		}
		return true;
	}


	/**
	 * Обновляет состояние изображаемого элемента
	 */
	private void refreshDragging()
	{
		if (m_dragView != null)
		{
			((SortableAdapter) getAdapter()).getView(mStartPosition, m_dragView, this, mColors[0]);
		}
	}


	/**
	 * Creates the floating copy of the dragged item and starts the scroller.
	 *
	 * @see #onTouchEvent(MotionEvent)
	 */
	private void startDragging(final int w, final int y)
	{
		// Removes any floating copy left from an earlier drag.
		stopDragging();

		mDragItemParams = new RelativeLayout.LayoutParams(w, mItemHeight);
		mDragItemParams.leftMargin = getPaddingLeft();
		mDragItemParams.topMargin = y - m_dragPoint;

		// Relies on mStartPosition, mItemHeight and m_dragPoint being set before this call.
		m_dragView = ((SortableAdapter) getAdapter()).getView(mStartPosition, null, this, mColors[0]);
		m_dragView.setBackgroundColor(0x44000000);
		mDragZone.addView(m_dragView, mDragItemParams);

		// The scroller keeps reposting itself only while m_dragView is not null.
		postDelayed(mScroller, SCROLL_DURATION);
	}


	/**
	 * Removes the floating copy of the dragged item.
	 */
	private void stopDragging()
	{
		if (m_dragView != null)
		{
			mDragZone.removeView(m_dragView);
			m_dragView = null;
		}
	}


	/**
	 * Set listener to re-arranging elements of the list.
	 */
	public void setDropListener(final OnDropListener l)
	{
		mDropListener = l;
	}


	@Override
	public void setAdapter(final ListAdapter adapter)
	{
		super.setAdapter(adapter);
		((SortableAdapter) adapter).mListView = this;
	}


	private void refreshAdapter()
	{
		((SortableAdapter) getAdapter()).notifyDataSetChanged();
	}


	private void invalidateItem(final int childIndex, final int position)
	{
		try
		{
			// Indices outside the visible rows give null and are skipped. Exceptions from the
			// adapter are ignored.
			final View childView = getChildAt(childIndex);
			if (childView != null)
			{
				getAdapter().getView(position, childView, this);
			}
		}
		catch (final Exception ex)
		{}
	}


	/**
	 * Update views to redraw. Update only affected items through the search direction.
	 */
	private void refreshAdapter(final int position)
	{
		// Rebinds only the target row and its neighbours, which are the rows a one-step move
		// changes.
		final int top = getFirstVisiblePosition();
		invalidateItem(position - top, position);
		invalidateItem(position - top - 1, position - 1);
		invalidateItem(position - top + 1, position + 1);
	}
}
