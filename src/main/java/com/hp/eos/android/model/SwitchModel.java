/*
 * Holds a switch widget's checked state and its two image values, which it fills from ModelData on
 * top of the base UIModel fields.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class SwitchModel extends UIModel {
    private static final long serialVersionUID = 1L;
    private boolean checked;
    private Object  imageOn;
    private Object  imageOff;
    
    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        if ( data.has("checked") ){
            this.checked = data.getBoolean("checked");
        }
        if (data.has("imageOn")){
            // The image values are stored exactly as getObject returns them, without any
            // conversion.
            this.imageOn = data.getObject("imageOn");
        }
        if (data.has("imageOff")){
            this.imageOff = data.getObject("imageOff");
        }
        
    }
    
    public boolean getChecked() {
        return this.checked;
    }
    public void setChecked(final boolean checked) {
        this.checked = checked;
    }
    public Object getImageOn() {
        return imageOn;
    }
    public void setImageOn(Object imageOn) {
        this.imageOn = imageOn;
    }
    public Object getImageOff() {
        return imageOff;
    }
    public void setImageOff(Object imageOff) {
        this.imageOff = imageOff;
    }
    
}
