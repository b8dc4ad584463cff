/*
 * Draws a placeholder cover: a solid color picked from a hash of artist and album, overlaid with a
 * shared bitmap of corner stripes and a disc shape. The overlay is built once per width and height
 * and kept in a static cache that all instances use, so each instance only keeps a reference to
 * it. setAlpha applies to both the color fill and the overlay, since both are drawn with the same
 * paint. drawOnce renders one instance into a new bitmap.
 */
package com.ralnotro.player.graphics;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

public class NoCoverDrawable extends Drawable {
    /**
     * RGB values with no alpha byte; draw sets the alpha separately after applying one.
     */
    private final static int[] COLORS = {
            0x33eedd,
            0xff0000,
            0xff8800,
            0xffff00,
            0x55ff55,
            0x33b5e5,
            0x55aaff,
            0x5566ff,
            0x9955ff,
            0xffcc88,
            0xcc3355,
            0x99cc00
    };

    private final Paint mPaint;
    private final Path mPath;
    private int mColor, mAlpha = 255;
    private Bitmap mPerfLayer;

    /**
     * Cache of overlays keyed by (width << 16) + height; 300 by 200 gives 300 * 65536 + 200 =
     * 19661000.
     */
    private final static SparseArray<Bitmap> PERFORMANCE_LAYERS = new SparseArray<Bitmap>();

    public NoCoverDrawable() {
        this(null, null);
    }

    public NoCoverDrawable(String artist, String album) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPath = new Path();

        setData(artist, album);

    }

    public void setData(String artist, String album) {
        int colorIndex = calculateColorIndex(artist, album);
        // Grey is used when calculateColorIndex returns -1, meaning both artist and album are
        // empty or null.
        mColor = colorIndex >= 0 ? COLORS[colorIndex] : 0x888888;
    }

    // Builds the overlay for the given size, or reuses one cached by size.
    private synchronized void makePerformanceLayer(int width, int height) {
        if (mPerfLayer == null || mPerfLayer.isRecycled() || mPerfLayer.getWidth() != width
                || mPerfLayer.getHeight() != height) {
            // Other instances of the same size draw the cached layer, so only one that left the
            // cache is recycled.
            if (mPerfLayer != null && PERFORMANCE_LAYERS.indexOfValue(mPerfLayer) < 0) mPerfLayer.recycle();
            // A cached layer of this size is reused when present and not recycled; otherwise a new
            // one is drawn and stored.
            mPerfLayer = PERFORMANCE_LAYERS.get((width << 16) + height);
            if (mPerfLayer == null || mPerfLayer.isRecycled()) {
                mPaint.setColor(0x22000000);
                mPerfLayer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mPerfLayer);
                // Three translucent bands cut across the top-left corner, each joining the same
                // fractions of width and height in steps of 1/6.5: the first runs from 1/6.5 to
                // 2/6.5 along the top edge down to the same span on the left edge.
                for (int i = 0; i < 3; i++) {
                    mPath.moveTo((i * 2 + 1) * width / 6.5f, 0);
                    mPath.lineTo((i * 2 + 2) * width / 6.5f, 0);
                    mPath.lineTo(0, (i * 2 + 2) * height / 6.5f);
                    mPath.lineTo(0, (i * 2 + 1) * height / 6.5f);
                    canvas.drawPath(mPath, mPaint);
                    mPath.reset();
                }
                // The same bands are mirrored into the bottom-right corner, measured back from the
                // right and bottom edges.
                for (int i = 0; i < 3; i++) {
                    mPath.moveTo(width - (i * 2 + 1) * width / 6.5f, height);
                    mPath.lineTo(width - (i * 2 + 2) * width / 6.5f, height);
                    mPath.lineTo(width, height - (i * 2 + 2) * height / 6.5f);
                    mPath.lineTo(width, height - (i * 2 + 1) * height / 6.5f);
                    canvas.drawPath(mPath, mPaint);
                    mPath.reset();
                }
                Paint paint = new Paint();
                paint.setColor(0x88000000);
                float strokeSize = width * 0.08f;
                paint.setStrokeWidth(strokeSize);
                paint.setMaskFilter(new BlurMaskFilter(strokeSize / 2, BlurMaskFilter.Blur.NORMAL));
                // A blurred, semi-transparent circle is drawn first as a shadow, then an opaque
                // dark disc of the same radius (0.4 of the width) on top of it.
                canvas.drawCircle(width / 2f, height / 2f, width * 0.4f, paint);
                mPaint.setColor(0xff333333);
                canvas.drawCircle(width / 2f, height / 2f, width * 0.4f, mPaint);

                paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setAntiAlias(true);

                // The CLEAR mode punches a transparent hole of radius 0.15 width, through which
                // the color fill shows; a dark hub is then drawn inside it, with a cleared center
                // that is refilled with translucent black.
                canvas.drawCircle(width / 2f, height / 2f, width * 0.15f, paint);
                mPaint.setColor(0xff222222);
                canvas.drawCircle(width / 2f, height / 2f, width * 0.08f, mPaint);
                canvas.drawCircle(width / 2f, height / 2f, width * 0.02f, paint);

                mPaint.setColor(0x55000000);
                canvas.drawCircle(width / 2f, height / 2f, width * 0.02f, mPaint);

                PERFORMANCE_LAYERS.put((width << 16) + height, mPerfLayer);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setAlpha(255);
        Rect bounds = getBounds();
        int width = bounds.right - bounds.left;
        int height = bounds.bottom - bounds.top;
        makePerformanceLayer(width, height);

        // The layer drawing changed mPaint's color, so the fill color is set again here. Because
        // setColor with these RGB values leaves alpha at zero, setAlpha must come after it.
        mPaint.setColor(mColor);
        mPaint.setAlpha(mAlpha);
        canvas.drawRect(bounds, mPaint);
        // Drawn with the same paint, so mAlpha also fades the overlay.
        canvas.drawBitmap(mPerfLayer, bounds.left, bounds.top, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * Returns -1 when both strings are null or empty; otherwise the hash of "artist:album", made
     * positive, modulo the 12 colors. A null part joins as the text "null", so (null, "X") hashes
     * "null:X".
     */
    public static int calculateColorIndex(String artist, String album) {
        int colorIndex = -1;
        if ((artist != null && !artist.isEmpty()) || (album != null && !album.isEmpty())) {
            colorIndex = (artist + ":" + album).hashCode();
            colorIndex = Math.abs(colorIndex) % COLORS.length;
        }

        return colorIndex;
    }

    /**
     * Uses a new instance, so the bitmap returned belongs to the caller while the overlay stays in
     * the shared cache.
     */
    public static Bitmap drawOnce(int width, int height, String artist, String album) {
        NoCoverDrawable drawable = new NoCoverDrawable(artist, album);
        drawable.setBounds(0, 0, width, height);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bmp));
        return bmp;
    }
}
