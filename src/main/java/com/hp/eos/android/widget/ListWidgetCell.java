package com.hp.eos.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.eos.android.view.EOSLayout;

/**
 * A reusable row of a list, pooled by its identifier. For a view template the cell is the
 * widget's own layout; for any other widget the cell hosts the widget's view.
 */
public class ListWidgetCell extends EOSLayout {

	/**
	 * Key of the pool the cell goes back to when its row is reused.
	 */
	public String identifier;

	private AbstractUIWidget<?> widget;

	public ListWidgetCell(Context context) {
		super(context);
	}

	public void setWidget(AbstractUIWidget<?> widget) {
		this.widget = widget;
		if (widget != null) {
			View inner = widget.innerView();
			if (inner != null && inner != this && inner.getParent() != this) {
				if (inner.getParent() != null) {
					((ViewGroup) inner.getParent()).removeView(inner);
				}
				addView(inner);
				// The cell wraps the hosted view, which places itself by its own frame.
				if (getLayoutParams() == null) {
					setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT));
				}
			}
		}
	}

	public AbstractUIWidget<?> getWidget() {
		return widget;
	}
}
