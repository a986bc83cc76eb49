/*
 * Stand-in for the iPay88 payment SDK (com.ipay), which no package registry serves: only the
 * members this app calls. It takes no payment: every checkout answers "failed" (unpaid) and every
 * requery answers unpaid.
 */
package com.ipay;

import java.io.Serializable;

/**
 * The payment a requery asks about.
 */
public class IpayR implements Serializable {

	private String merchantCode;
	private String refNo;
	private String amount;

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public String getMerchantCode() {
		return merchantCode;
	}

	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}

	public String getRefNo() {
		return refNo;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getAmount() {
		return amount;
	}
}
