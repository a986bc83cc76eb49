/*
 * Adds header settings and two change values to ViewModel, held in public fields rather than
 * accessors and filled from model data by mergeFromModelData after the parent's merge.
 */
package com.hp.marykay.mycustomer.model;

import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelData;

public class MoveUpModel extends ViewModel {

	private static final long serialVersionUID = 1L;

	public Object header;
	public Float headerHeight;
	public Float headerKeep;
	public Object onchange;
	public Object onWillChange;

	@Override
	public void mergeFromModelData(ModelData modelData) {
		super.mergeFromModelData(modelData);

		// A field is set only when its key is present, so values from an earlier merge survive a
		// partial one; the two Float fields stay null until first given.
		if (modelData.has("header")) {
			this.header = modelData.getObject("header");
		}
		if (modelData.has("headerHeight")) {
			this.headerHeight = modelData.getFloat("headerHeight");
		}
		if (modelData.has("headerKeep")) {
			this.headerKeep = modelData.getFloat("headerKeep");
		}
		if (modelData.has("onchange")) {
			this.onchange = modelData.getObject("onchange");
		}
		// The "willchange" key fills onWillChange.
		if (modelData.has("willchange")) {
			this.onWillChange = modelData.getObject("willchange");
		}
	}

}
