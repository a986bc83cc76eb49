/*
 * Runs a full-screen camera screen that shows a live preview and lets the user zoom, focus, cancel
 * or take a picture. The picture is written to the path of the MediaStore.EXTRA_OUTPUT Uri in the
 * launching intent. The inner Preview surface opens the camera when its surface is created, picks
 * preview and picture sizes, and releases the camera when the surface is destroyed. The camera
 * field it sets is shared with the button listeners built in onCreate, which use it without a null
 * check, so they depend on the surface having been created. Taking a picture runs autofocus first,
 * then takePicture, whose JPEG callback saves the bytes, sets RESULT_OK and finishes.
 */
package com.hp.eos.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends Activity {
    Preview preview;
    /**
     * Set by Preview.surfaceCreated and cleared to null when setup fails or the surface is
     * destroyed.
     */
    Camera camera;

    private static final String TAG = CameraActivity.class.getName();

    /**
     * Only logs; it is passed to takePicture together with the raw callback, which also only logs.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Log.d(TAG, "onShutter'd");
        }
    };
    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d(TAG, "onPictureTaken - raw");
        }
    };
    /**
     * Saves the captured JPEG bytes to the EXTRA_OUTPUT Uri's getPath(), so the caller must supply
     * a file Uri in that extra; a missing extra makes the cast value null and getPath() throws
     * outside the caught exception types. On a write error only the stack trace is printed, no
     * result is set and the screen stays open.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            FileOutputStream outStream = null;
            try {
                Intent intent = getIntent();
                outStream = new FileOutputStream(((Uri)intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());

                outStream.write(data);
                outStream.close();
                Log.d(TAG, "onPictureTaken - wrote bytes: " + data.length);

                // The data intent is null; the caller reads the picture from the Uri it passed in.
                setResult(RESULT_OK, null);

                finish();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(TAG, "onPictureTaken - jpeg");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws because window features cannot be
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout container = new RelativeLayout(this);
        this.setContentView(container);
        // Added to the RelativeLayout first so the button bars added later are drawn on top of the
        // preview.
        preview = new Preview(this);

        RelativeLayout.LayoutParams pLayoutParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        container.addView(preview, pLayoutParams);

        Button buttonOK = new Button(this);
        // The label is looked up by resource name at runtime, so a string named camera_save must
        // exist in the app package; getIdentifier returns 0 when it is missing and setText(0) then
        // throws.
        buttonOK.setText(getResources().getIdentifier("camera_save","string", getPackageName()));
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capture waits for the focus pass to finish and runs whether or not focusing
                // succeeded, since the success flag is not checked.
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        try {
                            // Any exception from takePicture is caught and printed so a failed
                            // capture does not crash the screen.
                            camera.takePicture(shutterCallback, rawCallback, jpegCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        Button buttonFocus = new Button(this);
        buttonFocus.setText(getResources().getIdentifier("camera_focus","string", getPackageName()));
        buttonFocus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        camera.autoFocus(null);
                    }
                });
            }
        });

        Button buttonCancel = new Button(this);
        buttonCancel.setText(getResources().getIdentifier("camera_cancel","string", getPackageName()));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller receives the default RESULT_CANCELED.
                finish();
            }
        });

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Each of the three bottom buttons is 100 dp wide, converted by dip2pix; the same
        // LayoutParams object is reused for all three.
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(dip2pix(100), LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayout.addView(buttonOK, llLayoutParams);
        buttonLayout.addView(buttonFocus, llLayoutParams);
        buttonLayout.addView(buttonCancel, llLayoutParams);

        RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The button bar sits at the bottom, centered horizontally; the zoom column below is
        // placed at the right edge, centered vertically.
        rlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(buttonLayout, rlLayoutParams);

        RelativeLayout.LayoutParams rlLayoutParams1 = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlLayoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);

        LinearLayout zoomLayout = new LinearLayout(this);
        zoomLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(zoomLayout, rlLayoutParams1);
        Button big = new Button(this);
        big.setText("+");
        Button small = new Button(this);
        small.setText("-");
        zoomLayout.addView(big, new LinearLayout.LayoutParams(dip2pix(80), LinearLayout.LayoutParams.WRAP_CONTENT));
        zoomLayout.addView(small, new LinearLayout.LayoutParams(dip2pix(80), LinearLayout.LayoutParams.WRAP_CONTENT));

        big.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Camera.Parameters parameters = camera.getParameters();
                // Zoom is an index from 0 to getMaxZoom(); this steps it up by one and stops at
                // the maximum, while parameters are written back even when nothing changed.
                if (parameters.getZoom() < parameters.getMaxZoom()) {
                    parameters.setZoom( parameters.getZoom()+1 );
                }
                camera.setParameters(parameters);
            }
        });
        small.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Camera.Parameters parameters = camera.getParameters();
                // Steps the zoom index down by one and stops at 0.
                if (parameters.getZoom() > 0) {
                    parameters.setZoom( parameters.getZoom()-1 );
                }
                camera.setParameters(parameters);
            }
        });


    }

    /**
     * Converts density-independent pixels using densityDpi / 160 and truncates the result; for
     * example 100 dp at 320 dpi gives 200 px, and 80 dp at 240 dpi gives 120 px.
     */
    public int dip2pix(float dip) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (displayMetrics.densityDpi/160.0f*dip);
    }

    /**
     * The mapping equals (90 - rotation in degrees + 360) % 360: 0 gives 90, 90 gives 0, 180 gives
     * 270 and 270 gives 180. A rotation value outside the four cases leaves 0.
     */
    public static int getPreviewDegree(Activity activity) {
        // 获得手机的方向
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degree = 0;
        // 根据手机的方向计算相机预览画面应该选择的角度
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
        }
        return degree;
    }

    /**
     * The SurfaceHolder callbacks drive the camera lifecycle: create opens and configures it,
     * change resizes this view, destroy releases it.
     */
    class Preview extends SurfaceView implements SurfaceHolder.Callback {
        private static final String TAG = "Preview";
        SurfaceHolder mHolder;

        Preview(Context context) {
            super(context);
            mHolder = getHolder();
            mHolder.addCallback(this);
            // Push buffers are required for camera preview on old Android versions and are ignored
            // on newer ones.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // The surface buffer is fixed to the full screen size in pixels, independent of the
            // view's layout size.
            mHolder.setFixedSize(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            mHolder.setKeepScreenOn(true);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Opens the first back-facing camera and stores it in the activity field that the
            // buttons use.
            camera = Camera.open();
            try {
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(getPreviewDegree(CameraActivity.this));
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPictureFormat(ImageFormat.JPEG);
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                Camera.Size size = sizes.get(0);
                // The preview size is chosen against the screen's pixel width and height.
                Camera.Size cs = getBastSize(sizes, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                parameters.setPreviewSize(cs.width, cs.height);
                parameters.setJpegQuality(80);
                camera.setParameters(parameters);
                // The picture size is set after the preview has started, reusing the same
                // parameters object and writing it with a second setParameters call.
                camera.startPreview();

                Camera.Size bestPictureSize = getBastSize(parameters.getSupportedPictureSizes(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
                camera.setParameters(parameters);
            } catch (IOException e) {
                camera.release();
                camera = null;
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The null check covers the case where surfaceCreated already released the camera
            // after a failure.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // The camera is null when surfaceCreated failed, so there is nothing to size against.
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            Camera.Size size = sizes.get(0);
            // Here the size is chosen against the surface's reported w and h, not the screen size
            // used in surfaceCreated.
            Camera.Size cs = getBastSize(sizes, w, h);
            double width = cs.height;
            double height = cs.width;
            // Keeps width w and scales it by cs.width / cs.height for the height. For w = 720 and a
            // 1280x720 size this gives 720 * 1280 / 720 = 1280.
            setLayoutParams(new RelativeLayout.LayoutParams(w, (int)(w*height/width)));
        }

        /**
         * Picks a size in two passes. The first keeps sizes whose height / width is within 0.1 of
         * w / h and chooses the one whose height is nearest h; the second, used only if none
         * matched, chooses the nearest height alone. Strict < keeps the earliest size on ties. A
         * null or empty list returns null, which callers dereference at once. Example: w = 720, h
         * = 1280 gives 0.5625; 1920x1080 (ratio 0.5625, height off by 200) beats 1280x720 (off by
         * 560), and 640x480 (ratio 0.75) is skipped.
         */
        private Camera.Size getBastSize(List<Camera.Size> sizes, int w, int h) {
            final double ASPECT_TOLERANCE = 0.1;
            double targetRatio = (double) w / h;
            if (sizes == null)
                return null;
            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;
            int targetHeight = h;
            // Try to find an size match aspect ratio and size
            for (Camera.Size size : sizes) {
                double ratio = (double) size.height / size.width;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                    continue;
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
            // Cannot find the one match the aspect ratio, ignore the
            // requirement
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            return optimalSize;
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
        }
    }
}
