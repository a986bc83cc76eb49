/*
 * Keeps four values read from model data under the keys onTurnPage, willTurnPage, onPageTouched
 * and onBookParsed, each stored as an untyped Object after UIModel's own merge. The getters and
 * setters pass them through unchanged, and the class itself does nothing else with them.
 */
package com.hp.marykay.mycustomer.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class MoueeBookViewModel extends UIModel {

    private final static String TAG = "MoueeBookViewModel";

    private Object onTurnPage;
    private Object willTurnPage;

    private Object onPageTouched;

    private Object onBookParsed;

    @Override
    public void mergeFromModelData(ModelData modelData) {
        // Each merge overwrites all four fields with no presence check, so an absent key replaces
        // any value left by an earlier merge.
        super.mergeFromModelData(modelData);
        onTurnPage = modelData.getObject("onTurnPage");
        willTurnPage = modelData.getObject("willTurnPage");
        onPageTouched = modelData.getObject("onPageTouched");
        onBookParsed = modelData.getObject("onBookParsed");
    }

    public Object getOnTurnPage() {
        return onTurnPage;
    }

    public void setOnTurnPage(Object onTurnPage) {
        this.onTurnPage = onTurnPage;
    }

    public Object getWillTurnPage() {
        return willTurnPage;
    }

    public void setWillTurnPage(Object willTurnPage) {
        this.willTurnPage = willTurnPage;
    }

    public Object getOnPageTouched() {
        return onPageTouched;
    }

    public void setOnPageTouched(Object onPageTouched) {
        this.onPageTouched = onPageTouched;
    }

    public Object getOnBookParsed() {
        return onBookParsed;
    }

    public void setOnBookParsed(Object onBookParsed) {
        this.onBookParsed = onBookParsed;
    }
}
