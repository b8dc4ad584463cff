package com.ralnotro.player.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * Changeable state button
 */
public class SwitchingImageButton extends ImageButton implements Runnable
{
	private static final int REFRESH_TIME_MS = 100;

	/**
	 * Interface to control button state change
	 */
	public interface RewindListener
	{
		void onRewind(final SwitchingImageButton view, final long howlong, final EventState state);
	}
	
	/**
	 * Направление обработки
	 */
	public enum Direction
	{
		BACKWARD,
		FORWARD
	}
	
	/**
	 * Текущее состояние этапа
	 */
	public enum EventState
	{
		START,
		WORK,
		END
	}


	private RewindListener mListener;

	private Direction mDirection;

	private long mStartTime;

	private int mWorkState;


	public SwitchingImageButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		
		setFocusable(true);
		setLongClickable(true);
	}
	
	
	/**
	 * Установка параметров способы обработки изменения состояния
	 *
	 * @param l интерфейс обработки событий
	 * @param direction направление обработки
	 */
	public void setRewindListener(final RewindListener l, final Direction direction)
	{
		mListener = l;
		mDirection = direction;
	}


	/**
	 * Starts repeating while the button is held
	 * @see android.view.View#performLongClick()
	 */
	@Override
	public boolean performLongClick()
	{
		// A long press starts the repeat. mWorkState 0 makes the first report START. The hold is
		// timed on the uptime clock, which a change of the wall clock does not move.
		mStartTime = SystemClock.uptimeMillis();
		mWorkState = 0;
		post(this);
		return true;
	}


	public void stopTracking()
	{
		// After a stop, mWorkState is -1, so a repeated stop does nothing. END is sent once, and
		// only if a hold started.
		if (mWorkState >= 0)
		{
			removeCallbacks(this);
			if (mStartTime != 0)
			{
				doRepeat(true);
				mStartTime = 0;
			}
		}
		mWorkState = -1;
	}


	@Override
	/**
	 * @see android.view.View#onTouchEvent
	 */
	public boolean onTouchEvent(final MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			stopTracking();
		}
		return super.onTouchEvent(event);
	}


	@Override
	/**
	 * @see android.view.View#onKeyDown
	 */
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		boolean handled;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Center and Enter always count as handled, whatever super returns.
			super.onKeyDown(keyCode, event);
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}


	@Override
	/**
	 * @see android.view.View#onKeyUp
	 */
	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			stopTracking();
			break;
		}
		return super.onKeyUp(keyCode, event);
	}


	public void run()
	{
		doRepeat(false);
		// Repeats every REFRESH_TIME_MS while pressed; a release ends the loop.
		if (isPressed())
		{
			postDelayed(this, REFRESH_TIME_MS);
		}
	}


	private void doRepeat(final boolean last)
	{
		final long now = SystemClock.uptimeMillis();
		if (mListener != null && mWorkState >= 0)
		{
			// howlong is the ms since the long press, negated for BACKWARD, e.g. a 1500 ms
			// backward hold reports -1500.
			mListener.onRewind(this, mDirection == Direction.BACKWARD ? -(now - mStartTime) : now - mStartTime,
				last ? EventState.END
					: mWorkState++ == 0 ? EventState.START : EventState.WORK);
		}
	}
}
