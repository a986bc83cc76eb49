package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.TextFieldModel.KeyboardType;

/**
 * Text field operations exposed to the page scripts. Each setter stores the value and, where the
 * implementation reloads, updates the view.
 */
public interface TextFieldWidgetDelegate extends Delegate {

	@UIThread
	public void setFocus();

	/**
	 * This removes focus and hides the soft keyboard. It runs on the UI thread and is also used
	 * when the view is removed.
	 */
	@UIThread
	public void clearFocus();

	/**
	 * 设置文本对齐方式
	 * 
	 * @param align
	 *            可能的值为center, right, left
	 */
	public void setAlign(String align);

	/**
	 * 得到文本的对齐
	 * 
	 * @return 文本对齐,可能的值为center, right, left
	 */
	public String getAlign();

	/**
	 * 设置文本的垂直对齐
	 * 
	 * @param align
	 *            可能的值为middle, top, bottom
	 */
	public void setVerticalAlign(String align);

	/**
	 * 得到文本垂直的对齐方式
	 * 
	 * @return 对齐,可能的值为middle, top, bottom
	 */
	public String getVerticalAlign();

	/**
	 * 设置文本颜色
	 * 
	 * @param color
	 *            颜色值
	 */
	public void setColor(Object color);

	/**
	 * 得到文本颜色
	 * 
	 * @return 颜色值
	 */
	public Object getColor();

	/**
	 * 设置文本框里面的文字
	 * 
	 * @param text
	 *            设置的文本
	 */
	public void setText(Object text);

	/**
	 * 得到文本框里面的文字
	 * 
	 * @return 得到的文本
	 */
	public Object getText();

	/**
	 * 设置文本框文字是否加密
	 * 
	 * @param password
	 *            true,文字加密
	 */
	public void setPassword(boolean password);

	/**
	 * 得到文本框文字是否加密
	 * 
	 * @return true,文字加密状态
	 */
	public boolean getPassword();

	/**
	 * * 设置文本框软键盘类型
	 * 
	 * @param keyboard
	 *            可能的值 ‘number’, ‘emailaddress’, ‘phone’, ‘url’,
	 *            'decimal'
	 */
	public void setKeyboard(Object keyboard);

	/**
	 * 得到文本框软键盘类型
	 * 
	 * @return 软键盘的类型
	 */
	public KeyboardType getKeyboard();

	/**
	 * 设置文本框最大长度
	 * 
	 * @param maxLength
	 *            最大文本个数
	 */
	public void setMaxLength(Object maxLength);

	/**
	 * 得到文本框最大长度
	 * 
	 * @return 最大文本个数
	 */
	public int getMaxLength();

	/**
	 * 设置提示的文字
	 * 
	 * @param placeholder
	 *            提示的文字
	 */
	public void setPlaceholder(String placeholder);

	/**
	 * 得到提示的文本
	 * 
	 * @return 得到的文本
	 */
	public String getPlaceholder();

	/**
	 * 得到字体大小
	 */
	public float getFontSize();

	/**
	 * 设置字体大小
	 * 
	 * @param fontSize
	 *            字体大小
	 */
	public void setFontSize(float fontSize);

}
