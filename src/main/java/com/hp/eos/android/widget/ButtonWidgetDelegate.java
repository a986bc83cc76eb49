package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;

/**
 * Button properties scripts can read and write: click handler, label and its font, colour and
 * alignment.
 */
public interface ButtonWidgetDelegate extends Delegate {

	public void setOnclick(Object onclick);

	public Object getOnclick();

	public void setFontSize(float fontSize);

	public float getFontSize();

	public Object getLabel();

	public void setLabel(Object label);

	public void setColor(Object color);

	public Object getColor();

	public boolean getBold();

	public void setBold(boolean bold);

	public boolean getUnderline();

	public void setUnderline(boolean underline);

	public String getAlign();

	public void setAlign(String align);
}
