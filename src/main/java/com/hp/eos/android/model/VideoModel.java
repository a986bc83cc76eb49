/*
 * Extends the base widget model with media playback attributes. After the base merge,
 * mergeFromModelData reads the callbacks, the source, and the playback time and rate, and turns
 * named options into numeric code strings in the *Name fields. getScalingMode and getControlStyle
 * turn the codes back into names. A black background is filled in when none is set.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class VideoModel extends UIModel {

	private static final long serialVersionUID = 1L;

	/**
	 * 当前音/视频的时间点
	 */
	public float currentPlaybackTime;

	/**
	 * 当前播放速率
	 */
	public float currentPlaybackRate;
	/**
	 * Defaults before any merge: code "0" for scaling, control style and repeat, and "1" for
	 * source type, which parseSourceType gives only for "Streaming".
	 */
	public String scalingModeName = "0";
	public String controlStyleName = "0";
	public String repeatModeName = "0";
	public String sourceTypeName = "1";

	public String src;

	public Object onloadstate;
	public Object onplaybackstate;
	public Object onpreparedtoplay;
	public Object onplaybackfinish;

	@Override
	public void mergeFromModelData(ModelData data) {
		super.mergeFromModelData(data);

		if (data.has("onloadstate")) {
			onloadstate = data.getObject("onloadstate");
		}

		if (data.has("onplaybackstate")) {
			onplaybackstate = data.getObject("onplaybackstate");
		}

		if (data.has("onpreparedtoplay")) {
			onpreparedtoplay = data.getObject("onpreparedtoplay");
		}

		if (data.has("onplaybackfinish")) {
			onplaybackfinish = data.getObject("onplaybackfinish");
		}

		if (data.has("scalingMode")) {
			// Any object is accepted; the parse methods compare its string form, so a key present
			// with an unknown value resets the code to "0".
			parseScalingMode(data.getObject("scalingMode"));
		}

		if (data.has("controlStyle")) {
			parseControlStyle(data.getObject("controlStyle"));
		}

		if (data.has("repeatMode")) {
			parseRepeatMode(data.getObject("repeatMode"));
		}

		if (data.has("sourceType")) {
			parseSourceType(data.getObject("sourceType"));
		}

		if (data.has("src")) {
			src = data.getString("src");
		}

		if (data.has("currentPlaybackTime")) {
			// getFloat is given 0 as its fallback value for both playback numbers.
			currentPlaybackTime = data.getFloat("currentPlaybackTime", 0);
		}

		if (data.has("currentPlaybackRate")) {
			currentPlaybackRate = data.getFloat("currentPlaybackRate", 0);
		}

		// Runs after the base merge, so an explicit backgroundColor wins; the default is reapplied
		// on any merge where the color is still null.
		if (backgroundColor == null) {
			backgroundColor = "#000000";
		}
	}

	public void parseScalingMode(Object scalingMode) {
		// Concatenating with "" turns null into "null", which falls through to "0"; matches are
		// exact and case-sensitive, so "AspectFill" gives "2" but "aspectfill" gives "0".
		String sm = "" + scalingMode;
		if ("AspectFit".equals(sm)) {
			this.scalingModeName = "3";
		} else if ("AspectFill".equals(sm)) {
			this.scalingModeName = "2";
		} else if ("Fill".equals(sm)) {
			this.scalingModeName = "1";
		} else {
			this.scalingModeName = "0";
		}
	}

	public String getScalingMode() {
		// Code "0" or any unknown code returns null, so only the three named modes round-trip
		// through parseScalingMode.
		if ("3".equals(scalingModeName)) {
			return "AspectFit";
		}

		if ("2".equals(scalingModeName)) {
			return "AspectFill";
		}

		if ("1".equals(scalingModeName)) {
			return "Fill";
		}

		return null;
	}

	public void parseControlStyle(Object controlStyle) {
		// Maps "Default", "Embedded" and "Fullscreen" to "1", "2" and "3"; note that "2" here is
		// Embedded, not the third name in source order.
		String sm = "" + controlStyle;
		if ("Embedded".equals(sm)) {
			this.controlStyleName = "2";
		} else if ("Fullscreen".equals(sm)) {
			this.controlStyleName = "3";
		} else if ("Default".equals(sm)) {
			this.controlStyleName = "1";
		} else {
			this.controlStyleName = "0";
		}
	}

	public String getControlStyle() {
		if ("2".equals(controlStyleName)) {
			return "Embedded";
		}

		if ("3".equals(controlStyleName)) {
			return "Fullscreen";
		}

		if ("1".equals(controlStyleName)) {
			return "Default";
		}

		return null;
	}

	public void parseRepeatMode(Object repeatMode) {
		String sm = "" + repeatMode;
		if ("One".equals(sm)) {
			this.repeatModeName = "1";
		} else {
			this.repeatModeName = "0";
		}
	}

	public void parseSourceType(Object sourceType) {
		// An absent key keeps the default "1", but a present value other than "Streaming" sets
		// "0".
		String sm = "" + sourceType;
		if ("Streaming".equals(sm)) {
			this.sourceTypeName = "1";
		} else {
			this.sourceTypeName = "0";
		}
	}

	public float getCurrentPlaybackTime() {
		return this.currentPlaybackTime;
	}

	public void setCurrentPlaybackTime(float currentPlaybackTime) {
		this.currentPlaybackTime = currentPlaybackTime;
	}

}
