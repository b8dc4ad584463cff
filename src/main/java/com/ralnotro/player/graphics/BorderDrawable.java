package com.ralnotro.player.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a frame of mSize pixels in one color around the bounds and fills the inside with a
 * background color. setSize changes the thickness and asks for a redraw.
 */
public class BorderDrawable extends Drawable {

    private final int mColor, mBackground;
    private int mSize;
    private final Paint mPaint;

    public void setSize(int size) {
        mSize = size;

        invalidateSelf();
    }

    /**
     * The top and bottom bars span the full width, while the side bars run only between them, so
     * no corner is painted twice. For bounds 0,0,100,50 and size 4, the left bar covers x 0 to 4
     * and y 4 to 46.
     */
    public static void drawCanvasBorders(Canvas canvas, int left, int top, int right, int bottom,
            int size, Paint paint) {
        canvas.drawRect(left, top + size, left + size, bottom - size, paint);
        canvas.drawRect(left, top, right, top + size, paint);
        canvas.drawRect(right - size, top + size, right, bottom - size, paint);
        canvas.drawRect(left, bottom - size, right, bottom, paint);
    }

    public BorderDrawable(int color, int background, int size) {
        mColor = color;
        mBackground = background;
        mSize = size;
        mPaint = new Paint();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        mPaint.setColor(mColor);
        drawCanvasBorders(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom, mSize,
                mPaint);
        mPaint.setColor(mBackground);
        // The fill is inset by the frame size, so it does not paint over the frame.
        canvas.drawRect(bounds.left + mSize, bounds.top + mSize, bounds.right - mSize, bounds.bottom
                - mSize, mPaint);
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
