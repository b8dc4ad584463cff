/*
 * Shared helpers for the three home-screen widget providers. notifyChange asks the platform which
 * provider classes have placed widgets and has each of those rebuild its views. While building,
 * the providers call setTransparency, makeNoCoverImage and finally pushUpdate. The placeholder
 * cover is one static bitmap shared by every caller, replaced whenever the color index for the
 * current track changes.
 */
package com.ralnotro.player.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.ralnotro.player.graphics.NoCoverDrawable;
import com.ralnotro.player.util.Preferences;

public class AppWidgetUpdater
{
	public static final int TYPE_LARGE = 1;
	public static final int TYPE_NORMAL = 2;
	public static final int TYPE_SMALL = 3;

	/**
	 * Color index of the cached placeholder; -1 until the first call.
	 */
	private static int sNoCoverNumber = -1;
	private static Bitmap sNoCoverImage;

	/**
	 * Returns the cached 128x128 placeholder and draws a new one only when none exists, it was
	 * recycled, or the color index differs. A changed index recycles the old bitmap even though
	 * widget views built earlier may still hold it.
	 */
	public static Bitmap makeNoCoverImage(String artistName, String albumName)
	{
		int number = NoCoverDrawable.calculateColorIndex(artistName, albumName);

		if (sNoCoverImage != null && number != sNoCoverNumber)
		{
			sNoCoverImage.recycle();
			sNoCoverImage = null;
		}

		sNoCoverNumber = number;

		if (sNoCoverImage == null || sNoCoverImage.isRecycled())
		{
			sNoCoverImage = NoCoverDrawable.drawOnce(128, 128, artistName, albumName);
		}

		return sNoCoverImage;
	}

	/**
	 * True only if at least one widget of this type is placed; a type other than the three
	 * constants leaves the array null and yields false.
	 */
	private static boolean hasInstances(Context context, int type)
	{
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] widgetIds = null;

		if (type == TYPE_LARGE)
		{
			ComponentName widgetComponent = new ComponentName(context, LargeProvider.class);
			widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		}

		if (type == TYPE_NORMAL)
		{
			ComponentName widgetComponent = new ComponentName(context, NormalProvider.class);
			widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		}

		if (type == TYPE_SMALL)
		{
			ComponentName widgetComponent = new ComponentName(context, SmallProvider.class);
			widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		}

		if (widgetIds != null && widgetIds.length > 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Null ids make each provider update all of its own widgets through pushUpdate.
	 */
	public static void notifyChange(Context context)
	{
		if (hasInstances(context, TYPE_LARGE))
		{
			LargeProvider.performUpdate(context, null);
		}

		if (hasInstances(context, TYPE_NORMAL))
		{
			NormalProvider.performUpdate(context, null);
		}

		if (hasInstances(context, TYPE_SMALL))
		{
			SmallProvider.performUpdate(context, null);
		}
	}

	public static void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views, Class<?> widgetClass)
	{
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

		// Null stands for every placed widget of widgetClass, which is how notifyChange asks for a
		// refresh.
		if (appWidgetIds != null)
		{
			widgetManager.updateAppWidget(appWidgetIds, views);
		}
		else
		{
			ComponentName thisWidget = new ComponentName(context, widgetClass);
			widgetManager.updateAppWidget(widgetManager.getAppWidgetIds(thisWidget), views);
		}
	}

	public static void setTransparency(RemoteViews views)
	{
		// Integer math from setting to alpha: 0 gives 255 (opaque), 3 gives 7 * 255 / 10 = 178,
		// and 10 gives 0.
		views.setInt(android.R.id.background, "setAlpha", (10 - Preferences.appWidgetTransparency) * 255 / 10);
	}
}
