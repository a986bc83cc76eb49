/*
 * A relative-layout tab item made of a single-line text label and a badge pinned to its top-right
 * corner. high and normal restyle the label with the controls model's active or inactive font
 * color and size. Each then sets the item's own width to the measured text plus PADDING_RIGHT. The
 * badge stays hidden until setBadge receives a value other than null or "-1".
 */
package com.hp.eos.android.page;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import com.hp.eos.android.context.model.MetroTabPageModel;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.TextViewUtils;

public class MetroTabPageItem extends RelativeLayout{
	public static final int PADDING_RIGHT = 15;
	private static final String TAG = MetroTabPageItem.class.getName();
	
	private ScreenScale scale;
	private MetroTabPageModel.MetroTabPageControlsModel controlsModel;
	private TextView textView;
	private TabPageBadge badge;
	private int indicator;
	public void high(){
		setFontColor(controlsModel.getActiveFontColor());
		setFontSize(scale.getFontSize(controlsModel.getActiveFontSize()));
		// The width is measured after the font size changes, so it matches the new text; a
		// measured 85.6 truncates to 85, plus 15 gives 100. The item must already have layout
		// params, meaning it has been added to a parent.
		int currentWidth = (int)TextViewUtils.getTextViewLength(textView, textView.getText().toString()) + PADDING_RIGHT;
		this.getLayoutParams().width = currentWidth;
	}
	
	public void normal(){
		// Clears any background on the label before the inactive style is applied.
		textView.setBackgroundDrawable(null);
		textView.setBackgroundColor(Color.TRANSPARENT);
		setFontColor(controlsModel.getInactiveFontColor());
		setFontSize(scale.getFontSize(controlsModel.getInactiveFontSize()));
		int currentWidth = (int)TextViewUtils.getTextViewLength(textView, textView.getText().toString()) + PADDING_RIGHT;
		this.getLayoutParams().width = currentWidth;
	}
	
	public void setText(String text) {
		textView.setText(text);
	}

	public void setFontColor(String fontColor) {
		// White is passed as the fallback color.
		textView.setTextColor(ColorUtils.getColorFromObject(fontColor, Color.WHITE));
	}

	public void setFontSize(float fontSize) {
		// The size is taken as raw pixels, not scaled units.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	}

	public void setBadge(String badge) {
		// The string "-1" acts like null and hides the badge; any other value, "0" included, shows
		// it.
		if(badge != null && !badge.equals("-1")){
			this.badge.setText(badge);
			this.badge.setVisibility(View.VISIBLE);
		}else {
			this.badge.setVisibility(View.GONE);
		}
	}

	public float resetTextSize(float tabItemWidth){
		return TextViewUtils.wrapText(textView, tabItemWidth);
	}

	public float resetTextSizeWithHeight(float tabItemHeight){
		// The height is divided by 1.3 before wrapping, so a 52 px tab gives the text 40 px.
		return TextViewUtils.wrapTextWithHeight(textView, new Double(tabItemHeight/1.3).floatValue());
	}

	public MetroTabPageItem(Context context, MetroTabPageModel.MetroTabPageControlsModel controlsModel, ScreenScale scale){
		super(context);
		this.controlsModel = controlsModel;
		this.scale = scale;
		textView = new TextView(context);
		textView.setIncludeFontPadding(false);
		textView.setPadding(0,0,0,0);
		textView.setSingleLine();
		textView.setGravity(Gravity.BOTTOM);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Negative margins shift the label 3 px left and 5 px down past the item's edges. With
		// font padding off and bottom gravity, the text sits on the bottom edge.
		lp.leftMargin = -3;
		lp.bottomMargin = -5;
		addView(textView, lp);
		badge = new TabPageBadge(context);
		RelativeLayout.LayoutParams badgeLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		badgeLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		badgeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		badge.setVisibility(View.GONE);
		addView(badge, badgeLp);
	}
	private class TabPageBadge extends RelativeLayout{
		private View imageView;
		private TextView textView;

		public TabPageBadge(Context context) {
			super(context);
			imageView = new ImageView(context);
			// The image is read from a class resource named relative to this class's package, and
			// the stream is closed quietly after decoding.
			InputStream in = getClass().getResourceAsStream("tabbar_badge.png");
			imageView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeStream(in)));
			IOUtils.closeQuietly(in);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			addView(imageView, lp);

			textView = new TextView(context);
			textView.setText("0");
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.WHITE);
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(textView, lp1);
		}
		
		public void setText(String txt){
			textView.setText(txt);
			// Text longer than two characters sets the badge width to the measured width of the
			// text plus one extra "2", so "100" is measured as "1002". Shorter text copies the
			// height layout value into the width.
			if(txt.length()>2){
				this.getLayoutParams().width = (int) TextViewUtils.getTextViewLength(textView, txt + "2");
			}else{
				this.getLayoutParams().width = this.getLayoutParams().height;
			}
		}
		
	}
	
	public int getIndicator() {
		return indicator;
	}
	
	public void setIndicator(int indicator) {
		this.indicator = indicator;
	}
	
	public TextView getTextView() {
		return textView;
	}
}
