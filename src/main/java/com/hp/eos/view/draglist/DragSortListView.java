package com.hp.eos.view.draglist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by dragging. A long press on a row lifts a copy of it that
 * follows the finger; the row under the finger is marked as the drop place, and on release the
 * adapter, when it is a DropListener, is told to move the row. Positions are those of the adapter
 * given to setAdapter (header views not counted).
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private static final int AUTO_SCROLL_DELAY_MS = 30;

	private DropListener mDropListener;

	private int mTouchSlop;

	private float mDownX, mDownY;

	private boolean mLongPressPending;

	private boolean mDragging;

	private int mDragPosition = INVALID_POSITION;

	private int mDropPosition = INVALID_POSITION;

	private Bitmap mFloatBitmap;

	private float mFloatTop;

	private float mTouchOffsetY;

	private float mLastY;

	private Paint mFloatPaint = new Paint();

	private Paint mDropPaint = new Paint();

	private final Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			mLongPressPending = false;
			startDrag();
		}
	};

	private final Runnable mAutoScroll = new Runnable() {
		@Override
		public void run() {
			if (mDragging) {
				int step = getAutoScrollStep();
				if (step != 0) {
					smoothScrollBy(step, AUTO_SCROLL_DELAY_MS);
					updateDropPosition();
					invalidate();
				}
				postDelayed(this, AUTO_SCROLL_DELAY_MS);
			}
		}
	};

	public DragSortListView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mFloatPaint.setAlpha(200);
		mDropPaint.setColor(Color.argb(60, 0, 0, 0));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mDropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
		super.setAdapter(adapter);
	}

	/**
	 * Whether the row at the adapter position may be lifted. Any row may when the adapter takes
	 * drops.
	 */
	protected boolean canDrag(int position) {
		return mDropListener != null;
	}

	/**
	 * Whether a lifted row may be dropped on the row at the adapter position.
	 */
	protected boolean canDrop(int position) {
		return true;
	}

	/**
	 * Drops a pending long press, so the current touch no longer lifts a row.
	 */
	protected void cancelPendingDrag() {
		if (mLongPressPending) {
			mLongPressPending = false;
			removeCallbacks(mLongPress);
		}
	}

	protected boolean isDragging() {
		return mDragging;
	}

	private int adapterPositionAt(float x, float y) {
		int position = pointToPosition((int) x, (int) y);
		if (position == INVALID_POSITION) {
			return INVALID_POSITION;
		}
		position -= getHeaderViewsCount();
		ListAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount() - getHeaderViewsCount() - getFooterViewsCount();
		return position >= 0 && position < count ? position : INVALID_POSITION;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mDragging) {
			onDragTouchEvent(ev);
			return true;
		}

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			if (mDropListener != null) {
				mLongPressPending = true;
				postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				cancelPendingDrag();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_DOWN:
			cancelPendingDrag();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startDrag() {
		int position = adapterPositionAt(mDownX, mDownY);
		if (position == INVALID_POSITION || !canDrag(position)) {
			return;
		}
		View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
		if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
			return;
		}

		mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mFloatBitmap));
		mTouchOffsetY = mDownY - row.getTop();
		mFloatTop = row.getTop();
		mLastY = mDownY;
		mDragPosition = position;
		mDropPosition = position;
		mDragging = true;

		// The list and the views around it stop handling this touch: from now on it moves the
		// lifted row.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, mDownX, mDownY, 0);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();

		post(mAutoScroll);
		invalidate();
	}

	private void onDragTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			mLastY = ev.getY();
			mFloatTop = mLastY - mTouchOffsetY;
			updateDropPosition();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			mLastY = ev.getY();
			updateDropPosition();
			int from = mDragPosition;
			int to = mDropPosition;
			stopDrag();
			if (to != INVALID_POSITION && to != from) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
	}

	private void updateDropPosition() {
		int position = adapterPositionAt(getWidth() / 2, mLastY);
		if (position != INVALID_POSITION && canDrop(position)) {
			mDropPosition = position;
		}
	}

	/**
	 * Scrolls while the finger is in the top or bottom sixth of the list, faster near the edge.
	 */
	private int getAutoScrollStep() {
		int height = getHeight();
		float zone = height / 6f;
		if (zone <= 0) {
			return 0;
		}
		if (mLastY < zone) {
			return -(int) Math.ceil((zone - Math.max(mLastY, 0)) / zone * mTouchSlop * 2);
		}
		if (mLastY > height - zone) {
			return (int) Math.ceil((Math.min(mLastY, height) - (height - zone)) / zone * mTouchSlop * 2);
		}
		return 0;
	}

	private void stopDrag() {
		mDragging = false;
		removeCallbacks(mAutoScroll);
		if (mFloatBitmap != null) {
			mFloatBitmap.recycle();
			mFloatBitmap = null;
		}
		mDragPosition = INVALID_POSITION;
		mDropPosition = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragging && mFloatBitmap != null) {
			View target = getChildAt(mDropPosition + getHeaderViewsCount() - getFirstVisiblePosition());
			if (target != null) {
				canvas.drawRect(0, target.getTop(), getWidth(), target.getBottom(), mDropPaint);
			}
			canvas.drawBitmap(mFloatBitmap, 0, mFloatTop, mFloatPaint);
		}
	}
}
