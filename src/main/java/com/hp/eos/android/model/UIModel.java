/*
 * Holds the view attributes of one widget, filled from a ModelData by mergeFromModelData
 * (mergeFromMap first converts a Map through ModelDataFactory), written back into a map by fillMap
 * and fillSelfMap, and released by destory. Unset values are marked by PNum.NULL for sizes,
 * margins and paddings, Float.NaN for alphas and null for objects, and the map output skips them.
 * A merge only touches keys the data has, so repeated merges layer over earlier values. Margin and
 * padding shorthand strings go through one shared regex into four PNum sides, and the explicit
 * per-side keys are applied after the shorthand.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.utils.OSUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 该类相当于一个View属性的模型（不是视图模型），可以创建或销毁来表示所对应控件的操作。
 * 
 */
public abstract class UIModel implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Matches one to four whitespace-separated tokens, each an optionally signed number with
	 * optional decimals and an optional percent sign, or "auto" in any case; the four tokens land
	 * in groups 1, 6, 11 and 16, and groups for absent tokens are null.
	 */
	public static final Pattern PATTERN_MARGIN_PADDING = Pattern.compile("\\s*((-?\\d+(\\.\\d*)?%?)|(auto))(\\s+((-?\\d+(\\.\\d*)?%?)|(auto)))?(\\s+((-?\\d+(\\.\\d*)?%?)|(auto)))?(\\s+((-?\\d+(\\.\\d*)?%?)|(auto)))?\\s*", Pattern.CASE_INSENSITIVE);

	public UIModel() {
	}

	// Properties
	/**
	 * 组件对应的XML名称
	 */
	public String qName;

	/**
	 * 组件的唯一标识
	 */
	public String itemId;

	/**
	 * 父组件模型
	 */
	public ViewModel parent;

	/**
	 * 变换信息
	 */
	public Object transform;

	/**
	 * 设置是否隐藏
	 */
	public boolean hidden;

	public boolean touchDisabled;

	/**
	 * Set only when mergeFromModelData reads a non-null touchDisabled value, so it tells an
	 * explicit false from a never-given one.
	 */
	public boolean hasTouchDisabled;

	/**
	 * NaN means unset; fillSelfMap writes alpha only when it is not NaN.
	 */
	public float alpha = Float.NaN;

	public float borderAlpha = Float.NaN;

	public Object borderColor;

	public PNum borderWidth;

	/**
	 * 圆角。
	 */
	public float cornerRadius;

	// 绝对布局时的x,y坐标
	public PNum marginLeft = PNum.NULL, marginRight = PNum.NULL;
	public PNum marginTop = PNum.NULL, marginBottom = PNum.NULL;

	public PNum paddingLeft = PNum.NULL, paddingRight = PNum.NULL;
	public PNum paddingTop = PNum.NULL, paddingBottom = PNum.NULL;

	public Object backgroundColor;
	public float backgroundAlpha = Float.NaN;

	public Object backgroundGradient;
	public Object backgroundImage;
	public String backgroundScale;

	/**
	 * 该属性就是所对应组件的“XXX/getXXX”属性的值，它是一个字符串
	 */
	public String data;

	/**
	 * 触屏事件
	 */
	public Object ontouchdown;
	public Object ontouchmove;
	public Object ontouchup;

	public Object onchange;

	public float rotationX, rotationY;

	public float scaleX, scaleY;

	public float rotation;

	public PNum width = PNum.NULL, height = PNum.NULL;

	public String margin, padding, tip;

	// Methods
	public Object getTransform() {
		return this.transform;
	}

	public void setTransform(Object transform) {
		this.transform = transform;
	}

	// 解析给定的字符串
	private void parseMargin(String str) {
		// Tokens are read as top, right, bottom, left; bottom is given top and left is given right
		// as the side to copy when their token is absent, so "10 20" gives top 10, right 20,
		// bottom 10, left 20. An empty, null or non-matching string leaves all four sides
		// unchanged.
		if (StringUtils.isNotEmpty(str)) {
			Matcher m = PATTERN_MARGIN_PADDING.matcher(str);
			if (m.matches()) {
				marginTop = PNum.pnumWithObject(m.group(1));
				marginRight = PNum.pnumWithObject(m.group(6), marginTop);
				marginBottom = PNum.pnumWithObject(m.group(11), marginTop);
				marginLeft = PNum.pnumWithObject(m.group(16), marginRight);
			}
		}
	}

	// 解析给定的字符串
	private void parsePadding(String str) {
		if (StringUtils.isNotEmpty(str)) {
			Matcher m = PATTERN_MARGIN_PADDING.matcher(str);
			if (m.matches()) {
				paddingTop = PNum.pnumWithObject(m.group(1));
				paddingRight = PNum.pnumWithObject(m.group(6), paddingTop);
				paddingBottom = PNum.pnumWithObject(m.group(11), paddingTop);
				paddingLeft = PNum.pnumWithObject(m.group(16), paddingRight);
			}
		}
	}

	/**
	 * Only keys present in the data change fields, so absent keys keep whatever an earlier merge
	 * or setter stored.
	 */
	public void mergeFromModelData(ModelData vm) {
		if (vm.has("qName")) {
			// qName is taken only while still null, so the first merge that supplies it fixes it
			// for later merges.
			if (qName == null) {
				qName = vm.getString("qName");
			}
		}
		if (vm.has("width")) {
			width = vm.getPNum("width");
		}
		if (vm.has("height")) {
			height = vm.getPNum("height");
		}

		// The shorthand is parsed before the per-side keys so that a per-side key such as
		// marginLeft overrides the matching side of "margin"; the raw shorthand string is not
		// stored in the margin or padding field here.
		if (vm.has("margin")) {
			parseMargin(vm.getString("margin"));
		}

		if (vm.has("padding")) {
			parsePadding(vm.getString("padding"));
		}

		if (vm.has("paddingTop")) {
			paddingTop = vm.getPNum("paddingTop");
		}
		if (vm.has("paddingRight")) {
			paddingRight = vm.getPNum("paddingRight");
		}
		if (vm.has("paddingBottom")) {
			paddingBottom = vm.getPNum("paddingBottom");
		}
		if (vm.has("paddingLeft")) {
			paddingLeft = vm.getPNum("paddingLeft");
		}

		if (vm.has("marginTop")) {
			marginTop = vm.getPNum("marginTop");
		}
		if (vm.has("marginRight")) {
			marginRight = vm.getPNum("marginRight");
		}
		if (vm.has("marginBottom")) {
			marginBottom = vm.getPNum("marginBottom");
		}
		if (vm.has("marginLeft")) {
			marginLeft = vm.getPNum("marginLeft");
		}

		// x and y are used only when the top or left margin is still NULL after the shorthand and
		// per-side keys, so {"x":5,"marginLeft":3} keeps a left margin of 3, and a left margin
		// left over from an earlier merge also blocks x.
		if (marginTop.isNull()) {
			if (vm.has("y")) {
				marginTop = vm.getPNum("y");
			}
		}
		if (marginLeft.isNull()) {
			if (vm.has("x")) {
				marginLeft = vm.getPNum("x");
			}
		}

		if (vm.has("id")) {
			itemId = vm.getString("id");
		}

		if (vm.has("backgroundColor")) {
			backgroundColor = vm.getObject("backgroundColor");
		}

		if (vm.has("backgroundAlpha")) {
			backgroundAlpha = vm.getFloat("backgroundAlpha");
		}

		if (vm.has("backgroundImage")) {
			backgroundImage = vm.getObject("backgroundImage");
		}

		if (vm.has("backgroundScale")) {
			backgroundScale = vm.getString("backgroundScale");
		}

		if (vm.has("backgroundGradient")) {
			backgroundGradient = vm.getObject("backgroundGradient");
		}

		if (vm.has("alpha")) {
			alpha = vm.getFloat("alpha");
		}

		if (vm.has("touchDisabled")) {
			// Boolean.parseBoolean yields true only for "true" in any case; any other non-null
			// text sets touchDisabled to false while still marking it as given.
			String td = vm.getString("touchDisabled");
			if (td != null) {
				hasTouchDisabled = true;
				touchDisabled = Boolean.parseBoolean(td);
			}
		}

		if (vm.has("data")) {
			data = vm.getString("data");
		}

		if (vm.has("hidden")) {
			hidden = vm.getBoolean("hidden");
		}

		if (vm.has("onchange")) {
			onchange = vm.getObject("onchange");
		}

		if (vm.has("ontouchup")) {
			ontouchup = vm.getObject("ontouchup");
		}

		if (vm.has("ontouchdown")) {
			ontouchdown = vm.getObject("ontouchdown");
		}

		if (vm.has("ontouchmove")) {
			ontouchmove = vm.getObject("ontouchmove");
		}

		if (vm.has("tip")) {
			tip = vm.getString("tip");
		}

		if (vm.has("borderWidth")) {
			borderWidth = vm.getPNum("borderWidth");
		}

		if (vm.has("borderAlpha")) {
			borderAlpha = vm.getFloat("borderAlpha");
		}

		// The value is read with getString, so a non-string color arrives in whatever string form
		// ModelData gives.
		if (vm.has("borderColor")) {
			borderColor = vm.getString("borderColor");
		}

		if (vm.has("cornerRadius")) {
			cornerRadius = vm.getFloat("cornerRadius");
		}
	}

	public float getCornerRadius() {
		return cornerRadius;
	}

	public void setCornerRadius(float cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	public PNum getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(PNum borderWidth) {
		this.borderWidth = borderWidth;
	}

	public float getBorderAlpha() {
		return borderAlpha;
	}

	public void setBorderAlpha(float borderAlpha) {
		this.borderAlpha = borderAlpha;
	}

	public Object getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Object borderColor) {
		this.borderColor = borderColor;
	}

	public void mergeFromMap(Map<String, ?> mapInfo) {
		// Goes through the same mergeFromModelData call, so a subclass override also applies to
		// map input.
		mergeFromModelData(ModelDataFactory.parse(mapInfo));
	}

	/**
	 * Writes only values that are set: sides and sizes as PNum.toString strings, alpha as a Float,
	 * and hidden only when true. Background, border, handler, tip and transform fields are not
	 * written.
	 */
	public void fillSelfMap(Map<String, Object> mapInfo) {
		if (itemId != null) {
			mapInfo.put("id", itemId);
		}

		if (marginLeft.isNotNull()) {
			mapInfo.put("marginLeft", marginLeft.toString());
		}

		if (marginRight.isNotNull()) {
			mapInfo.put("marginRight", marginRight.toString());
		}

		if (marginTop.isNotNull()) {
			mapInfo.put("marginTop", marginTop.toString());
		}

		if (marginBottom.isNotNull()) {
			mapInfo.put("marginBottom", marginBottom.toString());
		}

		if (paddingLeft.isNotNull()) {
			mapInfo.put("paddingLeft", paddingLeft.toString());
		}

		if (paddingRight.isNotNull()) {
			mapInfo.put("paddingRight", paddingRight.toString());
		}

		if (paddingBottom.isNotNull()) {
			mapInfo.put("paddingBottom", paddingBottom.toString());
		}

		if (paddingTop.isNotNull()) {
			mapInfo.put("paddingTop", paddingTop.toString());
		}

		if (width.isNotNull()) {
			mapInfo.put("width", width.toString());
		}

		if (height.isNotNull()) {
			mapInfo.put("height", height.toString());
		}

		if (!Float.isNaN(alpha)) {
			mapInfo.put("alpha", alpha);
		}

		if (data != null) {
			mapInfo.put("data", data);
		}
		if (hidden) {
			mapInfo.put("hidden", true);
		}
	}

	public void fillMap(Map<String, Object> mapInfo) {
		fillSelfMap(mapInfo);

		// qName is put even when null, and "class" records the runtime subclass name.
		mapInfo.put("qName", qName);
		mapInfo.put("class", getClass().getName());
	}

	public Object getOnchange() {
		return onchange;
	}

	public void setOnchange(Object onchange) {
		this.onchange = onchange;
	}

	public String getPadding() {
		return padding;
	}

	public void setPadding(String padding) {
		// The raw string is kept even when it fails to parse, in which case the four padding sides
		// stay as they were.
		this.padding = padding;
		parsePadding(this.padding);
	}

	public PNum getWidth() {
		return width;
	}

	public void setWidth(PNum width) {
		this.width = width;
	}

	public PNum getHeight() {
		return height;
	}

	public void setHeight(PNum height) {
		this.height = height;
	}

	public String getMargin() {
		return margin;
	}

	public void setMargin(String margin) {
		// Stores the raw string and then updates the four margin sides through the shared parser.
		this.margin = margin;
		parseMargin(margin);
	}

	public Object getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Object backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public float getBackgroundAlpha() {
		return backgroundAlpha;
	}

	public void setBackgroundAlpha(float backgroundAlpha) {
		this.backgroundAlpha = backgroundAlpha;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public boolean isTouchDisabled() {
		return touchDisabled;
	}

	public void setTouchDisabled(boolean touchDisabled) {
		this.touchDisabled = touchDisabled;
	}

	public boolean isHasTouchDisabled() {
		return hasTouchDisabled;
	}

	public void setHasTouchDisabled(boolean hasTouchDisabled) {
		this.hasTouchDisabled = hasTouchDisabled;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public PNum getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(PNum marginLeft) {
		this.marginLeft = marginLeft;
	}

	public PNum getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(PNum marginRight) {
		this.marginRight = marginRight;
	}

	public PNum getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(PNum marginTop) {
		this.marginTop = marginTop;
	}

	public PNum getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(PNum marginBottom) {
		this.marginBottom = marginBottom;
	}

	public PNum getPaddingLeft() {
		return paddingLeft;
	}

	public void setPaddingLeft(PNum paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public PNum getPaddingRight() {
		return paddingRight;
	}

	public void setPaddingRight(PNum paddingRight) {
		this.paddingRight = paddingRight;
	}

	public PNum getPaddingTop() {
		return paddingTop;
	}

	public void setPaddingTop(PNum paddingTop) {
		this.paddingTop = paddingTop;
	}

	public PNum getPaddingBottom() {
		return paddingBottom;
	}

	public void setPaddingBottom(PNum paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setBackgroundGradient(Object backgroundGradient) {
		this.backgroundGradient = backgroundGradient;
	}

	public Object getBackgroundGradient() {
		return backgroundGradient;
	}

	public Object getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(Object backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public String getBackgroundScale() {
		return backgroundScale;
	}

	public void setBackgroundScale(String backgroundScale) {
		this.backgroundScale = backgroundScale;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields one for one, so the copy shares its PNum values, handler
		// objects and parent with the original.
		Object cloneItem = super.clone();
		return cloneItem;
	}

	/**
	 * Only the four change and touch handlers are passed to OSUtils.unref; other Object fields are
	 * not handed to it here.
	 */
	public void destory() {
		OSUtils.unref(onchange);
		OSUtils.unref(ontouchdown);
		OSUtils.unref(ontouchmove);
		OSUtils.unref(ontouchup);
	}
}
