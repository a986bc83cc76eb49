/*
 * Shows a text label on the page, driven by a LabelModel, and keeps an EOSTextView in step with
 * that model. onCreateView builds the view from the model once. onReload then compares the model
 * with stableModel and applies only the properties that changed, copying each new value into
 * stableModel. applyFrame and reloadPadding place the view and resolve padding against the current
 * frame. measureRect lays out wrapped plain text to grow the frame to fit it. The public setters
 * write the model and call reload, so every change goes through onReload.
 */
package com.hp.eos.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.LabelModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.EOSTextView;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class LabelWidget extends AbstractUIWidget<LabelModel> implements LabelWidgetDelegate {
	
	/**
	 * 由于IOS与android的字体特性不一致，使得Android中的显示字体比IPhone中的显示字体大一些，
	 * 这里我们将字体调整为略小于IOS的字体大小，使界面的效果更一致
	 */
	public static final float ANDROID_IPHONE_TEXT_SIZE_SCALE = 0.909090909f;
	
	/**
	 * Created in onCreateView and cleared in onDestroy, so it is null before creation and after
	 * destruction.
	 */
	private EOSTextView textView;
	
	@Override
	public View innerView() {
		return textView;
	}
	
	public LabelWidget(LabelModel model, PageSandbox pageSandbox){
		super(model, pageSandbox);
	}

	@Override
	protected void onCreateView(Context context) {
		textView = new EOSTextView(context);
		
		textView.setSingleLine(true);
		// The model size is shrunk by the iOS ratio before calcFontSize, e.g. 22 becomes about 20.
		float fontSize = calcFontSize(model.getFontSize() * ANDROID_IPHONE_TEXT_SIZE_SCALE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

		
		// 去除Text与上下边界的距离
		textView.setIncludeFontPadding(false);

		// 由于目前使用JSON化的模型来驱动控件，所以model中的text属性是动态类型
		// 但是在Android的控件中，text属性必须是字符串类型，因此需要强制转换
		// 同时，注意空判断，避免引起崩溃
		String text = null;
		if (model.getText() != null) {
			// 整数值的double格式化为不带小数的字符串
			if (model.getText() instanceof Double){
				// Whole numbers drop the decimal part, e.g. 3.0 shows as "3", while 2.5 keeps its
				// default form "2.5".
				double d = (Double)model.getText();
				if ((int)d == d){
					text = String.format(Locale.getDefault(), "%1.0f", d);
				}else{
					text = String.valueOf(d);
				}
			}else{
				text = String.valueOf(model.getText());
			}
			
			if (model.getHtml()) {
				textView.setText(Html.fromHtml(text));
			} else {
				textView.setText(text);
			}
		} else {
			textView.setText("");
		}

		if(model.getFontName() != null){
			TextPaint tp = textView.getPaint();
			// The resolved family is re-created in the NORMAL style; bold is applied separately
			// through fake bold so it also works on families without a bold face.
			Typeface tf = Typeface.create(getFontNameType(model.getFontName()), Typeface.NORMAL);
			tp.setTypeface(tf);
		}

		if(model.isBold()){
			textView.getPaint().setFakeBoldText(true);
		}
		
		textView.setGravity(calcGravity(model.getAlign(), model.getVerticalAlign()));

		textView.setTextColor(ColorUtils.getColorFromObject(model.getColor(), 1.0f, Color.BLACK));
		
		if(!Float.isNaN(model.lineSpace)){
			textView.setLineSpacing(pageSandbox.getAppSandbox().scale.getActualLength(stableModel.lineSpace) , 1);
		}
		reloadPadding();
	}

	/**
	 * Does nothing until a frame exists, because percentage padding needs a size. The current rect
	 * is turned into reference units; top and bottom resolve against its height and left and right
	 * against its width, and each result is turned back into device pixels.
	 */
	private void reloadPadding() {
		if(pageSandbox.getAppSandbox() != null){
			ScreenScale scale = pageSandbox.getAppSandbox().scale;
			if(currentRect == null){
				return;
			}
			ESize parentSize = scale.getRefSize(currentRect.getSize());
			int top = scale.getActualLength(model.paddingTop.getValue(parentSize.height, 0.0f));
			int right = scale.getActualLength(model.paddingRight.getValue(parentSize.width, 0.0f));
			int bottom = scale.getActualLength(model.paddingBottom.getValue(parentSize.height, 0.0f));
			int left = scale.getActualLength(model.paddingLeft.getValue(parentSize.width, 0.0f));
			textView.setPadding(left, top, right, bottom);
		}
	}

	protected int calcGravity(String align, String verticalAlign) {
		// Combines the two axes, e.g. align "center" with a null verticalAlign gives
		// CENTER_HORIZONTAL | CENTER_VERTICAL.
		return (calcHorzentalGravity(align) | calcVerticalGravity(verticalAlign));
	}

	protected int calcHorzentalGravity(String align) {
		// Null or unknown values such as "justify" keep the LEFT default.
		int horizontalGravity = Gravity.LEFT;

		if (align != null) {
			if (align.equals("left")) {
				horizontalGravity = Gravity.LEFT;
			} else if (align.equals("center")) {
				horizontalGravity = Gravity.CENTER_HORIZONTAL;
			} else if (align.equals("right")) {
				horizontalGravity = Gravity.RIGHT;
			}
		}

		return horizontalGravity;
	}

	protected int calcVerticalGravity(String align) {

		// Null or unknown values keep the vertical centre default, so "middle" and absent give the
		// same result.
		int verticalGravity = Gravity.CENTER_VERTICAL;

		if (align != null) {
			if (align.equals("top")) {
				verticalGravity = Gravity.TOP;
			} else if (align.equals("middle")) {
				verticalGravity = Gravity.CENTER_VERTICAL;
			} else if (align.equals("bottom")) {
				verticalGravity = Gravity.BOTTOM;
			}
		}

		return verticalGravity;
	}

	private static Typeface getFontNameType(String fontName) {
		Typeface typefont;
        // Codes "1" to "5" pick the built-in families; any other name is looked up among the
        // typefaces held by LUA_DeviceInfoService.
        if ("1".equals(fontName)) {
            typefont = Typeface.DEFAULT;
        }else if("2".equals(fontName)){
        	typefont = Typeface.DEFAULT_BOLD;
        }else if("3".equals(fontName)){
        	typefont = Typeface.MONOSPACE;
        } else if("4".equals(fontName)){
        	typefont = Typeface.SANS_SERIF;
        }else if("5".equals(fontName)){
        	typefont = Typeface.SERIF;
        } else {
        	typefont = LUA_DeviceInfoService.TYPE_FACES.get(fontName);
        	if(typefont == null){	// 字体尚未加载时使用默认字体
        		typefont = Typeface.DEFAULT;
			}
        }
		return typefont;
	}

	@SuppressLint("NewApi")
	@Override
	protected void applyViewFrame(View view, ERect rect) {
		super.applyViewFrame(view, rect);
	}

	@Override
	public void applyFrame(View view, ERect rect) {
		// Padding is resolved first so it matches the frame being applied.
		reloadPadding();
		/*
		 * 当去掉上下padding后的内容高度放不下字号时，缩小字号
		 * 这里我们只能判断最上和最下两个padding
		 */
		if (model.getHeight().isFixedValue()){
			// Only fixed heights are checked; the content height is the fixed height minus top and
			// bottom padding. If that height, scaled by the iOS ratio, is no larger than the
			// computed font size, the text size is set to the scaled font size.
			float realHeight = model.getHeight().value - model.paddingTop.getValue(rect.height, 0)
					- model.paddingBottom.getValue(rect.height, 0);
			float fontSize = calcFontSize(model.getFontSize());
			if( realHeight * ANDROID_IPHONE_TEXT_SIZE_SCALE <= fontSize){
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * ANDROID_IPHONE_TEXT_SIZE_SCALE);
			}
		}
		
		EOSLayout.LayoutParams params = new EOSLayout.LayoutParams(rect.width, rect.height, rect.x, rect.y);
		
		// Wrapped labels turn on multi-line mode and apply maxLines only when it is nonzero;
		// others cut off overflow with an ellipsis at the end.
		if (model.isWrap()) {
			textView.setSingleLine(false);
			if(model.getMaxLines() != 0){
				textView.setMaxLines(model.getMaxLines());
			}
		} else {
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}
		
		// Any translation is cleared so the view's position comes only from the x and y in the
		// layout params.
		if (Build.VERSION.SDK_INT > 11 ) {			  
            if (view.getTranslationY() != 0) view.setTranslationY(0);
            if(view.getTranslationX() != 0) view.setTranslationX(0);	
		}
		textView.setLayoutParams(params);
		// Keeps the applied frame on the widget.
		this.rect = rect;
	}
	
	
	@Override
	protected void onReload() {
		// Each block below compares the model with stableModel and touches the view only when a
		// property changed, so repeated reloads with no edits do little work.
		boolean isReloadPadding = false;
		if(stableModel.paddingTop != model.paddingTop)isReloadPadding = true;
		if(stableModel.paddingBottom != model.paddingBottom)isReloadPadding = true;
		if(stableModel.paddingLeft != model.paddingLeft)isReloadPadding = true;
		if(stableModel.paddingRight != model.paddingRight)isReloadPadding = true;
		if(isReloadPadding){
			reloadPadding();
		}
		
		if (stableModel.color != model.color) {
			stableModel.color = model.color;
			if (model.getColor() != null) {
				int color = ColorUtils.getColorFromObject(model.getColor(), 1.0f, Color.BLACK);
				textView.setTextColor(color);				
			}else{
				textView.setTextColor(Color.BLACK);
			}
		}
		
		// The first clause is needed because NaN never equals NaN; without it, a font size that is
		// NaN in both models would count as changed on every reload.
		if ( !(Float.isNaN(stableModel.fontSize) && Float.isNaN(model.fontSize)) // 都是nan，是相等
				&& stableModel.fontSize != model.fontSize){
			stableModel.fontSize = model.fontSize;
			float fontSize = calcFontSize(model.getFontSize() * ANDROID_IPHONE_TEXT_SIZE_SCALE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

		}
		
		if(stableModel.fontName != model.fontName){
			stableModel.fontName = model.fontName;
			if (model.getFontName() != null) {
				Typeface tf = Typeface.create(getFontNameType(model.getFontName()), Typeface.NORMAL);
				textView.setTypeface(tf);
			}else{
				textView.setTypeface(null);
			}
		}
		
		boolean isGravityChange = false;
		if (stableModel.align != model.align){
			stableModel.align = model.align;
			isGravityChange = true;
		}
		
		if (stableModel.verticalAlign != model.verticalAlign) {
			stableModel.verticalAlign = model.verticalAlign;
			isGravityChange = true;
		}
		if(isGravityChange){
			textView.setGravity(calcGravity(model.getAlign(), model.getVerticalAlign()));
		}
		
		if (stableModel.wrap != model.wrap) {
			stableModel.wrap = model.wrap;
			
			// Toggles single-line mode and ellipsizing. maxLines is handled separately below.
			if (model.isWrap()) {
				textView.setSingleLine(false);
			} else {
				textView.setSingleLine(true);
				textView.setEllipsize(TextUtils.TruncateAt.END);
			}
		}
		
		// A maxLines of 0 means no limit, so it becomes Integer.MAX_VALUE.
		if (stableModel.maxLines != model.maxLines) {
			stableModel.maxLines = model.maxLines;
			textView.setMaxLines(model.getMaxLines() != 0 ? model.getMaxLines() : Integer.MAX_VALUE);
		}
		
		boolean isReloadText = false;
		// Bold changes the paint, so the text is set again below to pick up the new measurement.
		if(stableModel.bold != model.bold){
			stableModel.bold = model.bold;
			if(model.isBold()){
				textView.getPaint().setFakeBoldText(true);
			}else{
				textView.getPaint().setFakeBoldText(false);
			}
			isReloadText = true;
		}
		
		if (stableModel.text != model.text) {
			stableModel.text = model.text;
			isReloadText = true;
		}

		// Spacing is applied when both values are numbers and differ, or when the stored value is
		// NaN and the new one is a number; changing to NaN leaves the spacing in place.
		if( (!Float.isNaN(model.lineSpace) && !Float.isNaN(stableModel.lineSpace) &&
				stableModel.lineSpace != model.lineSpace ) || (Float.isNaN(stableModel.lineSpace)
				&& !Float.isNaN(model.lineSpace))){
			stableModel.lineSpace = model.lineSpace;
			textView.setLineSpacing(pageSandbox.getAppSandbox().scale.getActualLength(stableModel.lineSpace) , 1);
		}

        if (stableModel.html != model.html) {
                stableModel.html = model.html;
                isReloadText = true;
        }

        // Rebuilt when bold, text or html changed, using the same number formatting as
        // onCreateView; a null text becomes an empty string.
        if (isReloadText) {
    		String text = null;
    		if ((model.getText() instanceof Double))
    		{
    			double d = (Double)model.getText();
    			if ((int)d == d)
    			{
    				text = String.format(Locale.getDefault(), "%1.0f", d);
    			}
    			else
    			{
    				text = String.valueOf(d);
    			}
    		}
    		else
    		{
    			text = model.getText() == null ? "" : String.valueOf(model.getText());
    		}
    		
            if (model.getHtml()) {
	                textView.setText(Html.fromHtml(text));
            } else {
	                textView.setText(text);
            }
    }

	}

	public void _LUA_setLineSpace(float lineSpace){
		model.lineSpace = lineSpace;
		if( !Float.isNaN(model.lineSpace)){
			textView.setLineSpacing(pageSandbox.getAppSandbox().scale.getActualLength(stableModel.lineSpace) , 1);
		}
		this.reload();
	}
	
	@Override
	public void setData(Object data) {
		if(data instanceof String){
			model.text = data;
		}
	}

	@Override
	public Object getText() {
		return model.getText();
	}

	@Override
	public void setText(Object txt) {
		// Null becomes an empty string so the label clears instead of keeping old text.
		if (txt == null) {
			txt = "";
		}
		model.setText(txt);
		this.reload();
	}

	@Override
	public void setColor(Object color) {
		model.color = color;
		this.reload();
	}

	@Override
	public float getFontSize() {
		return model.getFontSize();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		textView = null;
	}

	/**
	 * Returns the width of the widest laid-out line, or 0 when there are no lines.
	 */
	private static float getMaxLineWidth(StaticLayout layout) {
		float maxLine = 0f;
		int textLength = layout.getLineCount();
		for (int i = 0; i < textLength; i++) {
			if (layout.getLineWidth(i) > maxLine) {
				maxLine = layout.getLineWidth(i);
			}
		}
		return maxLine;
	}
	
	@Override
	public ERect measureRect(ESize parentContentSize) {
		// Only wrapped, non-HTML, non-empty text is measured; otherwise the base measurement is
		// returned.
		ERect rect = super.measureRect(parentContentSize);
		// 对于wrap=true的Label，我们需要根据文字排版后，计算出高度并覆盖过去
		if (model.isWrap() && !model.html && model.getText() != null
				&& !StringUtils.isEmpty(model.getText().toString())) {
			String textString = model.getText().toString();
			ScreenScale scale = pageSandbox.getAppSandbox().scale;
			float width = rect.width;
			// With exactly one line allowed, the layout width is unbounded so the text is measured
			// without breaking.
			if(model.maxLines==1){
				width = Float.MAX_VALUE;
			}
			
			float fontSize = calcFontSize(model.getFontSize() * ANDROID_IPHONE_TEXT_SIZE_SCALE);
			TextPaint textPaint = new TextPaint();
			textPaint.setTextSize(fontSize);
			if (model.getFontName() != null) {
				textPaint.setTypeface(Typeface.create(getFontNameType(model.getFontName()), Typeface.NORMAL));
			}
			textPaint.setFakeBoldText(model.isBold());
			float padH = model.paddingLeft.getValue(rect.width, 0.0f) + model.paddingRight.getValue(rect.width, 0.0f);
			float padV = model.paddingTop.getValue(rect.height, 0.0f) + model.paddingBottom.getValue(rect.height, 0.0f);
			// The text is laid out with the same size, face, bold and line spacing as the view,
			// within the frame width minus horizontal padding, turned into device pixels.
			StaticLayout layout = new StaticLayout(textString, textPaint,
					scale.getActualLength(width - padH), Layout.Alignment.ALIGN_NORMAL, 1.0f,
					pageSandbox.getAppSandbox().scale.getActualLength(model.lineSpace), false);
				
			// 设置新的高度，同时也返回给引擎
			ESize size = new ESize( scale.getRefLength(getMaxLineWidth(layout)) + padH, scale.getRefLength(layout.getHeight()) + padV);
			
			// 超过最大行数时，按最大行数截取高度
			if(model.getMaxLines() > 0 && layout.getLineCount() > model.getMaxLines()){
				// The layout height is cut in proportion to the allowed lines, e.g. 90 px over 6
				// lines with maxLines 2 gives 90 * 2 / 6 = 30 px.
				float h = layout.getHeight();
				h = h * model.getMaxLines() / layout.getLineCount();
				size.height = scale.getRefLength(h) + padV;
			}
			
			
			// The frame only grows to fit the text, never shrinks.
			if (rect.height < size.height) {
				rect.height = size.height;
			}
			if (rect.width < size.width) {
				rect.width = size.width;
			}
		}
		return rect;
	}

	@Override
	public void release() {
	}

	@Override
	public void setFontSize(float s) {
		model.setFontSize(s);
		this.reload();
	}

	public void _LUA_setFontSize(Object s) {
		// Null is ignored; a Float is used as is and anything else is parsed from its string form,
		// e.g. "14" gives 14.0 and "abc" gives NaN.
		if(s == null)
			return;
		
		float size = 0f;
		if(s instanceof Float){
			size = ((Float)s).floatValue();
		}else{
			size = NumberUtils.toFloat(s.toString(), Float.NaN);
		}
		
		model.setFontSize(size);
		this.reload();
	}
	
	public String getFontName() {
		return model.getFontName();
	}

	public void setFontName(String fontName) {
		model.setFontName(fontName);
		this.reload();
	}

	@Override
	public Object getColor() {
		return model.getColor();
	}

	@Override
	public void setBold(boolean b) {
		model.setBold(b);
		this.reload();
	}

	@Override
	public boolean getBold() {
		return model.isBold();
	}

	@Override
	public void setAlign(String a) {
		model.setAlign(a);
		this.reload();
	}

	@Override
	public String getAlign() {
		return model.getAlign();
	}

	@Override
	public String getVerticalAlign() {
		return model.getVerticalAlign();
	}

	@Override
	public void setVerticalAlign(String a) {
		model.setVerticalAlign(a);
		this.reload();
	}

	@Override
	public int getMaxLines() {
		return model.getMaxLines();
	}

	@Override
	public void setMaxLines(int lines) {
		model.setMaxLines(lines);
		this.reload();
	}

	@Override
	public void setWrap(boolean isWrap) {
		model.setWrap(isWrap);
		this.reload();
	}

	@Override
	public boolean getWrap() {
		return model.isWrap();
	}

	@Override
	public void setHtml(boolean html) {
		model.setHtml(html);
		this.reload();
	}

}
