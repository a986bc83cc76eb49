package com.hp.marykay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ProgramRunner.class)
public class ScratchMTest {
	@Test
	public void scratch() throws Exception {
		Program p = Program.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS");
		p.open("m_scratch");
		for (int i = 0; i < 20; i++) { Program.idle(); Thread.sleep(50); }
		System.out.println("TREE\n" + Program.tree(p.page().getView()));
		System.out.println("DIALOG " + Program.dialogText());
	}
}
