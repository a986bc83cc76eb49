/*
 * Builds one row of the video list. A thumbnail sits on the left. To its right are a title, a
 * duration line and a star score, stacked, with an arrow after the title, and a divider line along
 * the bottom. A transparent StateButton added last covers the whole row. The constructor reads
 * only "score" from the map; callers fill the title, time and thumbnail through the getters and
 * attach the click listener to getClickButton. The ids 1001 to 1003 anchor the relative layout
 * rules between the children.
 */
package com.hp.marykay.channel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.StateButton;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

public class VideoCell extends RelativeLayout {

	private ImageView thumbnailImage;
	private TextView title;
	private TextView time;
	private ScoreView scoreView;
	private ImageView aImageView;
	private ImageView lineImageView;
	private StateButton clickButton;
	
	public VideoCell(Context context, PageSandbox pageSandbox,Map<String,Object> map,ESize size) {
		super(context);
		
		thumbnailImage = new ImageView(context);
		thumbnailImage.setScaleType(ImageView.ScaleType.FIT_XY);
		// The thumbnail is 80 by 60 dip, with a left margin of width/25; a 500 px row gives a 20
		// px margin.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(OSUtils.dip2pix(80.0f),OSUtils.dip2pix(60.0f));
		lp.setMargins((int)(size.width/25.0f), 0, 0, 0);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		this.addView(thumbnailImage, lp);
		// The title is placed RIGHT_OF this id.
		thumbnailImage.setId(1001);
		
		title = new TextView(context);
		title.setSingleLine();
		title.setTextColor(Color.WHITE);
		title.getPaint().setFakeBoldText(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		// The title takes 60% of the row width, for example 300 px of a 500 px row. It is a single
		// line cut with an ellipsis.
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams((int)(size.width * 0.6f), RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RIGHT_OF, 1001);
		lp1.setMargins((int)(size.width/25.0f),OSUtils.dip2pix(5.0f), 0, 0);
		this.addView(title, lp1);
		title.setId(1002);

		time = new TextView(context);
		time.setTextColor(Color.parseColor("#5C5C5C"));
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams((int)(size.width * 0.6f), RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The duration sits under the title and shares its left edge. Its top gap is height/20.
		lp2.addRule(RelativeLayout.BELOW, 1002);
		lp2.addRule(ALIGN_LEFT, 1002);
		lp2.setMargins(0,(int)(size.height/20.0f), 0, 0);
		this.addView(time, lp2);
		time.setId(1003);
		
		aImageView=new ImageView(context);
        aImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Bitmap arrowImage=pageSandbox.getAppSandbox().loadImage("images/arrow.png");
        aImageView.setImageBitmap(arrowImage);
        RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        // The arrow follows the title, with a right margin of width/20, and is centred vertically
        // in the row.
        lp3.addRule(RIGHT_OF,1002);
        lp3.addRule(CENTER_VERTICAL);
        lp3.setMargins(0, 0, (int)(size.width/20.0f), 0);
        this.addView(aImageView,lp3);
        
        lineImageView=new ImageView(context);
        Bitmap lineImage=pageSandbox.getAppSandbox().loadImage("images/line.png");
        lineImageView.setImageBitmap(lineImage);
        lineImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lp4=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        // The divider is pinned to the bottom and spans the full width.
        lp4.addRule(ALIGN_PARENT_BOTTOM);
        this.addView(lineImageView,lp4);
        
        final String grayPath="images/starbg.png";
		final String halfPath="images/starhalf.png";
		final String fullPath="images/star.png";
		Bitmap gray=pageSandbox.getAppSandbox().loadImage(grayPath);
		Bitmap half=pageSandbox.getAppSandbox().loadImage(halfPath);
		Bitmap full=pageSandbox.getAppSandbox().loadImage(fullPath);
		
		// A missing score becomes "0", and text that does not parse gives 0 from
		// NumberUtils.toFloat. The score is drawn against a maximum of 5 stars.
		scoreView=new ScoreView(context, NumberUtils.toFloat(map.get("score")==null?"0":map.get("score").toString()), 5, gray, half, full);
		RelativeLayout.LayoutParams lp5=new RelativeLayout.LayoutParams((int)(size.width*0.6f),LayoutParams.WRAP_CONTENT);
        lp5.addRule(RelativeLayout.BELOW, 1003);
        lp5.addRule(ALIGN_LEFT, 1003);
        // The score row sits under the duration, with a top gap of height/15.
        lp5.setMargins(0, (int)(size.height/15.0f), 0, 0);
        this.addView(scoreView,lp5);
        
        clickButton=new StateButton(context);
        // Two of the three drawables are fully transparent. Only the third, a dark colour at alpha
        // 100, shades the row when it shows.
        clickButton.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)),new ColorDrawable(Color.argb(0, 0, 0, 0)),new ColorDrawable(Color.argb(100, 5, 5, 5)));
        // Added last, so it lies over every other child. It spans the full width and is
        // size.height tall.
        this.addView(clickButton,new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)size.height));
	}
	
	public TextView getTitle() {
		return title;
	}

	public TextView getTime() {
		return time;
	}

	public ImageView getThumbnailImage() {
		return thumbnailImage;
	}

	public ImageView getaImageView() {
		return aImageView;
	}

	public ImageView getLineImageView() {
		return lineImageView;
	}

	public StateButton getClickButton() {
		return clickButton;
	}

	/**
	 * Only the field changes; the button added to the layout in the constructor stays in place.
	 */
	public void setClickButton(StateButton clickButton) {
		this.clickButton = clickButton;
	}
	

	
}
