package com.hp.eos.android.utils;

import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

/** A page naming every core type gets a widget of the registered class for each. */
@RunWith(ProgramRunner.class)
public class WidgetFactoryTest {

	@Test
	public void everyCoreTypeGetsItsRegisteredWidget() throws Exception {
		Program p = Program.start().open("w_all");
		String[][] types = { { "view", "ViewWidget" }, { "image", "ImageWidget" }, { "button", "ButtonWidget" },
				{ "switch", "SwitchWidget" }, { "vbox", "VBoxWidget" }, { "hbox", "HBoxWidget" },
				{ "textfield", "TextFieldWidget" }, { "label", "LabelWidget" }, { "textarea", "TextAreaWidget" },
				{ "webview", "WebViewWidget" }, { "toolbar", "ToolBarWidget" }, { "scrollview", "ScrollViewWidget" },
				{ "video", "VideoWidget" }, { "list", "SectionListWidget" }, { "busy", "BusyWidget" },
				{ "tabwebview", "TabWebViewWidget" } };
		for (String[] t : types) {
			Object widget = p.global("w_" + t[0]);
			assertEquals(t[0], "com.hp.eos.android.widget." + t[1], widget == null ? null : widget.getClass().getName());
		}
		// the printed tree shows each of them as a child of the page's root layout
		String tree = Program.tree(p.page().getView());
		assertEquals(tree, types.length, tree.split("\n  (?! )").length - 1);
	}
}
