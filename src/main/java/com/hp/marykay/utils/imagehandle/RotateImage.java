/*
 * Shows the bitmap placed in Util.INPUT_BITMAP full screen in a RotateImageView, with Crop and
 * Discard buttons along the bottom. Crop draws what the view currently shows into a new bitmap and
 * writes it as a JPEG file. It then starts CropImage on that file. The cropped bitmap comes back
 * in the result's "data" extra. It is stored in Util.OUTPUT_BITMAP, and this activity reports
 * RESULT_OK. Callers must set Util.INPUT_BITMAP before starting this activity, or it finishes at
 * once.
 */
package com.hp.marykay.utils.imagehandle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class RotateImage extends MonitoredActivity implements View.OnClickListener {

	private RotateImageView mImageView = null;
	private Bitmap mBitmap = null;
	/**
	 * Created while the activity is constructed on the main thread, so any Runnable posted through
	 * it runs on the UI thread.
	 */
	private final Handler mHandler = new Handler();

	private Button btnCrop;
	private Button btnDiscard;
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        buildContentView();
        
        // Util.INPUT_BITMAP is the only input path. Without it there is nothing to show, so the
        // activity closes before the window flags and display setup.
        if(Util.INPUT_BITMAP == null) {
        	finish();
        	return;
        }

        if (mBitmap == null) {
        	mBitmap = Util.INPUT_BITMAP;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must come after mBitmap is assigned, because it hands mBitmap to the view.
        startFaceDetection();
    }

    
    
    private void buildContentView() {
        FrameLayout layout = new FrameLayout(this);
        
        RelativeLayout rootLay = new RelativeLayout (this);
        layout.addView(rootLay);
        
        //Contents View
        mImageView = new RotateImageView(this);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        mImageView.setLayoutParams(layoutParams);
        rootLay.addView(mImageView);
        
        // Buttons
        RelativeLayout bottomLay = new RelativeLayout (this);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottomLay.setPadding(10, 0, 10, 0);
        rootLay.addView(bottomLay, layoutParams);
        
        btnCrop = new Button(this);
        
        LayoutParams layParams = new LayoutParams(100, LayoutParams.WRAP_CONTENT);
        layParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnCrop.setLayoutParams(layParams);
        btnCrop.setText("Crop");
        btnCrop.setOnClickListener(this);
        bottomLay.addView(btnCrop);
        
        btnDiscard = new Button(this);
        layParams = new LayoutParams(100, LayoutParams.WRAP_CONTENT);
        layParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnDiscard.setLayoutParams(layParams);
        btnDiscard.setText("Discard");
        btnDiscard.setOnClickListener(this);
        bottomLay.addView(btnDiscard);
        
        this.setContentView(layout);
    }

    private void startFaceDetection() {
        if (isFinishing()) {
            return;
        }

        mImageView.setImageBitmapResetBase(mBitmap, false);
        
        Util.startBackgroundJob(this, null, "Please wait...",
                new Runnable() {
                    public void run() {
                        // Holds the background runnable until the UI-thread work posted below has
                        // called countDown. The background part therefore ends only after the view
                        // update has finished.
                        final CountDownLatch latch = new CountDownLatch(1);
                        final Bitmap b = mBitmap;
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (b != mBitmap && b != null) {
                                	mImageView.setImageBitmapResetBase(b, true);
                                	mBitmap.recycle();
                                	mBitmap = b;
                                }
                                // Centering is applied only when the view reports a scale of
                                // exactly 1F.
                                if (mImageView.getScale() == 1F) {
                                	mImageView.center(true, true);
                                }
                                latch.countDown();
                            }
                        });
                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    }, mHandler);
    }
    
    public void onCrop(View view) {
    	Intent intent = new Intent(this, CropImage.class);
    	intent.putExtra("scale", true);
    	intent.putExtra("return-data", true);
    	
    	// The snapshot uses the view's on-screen pixel size, not the source bitmap's size. It
    	// captures whatever rotation the view is displaying. RGB_565 drops the alpha channel,
    	// which JPEG cannot store anyway.
    	Bitmap bitmap = Bitmap.createBitmap(mImageView.getWidth(), mImageView.getHeight(), Bitmap.Config.RGB_565);
    	Canvas canvas = new Canvas(bitmap);
    	mImageView.draw(canvas);
    	try {
    		// The path is the same one the file URI below points at, so each crop overwrites the
    		// previous temp image.
    		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream("/sdcard/temp_rotate.jpg"));
    		try {
    			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
    			bos.flush();
    		} finally {
    			bos.close();
    		}
    		bitmap.recycle();
    		
        	intent.setDataAndType(Uri.parse("file:///sdcard/temp_rotate.jpg"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"));
        	// onActivityResult does not check the request code, so any returned result is handled
        	// the same way.
        	startActivityForResult(intent, 1);
		} catch (IOException e) {
			// If the write fails, only the stack trace is printed. CropImage is not started and
			// this activity stays open.
			e.printStackTrace();
		}
        
    }
    
    public void onDiscard(View view) {
    	finish();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result leaves this activity open. Whenever data is present, the activity
		// finishes, including once the error dialog is dismissed.
		if (data != null) {
			Bundle extras = data.getExtras();
			if(extras != null) {
				Bitmap bitmap = extras.getParcelable("data");
				if (bitmap != null) {
					// The bitmap goes back to the caller through a static field, not the result
					// intent. The caller reads Util.OUTPUT_BITMAP after seeing RESULT_OK.
					Util.OUTPUT_BITMAP = bitmap;
					setResult(Activity.RESULT_OK);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Internal Error");
					builder.setPositiveButton(android.R.string.ok, null);
					AlertDialog dialog = builder.create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface d) {
							finish();
						}
					});
					dialog.show();
					return;
				}
			}
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by reference to the two buttons; clicks from any other view are ignored.
		if(v == btnCrop) onCrop(v);
		else if(v == btnDiscard) onDiscard(v);
	}
}
