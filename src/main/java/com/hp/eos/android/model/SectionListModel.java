/*
 * Holds the settings for a sectioned list widget and fills them from a ModelData tree.
 * mergeFromModelData reads layout pieces from a nested "template" child. Those pieces are groupBy,
 * indexable and five sub-models that WidgetFactory builds. It reads drag-down, index-label and
 * section/row values from the top level of the same data. clone gives the copy its own clones of
 * the five sub-models, and getters and setters expose most fields to the rendering side.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.WidgetFactory;

public class SectionListModel extends UIModel {
    private static final long serialVersionUID = 1L;
    /**
     * groupBy and indexable are only ever read from the "template" child, never from the top-level
     * data.
     */
    private String groupBy;
    private boolean indexable;
    /**
     * The five UIModel fields below are built by WidgetFactory from template children, and clone
     * replaces each non-null one with its own clone.
     */
    private UIModel header;
    private UIModel body;
    private UIModel footer;
    private UIModel sectionHeader;
    private UIModel sectionFooter;
    /**
     * These public Object fields keep whatever data.getObject returned, with no conversion; each
     * is read from the top-level data, not from the template.
     */
    public Object onDragDownStateChanged;
    public Object onDragDownAction;
    public Object dragDownLayout;
    public float dragDownMinMovement;
    /**
     * Stays false unless a merge finds a "splitMotionEvents" key.
     */
    public boolean splitMotionEvents = false;
    public Object indexLableTextColor;
    /**
     * A starting value of 10 matches the fallback passed to getFloat in mergeFromModelData, so an
     * absent key and the fallback both give 10.
     */
    public float indexLableTextSize = 10;
    public Object section_header_height;
    public Object section_footer_height;
    public Object section_header_data;
    public Object section_footer_data;
    public Object section_count;
    public Object row_count;
    public Object row_layout;
    public Object row_data;
    public Object row_action;
    public Object row_height;
    public Object index_titles;
    public Object title_index;
    public Object row_moveable;
    public Object row_onmove;
    

    @Override
    public void mergeFromModelData(ModelData data) {
        // The base class merges first, so its shared fields are filled before the list-specific
        // ones below.
        super.mergeFromModelData(data);
        // Without a "template" child, none of groupBy, indexable or the five sub-models change.
        if (data.has("template")) {
            ModelData tplData = data.getChild("template");
            if (tplData.has("groupBy")) {
                groupBy = tplData.getString("groupBy");
            }

            if (tplData.has("indexable")) {
                indexable = tplData.getBoolean("indexable");
            }

            // A present key builds a fresh model that replaces any earlier one; nothing is merged
            // into the old sub-model.
            if (tplData.has("header")) {
                header = WidgetFactory.createModel(tplData.getChild("header"));
            }

            if (tplData.has("body")) {
                body = WidgetFactory.createModel(tplData.getChild("body"));
            }

            if (tplData.has("footer")) {
                footer = WidgetFactory.createModel(tplData.getChild("footer"));
            }

            if (tplData.has("sectionHeader")) {
                sectionHeader = WidgetFactory.createModel(tplData.getChild("sectionHeader"));
            }
            
            if (tplData.has("sectionFooter")) {
                sectionFooter = WidgetFactory.createModel(tplData.getChild("sectionFooter"));
            }
        }
        
        // From here on, keys are looked up on the top-level data rather than on tplData.
        if(data.has("dragDownMinMovement")){
          this.dragDownMinMovement = data.getFloat("dragDownMinMovement");
        }
        
        if(data.has("onDragDownStateChanged")){
          onDragDownStateChanged = data.getObject("onDragDownStateChanged");
        }
        
        if(data.has("onDragDownAction")){
          onDragDownAction = data.getObject("onDragDownAction");
        }
        
        if(data.has("dragDownLayout")){
          dragDownLayout = data.getObject("dragDownLayout");
        }
        
        if(data.has("splitMotionEvents")){
          splitMotionEvents = data.getBoolean("splitMotionEvents");
        }
        if(data.has("section_header_height")){
          section_header_height = data.getObject("section_header_height");
        }
        if(data.has("section_header_data")){
          section_header_data = data.getObject("section_header_data");
        }
        if(data.has("section_footer_height")){
          section_footer_height = data.getObject("section_footer_height");
        }
        if(data.has("section_footer_data")){
          section_footer_data = data.getObject("section_footer_data");
        }
        if(data.has("section_count")){
          section_count = data.getObject("section_count");
        }
        if(data.has("row_count")){
          row_count = data.getObject("row_count");
        }
        if(data.has("row_layout")){
          row_layout = data.getObject("row_layout");
        }
        if(data.has("row_data")){
          row_data = data.getObject("row_data");
        }
        if(data.has("row_action")){
          row_action = data.getObject("row_action");
        }
        if(data.has("row_height")){
          row_height = data.getObject("row_height");
        }
        if(data.has("index_titles")){
          index_titles = data.getObject("index_titles");
        }
        if(data.has("title_index")){
          title_index = data.getObject("title_index");
        }
        if(data.has("row_moveable")){
          row_moveable = data.getObject("row_moveable");
        }
        if(data.has("row_onmove")){
          row_onmove = data.getObject("row_onmove");
        }
        if(data.has("indexLableTextColor")){
          indexLableTextColor = data.getObject("indexLableTextColor");
        }
        if(data.has("indexLableTextSize")){
          // The fallback argument 10 is the same as the field's initial value.
          indexLableTextSize = data.getFloat("indexLableTextSize",10);
        }
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public UIModel getHeader() {
        return header;
    }

    public void setHeader(UIModel header) {
        this.header = header;
    }

    public UIModel getBody() {
        return body;
    }

    public void setBody(UIModel body) {
        this.body = body;
    }

    public UIModel getFooter() {
        return footer;
    }

    public void setFooter(UIModel footer) {
        this.footer = footer;
    }

    public UIModel getSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(UIModel sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public UIModel getSectionFooter() {
        return sectionFooter;
    }

    public void setSectionFooter(UIModel sectionFooter) {
        this.sectionFooter = sectionFooter;
    }

    public Object getDragDownLayout() {
        return dragDownLayout;
    }

    public void setDragDownLayout(Object dragDownLayout) {
        this.dragDownLayout = dragDownLayout;
    }

    public float getDragDownMinMovement() {
        return dragDownMinMovement;
    }

    public void setDragDownMinMovement(float dragDownMinMovement) {
        this.dragDownMinMovement = dragDownMinMovement;
    }

    public Object getOnDragDownStateChanged() {
        return onDragDownStateChanged;
    }

    public void setOnDragDownStateChanged(Object onDragDownStateChanged) {
        this.onDragDownStateChanged = onDragDownStateChanged;
    }

    public Object getOnDragDownAction() {
        return onDragDownAction;
    }

    public void setOnDragDownAction(Object onDragDownAction) {
        this.onDragDownAction = onDragDownAction;
    }
    public float getIndexLableTextSize() {
        return indexLableTextSize;
    }

    public void setIndexLableTextSize(float indexLableTextSize) {
        this.indexLableTextSize = indexLableTextSize;
    }
    public Object getIndexLableTextColor() {
        return indexLableTextColor;
    }

    public void setIndexLableTextColor(Object indexLableTextColor) {
        this.indexLableTextColor = indexLableTextColor;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SectionListModel model = (SectionListModel) super.clone();

        if (this.header != null) {
            model.header = (UIModel) this.header.clone();
        }

        if (this.body != null) {
            model.body = (UIModel) this.body.clone();
        }

        if (this.footer != null) {
            model.footer = (UIModel) this.footer.clone();
        }

        if (this.sectionFooter != null) {
            model.sectionFooter = (UIModel) this.sectionFooter.clone();
        }

        if (this.sectionHeader != null) {
            model.sectionHeader = (UIModel) this.sectionHeader.clone();
        }

        // String.toString returns the same instance, and because strings are immutable both models
        // can hold it.
        if (this.groupBy != null) {
            model.groupBy = groupBy.toString();
        }

        model.indexable = this.indexable;
        return model;
    }

    public boolean isIndexable() {
        return indexable;
    }

    public void setIndexable(boolean indexable) {
        this.indexable = indexable;
    }

    public boolean isSplitMotionEvents() {
        return splitMotionEvents;
    }

    public void setSplitMotionEvents(boolean splitMotionEvents) {
        this.splitMotionEvents = splitMotionEvents;
    }
}
