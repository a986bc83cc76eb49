/*
 * Holds the four gesture handlers of a gesture widget. mergeFromModelData fills them from model
 * data, and GestureView reads or replaces them through the accessors.
 */
package com.hp.marykay.mycustomer.view;

import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelData;

public class GestureModel extends ViewModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Handlers are untyped. GestureView runs a String through OSUtils.executeDirect, calls a
	 * LuaFunction and ignores any other type.
	 */
	private Object onTouch;
	private Object onDoubleTouch;
	private Object onLongPress;
	private Object onSwipe;
	
	@Override
	public void mergeFromModelData(ModelData data) {
		// Base properties are merged before the gesture handlers are read.
		super.mergeFromModelData(data);
		this.onTouch = data.getObject("onTouch");
		this.onDoubleTouch = data.getObject("onDoubleTouch");
		this.onLongPress = data.getObject("onLongPress");
		this.onSwipe = data.getObject("onSwipe");
	}

	
	public Object getOnTouch() {
		return onTouch;
	}

	public void setOnTouch(Object onTouch) {
		this.onTouch = onTouch;
	}

	public Object getOnDoubleTouch() {
		return onDoubleTouch;
	}

	public void setOnDoubleTouch(Object onDoubleTouch) {
		this.onDoubleTouch = onDoubleTouch;
	}

	public Object getOnLongPress() {
		return onLongPress;
	}

	public void setOnLongPress(Object onLongPress) {
		this.onLongPress = onLongPress;
	}

	public Object getOnSwipe() {
		return onSwipe;
	}

	public void setOnSwipe(Object onSwipe) {
		this.onSwipe = onSwipe;
	}
}
