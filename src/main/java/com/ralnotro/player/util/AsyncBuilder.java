/*
 * Runs a subclass's buildTracks and hands the resulting list to onBuildCompleted through
 * runOnUiThread(this). When async is true, the work runs on a worker thread while a cancelable
 * progress dialog is shown, and the dialog stays up for at least one second. Otherwise the work
 * runs inline on the calling thread. The worker writes mTracks, and run() later reads it on the UI
 * thread. Cancelling the dialog, or calling interrupt(), interrupts the worker. The worker checks
 * the interrupt flag before and after the minimum-display wait and returns without posting the
 * result if it is set.
 */
package com.ralnotro.player.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralnotro.player.Application;
import com.ralnotro.player.R;

import java.util.ArrayList;

public abstract class AsyncBuilder implements Runnable, DialogInterface.OnCancelListener {
	/**
	 * Cleared by the worker after it posts the result, and by onCancel or interrupt.
	 */
	private Thread mBuilderThread;
	
	/**
	 * Only set in async mode and dismissed by run(), so it stays null when the build is
	 * synchronous.
	 */
	private ProgressDialog mProgressDialog;
	
	private ArrayList<Application.Track> mTracks = null;
	
	public AsyncBuilder(final Activity activity, final boolean async,
			String name) {
		mBuilderThread = new Thread() {
			@Override
			public void run() {
				long start_time = System.currentTimeMillis();
				// In async mode this runs off the UI thread, so buildTracks implementations must
				// not touch views.
				mTracks = buildTracks(activity);

				if (isInterrupted())
					return;
				
				// keep the progress dialog visible for at least a second
				if (async && ((System.currentTimeMillis()-start_time)<1000))
					try {
						// For example, a build that took 300 ms sleeps for the remaining 700 ms.
						Thread.sleep(1000-(System.currentTimeMillis()-start_time));
					} catch (InterruptedException e) {
						// Cancelled while waiting: the exception cleared the interrupt flag.
						return;
					}
				
				if (isInterrupted())
					return;
				
				// Posts this object, whose run() delivers mTracks and then dismisses the dialog.
				activity.runOnUiThread(AsyncBuilder.this);
				
				mBuilderThread = null;
			}
		};
		
		if (async) {
			// The thread starts before the dialog is shown, and the dialog is cancelable with this
			// object as its cancel listener.
			mBuilderThread.start();

			mProgressDialog = ProgressDialog.show(
					activity,
					name, activity.getString(R.string.text_building), true,
					true, this);
		} else {
			// Calling run() instead of start() executes the body synchronously on the caller's
			// thread, with no dialog.
			mBuilderThread.run();
		}
	}
	
	@Override
	public void run() {
		onBuildCompleted(mTracks);

		if (null != mProgressDialog)
			mProgressDialog.dismiss();
		
		mProgressDialog = null;
	}
	
	protected boolean isAsync() {
		return true;
	};
	
	public abstract void onBuildCompleted(ArrayList<Application.Track> tracks);
	
	public abstract ArrayList<Application.Track> buildTracks(Context context);

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs when the user cancels the dialog, which is already closing, so only the references
		// are dropped.
		if (null != mBuilderThread)
			mBuilderThread.interrupt();
	
		mBuilderThread = null;
		mProgressDialog = null;
	}
	
	public void interrupt() {
		if (null != mBuilderThread)
			mBuilderThread.interrupt();
	
		// Clearing the thread first means that when cancel() below triggers onCancel, that call
		// finds no thread to interrupt again.
		mBuilderThread = null;
		
		if (null != mProgressDialog)
			mProgressDialog.cancel();
		
		mProgressDialog = null;
	}
}
