/*
 * Declares an empty class with no fields or methods.
 */
package com.hp.eos.android.activity;

public class HydraPageController {
}
