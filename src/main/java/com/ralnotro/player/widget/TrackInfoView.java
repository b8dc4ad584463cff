/*
 * Shows the current track title, album and artist plus a queue counter, and turns a tap on it into
 * navigation. refreshData copies the names, the queue numbers and whether the audio id is valid
 * from Application. A press in the upper half selects the track part, and one in the lower half
 * selects the artist/album part. The view paints a highlight and hides the other rows until the
 * gesture ends. Releasing inside looks up the current audio's album or artist id in MediaStore and
 * opens Tracks with it; leaving the bounds or a cancel drops the press.
 */
package com.ralnotro.player.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotro.player.Application;
import com.ralnotro.player.R;
import com.ralnotro.player.Tracks;

public class TrackInfoView extends LinearLayout
{
	/**
	 * Нажатая часть представления
	 */
	private enum ClickState
	{
		NONE,
		ARTISTALBUM,
		TRACK
	}

	/**
	 * Показана или нет строка с альбомом
	 */
	private boolean mShowAlbums;

	/**
	 * Разрешено ли переходить к просмотру списка
	 */
	private boolean mClickEnabled;

	/**
	 * Сколько всего треков в очереди
	 */
	private int mTotalTracks;

	/**
	 * Команда нажатия
	 */
	private ClickState mClickState = ClickState.NONE;

	/**
	 * Название текущего трека
	 */
	private final TextView mTrack;

	/**
	 * Название альбома
	 */
	private final TextView mAlbum;

	/**
	 * Исполнитель
	 */
	private final TextView mArtist;

	/**
	 * Номер трека
	 */
	private final TextView mNumbers;


	public TrackInfoView(final Context context, AttributeSet attrs)
	{
		super(context, attrs);
		final float density = getResources().getDisplayMetrics().density;

		mShowAlbums = true;
		mClickEnabled = false;

		setOrientation(VERTICAL);

		mTrack = new TextView(context, null, android.R.attr.textAppearance);
		addView(mTrack, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		mAlbum = new TextView(context, null, android.R.attr.textAppearance);
		addView(mAlbum, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		final LinearLayout.LayoutParams alp = (LinearLayout.LayoutParams) mAlbum.getLayoutParams();
		// Pulls the album row up by one density unit and leaves as much space below it; at density
		// 2 that is -2 and 2 pixels.
		alp.setMargins(0, (int) (-density), 0, (int) (density));

		mTrack.setSingleLine(true);
		mTrack.setEllipsize(TextUtils.TruncateAt.END);

		final LinearLayout artistLine = new LinearLayout(context);
		artistLine.setOrientation(HORIZONTAL);

		mArtist = new TextView(context, null, android.R.attr.textAppearance);
		// Zero width with weight 1 gives the artist all the space the counter leaves, so long
		// names are ellipsized instead of pushing the counter off.
		artistLine.addView(mArtist, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

		mNumbers = new TextView(context, null, android.R.attr.textAppearance);
		artistLine.addView(mNumbers, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		addView(artistLine, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		mArtist.setSingleLine(true);
		mArtist.setEllipsize(TextUtils.TruncateAt.END);

		mNumbers.setPadding((int) (8 * density), 0, 0, 0);
		setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
		// Shown until refreshData sets the real counter.
		mNumbers.setText("10/10");
		// LinearLayout skips onDraw by default; without this the press highlight would never
		// paint.
		setWillNotDraw(false);

		mTrack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mAlbum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mArtist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mNumbers.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	}


	/**
	 * Сброс состояния представления
	 */
	public void refreshData()
	{
		final String artist = Application.getPlayerArtistName(false);
		final String album = Application.getPlayerAlbumName(false);
		final String track = Application.getPlayerTrackName();

		mArtist.setText(artist != null ? artist : getResources().getString(R.string.text_unknown));
		mAlbum.setText(album != null ? album : getResources().getString(R.string.text_unknown));
		mTrack.setText(track != null ? track : getResources().getString(R.string.text_unknown));
		// Queue position is zero-based, so position 0 of length 12 reads 1/12. The length is also
		// kept in mTotalTracks, and a zero length hides the counter.
		mNumbers.setText(Integer.toString(Application.getPlayerQueuePosition() + 1) + "/" + Integer.toString(mTotalTracks = Application.getPlayerQueueLength()));
		mNumbers.setVisibility(mTotalTracks > 0 ? VISIBLE : GONE);

		// Taps do nothing while there is no valid audio id, since the lookups need one.
		mClickEnabled = Application.getPlayerAudioId() >= 0;
		mClickState = ClickState.NONE;

		invalidate();
	}


	/**
	 * Показывает или скрывает строку с альбомом
	 */
	public void setShowAlbums(final boolean show)
	{
		mShowAlbums = show;
		// mShowAlbums is kept so that ending a press does not reveal a row hidden here.
		mAlbum.setVisibility(show ? VISIBLE : GONE);
	}


	/**
	 * Касание экрана
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (mClickEnabled)
			{
				final int height = getHeight();
				// Rounds y to the nearest pixel before comparing it with half the height. With
				// height 100, y 49.6 becomes 50 and selects ARTISTALBUM, while y 49.4 selects
				// TRACK.
				mClickState = (int) (event.getY() + 0.5f) >= height / 2 ? ClickState.ARTISTALBUM : ClickState.TRACK;
				invalidate();
				switch (mClickState)
				{
				case TRACK:
					mArtist.setVisibility(INVISIBLE);
					if (mShowAlbums)
					{
						mAlbum.setVisibility(INVISIBLE);
					}
					if (mTotalTracks > 0)
					{
						mNumbers.setVisibility(INVISIBLE);
					}
					break;
				case ARTISTALBUM:
					mTrack.setVisibility(INVISIBLE);
					break;
				case NONE:
					break;
				}
				// Consuming the down makes the later move and up events come here. With clicks
				// disabled the method falls through to return false and gets none of them.
				return true;
			}
		}
		else
		{
			// Coordinates are view-relative, so anything below 0 or at width/height and beyond is
			// outside.
			final boolean outside = event.getX() < 0 || event.getY() < 0 || event.getX() >= getWidth()
				|| event.getY() >= getHeight();
			// Any event other than a move inside ends the press. If it is still inside and not
			// cancelled, the touched part is acted on.
			if (event.getAction() != MotionEvent.ACTION_MOVE || outside)
			{
				// The part to act on is taken before mClickState is reset below.
				final ClickState action = outside || event.getAction() == MotionEvent.ACTION_CANCEL ? ClickState.NONE : mClickState;

				mTrack.setVisibility(VISIBLE);
				if (mShowAlbums)
				{
					mAlbum.setVisibility(VISIBLE);
				}
				mArtist.setVisibility(VISIBLE);
				if (mTotalTracks > 0)
				{
					mNumbers.setVisibility(VISIBLE);
				}

				mClickState = ClickState.NONE;
				invalidate();

				Cursor cursor = null;
				switch (action)
				{
				case TRACK:
					// Looks up the album id of the playing audio; nothing opens if the row is
					// missing.
					cursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Media.ALBUM_ID }, MediaStore.Audio.Media._ID + "=" +
						Long.toString(Application.getPlayerAudioId()), null, null);
					if (cursor != null)
					{
						if (cursor.moveToFirst())
						{
							// Opens Tracks with type 1 for the album id. The context must be an
							// Activity for the cast on the next line.
							getContext().startActivity(new Intent(getContext(), Tracks.class)
								.putExtra("id", cursor.getLong(0)).putExtra("type", 1));
							((Activity) getContext()).overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
						}
						cursor.close();
					}
					break;
				case ARTISTALBUM:
					cursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Media.ARTIST_ID }, MediaStore.Audio.Media._ID + "=" +
						Long.toString(Application.getPlayerAudioId()), null, null);
					if (cursor != null)
					{
						if (cursor.moveToFirst())
						{
							// Same as the TRACK branch, but with the artist id and type 0.
							getContext().startActivity(new Intent(getContext(), Tracks.class)
								.putExtra("id", cursor.getLong(0)).putExtra("type", 0));
							((Activity) getContext()).overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
						}
						cursor.close();
					}
					break;
				case NONE:
					break;
				}
			}
			else
			{ // перемещение внутри представления
				return true;
			}
		}
		return false;
	}


	/**
	 * Отображения с учетом цвета фона
	 */
	@Override
	protected void onDraw(final Canvas canvas)
	{
		switch (mClickState)
		{
		case TRACK:
		case ARTISTALBUM:
			// A translucent highlight is filled before the children draw, so the text stays on
			// top.
			canvas.drawColor(0xBB33B5E5);
			break;
		case NONE:
			break;
		}
		super.onDraw(canvas);
	}
}
