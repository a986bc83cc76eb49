/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no package registry serves: only the members
 * this app calls. In xUtils it loads bitmaps into views; the app only ever constructs it.
 */
package com.lidroid.xutils;

import android.content.Context;

/**
 * Bitmap loader bound to the application context it is made with.
 */
public class BitmapUtils {

    private final Context context;

    public BitmapUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
