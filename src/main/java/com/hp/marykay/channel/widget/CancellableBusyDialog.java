/*
 * A BusyDialog that uses the DialogFactory dialog theme and shows the given message. It can only
 * be created from this package or a subclass.
 */
package com.hp.marykay.channel.widget;

import android.content.Context;

import com.hp.eos.android.service.dialog.BusyDialog;
import com.hp.eos.android.service.dialog.DialogFactory;

public class CancellableBusyDialog extends BusyDialog{

    protected CancellableBusyDialog(Context context, String message) {
        super(context, DialogFactory.getTheme(context.getResources(), DialogFactory.DIALOG_THEME));
        setMessage(message);
    }

}
