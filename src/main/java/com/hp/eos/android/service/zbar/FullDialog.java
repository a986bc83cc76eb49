package com.hp.eos.android.service.zbar;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog covering the whole screen, without title or status bar.
 */
public class FullDialog extends Dialog {

	public FullDialog(Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}
}
