package com.hp.eos.android.model;

/**
 * Model of a multi-line text input. It takes the keys of the single-line text field: text,
 * placeholder, keyboard, maxLength, editable, fonts, colour and the onchange, onfocus, onblur and
 * onDoneClick events.
 */
public class TextAreaModel extends TextFieldModel {

	private static final long serialVersionUID = 1L;

	public TextAreaModel() {
	}

}
