/*
 * A RelativeLayout that, after each layout, measures how much of a reference height the visible
 * window frame leaves uncovered. When that amount changes by more than 200 px, it dispatches
 * keyboard-rect changed and will-change events, in that order, through the global sandbox on a new
 * thread.
 */
package com.hp.eos.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.event.notification.KeyboardRectChangedEvent;
import com.hp.eos.android.event.notification.KeyboardRectWillChangedEvent;
import com.hp.eos.android.sandbox.GlobalSandbox;

public class RootLayout extends RelativeLayout {


    /**
     * Reference height, set on the first layout to the root view height plus the status bar height
     * when that dimension exists.
     */
    int oldHight;
    int oldt;

    public RootLayout(Context context) {
        super(context);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Rect r1 = new Rect();
        getWindowVisibleDisplayFrame(r1);
        final int bottom = r1.bottom;
        final int top = r1.top;
        if (oldHight == 0) {
            int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
            oldHight = this.getRootView().getHeight();
            if (resourceId > 0) {
                oldHight += this.getResources().getDimensionPixelSize(resourceId);
            }
        }
        // Example: a reference of 1857 with frame top 63 and bottom 1794 gives 0. A frame bottom
        // of 1000 gives 794, a jump over 200 that is stored in oldt and reported.
        if (oldt != oldHight - bottom - top) {
            // Changes of 200 px or less are ignored, and oldt keeps its old value.
            if (Math.abs((oldHight - bottom - top) - oldt) > 200) {
                oldt = oldHight - bottom - top;
                final ERect erect = new ERect(l, bottom - top, r - l, oldt);
                new Thread() {
                    @Override
                    public void run() {
                        KeyboardRectChangedEvent be = new KeyboardRectChangedEvent(erect);
                        GlobalSandbox.sandbox().dispatchEvent(be);
                        KeyboardRectWillChangedEvent will = new KeyboardRectWillChangedEvent(erect);
                        GlobalSandbox.sandbox().dispatchEvent(will);
                    }
                }.start();

            }
        }

    }
}
