/*
 * Builds a horizontal, vertically centered LinearLayout from the model's item list, turning each
 * ToolBarItemModel into a view through allocItem: a label button, an image button, a weighted
 * filler or a fixed-width spacer. addChild and updateItemMap create the item view and change the
 * model's subitem list together with the layout's children. applyViewFrame resizes every
 * StateButton child relative to the frame height each time a frame is applied. The background
 * bitmap is decoded from a resource and recycled in onDestroy, and a button click runs the item's
 * onclick through OSUtils.executeDirect with the page sandbox.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.hp.eos.android.R;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.ToolBarModel;
import com.hp.eos.android.model.ToolBarModel.ToolBarItemModel;
import com.hp.eos.android.model.data.MapModelData;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.TextViewUtils;
import com.hp.eos.android.view.StateButton;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ToolBarWidget extends AbstractUIWidget<ToolBarModel> implements ToolBarWidgetDelegate {
	private LinearLayout toolBar;
	/**
	 * Kept so that onDestroy can recycle the bitmap that reloadBackground decoded.
	 */
	private Bitmap backgroundImage;

	@Override
	public View innerView() {
		return toolBar;
	}
	
	/**
	 * Each StateButton child gets 3dip margins and a height of 80% of the frame height. A
	 * label-less button scales its width by the same factor: for a 40x20 image in a 50-high frame,
	 * scale is 2.5, height becomes 40 and width becomes 80. A labelled button is 1.5 times its
	 * text length wide but never narrower than it is tall: text length 20 in a 50-high frame gives
	 * height 40 and width 30, which is raised to 40. Spacer children are left untouched.
	 */
	@Override
	protected void applyViewFrame(View view, ERect frame) {
		super.applyViewFrame(view, frame);		
		for (int i = 0; i < toolBar.getChildCount(); i++) {
			ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams) toolBar.getChildAt(i).getLayoutParams();
			if (toolBar.getChildAt(i) instanceof StateButton) {
				StateButton s = (StateButton) toolBar.getChildAt(i);
				l.leftMargin = OSUtils.dip2pix(3);
				l.topMargin = OSUtils.dip2pix(3);
				l.rightMargin = OSUtils.dip2pix(3);
				l.bottomMargin = OSUtils.dip2pix(3);
				if (s.getText().toString().trim().equals("")) {
					float scale = frame.height / l.height;
					l.height  = (int) (frame.height * 0.8);
					l.width = (int) (l.width * scale * 0.8);
				} else {
					float textLength = TextViewUtils.getTextViewLength(s, s.getText().toString());
					TextViewUtils.getTextViewHeight(s, s.getText().toString());
					l.height  = (int) (frame.height * 0.8);
					l.width = (int) (textLength * 1.5f);
					if(l.width < l.height){
						l.width = l.height;
					}
				}	
			}
		}
	}

	public ToolBarWidget(ToolBarModel m, PageSandbox pageSandbox) {
		super(m, pageSandbox);
	}

	@Override
	protected void onCreateView(Context context) {
		this.toolBar = new LinearLayout(context);
		this.toolBar.setPadding(0, 0, 0, 0);
		this.toolBar.setOrientation(LinearLayout.HORIZONTAL);
		this.toolBar.setGravity(Gravity.CENTER_VERTICAL);
		List<ToolBarItemModel> subitems = this.model.getSubitems();
		int count = this.model.getSubitems().size();
		// Items whose allocItem returns null are skipped, so a view's index can differ from its
		// model index.
		for (int i = 0; i < count; i++) {
			ToolBarItemModel tim = subitems.get(i);
			View item = allocItem(tim);
			if(item != null){
				toolBar.addView(item);
			}
		}
	}

	/**
	 * Arguments that are not a Map are ignored. The model list grows only when a view was created,
	 * but reloadRect runs either way.
	 */
	@Override
	public void addChild(Object map) {
		if(map instanceof Map){
			MapModelData modelData = new MapModelData((Map<String, Object>) map);
			ToolBarItemModel tim = new ToolBarItemModel();
			ToolBarModel.updateItemModel(tim, modelData);

			View item = allocItem(tim);
			if(item != null){
				this.model.getSubitems().add(tim);
				toolBar.addView(item);
			}
			
			super.reloadRect();
		}
	}
	
	@Override
	public void removeAllChildren() {
		this.model.getSubitems().clear();
		toolBar.removeAllViews();
	}

	@Override
	public void removeChildAt(int index) {
		// An index outside the current child range is ignored.
		if(index >= 0 && index < toolBar.getChildCount()){
			toolBar.removeViewAt(index);
		}
	}
	
	/**
	 * The toolbar_bg resource is decoded again on every call and set on the toolbar, whatever view
	 * is passed in.
	 */
	@Override
	protected void reloadBackground(View view) {
		backgroundImage = BitmapFactory.decodeResource(RuntimeContext.getCurrentActivity().getResources(), R.drawable.toolbar_bg);
		toolBar.setBackgroundDrawable(new BitmapDrawable(backgroundImage));
	}	
	
	/**
	 * Returns null for a null type, for an image button whose bitmap fails to load, and for any
	 * type not handled below. An image button's layout is sized to the bitmap's pixel size, and
	 * applyViewFrame rescales it later.
	 */
	public View allocItem(ToolBarItemModel tim){
		View item = null;
		
		if (tim.getType() == null) {
			return item;
		}
		
		switch (tim.getType()) {
		case ToolBarItemMTypeButton:
			if(!tim.isDone() && tim.isBorder()){
			}
			
			if(StringUtils.isEmpty(tim.getImage())){
				item = createDefaultItemButton(tim);
			}else{
				Bitmap bitmap = pageSandbox.getAppSandbox().loadImage(tim.getImage());
				if (bitmap != null) {
					ToolBarItemButton v = new ToolBarItemButton(RuntimeContext.getContext(), tim, bitmap);
					LayoutParams subLp = new LayoutParams(bitmap.getWidth(), bitmap.getHeight());
					v.setLayoutParams(subLp);
					item = v;
				}
			}
			
			break;
		case ToolBarItemMTypeSpaceFill:
			LinearLayout v = new LinearLayout(RuntimeContext.getContext());
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// A weight of 1 makes filler views share whatever horizontal space the other items
			// leave.
			lp.weight = 1;
			v.setLayoutParams(lp);
			item = v;
			break;
		case ToolBarItemMTypeSpaceFix:
			LinearLayout sfv = new LinearLayout(RuntimeContext.getContext());
			// The spacer's width is the item's width value, truncated to an int.
			sfv.setLayoutParams(new LayoutParams((int)tim.getWidth().value, LayoutParams.FILL_PARENT));
			item = sfv;
			break;
		}
		
		return item;
	}
	
	/**
	 * An index at or beyond the child count appends the item; otherwise the model entry and the
	 * view at that index are both replaced. If no view can be made, nothing changes.
	 */
	public void updateItemMap(ModelData modelData, int index){
		ToolBarItemModel m = new ToolBarItemModel();
		ToolBarModel.updateItemModel(m, modelData);
		
		View v = allocItem(m);
		if(v == null){
			return;
		}
		if(this.toolBar.getChildCount() <= index){
			this.model.getSubitems().add(m);
			this.toolBar.addView(v);
		}else{
			this.model.getSubitems().set(index, m);
			this.toolBar.removeViewAt(index);
			this.toolBar.addView(v, index);
		}
		
		// The frame is re-applied so the new button gets the same margins and sizing as the
		// others; this is skipped until a rect has been set.
		if(this.currentRect != null){
			applyViewFrame(toolBar, this.currentRect);
		}	
	}
	
	@Override
	public void update_index(String data, int index) {
		ModelData modelData = ModelDataFactory.parse(data);
		updateItemMap(modelData, index);
	}

	@Override
	public void release() {
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		toolBar.removeAllViews();
		// The background is detached before the bitmap is recycled, so the toolbar no longer
		// refers to it.
		toolBar.setBackgroundDrawable(null);
		if(backgroundImage != null && !backgroundImage.isRecycled()){
			backgroundImage.recycle();
		}
	}

	private ToolBarItemButton createDefaultItemButton(ToolBarItemModel tim) {
		ToolBarItemButton v = new ToolBarItemButton(RuntimeContext.getContext(), tim, null);
		v.setText(tim.getLabel());
		
		// Wrap-content is only the starting size; applyViewFrame replaces it.
		v.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		return v;
	}
	
	/**
	 * The first two state drawables are the plain background, and the third layers a dark overlay
	 * with alpha 100 of 255 over it. The background is the item's bitmap or, if none is given, the
	 * toolbar_button resource.
	 */
	class ToolBarItemButton extends StateButton {
		private ToolBarItemModel toolBarItemM;

		private ToolBarItemButton(Context context, ToolBarItemModel toolBarItemM, Bitmap image) {
			super(context);
			this.setTextColor(Color.WHITE);
			this.toolBarItemM = toolBarItemM;
			if (image != null) {
				BitmapDrawable d = new BitmapDrawable(image);
				this.setBackgroundDrawable(d, d, new LayerDrawable(new Drawable[]{ d, new ColorDrawable(Color.argb(100, 5, 5, 5))}));
			} else {
				Drawable d = RuntimeContext.getRootActivity().getResources().getDrawable(R.drawable.toolbar_button);
				this.setBackgroundDrawable(d, d, new LayerDrawable(new Drawable[]{ d, new ColorDrawable(Color.argb(100, 5, 5, 5))}));
			}
			this.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					OSUtils.executeDirect(ToolBarItemButton.this.toolBarItemM.getOnclick(), pageSandbox);
					getWidth();
				}
			});
		}
	}

}
