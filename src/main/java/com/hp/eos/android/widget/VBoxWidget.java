/*
 * Stacks visible children in one column inside the padded content rect; measureRect uses
 * measureRectAbsoluteChildren for the absolute layout type and measureRectDefault otherwise. Both
 * passes sum the fixed and percentage parts of each visible child's height and top and bottom
 * margins. They split the height left over into a size worth 100%, then measure each child, set
 * its current rect and advance a y cursor. The container grows to fit its content. With visible
 * overflow, a fixed child height smaller than its measured height is written back into the child's
 * model and the pass runs again. Auto margins on visible children are replaced by zero in their
 * models.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * VBoxWidget，垂直排布的容器，纵向排列子View，支持布局参数，padding，automargin和overflow。
 * 
 * VBox is a container giving vertical layout to its children.
 * It arranges all your child elements in a single column.
 * 
 */
public class VBoxWidget extends ViewWidget<VBoxModel> {
	
	public VBoxWidget(VBoxModel m, PageSandbox pageSandbox) {
		super(m, pageSandbox);
	}

	@Override
	public ERect measureRect(ESize parentSize) {
		if (model.getLayout() == ViewModel.LayoutType.LayoutTypeAbsolute) {
			return measureRectAbsoluteChildren(parentSize);
		}
		return measureRectDefault(parentSize);
	}
	
	/**
	 * Lays out the children one below another. Children with a height are measured
	 * against the content size, the others against the size shared by percentages.
	 */
	public ERect measureRectAbsoluteChildren(ESize parentSize) {
		// Top and bottom padding percentages resolve against the parent height, and left and right
		// padding against the parent width. The content rect is the framed rect minus that
		// padding.
		ERect framedRect = super.measureRect(parentSize);
		float parentWidth = parentSize.width;
		float parentHeight = parentSize.height;
		
		float paddingTopOffset = model.paddingTop.getValue(parentHeight, 0);
		float paddingRightOffset = model.paddingRight.getValue(parentWidth, 0);
		float paddingBottomOffset = model.paddingBottom.getValue(parentHeight, 0);
		float paddingLeftOffset = model.paddingLeft.getValue(parentWidth, 0);
		
		contentRect = new ERect(paddingLeftOffset, paddingTopOffset, framedRect.width - paddingLeftOffset - paddingRightOffset, framedRect.height - paddingTopOffset - paddingBottomOffset);
		// One-element arrays let the anonymous Runnable hand results back to this method.
		final boolean needMeasureTwiceForAbsoluteChildren[] = { false };
		final float lastYChildren[] = { 0 };
		
		// Held in a Runnable so the same pass can run a second time after child heights are
		// rewritten.
		Runnable measureAbsoluteChildrenR = new Runnable() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				float totalFixedHeight = 0;
				float totalHeightP = 0;
				List<AbstractUIWidget<?>> subWidgets = new ArrayList<AbstractUIWidget<?>>();
				// Iterates a copy of subitems, not the live list.
				subWidgets.addAll(subitems);
				Iterator<AbstractUIWidget<?>> ii = subWidgets.iterator();
				
				while (ii.hasNext()) {
					AbstractUIWidget<?> subW = ii.next();
					if (!subW.model.isHidden()) {
						PNum subHeight = subW.model.height;
						
						PNum mp = subW.model.marginTop;
						// An auto margin is overwritten with zero in the child's own model, so it
						// stays zero on later measures.
						if (mp.isNotNull() && mp.isAuto()) {
							subW.model.marginTop = PNum.ZERO;
							mp = PNum.ZERO;
						}
						if(mp.isNotNull()) {
							if(mp.isFixedValue()) {
								totalFixedHeight += mp.value;
							} else if(mp.isPercentage()) {
								totalHeightP += mp.value;
							}
						}
						mp = subW.model.marginBottom;
						if (mp.isNotNull() && mp.isAuto()) {
							subW.model.marginBottom = PNum.ZERO;
							mp = PNum.ZERO;
						}
						if(mp.isNotNull()) {
							if(mp.isFixedValue()) {
								totalFixedHeight += mp.value;
							} else if(mp.isPercentage()) {
								totalHeightP += mp.value;
							}
						}
						
						if (subHeight.isNotNull()) {
							if (subHeight.isPercentage()) {
								totalHeightP += subHeight.value;
							} else {
								totalFixedHeight += subHeight.value;
							}
						} else {// 高度未设置的子View，默认视为100%
							totalHeightP += 100;
						}
					}
				}
				
				// If fixed heights exceed the content height, the framed rect and the content rect
				// grow to hold them, and leftH then comes out as zero.
				if (totalFixedHeight > contentRect.height) {
					framedRect.height = totalFixedHeight + paddingTopOffset + paddingBottomOffset;
					contentRect.height = totalFixedHeight;
				}
				
				float leftH = contentRect.height - totalFixedHeight;
				leftH = leftH < 0 ? 0 : leftH;
				
				ESize subSize;
				// The size is what 100% of the leftover height is worth. With content height 300,
				// fixed total 100 and percentages 100 (one child with no height) plus 50, it is
				// 100*200/150, about 133.3. With no percentages it is 0.
				if (totalHeightP > 0) {
					subSize = new ESize(contentRect.width, 100 * leftH / totalHeightP);
				} else {
					subSize = new ESize(contentRect.width, 0);
				}
				
				float currentY = 0;
				
				subWidgets = new ArrayList<AbstractUIWidget<?>>();
				subWidgets.addAll(subitems);
				ii = subWidgets.iterator();
				
				while (ii.hasNext()) {
					AbstractUIWidget<?> subW = ii.next();
					if (!subW.model.isHidden()) {
						ERect subRect = new ERect();
						ERect subCptSize;
						PNum subHeight = subW.model.height;
						
							subRect.x = contentRect.x;
							subRect.y = contentRect.y + currentY;
							subRect.width = contentRect.width;
							
						// A child with its own height is measured against the full content size; a
						// child with no height is measured against the leftover share.
						if (subHeight.isNotNull()) {
							subCptSize = subW.measureRect(contentRect.getSize(), true);
						} else {
							subCptSize = subW.measureRect(subSize, true);
						}
						
						subRect.width = subCptSize.width;
						subRect.height = subCptSize.height;
						// Adds the x and y returned by the child's measure to the slot position.
						subRect.offset(subCptSize.x, subCptSize.y);
						
						// The child's y offset is counted too, so it pushes later siblings down.
						// Bottom margin percentages resolve against the content height here.
						currentY += subCptSize.y + subCptSize.height;

						currentY += subW.getModel().marginBottom.getValue(contentRect.height, 0);
						
						if (model.overflow == ViewModel.OverflowType.OverflowTypeVisible) {
							// Only a ViewWidget child with a fixed, non-percentage height is
							// enlarged. The flag requests a second pass so the totals use the
							// larger height.
							if (subW instanceof ViewWidget && subHeight.isNotNull() && subHeight.isNotPercentage()) {
								if (subHeight.value < subCptSize.height) {
									subW.model.height = PNum.pnumWith(subCptSize.height, false);
									needMeasureTwiceForAbsoluteChildren[0] = true;
								}
							}
						}
						
						subW.setCurrentRect(subRect);
						// The bottom of the last visible child plus bottom padding, in framed
						// coordinates. Because contentRect.y equals the top padding, the top
						// padding is included.
						lastYChildren[0] = contentRect.y + currentY + paddingBottomOffset;
					}
				}
			}
		};
		measureAbsoluteChildrenR.run();
		
		// A fixed height that differs from the laid-out content takes the content height
		if (framedRect.height < lastYChildren[0]) {
			// For a framed height of 200 and content ending at 250, the result is 250.
			framedRect.height = lastYChildren[0];
		} else if (!model.height.isPercentage() && model.height.value < framedRect.height && framedRect.height != lastYChildren[0]) {
			framedRect.height = lastYChildren[0];
		}
		
		// The second pass re-lays out the children with their rewritten heights. The framed height
		// returned is the one settled after the first pass.
		if (needMeasureTwiceForAbsoluteChildren[0]) {
			measureAbsoluteChildrenR.run();
		}
		return framedRect;
	}

	/**
	 * Same pass as measureRectAbsoluteChildren, except that every child is measured against the
	 * leftover share and bottom margin percentages resolve against that share's height.
	 */
	public ERect measureRectDefault(ESize parentSize) {
		ERect framedRect = super.measureRect(parentSize);
		float parentWidth = parentSize.width;
		float parentHeight = parentSize.height;
		
		float paddingTopOffset = model.paddingTop.getValue(parentHeight, 0);
		float paddingRightOffset = model.paddingRight.getValue(parentWidth, 0);
		float paddingBottomOffset = model.paddingBottom.getValue(parentHeight, 0);
		float paddingLeftOffset = model.paddingLeft.getValue(parentWidth, 0);
		
		contentRect = new ERect(paddingLeftOffset, paddingTopOffset, framedRect.width - paddingLeftOffset - paddingRightOffset, framedRect.height - paddingTopOffset - paddingBottomOffset);
		final boolean needMeasureTwice[] = { false };
		final float lastY[] = { 0 };
		
		Runnable measureR = new Runnable() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				float totalFixedHeight = 0;
				float totalHeightP = 0;
				List<AbstractUIWidget<?>> subWidgets = new ArrayList<AbstractUIWidget<?>>();
				subWidgets.addAll(subitems);
				Iterator<AbstractUIWidget<?>> ii = subWidgets.iterator();
				
				while (ii.hasNext()) {
					AbstractUIWidget<?> subW = ii.next();
					if (!subW.model.isHidden()) {
						PNum subHeight = subW.model.height;
						
						PNum mp = subW.model.marginTop;
						if (mp.isNotNull() && mp.isAuto()) {
							subW.model.marginTop = PNum.ZERO;
							mp = PNum.ZERO;
						}
						if(mp.isNotNull()) {
							if(mp.isFixedValue()) {
								totalFixedHeight += mp.value;
							} else if(mp.isPercentage()) {
								totalHeightP += mp.value;
							}
						}
						mp = subW.model.marginBottom;
						if (mp.isNotNull() && mp.isAuto()) {
							subW.model.marginBottom = PNum.ZERO;
							mp = PNum.ZERO;
						}
						if(mp.isNotNull()) {
							if(mp.isFixedValue()) {
								totalFixedHeight += mp.value;
							} else if(mp.isPercentage()) {
								totalHeightP += mp.value;
							}
						}
						
						if (subHeight.isNotNull()) {
							if (subHeight.isPercentage()) {
								totalHeightP += subHeight.value;
							} else {
								totalFixedHeight += subHeight.value;
							}
						} else {
							totalHeightP += 100;
						}
					}
				}
				
				if (totalFixedHeight > contentRect.height) {
					framedRect.height = totalFixedHeight + paddingTopOffset + paddingBottomOffset;
					contentRect.height = totalFixedHeight;
				}
				
				float leftH = contentRect.height - totalFixedHeight;
				leftH = leftH < 0 ? 0 : leftH;
				
				ESize subSize;
				if (totalHeightP > 0) {
					subSize = new ESize(contentRect.width, 100 * leftH / totalHeightP);
				} else {
					subSize = new ESize(contentRect.width, 0);
				}
				
				float currentY = 0;
				
				subWidgets = new ArrayList<AbstractUIWidget<?>>();
				subWidgets.addAll(subitems);
				ii = subWidgets.iterator();
				
				while (ii.hasNext()) {
					AbstractUIWidget<?> subW = ii.next();
					if (!subW.model.isHidden()) {
						ERect subRect = new ERect();
						ERect subCptSize;
						PNum subHeight = subW.model.height;
						
							subRect.x = contentRect.x;
							subRect.y = contentRect.y + currentY;
							subRect.width = contentRect.width;
							
							// Children with a fixed height are measured against the leftover share
							// as well, not against the content size.
							subCptSize = subW.measureRect(subSize);
						
						subRect.width = subCptSize.width;
						subRect.height = subCptSize.height;
						subRect.offset(subCptSize.x, subCptSize.y);
						
						currentY += subCptSize.y + subCptSize.height;

						
						// A percentage bottom margin is taken from the leftover share's height,
						// not from the content height.
						currentY += subW.getModel().marginBottom.getValue(subSize.height, 0);
						
						if (model.overflow == ViewModel.OverflowType.OverflowTypeVisible) {
							if (subW instanceof ViewWidget && subHeight.isNotNull() && subHeight.isNotPercentage()) {
								if (subHeight.value < subCptSize.height) {
									subW.model.height = PNum.pnumWith(subCptSize.height, false);
									needMeasureTwice[0] = true;
								}
							}
						}
						
						subW.setCurrentRect(subRect);
						lastY[0] = contentRect.y + currentY + paddingBottomOffset;
					}
				}
			}
		};
		measureR.run();
		
		// A fixed height that differs from the laid-out content takes the content height
		if (framedRect.height < lastY[0]) {
			framedRect.height = lastY[0];
		} else if (!model.height.isPercentage() && model.height.value < framedRect.height && framedRect.height != lastY[0]) {
			framedRect.height = lastY[0];
		}
		
		// Runs once more only when some child's fixed height was enlarged during the first pass.
		if (needMeasureTwice[0]) {
			measureR.run();
		}
		return framedRect;
	}
}
