/*
 * Shows an image inside a FrameLayout. A ".gif" string source is played in a GifView, while other
 * strings, LuaImage wrappers and Bitmaps are drawn in an ImageView. reloadSRC reads the model's
 * src and starts loads through the sandboxes. Each load callback hands its bitmap to reloadImage,
 * which keeps it in originalImage and calls updateImageFrame to scale it to the current rect and
 * set padding. The isload flag, shared by the callbacks, keeps a placeholder that arrives late
 * from replacing the real image.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ant.liao.GifView;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.model.ImageModel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.RealtimeDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ImageWidget extends AbstractUIWidget<ImageModel> implements ImageWidgetDelegate {
	
	protected final static String TAG = ImageWidget.class.getSimpleName();
	
	private Bitmap current;
	private Bitmap originalImage;
	
	FrameLayout.LayoutParams layoutparams;
	
	private GifView gf;

	private ImageView imageView;

	FrameLayout content;

	
	public ImageWidget(ImageModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
		
	}
	
	@Override
	protected void onCreateView(Context context) {
		content = new FrameLayout(context);
		// The frame is clickable only when the model sets the touch-disabled flag explicitly and
		// that flag is false. With no flag set, it stays non-clickable.
		if(model.isHasTouchDisabled()){
			content.setClickable(!model.isTouchDisabled());
		} else {
			content.setClickable(false);
		}
		imageView = new ImageView(context) {
			/**
			 * Sets a Bitmap as the content of this ImageView.
			 * 
			 * @param bm The Bitmap to set
			 */
			@Override
			public void setImageBitmap(Bitmap bm) {
				super.setImageBitmap(bm);
			}

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				if (current != null) {
				}
			}
		};
		
		// The GifView and the ImageView share these params, so whichever one is shown fills the
		// frame.
		layoutparams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		content.addView(imageView, layoutparams);
		
		// This must run after content and imageView exist, since reloadSRC swaps the frame's
		// children and reads imageView's context.
		reloadSRC();
	}

	@Override
	public View innerView() {
		return content;
	}
	
	@Override
	public void onDestroy() {
		// The cover is shown before the GifView is removed. gf is cleared only if it still had a
		// parent. Errors are printed, not thrown, so the rest of the teardown still runs.
		try {
			if (gf != null) {
				 ViewGroup parent = (ViewGroup) gf.getParent(); 
				 if (parent != null) {
					 gf.showCover();
					 parent.removeView(gf);
					 gf = null;
				 }
			 }
	     } catch (Throwable e) {
			e.printStackTrace();
	     }
		if(imageView != null){
			imageView.setImageBitmap(null);
			imageView.setBackgroundResource(0);
		}
		
		if(originalImage != null && !originalImage.isRecycled()){
			originalImage = null;
		}
		super.onDestroy();
	}
	/**
	 * Reset to false by each reloadSRC and set true once the real source bitmap is delivered.
	 * Placeholder callbacks check it and skip their bitmap if it is set.
	 */
	boolean isload;
	private void reloadSRC() {
		isload = false;
		Object data = model.getSrc();
		
		if (data != null) {
			if (data instanceof String) {
				String src = (String) data;
				// An empty string leaves the frame with no children. originalImage is not cleared.
				if(StringUtils.isEmpty(src)){
					content.removeAllViews();
				} else if(StringUtils.endsWithIgnoreCase(src, ".gif")){
					// The gif file is streamed from the page sandbox. If opening it throws, the
					// children are never swapped, so the previous view stays. The size is set here
					// only if a rect is known; applyViewFrame sets it again later.
					gf = new GifView(imageView.getContext());
					String gf_url = pageSandbox.resolveFile(src).getAbsolutePath();
					try {
						
						InputStream is =  new FileInputStream(gf_url);
						gf.setGifImage(is);
						content.removeAllViews();
						content.addView(gf,layoutparams);
						
						if(rect != null)  gf.setShowDimension((int)rect.width, (int)rect.height);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
					Log.d("imagewidget", "------------->load gif");
				} else {
					// Puts the ImageView back in case an earlier gif source replaced it.
					content.removeAllViews();
					content.addView(imageView,layoutparams);
					
					//加载占位图
					if(pageSandbox.resolveFile(model.getPlaceholder()) != null
							&& !pageSandbox.getAppSandbox().isloadImage(src)){
						// The placeholder is requested only when its file resolves and isloadImage
						// returns false for src.
						pageSandbox.getAppSandbox().loadImage(model.getPlaceholder(), 
								new DrawableLoadListener() {

							@Override
							public void onSucceed(RealtimeDrawable rdrawable) {
								// Skipped once the real image is shown, or if the placeholder path
								// no longer matches the one loaded.
								if(!isload && model.getPlaceholder().equals(rdrawable.getCurrentLoadPath()))
									reloadImage(rdrawable.getBitmap());
							}

							@Override
							public void onFailed() {
								
							}
							
						});
					}
					

					pageSandbox.getAppSandbox().loadImage(src, new DrawableLoadListener(){
						@Override
						public void onSucceed(RealtimeDrawable rdrawable) {
							// Drops stale results. If src changes from "a.png" to "b.png", a
							// callback for "a.png" that arrives later sees src "b.png" and is
							// ignored.
							if(model.getSrc() != null
									&& model.getSrc().equals(rdrawable.getCurrentLoadPath())){
								isload = true;
								reloadImage(rdrawable.getBitmap());
							}
						}

						@Override
						public void onFailed() {
							
						}
						
					});
				}
				
			} else if (data instanceof LuaImage) {
				
				// For LuaImage sources, the placeholder callback checks only isload, not the path.
				if(pageSandbox.resolveFile(model.getPlaceholder()) != null){
					pageSandbox.getAppSandbox().loadImage(model.getPlaceholder(), 
							new DrawableLoadListener() {

						@Override
						public void onSucceed(RealtimeDrawable rdrawable) {
							if(!isload){
								reloadImage(rdrawable.getBitmap());
							}
						}

						@Override
						public void onFailed() {
							
						}
						
					});
				}
				
				LuaImage image = (LuaImage) data;
				// An in-memory bitmap with no path is shown directly. isload is set first, so any
				// later placeholder callback is ignored.
				if (image.path == null && image.bit != null && !image.bit.isRecycled()) {
					
					isload = true;
					reloadImage(image.getImage());
				} else {
					// A result from this load is accepted without comparing it to the current src.
					AppSandbox.loadImage(image, new DrawableLoadListener() {
						
						@Override
						public void onSucceed(RealtimeDrawable realdrawable) {
							isload = true;
							reloadImage(realdrawable.getBitmap());
						}
						
						@Override
						public void onFailed() {
							
						}
					});
				}
			} else if (data instanceof Bitmap) {
				// A Bitmap source is shown as is unless recycled. isload is left untouched here.
				if (data != null && !((Bitmap) data).isRecycled())
					reloadImage((Bitmap) data);
			}
		}
	}
	

	@Override
	public void onReload() {
		// Reference inequality is checked first, then null-safe ObjectUtils.equals, so equal but
		// distinct values do not count as a change. The new value is copied into stableModel so
		// the next call compares against it. Only src and scale trigger a reload.
		boolean needReloadSrc = false;
		// update properties
		if (stableModel.src != model.src
				&& !ObjectUtils
						.equals(stableModel.src, model.src)) {
			stableModel.src = model.src;
			needReloadSrc = true;
		}
		if (stableModel.scale != model.scale
				&& !ObjectUtils
						.equals(stableModel.scale, model.scale)) {
			stableModel.scale = model.scale;
			needReloadSrc = true;
		}
		
		if (needReloadSrc) {
			reloadSRC();
		}
	}

	@Override
	public Bitmap getImage() {
		return originalImage;
	}

	@Override
	public LuaImage _LUA_getImage(){
		// Each call wraps the current bitmap in a new LuaImage. It returns null when no image has
		// been loaded.
		return (originalImage == null ? null : LuaImage.create(originalImage));
	}
	

	private void reloadImage(Bitmap image) {
		// getImage, _LUA_getImage and getImageBase64String all read this last delivered bitmap.
		originalImage = image;
		updateImageFrame();
	}
	

	@Override
	protected void applyViewFrame(View view, ERect rect) {
		super.applyViewFrame(view, rect);

		// The bitmap is rescaled for the new rect. The gif size is updated only while src is still
		// a ".gif" string.
		updateImageFrame();
		
		Object data = model.getSrc();
		
		if(gf != null && data != null 
				&& StringUtils.endsWithIgnoreCase(data.toString(), ".gif")){
			 
			 gf.setShowDimension((int)rect.width, (int)rect.height);
		 }
	}
	

	private void updateImageFrame(){

		// Does nothing until a bitmap, a rect, both sandboxes and the ImageView exist and the
		// widget is not destroyed. The bitmap is scaled with the model's scale mode, the rect size
		// and the app sandbox scale.
		ERect rect = getCurrentRect();

		if (originalImage != null && rect != null && pageSandbox != null && pageSandbox.getAppSandbox() != null && imageView != null
				&& !isDestory()) {
			
			final Drawable drawable = BitmapUtils.scaleImageWidget(originalImage,
					null, model.getScale(), (int) rect.width, (int) rect.height, pageSandbox.getAppSandbox().scale);
			// A NaN alpha means no alpha was set, so the drawable keeps its own.
			if(!Float.isNaN(model.getAlpha())){
				drawable.setAlpha(ColorUtils.toNativeAlpha(model.getAlpha()));
			}
			
			// Views may only be changed on the main thread, so calls from other threads post the
			// update.
			if(RuntimeContext.isMainThread()){
				imageView.setImageDrawable(drawable);
			}else{
				imageView.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageDrawable(drawable);
					}
				});
				
			}
			
			// Top-left is the default. A BitmapDrawable without gravity is given top-left, so the
			// padding below applies.
			int gravity = Gravity.LEFT | Gravity.TOP;
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bmDrawable = (BitmapDrawable) drawable;
				gravity = bmDrawable.getGravity();
				if (gravity == Gravity.NO_GRAVITY) {
					gravity = Gravity.LEFT | Gravity.TOP;
					bmDrawable.setGravity(gravity);
				}
			}

			// Any FILL bit stretches the image over the whole view.
			if ((gravity & Gravity.FILL) > 0) {				
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				int xPadding = 0;
				int yPadding = 0;
				int h = gravity & Gravity.VERTICAL_GRAVITY_MASK;
				
				// The padding uses the bitmap's own size, not the scaled one. For example, rect
				// height 200 and bitmap height 150 with top gravity give a bottom padding of 50.
				if (h == Gravity.TOP) {
					yPadding = Math.max(0, (int) rect.height
							- originalImage.getHeight());
				}
								
				int w = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
				
				if (w == Gravity.LEFT) {
					xPadding = Math.max(0, (int) rect.width
							- originalImage.getWidth());
				}
				
				// Padding goes on the right and bottom only, which pins the image to the top-left.
				imageView.setPadding(0, 0, xPadding, yPadding);
			}		
		}
	}

	@Override
	@UIThread
	public void setSrc(Object src) {
		model.setSrc(src);
		reload();
	}

	@Override
	@UIThread
	public void setScale(String scale) {
		model.setScale(scale);
		reload();
	}

	@Override
	public String getImageBase64String() {
		Bitmap img = getImage();
		if (img != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The image is encoded as JPEG at quality 90 and then Base64. The result is null when
			// no image is loaded.
			img.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			String ret = new String(Base64.encodeBase64(bos
					.toByteArray()));
			return ret;
		}
		return null;
	}

	@Override
	public void release() {
		
	}

	@Override
	@UIThread
	public void setData(Object data) {
		// Only updates the model. No reload is started, and types other than String and LuaImage
		// are ignored.
		if (data instanceof String) {
			model.setSrc((String) data);
		} else if (data instanceof LuaImage) {
			model.setSrc(data);
		}
	}
	
	
	/**
	 * Reloads the image from the file behind the image wrapper.
	 * @param imageWrapper The image wrapper object to use
	 */
	@Override
	public void setImage(LuaImage imageWrapper) {
		// Decodes the file synchronously. A missing path or a non-regular file does nothing.
		// Running out of memory is logged and leaves the image unchanged.
		File imageFile = imageWrapper.getImageFile();
		if (imageFile != null) {
			// ensure the underlying file is valid
			if (imageFile.exists() && imageFile.isFile()) {
				try {
					Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
					reloadImage(bitmap);	
				} catch (OutOfMemoryError oom) {
					Log.e(TAG, oom.getLocalizedMessage() + " - Unable to load image from: " + imageFile);
				}
			}
		}
	}
	
	@Override
	public Object getSrc(){
		return model.getSrc();
	}
	
	@Override
	public String getScale(){
		return model.getScale();
	}

	@Override
	public String getPlaceholder() {
		return model.getPlaceholder();
	}

	/**
	 * Only updates the model. The new placeholder is used at the next reloadSRC.
	 */
	public void setPlaceholder(String placeholder) {
		model.setPlaceholder(placeholder);
	}
	
}
