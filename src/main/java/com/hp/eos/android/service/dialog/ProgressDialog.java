/*
 * Base class for progress dialogs. It makes the dialog non-cancelable after the shared layout
 * setup and leaves max and progress handling to subclasses such as DefaultProgressDialog.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;

public abstract class ProgressDialog extends CustomizableDialog
{

    protected ProgressDialog(final Context context, final int theme_id)
    {
        super(context, theme_id);
    }

    public void initLayout(final int layout_id)
    {
        super.initLayout(layout_id);
        setCancelable(false);
    }

    public abstract void setMax(int maxProgress);

    public abstract int getMax();

    public abstract void setProgress(int progress);

}
