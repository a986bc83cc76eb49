package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

import java.util.Map;

/**
 * 标签模型
 */
public class LabelModel extends UIModel
{
	public static final float base_size = 17f;
	
    private static final long serialVersionUID = 1L;

	/**
	 * 显示的文本内容
	 */
	public Object text = "";

	/**
	 * 字体名称
	 */
	public String fontName;

	/**
	 * 字体大小
	 */
	public float fontSize = Float.NaN;

	/**
	 * 字体颜色
	 */
	public Object color;

	/**
	 * 是否是粗体
	 */
	public boolean bold;

	/**
	 * 排版方式
	 */
	public String align;

	/**
	 * 垂直方向排版方式
	 */
	public String verticalAlign;

	/**
	 * 是否自动换行
	 */
	public boolean wrap;

	/**
	 * 是否显示为html
	 */
	public boolean html = false;

	/**
	 * 最大行数
	 */
	public int maxLines = 0;
	
	/**
	 * 行间距
	 */
	public float lineSpace = Float.NaN;

	/**
	 * 获取显示的文本内容
	 * 
	 * @return the text
	 */
	public Object getText()
	{
		return text;
	}

	/**
	 * NaN means no line spacing was set.
	 */
	public float getLineSpace() {
		return lineSpace;
	}

	public void setLineSpace(float lineSpace) {
		this.lineSpace = lineSpace;
	}

	/**
	 * 设置显示的文本内容
	 * 
	 * @param text
	 *            the text to set
	 */
	public void setText(Object text)
	{
		this.text = text;
	}
	
	@Override
	public void mergeFromModelData(ModelData modelData) {
	    super.mergeFromModelData(modelData);
	    
	    if (modelData.has("text")) {
            this.text = modelData.getObject("text");
        }
	    
	    if (modelData.has("fontName")) {
            this.fontName = modelData.getString("fontName");
        }
        if (modelData.has("fontSize")) {
            this.fontSize = modelData.getFloat("fontSize");
        }
        if (modelData.has("color")) {
            this.color = modelData.getObject("color");
        }
        if (modelData.has("bold")) {
            this.bold = modelData.getBoolean("bold");
        }

        if (modelData.has("align")) {
            this.align = modelData.getString("align");
        }
        if (modelData.has("verticalAlign")) {
            this.verticalAlign = modelData.getString("verticalAlign");
        }
        if (modelData.has("wrap")) {
            this.wrap = modelData.getBoolean("wrap");
        }
        if (modelData.has("maxLines")) {
            this.maxLines = modelData.getInteger("maxLines");
        }
        
        if (modelData.has("html")) {
            this.html = modelData.getBoolean("html");
        }
        if (modelData.has("lineSpace")) {
            this.lineSpace = modelData.getFloat("lineSpace");
        }
	}

	/**
	 * 获取一个值，该值表示显示的文本内容作为 HTML 内容
	 * 
	 * @return the html
	 */
	public boolean getHtml()
	{
		return html;
	}

	/**
	 * 设置一个值，该值表示显示的文本内容作为 HTML 内容
	 * 
	 * @param html
	 *            the html to set
	 */
	public void setHtml(boolean html)
	{
		this.html = html;
	}

	/**
	 * 字体大小
	 * 
	 * @return the fontSize
	 */
	public float getFontSize()
	{
		return fontSize;
	}

	/**
	 * 字体大小
	 * 
	 * @param fontSize
	 *            the fontSize to set
	 */
	public void setFontSize(float fontSize)
	{
		this.fontSize = fontSize;
	}

	/**
	 * 字体名称
	 * 
	 * @return the fontName
	 */
	public String getFontName()
	{
		return fontName;
	}

	/**
	 * 字体名称
	 * 
	 * @param fontName
	 *            the fontName to set
	 */
	public void setFontName(String fontName)
	{
		this.fontName = fontName;
	}

	/**
	 * 字体颜色
	 * 
	 * @return the color
	 */
	public Object getColor()
	{
		return color;
	}

	/**
	 * 字体颜色
	 * 
	 * @param color
	 *            the color to set
	 */
	public void setColor(Object color)
	{
		this.color = color;
	}

	/**
	 * 是否是粗体
	 * 
	 * @return the bold
	 */
	public boolean isBold()
	{
		return bold;
	}

	/**
	 * 是否是粗体
	 * 
	 * @param bold
	 *            the bold to set
	 */
	public void setBold(boolean bold)
	{
		this.bold = bold;
	}

	/**
	 * 排版方式
	 * 
	 * @return the align
	 */
	public String getAlign()
	{
		return align;
	}

	/**
	 * 排版方式
	 * 
	 * @param align
	 *            the align to set
	 */
	public void setAlign(String align)
	{
		this.align = align;
	}

	/**
	 * 垂直方向排版方式
	 * 
	 * @return the verticalAlign
	 */
	public String getVerticalAlign()
	{
		return verticalAlign;
	}

	/**
	 * 垂直方向排版方式
	 * 
	 * @param verticalAlign
	 *            the verticalAlign to set
	 */
	public void setVerticalAlign(String verticalAlign)
	{
		this.verticalAlign = verticalAlign;
	}

	/**
	 * 是否自动换行
	 * 
	 * @return the wrap
	 */
	public boolean isWrap()
	{
		return wrap;
	}

	/**
	 * 是否自动换行
	 * 
	 * @param wrap
	 *            the wrap to set
	 */
	public void setWrap(boolean wrap)
	{
		this.wrap = wrap;
	}

	/**
	 * 最大行数
	 * 
	 * @return the maxLines
	 */
	public int getMaxLines()
	{
		return maxLines;
	}

	/**
	 * 最大行数
	 * 
	 * @param maxLines
	 *            the maxLines to set
	 */
	public void setMaxLines(int maxLines)
	{
		this.maxLines = maxLines;
	}

	@Override
	public void fillSelfMap(Map<String, Object> map) {
		super.fillSelfMap(map);
		
		if(text != null) {
			map.put("text", text);
		}
		if(html) {
			map.put("html", html);
		}
		if(this.fontName!=null) {
			map.put("fontName", fontName);
		}
		// NaN marks an unset size, so it is skipped rather than written as NaN.
		if(!Float.isNaN(this.fontSize)) {
			map.put("fontSize", fontSize);
		}
		if(color !=null) {
			map.put("color", color);
		}
		if(bold) {
			map.put("bold", bold);
		}
		if(align!=null) {
			map.put("align", align);
		}
		if(this.verticalAlign!=null) {
			map.put("verticalAlign", verticalAlign);
		}
		if(wrap) {
			map.put("wrap", wrap);
		}
		// 0 is the default and, like negative values, is left out.
		if(maxLines>0) {
			map.put("maxLines", maxLines);
		}
	}
}
