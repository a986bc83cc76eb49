/*
 * Declares an empty service class with no fields or methods.
 */
package com.hp.eos.android.service;

public class LUA_DownLoadService {
}
