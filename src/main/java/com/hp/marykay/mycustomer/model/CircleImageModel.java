/*
 * Collects the settings of a circular image element from model data: x and y offsets, a mask given
 * by alpha, width and color, a border, an image source, a scale string and a placeholder.
 * mergeFromModelData fills all of them after UIModel's own merge, and the accessors let other code
 * read or replace each one.
 */
package com.hp.marykay.mycustomer.model;

import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class CircleImageModel extends UIModel {

	private static final long serialVersionUID = 1L;

	private PNum mOffsetX;
	private PNum mOffsetY;
	private PNum mMaskAlpha;
	private PNum mMaskWidth;
	private Object mMaskColor;

	private PNum mBorderWidth;
	private Object mBorderColor;

	private Object src;
	private String scale;
	private String placeholder;


	@Override
	public void mergeFromModelData(ModelData modelData) {
		// Every field is reassigned on each merge with no presence check, so a later merge
		// replaces earlier values with whatever ModelData returns for keys it lacks.
		super.mergeFromModelData(modelData);
		this.mMaskColor = modelData.getString("maskColor");
		// The mask width field is filled from the "maskPadding" key; there is no "maskWidth" key.
		this.mMaskWidth = modelData.getPNum("maskPadding");
		this.mOffsetX = modelData.getPNum("offsetX");
		this.mOffsetY = modelData.getPNum("offsetY");
		this.mMaskAlpha = modelData.getPNum("maskAlpha");

		this.mBorderWidth = modelData.getPNum("borderWidth");
		this.mBorderColor = modelData.getString("borderColor");

		this.src = modelData.getString("src");
		this.scale = modelData.getString("scale");
		this.placeholder = modelData.getString("placeholder");

	}

	public PNum getOffsetX() {
		return mOffsetX;
	}

	public void setOffsetX(PNum offsetX) {
		this.mOffsetX = offsetX;
	}

	public PNum getOffsetY() {
		return mOffsetY;
	}

	public void setOffsetY(PNum offsetY) {
		this.mOffsetY = offsetY;
	}

	public PNum getMaskAlpha() {
		return mMaskAlpha;
	}

	public void setMaskAlpha(PNum mMaskAlpha) {
		this.mMaskAlpha = mMaskAlpha;
	}

	public PNum getMaskWidth() {
		return mMaskWidth;
	}

	public void setMaskWidth(PNum mMaskWidth) {
		this.mMaskWidth = mMaskWidth;
	}

	public Object getMaskColor() {
		return mMaskColor;
	}

	public void setMaskColor(Object mMaskColor) {
		this.mMaskColor = mMaskColor;
	}

	/**
	 * These four overrides make callers holding a UIModel read and write this class's own border
	 * fields, which the merge fills from "borderWidth" and "borderColor".
	 */
	@Override
	public PNum getBorderWidth() {
		return mBorderWidth;
	}

	@Override
	public void setBorderWidth(PNum borderWidth) {
		this.mBorderWidth = borderWidth;
	}

	@Override
	public Object getBorderColor() {
		return mBorderColor;
	}

	@Override
	public void setBorderColor(Object borderColor) {
		this.mBorderColor = borderColor;
	}

	public Object getSrc() {
		return src;
	}

	public void setSrc(Object src) {
		this.src = src;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}


	@Override
	public String toString() {
		return "<" + this.getClass().getName() + " src=" + this.src + ">";
	}
}
