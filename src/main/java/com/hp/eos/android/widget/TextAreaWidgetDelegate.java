/*
 * Operations that scripts use on a text area: text and placeholder access, plus focus control
 * marked to run on the UI thread.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

public interface TextAreaWidgetDelegate extends Delegate {

	public void setText(Object txt);

	public Object getText();

	@UIThread
	public void setFocus();

	@UIThread
	public void clearFocus();

	public void setPlaceholder(String placeholder);

	public String getPlaceholder();
}
