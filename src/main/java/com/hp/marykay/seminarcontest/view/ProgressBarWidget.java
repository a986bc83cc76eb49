/*
 * Shows a horizontal progress bar for a page, filled from the model's progress fraction either at
 * once or by a timer animation at one unit per millisecond. onCreateView makes the container, and
 * every render through setProgressBar rebuilds the bar inside it, so onCreateView must run before
 * any render. Renders happen on onFront, on each setter and on setData. The script-facing setters
 * post the render to the UI thread, while the delegate setters render on the calling thread.
 * onDestroy stops the timer and drops the views.
 */
package com.hp.marykay.seminarcontest.view;

import android.content.Context;
import android.os.Build;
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

public class ProgressBarWidget extends AbstractUIWidget<ProgressBarModel> implements ProgressBarWidgetDelegate{

	private static final String TAG = "ProgressBarWidget";
	private ProgressBar mProgressBar;
	private Timer mTimer = null;
	private LinearLayout mContainer;
	
	public ProgressBarWidget(ProgressBarModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}
	
	@Override
	public void onFront(){
		super.onFront();
		setProgressBar();
	}
	
	@Override
	public void onBackend() {
		super.onBackend();
	}
	
	@Override
	protected void onCreateView(Context context){
		super.onCreateView(context);
		mContainer = new LinearLayout(RuntimeContext.getContext());
		
	}
	
	/**
	 * Removes the previous bar and adds a new one, so each render starts from a fresh view at
	 * progress 0.
	 */
	private void initView(){
		Log.d(TAG, "initView");
		mContainer.removeAllViews();
		mProgressBar = new ProgressBar(RuntimeContext.getContext(), null,
				android.R.attr.progressBarStyleHorizontal);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		mProgressBar.setLayoutParams(params);
		mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.progressbar));
		mContainer.addView(mProgressBar);
	}
	
	private void setProgressBar(){
		Log.d(TAG, "setProgressBar()");
		if (mTimer != null) {
			mTimer.cancel();
		}
		initView();
		mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.progressbar));
		// Animation also needs API level 11 or higher; older devices always get the static
		// percentage, where 0.5 shows 50 of 100 and progress from 1.0 to below 2.0 swaps in the
		// full drawable.
		if(model.getAnimationDuration() != 0 && ((int)(model.getProgress() * 100)) != 0 && isGreaterThanGingerbread() ){
			startAnimation();
		}else{
			mProgressBar.setMax(100);
			mProgressBar.setProgress((int)(model.getProgress()*100));
			
			if((int)model.getProgress() == 1) {
				mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.full));
			}
		}
		mProgressBar.invalidate();
	}
	
	/**
	 * True from API 11 on; logs the SDK level at error level on every call.
	 */
	public boolean isGreaterThanGingerbread() {
		Log.e(TAG, "sdk_int "+Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) //HONEYCOMB Level 11
			return true;
		else
			return false;
	}

	private void startAnimation() {
		Log.d(TAG, "startAnimation() " + model.getAnimationDuration() + " " + model.getProgress());
		if(mProgressBar != null) {
			// Max is duration*1000, so at one tick per millisecond a full bar takes the whole
			// duration; 3 seconds with progress 0.5 stops at 1500 of 3000.
			mProgressBar.setMax(model.getAnimationDuration() * 1000);
			mProgressBar.setProgress(0);
		}
		// Advance one step per millisecond until the target progress is reached
		final ProgressBar bar = mProgressBar;
		final Timer timer = new Timer();
		mTimer = timer;
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				bar.incrementProgressBy(1);
				float data =(model.getAnimationDuration() * 1000);
				// Recomputed each tick, so a model change during the animation moves the stopping
				// point; the cap holds progress above 1.0 at a full bar.
				int goal = Math.min((int)(data * model.getProgress()), bar.getMax());
				if (bar.getProgress() == goal) {
					Log.d(TAG, "goal " + goal);
					timer.cancel();
					if((int)model.getProgress() == 1) {
						// The timer task runs on its own thread, so the drawable change is posted
						// to the UI thread.
						RuntimeContext.runOnUiThread(new Runnable(){
						    @Override
						    public void run() {
						    	Log.d(TAG, "run()...");
						    	bar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.full));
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
		// The container is null after this, so setProgressBar must not run after destruction.
		mContainer.removeAllViews();
		mContainer = null;
		mProgressBar = null;
	}

	public float _LUA_getProgress() {
		return model.getProgress();
	}

	@Override
	public float getProgress() {
		return model.getProgress();
	}

	/**
	 * The model is updated at once on the caller's thread; only the redraw is posted.
	 */
	public void _LUA_setProgress(float progress) {
		model.setProgress(progress);
		RuntimeContext.runOnUiThread(new Runnable(){
		    @Override
		    public void run() {
		    	setProgressBar();
		    }
		});
	}

	@Override
	public void setProgress(float progress) {
		model.setProgress(progress);
		setProgressBar();
	}

	public int _LUA_getAnimationDuration() {
		return model.getAnimationDuration();
	}

	@Override
	public int getAnimationDuration() {
		return model.getAnimationDuration();
	}

	public void _LUA_setAnimationDuration(int animationDuration) {
		model.setAnimationDuration(animationDuration);
		RuntimeContext.runOnUiThread(new Runnable(){
		    @Override
		    public void run() {
		    	setProgressBar();
		    }
		});
	}

	@Override
	public void setAnimationDuration(int animationDuration) {
		model.setAnimationDuration(animationDuration);
		setProgressBar();

	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void setData(Object data) {
		// Non-Map data is ignored; values pass through toString and parseFloat, so numbers and
		// numeric strings work, bad text throws NumberFormatException, and the duration is
		// truncated, e.g. 2.7 to 2.
		if (data instanceof Map<?, ?>) {
			Map<String, Object> map = (Map<String, Object>) data;
			Object progress = map.get("progress");
			if (progress != null) {
				Log.d(TAG, "progress " + Float.parseFloat(progress.toString()));
				model.setProgress(Float.parseFloat(progress.toString()));
			}
			Object animationDuration = map.get("animationDuration");
			if (animationDuration != null) {
				Log.d(TAG, "animationDuration " + Float.parseFloat(animationDuration.toString()));
				model.setAnimationDuration((int)(Float.parseFloat(animationDuration.toString())));
			}
			setProgressBar();
		} 
	}

}
