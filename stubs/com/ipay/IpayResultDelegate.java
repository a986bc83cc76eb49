/*
 * Stand-in for the iPay88 payment SDK (com.ipay), which no package registry serves: only the
 * members this app calls. It takes no payment: every checkout answers "failed" (unpaid) and every
 * requery answers unpaid.
 */
package com.ipay;

/**
 * Receives the outcome of a checkout or a requery.
 */
public interface IpayResultDelegate {

	void onPaymentSucceeded(String transId, String refNo, String amount, String remark, String authCode);

	void onPaymentFailed(String transId, String refNo, String amount, String remark, String errDesc);

	void onPaymentCanceled(String transId, String refNo, String amount, String remark, String errDesc);

	void onRequeryResult(String merchantCode, String refNo, String amount, String result);
}
