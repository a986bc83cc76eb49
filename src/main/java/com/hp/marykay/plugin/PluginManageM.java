/*
 * Plugin manager model whose merge from model data only does what UIModel's merge does.
 */
package com.hp.marykay.plugin;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class PluginManageM extends UIModel {
	@Override
	public void mergeFromModelData(ModelData modelData) {
		super.mergeFromModelData(modelData);
	}
}
