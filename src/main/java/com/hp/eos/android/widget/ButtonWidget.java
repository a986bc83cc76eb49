/*
 * Wraps a StateButton in a script-driven widget. onCreateView builds the view from the
 * ButtonModel's label, font, alignment, color, bold and underline values. It also installs click
 * and touch listeners that run the model's onclick, onmousedown and onmouseup handlers; each
 * handler may be a script string run in the page sandbox or a LuaFunction called with this widget.
 * The setters write into the model and then call reload. onReload compares each text property with
 * the copy held in stableModel, reapplies only those that differ and copies the new value across
 * so the next reload skips it. reloadBackground stacks the inherited background drawables into one
 * and adds an overlay variant when showsTouch is set.
 */
package com.hp.eos.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.IBinder;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.ButtonModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.StateButton;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ButtonWidget extends AbstractUIWidget<ButtonModel> implements
		ButtonWidgetDelegate {
	/**
	 * The native view. It is null until onCreateView runs, which is why addlistener checks it.
	 */
	private StateButton button;
	public ButtonWidget(ButtonModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}
	
	@Override
	protected void onCreateView(Context context) {
		button = new StateButton(context);
		button.setTag("button");
		// Background color and padding start at zero; the visible background is supplied later by
		// reloadBackground.
		button.setBackgroundColor(0);
		button.setPadding(0, 0, 0, 0);
		if(model.getLabel()!=null){
			button.setText(String.valueOf(model.getLabel()));
		}
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Exceptions from the click handler are logged and swallowed, so a failing script
				// does not escape the view's click dispatch.
				try{
					onButtonClick((Button)v);
				}
				catch(Exception e){
					Log.e(TAG, "onCreateView");
					e.printStackTrace();
				}
			}
		});
		//监听onTouch事件
		button.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//按下去
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					ButtonWidget.this.onButtonTouchDown();
					break;
				//松开
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					ButtonWidget.this.onButtonTouchUp();
					break;
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling,
				// and with it the click listener, still runs.
				return false;
			}
		});

		// The computed size is scaled by a fixed factor and applied as raw pixels. onReload
		// applies the same factor, so both paths give the same size.
		float fontSize = calcFontSize(model.getFontSize()) * 0.90909094f;
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

		if(model.getFontName()!=null){
			TextPaint tp = button.getPaint(); 
			// The family is resolved first and then created with NORMAL style. Boldness is applied
			// separately, as fake bold on the paint.
			Typeface typeface = Typeface.create(getFontNameType(model.getFontName()), Typeface.NORMAL);
			tp.setTypeface(typeface);
		}
		TextPaint tp = button.getPaint(); 
		tp.setFakeBoldText(model.isBold());
		
		// Values other than left, center and right leave the gravity unchanged. Left and right
		// keep the text vertically centered.
		if(model.getAlign()!=null){
			if(model.getAlign().equals("left")){
				button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			}
			else if(model.getAlign().equals("center")){
				button.setGravity(Gravity.CENTER);
			}
			else if(model.getAlign().equals("right")){
				button.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			}
		}
		if(model.getColor()!=null){
			// ColorUtils converts the color object with 0 as its fallback; an absent color means
			// black text.
			button.setTextColor(ColorUtils.getColorFromObject(model.getColor(),0));
		}
		else{
			button.setTextColor(Color.BLACK);
		}
		if(model.isUnderline()){
			tp.setUnderlineText(true);
		}
		addlistener();
	}
	
	@Override
	public void reload() {
		super.reload();
		addlistener();
	}
	
	/**
	 * touchDisabled is applied only when hasTouchDisabled marks it as set; otherwise the enabled
	 * state is left alone. It runs after creation and on every reload, so script changes take
	 * effect.
	 */
	public void addlistener()
	{
		if (button != null && model.hasTouchDisabled) {
			if(model.touchDisabled){
				button.setEnabled(false);
			}else{
				button.setEnabled(true);
			}
		}
	}
	/**
	 * Codes "1" to "5" pick the platform's built-in families. Any other name is looked up in
	 * LUA_DeviceInfoService.TYPE_FACES, with Typeface.DEFAULT as the fallback, so the result is
	 * never null.
	 */
	private static Typeface getFontNameType(String fontName)
	{
		Typeface typefont = null;
		if("1".equals(fontName))
		{
			typefont = Typeface.DEFAULT;
		}
		else if("2".equals(fontName))
		{
			typefont = Typeface.DEFAULT_BOLD;
		}
		else if("3".equals(fontName))
		{
			typefont = Typeface.MONOSPACE;
		}
		else if("4".equals(fontName))
		{
			typefont = Typeface.SANS_SERIF;
		}
		else if("5".equals(fontName))
		{
			typefont = Typeface.SERIF;
		}
		else
		{
			typefont = LUA_DeviceInfoService.TYPE_FACES.get(fontName);
			if (typefont==null)
			{
				typefont = Typeface.DEFAULT;
			}
		}
		return typefont;	
		
	}

	@SuppressLint("NewApi")
	@Override
	protected void reloadBackground(View view) {
		// Layers are added in the order color, gradient, image, border, so later ones draw on top.
		// A single layer is used directly instead of being wrapped.
		ArrayList<Drawable> list = new ArrayList<Drawable>(3);
		Drawable drawable;
		if(colorDrawable!=null){
			list.add(colorDrawable);
		}
		if(gradientDrawable!=null){
			list.add(gradientDrawable);
		}
		if(imageDrawable!=null){
			list.add(imageDrawable);
		}
		if(borderDrawable!=null){
			list.add(borderDrawable);
		}
		if(list.size()==1){
			drawable = list.get(0);
		}
		else{
			drawable = new LayerDrawable(list.toArray(new Drawable[list.size()]));
		}
		
		// A NaN backgroundAlpha means unset; otherwise it is converted with
		// ColorUtils.toNativeAlpha.
		if(!Float.isNaN(model.backgroundAlpha)){
			drawable.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
		}
		// The pressed variant holds the same layers plus a translucent near-black overlay (alpha
		// 100 of 255) with the same background alpha. Adding the overlay to list does not change
		// drawable, because toArray already copied the earlier layers into it.
		if(model.showsTouch){
			ColorDrawable cd = new ColorDrawable(Color.argb(100, 5, 5, 5));
			if(!Float.isNaN(model.backgroundAlpha)){
				cd.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
			}
			list.add(cd);
			LayerDrawable pressed = new LayerDrawable(list.toArray(new Drawable[list.size()]));
			button.setBackgroundDrawable(drawable, drawable, pressed);
		}
		else{
			button.setBackgroundDrawable(drawable);
		}
	}
	/**
	 * Hides the soft keyboard of the focused view first, then dispatches onclick. A String runs
	 * through OSUtils.executeDirect in the page sandbox, a LuaFunction is called with this widget,
	 * and any other type does nothing.
	 */
	private void onButtonClick(Button btn){
		//点击的时候隐藏键盘
		View v = RuntimeContext.getRootActivity().getCurrentFocus();
		if(v!=null){
			IBinder token = v.getWindowToken();
			if(token!=null){
		         InputMethodManager imm = (InputMethodManager)RuntimeContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		         imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		if(model.getOnclick() instanceof String){
			OSUtils.executeDirect((String)model.getOnclick(), pageSandbox);
		}
		else if (model.getOnclick() instanceof LuaFunction) {
			LuaFunction func = (LuaFunction) model.getOnclick();
			func.executeWithoutReturnValue(this);
		}
	}
	
	/**
	 * Uses the same String or LuaFunction dispatch as onclick, without touching the keyboard.
	 */
	public void onButtonTouchDown() {
		if(model.getOnmousedown() instanceof String){
			OSUtils.executeDirect((String)model.getOnmousedown(), pageSandbox);
		}
		else if (model.getOnmousedown() instanceof LuaFunction) {
			LuaFunction func = (LuaFunction) model.getOnmousedown();
			func.executeWithoutReturnValue(this);
		}
	}

	public void onButtonTouchUp() {
		if(model.getOnmouseup() instanceof String){
			OSUtils.executeDirect((String)model.getOnmouseup(), pageSandbox);
		}
		else if (model.getOnmouseup() instanceof LuaFunction) {
			LuaFunction func = (LuaFunction) model.getOnmouseup();
			func.executeWithoutReturnValue(this);
		}
	}
	
	@Override
	public View innerView() {
		return button;
	}
	
	@Override
	protected void onReload() {
		// NaN != NaN is true, so without the isNaN guard two unset sizes would count as a change
		// on every reload. For example, a stable NaN with a new 14 passes the check, while NaN
		// with NaN does not.
		if((!Float.isNaN(stableModel.fontSize) || !Float.isNaN(model.fontSize))&& stableModel.fontSize != model.fontSize){
			stableModel.fontSize = model.fontSize;
			float fontSize = calcFontSize(model.getFontSize()) * 0.90909094f;
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		}
		// fontName, label, color and align are compared by reference. An equal value held in a
		// different object still counts as a change and is reapplied.
		if(stableModel.fontName != model.fontName){
			stableModel.fontName = model.fontName;
			if(model.getFontName()!=null){
				Typeface typeface = Typeface.create(getFontNameType(model.getFontName()), Typeface.NORMAL);
				button.setTypeface(typeface);
			}
		}
		if(stableModel.label!=model.label){
			stableModel.label = model.label;
			// A null label clears the text here, whereas onCreateView simply leaves the text
			// unset.
			if(model.getLabel()!=null){
				button.setText(String.valueOf(model.getLabel()));
			}
			else{
				button.setText("");
			}
		}
		if(stableModel.color!=model.color){
			stableModel.color = model.color;
			if(model.getColor()!=null){
				button.setTextColor(ColorUtils.getColorFromObject(model.getColor(),0));
			}
			else{
				button.setTextColor(Color.BLACK);
			}
		}
		if(stableModel.bold!=model.bold){
			stableModel.bold = model.bold;
			TextPaint tp = button.getPaint(); 
			if(model.isBold()){
				tp.setFakeBoldText(true);
			}
			else{
				tp.setFakeBoldText(false);
			}
		}
		
		if(stableModel.align!=model.align){
			stableModel.align = model.align;
			if(model.getAlign()!=null){
				if(model.getAlign().equals("left")){
					button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				}
				else if(model.getAlign().equals("center")){
					button.setGravity(Gravity.CENTER);
				}
				else if(model.getAlign().equals("right")){
					button.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				}
			}
		}
		if(stableModel.underline!=model.underline){
			stableModel.underline = model.underline;
			TextPaint tp = button.getPaint();
			if(model.underline){
				tp.setUnderlineText(true);
			}
			else{
				tp.setUnderlineText(false);
			}
		}
	}

	@Override
	public void setOnclick(Object sc) {
		// The previous handler is released through OSUtils.unref before the new one is stored.
		OSUtils.unref(model.onclick);
		model.setOnclick(sc);
	}
	
	@Override
	public Object getOnclick() {
		return model.getOnclick();
	}
	@Override
	public void setFontSize(float fontSize) {
		model.setFontSize(fontSize);
		reload();
	}
	/**
	 * A Float is used as is; anything else is parsed from its string, and unparsable input becomes
	 * NaN. For example, "16" gives 16f and "big" gives NaN. A null value is ignored entirely.
	 */
	public void _LUA_setFontSize(Object value) {
		if (value != null) {
			float h;
			if (value instanceof Float) {
				h = ((Number) value).floatValue();
			}
			else{
				h = NumberUtils.toFloat(value.toString(), Float.NaN);
			}
			model.setFontSize(h);
			reload();
		}
	}
	@Override
	public float getFontSize() {
		return model.getFontSize();
	}
	@Override
	public Object getLabel() {
		return model.getLabel();
	}
	@Override
	public void setLabel(Object lb) {
		// setLabel and setColor reload only on an actual change, and ObjectUtils.equals treats two
		// nulls as equal. The other setters always reload.
		if(!ObjectUtils.equals(model.getLabel(), lb)){
			model.setLabel(lb);
			reload();
		}
	}
	
	public Object getOnmousedown() {
		return model.getOnmousedown();
	}

	public void setOnmousedown(Object onmousedown) {
		model.setOnmousedown(onmousedown);
	}

	public Object getOnmouseup() {
		return model.ontouchup;
	}

	public void setOnmouseup(Object onmouseup) {
		model.setOnmouseup(onmouseup);
	}
	
	@Override
	public void setColor(Object color) {
		if(!ObjectUtils.equals(model.getColor(), color)){
			model.setColor(color);
			reload();
		}
	}

	@Override
	public Object getColor() {
		return model.getColor();
	}

	@Override
	public void release() {
		
	}
	@Override
	public boolean getBold() {
		return model.isBold();
	}
	
	@Override
	public void setBold(boolean bold) {
		model.setBold(bold);
		reload();
	}

	@Override
	public boolean getUnderline() {
		return model.isUnderline();
	}
	
	@Override
	public void setUnderline(boolean underline) {
		model.setUnderline(underline);
		reload();
	}
	
	@Override
	public String getAlign() {
		return model.getAlign();
	}
	@Override
	public void setAlign(String align) {
		model.setAlign(align);
		reload();
	}
	public String getFontName() {
		return model.getFontName();
	}
	public void setFontName(String fontName) {
		model.setFontName(fontName);
		reload();
	}
}
