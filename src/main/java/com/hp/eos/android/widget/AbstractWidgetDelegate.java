package com.hp.eos.android.widget;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.luajava.LuaTableCompatibleIndex;
import com.hp.eos.luajava.LuaTableCompatibleNewIndex;
import com.hp.eos.luajava.PackedArray;

import java.util.Map;

/**
 * Lets Lua code read and write a widget as if it were a table, along with the delegate calls.
 */
public interface AbstractWidgetDelegate extends Delegate, LuaTableCompatibleNewIndex, LuaTableCompatibleIndex {

    void reload();

    Object _LUA_getModel();

    void setDataProvider(Map<?, ?> delegate);
    
    void reset();
    
    void mark();
    
    void onRemove();
    
    void suspendLayout();
    
    void resumeLayout();
    
    /**
     * Layout style and options are untyped here; the implementing widget decides what it accepts.
     */
    void resumeLayout(Object layoutStyle);
    
    void resumeLayout(Object layoutStyle, Object layoutOptions);
    
    void setTransform(Object matrix);

    /**
     * Returns the widget frame packed for hand-over to Lua.
     */
    PackedArray getRect();

    /**
     * Get the alpha of widget.
     *
     * @return the value of alpha e.g. 1.0
     */
    float getAlpha();

    /**
     * Set the alpha of widget.
     *
     * @param alpha The value of alpha e.g. 1.0
     */
    void setAlpha(float alpha);

    /**
     * Get an image of view.
     *
     * @return snapshot of view
     */
    LuaImage getSnapshot();

    /**
     * Get an image of view content.
     *
     * @return snapshot of view content
     */
    LuaImage getContentSnapshot();

    /**
     * Get the view transform.
     *
     * @return An object representing transform data
     */
    Object getTransform();

    /**
     * Get the XML of view.
     *
     * @return The XML of view
     */
    String getXml();

    PackedArray _LUA_getMarginOnView(ViewWidget<ViewModel> self);

    /**
     * Style entries arrive as a string-keyed map with values of any type.
     */
    void _LUA_setStyle(Map<String, ?> keyObjParam);
}
