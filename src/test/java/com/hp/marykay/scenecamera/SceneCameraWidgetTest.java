package com.hp.marykay.scenecamera;

import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.hp.eos.android.service.ProviderServicesTest;

import com.hp.marykay.AppLayer;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;
import com.hp.marykay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** scenecamera: the camera page of a device with a back and a front camera, and its gallery. */
@RunWith(ProgramRunner.class)
public class SceneCameraWidgetTest {

	static void camera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	@Test
	public void sceneCameraShowsThePreviewAndSwitchesCameras() throws Exception {
		camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		Program p = Program.start();
		AppLayer.grant("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
		p.open("m_scenecamera");
		View page = AppLayer.widget(p, "camera").innerView();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		View area = page.findViewById(R.id.cameraArea);
		assertEquals(1, AppLayer.find(area, SurfaceView.class).size());
		assertTrue(page.findViewById(R.id.takePicBtn).hasOnClickListeners());
		page.findViewById(R.id.switchCameraBtn).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(1, AppLayer.find(area, SurfaceView.class).size());
		// the gallery shows the camera photos by folder
		Robolectric.setupContentProvider(ProviderServicesTest.Media.class, MediaStore.AUTHORITY);
		page.findViewById(R.id.gotoGalleryBtn).performClick();
		ListView albums = (ListView) page.findViewById(R.id.albumList);
		assertEquals(View.VISIBLE, albums.getVisibility());
		assertEquals(2, albums.getAdapter().getCount());
	}
}
