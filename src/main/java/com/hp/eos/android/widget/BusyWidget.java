/*
 * Busy indicator widget: a ProgressBar placed in a transparent EOSLayout, which innerView hands to
 * the shared widget code. Each time a frame is applied, the bar is given layout params built from
 * half that frame's size. onDestroy empties the container and drops it.
 */
package com.hp.eos.android.widget;

import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.BusyModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.EOSLayout;

public class BusyWidget extends AbstractUIWidget<BusyModel> {

    /**
     * Both views are built with the RuntimeContext context when the widget object is created,
     * before the constructor body runs.
     */
    private ProgressBar bar = new ProgressBar(RuntimeContext.getContext());
    private EOSLayout view = new EOSLayout(RuntimeContext.getContext());
    
    @Override
    public View innerView() {
        return view;
    }
    
    public BusyWidget(BusyModel viewModel, PageSandbox sandbox) {
        super(viewModel, sandbox);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.addView(bar);
    }
    
    protected void applyViewFrame(View view, ERect rect) {
        super.applyViewFrame(view, rect);
        // Example: a frame 200 wide and 100 high gives layout params of 100 by 50.
        bar.setLayoutParams(new EOSLayout.LayoutParams(rect.width/2.0F, rect.height/2.0F, 0, 0));
    }
    
    public void onDestroy() {
        super.onDestroy();
        view.removeAllViews();
        // After this, innerView returns null.
        view = null;
    }

}
