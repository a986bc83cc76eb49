/*
 * Builds a single-line text input whose root is a RelativeLayout holding an EditText and, pinned
 * to its right, a clear button that empties the field. onCreateView must run first: it creates the
 * views that every other method touches and applies the model's initial values. Later, setters
 * write the model and call reload(), and onReload pushes to the view only the properties that
 * differ from stableModel, which records what was last applied. User edits flow the other way: a
 * TextWatcher copies the typed text into the model and runs the onchange script. The focus
 * listener shows or hides the clear button and runs the onfocus and onblur scripts.
 */
package com.hp.eos.android.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.hp.eos.android.R;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.TextFieldModel;
import com.hp.eos.android.model.TextFieldModel.KeyboardType;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.StateButton;

import org.apache.commons.lang.ObjectUtils;

/**
 * @brief EOS Textfield widget 实现
 * 
 */
@TargetApi(11)
public class TextFieldWidget extends AbstractUIWidget<TextFieldModel> implements
		TextFieldWidgetDelegate {

	/**
	 * Root view returned by innerView; it is null until onCreateView runs, which applyDoneClick
	 * relies on to skip wiring.
	 */
	private RelativeLayout container;
	private EditText editText;
	/**
	 * Clear icon; it sits inside del_button, whose horizontal padding widens the tap area.
	 */
	private StateButton del;

	public TextFieldWidget(TextFieldModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	public View innerView() {
		return this.container;
	}

	/**
	 * Only "search" changes the IME action; any other value is stored but leaves the current IME
	 * options as they were.
	 */
	@UIThread
	public void _LUA_setReturnType(String returnType) {
		this.model.setReturnType(returnType);
		if ("search".equals(returnType))
			this.editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	}

	@UIThread
	public void _LUA_setOnDoneClick(Object onDoneClick) {
		this.model.setOnDoneClick(onDoneClick);
		applyDoneClick(onDoneClick);
	}

	/**
	 * Only stored; the focus listener reads the model at event time, so no view update is needed
	 * here.
	 */
	public void _LUA_setOnblur(Object onBlour) {
		this.model.setOnblur(onBlour);
	}

	public void _LUA_setOnfocus(Object onfocus) {
		this.model.setOnfocus(onfocus);
	}

	/**
	 * Installs a key listener that replaces any earlier one and runs the script on ENTER key-up
	 * only, so one press runs it once. It returns false so the EditText still handles the key. A
	 * null callback returns early and leaves any earlier listener in place.
	 */
	public void applyDoneClick(final Object onDoneClick) {
		if ("search".equals(this.model.getReturnType()))
			this.editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		if (null == onDoneClick || null == innerView())
			return;

		editText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_UP)
					OSUtils.executeDirect(onDoneClick,
							TextFieldWidget.this.pageSandbox,
							TextFieldWidget.this);
				return false;
			}
		});
	}

	/**
	 * Each block compares a stableModel field with the model field using != and applies only what
	 * differs. For object fields this compares references, so a distinct but equal value still
	 * counts as a change. Most blocks then copy the value into stableModel so the next pass skips
	 * it.
	 */
	@Override
	protected void onReload() {

		if (!this.model.getEditable())
			editText.setKeyListener(null);
		else
			applyDoneClick(this.model.getOnDoneClick());
		// A change on any one side recomputes all four paddings together.
		boolean needReloadPadding = false;

		if (this.stableModel.paddingTop != this.model.paddingTop)
			needReloadPadding = true;
		if (this.stableModel.paddingBottom != this.model.paddingBottom)
			needReloadPadding = true;
		if (this.stableModel.paddingLeft != this.model.paddingLeft)
			needReloadPadding = true;
		if (this.stableModel.paddingRight != this.model.paddingRight)
			needReloadPadding = true;

		if (needReloadPadding)
			reloadPadding();

		if (this.stableModel.align != this.model.align
				|| this.stableModel.verticalAlign != this.model.verticalAlign) {
			this.stableModel.align = this.model.align;
			this.stableModel.verticalAlign = this.model.verticalAlign;
			this.editText.setGravity(calcGravity(this.model.getAlign(),
					this.model.getVerticalAlign()));
		}
		if (this.stableModel.color != this.model.color) {
			this.stableModel.color = this.model.color;
			if (this.model.getColor() != null) {
				this.editText.setTextColor(ColorUtils.getColorFromObject(
						this.model.getColor(), 1f, Color.BLACK));
			} else {
				this.editText.setTextColor(Color.BLACK);
			}
		}

		// A null model text clears the field. The next step runs after setText, when the
		// TextWatcher has already fired and may have called model.setText with the field's string.
		if (this.stableModel.text != this.model.text) {
			if (this.model.getText() != null) {
				this.editText.setText(String.valueOf(this.model.text));
			} else {
				this.editText.setText("");
			}
			this.stableModel.text = this.model.text;
			Editable ea = editText.getText();
			// The cursor is moved to the end whenever the new text is not empty.
			if (ea.length() > 0) {
				editText.setSelection(ea.length());
			}
		}

		// Both fields feed getInputType, where password takes precedence over the keyboard type.
		if (this.stableModel.password != this.model.password
				|| this.stableModel.keyboard != this.model.keyboard) {
			this.stableModel.password = this.model.password;
			this.stableModel.keyboard = this.model.keyboard;
			this.editText.setInputType(getInputType());
		}

		if (this.stableModel.placeholder != this.model.placeholder) {
			this.stableModel.placeholder = this.model.placeholder;
			this.editText.setHint(this.model.getPlaceholder());
		}

		if (this.stableModel.fontName != this.model.fontName) {
			this.stableModel.fontName = this.model.fontName;
			if (this.model.getFontName() != null) {
				Typeface typeface = Typeface.create(
						getFontNameType(this.model.getFontName()),
						Typeface.NORMAL);
				editText.setTypeface(typeface);
			} else {
				editText.setTypeface(null);
			}
		}

		// The pixel size from calcFontSize is scaled by 0.909090909; for example, 22 px becomes 20
		// px. onCreateView uses the same factor, so both paths agree.
		if (this.stableModel.fontSize != this.model.fontSize) {
			this.stableModel.fontSize = this.model.fontSize;
			this.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					calcFontSize(this.model.getFontSize()) * 0.909090909f);
		}

	}

	/**
	 * "1" to "5" select the built-in faces. Any other name is looked up in
	 * LUA_DeviceInfoService.TYPE_FACES and falls back to Typeface.DEFAULT when it is absent, so
	 * the result is never null.
	 */
	private static Typeface getFontNameType(String fontName) {
		Typeface typefont;
		if ("1".equals(fontName)) {
			typefont = Typeface.DEFAULT;
		} else if ("2".equals(fontName)) {
			typefont = Typeface.DEFAULT_BOLD;
		} else if ("3".equals(fontName)) {
			typefont = Typeface.MONOSPACE;
		} else if ("4".equals(fontName)) {
			typefont = Typeface.SANS_SERIF;
		} else if ("5".equals(fontName)) {
			typefont = Typeface.SERIF;
		} else {
			typefont = LUA_DeviceInfoService.TYPE_FACES.get(fontName);
			if (typefont == null) {
				typefont = Typeface.DEFAULT;
			}
		}
		return typefont;
	};

	@Override
	public void setAlign(String align) {
		this.model.setAlign(align);
		reload();
	}

	/**
	 * @brief 根据给定的align参数,计算出系统使用的gravity值.
	 * @param align
	 * @return 系统常量gravity值
	 */
	protected int calcGravity(String align, String verticalAlign) {
		// Combines the two axes with a bitwise OR. For example, align "center" with a null
		// vertical align gives CENTER_HORIZONTAL | CENTER_VERTICAL.
		int g = calcHorzentalGravity(align);
		g |= calcVerticalGravity(verticalAlign);
		return g;
	}

	/**
	 * @param align
	 * @return 水平gravity值
	 */
	protected int calcHorzentalGravity(String align) {
		// A null or unrecognised value keeps LEFT. Matching is case-sensitive.
		int g = Gravity.LEFT;
		if (align != null) {
			if (align.equals("left"))
				g = Gravity.LEFT;
			else if (align.equals("center"))
				g = Gravity.CENTER_HORIZONTAL;
			else if (align.equals("right"))
				g = Gravity.RIGHT;
		}
		return g;
	}

	/**
	 * @param align
	 * @return 垂直gravity值
	 */
	protected int calcVerticalGravity(String align) {
		// A null or unrecognised value keeps CENTER_VERTICAL.
		int g = Gravity.CENTER_VERTICAL;
		if (align != null) {
			if (align.equals("top"))
				g = Gravity.TOP;
			else if (align.equals("middle"))
				g = Gravity.CENTER_VERTICAL;
			else if (align.equals("bottom"))
				g = Gravity.BOTTOM;
		}
		return g;
	}

	@Override
	public void setVerticalAlign(String verticalAlign) {
		this.model.setVerticalAlign(verticalAlign);
		reload();
	}

	@Override
	public String getAlign() {
		return this.model.getAlign();
	}

	private int getInputType() {
		// Password is checked first, so a password field with a number keyboard still gets a text
		// password type. A null or unmatched keyboard gives plain text.
		return model.isPassword() ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
				: model.getKeyboard() == KeyboardType.KeyboardTypeNumber ? InputType.TYPE_CLASS_NUMBER
						: model.getKeyboard() == KeyboardType.KeyboardTypeDecimal ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
								: model.getKeyboard() == KeyboardType.KeyboardTypeEmailAddress ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
										: model.getKeyboard() == KeyboardType.KeyboardTypePhone ? InputType.TYPE_CLASS_PHONE
												: model.getKeyboard() == KeyboardType.KeyboardTypeUrl ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
														: InputType.TYPE_CLASS_TEXT;
	}

	/**
	 * Wrapper around del that is laid out in the container and toggled visible or gone.
	 */
	LinearLayout del_button;

	@Override
	protected void onCreateView(Context context) {

		container = new RelativeLayout(context);
		del_button = new LinearLayout(context);
		del_button.setGravity(Gravity.CENTER);
		del = new StateButton(context);
		int padding = OSUtils.dip2pix(10);
		del_button.setPadding(padding, 0, padding, 0);
		del_button.addView(del);

		// This id lets the EditText's layout rule LEFT_OF refer to the wrapper when both are added
		// to the container below.
		del_button.setId(80080);
		Drawable bgDrawable = context.getResources().getDrawable(
				R.drawable.button_del);

		// The third drawable layers a dark ColorDrawable with alpha 100 of 255 over the same icon.
		del.setBackgroundDrawable(bgDrawable, bgDrawable,
				new LayerDrawable(new Drawable[] {
						bgDrawable, new ColorDrawable(Color.argb(100, 5, 5, 5)) }));

		// Starts hidden; it appears only once the field has focus and holds text.
		del_button.setVisibility(View.GONE);
		// The same listener sits on both the wrapper and the icon, so a tap on either the padding
		// or the icon clears the text. Clearing then goes through the TextWatcher, which updates
		// the model and hides the button.
		OnClickListener dellistener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		};
		del_button.setOnClickListener(dellistener);
		del.setOnClickListener(dellistener);

		editText = new EditText(context);
		editText.setFocusable(true);

		editText.setIncludeFontPadding(false);
		// Removing the background drops the EditText's default decoration, so only the container's
		// appearance shows.
		editText.setBackgroundDrawable(null);

		// This does nothing while currentRect is null; onReload applies padding later when it
		// changes.
		reloadPadding();
		editText.setSingleLine();
		editText.setHint(this.model.getPlaceholder());
		if (!this.model.getEditable())
			editText.setKeyListener(null);
		else
			applyDoneClick(this.model.getOnDoneClick());
		editText.setInputType(getInputType());

		if (model.getText() != null)
			editText.setText(String.valueOf(model.getText()));

		/* 设置字体类型 */
		if (model.getFontName() != null) {
			// Here the typeface is set on the paint directly, while onReload uses setTypeface.
			TextPaint tp = editText.getPaint();
			Typeface typeface = Typeface.create(
					getFontNameType(model.getFontName()), Typeface.NORMAL);
			tp.setTypeface(typeface);
		}

		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				calcFontSize(this.model.getFontSize()) * 0.909090909f);

		// Keeps the model in step with the field and fires the script hooks. The TextWatcher also
		// drives the maxLength trim.
		editText.addTextChangedListener(new TextWatcher() {

			private int selectionStart;

			private int selectionEnd;

			private CharSequence temp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The old value is read before model.setText runs; reading it afterwards would
				// always equal the new text, and onchange would never fire.
				String change = TextFieldWidget.this.editText.getText()
						.toString();
				String old = String.valueOf(TextFieldWidget.this.model
						.getText());
				// An Editable that is a SpannableStringBuilder is stored as a plain String; any
				// other Editable is stored as the CharSequence itself.
				if (TextFieldWidget.this.editText.getText() instanceof SpannableStringBuilder)
					TextFieldWidget.this.model
							.setText(TextFieldWidget.this.editText.getText()
									.toString());
				else
					TextFieldWidget.this.model
							.setText(TextFieldWidget.this.editText.getText());

				// The clear button shows only while the field is focused and holds text; an empty
				// field always hides it.
				if (TextFieldWidget.this.editText.getText().toString().length() > 0) {
					if (TextFieldWidget.this.editText.hasFocus())
						TextFieldWidget.this.del_button
								.setVisibility(View.VISIBLE);
				} else {
					TextFieldWidget.this.del_button.setVisibility(View.GONE);
				}
				if (TextFieldWidget.this.model.onchange != null
						&& !change.equals(old)) {
					OSUtils.executeDirect(
							TextFieldWidget.this.model.onchange,
							pageSandbox, TextFieldWidget.this);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Keeps the CharSequence passed before the change; afterTextChanged compares its
				// length with maxLength.
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {

				// A maxLength of 0 or less means no limit. When over the limit, the character just
				// before the cursor is removed. For example, with maxLength 5 and the cursor at 6,
				// delete(5, 6) drops the sixth character. A cursor at 0 skips trimming.
				if (model.getMaxLength() > 0) {
					/** 得到光标开始和结束位置 */
					selectionStart = TextFieldWidget.this.editText
							.getSelectionStart();
					selectionEnd = TextFieldWidget.this.editText
							.getSelectionEnd();
					if (temp.length() > model.getMaxLength()) {
						// 获取出错位置
						if (selectionStart - 1 < 0)
							return;
						// 删除多余输入的字
						s.delete(selectionStart - 1, selectionEnd);
						int tempSelection = selectionEnd;
						TextFieldWidget.this.editText.setText(s);
						// 设置光标
						TextFieldWidget.this.editText
								.setSelection(tempSelection);
					}
				}
			}
		});

		// Gaining focus shows the cursor, shows the clear button only when there is text, and runs
		// onfocus. Losing focus hides both and runs onblur.
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (TextFieldWidget.this.editText.getText().toString()
							.length() > 0)
						TextFieldWidget.this.del_button
								.setVisibility(View.VISIBLE);
					else
						TextFieldWidget.this.del_button.setVisibility(View.GONE);
					TextFieldWidget.this.editText.setCursorVisible(true);
					Object onfocus = TextFieldWidget.this.model.getOnfocus();
					if (onfocus != null) {
						OSUtils.executeDirect(onfocus, pageSandbox, TextFieldWidget.this);
					}
				} else {
					TextFieldWidget.this.del_button.setVisibility(View.GONE);
					TextFieldWidget.this.editText.setCursorVisible(false);
					Object onblur = TextFieldWidget.this.model.getOnblur();
					if (onblur != null) {
						OSUtils.executeDirect(onblur, pageSandbox, TextFieldWidget.this);
					}
				}
			}
		});

		// The EditText fills the height and the space left of the clear button.
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.LEFT_OF, 80080);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		container.addView(editText, lp);

		// The clear button is pinned to the right edge at full height, sized to its content in
		// width.
		LayoutParams lp1 = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		container.addView(del_button, lp1);

		// Gravity is applied only when align is non-null; otherwise the EditText keeps its default
		// gravity, even if verticalAlign is set.
		if (this.model.getAlign() != null) {
			editText.setGravity(calcGravity(this.model.getAlign(),
					this.model.getVerticalAlign()));
		}
		if (this.model.getColor() != null) {
			editText.setTextColor(ColorUtils.getColorFromObject(
					this.model.getColor(), 1f, Color.BLACK));
		} else {
			editText.setTextColor(Color.BLACK);
		}

	}

	@Override
	public void setColor(Object color) {
		// ObjectUtils.equals treats two nulls as equal, so setting null twice does not reload.
		if (!ObjectUtils.equals(this.model.getColor(), color)) {
			this.model.setColor(color);
			reload();
		}
	}

	@Override
	public Object getColor() {
		return this.model.getColor();
	}

	@SuppressLint("NewApi")
	@Override
	protected void applyViewFrame(View view, ERect rect) {
		super.applyViewFrame(view, rect);
	}

	/**
	 * Builds EOSLayout parameters from rect and sizes the clear icon as a square equal to the
	 * current text size. For example, 20 px text gives a 20×20 icon. Translation properties exist
	 * only above Honeycomb, so they are reset to 0 only there. del already has layout parameters
	 * because onCreateView added it to its wrapper.
	 */
	@Override
	public void applyFrame(View view, ERect rect) {
		ViewGroup.LayoutParams layoutParams;
		ViewGroup.LayoutParams del_params;
		layoutParams = new EOSLayout.LayoutParams(rect.width, rect.height,
				rect.x, rect.y);
		int fontsize = (int) editText.getTextSize();
		del_params = del.getLayoutParams();
		del.getLayoutParams().width = fontsize;
		del_params.height = fontsize;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			if ((view.getTranslationY() != 0))
				view.setTranslationY(0);
			if ((view.getTranslationX() != 0))
				view.setTranslationX(0);
		}
		view.setLayoutParams(layoutParams);
		this.rect = rect;
	}

	/**
	 * Resolves each side against the reference size of the current rect, vertical sides against
	 * height and horizontal sides against width with a default of 0. scale.getActualLength then
	 * converts each value to pixels.
	 */
	private void reloadPadding() {
		ScreenScale scale = pageSandbox.getAppSandbox().scale;
		if (this.currentRect != null) {
			ESize refSize = scale.getRefSize(this.currentRect.getSize());
			int paddingTop = scale.getActualLength(this.model.paddingTop
					.getValue(refSize.height, 0f));
			int paddingRight = scale.getActualLength(this.model.paddingRight
					.getValue(refSize.width, 0f));
			int paddingBottom = scale.getActualLength(this.model.paddingBottom
					.getValue(refSize.height, 0f));
			int paddingLeft = scale.getActualLength(this.model.paddingLeft
					.getValue(refSize.width, 0f));
			this.editText.setPadding(paddingLeft, paddingTop, paddingRight,
					paddingBottom);
		}
	}

	@Override
	public Object getText() {
		return this.model.getText();
	}

	@Override
	public void setText(Object text) {
		this.model.setText(text);
		reload();
	}

	@Override
	public void setFocus() {
		// The soft keyboard is shown only when the EditText actually took focus.
		if (editText.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) editText.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, 0);
		}
	}

	@Override
	public void clearFocus() {
		editText.clearFocus();
		InputMethodManager imm_hide = (InputMethodManager) editText
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm_hide.hideSoftInputFromWindow(RuntimeContext.getRootActivity()
				.getWindow().getDecorView().getWindowToken(), 0);
		RuntimeContext.getRootActivity().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void release() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the clear icon's background when the widget is destroyed.
		del.setBackgroundDrawable(null);
	}

	@Override
	public void setPassword(boolean password) {
		this.model.setPassword(password);
		reload();
	}

	@Override
	public boolean getPassword() {
		return this.model.isPassword();
	}

	@Override
	public void setKeyboard(Object keyboard) {
		// keyboard must be non-null because toString is called on it.
		KeyboardType k = parseKeyboard(keyboard.toString());
		this.model.setKeyboard(k);
		reload();
	}

	@Override
	public KeyboardType getKeyboard() {
		return this.model.getKeyboard();
	}

	@Override
	public void setMaxLength(Object maxLength) {
		if (maxLength != null) {
			int h;
			if (maxLength instanceof Integer) {
				h = ((Integer) maxLength).intValue();
			} else {
				h = Integer.parseInt(maxLength.toString());
			}
			this.model.setMaxLength(h);
		}
	}

	@Override
	public int getMaxLength() {
		return this.model.getMaxLength();
	}

	@Override
	public String getPlaceholder() {
		return this.model.getPlaceholder();
	}

	@Override
	public void setPlaceholder(String placeholder) {
		// A null placeholder is stored as an empty string.
		if (placeholder == null)
			placeholder = "";
		this.model.setPlaceholder(placeholder);
		reload();
	}

	@Override
	public float getFontSize() {
		return this.model.getFontSize();
	}

	@Override
	public void setFontSize(float fontSize) {
		this.model.setFontSize(fontSize);
		reload();
	}

	/**
	 * Matching is exact and case-sensitive. Null and any unlisted string map to the phone
	 * keyboard.
	 */
	private KeyboardType parseKeyboard(String keyboardType) {
		if (keyboardType != null) {
			if (keyboardType.equals("number"))
				return KeyboardType.KeyboardTypeNumber;
			else if (keyboardType.equals("emailaddress"))
				return KeyboardType.KeyboardTypeEmailAddress;
			else if (keyboardType.equals("phone"))
				return KeyboardType.KeyboardTypePhone;
			else if (keyboardType.equals("url"))
				return KeyboardType.KeyboardTypeUrl;
			else if (keyboardType.equals("decimal"))
				return KeyboardType.KeyboardTypeDecimal;
		}
		return KeyboardType.KeyboardTypePhone;
	}

	@Override
	public String getVerticalAlign() {
		return this.model.getVerticalAlign();
	}

	@Override
	public void onRemove() {
		// Clearing focus here hides the soft keyboard when the view leaves the page.
		super.onRemove();
		// 移除渲染view时，清除焦点
		clearFocus();
	}
}
