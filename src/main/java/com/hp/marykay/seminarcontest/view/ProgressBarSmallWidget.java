/*
 * Shows a small horizontal progress bar whose fill comes from the model's progress fraction,
 * either set at once or animated by a timer. Every setter and setData writes the model first and
 * then calls setProgressBar, which cancels any running timer and redraws from the model. The
 * animation runs on a java.util.Timer thread at one unit per millisecond, and only the switch to
 * the full drawable is posted to the UI thread. onDestroy cancels the timer.
 */
package com.hp.marykay.seminarcontest.view;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProgressBarSmallWidget extends AbstractUIWidget<ProgressBarSmallModel> implements
		com.hp.marykay.seminarcontest.view.ProgressBarSmallWidgetDelegate {
	private static final String TAG = "ProgressBarSmallWidget";
	private ProgressBarSmallModel mModel;
	private ProgressBar mProgressBar;
	/**
	 * Timer of the current animation, replaced by each startAnimation and cancelled before every
	 * new render.
	 */
	private Timer mTimer = null;
	private LinearLayout mContainer;

	public ProgressBarSmallWidget(ProgressBarSmallModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
		mModel = model;
		mProgressBar = new ProgressBar(RuntimeContext.getContext(), null,
				android.R.attr.progressBarStyleHorizontal);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		mProgressBar.setLayoutParams(params);
		mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.progressbar_small));
		mContainer = new LinearLayout(RuntimeContext.getContext());
		mContainer.addView(mProgressBar);
		// Renders the initial model state at once, so a model with a duration starts animating
		// during construction.
		setProgressBar();
	}
	
	/**
	 * Animates only when the duration is nonzero and the progress is at least 0.01; for example
	 * 0.004 gives (int)0.4 = 0, so it is drawn statically as 0 of 100. The drawable is reset first
	 * so a bar that showed full returns to normal.
	 */
	private void setProgressBar(){
		if (mTimer != null) {
			mTimer.cancel();
		}
		mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.progressbar_small));
		if(mModel.getAnimationDuration() != 0 && ((int)(mModel.getProgress() * 100)) != 0 ){
			startAnimation();
		}else{
			mProgressBar.setMax(100);
			mProgressBar.setProgress((int)(mModel.getProgress()*100));
			
			// Integer truncation means only progress from 1.0 up to below 2.0 swaps in the full
			// drawable; 0.99 keeps the normal one.
			if((int)mModel.getProgress() == 1) {
				mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.full));
			}
		}
	}

	private void startAnimation() {
		Log.d(TAG, "startAnimation() " + mModel.getAnimationDuration() + " " + mModel.getProgress());
		if(mProgressBar != null) {
			// With max = duration*1000, each 1 ms tick adds one unit; duration 5 and progress 0.6
			// give max 5000 and goal 3000, reached after about 3 seconds.
			mProgressBar.setMax(mModel.getAnimationDuration() * 1000);
			mProgressBar.setProgress(0);
		}
		// Advance one step per millisecond until the target progress is reached
		final Timer timer = new Timer();
		mTimer = timer;
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mProgressBar.incrementProgressBy(1);
				// The goal is recomputed from the model on every tick and capped at max, so
				// progress above 1.0 stops at a full bar.
				int goal = Math.min((int) ((mModel.getAnimationDuration() * 1000) * mModel.getProgress()), mProgressBar.getMax());
				if (mProgressBar.getProgress() == goal) {
					Log.d(TAG, "goal " + goal);
					timer.cancel();
					if((int)mModel.getProgress() == 1) {
						// The timer task runs off the UI thread, so the drawable change is posted
						// to the root activity.
						RuntimeContext.getRootActivity().runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
						    	Log.d(TAG, "run()...");
						    	mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.full));
						    }
						});
					}
				}
			}
		}, 0, 1);
	}

	@Override
	public View innerView() {
		return mContainer;
	}

	@Override
	public void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
	}

	public float _LUA_getProgress() {
		return mModel.getProgress();
	}

	@Override
	public float getProgress() {
		return mModel.getProgress();
	}

	public void _LUA_setProgress(float progress) {
		mModel.setProgress(progress);
		setProgressBar();
	}

	@Override
	public void setProgress(float progress) {
		mModel.setProgress(progress);
		setProgressBar();
	}

	public int _LUA_getAnimationDuration() {
		return mModel.getAnimationDuration();
	}

	@Override
	public int getAnimationDuration() {
		return mModel.getAnimationDuration();
	}

	public void _LUA_setAnimationDuration(int animationDuration) {
		mModel.setAnimationDuration(animationDuration);
		setProgressBar();
	}

	@Override
	public void setAnimationDuration(int animationDuration) {
		mModel.setAnimationDuration(animationDuration);
		setProgressBar();

	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void setData(Object data) {
		if (data instanceof Map<?, ?>) {
			Map<String, Object> map = (Map<String, Object>) data;
			Object progress = map.get("progress");
			if (progress != null) {
				Log.d(TAG, "progress " + Float.parseFloat(progress.toString()));
				mModel.setProgress(Float.parseFloat(progress.toString()));
			}
			Object animationDuration = map.get("animationDuration");
			if (animationDuration != null) {
				Log.d(TAG, "animationDuration " + Float.parseFloat(animationDuration.toString()));
				mModel.setAnimationDuration((int)(Float.parseFloat(animationDuration.toString())));
			}
			setProgressBar();
		} 
	}

}
