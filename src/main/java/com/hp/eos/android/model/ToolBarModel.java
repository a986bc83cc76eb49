/*
 * Builds a toolbar's list of items from ModelData. Each child under "subitems" becomes a
 * ToolBarItemModel, and updateItemModel decides from its "qName" whether it is a button, a
 * flexible space or a fixed-width space. The item fields are package-private, and updateItemModel
 * writes them directly. clone copies the list so that the copy holds its own item objects.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ToolBarModel extends UIModel {
    private static final long serialVersionUID = 1L;
    private List<ToolBarItemModel> subitems;
    
    /**
     * Fixed space carries a width; fill space has none; button items use label, image, onclick,
     * done and border.
     */
    public static enum ToolBarItemMType {
        ToolBarItemMTypeButton,
        ToolBarItemMTypeSpaceFill,
        ToolBarItemMTypeSpaceFix
    }
    
    /**
     * A single toolbar entry; which of its fields matter depends on type, as set by
     * updateItemModel.
     */
    public static class ToolBarItemModel implements Cloneable,Serializable {
        private static final long serialVersionUID = 1L;
        ToolBarItemMType type;
        String label;
        String image;
        String onclick;
        boolean done;
        PNum width;
        boolean border;
        
        public ToolBarItemMType getType() {
            return type;
        }

        public void setType(ToolBarItemMType type) {
            this.type = type;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getOnclick() {
            return onclick;
        }

        public void setOnclick(String onclick) {
            this.onclick = onclick;
        }

        public PNum getWidth() {
            return width;
        }

        public void setWidth(PNum width) {
            this.width = width;
        }

        public boolean isDone() {
            return done;
        }

        public void setDone(boolean done) {
            this.done = done;
        }

        public boolean isBorder() {
            return border;
        }

        public void setBorder(boolean border) {
            this.border = border;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }       
    }
    
    @Override
    public void mergeFromModelData( ModelData data ) {
        super.mergeFromModelData(data);
        
        // A new list is made on every merge, so items from an earlier merge are dropped, not added
        // to.
        this.subitems = new ArrayList<ToolBarItemModel>();
        
        // Items are added in the order that each() returns the children.
        for( ModelData item : data.each("subitems") ){
            ToolBarItemModel m = new ToolBarItemModel();
            updateItemModel(m,item);
            this.subitems.add(m);
        }
    }
    
    public static void updateItemModel( ToolBarItemModel m, ModelData data ){
        // A null qName leaves every field of m untouched, so the item keeps a null type.
        final String type = data.getString("qName");
        if( type != null ){
            if( type.equals("space") ){
                Object w = data.getObject("width");
                // For example, a space with width 20 becomes SpaceFix with a PNum made from 20,
                // and a space without a width becomes SpaceFill with width left null.
                if( w!= null ){
                    m.type = ToolBarItemMType.ToolBarItemMTypeSpaceFix;
                    m.width = PNum.pnumWithObject(w);
                }else{
                    m.type = ToolBarItemMType.ToolBarItemMTypeSpaceFill;
                }
            }else{
                // Any qName other than "space" counts as a button, and its five fields are read
                // whether or not the keys are present.
                m.type = ToolBarItemMType.ToolBarItemMTypeButton;
                m.label = data.getString("label");
                m.image = data.getString("image");
                m.onclick = data.getString("onclick");
                m.done = data.getBoolean("done");
                m.border = data.getBoolean("border");
            }
        }
        
    }
    
    
    @Override
    public Object clone() throws CloneNotSupportedException{
        final ToolBarModel model = (ToolBarModel)super.clone();
        
        // Each item is cloned into a fresh list, so adding, removing or editing items in the copy
        // does not change this model's items.
        final List<ToolBarItemModel> list = new ArrayList<ToolBarModel.ToolBarItemModel>();
        for( ToolBarItemModel its : this.subitems ){
            final ToolBarItemModel mm = (ToolBarItemModel) its.clone();
            list.add(mm);
        }
        model.subitems = list;
        return model;
    }

    public List<ToolBarItemModel> getSubitems() {
        return subitems;
    }

    public void setSubitems(List<ToolBarItemModel> subitems) {
        this.subitems = subitems;
    }
}
