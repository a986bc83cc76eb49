package com.hp.eos.android.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.hp.eos.view.draglist.DragSortListView;

/**
 * List of a SectionedBaseAdapter. The header of the section at the top stays pinned in the
 * header container laid over the list, pushed up by the next section's header as it arrives.
 * With options on, a row swiped to the left reveals its option view. Rows the adapter calls
 * movable can be dragged to another row.
 */
public class PinnedHeaderListView extends DragSortListView implements AbsListView.OnScrollListener {

	private static final int SWIPE_ANIMATION_MS = 200;

	private OnScrollListener mOnScrollListener;

	private SectionedBaseAdapter mAdapter;

	private FrameLayout mHeaderContainer;

	private View mCurrentHeader;

	private int mCurrentSection = -1;

	private boolean mOptionEnable;

	private int mTouchSlop;

	private float mDownX, mDownY;

	private SectionedBaseAdapter.OptionItemLayout mSwipeRow;

	private int mSwipePosition = INVALID_POSITION;

	private boolean mSwipeDecided;

	private boolean mSwiping;

	private float mSwipeStartOffset;

	/**
	 * The touch closed an open row; the rest of it is ignored.
	 */
	private boolean mIgnoreGesture;

	private SectionedBaseAdapter.OptionItemLayout mOpenRow;

	public PinnedHeaderListView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		super.setOnScrollListener(this);
	}

	/**
	 * The list keeps its own scroll listener for the pinned header and passes the events on.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
		if (mAdapter != null) {
			mAdapter.optionEnable = mOptionEnable;
			mAdapter.resetCounts();
		}
		mCurrentSection = -1;
		mOpenRow = null;
		super.setAdapter(adapter);
	}

	public void setPinnedHeaderContainer(FrameLayout container) {
		mHeaderContainer = container;
	}

	/**
	 * Turns the option views of the rows on or off; the rows are rebuilt on a change.
	 */
	public void setOptionEnable(boolean enabled) {
		if (mOptionEnable != enabled) {
			mOptionEnable = enabled;
			if (mAdapter != null) {
				mAdapter.optionEnable = enabled;
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Rebuilds the pinned header after the data changed, and closes an open row.
	 */
	public void restroeHeaderSection() {
		mCurrentSection = -1;
		closeOpenRow();
		updatePinnedHeader(getFirstVisiblePosition(), getChildCount());
	}

	private void updatePinnedHeader(int firstVisibleItem, int visibleItemCount) {
		// Before the list is laid out its width is 0, and a header built then would stay 0 wide.
		if (mHeaderContainer == null || getWidth() == 0) {
			return;
		}
		int headerViews = getHeaderViewsCount();
		int position = firstVisibleItem - headerViews;
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// Nothing is pinned while the list's own header views are at the top.
		if (count == 0 || position < 0) {
			mHeaderContainer.setVisibility(View.INVISIBLE);
			return;
		}
		if (position >= count) {
			position = count - 1;
		}

		int section = mAdapter.getSectionForPosition(position);
		if (section != mCurrentSection) {
			// The old header leaves the container first: the adapter gives it list layout params.
			mHeaderContainer.removeAllViews();
			View header = mAdapter.getSectionHeaderView(section, mCurrentHeader, this);
			ViewGroup.LayoutParams lp = header.getLayoutParams();
			if (header.getParent() != null) {
				((ViewGroup) header.getParent()).removeView(header);
			}
			mHeaderContainer.addView(header, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					lp == null ? FrameLayout.LayoutParams.WRAP_CONTENT : lp.height));
			mCurrentHeader = header;
			mCurrentSection = section;
			// Added while the list lays out its rows: the header is laid out in a pass after it.
			mHeaderContainer.post(new Runnable() {
				@Override
				public void run() {
					mHeaderContainer.requestLayout();
				}
			});
		}

		int pinnedHeight = mCurrentHeader.getLayoutParams().height;
		if (pinnedHeight < 0) {
			pinnedHeight = mCurrentHeader.getHeight();
		}
		// The next section's header row pushes the pinned header up as it reaches it.
		float offset = 0;
		for (int i = 0; i < visibleItemCount; i++) {
			int p = firstVisibleItem + i - headerViews;
			if (p > position && p < count && mAdapter.isSectionHeader(p)) {
				View child = getChildAt(i);
				if (child != null && child.getTop() < pinnedHeight) {
					offset = child.getTop() - pinnedHeight;
				}
				break;
			}
		}
		mHeaderContainer.setTranslationY(offset);
		mHeaderContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updatePinnedHeader(firstVisibleItem, visibleItemCount);
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState != SCROLL_STATE_IDLE) {
			closeOpenRow();
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	protected boolean canDrag(int position) {
		if (mAdapter == null || !super.canDrag(position) || mAdapter.isSectionHeader(position)) {
			return false;
		}
		return mAdapter.getMoveAble(mAdapter.getSectionForPosition(position),
				mAdapter.getPositionInSectionForPosition(position));
	}

	@Override
	protected boolean canDrop(int position) {
		return mAdapter != null && !mAdapter.isSectionHeader(position);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mOptionEnable || mAdapter == null || isDragging()) {
			return super.dispatchTouchEvent(ev);
		}

		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (mSwiping) {
			onSwipeTouchEvent(ev, action);
			return true;
		}
		if (mIgnoreGesture) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mIgnoreGesture = false;
			}
			return true;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwipeDecided = false;
			mSwipeRow = null;
			int listPosition = pointToPosition((int) mDownX, (int) mDownY);
			View child = listPosition == INVALID_POSITION ? null : getChildAt(listPosition - getFirstVisiblePosition());
			if (mOpenRow != null) {
				// A touch outside the open row's option view closes the row and does nothing
				// else.
				boolean onOption = child == mOpenRow && mDownX >= mOpenRow.getWidth() + mOpenRow.getSwipeOffset();
				if (!onOption) {
					closeOpenRow();
					mIgnoreGesture = true;
					return true;
				}
			}
			if (child instanceof SectionedBaseAdapter.OptionItemLayout) {
				mSwipeRow = (SectionedBaseAdapter.OptionItemLayout) child;
				mSwipePosition = listPosition - getHeaderViewsCount();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mSwipeDecided && mSwipeRow != null) {
				float dx = ev.getX() - mDownX;
				float dy = ev.getY() - mDownY;
				if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
					mSwipeDecided = true;
					mSwiping = true;
					mSwipeStartOffset = mSwipeRow.getSwipeOffset();
					mDownX = ev.getX();
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					// The list stops scrolling, pressing and waiting for a long press.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					return true;
				} else if (Math.abs(dy) > mTouchSlop) {
					mSwipeDecided = true;
				}
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private int getOptionWidth(int position) {
		return mAdapter.getOptionContentWidth(position, mAdapter.getSectionForPosition(position));
	}

	private void onSwipeTouchEvent(MotionEvent ev, int action) {
		int width = getOptionWidth(mSwipePosition);
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			float offset = mSwipeStartOffset + ev.getX() - mDownX;
			mSwipeRow.setSwipeOffset(Math.max(-width, Math.min(0, offset)));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mSwiping = false;
			// Released past half of the option view, the row opens; otherwise it closes.
			if (width > 0 && mSwipeRow.getSwipeOffset() < -width / 2f) {
				if (mOpenRow != null && mOpenRow != mSwipeRow) {
					closeOpenRow();
				}
				animateSwipe(mSwipeRow, -width);
				mOpenRow = mSwipeRow;
			} else {
				animateSwipe(mSwipeRow, 0);
				if (mOpenRow == mSwipeRow) {
					mOpenRow = null;
				}
			}
			mSwipeRow = null;
			break;
		}
	}

	private void closeOpenRow() {
		if (mOpenRow != null) {
			animateSwipe(mOpenRow, 0);
			mOpenRow = null;
		}
	}

	private void animateSwipe(final SectionedBaseAdapter.OptionItemLayout row, float target) {
		ValueAnimator animator = ValueAnimator.ofFloat(row.getSwipeOffset(), target);
		animator.setDuration(SWIPE_ANIMATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				row.setSwipeOffset((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}
}
