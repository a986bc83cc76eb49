/*
 * Crops images to a centred square and scales them so the shorter side hits a target length. For
 * example, getSquare on a 400×300 image crops x=50, y=0, 300×300, and scale(img, 150) on it gives
 * 200×150, keeping the aspect ratio.
 */
package com.hp.marykay.scenecamera.util;

import com.hp.eos.android.data.LuaImage;

public class LuaImageUtil {

    public static LuaImage getSquare(LuaImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int s = w > h ? h : w;
        int x = w > h ? (w - h) / 2 : 0;
        int y = w > h ? 0 : (h - w) / 2;
        LuaImage cropImg = img.crop(x, y, s, s);
        return cropImg;
    }

    public static LuaImage scale(LuaImage img, int len) {
        int width = img.getWidth();
        int height = img.getHeight();
        int w = width > height ? (int)(1.0f * width / height * len) : len;
        int h = height > width ? (int)(1.0f * height / width * len) : len;
        return img.scale(w, h);
    }

}
