/*
 * Base dialog that builds its content from a layout resource, or from DefaultView when the id is
 * 0. It keeps that view in containerView so subclasses can look up child views within it.
 */
package com.hp.eos.android.service.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

class CustomizableDialog extends Dialog
{
    /**
     * Null until initLayout runs; subclasses read it right after calling super.initLayout.
     */
    protected View      containerView;

    protected CustomizableDialog(final Context context, final int theme_id)
    {
        super(context, theme_id);

    }

    // layout id 0 means no layout resource was found, so the built-in view is used
    public void initLayout(int layout_id)
    {
        View containerView = null;

        if (layout_id == 0)
        {
            containerView = new DefaultView(getContext());
        }
        else
        {
            containerView = ViewGroup.inflate(getContext(), layout_id, null);
        }
        setContentView(containerView);
        this.containerView = containerView;
    }
}
