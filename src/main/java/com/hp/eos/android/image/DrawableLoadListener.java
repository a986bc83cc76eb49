package com.hp.eos.android.image;

import com.hp.eos.android.utils.RealtimeDrawable;

/**
 * Receives the result of an image load started by the app sandbox: the loaded drawable, or a
 * failure when the source is empty, missing or unreadable.
 */
public interface DrawableLoadListener {

	void onSucceed(RealtimeDrawable drawable);

	void onFailed();
}
