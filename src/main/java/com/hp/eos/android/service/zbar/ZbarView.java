/*
 * Shows a full-screen camera dialog that reads barcodes with ZBar and hands each decoded symbol to
 * a ScanListener. The dialog holds two stacked layers: the camera preview below and a
 * caller-supplied overlay above. Callers set crop fractions, config strings and a listener, then
 * call scan(). scan() rebuilds the decoder, opens the camera, attaches a preview carrying
 * previewCb and autoFocusCB, and shows the dialog. Frames are rotated in portrait and decoded
 * until the first hit stops the preview; dismissing the dialog releases the camera.
 */
package com.hp.eos.android.service.zbar;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.hp.eos.android.context.RuntimeContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ZbarView {

	private CameraManager mCameraManager;
	private Camera mCamera;
	private CameraPreview mPreview;
	private FullDialog dialog;
	private FrameLayout mContentView;
	private FrameLayout scanPreviewContent,scanOverlayViewContent;
	/**
	 * Crop area as fractions of the frame, from 0 to 1; it is turned into pixels in mCropRect on
	 * the first frame of each scan, and a null mCropRect makes the decoder scan the whole frame.
	 */
	private RectF rectParam;
	private RectF mCropRect = null;
	/**
	 * Shared by the autofocus loop, the frame callback and releaseCamera; once false, doAutoFocus
	 * stops asking the camera to focus.
	 */
	private boolean previewing = true;
	private Handler autoFocusHandler;
	private ScanListener listener;
	/**
	 * Configs are only stored here; scan() applies them to a new decoder, so an addition takes
	 * effect on the next scan.
	 */
	ArrayList<String> configs = new ArrayList<String>();
	ZBarDecoder zBarDecoder;
	
	public ZbarView(){
		mContentView = new FrameLayout(RuntimeContext.getRootActivity());
		scanPreviewContent = new FrameLayout(RuntimeContext.getRootActivity());
		scanOverlayViewContent = new FrameLayout(RuntimeContext.getRootActivity());
		mContentView.addView(scanPreviewContent);
		mContentView.addView(scanOverlayViewContent);
		zBarDecoder = new ZBarDecoder();
	}
	
	public void setOverlayView(View view){
		scanOverlayViewContent.removeAllViews();
		scanOverlayViewContent.addView(view);
	}
	
	public ScanListener getListener() {
		return listener;
	}

	public void setListener(ScanListener listener) {
		this.listener = listener;
	}

	public void setCropRect(RectF crop){
		this.rectParam = crop;
	}
	
	public void addConfig(String config){
		configs.add(config);
	}
	
	/**
	 * Leaves a decoder with only the default density settings and an empty config list.
	 */
	public void removeAllConfig(){
		if(zBarDecoder != null){
			zBarDecoder.destory();
			zBarDecoder = null;
		}
		zBarDecoder = new ZBarDecoder();
		configs.clear();
	}
	
	public void scan(){
		// With no queued configs the current decoder is kept; otherwise a fresh scanner is built,
		// so each config is parsed once per scan.
		if(configs.size() > 0){
			if(zBarDecoder != null){
				zBarDecoder.destory();
				zBarDecoder = null;
			}
			zBarDecoder = new ZBarDecoder();
			for (String config : configs) {
				zBarDecoder.setConfig(config);
			}
		}
		autoFocusHandler = new Handler();
		mCameraManager = new CameraManager(RuntimeContext.getRootActivity());
		try {
			mCameraManager.openDriver();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera = mCameraManager.getCamera();
		mPreview = new CameraPreview(RuntimeContext.getRootActivity(), mCamera, previewCb,autoFocusCB);
		scanPreviewContent.removeAllViews();
		// Per-scan reset: previewing re-enables the autofocus loop, and a null mCropRect makes the
		// first frame recompute the crop for the current frame size.
		previewing = true;
		mCropRect = null;
		scanPreviewContent.addView(mPreview);
		// The dialog and its dismiss listener are created once; later scans reshow the same
		// dialog, and every dismissal ends in releaseCamera.
		if (dialog == null) {
			dialog = new FullDialog(RuntimeContext.getRootActivity());
			dialog.setContentView(mContentView);
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					releaseCamera();
				}
			});
		} else {
			dialog.show();
		}
	}
	
	private void releaseCamera() {
		// The null check makes a repeated dismissal do nothing. previewing is cleared and the
		// frame callback removed before release, so neither the focus loop nor a later frame
		// reaches the released camera.
		if (mCamera != null) {
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCameraManager.closeDriver();
			mCamera = null;
		}
	}

	public void cancle() {
		dialog.dismiss();
	}

	/**
	 * autoFocusCB posts this one second after each focus attempt, so focusing repeats about once a
	 * second until previewing is false.
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// Rotate the data 90 degrees
			byte[] rotatedData = data;
			if (RuntimeContext.getRootActivity().getResources()
					.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Only the first width*height luminance bytes are moved, which is all the
				// decoder's Y800 greyscale image reads. Pixel (x, y) lands at row x, column
				// height-1-y; on a 640x480 frame, pixel (0,0) goes to index 479.
				rotatedData = new byte[data.length];
				for (int y = 0; y < size.height; y++) {
					for (int x = 0; x < size.width; x++)
						rotatedData[size.height * x + size.height - y - 1] = data[x
								+ y * size.width];
				}
				// Swapping the dimensions lets the decoder read the rotated frame as 480 wide and
				// 640 tall in that example.
				int tmp = size.width;
				size.width = size.height;
				size.height = tmp;
			}
			// Computed once per scan, from its first frame. rectParam holds fractions: left 0.1 on a
			// 480-wide frame gives 48.
			if (mCropRect == null && rectParam != null) {
				int p_width = size.width;
				int p_height = size.height;
				mCropRect = new RectF(rectParam.left * p_width, rectParam.top
						* p_height, rectParam.right * p_width,
						rectParam.bottom * p_height);
			}
			SymbolSet symbol = decoder(rotatedData, size.width, size.height);
			if (symbol != null) {
				// The scan stops at the first hit: clearing previewing ends the focus loop, and
				// removing the callback stops decoding. The camera stays open until the dialog is
				// dismissed.
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				for(Symbol mSym : symbol){
					// The listener is called once per symbol, each time with a new map holding the
					// text under "data" and the ZBar type under "type".
					HashMap<String, Object> result = new HashMap<String, Object>();
					result.put("data", mSym.getData());
					result.put("type", mSym.getType());
					if(listener!=null) listener.scanSuccess(result);
				}
			}
		}
	};

	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	/**
	 * ZBarDecoder returns null when the scanner finds nothing; a non-null set means at least one
	 * symbol.
	 */
	public SymbolSet decoder(byte[] data,int width,int height) {
		SymbolSet symbol = zBarDecoder.decoder(data, width, height, mCropRect);
        return symbol;
	}

	/**
	 * 根据扫描结果的码制值，返回对应的类型名称，未知码制返回空串
	 * 
	 * @param CodeType
	 * @return
	 */
	public String GetResultByCode(int CodeType) {

		String mResult = "";
		switch (CodeType) {
		case 10:
			mResult = "图书ISBN号";
			break;
		case 14:
			mResult = "图书ISBN号";
			break;
		case 38:
			mResult = "条形码";
			break;
		case 64:
			mResult = "二维码";
			break;
		case 128:
			mResult = "条形码";
			break;
		}

		return mResult;
	}

	public interface ScanListener {
		public void scanSuccess(Object result);

		public void scanFail();
	}
	private void initCrop() {
		int p_width = mContentView.getResources().getDisplayMetrics().widthPixels;
		int p_height = mContentView.getResources().getDisplayMetrics().heightPixels;
		int cameraWidth = mCameraManager.getCameraResolution().y;
		int cameraHeight = mCameraManager.getCameraResolution().x;
		RectF screen = new RectF(rectParam.left * p_width, rectParam.top
				* p_height, (rectParam.left + rectParam.width()) * p_width,
				(rectParam.top + rectParam.height()) * p_height);

		/** 获取扫描框在屏幕上的位置信息 */
		int cropLeft = (int) screen.left;
		int cropTop = (int) screen.top;
		int cropWidth = (int) screen.width();
		int cropHeight = (int) screen.height();
		/** 获取控件的宽高 */
		int containerWidth = p_width;
		int containerHeight = p_height;
		/** 计算最终的扫描位置 */
		int x = cropLeft * cameraWidth / containerWidth;
		int y = cropTop * cameraHeight / containerHeight;
		int width = cropWidth * cameraWidth / containerWidth;
		int height = cropHeight * cameraHeight / containerHeight;
		mCropRect = new RectF(x, y, x + width, y + height);
	}
}
