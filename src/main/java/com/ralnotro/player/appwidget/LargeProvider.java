/*
 * Builds the widest widget's views from the player state: album title with queue position, artist,
 * track, repeat, play and shuffle icons matched to the light or dark style, and the cover art or a
 * generated placeholder. performUpdate serves both the system update broadcast and
 * AppWidgetUpdater.notifyChange. It wires each button to a service command and the widget body to
 * an activity before pushing the views.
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

public class LargeProvider extends AppWidgetProvider implements Constants
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		performUpdate(context, appWidgetIds);
	}

	/**
	 * Null appWidgetIds updates every placed widget of this provider.
	 */
	public static void performUpdate(Context context, int[] appWidgetIds)
	{
		try
		{
			// Style 1 selects the light layout and icons; any other value uses dark.
			boolean isLight = Preferences.appWidgetStyle == 1;
			RemoteViews views = new RemoteViews(context.getPackageName(), isLight ? R.layout.appwidget_light_large
					: R.layout.appwidget_dark_large);

			AppWidgetUpdater.setTransparency(views);

			String trackArtist = Application.getPlayerArtistName(true);
			String trackAlbum = Application.getPlayerAlbumName(true);
			String trackName = Application.getPlayerTrackName();

			if (trackAlbum == null)
			{
				trackAlbum = context.getString(R.string.text_unknown);
			}

			// The queue suffix is one-based, so position 0 of a 12-item queue shows "Album
			// (1/12)". An empty queue shows the album alone.
			views.setTextViewText(android.R.id.text1, trackAlbum + (Application.getPlayerQueueLength() > 0 ? " ("
					+ Integer.toString(Application.getPlayerQueuePosition() + 1) + "/"
					+ Integer.toString(Application.getPlayerQueueLength()) + ")" : ""));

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

			// Repeat-all and repeat-one use the same icons in both styles; any other mode gets the
			// plain icon for the current style.
			views.setImageViewResource(R.id.button1, repeatMode == REPEAT_ALL ? R.drawable.ic_action_repeat_all
					: repeatMode == REPEAT_ONE ? R.drawable.ic_action_repeat_one
							: isLight ? R.drawable.ic_action_repeat_light : R.drawable.ic_action_repeat_dark);

			views.setImageViewResource(R.id.button3, isPlaying ? (isLight ? R.drawable.ic_action_pause_light
					: R.drawable.ic_action_pause_dark) : (isLight ? R.drawable.ic_action_play_light
					: R.drawable.ic_action_play_dark));

			// Shuffle on has a single icon; off follows the style.
			views.setImageViewResource(R.id.button5, shuffleMode == SHUFFLE_ON ? R.drawable.ic_action_shuffle_on
					: isLight ? R.drawable.ic_action_shuffle_light : R.drawable.ic_action_shuffle_dark);

			Bitmap albumArt = Application.getPlayerAlbumArtScaled();

			// The placeholder is keyed on the names returned for false, not on the "unknown" text
			// shown above, so a track with no album still gets a color derived from the player
			// data.
			if (albumArt == null)
			{
				albumArt = AppWidgetUpdater.makeNoCoverImage(Application.getPlayerArtistName(false),
						Application.getPlayerAlbumName(false));
			}

			views.setImageViewBitmap(R.id.player_art, albumArt);

			// Playback state also decides which activity a tap on the widget body opens.
			linkButtons(context, views, isPlaying);
			AppWidgetUpdater.pushUpdate(context, appWidgetIds, views, LargeProvider.class);
		}
		catch (IllegalStateException e)
		{
			// The shared cover bitmap may have been recycled meanwhile; build the views again
			if (e.getMessage() == "Can't parcel a recycled bitmap")
			{
				// If the placeholder was the recycled bitmap, makeNoCoverImage sees that on this
				// second pass and draws a fresh one.
				performUpdate(context, appWidgetIds);
			}
		}
	}

	/**
	 * While playing, the body opens Player, and CLEAR_TOP drops activities above an existing
	 * Player. Otherwise it starts Main the way the launcher does, with RESET_TASK_IF_NEEDED.
	 * NEW_TASK is set in both cases because the launch comes from the widget host, not from an
	 * activity of this app.
	 */
	private static void linkButtons(Context context, RemoteViews views, boolean goToPlayer)
	{
		// Every button command targets the player's service component.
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

		// All five service PendingIntents share request code 0 yet stay distinct, because intents
		// with different actions do not match one another.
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
