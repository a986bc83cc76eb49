/*
 * Declares the label properties a script reaches through Delegate; each one is a get and set pair
 * except html, which can only be set.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;

/**
 * Label properties scripts can read and write: text, font, colour, alignment and wrapping.
 */
public interface LabelWidgetDelegate extends Delegate {

	/**
	 * Text and colour are typed Object, so an implementation has to accept whatever form the
	 * script passes.
	 */
	public Object getText();

	public void setText(Object text);

	public void setColor(Object color);

	public Object getColor();

	public float getFontSize();

	public void setFontSize(float fontSize);

	public void setBold(boolean bold);

	public boolean getBold();

	public void setAlign(String align);

	public String getAlign();

	public String getVerticalAlign();

	public void setVerticalAlign(String align);

	public int getMaxLines();

	public void setMaxLines(int lines);

	public void setWrap(boolean wrap);

	public boolean getWrap();

	public void setHtml(boolean html);
}
