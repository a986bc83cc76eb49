/*
 * Default progress dialog. It sizes its content from the app window width and keeps the child
 * views tagged progress and message. It shows progress on the bar and as a percentage of the bar's
 * max in the text view.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.service.DeviceService;

public class DefaultProgressDialog extends ProgressDialog
{
    private ProgressBar bar;
    private TextView    msg;

    protected DefaultProgressDialog(final Context context, final int theme_id)
    {
        super(context, theme_id);
    }

    @Override
    public void initLayout(final int layout_id)
    {
        super.initLayout(layout_id);

        ESize size = DeviceService.deviceService.getAppWindowSize();

        // Both sides come from the width: a window 1080 wide gives 540 by 378.
        setContentView(containerView,
            new ViewGroup.LayoutParams((int) (size.width * 0.5f), (int) (size.width * 0.35f)));

        // store the dialog content selected view
        if (containerView instanceof ViewGroup)
        {
            bar = (ProgressBar) ((ViewGroup) containerView).findViewWithTag("progress");
            msg = (TextView) ((ViewGroup) containerView).findViewWithTag("message");
            if (msg != null)
            {
                msg.setTextColor(Color.WHITE);
                msg.getPaint().setFakeBoldText(true);
            }
        }
    }

    @Override
    public void setMax(int maxProgress)
    {
        if (bar != null) bar.setMax(maxProgress);
    }

    @Override
    public int getMax()
    {
        if (bar != null) return bar.getMax();
        return Integer.MAX_VALUE;
    }

    @Override
    public void setProgress(int progress)
    {
        // Without a bar the max stays Integer.MAX_VALUE, so any ordinary progress is shown as 0%.
        int max = Integer.MAX_VALUE;
        if (bar != null)
        {
            bar.setProgress(progress);
            max = bar.getMax();
        }
        if (msg != null)
        {
            // The int cast truncates before Math.round: progress 33 of max 200 gives 16.5, which
            // is shown as 16%.
            msg.setText(Math.round((int) (progress * 100.0f / max)) + "%");
        }
    }

}
