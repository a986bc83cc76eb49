/*
 * Runs one script through the helper calls that leave the current page: pushing a native activity,
 * presenting and dismissing a modal, placing a call, composing a text and a mail, and pushing a
 * second page. Each step is checked on the Robolectric side. The checks use the intents the
 * application recorded, the latest dialog and its view tree, or the page the program has in front.
 */
package com.hp.eos.android.service;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.hp.marykay.Program;
import com.hp.marykay.channel.widget.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native activities, a modal, the phone, SMS and mail intents, and page switches a script asks for. */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class NativeActivityServiceTest {

	@Test
	public void scriptPushesANativeActivityAModalAPageAndCallsTextsMails() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Program p = Program.start().open("s_svc");
		// Clears intents left over from startup, so the next started activity is the one the
		// script pushes.
		shadowOf(app).clearNextStartedActivities();
		p.lua("helper:pushActivity({name = 'mediaplayer', url = 'http://example.com/v.mp4'})");
		Intent pushed = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), pushed.getComponent().getClassName());
		assertEquals("http://example.com/v.mp4", ((Map<?, ?>) pushed.getSerializableExtra("param")).get("url"));
		// The player activity receives the current page sandbox through a static field, so the
		// test checks identity, not equality.
		assertSame(p.pageSandbox(), VideoPlayerActivity.pageSandbox);

		p.lua("helper:presentModal({model = {qName = 'view', width = 300, height = 200,\n"
				+ "  subitems = {{qName = 'label', text = 'Modal text', width = 200, height = 40}}}})");
		Dialog modal = ShadowDialog.getLatestDialog();
		assertTrue(modal.isShowing());
		assertTrue(Program.tree(modal.getWindow().getDecorView()).contains("\"Modal text\""));
		p.lua("helper:dismissModal()");
		assertFalse(modal.isShowing());

		p.lua("helper:phonecall('10086')\n"
				+ "helper:phonesms('{\"message\": \"hi\", \"numbers\": \"10010\"}')\n"
				+ "helper:sendEmail({address = 'a@example.com', subject = 'Order', content = 'Shipped'})");
		// The test reads the mail intent first and the call intent last, the reverse of the order
		// the script issued them.
		Intent mail = shadowOf(app).getNextStartedActivity();
		Intent sms = shadowOf(app).getNextStartedActivity();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals("tel:10086", call.getDataString());
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("smsto:10010", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));
		// The mail arrives wrapped in another intent, whose EXTRA_INTENT holds the ACTION_SEND
		// intent. The subject gets a fixed prefix in front of the script's text.
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("a@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("\u5173\u4e8eOrder", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Shipped", send.getStringExtra(Intent.EXTRA_TEXT));

		p.lua("helper:pushPage({pageId = 'second'})");
		// Polls, with a limit of 20000, until a page whose id is "second" exists and is in front.
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return p.page() != null && p.page().isFront() && "second".equals(p.pageSandbox().getPageId());
			}
		}, 20000);
		assertEquals("s_svc", p.pageSandbox().getAppSandbox().getAppId());
		assertTrue(Program.tree(p.page().getView()).contains("\"Second page\""));
	}
}
