/*
 * Shows a bitmap in a CircleImageView and exposes it to scripts. reload turns the model's source
 * into originalImage: a string is loaded through the app sandbox, a LuaImage gives its bitmap
 * directly. updateImageFrame then scales that bitmap to the current frame, applies alpha and sets
 * the drawable on the view. It runs after every load and every frame pass. Other getters encode
 * either originalImage or a bitmap the view produces as base64 JPEG.
 */
package com.hp.marykay.mycustomer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.mycustomer.model.CircleImageModel;
import com.hp.marykay.mycustomer.view.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class CircleImageWidget extends AbstractUIWidget<CircleImageModel> implements CircleImageWidgetDelegate {

	protected static final String TAG = CircleImageWidget.class.getSimpleName();

	private CircleImageView imageView;
	/**
	 * Unscaled bitmap from the last load. Every frame pass rescales from it, and it is null until
	 * a load succeeds.
	 */
	private Bitmap originalImage;

	public CircleImageWidget(CircleImageModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	protected void onCreateView(Context context) {
		// Each style property is applied only when the model sets it. Otherwise the view keeps its
		// own default.
		imageView = new CircleImageView(context);
		if (model.getBorderWidth() != null)
			imageView.setBorderWidth(model.getBorderWidth().getValue(0.0f, 0.0f));
		if (model.getMaskWidth() != null)
			imageView.setMaskWidth(model.getMaskWidth().getValue(0.0f, 0.0f));
		if (model.getMaskColor() != null) {
			imageView.setMashColor(ColorUtils.getColorFromObject(model.getMaskColor(), 1.0f, Color.BLACK));
		}
		if (model.getMaskAlpha() != null)
			imageView.setMaskAlpha((int) model.getMaskAlpha().getValue(0.0f, 0.0f));
		if (model.getOffsetX() != null)
			imageView.setOffsetX((int) model.getOffsetX().getValue(0.0f, 0.0f));
		if (model.getOffsetY() != null)
			imageView.setOffsetY((int) model.getOffsetY().getValue(0.0f, 0.0f));

		// The first load runs only once imageView exists, because updateImageFrame writes to it.
		reload();
	}

	@Override
	public View innerView() {
		return imageView;
	}

	@Override
	public void reload() {
		// A null or empty-string source, and a LuaImage without a bitmap, leave the current image
		// unchanged.
		Object source = model.getSrc();
		if (source == null)
			return;

		if (source instanceof String) {
			final String srcStr = (String) source;
			if (StringUtils.isEmpty(srcStr))
				return;
			// A failed load is ignored and keeps any previous image. Success goes through
			// reloadImage, and updateImageFrame posts the drawable when it is not on the main
			// thread.
			pageSandbox.getAppSandbox().loadImage(srcStr, new DrawableLoadListener() {
				@Override
				public void onSucceed(RealtimeDrawable drawable) {
					reloadImage(drawable.getBitmap());
				}

				@Override
				public void onFailed() {
				}
			});
		} else if (source instanceof LuaImage) {
			LuaImage img = (LuaImage) source;
			if (img.getImage() != null) {
				reloadImage(img.getImage());
			}
		}
	}

	@Override
	public Bitmap getImage() {
		return originalImage;
	}

	@Override
	public LuaImage _LUA_getImage() {
		return null;
	}

	private void reloadImage(Bitmap bitmap) {
		this.originalImage = bitmap;
		updateImageFrame();
	}

	@Override
	protected void applyViewFrame(View contentView, ERect actualRect) {
		super.applyViewFrame(contentView, actualRect);
		updateImageFrame();

	}

	private void updateImageFrame() {
		// Both an image and a frame are needed, so whichever of reloadImage or applyViewFrame
		// comes second does the work.
		if (originalImage == null || currentRect == null) {
			return;
		}

		// The scale mode comes from the model. The target size is the current frame truncated to
		// int.
		final Drawable drawable = BitmapUtils.scaleImage(originalImage, null, model.getScale(),
				(int) currentRect.width, (int) currentRect.height, pageSandbox.getAppSandbox().scale);

		// NaN means no alpha was set, and the drawable keeps its own.
		if (!Float.isNaN(model.getAlpha())) {
			drawable.setAlpha(ColorUtils.toNativeAlpha(model.getAlpha()));
		}

		if (RuntimeContext.isMainThread()) {
			imageView.setImageDrawable(drawable);
		} else {
			imageView.post(new Runnable() {
				@Override
				public void run() {
					imageView.setImageDrawable(drawable);
				}
			});
		}

		// Gravity defaults to top-left. A BitmapDrawable with no gravity is given top-left as
		// well.
		int gravity = Gravity.TOP | Gravity.LEFT;
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable b = (BitmapDrawable) drawable;
			gravity = b.getGravity();
			if (gravity == Gravity.NO_GRAVITY) {
				gravity = Gravity.TOP | Gravity.LEFT;
				b.setGravity(gravity);
			}
		}

		if ((gravity & Gravity.FILL) <= 0) {
			int hGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
			int right = 0;
			int bottom = 0;
			if (vGravity == Gravity.TOP)
				bottom = Math.max(0, (int) currentRect.height - originalImage.getHeight());
			if (hGravity == Gravity.LEFT)
				right = Math.max(0, (int) currentRect.width - originalImage.getWidth());

			imageView.setPadding(0, 0, right, bottom);
		}
	}

	/**
	 * This only acts when the model's data is a string key. A string value under that key becomes
	 * the new source, and any other value goes to the base handler. A non-string key does nothing.
	 */
	@Override
	public void setDataProvider(Map<?, ?> dataProvider) {
		if (model.getData() instanceof String) {
			Object dat = dataProvider.get(model.getData());
			if (dat instanceof String) {
				setData((String) dat);
			} else {
				super.setDataProvider(dataProvider);
			}
		}
	}

	@Override
	public void setSrc(Object src) {
		model.setSrc(src);
		// The model changes at once but the reload runs on the UI thread, so getSrc can show the
		// new source before the image changes.
		RuntimeContext.runOnUiThread(new Runnable() {
			public void run() {
				reload();
			}
		});
	}

	@Override
	public void setScale(String scale) {
		// The scale is only stored. It takes effect at the next updateImageFrame, from a load or a
		// frame pass.
		model.setScale(scale);
	}

	/**
	 * @return Base64String
	 */
	@Override
	public String getImageBase64String() {
		String imageBase64String = null;
		Bitmap bitmap = getImage();
		if (null != bitmap) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Quality 90, as LuaImage encodes its base64. JPEG keeps no alpha. The method returns
			// null when there is no image.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			imageBase64String = new String(Base64.encodeBase64(bos.toByteArray()));
		}
		return imageBase64String;
	}

	@Override
	public void release() {

	}

	@Override
	public void setData(Object value) {
		if (value instanceof String) {
			model.setSrc((String) value);
			reload();
		} else if (value instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			Object src = map.get("src");
			if (src instanceof String) {
				setSrc(src.toString());
			}
			Object scale = map.get("scale");
			if (scale instanceof String) {
				setScale(scale.toString());
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the view's image, then recycles the view's mBitmap if it is still live.
		if (imageView != null) {
			imageView.setImageBitmap(null);
			if (imageView.mBitmap != null && !imageView.mBitmap.isRecycled()) {
				imageView.mBitmap.recycle();
			}
		}
	}

	@Override
	public void setImage(LuaImage image) {
		File imageFile = image.getImageFile();
		// The image is read from its file, not from any bitmap the LuaImage holds. A missing file
		// or a directory leaves the image unchanged.
		if (imageFile != null && imageFile.exists() && imageFile.isFile()) {
			try {
				Bitmap decodeFile = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				// decodeFile can be null if file is not image, and it will not throw exception, return null directly and forget it.
				reloadImage(decodeFile);
			} catch (OutOfMemoryError e) {
				// An out-of-memory decode is logged, and the current image stays.
				Log.e(TAG, e.getLocalizedMessage() + " - Unable to load image from: " + imageFile);
			}
		}
	}

	@Override
	public Object getSrc() {
		return model.getSrc();
	}

	@Override
	public String getScale() {
		return model.getScale();
	}

	@Override
	public String getPlaceholder() {
		return model.getPlaceholder();
	}

	public void setPlaceholder(String placeholderName) {
		model.setPlaceholder(placeholderName);
	}

	@Override
	public String getSelectedImagePath() {
		return imageView.CreatNewPhoto();
	}

	@Override
	public LuaImage getSelectedImage() {
		LuaImage luaImage = LuaImage.initByPath(imageView.CreatNewPhoto());
		return luaImage;

	}

	@Override
	public String getSelectedImageBase64String() {
		String imageBase64String = null;
		// Uses the same JPEG/base64 encoding as getImageBase64String, but on the bitmap
		// CreatNewPhoto_Bitmap returns. Returns null when that bitmap is null.
		Bitmap bitmap = imageView.CreatNewPhoto_Bitmap();
		if (null != bitmap) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			imageBase64String = new String(Base64.encodeBase64(bos.toByteArray()));
		}
		return imageBase64String;

	}

	@Override
	public void setRotate(Object obj) {
		// Only numbers are applied, as whole degrees; other types are ignored.
		if (obj instanceof Number) {
			int objInt = ((Number) obj).intValue();
			imageView.setRotate(objInt);
		}
	}

	@Override
	public void reSet() {
		imageView.reSet();
	}

}
