/*
 * Wraps a ScrollView in pull-to-refresh behaviour along the vertical axis. A pull from the start
 * is allowed only at the very top, and a pull from the end only once the content is scrolled to
 * its bottom. The inner ObservableScrollView reports touch down, move and up, and scroll changes,
 * to Lua functions held in the widget's model. It ignores flings when the model disables
 * deceleration. While intercepting touches it leaves mostly horizontal gestures to its children.
 */
package com.hp.eos.view.refreshable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.widget.ScrollViewWidget;
import com.hp.eos.luajava.LuaFunction;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	ScrollView scrollView;

	public PullToRefreshScrollView(Context context, PullInfoBase widget) {
		super(context, widget);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		// The widget handed to the constructor must be a ScrollViewWidget, or the cast throws.
		scrollView = new ObservableScrollView(context, (ScrollViewWidget) widget);
		return scrollView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		// A scrollY of 0 means the content is at its top edge.
		return mRefreshableView.getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		View scrollViewChild = mRefreshableView.getChildAt(0);
		if (null != scrollViewChild) {
			// getHeight here is this wrapper's height. With a 1500 px child and a 500 px wrapper,
			// the end is reached once scrollY is 1000 or more.
			return mRefreshableView.getScrollY() >= (scrollViewChild.getHeight() - getHeight());
		}
		// Without a child there is nothing to scroll, so a pull from the end never starts.
		return false;
	}

	@Override
	public FrameLayout createSectionHeader() {
		return null;
	}

	public class ObservableScrollView extends ScrollView {

		protected String event_id;
		public ScrollViewWidget widget;
		protected ScreenScale scale;
		public ScrollViewModel model;
		/**
		 * Distances add up the absolute step sizes since the last DOWN. The last values hold the
		 * previous pointer position.
		 */
		private float xDistance, yDistance, xLast, yLast;
		boolean down = true;

		public ObservableScrollView(Context context, ScrollViewWidget widget) {
			super(context);
			this.widget = widget;
			// model and scale stay null without a widget and sandbox, yet the touch, scroll and
			// fling overrides read them directly.
			if (this.widget != null && this.widget.getPageSandbox() != null && this.widget.getPageSandbox() != null) {
				this.scale = widget.getPageSandbox().getAppSandbox().scale;
				this.model = (ScrollViewModel) widget.getModel();
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				xDistance = yDistance = 0f;
				xLast = ev.getX();
				yLast = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				final float curX = ev.getX();
				final float curY = ev.getY();

				// Example: moves of (+10, +2) then (-10, +2) give xDistance 20 and yDistance 4, so
				// the gesture counts as horizontal and is not intercepted.
				xDistance += Math.abs(curX - xLast);
				yDistance += Math.abs(curY - yLast);
				xLast = curX;
				yLast = curY;

				// mostly horizontal gestures are left to the children
				if (xDistance > yDistance) {
					return false;
				}
			}

			return super.onInterceptTouchEvent(ev);
		}

		/**
		 * These constructors leave widget, model and scale unset.
		 */
		public ObservableScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {

			final int action = ev.getAction();
			// Masking the action drops the pointer index, so multi-touch pointer events match none
			// of these cases.
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (model.ontouchdown != null && model.ontouchdown instanceof LuaFunction) {
					LuaFunction func = (LuaFunction) model.ontouchdown;
					// Coordinates are converted with scale.getRefLength before they reach Lua,
					// unlike the raw values passed by onScrollChanged.
					float x = scale.getRefLength(ev.getX());
					float y = scale.getRefLength(ev.getY());
					func.executeWithoutReturnValue(widget, x, y);
				}
				// Clearing down here stops the MOVE branch from firing ontouchdown a second time
				// in the same gesture.
				down = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// down is cleared on DOWN, so ontouchdown runs on the first MOVE only when no DOWN
				// was seen for the gesture. Touch callbacks run before super dispatches the event.
				if (down) {
					if (model.ontouchdown != null && model.ontouchdown instanceof LuaFunction) {
						LuaFunction func = (LuaFunction) model.ontouchdown;
						float x = scale.getRefLength(ev.getX());
						float y = scale.getRefLength(ev.getY());
						func.executeWithoutReturnValue(widget, x, y);
					}
					
					down = false;
				}
				if (model.ontouchmove != null && model.ontouchmove instanceof LuaFunction) {
					LuaFunction func = (LuaFunction) model.ontouchmove;
					float x = scale.getRefLength(ev.getX());
					float y = scale.getRefLength(ev.getY());
					func.executeWithoutReturnValue(widget, x, y);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (model.ontouchup != null && model.ontouchup instanceof LuaFunction) {
					LuaFunction func = (LuaFunction) model.ontouchup;
					float x = scale.getRefLength(ev.getX());
					float y = scale.getRefLength(ev.getY());
					func.executeWithoutReturnValue(widget, x, y);
				}

				// Reset so that the next gesture can raise ontouchdown.
				down = true;
				break;
			}
			// The event always reaches the ScrollView afterwards, so scrolling works whether or
			// not callbacks are set.
			return super.dispatchTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			return super.onTouchEvent(event);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			// onchange receives the new and old scroll positions in unscaled pixels.
			if (model.onchange != null && model.onchange instanceof LuaFunction) {
				LuaFunction func = (LuaFunction) model.onchange;
				func.executeWithoutReturnValue(widget, l, t, oldl, oldt);
			}
		}

		@Override
		public void fling(int velocityY) {

			// With deceleration disabled the fling is dropped, so scrolling stops as soon as the
			// finger lifts.
			if (model.getDecelerationEnabled()) {

				super.fling(velocityY);
			}
		}

	}
}
