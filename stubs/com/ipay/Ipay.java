/*
 * Stand-in for the iPay88 payment SDK (com.ipay), which no package registry serves: only the
 * members this app calls. It takes no payment: every checkout answers "failed" (unpaid) and every
 * requery answers unpaid.
 */
package com.ipay;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Builds the intents of the payment screen, IpayActivity, which reports to the delegate.
 */
public class Ipay {

	private static final Ipay instance = new Ipay();

	public static Ipay getInstance() {
		return instance;
	}

	/**
	 * @param delegate must be Serializable, since it travels in the intent
	 */
	public Intent checkout(IpayPayment payment, Context context, IpayResultDelegate delegate) {
		Intent intent = new Intent(context, IpayActivity.class);
		intent.putExtra(IpayActivity.EXTRA_PAYMENT, payment);
		intent.putExtra(IpayActivity.EXTRA_DELEGATE, (Serializable) delegate);
		return intent;
	}

	/**
	 * @param delegate must be Serializable, since it travels in the intent
	 */
	public Intent requery(IpayR requery, Context context, IpayResultDelegate delegate) {
		Intent intent = new Intent(context, IpayActivity.class);
		intent.putExtra(IpayActivity.EXTRA_REQUERY, requery);
		intent.putExtra(IpayActivity.EXTRA_DELEGATE, (Serializable) delegate);
		return intent;
	}
}
