package com.hp.eos.view.refreshable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.hp.eos.android.view.PinnedHeaderListView;

/**
 * Pull-to-refresh around a sectioned list whose current section header stays pinned at the top.
 */
public class PullToRefreshPinnedSectionListView extends PullToRefreshBase<ListView> {

	public PullToRefreshPinnedSectionListView(Context context, PullInfoBase widget) {
		super(context, widget);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new PinnedHeaderListView(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		// An empty list can always be pulled; otherwise the first row must be fully shown.
		final Adapter adapter = mRefreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (mRefreshableView.getFirstVisiblePosition() <= 0) {
			final View firstVisibleChild = mRefreshableView.getChildAt(0);
			if (firstVisibleChild != null) {
				return firstVisibleChild.getTop() >= mRefreshableView.getPaddingTop();
			}
		}
		return false;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		final Adapter adapter = mRefreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		final int lastItemPosition = mRefreshableView.getCount() - 1;
		final int lastVisiblePosition = mRefreshableView.getLastVisiblePosition();
		if (lastVisiblePosition >= lastItemPosition) {
			final View lastVisibleChild = mRefreshableView.getChildAt(lastVisiblePosition - mRefreshableView.getFirstVisiblePosition());
			if (lastVisibleChild != null) {
				return lastVisibleChild.getBottom() <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom();
			}
		}
		return false;
	}

	/**
	 * The container of the pinned section header, laid over the top of the list. It only shows
	 * the header: touches pass through it to the list below.
	 */
	@Override
	public FrameLayout createSectionHeader() {
		FrameLayout container = new FrameLayout(getContext()) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				return false;
			}
		};
		((PinnedHeaderListView) mRefreshableView).setPinnedHeaderContainer(container);
		return container;
	}
}
