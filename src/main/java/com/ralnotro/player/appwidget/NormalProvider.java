/*
 * Builds the medium widget's views: artist, track, repeat, play and shuffle icons for the chosen
 * style, and the cover art or a placeholder. There is no album or queue line. performUpdate runs
 * for system update broadcasts and for AppWidgetUpdater.notifyChange. It links every button to a
 * service command and the body to an activity before handing the views to pushUpdate.
 */
package com.ralnotro.player.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.ralnotro.player.Application;
import com.ralnotro.player.Main;
import com.ralnotro.player.Player;
import com.ralnotro.player.R;
import com.ralnotro.player.util.Constants;
import com.ralnotro.player.util.Preferences;

public class NormalProvider extends AppWidgetProvider implements Constants
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		performUpdate(context, appWidgetIds);
	}

	/**
	 * Passing null ids refreshes all placed widgets of this class.
	 */
	public static void performUpdate(Context context, int[] appWidgetIds)
	{
		try
		{
			// Only style 1 is light; everything else falls back to the dark layout and icons.
			boolean isLight = Preferences.appWidgetStyle == 1;
			RemoteViews views = new RemoteViews(context.getPackageName(), isLight ? R.layout.appwidget_light_normal
					: R.layout.appwidget_dark_normal);

			AppWidgetUpdater.setTransparency(views);

			String trackArtist = Application.getPlayerArtistName(true);
			String trackName = Application.getPlayerTrackName();

			// Missing names fall back to the localized "unknown" text.
			if (trackArtist == null)
			{
				trackArtist = context.getString(R.string.text_unknown);
			}

			views.setTextViewText(R.id.player_artist, trackArtist);

			if (trackName == null)
			{
				trackName = context.getString(R.string.text_unknown);
			}

			views.setTextViewText(R.id.player_track, trackName);

			boolean isPlaying = Application.isPlayerPlaying();
			int repeatMode = Application.getPlayerRepeatMode();
			int shuffleMode = Application.getPlayerShuffleMode();

			// Colored icons mark repeat-all and repeat-one; the off state uses the icon for the
			// current style.
			views.setImageViewResource(R.id.button1, repeatMode == REPEAT_ALL ? R.drawable.ic_action_repeat_all
					: repeatMode == REPEAT_ONE ? R.drawable.ic_action_repeat_one
							: isLight ? R.drawable.ic_action_repeat_light : R.drawable.ic_action_repeat_dark);

			// The middle button shows pause while playing and play otherwise.
			views.setImageViewResource(R.id.button3, isPlaying ? (isLight ? R.drawable.ic_action_pause_light
					: R.drawable.ic_action_pause_dark) : (isLight ? R.drawable.ic_action_play_light
					: R.drawable.ic_action_play_dark));

			views.setImageViewResource(R.id.button5, shuffleMode == SHUFFLE_ON ? R.drawable.ic_action_shuffle_on
					: isLight ? R.drawable.ic_action_shuffle_light : R.drawable.ic_action_shuffle_dark);

			Bitmap albumArt = Application.getPlayerAlbumArtScaled();

			if (albumArt == null)
			{
				// The color of the generated cover comes from the names returned for false,
				// independent of the fallback text shown.
				albumArt = AppWidgetUpdater.makeNoCoverImage(Application.getPlayerArtistName(false),
						Application.getPlayerAlbumName(false));
			}

			views.setImageViewBitmap(R.id.player_art, albumArt);

			// isPlaying also chooses between opening Player and launching Main.
			linkButtons(context, views, isPlaying);
			AppWidgetUpdater.pushUpdate(context, appWidgetIds, views, NormalProvider.class);
		}
		catch (IllegalStateException e)
		{
			// The shared cover bitmap may have been recycled meanwhile; build the views again
			if (e.getMessage() == "Can't parcel a recycled bitmap")
			{
				// A recycled placeholder is redrawn by makeNoCoverImage on this pass.
				performUpdate(context, appWidgetIds);
			}
		}
	}

	/**
	 * When playing, the body brings Player forward with CLEAR_TOP; when stopped, it launches Main
	 * as the launcher would. NEW_TASK is required either way, since the launch does not start from
	 * an activity of this app.
	 */
	private static void linkButtons(Context context, RemoteViews views, boolean goToPlayer)
	{
		ComponentName thisService = new ComponentName(context, Application.Service.class);
		Intent launcherIntent = new Intent(context, goToPlayer ? Player.class : Main.class);

		if (!goToPlayer)
		{
			launcherIntent.setAction(Intent.ACTION_MAIN);
			launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		}

		launcherIntent.setFlags((goToPlayer ? Intent.FLAG_ACTIVITY_CLEAR_TOP : Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		views.setOnClickPendingIntent(android.R.id.content, PendingIntent.getActivity(context, 0, launcherIntent, 0));

		// Request code 0 is shared, but each action makes the PendingIntent unique, so the buttons
		// do not overwrite one another.
		Intent repeatIntent = new Intent(ACTION_COMMAND_REPEAT).setComponent(thisService);
		views.setOnClickPendingIntent(R.id.button1, PendingIntent.getService(context, 0, repeatIntent, 0));

		Intent prevIntent = new Intent(ACTION_COMMAND_PREVIOUS).setComponent(thisService);
		views.setOnClickPendingIntent(R.id.button2, PendingIntent.getService(context, 0, prevIntent, 0));

		Intent playIntent = new Intent(ACTION_COMMAND_PLAYPAUSE).setComponent(thisService);
		views.setOnClickPendingIntent(R.id.button3, PendingIntent.getService(context, 0, playIntent, 0));

		Intent nextIntent = new Intent(ACTION_COMMAND_NEXT).setComponent(thisService);
		views.setOnClickPendingIntent(R.id.button4, PendingIntent.getService(context, 0, nextIntent, 0));

		Intent shuffleIntent = new Intent(ACTION_COMMAND_SHUFFLE).setComponent(thisService);
		views.setOnClickPendingIntent(R.id.button5, PendingIntent.getService(context, 0, shuffleIntent, 0));
	}
}
