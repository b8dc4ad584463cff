/*
 * Draws the current album cover in a square slot with empty neighbouring frames, and turns a tap
 * into a click and a swipe into a previous or next track command. onMeasure sizes the slot from
 * the mode, onTouchEvent records the finger's start and end points and on release either clicks or
 * commits a swipe, and draw positions and fades the cover from those same fields. After a swipe,
 * draw animates the leftover offset back to the center and keeps the cover hidden until the
 * player's image work ends, then fades it in. setMode must run before the first measure, because
 * onMeasure switches on the mode.
 */
package com.ralnotro.player.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.ralnotro.player.Application;
import com.ralnotro.player.graphics.BorderDrawable;
import com.ralnotro.player.graphics.NoCoverDrawable;
import com.ralnotro.player.util.Preferences;

/**
 * Gesture state lives between touch events and animation state lives between frames; each draw
 * that still has motion or fading left calls invalidate to get another frame.
 */
public class AlbumCoverController extends View {

	/**
	 * DEFAULT and LARGE size the slot to the shorter side and swipe horizontally; LANDSCAPE sizes
	 * it to the height, forces a square view and swipes vertically.
	 */
	public enum Mode {
		DEFAULT, LANDSCAPE, LARGE
	}
	
	private enum Action {
		NONE, PREVIOUS, NEXT
	}
	
	public AlbumCoverController(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFillPaint.setColor(Color.BLACK);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// A light system theme or THEME_GOOGLE gets a faint black, any other system theme a faint
		// white, and every other theme a darker translucent black.
		mBorderColor = ((Preferences.theme == Preferences.THEME_SYSTEM && Preferences.themeLight) || Preferences.theme == Preferences.THEME_GOOGLE) ?
				0x22000000 : Preferences.theme == Preferences.THEME_SYSTEM ? 0x11FFFFFF : 0x88000000;
	}

	private final Paint mFillPaint = new Paint();
	private final Paint mTextPaint = new Paint();
	private final Paint mPaint = new Paint();

	/**
	 * Drawn in place of the cover when there is no usable bitmap.
	 */
	private final NoCoverDrawable mNoCoverDrawable = new NoCoverDrawable();

	private Mode mMode;
	/**
	 * Side of the square slot, set in onMeasure; it limits how far a drag goes and is how far a
	 * committed swipe throws the cover.
	 */
	private int mWorkSize;
	/**
	 * 255 means fully shown; it is reset to 0 when a new image is ready.
	 */
	private int mFadeInAlpha = 255;

	/**
	 * True between touch-down and release; draw follows the live drag while it is set and the
	 * return offset otherwise.
	 */
	private boolean mDown = false;
	/**
	 * Set when a swipe changes track; draw hides the cover until the player's async work and art
	 * loading have both finished.
	 */
	private boolean mWaitForNewImage;

	/**
	 * Largest unclamped distance from the start on either axis during the gesture; at most 12dp at
	 * release counts as a tap.
	 */
	private float mMaxDelta = 0.f;

	private float mStartX, mStartY, mEndX, mEndY;

	// Remaining offset that is animated back to the center after a swipe
	private float mReturnX, mReturnY;

	private long mLastReturnInvalidateTime;

	private final int mBorderColor;

	/**
	 * Short screen side over 360; a 1080x1920 screen gives 3.0.
	 */
	private float getRelativeDensity(DisplayMetrics metrics) {
		int shortSide = metrics.heightPixels > metrics.widthPixels ? metrics.widthPixels : metrics.heightPixels;
		return shortSide / 360.f;
	}
	
	/**
	 * The threshold is 40 times relative density plus density, so a 1080-pixel short side at
	 * density 3 needs 240 px; moving toward larger coordinates means previous.
	 */
	private Action getAction() {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final float startCoord = mMode == Mode.LANDSCAPE ? mStartY : mStartX;
		final float endCoord = mMode == Mode.LANDSCAPE ? mEndY : mEndX;
		if (Math.abs(startCoord - endCoord) > 40 * (getRelativeDensity(metrics) + metrics.density)) {
			return startCoord < endCoord ? Action.PREVIOUS : Action.NEXT;
		}
		return Action.NONE;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		boolean invalidate = false;
		final float density = getResources().getDisplayMetrics().density;
		final int centerX = getWidth() / 2;
		final int centerY = getHeight() / 2;
		// Only the swipe axis moves; the other offset stays zero.
		final int deltaX = (int) (mMode != Mode.LANDSCAPE ? mDown ? mEndX - mStartX : mReturnX : 0);
		final int deltaY = (int) (mMode == Mode.LANDSCAPE ? mDown ? mEndY - mStartY : mReturnY : 0);
		final int left = centerX - mWorkSize / 2 + (int) (8 * density) + deltaX;
		final int right = centerX + mWorkSize / 2 - (int) (8 * density) + deltaX;
		final int top = centerY - mWorkSize / 2 + (int) (8 * density) + deltaY;
		final int bottom = centerY + mWorkSize / 2 - (int) (8 * density) + deltaY;
		// Fade the cover out while it is dragged away from the center
		int alpha = 255 - (deltaX != 0 ? Math.abs(deltaX) * 527 / mWorkSize : deltaY != 0 ? Math.abs(deltaY) * 527 / mWorkSize : 0);
		// With mWorkSize 1000 and a 250 px offset, alpha is 255 - 131 = 124; past about 48% of the
		// slot it clamps to zero.
		if (alpha < 0) {
			alpha = 0;
		}
		final boolean isImageProcessing = Application.isPlayerHasAsyncAction() || Application.isPlayerLoadingAlbumArt();
		// Keeps redrawing every frame while waiting, so the fade-in can start on the first frame
		// after processing ends.
		if (mWaitForNewImage) {
			if (!isImageProcessing) {
				mWaitForNewImage = false;
				mFadeInAlpha = 0;
			}
			invalidate = true;
		}
		// Steps of 51 take the fade from 0 to 255 in five frames.
		if (mFadeInAlpha != 255) {
			mFadeInAlpha += 51;
			if (mFadeInAlpha > 255) {
				mFadeInAlpha = 255;
			}
			invalidate = true;
		}
		// The lower of the drag fade and the fade-in wins.
		alpha = Math.min(alpha, mFadeInAlpha);
		mPaint.setAlpha(alpha);
		mFillPaint.setColor(mBorderColor);
		canvas.drawRect(left, top, right, bottom, mFillPaint);
		// Neighbouring frames get only a background and a black border, so dragging the cover
		// reveals empty slots; their count per side comes from the view width.
		if (mMode == Mode.LANDSCAPE) {
			int count = getWidth() / mWorkSize + 1;
			for (int i = 1; i <= count; i++) {
				mFillPaint.setColor(mBorderColor);
				canvas.drawRect(left, top + mWorkSize * i, right, bottom + mWorkSize * i, mFillPaint);
				canvas.drawRect(left, top - mWorkSize * i, right, bottom - mWorkSize * i, mFillPaint);
				mFillPaint.setColor(Color.BLACK);
				BorderDrawable.drawCanvasBorders(canvas, left, top + mWorkSize * i, right, bottom + mWorkSize * i,
						(int) (4 * density), mFillPaint);
				BorderDrawable.drawCanvasBorders(canvas, left, top - mWorkSize * i, right, bottom - mWorkSize * i,
						(int) (4 * density), mFillPaint);
			}
		} else {
			int count = getWidth() / mWorkSize + 1;
			for (int i = 1; i <= count; i++) {
				mFillPaint.setColor(mBorderColor);
				canvas.drawRect(left + mWorkSize * i, top, right + mWorkSize * i, bottom, mFillPaint);
				canvas.drawRect(left - mWorkSize * i, top, right - mWorkSize * i, bottom, mFillPaint);
				mFillPaint.setColor(Color.BLACK);
				BorderDrawable.drawCanvasBorders(canvas, left + mWorkSize * i, top, right + mWorkSize * i, bottom,
						(int) (4 * density), mFillPaint);
				BorderDrawable.drawCanvasBorders(canvas, left - mWorkSize * i, top, right - mWorkSize * i, bottom,
						(int) (4 * density), mFillPaint);
			}
		}
		mFillPaint.setColor(Color.BLACK);
		Application.getPlayerAlbumArt();
		// Skipped only while a track change is still waiting on image work.
		if (!mWaitForNewImage || !isImageProcessing) {
			Bitmap bmp = Application.getPlayerAlbumArt();
			// A recycled bitmap is treated the same as no cover.
			if (bmp != null && !bmp.isRecycled()) {
				int width = mWorkSize - (int) (24 * density);
				int height = width;
				int imgWidth = bmp.getWidth();
				int imgHeight = bmp.getHeight();
				int offsetX = 0;
				int offsetY = 0;
				// Crop mode scales so the image fills the slot and cuts the center out: a 600 px
				// slot and an 800x600 image give factor 1.0 and a 600x600 source starting 100 px
				// in.
				if (Preferences.cropAlbumArt) {
					width += (int) (2 * density);
					height += (int) (2 * density);
					if (height - width > 24 * density) {
						offsetY = (height - width) / 2;
						height = width;
					}
					float resizeFactor = Math.max(width / (float) imgWidth, height / (float) imgHeight);
					int cropWidth = (int) (width / resizeFactor);
					int cropHeight = (int) (height / resizeFactor);
					int cropLeft = (imgWidth - cropWidth) / 2;
					int cropTop = (imgHeight - cropHeight) / 2;
					canvas.drawBitmap(bmp, new Rect(cropLeft, cropTop, cropWidth + cropLeft, cropHeight + cropTop),
							new Rect(left + (int) (3 * density), top + (int) (3 * density) + offsetY, right
									- (int) (3 * density), bottom - (int) (3 * density) - offsetY), mPaint);
				} else {
					// Fit mode scales the image to fit the slot: a 600 px slot and a 1200x800
					// image give factor 2, so 600x400 with 100 px bars above and below.
					float resizeFactor = Math.max(imgWidth / (float) width, imgHeight / (float) height);
					imgWidth = (int) (imgWidth / resizeFactor);
					imgHeight = (int) (imgHeight / resizeFactor);
					offsetX = (width - imgWidth) / 2;
					offsetY = (height - imgHeight) / 2;
					canvas.drawBitmap(bmp, null, new Rect(left + (int) (4 * density) + offsetX, top
							+ (int) (4 * density) + offsetY, right - (int) (4 * density) - offsetX, bottom
							- (int) (4 * density) - offsetY), mPaint);
				}
				// Letterboxed images get a border around the real image area, faded with it; alpha
				// is restored so the later borders stay opaque.
				if (offsetX != 0 || offsetY != 0) {
					mFillPaint.setAlpha(alpha);
					BorderDrawable.drawCanvasBorders(canvas, left + offsetX, top + offsetY, right - offsetX, bottom
							- offsetY, (int) (4 * density), mFillPaint);
					mFillPaint.setAlpha(255);
				}
			} else {
				// The placeholder shows the artist and album names instead.
				mNoCoverDrawable.setData(Application.getPlayerArtistName(false), Application.getPlayerAlbumName(false));
				mNoCoverDrawable.setBounds(left, top, right, bottom);
				mNoCoverDrawable.setAlpha(alpha);
				mNoCoverDrawable.draw(canvas);
			}
		}
		// The frame border is drawn last, over the image.
		BorderDrawable.drawCanvasBorders(canvas, left, top, right, bottom, (int) (4 * density), mFillPaint);
		// Each frame moves the offset toward zero by half the view size times elapsed ms over 200;
		// with centerX 540 and 16 ms that is 43 px, clamped at zero so it never overshoots.
		if (mReturnX != 0 || mReturnY != 0) {
			if (mReturnX != 0) {
				long timeSpent = System.currentTimeMillis() - mLastReturnInvalidateTime;
				int returnDelta = (int) (centerX * timeSpent / 200);
				if (mReturnX > 0) {
					mReturnX -= returnDelta;
					if (mReturnX < 0) {
						mReturnX = 0;
					}
				} else {
					mReturnX += returnDelta;
					if (mReturnX > 0) {
						mReturnX = 0;
					}
				}
			}
			if (mReturnY != 0) {
				long timeSpent = System.currentTimeMillis() - mLastReturnInvalidateTime;
				int returnDelta = (int) (centerY * timeSpent / 200);
				if (mReturnY > 0) {
					mReturnY -= returnDelta;
					if (mReturnY < 0) {
						mReturnY = 0;
					}
				} else {
					mReturnY += returnDelta;
					if (mReturnY > 0) {
						mReturnY = 0;
					}
				}
			}
			// Each step is measured from this time.
			mLastReturnInvalidateTime = System.currentTimeMillis();
			invalidate = true;
		}
		if (invalidate) {
			invalidate();
		}
	}

	/**
	 * Only stores the mode and requests no new layout.
	 */
	public void setMode(Mode mode) {
		mMode = mode;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();
		switch (mMode) {
		// DEFAULT and LARGE both take the shorter side.
		case DEFAULT:
			mWorkSize = width < height ? width : height;
			break;
		case LARGE:
			// Sized by the height, but no wider than the view, as on a tablet held upright.
			mWorkSize = Math.min(width, height);
			break;
		case LANDSCAPE:
			mWorkSize = height;
			// LANDSCAPE forces a square view as tall as the height it was given.
			setMeasuredDimension(height, height);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float density = getResources().getDisplayMetrics().density;
		// A new gesture starts only inside the slot; once down, moves outside it still count.
		if (!mDown) {
			final int centerX = getWidth() / 2;
			final int centerY = getHeight() / 2;
			final int left = centerX - mWorkSize / 2 + (int) (8 * density);
			final int right = centerX + mWorkSize / 2 - (int) (8 * density);
			final int top = centerY - mWorkSize / 2 + (int) (8 * density);
			final int bottom = centerY + mWorkSize / 2 - (int) (8 * density);
			if (event.getX() < left || event.getX() > right || event.getY() < top || event.getY() > bottom) {
				return super.onTouchEvent(event);
			}
		}

		// A second finger neither ends nor restarts the gesture.
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			return true;
		}

		// Set again on every event, so any release or cancel ends the drag.
		mDown = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
		boolean handled = true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mStartX = event.getX();
			mStartY = event.getY();
			mEndX = mStartX;
			mEndY = mStartY;
			// Starting inside an in-flight return keeps the cover where it is shown: if it is 100
			// px right and the touch is at 300, the start becomes 200.
			mStartX -= mReturnX;
			mStartY -= mReturnY;
			mReturnX = 0;
			mReturnY = 0;
			mMaxDelta = 0;
			invalidate();
			super.onTouchEvent(event);
			handled = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			mEndX = event.getX();
			mEndY = event.getY();

			final float absdx = Math.abs(mEndX - mStartX);
			final float absdy = Math.abs(mEndY - mStartY);
			// The drag shown is clamped to one slot size along each axis.
			if (absdx > mWorkSize) {
				mEndX = mStartX + mWorkSize * Math.signum(mEndX - mStartX);
			}
			if (absdy > mWorkSize) {
				mEndY = mStartY + mWorkSize * Math.signum(mEndY - mStartY);
			}

			mMaxDelta = Math.max(mMaxDelta, Math.max(absdx, absdy));
			invalidate();
			super.onTouchEvent(event);
			handled = true;
		} else if (event.getAction() != MotionEvent.ACTION_CANCEL && mMaxDelta <= 12.f * density) {
			// Barely moved: treat as a click
			if (mClickListener != null) {
				mClickListener.onClick(this);
			}
			handled = super.onTouchEvent(event);
		} else {
			// The cover returns from where the finger left it.
			mReturnX = mMode != Mode.LANDSCAPE ? mEndX - mStartX : 0;
			mReturnY = mMode == Mode.LANDSCAPE ? mEndY - mStartY : 0;
			// A cancelled gesture only returns the cover.
			Action action = event.getAction() == MotionEvent.ACTION_CANCEL ? Action.NONE : getAction();
			mStartX = mStartY = mEndX = mEndY = 0;
			// If the player accepts previous, a 300 px right drag on a 1000 px slot becomes -700,
			// so the new cover slides in from the left.
			if (action == Action.PREVIOUS && Application.playerPrevious(false)) {
				if (mMode == Mode.LANDSCAPE) {
					mReturnY -= mWorkSize;
				} else {
					mReturnX -= mWorkSize;
				}
				mWaitForNewImage = true;
			}
			if (action == Action.NEXT && Application.playerNext()) {
				if (mMode == Mode.LANDSCAPE) {
					mReturnY += mWorkSize;
				} else {
					mReturnX += mWorkSize;
				}
				mWaitForNewImage = true;
			}
			// Resets the clock so the first return step is timed from the release.
			mLastReturnInvalidateTime = System.currentTimeMillis();
			invalidate();
			handled = super.onTouchEvent(event);
		}
		return handled;
	}

	/**
	 * It is kept here and never given to View, so the only click it gets is the one fired by the
	 * tap branch.
	 */
	private View.OnClickListener mClickListener;

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		mClickListener = l;
	}
}
