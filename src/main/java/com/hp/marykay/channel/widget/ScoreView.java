/*
 * A fixed rating display. A "评分 : " label is followed by a row of max gray stars, with a row of
 * full or half stars for the value drawn over it. Everything is built once in the constructor, and
 * nothing changes the value later. If any of the three bitmaps is null, the constructor stops
 * after adding the label and the two empty rows.
 */
package com.hp.marykay.channel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.context.RuntimeContext;

public class ScoreView extends RelativeLayout {

	private LinearLayout emptyScoreView;
	private LinearLayout valueScoreView;
	private Bitmap gray;
	private Bitmap full;
	private Bitmap half;
	private TextView label;

	public ScoreView(Context context, float value, int max, Bitmap gray,
			Bitmap half, Bitmap full) {
		super(context);
		this.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		label=new TextView(context);
		label.setText("评分 : ");
		label.setTextColor(Color.parseColor("#5C5C5C"));
		this.addView(label,lp);
		// Both star rows are placed RIGHT_OF this id. The rule resolves at layout time, so setting
		// the id after addView still works.
		label.setId(10001);
		emptyScoreView = new LinearLayout(RuntimeContext.getContext());
		emptyScoreView.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RIGHT_OF,10001);
		lp1.addRule(CENTER_VERTICAL);
		this.addView(emptyScoreView, lp1);
		valueScoreView = new LinearLayout(RuntimeContext.getContext());
		valueScoreView.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RIGHT_OF,10001);
		lp2.addRule(CENTER_VERTICAL);
		// Both rows use the same rules, so they overlap. This row is added later and draws on top
		// of the gray one.
		this.addView(valueScoreView, lp2);
		this.gray = gray;
		this.full = full;
		this.half = half;
		if (gray == null || half == null || full == null)
			return;
		// Every star is sized to the gray bitmap.
		int w = gray.getWidth();
		int h = gray.getHeight();
		for (int i = 0; i < max; i++) {
			View grayStar = new View(RuntimeContext.getContext());
			grayStar.setBackgroundDrawable(new BitmapDrawable(gray));
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(w, h);
			emptyScoreView.addView(grayStar, ll);
		}
		// A value of 4.5 rounds to 5 stars, and at i=4 the rest is 0.5, so that star is half. A
		// value of 4.2 gives 4 full stars and no half star.
		int fullStarCount = Math.round(value);
		for (int i = 0; i < fullStarCount; i++) {
			View fullStar = new View(RuntimeContext.getContext());
			if (value - i > 0 && value - i < 1) {
				fullStar.setBackgroundDrawable(new BitmapDrawable(half));
			} else {
				fullStar.setBackgroundDrawable(new BitmapDrawable(full));
			}
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(w, h);
			valueScoreView.addView(fullStar, ll);
		}

	}

}
