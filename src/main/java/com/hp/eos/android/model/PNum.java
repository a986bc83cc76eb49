/*
 * Represents a length that is either a fixed number, a percentage of a parent length, "auto", or
 * the NULL constant meaning none. pnumWithObject parses numbers and strings into instances, and
 * getValue turns an instance into a float given the parent length. NULL is recognised by identity
 * only, so another PNum holding NaN is not null.
 */
package com.hp.eos.android.model;

import java.io.Serializable;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 像素数
 */
public class PNum implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * isNull and toString compare against this instance with ==, so "none" must map to this
     * constant rather than a new object.
     */
    public static final PNum NULL = new PNum(Float.NaN, false, false);
    public static final PNum ZERO = new PNum(0, false, false);

    public final float value;
    public final boolean percentage;
    public final boolean auto;

    public boolean isNull() {
        return this == PNum.NULL;
    }

    public boolean isNotNull() {
        return !isNull();
    }

    public boolean isPercentage() {
        return percentage;
    }

    public boolean isNotPercentage() {
        return !percentage;
    }

    public boolean isAuto() {
        return auto;
    }

    public boolean isFixedValue() {
        return isNotNull() && !percentage;
    }

    public boolean isNotFixedValue() {
        return !isFixedValue();
    }

    /**
     * 获取数值
     * 
     * @param parent
     *            如果是百分比，这个参数必须有效，否则应该传入 Float.NaN
     */
    public float getValue(float parent) {
        return getValue(parent, Float.NaN);
    }

    /**
     * Percentages scale the parent: 50% of 300 gives 150, and a NaN parent gives NaN. A fixed
     * value is returned as is; NULL, and auto with its NaN value, give defaultValue.
     */
    public float getValue(float parent, float defaultValue) {
        float _default = defaultValue;
        if (!isNull()) {
            if (percentage) {
                _default = value * parent / 100f;
            } else if (!Float.isNaN(value)) {
                _default = value;
            }
        }
        return _default;
    }

    public static PNum pnumWithObject(Object object) {
        return pnumWithObject(object, NULL);
    }

    /**
     * 
     * @param object
     * @param defaultValue
     * @return 如果 object 为 Number，返回对应的值
     *         如果是 String(可能是"auto"、"none"、"数字"、"数字%"），返回对应的值 其余情况返回默认值
     */
    public static PNum pnumWithObject(Object object, PNum defaultValue) {
        // Anything other than a Number or String, including null, returns defaultValue unchanged.
        PNum value = defaultValue;
        if (object instanceof Number) {
            value = new PNum(((Number) object).floatValue(), false, false);
        } else if (object instanceof String) {
            String txt = (String) object;
            // Matching is exact and case-sensitive, so "Auto" falls through to number parsing.
            if (txt.equals("auto")) {
                value = new PNum(Float.NaN, false, true);
            } else if (txt.endsWith("%")) {
                txt = txt.substring(0, txt.length() - 1);
                // NumberUtils.toFloat yields 0 for text it cannot parse, so "abc%" becomes 0% and
                // "abc" a fixed 0.
                float v = NumberUtils.toFloat(txt);
                value = new PNum(v, true, false);
            } else if (txt.equals("none")) {
                value = PNum.NULL;
            } else {
                value =
                        new PNum(NumberUtils.toFloat(txt), false, false);
            }
        }
        return value;
    }

    public static PNum pnumWith(float value, boolean percentage) {
        return new PNum(value, percentage, false);
    }

    protected PNum(float value, boolean percentage, boolean auto) {
        this.value = value;
        this.percentage = percentage;
        this.auto = auto;
    }

    @Override
    public String toString() {
        // Mirrors the parser: NULL prints none, auto prints auto, and a 50 percentage prints
        // 50.0%.
        return this == NULL ? "none" : (auto ? "auto"
                : ((percentage ? (value + "%") : String.valueOf(value))));
    }
}
