/*
 * Base class for busy dialogs. After the shared layout setup it makes the dialog non-cancelable,
 * shows messages through the title unless a subclass does otherwise, and can move its window.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

public abstract class BusyDialog extends CustomizableDialog
{
    protected BusyDialog(final Context context, final int theme_id)
    {
        super(context, theme_id);
    }

    @Override
    public void initLayout(final int layout_id)
    {
        super.initLayout(layout_id);
        setCancelable(false);
    }

    public void setMessage(final String msg)
    {
        setTitle(msg);
    }

    /**
     * set dialog position offset and remove the background dimming
     */
    public void setPosition(int x, int y)
    {
        Window window = getWindow();

        // Changes to the window attributes take effect only once they are written back with
        // setAttributes.
        WindowManager.LayoutParams wl = window.getAttributes();
        // DialogServiceImpl always passes -2 for x and a computed y.
        wl.x = x;
        wl.y = y;
        wl.dimAmount = 0;
        window.setAttributes(wl);
    }
}
