/*
 * Overlays a ViewPager with a semi-transparent bar holding a one-line title and a row of
 * page-indicator images. Set the full and empty bitmaps before calling init, because init puts the
 * current bitmaps into the indicators. init builds one indicator per adapter page and marks the
 * first one. It also installs a page-change listener that marks the selected indicator and shows
 * the title from the ads entry at that index. The title text is set only in that listener.
 */
package com.hp.marykay.channel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.eos.android.adapter.ESize;

import java.util.List;
import java.util.Map;

public class PageControllerView extends LinearLayout {
	private ViewPager pager;
	private Bitmap emptyImage;
	private Bitmap fullImage;
	private TextView title;
	private LinearLayout indicat;
	
	public PageControllerView(Context context,ViewPager pager) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// An alpha of 100 out of 255 lets the pager show through the dark bar.
		this.setBackgroundColor(Color.argb(100, 5, 5, 5));
		this.pager=pager;
		title=new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setSingleLine();
		title.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		this.addView(title,lp1);
		indicat=new LinearLayout(context);
		indicat.setOrientation(LinearLayout.HORIZONTAL);
		indicat.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		this.addView(indicat,lp2);
	}

	public void init(ESize size,List<Object> ads){
		indicat.removeAllViews();
		// The indicator count comes from the pager's adapter, not from ads. The adapter must
		// already be set, and ads needs an entry for every page or onPageSelected throws.
		for(int i=0;i<pager.getAdapter().getCount();i++){
        	ImageView c=new ImageView(getContext());
        	c.setScaleType(ImageView.ScaleType.CENTER);
        	if(i==0){
        		c.setImageBitmap(fullImage);
        	}else{
        		c.setImageBitmap(emptyImage);
        	}
    		LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    		// Each indicator gets a width/20 margin on both sides. A width of 320 gives 16 px left
    		// and right.
    		lp1.setMargins((int)(size.width/20.0f), 0, (int)(size.width/20.0f), 0);
    		indicat.addView(c,lp1);
        }
        // ViewPager keeps a single listener here, so calling init again replaces the old one.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				for(int i=0;i<indicat.getChildCount();i++){
					if(index==i){
						((ImageView)indicat.getChildAt(i)).setImageBitmap(fullImage);
					}else{
						((ImageView)indicat.getChildAt(i)).setImageBitmap(emptyImage);
					}
				}
				// Each ads entry must be a Map. Its "title" value is cast to String.
				String title=(String)(((Map<String,Object>)ads.get(index)).get("title"));
    			PageControllerView.this.title.setText(title);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	public Bitmap getEmptyImage() {
		return emptyImage;
	}

	/**
	 * The new bitmap reaches the existing indicators only at the next page change, since
	 * onPageSelected reads the fields at that time.
	 */
	public void setEmptyImage(Bitmap emptyImage) {
		this.emptyImage = emptyImage;
	}

	public Bitmap getFullImage() {
		return fullImage;
	}

	public void setFullImage(Bitmap fullImage) {
		this.fullImage = fullImage;
	}
	
	
}
