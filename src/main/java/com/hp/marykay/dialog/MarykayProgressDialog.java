/*
 * Customizes the framework's progress dialog. It sizes the dialog from the shorter window side,
 * finds the bar tagged "progress" and the text tagged "message", and shows progress as a
 * percentage. Each setter checks for a missing view, so a layout without either tag still works.
 */
package com.hp.marykay.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.dialog.ProgressDialog;
import com.hp.marykay.R;

public class MarykayProgressDialog extends ProgressDialog {

    public ProgressBar bar;
    public TextView msg;

    public MarykayProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public void initLayout(int resid) {
        super.initLayout(resid);
        getWindow().setWindowAnimations(R.style.dialogWindowAnim);


        ESize size = DeviceService.deviceService.getAppWindowSize();
        final float width = Math.min(size.width, size.height);
        // On a 1080-pixel shorter side the dialog is 118 wide and 399 tall.
        ViewGroup.LayoutParams vl=  new ViewGroup.LayoutParams((int)(width* 0.11f), (int) (width * 0.37f));
        setContentView(containerView,vl);
        if( containerView instanceof ViewGroup) {
            this.bar=(ProgressBar) ((ViewGroup)containerView).findViewWithTag("progress");
            this.msg=(TextView) ((ViewGroup)containerView).findViewWithTag("message");


            if (this.msg!=null) {
                this.msg.setTextColor(Color.WHITE);
                this.msg.getPaint().setFakeBoldText(true);
            }


        }



    }

    /**
     * Sets the maximum value of this progress dialog.
     *
     * @param max
     * The max value to set
     */
    public void setMax(int max) {
        if (this.bar!=null)
            this.bar.setMax(max);
    }

    /**
     * Returns the maximum value of this progress dialog.
     *
     * @return The max value of this progress dialog.
     */
    public int getMax() {

        return this.bar!=null? this.bar.getMax(): Integer.MAX_VALUE;
    }
    @Override
    public void setProgress(int value) {
        int max=Integer.MAX_VALUE;
        if (this.bar!=null) {
            this.bar.setProgress(value);
            max=this.bar.getMax();
        }
        if (this.msg!=null) {
            // The text shows value as a share of the bar's maximum, truncated to a whole number:
            // 50 of 200 shows "25%" and 199 of 200 shows "99%". With no bar the divisor is
            // Integer.MAX_VALUE, so the text stays near 0%.
            this.msg.setText(Math.round((int) (value*100f/max))+"%");
        }
    }
}
