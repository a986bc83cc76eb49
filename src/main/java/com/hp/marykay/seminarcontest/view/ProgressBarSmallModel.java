/*
 * Holds the progress fraction and animation duration in seconds for the small progress bar widget,
 * read from model data when present and updated through the setters.
 */
package com.hp.marykay.seminarcontest.view;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class ProgressBarSmallModel extends UIModel {

	private static final String TAG = "ProgressBarSmallModel";
	private float progress;
	private int animationDuration;
	
	@Override
	public void mergeFromModelData(ModelData data) {
		super.mergeFromModelData(data);
		// Keys absent from the data leave the current values untouched; a duration never set stays
		// 0, which makes the widget skip animation.
		if(data.has("progress")){
			progress = data.getFloat("progress", 0f);
		}
		if(data.has("animationDuration")){
			animationDuration = data.getInteger("animationDuration", 5);
		}
	}

	public float getProgress() {
		return progress;
	}
	
	public void setProgress(float progress){
		this.progress = progress;
	}
	
	public int getAnimationDuration(){
		return animationDuration;
	}
	
	public void setAnimationDuration(int animationDuration){
		this.animationDuration = animationDuration;
	}
}
