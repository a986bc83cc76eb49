package com.hp.marykay.utils.imagehandle;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that tells listeners when it is destroyed, so work started for it (see
 * Util.startBackgroundJob) can let go of it.
 */
public class MonitoredActivity extends Activity {

	private final List<LifeCycleListener> listeners = new ArrayList<LifeCycleListener>();

	public interface LifeCycleListener {
		void onActivityDestroyed(MonitoredActivity activity);
	}

	public void addLifeCycleListener(LifeCycleListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeLifeCycleListener(LifeCycleListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (LifeCycleListener listener : new ArrayList<LifeCycleListener>(listeners)) {
			listener.onActivityDestroyed(this);
		}
	}
}
