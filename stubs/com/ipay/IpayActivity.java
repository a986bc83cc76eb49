/*
 * Stand-in for the iPay88 payment SDK (com.ipay), which no package registry serves: only the
 * members this app calls. It takes no payment: every checkout answers "failed" (unpaid) and every
 * requery answers unpaid.
 */
package com.ipay;

import android.app.Activity;
import android.os.Bundle;

/**
 * The payment screen. No payment can be made through this stand-in, so it answers at once and
 * closes: a checkout fails and a requery finds the payment unpaid.
 */
public class IpayActivity extends Activity {

	static final String EXTRA_PAYMENT = "com.ipay.payment";
	static final String EXTRA_REQUERY = "com.ipay.requery";
	static final String EXTRA_DELEGATE = "com.ipay.delegate";

	/**
	 * What a requery answers for a payment that was never made.
	 */
	static final String RESULT_UNPAID = "unpaid";

	/**
	 * Why a checkout fails.
	 */
	static final String ERROR_UNPAID = "Payment is not available: unpaid";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IpayResultDelegate delegate = (IpayResultDelegate) getIntent().getSerializableExtra(EXTRA_DELEGATE);
		IpayPayment payment = (IpayPayment) getIntent().getSerializableExtra(EXTRA_PAYMENT);
		IpayR requery = (IpayR) getIntent().getSerializableExtra(EXTRA_REQUERY);
		if (delegate != null) {
			if (payment != null) {
				// No transaction took place, so there is no transaction id.
				delegate.onPaymentFailed("", payment.getRefNo(), payment.getAmount(), payment.getRemark(), ERROR_UNPAID);
			} else if (requery != null) {
				delegate.onRequeryResult(requery.getMerchantCode(), requery.getRefNo(), requery.getAmount(), RESULT_UNPAID);
			}
		}
		setResult(RESULT_CANCELED);
		finish();
	}
}
