/*
 * Holds the settings of a button widget: its label, font, colour, alignment, touch feedback flag
 * and three event handler objects. mergeFromModelData copies each field only when the model data
 * has that key, so absent keys keep their current values, and it then sets the background scale to
 * "fill" when the merged value is empty. destory runs the parent's cleanup and then passes each
 * handler object to OSUtils.unref.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.OSUtils;

import org.apache.commons.lang.StringUtils;

public class ButtonModel extends UIModel {

    public static final float base_size = 18f;

    private static final long serialVersionUID = 1L;

    /**
     * title
     */
    public Object label;

    /**
     * 控件事件
     */
    public Object onclick;
    public Object onmousedown;
    public Object onmouseup;

    /**
     * 字体名称
     */
    public String fontName;

    /**
     * 字体大小
     */
    public float fontSize = Float.NaN;

    /**
     * 字体颜色
     */
    public Object color;

    /**
     * 是否是粗体
     */
    public boolean bold;

    /**
     * 是否加下划线
     */
    public boolean underline;

    /**
     * 排版方式
     */
    public String align;

    /**
     * Starts true; mergeFromModelData replaces it only when the data has a showsTouch key.
     */
    public boolean showsTouch = true;

    public Object getLabel() {
        return label;
    }

    /**
     * The parent's cleanup runs first, then the three handler objects are unreferenced in turn.
     */
    @Override
    public void destory() {
        super.destory();
        OSUtils.unref(onclick);
        OSUtils.unref(onmousedown);
        OSUtils.unref(onmouseup);
    }

    public void setLabel(Object label) {
        this.label = label;
    }

    public Object getOnclick() {
        return onclick;
    }

    public void setOnclick(Object onclick) {
        this.onclick = onclick;
    }

    /**
     * The parent merge runs first, so the inherited background scale is already merged when the
     * "fill" default is checked further down.
     */
    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);

        if (modelData.has("label")) {
            // label is read as a string although the field is typed Object, while the handlers and
            // colour keep whatever object the data holds.
            this.label = modelData.getString("label");
        }
        if (modelData.has("onclick")) {
            this.onclick = modelData.getObject("onclick");
        }

        if (modelData.has("fontName")) {
            this.fontName = modelData.getString("fontName");
        }
        if (modelData.has("fontSize")) {
            this.fontSize = modelData.getFloat("fontSize");
        }
        if (modelData.has("color")) {
            this.color = modelData.getObject("color");
        }
        if (modelData.has("bold")) {
            this.bold = modelData.getBoolean("bold");
        }

        if (modelData.has("underline")) {
            this.underline = modelData.getBoolean("underline");
        }

        if (modelData.has("align")) {
            this.align = modelData.getString("align");
        }
        if (modelData.has("onmousedown")) {
            this.onmousedown = modelData.getObject("onmousedown");
        }
        if (modelData.has("onmouseup")) {
            this.onmouseup = modelData.getObject("onmouseup");
        }
        
        // Only an empty or missing background scale is replaced; a value from the data or set
        // earlier is kept.
        if (StringUtils.isEmpty(this.getBackgroundScale())) {
            this.setBackgroundScale("fill");
        }
        
        if(modelData.has("showsTouch")) {
            showsTouch = modelData.getBoolean("showsTouch");
        }
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public Object getColor() {
        return color;
    }

    public void setColor(Object color) {
        this.color = color;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public Object getOnmousedown() {
        return onmousedown;
    }

    public void setOnmousedown(Object onmousedown) {
        this.onmousedown = onmousedown;
    }

    public Object getOnmouseup() {
        return onmouseup;
    }

    public void setOnmouseup(Object onmouseup) {
        this.onmouseup = onmouseup;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }
}
