package com.hp.marykay.service;

import android.content.Intent;

import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;
import com.ipay.IpayActivity;
import com.ipay.IpayResultDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** ipay88: a script pays through the payment screen. */
@RunWith(ProgramRunner.class)
public class Ipay88ServiceTest {

	/** the payment screen the service opened */
	static Intent paymentScreen(Program p) {
		Intent intent = shadowOf(p.activity).getNextStartedActivityForResult().intent;
		assertEquals(IpayActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void paymentWithoutAProviderEndsUnpaid() throws Exception {
		Program p = Program.start().open("m_pay");
		p.lua("pay('12.50')");
		Robolectric.buildActivity(IpayActivity.class, paymentScreen(p)).setup();
		Map<?, ?> result = (Map<?, ?>) p.await("result");
		assertEquals("0", result.get("resultType"));
		assertEquals("R7", result.get("refNo"));
		assertEquals("12.50", result.get("amount"));
		assertEquals("order 7", result.get("remark"));
		assertEquals("Payment is not available: unpaid", result.get("errDesc"));
	}

	@Test
	public void paidCanceledAndRequeriedPaymentsReachTheScript() throws Exception {
		Program p = Program.start().open("m_pay");
		p.lua("pay('12.50')");
		// the test, not the stand-in, answers as a provider that took the payment
		IpayResultDelegate provider = (IpayResultDelegate) paymentScreen(p).getSerializableExtra("com.ipay.delegate");
		provider.onPaymentSucceeded("T900", "R7", "12.50", "order 7", "A1");
		Map<?, ?> result = (Map<?, ?>) p.global("result");
		assertEquals("1", result.get("resultType"));
		assertEquals("T900", result.get("transId"));
		assertEquals("A1", result.get("authCode"));
		provider.onPaymentCanceled("", "R7", "12.50", "order 7", "user left");
		assertEquals("2", ((Map<?, ?>) p.global("result")).get("resultType"));
		p.lua("requery('12.50')");
		Robolectric.buildActivity(IpayActivity.class, paymentScreen(p)).setup();
		result = (Map<?, ?>) p.global("result");
		assertEquals("3", result.get("resultType"));
		assertEquals("unpaid", result.get("result"));
	}
}
