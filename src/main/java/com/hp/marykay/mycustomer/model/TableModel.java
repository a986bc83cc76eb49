/*
 * Holds the layout numbers and data of a table element: widths and heights for the left and top
 * areas and for cells, column and row counts, and untyped cell, left, top and layout data.
 * mergeFromModelData copies each value only when its key is present, and a getter and setter pair
 * exposes every field.
 */
package com.hp.marykay.mycustomer.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class TableModel extends UIModel {
	private static final long serialVersionUID = 1L;
	/**
	 * All six numeric fields, the counts included, are primitive floats, so a column count of 3 is
	 * held as 3.0f and every number reads 0 until a merge or setter supplies one.
	 */
	private float __left_width;
	private float __top_height;
	private float __column_count;
	private float __row_count;
	private float __cell_width;
	private float __cell_height;
	private Object __cell_data;
	private Object __left_data;
	private Object __top_data;
	private Object __layout;

	@Override
	public void mergeFromModelData(ModelData modelData) {
		super.mergeFromModelData(modelData);
		// Guarding each key with has() lets a partial update change only what it names: merging
		// data that holds just "__row_count" leaves the other nine fields as they were.
		if (modelData.has("__left_width")) {
			this.__left_width = modelData.getFloat("__left_width");
		}
		if (modelData.has("__top_height")) {
			this.__top_height = modelData.getFloat("__top_height");
		}
		if (modelData.has("__column_count")) {
			this.__column_count = modelData.getFloat("__column_count");
		}
		if (modelData.has("__row_count")) {
			this.__row_count = modelData.getFloat("__row_count");
		}
		if (modelData.has("__cell_width")) {
			this.__cell_width = modelData.getFloat("__cell_width");
		}
		if (modelData.has("__cell_height")) {
			this.__cell_height = modelData.getFloat("__cell_height");
		}
		if (modelData.has("__cell_data")) {
			this.__cell_data = modelData.getObject("__cell_data");
		}
		if (modelData.has("__left_data")) {
			this.__left_data = modelData.getObject("__left_data");
		}
		if (modelData.has("__top_data")) {
			this.__top_data = modelData.getObject("__top_data");
		}
		if (modelData.has("__layout")) {
			this.__layout = modelData.getObject("__layout");
		}
	}

	public float get__left_width() {
		return __left_width;
	}

	public void set__left_width(float __left_width) {
		this.__left_width = __left_width;
	}

	public float get__top_height() {
		return __top_height;
	}

	public void set__top_height(float __top_height) {
		this.__top_height = __top_height;
	}

	public float get__column_count() {
		return __column_count;
	}

	public void set__column_count(float __column_count) {
		this.__column_count = __column_count;
	}

	public float get__row_count() {
		return __row_count;
	}

	public void set__row_count(float __row_count) {
		this.__row_count = __row_count;
	}

	public float get__cell_width() {
		return __cell_width;
	}

	public void set__cell_width(float __cell_width) {
		this.__cell_width = __cell_width;
	}

	public float get__cell_height() {
		return __cell_height;
	}

	public void set__cell_height(float __cell_height) {
		this.__cell_height = __cell_height;
	}

	public Object get__cell_data() {
		return __cell_data;
	}

	public void set__cell_data(Object __cell_data) {
		this.__cell_data = __cell_data;
	}

	public Object get__left_data() {
		return __left_data;
	}

	public void set__left_data(Object __left_data) {
		this.__left_data = __left_data;
	}

	public Object get__top_data() {
		return __top_data;
	}

	public void set__top_data(Object __top_data) {
		this.__top_data = __top_data;
	}

	public Object get__layout() {
		return __layout;
	}

	public void set__layout(Object __layout) {
		this.__layout = __layout;
	}
}
