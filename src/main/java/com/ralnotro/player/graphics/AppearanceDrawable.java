/*
 * Cross-fades from one image to another over 500 ms on a black background. The fade clock starts
 * on the first draw, and each draw schedules another until the new image is fully opaque;
 * interrupt stops all drawing. Bitmaps are wrapped as BitmapDrawables, and bounds are passed on to
 * both images.
 */
package com.ralnotro.player.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class AppearanceDrawable extends Drawable {

    private final static int ANIMATION_TIME = 500;
    private final static int MAX_ALPHA = 255;

    private final Drawable mFromDrawable, mToDrawable;
    private final Paint mPaint;
    /**
     * Zero means the fade has not started yet.
     */
    private long mStartTime = 0;
    private boolean mInterrupted = false;

    public AppearanceDrawable(Object from, Object to) {
        mFromDrawable = from instanceof Bitmap ? new BitmapDrawable((Bitmap)from) : (Drawable)from;
        mToDrawable = to instanceof Bitmap ? new BitmapDrawable((Bitmap)to) : (Drawable)to;
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        mFromDrawable.setBounds(left, top, right, bottom);
        mToDrawable.setBounds(left, top, right, bottom);

        super.setBounds(left, top, right, bottom);
    }

    public void interrupt() {
        mInterrupted = true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mInterrupted) return;

        if (mStartTime == 0) mStartTime = SystemClock.uptimeMillis();

        long elapsedTime = SystemClock.uptimeMillis() - mStartTime;

        // Linear in elapsed time: after 250 ms alpha is 250 * 255 / 500 = 127, so the old image is
        // drawn at 128 and the new one at 127.
        int alpha = (int)(elapsedTime > ANIMATION_TIME ? MAX_ALPHA : elapsedTime
                * MAX_ALPHA / ANIMATION_TIME);

        // Black fill under both images shows through while both are partly transparent.
        canvas.drawRect(getBounds(), mPaint);
        mFromDrawable.setAlpha(MAX_ALPHA - alpha);
        mFromDrawable.draw(canvas);
        mToDrawable.setAlpha(alpha);
        mToDrawable.draw(canvas);
        if (alpha < MAX_ALPHA) invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
