/*
 * Carries the two script callbacks that the contact widget uses, read from the "success" and
 * "fail" keys of the model data on merge, with a plain getter and setter for each.
 */
package com.hp.marykay.contact;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.luajava.LuaFunction;

public class ContactModel extends UIModel {

    private LuaFunction successFunction;
    private LuaFunction fialFunction;

    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        // Each cast throws ClassCastException if its key holds a value that is not a LuaFunction.
        successFunction = (LuaFunction)modelData.getObject("success");
        fialFunction = (LuaFunction)modelData.getObject("fail");
    }

    public LuaFunction getSuccessFunction() {
        return successFunction;
    }

    public void setSuccessFunction(LuaFunction successFunction) {
        this.successFunction = successFunction;
    }

    public LuaFunction getFialFunction() {
        return fialFunction;
    }

    public void setFialFunction(LuaFunction fialFunction) {
        this.fialFunction = fialFunction;
    }
}
