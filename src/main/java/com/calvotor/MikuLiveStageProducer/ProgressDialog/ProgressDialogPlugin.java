/*
 * Shows a circular spinner centred in a FrameLayout that the object builds and hands out through
 * getLayout, and ties it to an AsyncTask whose background step only returns a constant.
 * onPreExecute adds a new spinner, and ProgressEnd, cancellation or the post-execute step hide it.
 * All spinner changes are posted through one Handler rather than made directly. end_flg records
 * whether ProgressEnd's hide has run, and onPostExecute hides the spinner only in that case.
 */
package com.calvotor.MikuLiveStageProducer.ProgressDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ProgressDialogPlugin extends AsyncTask<String, Integer, Long>
 implements android.content.DialogInterface.OnCancelListener{
	
	final String TAG = "MyAsyncTask";
	Context context;
	ProgressBar dialog;
	/**
	 * Created with the object, so it posts to the Looper of the constructing thread; that thread
	 * must have a Looper or construction throws.
	 */
	Handler mHandler = new Handler();
	private String mTitle;
	private String mMessage;
	private int end_flg;
	private float mx;
	private float my;
	private View mView;
	private FrameLayout mlayout;
	
	public ProgressDialogPlugin(Context mContext)
	{
		context = mContext;
		end_flg = 0;
		mView = new View(mContext);
		mlayout = new FrameLayout(mContext);
		mlayout.addView(mView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));
		
	}
	public FrameLayout getLayout() {
		return mlayout;
	}
	public void SetPos(float x,float y)
	{
		mx = x;
		my = y;
	}

	@Override
	protected void onPreExecute() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				dialog = new ProgressBar(context, null,
				android.R.attr.progressBarStyle);
				dialog.setMax(100);
				dialog.setProgress(0);
				dialog.setVisibility(ProgressBar.VISIBLE);

				// Gravity.CENTER with wrap-content size keeps the spinner at its natural size in
				// the middle of the layout.
				mlayout.addView(dialog, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER));
				end_flg = 0;
				
			}
		});
		
	}

	@Override
	protected Long doInBackground(String... params) {

		return 123L;
	}
	public void SetProgressText(String title,String message) {
		mTitle = title;
		mMessage = message;
	}
	
	/**
	 * Hides the spinner on the handler's thread and only then sets end_flg to 1, so GetEndFlg
	 * returns 1 once the hide has actually run.
	 */
	public void ProgressEnd()
	{
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				dialog.setVisibility(ProgressBar.GONE);
				end_flg = 1;
			}
		});
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		
	}
	@Override
	protected void onCancelled() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				dialog.setVisibility(ProgressBar.GONE);
				
			}
		});
	}
	
	@Override
	protected void onPostExecute(Long result) {

		if(end_flg == 1)
		{
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					dialog.setVisibility(ProgressBar.GONE);
				}
			});
		}
	}

	/**
	 * Cancelling the owning dialog cancels this task with interruption, which leads to onCancelled
	 * hiding the spinner.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);
	}
	public int GetEndFlg() {
		return end_flg;
	}
	
}
