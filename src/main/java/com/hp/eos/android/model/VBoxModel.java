package com.hp.eos.android.model;

/**
 * Model of a container that stacks its visible children from top to bottom. Subitems, layout,
 * overflow and paddings are read by ViewModel.
 */
public class VBoxModel extends ViewModel {

	private static final long serialVersionUID = 1L;

	public VBoxModel() {
	}

}
