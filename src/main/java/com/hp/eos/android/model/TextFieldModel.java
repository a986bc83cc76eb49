/*
 * Extends the label model with text-input settings: password masking, keyboard kind, return type,
 * length limit, placeholder, editability and three event values. mergeFromModelData lets the base
 * class merge first. It then overwrites each field whose key is present and maps the "keyboard"
 * string onto the KeyboardType enum.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class TextFieldModel extends LabelModel {

    private static final long serialVersionUID = 1L;
    private Object  onDoneClick;
    private Object  onfocus;
    private Object  onblur;
    public boolean password = false;
    private String returnType;
    public String  fontName;
    /**
     * Starts as KeyboardTypeDefault; no string in mergeFromModelData maps back to it, so only the
     * setter can restore it.
     */
    public KeyboardType keyboard = KeyboardType.KeyboardTypeDefault;
    
    /**
     * Stays 0 unless the data or the setter supplies a value.
     */
    public int maxLength;
    public String placeholder;
    public boolean editable = true;
    
    public String getReturnType() {
        return returnType;
    }
    
    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }
    
    public Object getOnDoneClick() {
        return onDoneClick;
    }
    
    public void setOnDoneClick(Object onDoneClick) {
        this.onDoneClick = onDoneClick;
    }
    
    public boolean isPassword() {
        return password;
    }
    
    public void setPassword(boolean password) {
        this.password = password;
    }

    @Override
    public String getFontName(){
        return fontName;
    }
    @Override
    public void setFontName(String fontName) {
        this.fontName = fontName;
    }
    public KeyboardType getKeyboard() {
        return keyboard;
    }

    public void setKeyboard(KeyboardType keyboard) {
        this.keyboard = keyboard;
    }
    
    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        if (data.has("password")){
            password = data.getBoolean("password");
        }
        if (data.has("onDoneClick")){
            onDoneClick = data.getObject("onDoneClick");
        }
        if(data.has("returnType")){
          returnType = data.getString("returnType");
        }
        
        if(data.has("fontName")){
          fontName = data.getString("fontName");
        }
        // Matching is exact and case-sensitive. For example, "number" gives KeyboardTypeNumber,
        // but "Number" or "text" matches no branch and keeps the current keyboard value.
        if(data.has("keyboard")){
          String key =  data.getString("keyboard");
          // A null string leaves keyboard unchanged.
          if(key!=null){
            if(key.equals("number")){
              keyboard = KeyboardType.KeyboardTypeNumber;
            }else if(key.equals("emailaddress")){
              keyboard = KeyboardType.KeyboardTypeEmailAddress;
            }else if(key.equals("phone")){
              keyboard = KeyboardType.KeyboardTypePhone;
            }else if(key.equals("url")){
              keyboard = KeyboardType.KeyboardTypeUrl;
            }else if(key.equals("decimal")){
              keyboard = KeyboardType.KeyboardTypeDecimal;
            }
          }
        }
        if(data.has("onfocus")){
          onfocus = data.getObject("onfocus");
        }
        if(data.has("onblur")){
          onblur = data.getObject("onblur");
        }
        if(data.has("maxLength")){
          maxLength = data.getInteger("maxLength");
        }
        if(data.has("placeholder")){
          placeholder = data.getString("placeholder");
        }
        if(data.has("editable")){
          // Passes true as the fallback, the same as the field's initial value.
          editable = data.getBoolean("editable", true);
        }
    }
    
    public Object getOnfocus() {
        return onfocus;
    }

    public void setOnfocus(Object onfocus) {
        this.onfocus = onfocus;
    }

    public Object getOnblur() {
        return onblur;
    }

    public void setOnblur(Object onblur) {
        this.onblur = onblur;
    }

    /**
     * The enum has six kinds; five of them can be reached from the "keyboard" string, and the
     * default is only the starting value.
     */
    public enum KeyboardType{
        KeyboardTypeDefault,
        KeyboardTypeNumber,
        KeyboardTypeEmailAddress,
        KeyboardTypeDecimal,
        KeyboardTypePhone,
        KeyboardTypeUrl,
    }

    public int getMaxLength() {
        return maxLength;
    }
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
    public String getPlaceholder() {
        return placeholder;
    }
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }
    public boolean getEditable() {
        return editable;
    }
    public void setEditable(boolean edit) {
        this.editable = edit;
    }
    
}
