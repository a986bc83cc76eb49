/*
 * Shows an on/off switch whose background image follows its checked state, driven by a
 * SwitchModel. The constructor and the checked-change listener both set the model's background
 * image to imageOn or imageOff. A user toggle hides the soft keyboard, copies the new state into
 * the model and runs the model's onchange script. Script calls can set the state, the images or a
 * data map.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.SwitchModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.StateSwitch;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

public class SwitchWidget extends AbstractUIWidget<SwitchModel> {
	private StateSwitch mSwitch;

	public SwitchWidget(SwitchModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
		
		// 根据选中状态设置背景图
		model.setBackgroundImage(model.getChecked() ? model.getImageOn():model.getImageOff());
	}

	@Override
	protected void onCreateView(Context context) {
		mSwitch = new StateSwitch(context);
		mSwitch.setChecked(model.getChecked());

		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// onChange runs before the background swap, so the script sees the new checked
				// value in the model.
				SwitchWidget.this.onChange((ToggleButton)buttonView);
				model.setBackgroundImage(isChecked ? model.getImageOn():model.getImageOff());
				SwitchWidget.this.applyBackground(mSwitch);
			}
		});
	}
	
	private void onChange(ToggleButton btn){
		// Hides the keyboard only when some view has focus and is attached to a window.
		View focus = RuntimeContext.getRootActivity().getCurrentFocus();
		if(focus != null){
			IBinder token = focus.getWindowToken();
	        if (token != null) {
	        	// 切换时收起软键盘
	        	InputMethodManager inputMethodManager = (InputMethodManager)RuntimeContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        	inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
	        }
		}
		
		model.setChecked(mSwitch.isChecked());
		OSUtils.execute(model.onchange, pageSandbox);
	}
	
	@Override
	public void setData(Object data) {
		if(data instanceof Map<?,?>){
			Map<String,Object> map = (Map<String,Object>)data;
			Object new_checked  = map.get("checked");
			
			if(new_checked != null){
				boolean bc = false;
				if(new_checked instanceof Boolean){
					bc = ((Boolean)new_checked).booleanValue();
				}else{ 
					// Non-Boolean values are parsed from text by commons-lang, so strings such as
					// "true", "yes" or "on" count as checked.
					bc = BooleanUtils.toBoolean(new_checked.toString());
				}
				model.setChecked(bc);
			}
			Object new_imageOn  = map.get("imageOn");	
			if(new_imageOn != null){
				setImageOn(new_imageOn);
			}
			Object new_imageOff = map.get("imageOff");
			if(new_imageOff != null){
				setImageOff(new_imageOff);
			}
			// 构造函数会按选中状态刷新模型的背景图
			new SwitchWidget(model,pageSandbox);
		}
	}

	@Override
	public View innerView() {
		return mSwitch;
	}

	@Override
	public void release() {
	}

	@Override
	protected void reloadBackground(View view) {
		// Layers stack bottom to top as colour, gradient, then image, leaving out any that are
		// null.
		ArrayList<Drawable> ds = new ArrayList<Drawable>(3);
		if (colorDrawable != null){
			ds.add(colorDrawable);
		}
		if (gradientDrawable != null){
			ds.add(gradientDrawable);
		}
		if (imageDrawable != null){
			ds.add(imageDrawable);
		}

		LayerDrawable ld = new LayerDrawable(ds.toArray(new Drawable[ds.size()]));
		// 按下状态在背景上叠加一层半透明灰色
		LayerDrawable ld1 = new LayerDrawable(new Drawable[]{ld, new ColorDrawable(Color.argb(100, 5, 5, 5))});
		mSwitch.setBackgroundDrawable(ld, ld, ld1);
	}

	@Override
	public float getAlpha() {
		return 0;
	}

	public boolean _LUA_getChecked() {
		return model.getChecked();
	}

	/**
	 * The model changes at once on the calling thread, while the view is updated on the UI thread.
	 * If that flips the view's state, its checked-change listener runs and so does the onchange
	 * script.
	 */
	public void _LUA_setChecked(final boolean bc) {
		model.setChecked(bc);
		RuntimeContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mSwitch.setChecked(bc);
			}
		});
		
	}

	
	public Object getImageOn() {
		return model.getImageOn();
	}

	/**
	 * Only the model changes; the background shows the new image after the next toggle or setData.
	 */
	public void setImageOn(Object imageOn) {
		model.setImageOn(imageOn);
	}

	
	public Object getImageOff() {
		return model.getImageOff();
	}

	public void setImageOff(Object imageOff) {
		model.setImageOff(imageOff);
	}

}
