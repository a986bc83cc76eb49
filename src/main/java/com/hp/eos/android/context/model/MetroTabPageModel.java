/*
 * Holds the settings of a metrotab page: the container and header view models, which are set
 * through setters, and one controls object for the tab bar. That controls object is created
 * together with the model and never replaced. Callers fill its fields in place through
 * getControls.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.model.ViewModel;

import java.io.Serializable;

/**
 * metrotab页面的设置：容器、页头和标签栏
 */
public class MetroTabPageModel implements Serializable {
	private static final long serialVersionUID = 6413427931538640229L;

	private ViewModel containerModel;
	private ViewModel header;
	/**
	 * Final and never null, so getControls returns the same instance on every call.
	 */
	private final MetroTabPageControlsModel controls = new MetroTabPageControlsModel();

	public void setContainerModel(ViewModel containerModel) {
		this.containerModel = containerModel;
	}

	public void setHeader(ViewModel header) {
		this.header = header;
	}

	public MetroTabPageControlsModel getControls() {
		return controls;
	}

	/**
	 * 标签栏的高度、左边距和选中/未选中时的字体
	 */
	public static class MetroTabPageControlsModel implements Serializable {
		private static final long serialVersionUID = -4725713012850531786L;

		/**
		 * Every field keeps its default of 0 or null until its setter is called.
		 */
		private int height;
		private int marginLeft;
		/**
		 * Colours are stored as the strings given; nothing here parses or checks them.
		 */
		private String activeFontColor;
		private float activeFontSize;
		private String inactiveFontColor;
		private float inactiveFontSize;

		public void setHeight(int height) {
			this.height = height;
		}

		public void setMarginLeft(int marginLeft) {
			this.marginLeft = marginLeft;
		}

		public String getActiveFontColor() {
			return activeFontColor;
		}

		public void setActiveFontColor(String activeFontColor) {
			this.activeFontColor = activeFontColor;
		}

		public float getActiveFontSize() {
			return activeFontSize;
		}

		public void setActiveFontSize(float activeFontSize) {
			this.activeFontSize = activeFontSize;
		}

		public String getInactiveFontColor() {
			return inactiveFontColor;
		}

		public void setInactiveFontColor(String inactiveFontColor) {
			this.inactiveFontColor = inactiveFontColor;
		}

		public float getInactiveFontSize() {
			return inactiveFontSize;
		}

		public void setInactiveFontSize(float inactiveFontSize) {
			this.inactiveFontSize = inactiveFontSize;
		}
	}
}
