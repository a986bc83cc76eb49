/*
 * Lays out visible children in a horizontal row inside the box's padded content area. A measuring
 * pass first totals the fixed widths and percentage weights of each visible child's width and left
 * and right margins. It then shares the width left after fixed sizes among percentage items
 * through a scaled virtual parent size. Next it places each child at a running x offset and stores
 * its rect with setCurrentRect. The box widens itself when fixed content or the placed row exceed
 * its measured width. With visible overflow, a fixed-width child that measures wider than declared
 * has its width raised and the pass runs again.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.HBoxModel;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;

public class HBoxWidget extends ViewWidget<HBoxModel> {
	
	public HBoxWidget(HBoxModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}
	
	@Override
	public ERect measureRect(ESize parentContentSize) {
		if(model.getLayout()==ViewModel.LayoutType.LayoutTypeAbsolute){
			return measureRectAbsoluteChildren(parentContentSize);
		}
		return measureRectDefault(parentContentSize);
	}
	
	public ERect measureRectAbsoluteChildren(ESize parentContentSize) {
		final ERect totalRect = super.measureRect(parentContentSize);

		float parentWidth = parentContentSize.width;
		float parentHeight = parentContentSize.height;
		// Vertical padding resolves against the parent height and horizontal padding against the
		// parent width; unset padding counts as 0. The shared contentRect field is replaced here
		// and may be widened during the pass.
		final float paddingTop = model.paddingTop.getValue(parentHeight, 0f);
		final float paddingRight = model.paddingRight.getValue(parentWidth, 0f);
		final float paddingBottom = model.paddingBottom.getValue(parentHeight, 0f);
		final float paddingLeft = model.paddingLeft.getValue(parentWidth, 0f);
		contentRect = new ERect(paddingLeft, 
				paddingTop, 
				totalRect.width - paddingLeft - paddingRight, 
				totalRect.height - paddingTop - paddingBottom);
		
		// One-element arrays let the anonymous Runnable pass results back, because captured locals
		// must be final.
		final boolean[] needMeasureAgain = new boolean[]{false};
		final float[] lastX = new float[]{0};
		Runnable measure = new Runnable() {
			
			@Override
			public void run() {
				float totalFixedWidth = 0;
				float totalPercentageWidth = 0;
				int count = subitems.size();
				for(int i=0;i<count;i++){
					AbstractUIWidget<?> widget = subitems.get(i);
					if(widget.model.isHidden()){
						continue;
					}
					PNum ph = widget.model.width;
					PNum margin = widget.model.marginLeft;
					// An auto margin is replaced by zero, permanently in the child's model, so it
					// adds nothing to either total.
					if(margin.isNotNull()&&margin.isAuto()){
						widget.model.marginLeft = PNum.ZERO;
						margin = PNum.ZERO;
					}
					if(margin.isNotNull()){
						if(margin.isFixedValue()){
							totalFixedWidth += margin.value;
						}
						else if(margin.isPercentage()){
							totalPercentageWidth += margin.value;
						}
					}
					margin = widget.model.marginRight;
					if(margin.isNotNull()&&margin.isAuto()){
						widget.model.marginRight = PNum.ZERO;
						margin = PNum.ZERO;
					}
					if(margin.isNotNull()){
						if(margin.isFixedValue()){
							totalFixedWidth += margin.value;
						}
						else if(margin.isPercentage()){
							totalPercentageWidth += margin.value;
						}
					}
					if(ph.isNotNull()){
						if(ph.isPercentage()){
							totalPercentageWidth += ph.value;
						}
						else{
							totalFixedWidth += ph.value;
						}
					}
					else{
						// A child without a width counts as a 100% weight.
						totalPercentageWidth += 100F;
					}
				}

				// When fixed widths alone exceed the content area, the box and the content area
				// grow to fit them, which leaves nothing for percentage items.
				if(totalFixedWidth > HBoxWidget.this.contentRect.width){
					totalRect.width = paddingLeft + totalFixedWidth + paddingRight;
					HBoxWidget.this.contentRect.width = totalFixedWidth;
				}
				
				float percentLeftWidth = HBoxWidget.this.contentRect.width - totalFixedWidth;
				if(percentLeftWidth<0){
					percentLeftWidth = 0;
				}
				ESize virtualSize;
				if(totalPercentageWidth>0){
					virtualSize = new ESize(100F * percentLeftWidth / totalPercentageWidth, HBoxWidget.this.contentRect.height);
				}
				else{
					virtualSize = new ESize(0, HBoxWidget.this.contentRect.height);
				}
				
				float currentX = 0;
				count = subitems.size();
				for(int i=0;i<count;i++){
					AbstractUIWidget<?> widget = subitems.get(i);
					if(widget.model.isHidden()){
						continue;
					}
					ERect rect = new ERect();
					PNum pw = widget.model.width;
					rect.x = HBoxWidget.this.contentRect.x + currentX;
					rect.y = HBoxWidget.this.contentRect.y;
					rect.height = HBoxWidget.this.contentRect.height - rect.y;

					ERect expectedRect;
					if(pw.isNotNull()){
						// Only children without a width are measured against the virtual size;
						// sized children get the real content size.
						expectedRect = widget.measureRect(HBoxWidget.this.contentRect.getSize(),true);
					}
					else{
						expectedRect = widget.measureRect(virtualSize,true);
					}
					rect.height = expectedRect.height;
					// The child's measured x and y are added as offsets to the running position,
					// and its measured height and width are used as is.
					rect.offset(expectedRect.x, expectedRect.y);
					rect.width = expectedRect.width;
					// currentX advances by the child's x offset, its width and its right margin,
					// which resolves against the content width here.
					currentX += expectedRect.x + rect.width + widget.model.getMarginRight().getValue(HBoxWidget.this.contentRect.width, 0.0f);
					// With visible overflow, a ViewWidget whose fixed width is smaller than its
					// measured width gets the measured width, and a second pass is requested.
					if(model.overflow == ViewModel.OverflowType.OverflowTypeVisible && (widget instanceof ViewWidget)&& pw.isNotNull()&& pw.isNotPercentage()&&pw.value < expectedRect.width){
						widget.model.width = PNum.pnumWith(expectedRect.width, false);
						needMeasureAgain[0] = true;
					}
					
					
					widget.setCurrentRect(rect);
					// lastX is the row's right edge plus the right padding, taken from the last
					// visible child; it stays 0 if no child is visible.
					lastX[0] = HBoxWidget.this.contentRect.x + currentX + paddingRight;
				}
			}
		};
		
		try{
			measure.run();
			if(totalRect.width < lastX[0]){
				totalRect.width = lastX[0];
			}
			else if(!model.width.percentage&&model.width.value<totalRect.width&&totalRect.width != lastX[0]){
				//如果当前节点的宽度小于当前总宽的话，那么以实际排布的宽度为准
				totalRect.width = lastX[0];
			}
			// The second pass recomputes totals and positions with the raised child widths; the
			// width checks above are not repeated after it.
			if(needMeasureAgain[0]){
				measure.run();
			}
		}
		catch(Exception e){
			// On an exception the stack trace is printed and the partly adjusted totalRect is
			// still returned.
			e.printStackTrace();
		}
		return totalRect;
	}
	
	/**
	 * Works like measureRectAbsoluteChildren, except that every child is measured against the
	 * virtual size and right margins resolve against the virtual width.
	 */
	public ERect measureRectDefault(ESize parentContentSize) {
		final ERect totalRect = super.measureRect(parentContentSize);

		float parentWidth = parentContentSize.width;
		float parentHeight = parentContentSize.height;
		final float paddingTop = model.paddingTop.getValue(parentHeight, 0f);
		final float paddingRight = model.paddingRight.getValue(parentWidth, 0f);
		final float paddingBottom = model.paddingBottom.getValue(parentHeight, 0f);
		final float paddingLeft = model.paddingLeft.getValue(parentWidth, 0f);
		contentRect = new ERect(paddingLeft, 
				paddingTop, 
				totalRect.width - paddingLeft - paddingRight, 
				totalRect.height - paddingTop - paddingBottom);
		
		final boolean[] needMeasureAgain = new boolean[]{false};
		final float[] lastX = new float[]{0};
		Runnable measure = new Runnable() {
			
			@Override
			public void run() {
				float totalFixedWidth = 0;
				float totalPercentageWidth = 0;
				int count = subitems.size();
				for(int i=0;i<count;i++){
					AbstractUIWidget<?> widget = subitems.get(i);
					if(widget.model.isHidden()){
						continue;
					}
					PNum ph = widget.model.width;
					PNum margin = widget.model.marginLeft;
					if(margin.isNotNull()&&margin.isAuto()){
						widget.model.marginLeft = PNum.ZERO;
						margin = PNum.ZERO;
					}
					if(margin.isNotNull()){
						if(margin.isFixedValue()){
							totalFixedWidth += margin.value;
						}
						else if(margin.isPercentage()){
							totalPercentageWidth += margin.value;
						}
					}
					margin = widget.model.marginRight;
					if(margin.isNotNull()&&margin.isAuto()){
						widget.model.marginRight = PNum.ZERO;
						margin = PNum.ZERO;
					}
					if(margin.isNotNull()){
						if(margin.isFixedValue()){
							totalFixedWidth += margin.value;
						}
						else if(margin.isPercentage()){
							totalPercentageWidth += margin.value;
						}
					}
					if(ph.isNotNull()){
						if(ph.isPercentage()){
							totalPercentageWidth += ph.value;
						}
						else{
							totalFixedWidth += ph.value;
						}
					}
					else{
						totalPercentageWidth += 100F;
					}
				}

				if(totalFixedWidth > contentRect.width){
					totalRect.width = paddingLeft + totalFixedWidth + paddingRight;
					contentRect.width = totalFixedWidth;
				}
				
				float percentLeftWidth = contentRect.width - totalFixedWidth;
				if(percentLeftWidth<0){
					percentLeftWidth = 0;
				}
				ESize virtualSize;
				// Weights summing to the total fill the leftover exactly. For example, with width
				// 300, fixed 100 and weights 50 and 100, the leftover is 200 and the virtual width
				// is 100*200/150 ≈ 133.3; 100% plus 50% of it is 200.
				if(totalPercentageWidth>0){
					virtualSize = new ESize(100F * percentLeftWidth / totalPercentageWidth, contentRect.height);
				}
				else{
					virtualSize = new ESize(0, contentRect.height);
				}
				
				float currentX = 0;
				count = subitems.size();
				for(int i=0;i<count;i++){
					AbstractUIWidget<?> widget = subitems.get(i);
					if(widget.model.isHidden()){
						continue;
					}
					ERect rect = new ERect();
					PNum pw = widget.model.width;
					rect.x = contentRect.x + currentX;
					rect.y = contentRect.y;
					
					// All children, including sized and percentage ones, are measured against the
					// virtual size.
					ERect expectedRect = widget.measureRect(virtualSize);
					rect.height = expectedRect.height;

					rect.offset(expectedRect.x, expectedRect.y);
					rect.width = expectedRect.width;
					currentX += expectedRect.x + expectedRect.width + widget.model.getMarginRight().getValue(virtualSize.width, 0.0f);
					if(model.overflow == ViewModel.OverflowType.OverflowTypeVisible && (widget instanceof ViewWidget)&& pw.isNotNull()&& pw.isNotPercentage()&&pw.value < expectedRect.width){
						//如果hbox overflow为visible，并且固定宽度比实际的小，那么就重新再来计算宽度
						widget.model.width = PNum.pnumWith(expectedRect.width, false);
						needMeasureAgain[0] = true;
					}
					
					widget.setCurrentRect(rect);
					lastX[0] = contentRect.x + currentX + paddingRight;
				}
			}
		};
		
		try{
			measure.run();
			if(totalRect.width < lastX[0]){
				totalRect.width = lastX[0];
			}
			else if(!model.width.percentage&&model.width.value<totalRect.width&&totalRect.width != lastX[0]){
				//如果当前节点的宽度小于当前总宽的话，那么以实际排布的宽度为准
				totalRect.width = lastX[0];
			}
			if(needMeasureAgain[0]){
				measure.run();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return totalRect;
	}
}
