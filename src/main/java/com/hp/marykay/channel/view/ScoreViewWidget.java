/*
 * Draws a star rating for a widget whose value and maximum live in the model. Two overlapping rows
 * sit in a RelativeLayout: a row of gray stars, one per maximum point, and a row of full or half
 * stars for the score. The constructor loads the three star bitmaps before its first reload,
 * because reload reads them. setData stores a new score in the model and then rebuilds both rows
 * through reload.
 */
package com.hp.marykay.channel.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;

import org.apache.commons.lang.math.NumberUtils;

public class ScoreViewWidget extends
		AbstractUIWidget<ScoreViewModel> implements ScoreViewWidgetDelegate{
	
	private RelativeLayout container;
	private LinearLayout emptyScoreView;
	private LinearLayout valueScoreView;
	private Bitmap gray;
	private Bitmap full;
	private Bitmap half;
	
	public ScoreViewWidget(ScoreViewModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
		container=new RelativeLayout(RuntimeContext.getContext());
		emptyScoreView=new LinearLayout(RuntimeContext.getContext());
		valueScoreView=new LinearLayout(RuntimeContext.getContext());
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		container.addView(emptyScoreView, lp);
		// Both rows use the same layout rules, so they overlap exactly. The value row is added
		// second, so it draws over the gray row.
		RelativeLayout.LayoutParams valueLp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		valueLp.addRule(RelativeLayout.CENTER_VERTICAL);
		valueLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		container.addView(valueScoreView, valueLp);
		String grayPath="images/starbg.png";
		String halfPath="images/starhalf.png";
		String fullPath="images/star.png";
		gray=pageSandbox.getAppSandbox().loadImage(grayPath);
		half=pageSandbox.getAppSandbox().loadImage(halfPath);
		full=pageSandbox.getAppSandbox().loadImage(fullPath);
		reload();
	}

	@Override
	public View innerView() {
		return container;
	}
	

	@Override
	public void setData(Object data) {
		float value=0.0f;
		if(data instanceof String){
			// NumberUtils.toFloat returns 0.0f when the text does not parse, so bad text and any
			// non-String data both show zero stars.
			value=NumberUtils.toFloat(data.toString());
		}
		this.model.setScoreValue(value);
		reload();
	}
	
	@Override
	public void reload(){
		// Both rows are emptied first, so a repeated reload rebuilds the stars and does not add to
		// them.
		emptyScoreView.removeAllViews();
		valueScoreView.removeAllViews();
		// Every star in both rows takes the full bitmap's size, so the gray and value rows line up
		// star for star.
		int w=full.getWidth();
		int h=full.getHeight();
		for(int i=0;i<this.model.getMaxCount();i++){
			View grayStar=new View(RuntimeContext.getContext());
			grayStar.setBackgroundDrawable(new BitmapDrawable(gray));
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(w,h);
			emptyScoreView.addView(grayStar, lp);
		}
		// Rounding sets how many value stars are drawn. A score of 3.4 gives 3 full stars. A score
		// of 3.6 gives 4 stars, and the fourth is half.
		int fullStarCount=Math.round(this.model.getScoreValue());
		for(int i=0;i<fullStarCount;i++){
			View fullStar=new View(RuntimeContext.getContext());
			// Only the last star can hold a fractional rest between 0 and 1, and this happens only
			// when rounding went up. For 3.6 at i=3 the rest is 0.6, so that star is half. Whole
			// scores never draw a half star.
			if(this.model.getScoreValue()-i>0&&this.model.getScoreValue()-i<1){
				fullStar.setBackgroundDrawable(new BitmapDrawable(half));
			}else{
				fullStar.setBackgroundDrawable(new BitmapDrawable(full));
			}
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(w,h);
			valueScoreView.addView(fullStar, lp);
		}
	}

	@Override
	public void onDestroy() {
		
	}

	

}
