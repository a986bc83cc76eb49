package com.hp.eos.android.model;

/**
 * Model of a container that lines its visible children up from left to right. Subitems, layout,
 * overflow and paddings are read by ViewModel.
 */
public class HBoxModel extends ViewModel {

	private static final long serialVersionUID = 1L;

	public HBoxModel() {
	}

}
