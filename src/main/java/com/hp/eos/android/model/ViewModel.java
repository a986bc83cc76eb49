/*
 * Models a container widget: mergeFromModelData builds an ordered list of child models from
 * "subitems" through WidgetFactory, links each child back to this container, and maps the layout
 * and overflow strings to enums. clone copies the child list by cloning each child, so nested
 * containers are copied all the way down.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 定义了容器视图所对应的模型。具备容器的能力。
 * 
 * 
 */
public class ViewModel extends UIModel {

	private static final long serialVersionUID = 1L;

	public enum OverflowType {
		OverflowTypeNone, OverflowTypeVisible, OverflowTypeHidden, OverflowTypeScroll
	}

	public enum LayoutType {
		LayoutTypeNone, LayoutTypeAbsolute, LayoutTypeFlowX, LayoutTypeFlowY
	}

	private List<UIModel> subitems;
	private LayoutType layout;

	// Properties
	public ViewModel() {
		// Starts with an empty child list of capacity 2 and no layout.
		this.subitems = new ArrayList<UIModel>(2);
		this.layout = LayoutType.LayoutTypeNone;
	}

	// 溢出属性，主要用来决定扩展视图是否显示
	public OverflowType overflow = OverflowType.OverflowTypeVisible;

	// 是否拆分Motioneven之后再分发触屏事件。
	public boolean splitMotionEvents = false;

	public OverflowType getOverflow() {
		return overflow;
	}

	public void setOverflow(OverflowType overflow) {
		this.overflow = overflow;
	}

	@Override
	public void mergeFromModelData(ModelData vm) {
		super.mergeFromModelData(vm);

		// A present "subitems" key replaces the whole list, not appends; entries for which
		// WidgetFactory returns null are skipped.
		if (vm.has("subitems")) {
			this.subitems.clear();
			for (ModelData e : vm.each("subitems")) {
				UIModel um = WidgetFactory.createModel(e);
				if (um != null) {
					um.parent = this;
					subitems.add(um);
				}
			}
		}

		if (vm.has("splitMotionEvents")) {
			this.splitMotionEvents = vm.getBoolean("splitMotionEvents");
		}

		if (vm.has("layout")) {
			String ln = vm.getString("layout");
			// Layout names match case-sensitively, and an unknown name sets LayoutTypeNone.
			if ("flow-x".equals(ln)) {
				this.layout = LayoutType.LayoutTypeFlowX;
			} else if ("flow-y".equals(ln)) {
				this.layout = LayoutType.LayoutTypeFlowY;
			} else if ("absolute".equals(ln)) {
				this.layout = LayoutType.LayoutTypeAbsolute;
			} else {
				this.layout = LayoutType.LayoutTypeNone;
			}
		}

		if (vm.has("overflow")) {
			String propertyValue = vm.getString("overflow");
			// Overflow names match case-insensitively, and an unknown value falls back to visible,
			// the same as the field default.
			if ("visible".equalsIgnoreCase(propertyValue)) {
				this.overflow = OverflowType.OverflowTypeVisible;
			} else if ("hidden".equalsIgnoreCase(propertyValue)) {
				this.overflow = OverflowType.OverflowTypeHidden;
			} else if ("scroll".equalsIgnoreCase(propertyValue)) {
				this.overflow = OverflowType.OverflowTypeScroll;
			} else {
				this.overflow = OverflowType.OverflowTypeVisible;
			}
		}

	}

	public List<UIModel> getSubitems() {
		// Returns the live list, so callers' changes affect this model.
		return subitems;
	}

	public void addSubItem(UIModel um) {
		// Unlike the merge path, this does not set the child's parent field.
		subitems.add(um);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ViewModel viewModel = (ViewModel) super.clone();
		// Each child is cloned into a new list so the copy does not share children with the
		// original; the copied children keep the parent reference they held before.
		List<UIModel> items = new ArrayList<UIModel>(this.subitems.size());
		for (UIModel um : subitems) {
			items.add((UIModel) um.clone());
		}
		viewModel.subitems = items;
		return viewModel;
	}

	public LayoutType getLayout() {
		return layout;
	}

	public void setLayout(LayoutType layout) {
		this.layout = layout;
	}

	public boolean isSplitMotionEvents() {
		return splitMotionEvents;
	}

	public void setSplitMotionEvents(boolean splitMotionEvents) {
		this.splitMotionEvents = splitMotionEvents;
	}

}
