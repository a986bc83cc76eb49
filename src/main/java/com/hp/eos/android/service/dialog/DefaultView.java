/*
 * Built-in fallback content: a default ProgressBar and an untagged TextView, both centered over
 * each other inside a nested RelativeLayout.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

class DefaultView extends RelativeLayout
{
    public DefaultView(Context context)
    {
        super(context);

        RelativeLayout container = new RelativeLayout(context);

        ProgressBar bar = new ProgressBar(context);
        TextView msg = new TextView(context);

        // One LayoutParams instance is shared by all three views, so each gets the same centered,
        // wrap-content rule.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        container.addView(bar, lp);
        container.addView(msg, lp);

        addView(container, lp);
    }
}
