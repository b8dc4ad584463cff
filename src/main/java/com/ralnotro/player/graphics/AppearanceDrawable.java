package com.ralnotro.player.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Cross-fades from the first drawable to the second over 500 ms, on a black fill. Each argument
 * may be a Bitmap or a Drawable.
 */
public class AppearanceDrawable extends Drawable {

    private final static int ANIMATION_TIME = 500;
    private final static int MAX_ALPHA = 255;

    private final Drawable mDrawable1, mDrawable2;
    private final Paint mPaint;
    private long mStartTime = 0;
    private boolean mInterrputed = false;

    public AppearanceDrawable(Object obj1, Object obj2) {
        mDrawable1 = obj1 instanceof Bitmap ? new BitmapDrawable((Bitmap)obj1) : (Drawable)obj1;
        mDrawable2 = obj2 instanceof Bitmap ? new BitmapDrawable((Bitmap)obj2) : (Drawable)obj2;
        mPaint = new Paint();
        mPaint.setColor(0xff000000);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        mDrawable1.setBounds(left, top, right, bottom);
        mDrawable2.setBounds(left, top, right, bottom);

        super.setBounds(left, top, right, bottom);
    }

    public void interrupt() {
        mInterrputed = true;
    }

    @Override
    public void draw(Canvas canvas) {
        // After interrupt, nothing is drawn.
        if (mInterrputed) return;

        // The fade clock starts at the first draw, not at construction.
        if (mStartTime == 0) mStartTime = SystemClock.uptimeMillis();

        long currentTime = SystemClock.uptimeMillis() - mStartTime;

        // For example, 250 ms elapsed gives 250 * 255 / 500 = 127.
        int alpha = (int)(currentTime > ANIMATION_TIME ? MAX_ALPHA : currentTime
                * (long)MAX_ALPHA / ANIMATION_TIME);

        canvas.drawRect(getBounds(), mPaint);
        mDrawable1.setAlpha(MAX_ALPHA - alpha);
        mDrawable1.draw(canvas);
        mDrawable2.setAlpha(alpha);
        mDrawable2.draw(canvas);
        // Keeps requesting frames until the second drawable is fully opaque.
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
