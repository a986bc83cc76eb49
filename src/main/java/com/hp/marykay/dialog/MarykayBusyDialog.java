/*
 * Customizes the framework's busy dialog. It sizes the dialog from the shorter side of the app
 * window, shows an animated loading GIF centred near the top, and puts messages into the view
 * tagged "message". The GIF's final size is set once, in a layout listener that runs after the
 * first layout pass and then removes itself.
 */
package com.hp.marykay.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.dialog.BusyDialog;
import com.hp.marykay.R;

public class MarykayBusyDialog extends BusyDialog {
    private TextView msg;

    public MarykayBusyDialog(Context context, int theme) {
        super(context, theme);
    }

    public void initLayout(int resid) {
        super.initLayout(resid);

        getWindow().setWindowAnimations(R.style.dialogWindowAnim);

        ESize size = DeviceService.deviceService.getAppWindowSize();
        // Using the shorter side gives the same size in portrait and landscape: on a 1080 by 1920
        // window the dialog is 324 wide and 864 tall.
        final float width = Math.min(size.width, size.height);
        ViewGroup.LayoutParams vl=  new ViewGroup.LayoutParams((int) (width * 0.3f), (int) (width * 0.80f));
        setContentView(containerView, vl);
        if( containerView instanceof ViewGroup) {
            this.msg=(TextView) ((ViewGroup)containerView).findViewWithTag("message");
            GifView gf1 = (GifView) findViewById(R.id.gifview);
            gf1.setGifImage(R.drawable.loading);//设置图片源
            gf1.setGifImageType(GifView.GifImageType.COVER);//设置显示的方式
            gf1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    float gif_w = width * 0.30f;
                    // The GIF takes 80% of the dialog width. With width 1080, gif_w is 324 and w
                    // is 259, and the top margin set below comes to 12.
                    int w = (int) (gif_w - gif_w * 0.2f);
                    View gifview_content=findViewById(R.id.gifview_content);
                    gf1.setShowDimension(w, w);
                    // The wrapper is sized from the GIF's width and height as measured in the pass
                    // just finished, before the new params below take effect.
                    RelativeLayout.LayoutParams p_rl=new RelativeLayout.LayoutParams(gf1.getWidth(), gf1.getHeight());
                    p_rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    gifview_content.setLayoutParams(p_rl);

                    RelativeLayout.LayoutParams   rl =  new RelativeLayout.LayoutParams(w, w);
                    rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    rl.topMargin = (int)(w * 0.05);
                    gf1.setLayoutParams(rl);
                    gf1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }


    }


    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5
        // + 0.5, which is 5.
        return (int) (dipValue * scale + 0.5f);
    }

    @Override
    public void setMessage(String message) {
        // msg is the view tagged "message"; a layout without one drops the message.
        if (this.msg!=null)
            this.msg.setText(message);
    }


}
