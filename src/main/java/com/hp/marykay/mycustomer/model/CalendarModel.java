/*
 * Holds a single untyped "params" value for a calendar element, read from model data after
 * UIModel's own merge and exposed unchanged through a plain getter and setter pair.
 */
package com.hp.marykay.mycustomer.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class CalendarModel extends UIModel {
    private static final long serialVersionUID = 1L;

    private Object params;

    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        this.params = modelData.getObject("params");
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }
}
