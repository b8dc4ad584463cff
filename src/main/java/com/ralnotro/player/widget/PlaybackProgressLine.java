/*
 * Draws a bar filled to mProgress/MAX_PROGRESS of the view width over a background color. start()
 * reads the player duration and posts run(), which sets progress from the player position and
 * reposts itself. When the player service is not foreground or the duration is not positive, run()
 * shows the idle position and stops. Detaching removes pending runs.
 */
package com.ralnotro.player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import com.ralnotro.player.Application;

/**
 * Playback bar
 */
public class PlaybackProgressLine extends View implements Runnable
{
	public static final int MIN_PROGRESS = 0;

	public static final int MAX_PROGRESS = 1000;


	/**
	 * Цвет оформления
	 */
	private final Paint mPaint = new Paint();

	/**
	 * Цвет фона
	 */
	private int mBackground;

	/**
	 * Текущая позиция относительно длины бара (resolution = MAX_PROGRESS)
	 */
	private int mProgress = MAX_PROGRESS;

	/**
	 * Позиция бара при остановке обновления
	 */
	private int mIdlePosition = MAX_PROGRESS;

	/**
	 * Длительность в мс
	 */
	private long mDuration = 0;
	
	/**
	 * Обработчик обновления бара
	 */
	private final Handler mRefreshHandler = new Handler();


	public PlaybackProgressLine(final Context context)
	{
		super(context);
	}


	public void setColors(final int progress, final int background)
	{
		mPaint.setColor(progress);
		mBackground = background;
	}


	public void setIdlePosition(final int progress)
	{
		mIdlePosition = progress;
	}


	public void start()
	{
		mDuration = Application.getPlayerDuration();
		// Removing first keeps a repeated start() from running two refresh loops at once.
		mRefreshHandler.removeCallbacks(this);
		mRefreshHandler.post(this);
	}


	@Override
	public void run()
	{
		mRefreshHandler.removeCallbacks(this);
		if (Application.isPlayerServiceForeground() == false || mDuration <= 0)
		{
			setProgress(mIdlePosition);
			return;
		}
		final long next = refreshNow();
		mRefreshHandler.postDelayed(this, next);
	}


	@Override
	protected void onDetachedFromWindow()
	{
		// The bar starts the refresh again when it is attached.
		mRefreshHandler.removeCallbacks(this);
		super.onDetachedFromWindow();
	}


	private long refreshNow()
	{
		long pos = Application.getPlayerPosition();
		if (pos >= 0 && mDuration > 0)
		{ // установка нового значения
			// The multiplication is done in long before dividing: position 30000 of 120000 ms
			// gives 250.
			setProgress((int) (pos * MAX_PROGRESS / mDuration));
		}
		else
		{
			setProgress(Application.isPlayerHasAsyncAction() == false ? MAX_PROGRESS : MIN_PROGRESS);
			if (Application.isPlayerHasAsyncAction())
			{
				pos = 900;
			}
		}
		// This is the delay until the next whole second of position: 12345 ms gives 655 ms. With
		// an async action pos is 900, so the delay is 100 ms.
		return MAX_PROGRESS - (pos % MAX_PROGRESS);
	}


	private void setProgress(final int progress)
	{
		if (mProgress != progress)
		{ // установка только измененного значения
			// The change test uses the unclamped value, while the stored value is clamped to
			// 0..MAX_PROGRESS.
			mProgress = Math.min(Math.max(progress, MIN_PROGRESS), MAX_PROGRESS);
			postInvalidate();
		}
	}


	@Override
	public void draw(final Canvas canvas)
	{
		super.draw(canvas);
		canvas.drawColor(mBackground);
		canvas.drawRect(0, 0, (float) getWidth() * mProgress / MAX_PROGRESS, getHeight(), mPaint);
	}
}
