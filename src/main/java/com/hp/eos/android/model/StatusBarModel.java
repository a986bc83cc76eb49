/*
 * A plain value object for status bar appearance: transparency, colour, visibility and a style
 * string, compared by value through equals and hashCode.
 */
package com.hp.eos.android.model;

public class StatusBarModel {
    public static final String STATUSBAR_STYLE_DEFAULT = "style.default";
    public static final String STATUSBAR_STYLE_LIGHTCONTENT = "style.lightcontent";
    public boolean isTransparent;
    /**
     * An ARGB int; 0xffffffff has every channel at full, which is -1 as a signed int.
     */
    public int backgroundColor = 0xffffffff; // white
    public boolean isHidden;
    /**
     * Must stay non-null, because equals and hashCode call methods on it directly.
     */
    public String style = "";

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        StatusBarModel that = (StatusBarModel) o;

        if (isTransparent != that.isTransparent)
            return false;
        if (backgroundColor != that.backgroundColor)
            return false;
        if (isHidden != that.isHidden)
            return false;
        // Equality needs all four fields to match; style is compared last and by content.
        return style.equals(that.style);

    }

    @Override
    public int hashCode() {
        // With the defaults (false, -1, false, "") the result goes 0, then 31*0-1 = -1, then
        // 31*-1+0 = -31, then 31*-31+0 = -961.
        int result = (isTransparent ? 1 : 0);
        result = 31 * result + backgroundColor;
        result = 31 * result + (isHidden ? 1 : 0);
        result = 31 * result + style.hashCode();
        return result;
    }
}
