package com.hp.eos.view.refreshable;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Header above the content of a pull-to-refresh view, shown while pulling and refreshing. It holds
 * the drag-down view that the widget puts into it.
 */
public class LoadingLayout extends FrameLayout {

	public LoadingLayout(Context context) {
		super(context);
	}
}
