/*
 * Horizontal scroll view for one table row that scrolls itself by finger movement, snaps to the
 * nearest column edge on release, and keeps every row in the shared views map at the same offset.
 * Each scroll change records the offset in the static currentscroll and calls scrollTo on every
 * other registered view, and rows whose layout changes jump to currentscroll. setScrollView must
 * be called before the view scrolls, since onScrollChanged reads the map.
 */
package com.hp.marykay.mycustomer.view.table;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SyncHorizontalScrollView extends HorizontalScrollView {
	/**
	 * 手指松开
	 */
	private static final int TOUCH_STATE_REST = 0;
	/**
	 * 手指滑动
	 */
	private static final int TOUCH_STATE_SCROLLING = 1;

	/**
	 * 当前触摸状态
	 */
	private int mTouchState = TOUCH_STATE_REST;
	String TAG = "sync";
	/**
	 * Pixel distance a move must exceed before this view takes the gesture from its children, read
	 * from ViewConfiguration.
	 */
	private int mTouchSlop;
	private float mLastMotionX;
	private VelocityTracker mVelocityTracker;
	private HashMap<SyncHorizontalScrollView, String> views;
	
	/**
	 * 每列宽度
	 */
	public int item_width;

	/**
	 * Last offset any row scrolled to, shared by all instances so new or relaid rows can match it.
	 */
	public static int currentscroll = 0;
		
	public SyncHorizontalScrollView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A row whose bounds changed, such as a recycled one, is put back at the shared offset.
		if (changed) {
				scrollTo(currentscroll, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.e(TAG, "onTouchEvent-slop:" + mTouchSlop);
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Finger movement since the last event becomes a scroll: going from x 200 to 180 gives
			// deltaX 20, so the content scrolls 20 pixels further right.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			scrollBy(deltaX, 0); // 滚动此处
			break;
		case MotionEvent.ACTION_UP:
			// On release the view animates to the column edge chosen by checkPos.
			this.smoothScrollTo(checkPos(), 0);
			mTouchState = TOUCH_STATE_REST;

			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		// Every event is consumed and super is not called, so movement comes only from the cases
		// above.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// Once a drag has been recognised, later moves go straight to onTouchEvent.
		if ((action == MotionEvent.ACTION_MOVE)
				&& (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}

		float x = ev.getX();
		float y = ev.getY();

		switch (action) {
		/**ACTION_DOWN只用于第一个手指第一次触碰屏幕，当屏幕中已经有一个手指按下时，也按下一个时，此时就触发非第一个手指的触碰事件，即ACTION_POINTER_DOWN
		 * 
		 */

		case MotionEvent.ACTION_DOWN:

			mLastMotionX = x;
			mTouchState = TOUCH_STATE_REST;

			break;

		case MotionEvent.ACTION_MOVE:

			final int xDiff = (int) Math.abs(mLastMotionX - x);

			// A horizontal move beyond the slop marks a drag; for example, with slop 16, a
			// 20-pixel move starts scrolling while a 10-pixel one leaves the event to children.
			if (xDiff > mTouchSlop) {

				mTouchState = TOUCH_STATE_SCROLLING;



			}

			break;

		case MotionEvent.ACTION_UP:

		case MotionEvent.ACTION_CANCEL:

			mTouchState = TOUCH_STATE_REST;

			break;

		}

		return mTouchState == TOUCH_STATE_SCROLLING;
	}
	
	/**
	 * 根据当前移动距离判断滚到哪个界面
	 */
	public int checkPos() {
		// Rounds the scroll offset to the nearest column edge: with item_width 100, scrollX 260
		// leaves remainder 60 over half 50, giving 300, while scrollX 240 gives 200, and a
		// remainder of exactly half rounds down. item_width must be non-zero.
		int los = this.getScrollX() % item_width;
		int count = this.getScrollX() / item_width;

		int d = item_width / 2;
		// 判断屏幕当前位置是否超过标准线，超过表明需要显示下一个；没超过显示当前界面
		if (los > d) {
			count++;
		}
		
		return count * item_width;
	}
	

	@Override
	@SuppressLint("NewApi")
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Each change is pushed to the other rows; their own onScrollChanged runs too, but
		// scrollTo an unchanged offset does not fire it again, so the pushing stops after one
		// round.
		Iterator<Map.Entry<SyncHorizontalScrollView, String>> it = views.entrySet().iterator();
		 while (it.hasNext()) {
	            Map.Entry<SyncHorizontalScrollView, String> entry = it.next();
	            
	            currentscroll = l;
	             if (entry.getKey() != this)
				entry.getKey().scrollTo(l, t);
	        }

	}
	
	public void setScrollView(HashMap<SyncHorizontalScrollView, String> views) {
		this.views = views;
	}

}
