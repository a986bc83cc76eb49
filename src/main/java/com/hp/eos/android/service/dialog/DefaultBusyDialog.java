/*
 * Default busy dialog. It sizes its content from the app window and shows messages in a child view
 * tagged message, not in the title.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.service.DeviceService;

class DefaultBusyDialog extends BusyDialog
{
    private TextView msg;

    protected DefaultBusyDialog(final Context context, final int theme_id)
    {
        super(context, theme_id);
    }

    @Override
    public void initLayout(final int layout_id)
    {
        super.initLayout(layout_id);

        ESize size = DeviceService.deviceService.getAppWindowSize();

        // The size comes from the shorter window side, giving half by a fifth of it: a 1080 by
        // 1920 window gives 540 by 216.
        float min = Math.min(size.width, size.height);

        setContentView(containerView,
            new ViewGroup.LayoutParams((int) (min * 0.5f), (int) (min * 0.2f)));

        // store the dialog content message view
        if (containerView instanceof ViewGroup)
        {
            msg = (TextView) ((ViewGroup) containerView).findViewWithTag("message");

            if (msg != null)
            {
                msg.setTextColor(Color.WHITE);
                msg.getPaint().setFakeBoldText(true);
            }
        }
    }

    @Override
    public void setMessage(final String message)
    {
        // With no view tagged message the text is dropped; this also happens with DefaultView,
        // whose views carry no tag.
        if (msg != null)
        {
            msg.setText(message);
        }
    }
}
