/*
 * Shows a multi-line text input backed by an EditText and keeps it in step with a TextAreaModel.
 * onCreateView configures the field from the model and installs listeners that copy typed text
 * into the model and run the model's onchange, onfocus, onblur and done-click scripts through
 * OSUtils.executeDirect. Later model changes are applied in onReload, which compares each field
 * with stableModel by reference and touches the view only for the changed ones. The delegate
 * methods let scripts read and set text and placeholder, which update the model and then reload,
 * and move keyboard focus.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.TextAreaModel;
import com.hp.eos.android.model.TextFieldModel.KeyboardType;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;

public class TextAreaWidget extends AbstractUIWidget<TextAreaModel> implements TextAreaWidgetDelegate {

	private EditText editText;

	public TextAreaWidget(TextAreaModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	protected void onCreateView(Context context) {
		editText = new EditText(context);

		// Model alpha in the 0–1 range is scaled to the paint's 0–255 range, so 0.5 gives 127.
		editText.getPaint().setAlpha((int) (model.getAlpha() * 255));

		if (model.getText() != null) {
			editText.setText(String.valueOf(model.getText()));
		}
		editText.setBackgroundDrawable(null);
		reloadPadding();
		editText.setHint(model.getPlaceholder());
		editText.setIncludeFontPadding(false);
		// Pixel units are used so the size from calcFontSize is applied without further scaling by
		// Android.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, calcFontSize(model.getFontSize()) * 10f / 11f);
		editText.setGravity(Gravity.LEFT);
		// A null key listener blocks typing while the text stays shown; an editable field gets the
		// enter-key handler instead.
		if (!model.getEditable()) {
			editText.setKeyListener(null);
		} else {
			applyDoneClick(model.getOnDoneClick());
		}
		if (model.getFontName() != null) {
			TextPaint tp = editText.getPaint();
			Typeface typeface = Typeface.create(getFontNameType(model.getFontName()), Typeface.NORMAL);
			tp.setTypeface(typeface);
		}

		// 根据输入的类型决定输入内容的形式
		if (model.getKeyboard() == KeyboardType.KeyboardTypeNumber) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (model.getKeyboard() == KeyboardType.KeyboardTypeDecimal) {
			editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
		} else if (model.getKeyboard() == KeyboardType.KeyboardTypeEmailAddress) {
			editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		} else if (model.getKeyboard() == KeyboardType.KeyboardTypePhone) {
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (model.getKeyboard() == KeyboardType.KeyboardTypeUrl) {
			editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI
					| InputType.TYPE_CLASS_TEXT);
		}

		// Keyboard types not matched above keep the EditText default input type. The color is
		// resolved with black passed in as the fallback.
		editText.setTextColor(ColorUtils.getColorFromObject(model.getColor(), Color.BLACK));
		editText.setVerticalScrollBarEnabled(false);

		editText.addTextChangedListener(new TextWatcher() {

			private CharSequence temp;// 监听前的文本
			private int selectionStart;// 光标开始位置
			private int selectionEnd;// 光标结束位置

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// The old value is read before model.text is overwritten, so the comparison is
				// between the previous model text and the new field text.
				String change = editText.getText().toString();
				String old = String.valueOf(model.getText());
				// A SpannableStringBuilder is stored as a String copy; any other Editable is
				// stored as it is.
				if (editText.getText() instanceof SpannableStringBuilder) {
					model.text = editText.getText().toString();
				} else {
					model.text = editText.getText();
				}
				if (model.onchange != null) {
					// onchange fires only on a real difference, so setting the same text again
					// runs no script. The model already holds the new text when the script runs.
					if (!change.equals(old)) {
						OSUtils.executeDirect(model.onchange, pageSandbox, TextAreaWidget.this);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Truncation applies only when maxLength is positive and the text recorded in
				// beforeTextChanged is longer than it; with maxLength 5 and 7 characters, the
				// first 5 are kept. setText re-enters this watcher, and the saved selection is
				// clamped to the new length so setSelection stays in range.
				if (model.getMaxLength() > 0) {
					selectionStart = editText.getSelectionStart();
					selectionEnd = editText.getSelectionEnd();
					if (temp.length() > model.getMaxLength()) {
						s.delete(model.getMaxLength(), s.length());
						editText.setText(s);
						editText.setSelection(Math.min(selectionStart, editText.length()),
								Math.min(selectionEnd, editText.length()));
					}
				}
			}
		});
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The cursor is shown only while the field has focus. The callbacks are read from
				// the model on each change, so _LUA_setOnfocus and _LUA_setOnblur take effect on
				// the next focus change.
				if (hasFocus) {
					editText.setCursorVisible(true);
					Object onfocus = model.getOnfocus();
					if (onfocus != null) {
						OSUtils.executeDirect(onfocus, pageSandbox, TextAreaWidget.this);
					}
				} else {
					editText.setCursorVisible(false);
					Object onblur = model.getOnblur();
					if (onblur != null) {
						OSUtils.executeDirect(onblur, pageSandbox, TextAreaWidget.this);
					}
				}

			}
		});
	}

	@UIThread
	public void _LUA_setOnDoneClick(final Object onDoneClick) {
		model.setOnDoneClick(onDoneClick);
		applyDoneClick(onDoneClick);
	}

	public void applyDoneClick(final Object onDoneClick) {
		// Does nothing before the view is created or for a null callback; setOnKeyListener
		// replaces any handler installed earlier.
		if ((onDoneClick != null) && (innerView() != null)) {
			editText.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (KeyEvent.KEYCODE_ENTER == keyCode) {
						// Fires once per press, on key-up. Returning false leaves the enter key to
						// the field's default handling.
						if (event.getAction() == KeyEvent.ACTION_UP) {
							OSUtils.executeDirect(onDoneClick, pageSandbox, TextAreaWidget.this);
						}
					}
					return false;
				}
			});
		}
	}

	public void _LUA_setOnblur(final Object onblur) {
		model.setOnblur(onblur);
	}

	public void _LUA_setOnfocus(final Object onfocus) {
		model.setOnfocus(onfocus);
	}

	@Override
	public View innerView() {
		return editText;
	}

	private void reloadPadding() {
		// Paddings are resolved in reference units against the current size and converted back to
		// pixels: top and bottom against height, left and right against width. Without a
		// currentRect nothing is applied.
		ScreenScale scale = pageSandbox.getAppSandbox().scale;
		if (currentRect != null) {
			ESize refSize = scale.getRefSize(currentRect.getSize());
			int paddingTop = scale.getActualLength(model.paddingTop.getValue(refSize.height, 0));
			int paddingRight = scale.getActualLength(model.paddingRight.getValue(refSize.width, 0));
			int paddingBottom = scale.getActualLength(model.paddingBottom.getValue(refSize.height, 0));
			int paddingLeft = scale.getActualLength(model.paddingLeft.getValue(refSize.width, 0));
			editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}

	@Override
	public void setData(Object data) {
		// Only strings are accepted. setText goes through the text watcher, so the model and
		// onchange follow.
		if (data instanceof String) {
			editText.setText(data.toString());
		}
	}

	@Override
	public Object getText() {
		// May return a String or the field's Editable, depending on what the watcher stored.
		return model.getText();
	}

	@Override
	protected void onReload() {
		if (!model.getEditable()) {
			editText.setKeyListener(null);
		} else {
			applyDoneClick(model.getOnDoneClick());
		}

		// Comparisons with stableModel are by reference, so only a replaced value counts as a
		// change. The field is rewritten only when its text differs, which avoids resetting the
		// cursor and running the watcher again; a null model text clears the field.
		if (stableModel.text != model.text) {
			if (model.text != null) {
				if (!model.text.toString().equals(editText.getText().toString())) {
					editText.setText(model.text.toString());
				}
			} else {
				editText.setText("");
			}
			stableModel.text = model.text;
		}
		if (stableModel.placeholder != model.placeholder) {
			stableModel.placeholder = model.placeholder;
			editText.setHint(model.getPlaceholder());
		}

		// Padding changes are collected and applied in one reloadPadding call at the end.
		boolean needReloadPadding = false;
		if (stableModel.paddingTop != model.paddingTop) {
			needReloadPadding = true;
		}
		if (stableModel.paddingBottom != model.paddingBottom) {
			needReloadPadding = true;
		}
		if (stableModel.paddingLeft != model.paddingLeft) {
			needReloadPadding = true;
		}
		if (stableModel.paddingRight != model.paddingRight) {
			needReloadPadding = true;
		}

		// A null font name sets a null typeface on the field, replacing the one applied earlier.
		if (stableModel.fontName != model.fontName) {
			stableModel.fontName = model.fontName;
			if (model.getFontName() != null) {
				Typeface typeface = Typeface.create(getFontNameType(model.getFontName()), Typeface.NORMAL);
				editText.setTypeface(typeface);
			} else {
				editText.setTypeface(null);
			}
		}

		if (needReloadPadding) {
			reloadPadding();
		}
	}

	/**
	 * Codes "1" to "5" select built-in typefaces. Any other name is looked up in the device info
	 * service's table and falls back to the default typeface when absent.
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
	}

	@Override
	public void setText(Object txt) {
		// The model is updated first so onReload sees the new text reference and writes it into
		// the field.
		model.setText(txt);
		reload();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The field reference is dropped only after the base teardown has run.
		editText = null;
	}

	public void setFocus() {
		// The soft keyboard is requested only when the field actually takes focus.
		if (editText.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public void clearFocus() {
		editText.clearFocus();
		editText.clearFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden using the root activity's window token. The soft-input mode set
		// on that window stays in effect after this call.
		imm.hideSoftInputFromWindow(RuntimeContext.getRootActivity().getWindow().getDecorView().getWindowToken(), 0);
		RuntimeContext.getRootActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void release() {
	}

	@Override
	public void setPlaceholder(String placeholder) {
		// Like setText, this goes through the model and reload so that onReload updates the hint.
		model.setPlaceholder(placeholder);
		reload();
	}

	@Override
	public String getPlaceholder() {
		return model.getPlaceholder();
	}

	@Override
	public void onRemove() {
		// Clearing focus on removal hides the soft keyboard and runs any onblur script if the
		// field had focus.
		super.onRemove();
		clearFocus();
	}
}
