/*
 * Draws a bar along the bottom marking the current page as one of mPagesCount equal slices of the
 * width. Setting the count or the page restarts the timer, and onDraw keeps invalidating until the
 * bar has shrunk away. Touches are never consumed.
 */
package com.ralnotro.player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class BottomTabView extends View {

	private static final int ANIMATION_TIME = 200;

	private static final int VISIBLE_TIME = 2000;

	private int mPagesCount;

	private final Paint mPaint;

	private int mCurrentPage;

	private long mStartTime;

	public BottomTabView(final Context context) {
		super(context);
		mPaint = new Paint();
		mCurrentPage = 0;
		mStartTime = 0;
	}

	public void setColor(final int color) {
		mPaint.setColor(color);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final int width = getWidth();
		// Maps the page index to a slice, e.g. width 300 with 3 pages puts page 1 at 100 to 200;
		// an index at or past the count runs to the right edge. At 2100 ms, stopY is half the
		// height.
		final int startX = mCurrentPage * width / mPagesCount;
		final int endX = mCurrentPage >= mPagesCount ? width : startX + width
				/ mPagesCount;
		final int height = getHeight();
		final long time = System.currentTimeMillis() - mStartTime;
		// Full height for VISIBLE_TIME, then shrinks to zero over ANIMATION_TIME
		final int stopY = time <= VISIBLE_TIME ? height : (int) ((VISIBLE_TIME
				+ ANIMATION_TIME - time)
				* height / ANIMATION_TIME);
		if (stopY > 0) {
			canvas.drawRect(startX, height - stopY, endX, height, mPaint);
			invalidate();
		}
	}

	public void setPagesCount(final int pagesCount) {
		mPagesCount = pagesCount;
		mStartTime = System.currentTimeMillis();
		invalidate();
	}

	public void setCurrentPage(final int currentPage) {
		mCurrentPage = currentPage;
		mStartTime = System.currentTimeMillis();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		return false;
	}

}
