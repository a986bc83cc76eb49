/*
 * A UI model that holds a float score and an integer count read from model data.
 */
package com.hp.marykay.channel.view;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class ScoreViewModel extends UIModel {
	private float scoreValue = 0.0f;
	private int maxCount;
	@Override
	public void mergeFromModelData(ModelData modelData) {
		super.mergeFromModelData(modelData);
		if (modelData.has("scoreValue"))
			scoreValue = modelData.getFloat("scoreValue",0.0f);
		if (modelData.has("maxCount"))
			maxCount = modelData.getInteger("maxCount");
	}
	public float getScoreValue() {
		return scoreValue;
	}
	public void setScoreValue(float scoreValue) {
		this.scoreValue = scoreValue;
	}
	public int getMaxCount() {
		return maxCount;
	}
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
}
