/*
 * Moves the camera zoom up or down in steps of one sixth of the maximum, clamped to the range
 * 0..max. The zoom is applied smoothly when the camera supports it and through parameters
 * otherwise. Each change shows the indicator container and moves the ball along the stick in
 * proportion to the zoom level. It also starts a thread that sends message 0 to the given handler
 * three seconds later.
 */
package com.hp.marykay.scenecamera.lstns;

import android.hardware.Camera;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.hp.marykay.R;

public class ZoomButtonClickListener implements View.OnClickListener {

    private final Camera camera;
    private final int step;
    private final int maxZoom;
    /**
     * Starts at 0 and tracks only the zoom changes made through this listener.
     */
    private int currentZoom = 0;
    private ImageView stick;
    private ImageView ball;
    private View container;
    private Handler hiddenHandler;

    public ZoomButtonClickListener(
            Camera camera,
            ImageView stick, ImageView ball,View container, Handler hidden) {
        this.camera = camera;
        this.stick = stick;
        this.ball = ball;
        this.container = container;
        
        maxZoom = camera.getParameters().getMaxZoom();
        // Integer division sets the step: a max of 60 gives a step of 10, and a max of 32 gives 5,
        // so the seventh zoomIn clamps 35 down to 32. A max below 6 gives a step of 0, and clicks
        // then never change the zoom.
        step = maxZoom / 6;
        this.hiddenHandler = hidden;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.zoomInBtn) {
            zoomIn();
        } else if (id == R.id.zoomOutBtn) {
            zoomOut();
        }
    }

    public void zoomIn() {
        currentZoom += step;
        if (currentZoom >= maxZoom) {
            currentZoom = maxZoom;
        }
        apply(currentZoom);
    }

    public void zoomOut() {

        currentZoom -= step;
        if (currentZoom <= 0) {
            currentZoom = 0;
        }
        apply(currentZoom);
    }

    private void apply(int cur) {
        container.setVisibility(View.VISIBLE);
        Camera.Parameters p = camera.getParameters();
        boolean smoothZoomSupported = p.isSmoothZoomSupported();
        if (smoothZoomSupported) {
            camera.startSmoothZoom(cur);
        } else {
            p.setZoom(cur);
            camera.setParameters(p);
        }

        int scyh = stick.getHeight();
        int ballh = ball.getHeight();
        // This is the ball's travel along the stick. Both heights are 0 until the views are laid
        // out.
        int allh = scyh - ballh;

        float percent = 1.0f * cur / maxZoom;
        // The margin is the travel times the zoom fraction: with a stick of 300, a ball of 40 and
        // zoom 30 of 60, the margin is 260 * 0.5 = 130.
        int margin = (int) (allh * percent);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)ball.getLayoutParams();
        layoutParams.bottomMargin = margin;
        ball.setLayoutParams(layoutParams);

        // hide the zoom indicator after 3 seconds
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // This runs in finally, so the message is sent even if the sleep is
                    // interrupted. Each click starts its own thread, so fast clicks queue several
                    // messages, the first one three seconds after the first click.
                    hiddenHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }
    
    
}
