/*
 * Checks that with no WeChat id the weixin service stays unregistered, and that the entry
 * activity, launched through the alias component name WeChat targets, is finishing both after
 * setup and after a new intent.
 */
package com.hp.eos.android.wxapi;

import android.content.ComponentName;
import android.content.Intent;

import com.hp.eos.android.service.ESRegistry;
import com.hp.marykay.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * This app gives no WeChat id, so weixin is not registered; WeChat starting the entry
 * activity (through the alias it knows) still ends it cleanly.
 */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class WXEntryActivityTest {

	@Test
	public void entryActivityStartedByWeChatFinishesWithoutTheService() throws Exception {
		Program p = Program.start();
		// getWeixinID is private or otherwise hidden, so it is reached by reflection; both nulls
		// are asserted first so the finishing checks below run in the unregistered state.
		assertNull(ReflectionHelpers.callInstanceMethod(p.activity, "getWeixinID"));
		assertNull(ESRegistry.getInstance().getService("weixin"));
		// The component names the alias class under com.hp.marykay rather than the activity's own
		// package, as the outside app addresses it.
		Intent fromWeChat = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), "com.hp.marykay.wxapi.WXEntryActivity"));
		ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup();
		assertTrue(entry.get().isFinishing());
		// A second delivery through onNewIntent must leave the activity finishing too.
		entry.newIntent(fromWeChat);
		assertTrue(entry.get().isFinishing());
	}
}
