/*
 * Measures text with a TextView's own paint and shrinks its text size one pixel at a time until
 * the text fits a given width or height. Each wrap method changes the view itself and returns the
 * final size in pixels.
 */
package com.hp.eos.android.utils;

import android.graphics.Rect;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import com.hp.eos.android.context.RuntimeContext;

public class TextViewUtils {

    private static final String TAG = TextViewUtils.class.getName();

    /**
     * Created when the class loads, so RuntimeContext must already supply a context and the string
     * resource by then.
     */
    public static final TextView baseTabPageItem = new TextView(RuntimeContext.getContext());

    static {
        baseTabPageItem.setText(RuntimeContext.getString("tvu_lable_base"));
    }

    public static float getTextViewLength(TextView textView, String text) {
        TextPaint paint = textView.getPaint();
        float textLength = paint.measureText(text);
        return textLength;
    }

    public static float wrapText(TextView textView, float tabItemWidth) {
        float current = getTextViewLength(textView, textView.getText().toString());
        // Non-positive widths disable shrinking. The loop stops only once the text is strictly
        // narrower: text 130 px wide for a 120 px tab at size 20 drops to 19, 18 and so on until
        // it measures under 120. Sizes are read and set in pixels, so each step is exactly one
        // pixel.
        if (tabItemWidth > 0 && current >= tabItemWidth) {
            while (current >= tabItemWidth) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textView.getTextSize() - 1));
                current = getTextViewLength(textView, textView.getText().toString());
            }
        }
        return textView.getTextSize();
    }

    public static float getTextViewHeight(TextView textView, String text) {
        TextPaint paint = textView.getPaint();
        Rect rect = new Rect();
        // Only the first character is measured, so the height reflects that one glyph. An empty
        // string has no glyph and gives a height of zero.
        if (text.isEmpty()) {
            return 0;
        }
        paint.getTextBounds(text, 0, 1, rect);
        return rect.height();
    }

    public static float wrapTextWithHeight(TextView textView, float tabItemHeight) {
        float current = getTextViewHeight(textView, textView.getText().toString());
        // Same loop as wrapText but against the first glyph's height; empty text measures 0 and
        // never shrinks.
        if (tabItemHeight > 0 && current >= tabItemHeight) {
            while (current >= tabItemHeight ) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textView.getTextSize() - 1));
                current = getTextViewHeight(textView, textView.getText().toString());
            }
        }
        return textView.getTextSize();
    }
}
