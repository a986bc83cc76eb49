package com.hp.eos.android.model;

/**
 * Model of the busy indicator. It reads no keys of its own: frame, margins, background and the
 * other common properties come from UIModel.
 */
public class BusyModel extends UIModel {

	private static final long serialVersionUID = 1L;

	public BusyModel() {
	}

}
