package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

/**
 * List operations scripts can call: data, reload, scrolling to a section or row, and closing the
 * pull-to-refresh header.
 */
public interface ListWidgetDelegate extends Delegate {

	public void reload(Integer section, Integer row);

	public void scrollTo(int section, int row, boolean animated);

	public void scrollTo(int section, int row);

	public void scrollTo(int section);

	public void setDataProvider(Object data);

	public void scrollToPosition(int position);

	public void scrollToIndexByTitle(String title, boolean animated);

	@UIThread
	public void closeDragDown();
}
