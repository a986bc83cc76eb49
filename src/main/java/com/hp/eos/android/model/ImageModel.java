/*
 * Holds an image widget's source, display scale and placeholder; mergeFromModelData takes each of
 * the three from the model data only when its key is present, after the parent's merge.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class ImageModel extends UIModel {

    private static final long serialVersionUID = 1L;
    /**
     * 图片源
     */
    public Object src;

    /**
     * 图片显示类型
     */
    public String scale;

    /**
     * 占位图片
     */
    public String placeholder;

    public Object getSrc() {
        return src;
    }

    public void setSrc(Object src) {
        this.src = src;
    }

    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);

        // src keeps the data's object as is, while scale and placeholder are read as strings.
        if (modelData.has("src")) {
            this.src = modelData.getObject("src");
        }

        if (modelData.has("scale")) {
            this.scale = modelData.getString("scale");
        }
        if (modelData.has("placeholder")) {
            this.placeholder = modelData.getString("placeholder");
        }
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public String toString() {
        // Prints only the class name and src, for example <com.hp.eos.android.model.ImageModel
        // src=a.png>.
        return "<" + getClass().getName() + " src=" + src + ">";
    }
}
