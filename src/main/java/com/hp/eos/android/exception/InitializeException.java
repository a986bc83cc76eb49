/*
 * Checked exception that carries only a message, with no cause or extra fields.
 */
package com.hp.eos.android.exception;

public class InitializeException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitializeException(String msg){
		super(msg);
	}
	
}
