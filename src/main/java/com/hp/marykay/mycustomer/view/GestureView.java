/*
 * Attaches a GestureDetector to the widget's view and turns taps, double taps, long presses and
 * flings into calls to the handlers stored in its GestureModel. A handler may be a String,
 * executed through OSUtils.executeDirect in the page sandbox, or a LuaFunction, called with the
 * listener object. The accessors read and write the model directly, so a handler changed at
 * runtime applies to the next gesture.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;

public class GestureView extends ViewWidget<GestureModel> {
	
	private GestureDetector gdt;

	public GestureView(GestureModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}
	
	public Object getOnTouch() {
		return this.model.getOnTouch();
	}

	public void setOnTouch(Object onTouch) {
		this.model.setOnTouch(onTouch);
	}

	public Object getOnDoubleTouch() {
		return this.model.getOnDoubleTouch();
	}

	public void setOnDoubleTouch(Object onDoubleTouch) {
		this.model.setOnDoubleTouch(onDoubleTouch);
	}

	public Object getOnLongPress() {
		return this.model.getOnLongPress();
	}

	public void setOnLongPress(Object onLongPress) {
		this.model.setOnLongPress(onLongPress);
	}

	public Object getOnSwipe() {
		return this.model.getOnSwipe();
	}

	public void setOnSwipe(Object onSwipe) {
		this.model.setOnSwipe(onSwipe);
	}

	@Override
	protected void onCreateView(Context context) {
		super.onCreateView(context);
		
		// The detector is created after super.onCreateView so the view field is available. Every
		// touch on the view is passed to the detector, whose return value decides whether the
		// event is consumed.
		gdt = new GestureDetector(view.getContext(), new GestureListener());
		
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gdt.onTouchEvent(event);
			}
		});
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Fling thresholds are in pixels and pixels per second, the units of MotionEvent
		 * coordinates and GestureDetector velocities.
		 */
		private final int SWIPE_MIN_DISTANCE = 80;
		private final int SWIPE_THRESHOLD_VELOCITY = 160;

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Returns true only when a handler ran; with no handler of a known type, the tap is
			// left unconsumed.
			if (model.getOnTouch() instanceof String) {
				OSUtils.executeDirect(model.getOnTouch(), pageSandbox);
				return true;
			} else if(model.getOnTouch() instanceof LuaFunction) {
				LuaFunction func = (LuaFunction)model.getOnTouch();
				func.executeWithoutReturnValue(this);
				return true;
			}
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (model.getOnDoubleTouch() instanceof String) {
				OSUtils.executeDirect(model.getOnDoubleTouch(), pageSandbox);
				return true;
			} else if(model.getOnDoubleTouch() instanceof LuaFunction) {
				LuaFunction func = (LuaFunction)model.getOnDoubleTouch();
				func.executeWithoutReturnValue(this);
				return true;
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (model.getOnLongPress() instanceof String) {
				OSUtils.executeDirect(model.getOnLongPress(), pageSandbox);
			} else if(model.getOnLongPress() instanceof LuaFunction) {
				LuaFunction func = (LuaFunction)model.getOnLongPress();
				func.executeWithoutReturnValue(this);
			}
		}
		
		/**
		 * Only a LuaFunction receives the direction; a String handler runs the same way for every
		 * direction.
		 */
		private boolean onSwipe(String direction) {
			if (model.getOnSwipe() instanceof String) {
				OSUtils.executeDirect(model.getOnSwipe(), pageSandbox);
				return true;
			} else if(model.getOnSwipe() instanceof LuaFunction) {
				LuaFunction func = (LuaFunction)model.getOnSwipe();
				func.executeWithoutReturnValue(direction, this);
				return true;
			}
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// The checks run left, right, up, then down, so a diagonal fling that passes both axes
			// counts as horizontal. For example, x moving from 300 to 200 at 500 px/s gives 100 >
			// 80 and 500 > 160, so the result is "left".
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				return onSwipe("left");
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				return onSwipe("right");
			} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				return onSwipe("up");
			} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				return onSwipe("down");
			}
			
			return false;
		}
	}

}
