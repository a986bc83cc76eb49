/*
 * Shows a caller's image in a circular crop view, lets the user rotate it, and reports a new image
 * or an error message through callbacks. Its input comes from the native activity service's static
 * params map. That map holds "originalImagePath" as either a LuaImage or a String, plus "success"
 * and "failed" Lua function callbacks. With no params, the splash image is shown and no callback
 * is made. Buttons in the layout route to things, and finish resets the crop view before closing.
 */
package com.hp.marykay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.service.NativeActivityServiceImpl;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.mycustomer.view.CircleImageView;

import java.io.FileInputStream;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PhotoActivity extends Activity {

    CircleImageView civ;
    Object success;
    Object fail;
    String path;
    View btn_content;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.photo, null);
        setContentView(view);
        civ = (CircleImageView) findViewById(R.id.circleimage);
        
    	// The navigation bar is hidden only above API level 14.
    	if (Build.VERSION.SDK_INT > 14) {
    		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    	}
        //图片加载
		HashMap<String, Object> parameter = (HashMap<String, Object>) NativeActivityServiceImpl.params;
		// Each callback is read from the map only when it is present. A path of any other type, or
		// an empty one, leads to the fail callback.
		if (parameter != null) {
			success = parameter.get("success");
			fail = parameter.get("failed");
			Object obj_path = parameter.get("originalImagePath");

			if (obj_path instanceof LuaImage) {
				path = ((LuaImage) obj_path).getPath();
			} else if (obj_path instanceof String) {
				path = obj_path + "";
			}

			if (path != null && !"".equals(path)) {
				FileInputStream fi = null;
				try {
					fi = new FileInputStream(path);
					BitmapFactory.Options op = new BitmapFactory.Options();
					// The first decode reads only the image bounds so the sample size can be
					// chosen before any pixels are loaded.
					op.inJustDecodeBounds = true;
					op.inPreferredConfig = Bitmap.Config.RGB_565;
					op.inPurgeable = true;
					op.inInputShareable = true;
					Rect rect = new Rect();
					BitmapFactory.decodeFile(path, op);

					// Halves the shorter image side until it drops below 1.5 screen widths. For
					// example, a 1080 px screen gives w = 1620, and a 4000x3000 image goes 3000 to
					// 1500, so inSampleSize is 2.
					int w = (int) (getResources().getDisplayMetrics().widthPixels * 1.5);
					int scale = 1;
					int width_tmp = op.outWidth, height_tmp = op.outHeight;
					width_tmp = Math.min(width_tmp, height_tmp);
					while (width_tmp >= w) {
						scale *= 2;
						width_tmp = width_tmp / 2;
					}
					op.inSampleSize = scale;
					op.inJustDecodeBounds = false;
					// Decodes from the stream opened before the bounds pass. That pass read the
					// file by path, so the stream is still at its start.
					Bitmap bm = BitmapFactory.decodeStream(fi, rect, op);

					civ.setImageBitmap(bm);
					ExifInterface exif = new ExifInterface(path);
					String attribute = exif
							.getAttribute(ExifInterface.TAG_ORIENTATION);

					System.out.println(attribute + "=====");
					// An EXIF orientation value of "0" turns the view by -90 degrees; other values
					// leave it as decoded.
					if ("0".equals(attribute)) {
						civ.setRotate(-90);
					}
				} catch (Exception e) {
					// Any failure while opening, decoding or reading EXIF reports the load-failure
					// message to the fail callback, if one was given.
					if (fail != null) {
						((LuaFunction) fail)
								.executeWithoutReturnValue(this
										.getString(R.string.photo_error_fail_loadpicture));
					}
				} finally {
					if (fi != null) {
						try {
							fi.close();
						} catch (Exception ignored) {
						}
					}
				}
			} else {
				if (fail != null) {
					((LuaFunction) fail)
							.executeWithoutReturnValue(this
									.getString(R.string.photo_error_fail_loadpicture));
				}
			}

		} else {
			Bitmap bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.splash);
			civ.setImageBitmap(bm);
		}
		
		btn_content = findViewById(R.id.btn_content);
		RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Half of the screen width less the mask padding on both sides. The button row is placed
		// twice that far down; for example, a width of 1080 and padding of 40 give top 500 and a
		// margin of 1000.
		int top = (int) ((civ.widthScreen - civ.mMaskPadding * 2) / 2);
		rll.setMargins(0, top * 2, 0, 0);
		btn_content.setLayoutParams(rll);
    }
    
    /**
     * Click handler shared by the layout's buttons, dispatching on the view id. "sure" acts only
     * when a success callback exists. It writes the new photo, passes its path as a LuaImage, and
     * closes only if that succeeds; otherwise the screen stays open and the fail callback gets the
     * message.
     */
    public void things(View view){
    	int id = view.getId();
    	if( id == R.id.sure){
    		
    		  if(success != null){
				try {
					String outPath = civ.CreatNewPhoto();
					((LuaFunction) success).executeWithoutReturnValue(LuaImage
							.initByPath(outPath));
					finish();
				} catch (Exception e) {
					if (fail != null) {
						((LuaFunction) fail)
								.executeWithoutReturnValue(this.getString(R.string.photo_error_fail_newpicture));
					}
				}
			} 
    	}else if( id == R.id.cancle){
    		finish();
    	}else if( id == R.id.rotating_btn){
    		// Each tap turns the image a further 90 degrees.
    		civ.setRotate(90);
    	}
    }
    
    @Override
    public void finish() {
    	// Resets the crop view before closing; the null check covers a finish before onCreate has
    	// found the view.
    	if( civ != null){
    		civ.reSet();
    	}
    	super.finish();
    }
 
}
