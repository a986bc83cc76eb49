/*
 * Handles clicks from the camera screen's buttons, choosing the action by view id: open the album,
 * cycle cameras, capture, save, switch panels, or call into Lua. A capture decodes the JPEG,
 * stores the raw data as original.jpg, then crops it to a centred square, mirrors it for the front
 * camera, rotates it, and scales it to 1280x1280 before handing it to the fragment. A save draws
 * the current picture with the mask on top into temp.jpg, registers that file with the album
 * through a Lua proxy, and reports the result back to the fragment.
 */
package com.hp.marykay.scenecamera.lstns;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;
import com.hp.marykay.R;
import com.hp.marykay.scenecamera.fragment.CameraFragment;
import com.hp.marykay.scenecamera.util.BitmapUtil;
import com.hp.marykay.scenecamera.util.ISaveAlbum;
import com.hp.marykay.scenecamera.util.PicProcessor;
import com.hp.marykay.scenecamera.view.ZoomImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ButtonClickListener implements View.OnClickListener {
    
    /**
     * Starts true, so the scene panel counts as shown at first, and each switch method acts only
     * when the other panel is active.
     */
    private boolean isOnScene = true;

    private CameraFragment fragment;

    private int clickCount = 0;

    public ButtonClickListener(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here are ignored.
        final int id = view.getId();
        if (id == R.id.gotoGalleryBtn) {
            gotoGallery();
        } else if (id == R.id.switchCameraBtn) {
            switchCamera();
        } else if (id == R.id.takePicBtn) {
            takePic();
        } else if (id == R.id.savePicBtn) {
            savePic();
        } else if (id == R.id.sceneBtn) {
            switchToScene();
        } else if (id == R.id.effectBtn) {
            switchToEffect();
        } else if (id == R.id.succTitleBtn) {
        	onSuccessTitleClick();
        } 
    }

	private void onSuccessTitleClick() {

		// The proxy uses the page sandbox's Lua state, unlike savePic, which uses the app
		// sandbox's Lua. A Lua error is only printed.
		ISaveAlbum luaView = (ISaveAlbum) LuaProxyBuilder.buildProxy(
				ISaveAlbum.class, fragment.getPageSandbox().getState(), fragment
						.getPageSandbox().envRef);
        try {
			
        	luaView.dec31Issue2();
		} catch (LuaErrorException e) {
			e.printStackTrace();
		}
        
	}

    public void switchToScene() {
        if (!isOnScene) {
            isOnScene = true;
            fragment.switchToScenePanel();
        }
    }

    public void switchToEffect() {
        if (isOnScene) {
            isOnScene = false;
            fragment.switchToEffectPanel();
        }
    }

    /**
     * Shows the busy dialog and stops it on every path out of this method.
     */
    private void savePic() {
        DialogService.dialogService.startBusy(null, null);
        AppManagementService appManagementService = (AppManagementService) ESRegistry
                .getInstance().getService("appmanagement");
        AppSandbox sandbox = appManagementService.getAppSandbox("scenecamera");
        File resultFile = sandbox
                .resolveFile("data://scenecamera/temp.jpg");
        ZoomImageView preview = fragment.getImagePreview();
        ViewGroup.LayoutParams params = preview.getLayoutParams();
        int height = params.height;
        int width = params.width;

        Bitmap drawBitmap;
        // Editable pictures are redrawn from the zoomable preview onto a new 1280x1280 canvas.
        // Otherwise the processor's own bitmap is the canvas, so the mask gets painted into that
        // shared bitmap itself.
        if(fragment.isEditable()) {
            drawBitmap = Bitmap.createBitmap(1280, 1280,
                    Bitmap.Config.ARGB_8888);
        } else {
            drawBitmap = PicProcessor.get().getBitmap();
        }
        Canvas canvas = new Canvas(drawBitmap);
        if(fragment.isEditable()) {
            preview.drawScale(canvas, 1280);
        }
        // The mask is drawn last at 0,0, so it sits on top of the picture.
        canvas.drawBitmap(PicProcessor.get().getMaskBitmap(), 0, 0, null);

        FileOutputStream out = null;
        boolean saved = false;
        try {
            try {
                // Write failures are printed and end the save before the album is touched.
                out = new FileOutputStream(resultFile);
                drawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                saved = true;
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
        if (!saved) {
            DialogService.dialogService.stopBusy();
            return;
        }

        // If there is no page sandbox, or if the Lua call fails, luaImage stays null, yet
        // onPictureSaved still runs with the written file.
        PageSandbox pageSandbox = fragment.getPageSandbox();
        LuaImage luaImage = null;
        if (pageSandbox != null) {            
            ISaveAlbum luaView = (ISaveAlbum) LuaProxyBuilder.buildProxy(
                    ISaveAlbum.class, pageSandbox.getAppSandbox().getLua(),
                    pageSandbox.envRef);
            try {
                // The album metadata records the mask name, the filter name, and whether the
                // picture came from an editable photo or from the camera.
                Map<String, String> metaData = new HashMap<String, String>();
                metaData.put("scene", PicProcessor.get().getMaskName());
                metaData.put("effect", PicProcessor.get().getFilterName());
                metaData.put("source", fragment.isEditable() ? "photo" : "camera");
                luaView.saveAlbum("SceneCamera", resultFile.getAbsolutePath(),
                        "jpeg", metaData);
                Log.i("scenecamera", String.format(
                        "saved into album: source: %s, path: %s, type: %s, data: %s",
                        "SceneCamera", resultFile.getAbsolutePath(), "jpeg",
                        metaData));
                // Only the thumbnail is kept; the full-size image is recycled right away.
                LuaImage img = LuaImage.create(resultFile.getAbsolutePath());
                luaImage = img.getThumbnail();
                img.recycle();
            } catch (LuaErrorException e) {
                e.printStackTrace();
                Log.e("scenecamera", e.getMessage());
            }
        }

        fragment.onPictureSaved(luaImage, resultFile);
        DialogService.dialogService.stopBusy();
    }

    private File saveTempPicture(Bitmap drawBitmap, String filename) {
        AppManagementService appManagementService = (AppManagementService) ESRegistry
                .getInstance().getService("appmanagement");
        AppSandbox sandbox = appManagementService.getAppSandbox("scenecamera");
        File resultFile = sandbox.resolveFile("data://scenecamera/"
                + filename + ".jpg");
        FileOutputStream out = null;
        try {
            try {
                out = new FileOutputStream(resultFile);
                drawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return resultFile;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * The busy dialog started here is stopped inside the capture callback, once the processed
     * bitmap is ready.
     */
    private void takePic() {
        Camera camera = fragment.getCamera();
        DialogService.dialogService.startBusy(null, null);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The full-resolution decode is saved as original.jpg and recycled before the
                // smaller working copy is decoded.
                Bitmap decodeByteArray = BitmapFactory.decodeByteArray(data, 0,
                        data.length);
                saveTempPicture(decodeByteArray, "original");
                decodeByteArray.recycle();
                Camera.CameraInfo currentCameraInfo = fragment
                        .getCurrentCameraInfo();
                int degree = 0;
                boolean facingFront = false;
                if (currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    facingFront = true;
                }
                BitmapFactory.Options option = new BitmapFactory.Options();
                // With inJustDecodeBounds set, this decode only fills outWidth and outHeight and
                // returns no bitmap.
                option.inJustDecodeBounds = true;
                Bitmap origin = BitmapFactory.decodeByteArray(data, 0,
                        data.length, option);

                Log.i("scenecamera", String.format("w = %s, h = %s",
                        option.outWidth, option.outHeight));
                // BitmapUtil gets the measured bounds together with -1 and 2048 * 800, and its
                // result becomes the sample size for the real decode that follows.
                int scaleFactor = BitmapUtil.computeSampleSize(option, -1,
                        2048 * 800);
                option.inSampleSize = scaleFactor;
                option.inJustDecodeBounds = false;
                origin = BitmapFactory.decodeByteArray(data, 0, data.length,
                        option);
                int width = origin.getWidth();
                int height = origin.getHeight();
                
                // horizontal offset of the square crop for front camera on MI 3 devices
                int leftOffset=0;
                if(Build.MODEL.startsWith("MI 3")) {
                    if (facingFront) {
                        leftOffset = 125;
                    }
                }
                // Takes a square with sides equal to the height, centred horizontally. For
                // example, 2048x1536 gives x = 256 and a 1536x1536 square, or x = 381 with the MI
                // 3 front offset. The image must be at least as wide as the square plus the
                // offset, or createBitmap throws.
                Bitmap crop = Bitmap.createBitmap(origin, (width - height) / 2 + leftOffset,
                        0, height, height);

                origin.recycle();

                Matrix matrix = new Matrix();
                degree = fragment.getRotateDegree();
                if (facingFront) {
                    // The front camera's picture is mirrored horizontally before rotation, so the
                    // saved photo matches the preview's orientation.
                    matrix.postScale(-1, 1);
                }
                matrix.postRotate(degree);
                Bitmap rotatedBitmap = Bitmap.createBitmap(crop, 0, 0,
                        crop.getWidth(), crop.getHeight(), matrix, true);
                crop.recycle();
                
                // Scaled without filtering to the fixed 1280x1280 size that savePic's canvas also
                // uses. The crop variable is reused to hold the result.
                crop = Bitmap.createScaledBitmap(rotatedBitmap, 1280, 1280, false);
                rotatedBitmap.recycle();

                DialogService.dialogService.stopBusy();
                fragment.onPictureTaked(crop, false);

            }

        });

    }

    private void switchCamera() {
        clickCount++;
        // Cycles through the camera ids: with two cameras, id 1 becomes (1 + 1) % 2 = 0. The old
        // camera is released before the area is rebuilt with the new id.
        fragment.setCurrentCameraId((fragment.getCurrentCameraId() + 1)
                % Camera.getNumberOfCameras());
        fragment.releaseCamera();
        fragment.initCameraArea(fragment.getRoot());
    }

    private void gotoGallery() {
        fragment.showAlbum();
    }
}
