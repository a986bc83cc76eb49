package com.hp.eos.android.service;

/**
 * A service that ESRegistry can build and hand to Lua by name.
 */
public interface IService {

	/**
	 * true: the first instance is cached and returned for every later lookup; false: every lookup
	 * builds a new instance.
	 */
	boolean singleton();
}
