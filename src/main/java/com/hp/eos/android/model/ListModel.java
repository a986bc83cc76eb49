/*
 * Describes a list widget, marked deprecated, with row, section and index settings kept as untyped
 * objects, plus a template of child widget models. mergeFromModelData reads the nested "template"
 * child of the model data, taking groupBy and indexable from it and building each of header, body,
 * footer, sectionHeader and sectionFooter through WidgetFactory when its key is present. clone
 * copies those five child models one by one, so a cloned list can change its template children
 * without touching the original's.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.WidgetFactory;

@Deprecated
public class ListModel extends UIModel {

    private static final long serialVersionUID = 1L;

    /**
     * 数据行记录数
     */
    public Object row_count;

    /**
     * 数据行高度
     */
    public Object row_height;

    /**
     * 数据记录内容
     */
    public Object row_data;

    /**
     * 每行的排版布局
     */
    public Object row_layout;

    /**
     * 数据段表头数据
     */
    public Object section_header_data;

    /**
     * 数据段数量
     */
    public Object section_count;

    /**
     * 数据段高度
     */
    public Object section_header_height;

    /**
     * 数据段底部高度
     */
    public Object section_footer_height;

    /**
     * 数据段底部数据
     */
    public Object section_footer_data;

    /**
     * 索引展示列表
     */
    public Object index_titles;

    /**
     * 索引展示对应的标题
     */
    public Object title_index;

    /**
     * 分组关键字
     */
    private String groupBy;

    /**
     * 头部控件
     */
    private UIModel header;

    /**
     * 主体控件
     */
    private UIModel body;

    /**
     * 底部控件
     */
    private UIModel footer;

    /**
     * 分段控件
     */
    private UIModel sectionHeader;

    /**
     * 分段底部控件
     */
    private UIModel sectionFooter;

    /**
     * 是否可索引
     */
    private boolean indexable;

    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);

        // With no template key, groupBy, indexable and the five child models keep their current
        // values.
        if (modelData.has("template")) {
            ModelData model = modelData.getChild("template");
            if (model.has("groupBy")) {
                this.groupBy = model.getString("groupBy");
            }
            if (model.has("indexable")) {
                indexable = model.getBoolean("indexable");
            }
            // Each present child is built into a new model that replaces any earlier one; a child
            // missing from this template keeps the previous model rather than being cleared.
            if (model.has("header")) {
                this.header =
                        WidgetFactory.createModel(model
                                .getChild("header"));
            }
            if (model.has("body")) {
                this.body =
                        WidgetFactory.createModel(model
                                .getChild("body"));
            }
            if (model.has("footer")) {
                this.footer =
                        WidgetFactory.createModel(model
                                .getChild("footer"));
            }
            if (model.has("sectionHeader")) {
                this.sectionHeader =
                        WidgetFactory.createModel(model
                                .getChild("sectionHeader"));
            }
            if (model.has("sectionFooter")) {
                this.sectionFooter =
                        WidgetFactory.createModel(model
                                .getChild("sectionFooter"));
            }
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

    /**
     * Starts from the parent's clone, then gives the copy its own clones of each non-null child
     * model; null children stay null.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ListModel model = (ListModel) super.clone();
        if (header != null) {
            model.header = (UIModel) header.clone();
        }
        if (body != null) {
            model.body = (UIModel) body.clone();
        }
        if (footer != null) {
            model.footer = (UIModel) footer.clone();
        }
        if (sectionFooter != null) {
            model.sectionFooter = (UIModel) sectionFooter.clone();
        }
        if (sectionHeader != null) {
            model.sectionHeader = (UIModel) sectionHeader.clone();
        }
        // String.toString returns the same string, and since strings are immutable, sharing it
        // between the two models is harmless.
        if (groupBy != null) {
            model.groupBy = groupBy.toString();
        }
        model.indexable = indexable;
        return model;
    }

    public boolean isIndexable() {
        return indexable;
    }

    public void setIndexable(boolean indexable) {
        this.indexable = indexable;
    }
}
