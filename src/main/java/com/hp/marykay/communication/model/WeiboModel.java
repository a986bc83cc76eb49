/*
 * Holds the settings for a Weibo login exchange: an app key and secret as strings, plus four
 * untyped callback values, all copied from model data when the framework merges it.
 */
package com.hp.marykay.communication.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class WeiboModel extends UIModel {

    public Object success;

    public Object fail;

    public Object loginfailed;

    public Object loginsucceed;

    public String appkey;

    public String appsecret;

    @Override
    public void mergeFromModelData(ModelData modelData) {
        // Base fields are merged first, and then the six keys below are read one by one.
        super.mergeFromModelData(modelData);

        success = modelData.getObject("success");
        fail = modelData.getObject("fail");
        loginfailed = modelData.getObject("loginfailed");
        loginsucceed = modelData.getObject("loginsucceed");
        appkey = modelData.getString("appkey");
        appsecret = modelData.getString("appsecret");
    }
}
