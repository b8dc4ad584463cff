/*
 * Builds the smallest widget: artist, track, and a play/pause toggle between previous and next,
 * with no cover art, repeat or shuffle. performUpdate is reached from system update broadcasts and
 * from AppWidgetUpdater.notifyChange, then pushes the views for the given or all placed widgets.
 */
package com.ralnotro.player.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralnotro.player.Application;
import com.ralnotro.player.Main;
import com.ralnotro.player.Player;
import com.ralnotro.player.R;
import com.ralnotro.player.util.Constants;
import com.ralnotro.player.util.Preferences;

/**
 * Refers to command actions as Constants members rather than implementing the interface.
 */
public class SmallProvider extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		performUpdate(context, appWidgetIds);
	}

	/**
	 * No bitmap is set here, so unlike the larger providers this needs no retry on a recycled
	 * cover.
	 */
	public static void performUpdate(Context context, int[] appWidgetIds)
	{
		// Style 1 picks the light layout and icons, any other value dark.
		boolean isLight = Preferences.appWidgetStyle == 1;
		RemoteViews views = new RemoteViews(context.getPackageName(), isLight ? R.layout.appwidget_light_small
				: R.layout.appwidget_dark_small);

		AppWidgetUpdater.setTransparency(views);

		String trackArtist = Application.getPlayerArtistName(true);
		String trackName = Application.getPlayerTrackName();

		// Missing artist or track names are shown as the localized "unknown" text.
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

		// Button numbering differs from the larger widgets: here button2 is the play/pause toggle.
		views.setImageViewResource(R.id.button2, isPlaying ? (isLight ? R.drawable.ic_action_pause_light
				: R.drawable.ic_action_pause_dark) : (isLight ? R.drawable.ic_action_play_light
				: R.drawable.ic_action_play_dark));

		// The playing state decides where a tap on the body leads.
		linkButtons(context, views, isPlaying);
		AppWidgetUpdater.pushUpdate(context, appWidgetIds, views, SmallProvider.class);
	}

	/**
	 * While playing, the body opens Player with CLEAR_TOP. Otherwise it starts Main like the
	 * launcher, with RESET_TASK_IF_NEEDED. NEW_TASK is set because the launch comes from the
	 * widget host.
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

		// Three service commands share request code 0 and remain separate PendingIntents because
		// their actions differ.
		Intent prevIntent = new Intent(Constants.ACTION_COMMAND_PREVIOUS).setComponent(thisService);
		views.setOnClickPendingIntent(R.id.button1, PendingIntent.getService(context, 0, prevIntent, 0));

		Intent playIntent = new Intent(Constants.ACTION_COMMAND_PLAYPAUSE).setComponent(thisService);
		views.setOnClickPendingIntent(R.id.button2, PendingIntent.getService(context, 0, playIntent, 0));

		Intent nextIntent = new Intent(Constants.ACTION_COMMAND_NEXT).setComponent(thisService);
		views.setOnClickPendingIntent(R.id.button3, PendingIntent.getService(context, 0, nextIntent, 0));
	}
}
