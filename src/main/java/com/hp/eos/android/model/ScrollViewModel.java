/*
 * Holds a scroll view's direction, deceleration flag, scroll mode and pull-down settings: a
 * minimum distance, a layout and two handler objects. mergeFromModelData runs the parent's merge,
 * then copies each setting only when its key appears in the model data, so absent keys keep
 * defaults such as "vertical" and true.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class ScrollViewModel extends ViewModel {

	private static final long serialVersionUID = 1L;

	/**
	 * 排版方向，默认为垂直方向(vertical)
	 */
	public String direction = "vertical";

	/**
	 * 停止滚动时是否需要缓慢滚动至停下来
	 */
	public boolean decelerationEnabled = true;

    /**
     * Has no default; stays null unless the data or setScrollmodel supplies it.
     */
    public String scrollmodel;

    /**
     * 下拉超过指定距离的状态发生变化时的事件
     */
    public Object onDragDownStateChanged;

    /**
     * 下拉超过指定距离时触发的事件
     */
    public Object onDragDownAction;

    /**
     * 下拉将露出的布局
     */
    public Object dragDownLayout;

    /**
     * 下拉刷新判断的最小滚动距离
     */
    public float dragDownMinMovement;

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public boolean getDecelerationEnabled() {
		return decelerationEnabled;
	}

	public void setDecelerationEnabled(boolean decelerationEnabled) {
		this.decelerationEnabled = decelerationEnabled;
	}

	public String getScrollmodel() {
		return scrollmodel;
	}

	public void setScrollmodel(String scrollmodel) {
		this.scrollmodel = scrollmodel;
	}

	@Override
	public void mergeFromModelData(ModelData modelData) {
		super.mergeFromModelData(modelData);

		if (modelData.has("direction")) {
			this.direction = modelData.getString("direction");
		}
		if (modelData.has("scrollmodel")) {
			this.scrollmodel = modelData.getString("scrollmodel");
		}
		if (modelData.has("decelerationEnabled")) {
			this.decelerationEnabled = modelData
					.getBoolean("decelerationEnabled");
		}
        // Starts at 0 until the data supplies it; the handlers and layout below keep the data's
        // object as is.
        if (modelData.has("dragDownMinMovement")) {
            this.dragDownMinMovement = modelData.getFloat("dragDownMinMovement");
        }
        if (modelData.has("onDragDownStateChanged")) {
            onDragDownStateChanged = modelData.getObject("onDragDownStateChanged");
        }
        if (modelData.has("onDragDownAction")) {
            onDragDownAction = modelData.getObject("onDragDownAction");
        }
        if (modelData.has("dragDownLayout")) {
            dragDownLayout = modelData.getObject("dragDownLayout");
        }
	}
}
