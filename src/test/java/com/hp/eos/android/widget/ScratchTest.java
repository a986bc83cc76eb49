package com.hp.eos.android.widget;

import com.hp.marykay.Program;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.hp.marykay.ProgramRunner.class)
public class ScratchTest {
	@Test
	public void scratch() throws Exception {
		Program p = Program.start().open("w_all");
		p.await("loaded");
		System.out.println("TREE\n" + Program.tree(p.page().getView()));
		String[] names = {"view","image","button","switch","vbox","hbox","textfield","label","textarea","webview","toolbar","scrollview","video","list","busy","tabwebview"};
		for (String n : names) {
			Object o = p.global("w_" + n);
			System.out.println("W " + n + " " + (o == null ? null : o.getClass().getSimpleName()));
		}
	}
	@Test
	public void hello() throws Exception {
		Program p = Program.start().open("w_hello");
		System.out.println("TREE\n" + Program.tree(p.page().getView()));
	}
}
