/*
 * Turns the stored theme settings into a ThemeData value and applies it to an activity in stages.
 * setStyle computes the data, falls back to a detected system theme when no style matches, and
 * sets the activity theme. setActionBarStyle and setBackground read that data through
 * Styleable.getThemeData to adjust status bar padding, action bar painting and the window
 * background. isDrawableLight judges a drawable light or dark by averaging it down to one pixel. A
 * decoded background image stays cached in a static field, shared across activities, until
 * dropBackgroundDrawable clears it.
 */
package com.ralnotro.player.util;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralnotro.player.R;

import java.lang.reflect.Field;

/** Класс поддержки темы */
public class ThemeUtils {
	/**
	 * What setActionBarStyle and setBackground need from an activity.
	 */
	public interface Styleable {
		public ThemeData getThemeData();
		public Resources getResources();
		public Resources.Theme getTheme();
		public Window getWindow();
		public ActionBar getActionBar ();
	}

	/**
	 * Immutable result of mapping the preferences to a style. equals compares all seven fields and
	 * hashCode mixes the same seven, so equal values hash alike.
	 */
	public static final class ThemeData {
		public enum Background {
			OMICHPLAYER, DEFAULT, WALLPAPER, IMAGE
		}

		public final boolean interfaceLight;
		public final boolean actionBarLight;
		public final boolean actionBarInversed;
		public final boolean actionBarTranslucent;
		public final boolean solidActionBar;
		public final Background background;
		public final int themeId;

		private ThemeData(boolean interfaceLight, boolean actionBarLight,
			boolean actionBarInversed, boolean actionBarTranslucent,
			boolean solidActionBar, Background background, int themeId) {
			this.interfaceLight = interfaceLight;
			this.actionBarLight = actionBarLight;
			this.actionBarInversed = actionBarInversed;
			this.actionBarTranslucent = actionBarTranslucent;
			this.solidActionBar = solidActionBar;
			this.background = background;
			this.themeId = themeId;
		}

		@Override
		public boolean equals(Object o) {
			return this==o || o instanceof ThemeData && interfaceLight==((ThemeData)o).interfaceLight
				&& actionBarLight==((ThemeData)o).actionBarLight
				&& actionBarInversed==((ThemeData)o).actionBarInversed 
				&& actionBarTranslucent==((ThemeData)o).actionBarTranslucent
				&& solidActionBar==((ThemeData)o).solidActionBar
				&& background==((ThemeData)o).background
				&& themeId==((ThemeData)o).themeId;
		}

		@Override
		public int hashCode() {
			int r = 31 + (interfaceLight ? 1 : 0);
			r = 31*r + (actionBarLight ? 1 : 0);
			r = 31*r + (actionBarInversed ? 1 : 0);
			r = 31*r + (actionBarTranslucent ? 1 : 0);
			r = 31*r + (solidActionBar ? 1 : 0);
			// A null background hashes as -1, which no ordinal equals.
			r = 31*r + (background!=null ? background.ordinal() : -1);
			return 31*r + themeId;
		}
	}

	/**
	 * Example: THEME_DEFAULT with BACKGROUND_IMAGE gives R.style.Theme, background IMAGE and a
	 * translucent action bar. An unmatched theme value, or THEME_DEFAULT with an unknown
	 * background value, keeps themeId 0, which setStyle treats as no theme chosen.
	 */
	public static ThemeData getThemeData() {
		boolean interfaceLight=false, actionBarLight=false;
		boolean actionBarInversed=false, actionBarTranslucent=false, solidActionBar=false;
		ThemeData.Background background=ThemeData.Background.DEFAULT;
		int themeId=0;

		switch (Preferences.theme) {
		case Preferences.THEME_DEFAULT:
			switch (Preferences.themeBackground) {
			case Preferences.BACKGROUND_WALLPAPER:
				themeId = R.style.Theme;
				background = ThemeData.Background.WALLPAPER;
				actionBarTranslucent = true;
				break;
			case Preferences.BACKGROUND_IMAGE:
				themeId = R.style.Theme;
				background = ThemeData.Background.IMAGE;
				actionBarTranslucent = true;
				break;
			// BACKGROUND_DEFAULT maps to OMICHPLAYER, not DEFAULT; DEFAULT is left only for the
			// system and Google themes.
			case Preferences.BACKGROUND_DEFAULT:
				themeId = R.style.Theme;
				background = ThemeData.Background.OMICHPLAYER;
				actionBarTranslucent = true;
				break;
		} break;
		case Preferences.THEME_SYSTEM:
			if (Preferences.themeLight) {
				themeId = R.style.Theme_Light;
				interfaceLight = actionBarLight = true;
			} else {
				themeId = R.style.Theme;
			} break;
		case Preferences.THEME_GOOGLE:
			themeId = R.style.Theme_Google;
			// Google theme: light interface, inversed, translucent and solid action bar, with the
			// DEFAULT background.
			interfaceLight = actionBarInversed = actionBarTranslucent = solidActionBar = true;
			break;
		}
		return new ThemeData(interfaceLight, actionBarLight, actionBarInversed, actionBarTranslucent, solidActionBar, background, themeId);
	}

	/**
	 * Black is the starting colour, so null, an unhandled drawable type or a failed read all count
	 * as dark.
	 */
	public static boolean isDrawableLight(Drawable drawable) {
		int color = Color.BLACK;
		if (drawable!=null) {
			Bitmap bitmap = null;
			// Containers such as state lists are unwrapped to their current child, again and again
			// for nested containers.
			while (drawable instanceof DrawableContainer)
				drawable = drawable.getCurrent();
			if (drawable instanceof NinePatchDrawable) {
				NinePatch ninePatch = null;
				// A nine-patch's bitmap is reached only through private fields read by reflection;
				// any failure leaves bitmap null and the colour black.
				try {
					Drawable.ConstantState state = drawable.getConstantState();
					Field mNinePatch = state.getClass().getDeclaredField("mNinePatch");
					mNinePatch.setAccessible(true);
					ninePatch = (NinePatch)mNinePatch.get(state);
				} catch (Exception e) {}
				if (ninePatch!=null) {
					try {
						Field mBitmap = ninePatch.getClass().getDeclaredField("mBitmap");
						mBitmap.setAccessible(true);
						bitmap = (Bitmap)mBitmap.get(ninePatch);
					} catch (Exception e) {}
				}
			} else if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable)drawable).getBitmap();
			} else if (drawable instanceof ColorDrawable) {
				color = ((ColorDrawable)drawable).getColor();
			}
			if (bitmap!=null) {
				// Scaling to one pixel with filtering averages the whole image into a single
				// colour.
				Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
				color = bmp.getPixel(0, 0);
				// createScaledBitmap may hand back the source itself, which the drawable still
				// uses, so only a new bitmap is recycled.
				if (!bmp.equals(bitmap))
					bmp.recycle();
			}
		}
		// Luminance with Rec. 709 weights, ignoring alpha. White gives about 255, so it is light;
		// pure red 0xFFFF0000 gives 54, so it is dark.
		int gray = (int)(0.2126F * ((color>>>16)&0xFF) + 0.7152F * ((color>>>8)&0xFF) + 0.0722F * (color&0xFF));
		return gray>136;
	}

	/**
	 * Lays the repeated tile_background bitmap over the given background; LayerDrawable draws
	 * later layers on top. The resource must be a BitmapDrawable or the cast throws.
	 */
	private static Drawable getTileDrawable(Resources resources, Drawable background) {
		BitmapDrawable drawable = (BitmapDrawable)resources.getDrawable(R.drawable.tile_background);
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return new LayerDrawable(new Drawable[] {background,drawable});
	}

	/**
	 * setTheme affects only views inflated after it, so call this before setContentView. It also
	 * needs Preferences.load to have run, because the fallback writes through edit().
	 */
	public static ThemeData setStyle(Activity activity) {
		ThemeData theme = getThemeData();
		// themeId 0 comes from a first run, where theme is -1, or from a stored value that matches
		// no case.
		if (theme.themeId==0) {
			TypedArray ta = activity.obtainStyledAttributes(android.R.style.Theme_Holo,
					new int[]{android.R.attr.windowBackground});
			Preferences.theme = Preferences.THEME_SYSTEM;
			// The detected lightness goes into both the static field and storage, so the
			// recomputed data sees THEME_SYSTEM with it.
			Preferences.edit().putInt(Preferences.KEY_THEME, Preferences.THEME_SYSTEM).
					putBoolean(Preferences.KEY_THEME_LIGHT, Preferences.themeLight = isDrawableLight(ta.getDrawable(0))).
					commit();
			ta.recycle();
			// With THEME_SYSTEM now set, this yields Theme or Theme_Light, never 0.
			theme = getThemeData();
		}

		activity.setTheme(theme.themeId);
		return theme;
	}

	/**
	 * Status bar padding and the translucent status flag apply only on API 19 (KITKAT) with a
	 * translucent action bar.
	 */
	@SuppressLint("InlinedApi")
	public static void setActionBarStyle(final Styleable activity, View root, boolean actionBarShown) {
		Resources resources = activity.getResources();

		TypedValue value = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true);
		// actionBarSize is a dimension attribute, converted here to pixels for the current
		// display.
		final int actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, resources.getDisplayMetrics());
		final int statusBarHeight = resources.getDimensionPixelSize(Utils.SR.dimen.status_bar_height);
		final ThemeData data = activity.getThemeData();
		final boolean setPadding = data.actionBarTranslucent &&
			Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT;
		if (setPadding) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// Example: a 56 px action bar and a 25 px status bar give top padding 81, or 25 when
			// the bar is hidden, so content starts below the bars drawn over it.
			root.setPadding(0, (actionBarShown ? actionBarHeight : 0)+statusBarHeight, 0, 0);
		}

		if (data.solidActionBar)
			activity.getActionBar().setIcon(R.drawable.ic_launcher_solid);
		// The root background is replaced whenever the bar is solid or translucent, even when
		// neither rectangle below ends up drawn.
		if (data.solidActionBar || data.actionBarTranslucent)
			root.setBackgroundDrawable(new ShapeDrawable(new Shape(){
				@Override
				public void draw(Canvas canvas, Paint paint) {
					if (data.solidActionBar && actionBarHeight>0) {
						paint.setColor(Preferences.themeColor);
						// The strip covers the action bar, plus the status bar when padding put
						// content beneath it.
						canvas.drawRect(0, 0, canvas.getWidth(), setPadding ? statusBarHeight+actionBarHeight : actionBarHeight, paint);
					}
					if (setPadding && statusBarHeight>0) {
						// Drawn after the strip, so the 0x44 black tint darkens the status bar
						// area on top of the theme colour.
						paint.setColor(0x44000000);
						canvas.drawRect(0, 0, canvas.getWidth(), statusBarHeight, paint);
					}
				}
			}));
	}

	/**
	 * Cached IMAGE background, static so the file is decoded once for all activities.
	 */
	private static Drawable sBackgroundImageDrawable=null;
	/**
	 * The next IMAGE call to setBackground decodes Preferences.themeBackgroundPath again.
	 */
	public static void dropBackgroundDrawable() {
		sBackgroundImageDrawable = null;
	}
	/**
	 * When a case throws or yields no drawable, the window keeps the background its theme gave it.
	 */
	public static void setBackground(Styleable activity) {
		Drawable background=null;
		final ThemeData theme = activity.getThemeData();
		Resources resources = activity.getResources();
		Window window = activity.getWindow();
		switch (theme.background) {
			case OMICHPLAYER:
				try {
					// If building the tiled layer throws, the plain background is used alone.
					background = getTileDrawable(resources, resources.getDrawable(R.drawable.background));
				} catch (Throwable e) {
					background = resources.getDrawable(R.drawable.background);
				}
				break;
			case DEFAULT:
				// The window background is not changed here; for a light interface without an
				// action bar the content frame's foreground is cleared, and a failed cast is
				// ignored.
				if (theme.interfaceLight && activity.getActionBar()==null)
					try {
						((FrameLayout)window.getDecorView().findViewById(android.R.id.content)).setForeground(null);
					} catch (Exception e) {}
				break;
			case WALLPAPER:
				try {
					// The window shows the wallpaper, darkened by half-transparent black beneath
					// the tile.
					window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
					background = getTileDrawable(resources, new ColorDrawable(0x88000000));
				} catch (Throwable e) {}
				break;
			case IMAGE:
				try {
					if (sBackgroundImageDrawable==null) {
						// decodeFile returns null for a missing or undecodable file; that ends in
						// the catch below and leaves the background unchanged.
						Bitmap bitmap = BitmapFactory.decodeFile(Preferences.themeBackgroundPath);
						DisplayMetrics metrics = resources.getDisplayMetrics();
						// Example: on a 1080×1920 screen maxSize is 1920, so a 3000×2000 image is
						// scaled down and a 1000×1500 one is kept as it is.
						int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
						if (bitmap.getWidth()>maxSize || bitmap.getHeight()>maxSize) {
							Bitmap bmp = Utils.scaleBitmap(bitmap, maxSize);
							// The original is recycled only when scaleBitmap returned a different
							// bitmap.
							if (bitmap!=bmp)
								bitmap.recycle();
							bitmap = bmp;
						}
						// A Canvas needs a mutable bitmap, so an immutable decode is copied first
						// and the original recycled.
						if (!bitmap.isMutable()) {
							Bitmap bmp = bitmap.copy(bitmap.getConfig(), true);
							bitmap.recycle();
							bitmap = bmp;
						}
						Paint paint = new Paint();
						paint.setColor(0x88000000);
						// Darkens the image in place with half-transparent black, drawn over it.
						new Canvas(bitmap).drawPaint(paint);
						BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
						// Centred at its own size rather than stretched to the window.
						drawable.setGravity(Gravity.CENTER);
						sBackgroundImageDrawable = getTileDrawable(resources, drawable);
					}
					background = sBackgroundImageDrawable;
				} catch (Throwable e) {}
				break;
		}
		if (background!=null)
			window.setBackgroundDrawable(background);
	}
}
