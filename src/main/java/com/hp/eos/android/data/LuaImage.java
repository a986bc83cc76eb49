/*
 * Wraps an image file or in-memory Bitmap so Lua code can read its size, resize, crop, mask,
 * encode and save it. An instance starts either from a Bitmap (create) or from a path whose bounds
 * alone are read (initByPath), and getImage turns that state into a Bitmap on demand. When options
 * is non-null, getImage decodes the file with those options each call; otherwise it reuses a live
 * cached bit or reads the whole file. Derived images (thumbnail, full screen, scaled, cropped) are
 * new instances, and several of these methods recycle the source bitmap, which getImage reloads
 * from path later.
 */
package com.hp.eos.android.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.luajava.PackedArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LuaImage extends AbstractLuaTableCompatible {
	/**
	 * Source file; left unset for images built straight from a Bitmap.
	 */
	public String path;
	/**
	 * Cached decoded bitmap; recycle() frees and nulls it so a later getImage call decodes again.
	 */
	public Bitmap bit;
	public int height;
	public int width;
	public String fileNmae;
	public String order;

	public String _id;
	public String tmpPath;

	public long size;
	/**
	 * When non-null, getImage decodes path with these options on every call instead of using bit;
	 * subsampled images carry inSampleSize here.
	 */
	public BitmapFactory.Options options;
	/**
	 * Cached by getThumbnail so later calls return the same instance.
	 */
	public LuaImage thumbnail;

	/**
	 * Width and height come from the bitmap; with no path, getImage can only hand back this bitmap
	 * while it is not recycled.
	 */
	public static LuaImage create(Bitmap bitmap) {
		LuaImage img = new LuaImage();
		img.bit = bitmap;
		img.width = bitmap.getWidth();
		img.height = bitmap.getHeight();
		return img;
	}

	public static LuaImage create(String imagePath) {
		return initByPath(imagePath);
	}

	/**
	 * 返回图片的文件
	 */
	public File getImageFile() {
		File file = new File(path);
		return file;
	}

	/**
	 * 根据路径初始化图片(只初始化其参数,这样可快速加载图片)
	 */
	public static LuaImage initByPath(String path) {
		// The Options object below is never stored, so img.options stays null and getImage later
		// takes the cached-bitmap or full-read path.
		LuaImage img = new LuaImage();
		img.path = path;
		BitmapFactory.Options options = new BitmapFactory.Options();

		// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(img.path, options);
		img.height = options.outHeight;
		img.width = options.outWidth;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888; // 设置解码的颜色格式
		options.inPurgeable = true;
		options.inInputShareable = true;

		// fileNmae takes the file name and order takes the name of the parent directory.
		File file = new File(img.path);
		String fname = file.getName();
		img.fileNmae = fname;
		String dname = file.getParentFile().getName();
		img.order = dname;

		return img;
	}

	@Override
	public String toString() {
		return "LuaImage [path=" + path + "]" + options;
	}

	/**
	 * The options branch re-decodes the file on every call, overwriting bit; only without options
	 * is a live bit reused. Decode failures are printed and bit may come back null.
	 */
	public Bitmap getImage() {
		if (options != null) {
			options.inPurgeable = true;
			options.inInputShareable = true;
			try {
				InputStream is = new FileInputStream(new File(path));
				Rect r = new Rect();
				bit = BitmapFactory.decodeStream(is, r, options);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (bit != null && !bit.isRecycled()) {
			// 已有可用的位图,直接返回
		} else {
			// No options and no usable bitmap: the whole file is read into memory and decoded at
			// full resolution.
			try {
				InputStream is = new FileInputStream(new File(path));
				byte[] buff = IOUtils.toByteArray(is);
				bit = android.graphics.BitmapFactory.decodeByteArray(buff, 0, buff.length);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bit;
	}

	public void recycle() {
		// Nulling after recycling lets getImage and other checks treat the bitmap as missing
		// instead of touching freed pixels.
		if (bit != null && !bit.isRecycled()) {
			bit.recycle();
			bit = null;
		}
	}

	// 获取缩略图
	public LuaImage getThumbnail() {
		if(thumbnail != null){
			return thumbnail;
		} else if (bit != null && !bit.isRecycled()) {
			// Target edge is a sixth of the screen width, e.g. 1080 px gives 180.
			int swidth = RuntimeContext.getRootActivity().getResources().getDisplayMetrics().widthPixels;
			swidth = swidth / 6;
			thumbnail = create(ThumbnailUtils.extractThumbnail(bit, swidth, swidth));
			// The full bitmap is freed once the thumbnail exists, so this image reloads from path
			// if asked again.
			recycle();
			return thumbnail;
		} else {
			thumbnail = new LuaImage();
			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int swidth = RuntimeContext.getRootActivity().getResources().getDisplayMetrics().widthPixels;
			swidth = swidth / 6;
			int width_tmp = options.outWidth;
			int height_tmp = options.outHeight;
			int scale = 1;
			// Halves only while both halved sides stay at least swidth. A 4000x3000 file at swidth
			// 180 goes 2000x1500, 1000x750, 500x375, 250x187, then stops at scale 16.
			while (true) {
				if (width_tmp / 2 < swidth || height_tmp / 2 < swidth) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			thumbnail.options = new BitmapFactory.Options();
			thumbnail.options.inSampleSize = scale;

			thumbnail.path = path;
			thumbnail.options.inJustDecodeBounds = true;
			// A second bounds pass with inSampleSize set yields the subsampled size, about 250x188
			// in the example, and the same options are then switched to real decoding for
			// getImage.
			BitmapFactory.decodeFile(path, thumbnail.options);
			thumbnail.height = thumbnail.options.outHeight;
			thumbnail.width = thumbnail.options.outWidth;
			thumbnail.options.inPurgeable = true;
			thumbnail.options.inInputShareable = true;
			thumbnail.options.inJustDecodeBounds = false;
			// RGB_565 takes half the memory of ARGB_8888 and drops alpha.
			thumbnail.options.inPreferredConfig = Bitmap.Config.RGB_565;
			thumbnail.fileNmae = fileNmae;
			thumbnail.order = order;
			return thumbnail;
		}
	}

	/**
	 * 全屏大小的图片
	 */
	public LuaImage getFullScreenImage() {
		int swidth = RuntimeContext.getRootActivity().getResources().getDisplayMetrics().widthPixels;
		int sheight = RuntimeContext.getRootActivity().getResources().getDisplayMetrics().heightPixels;
		LuaImage image = new LuaImage();
		image._id = _id;

		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		// width_tmp为bitmap的宽度,height_tmp为bitmap的高度
		// scale为宽和高缩小的比例(如2则是0.5倍)
		BitmapFactory.decodeFile(path, options);
		int width_tmp = options.outWidth;
		int height_tmp = options.outHeight;
		int scale = 1;
		// For a 1080x1920 screen the threshold is 2160 px.
		int minparam = Math.min(swidth, sheight)*2; //新图需要的最少像素
		// Narrow images skip subsampling: the bitmap from getImage is scaled straight to cover the
		// screen, and the source bitmap is freed unless scaling returned that same object.
		if (width_tmp < minparam || path == null) {
			//如果原图宽度小于屏幕短边的两倍则不压缩
			Bitmap bm = scaleImgFull(getImage(), swidth, sheight);
			image = create(bm);
			if (bm != bit) {
				recycle();
			}
			return image;
		} else {
			while (true) {
				// The check is on the current size, not the halved one, so the result can fall
				// below minparam: 4000x3000 against 2160 halves once to 2000x1500 and stops at
				// scale 2.
				if(width_tmp < minparam || height_tmp < minparam){
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
		}

		options.inSampleSize = scale;

		// Still a bounds-only pass, so outWidth and outHeight report the subsampled size;
		// inJustDecodeBounds is cleared afterwards so image.getImage decodes pixels.
		BitmapFactory.decodeFile(path, options);
		image.options = options;
		options.inJustDecodeBounds = false;
		image.path = path;
		image.height = options.outHeight;
		image.width = options.outWidth;
		image.fileNmae = fileNmae;
		Bitmap bm = scaleImgFull(image.getImage(), swidth, sheight);
		LuaImage news = create(bm);
		news.path = path;

		// The intermediate subsampled bitmap is freed; only the screen-sized copy is returned.
		image.recycle();
		return news;
	}

	protected Bitmap scaleImgFull(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// The larger factor makes the image cover the whole screen with aspect ratio kept:
		// 2000x1500 onto 1080x1920 uses max(0.54, 1.28) = 1.28, giving 2560x1920.
		float scale = Math.max(scaleWidth, scaleHeight);
		matrix.postScale(scale, scale);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return newbm;
	}
	
	/**
	 * 全分辨率的图片
	 */
	public LuaImage getFullResolutionImage() {
		// Mutates this instance: without options, getImage decodes the file at full size unless a
		// live bitmap is cached.
		options = null;
		return this;
	}

	/**
	 * 图片转码
	 */
	public String getBase64String() {
		String image = null;
		Bitmap ima = getImage();
		if (ima == null) {
			return image;
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Always JPEG at quality 90, so any alpha channel is lost.
		ima.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
		try {
			image = new String(Base64.encodeBase64(outputStream.toByteArray()));
			outputStream.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return image;
	}

	public String getBase64String(int width) {
		String image = null;
		Bitmap ima = getImage();
		if (ima == null) {
			return image;
		}
		// Keeps aspect ratio with integer math: 800x600 at width 400 becomes 400x300. The max(1,
		// ...) stops very wide images from rounding to zero height, e.g. 1000x1 at width 10 gives
		// 10x1. A width of 0 or less, or the current width, leaves the bitmap unscaled.
		if (width > 0 && width != ima.getWidth()) {
			ima = Bitmap.createScaledBitmap(ima, width, Math.max(1, ima.getHeight() * width / ima.getWidth()), true);
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ima.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
		try {
			image = new String(Base64.encodeBase64(outputStream.toByteArray()));
			outputStream.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return image;
	}

	public byte[] getPNGData() {
		byte[] image = null;
		Bitmap ima = getImage();
		if (ima == null) {
			return image;
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ima.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		image = outputStream.toByteArray();
		return image;
	}

	public byte[] getJPEGData(float quality) {
		byte[] image = null;
		Bitmap ima = getImage();
		if (ima == null) {
			return image;
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Quality is a fraction mapped to the 0–100 scale of compress, so 0.9 becomes 90.
		ima.compress(Bitmap.CompressFormat.JPEG, (int) (quality * 100), outputStream);
		image = outputStream.toByteArray();
		return image;
	}

	public LuaData _LUA_getJPEGData(float quality){
		return new LuaData(getJPEGData(quality));
	}

	public LuaData _LUA_getPNGData(){
		return new LuaData(getPNGData());
	}

	public PackedArray getSize() {
		// Packs width first, then height, from the stored fields, which may differ from a bitmap
		// decoded later.
		PackedArray array = new PackedArray(width, height);
		return array;
	}

	/**
	 * 缩放图片根据swidth,sheight
	 */
	public LuaImage scale(int swidth, int sheight) {
		LuaImage image = new LuaImage();
		image._id = _id;

		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		// width_tmp为bitmap的宽度,height_tmp为bitmap的高度
		// scale为宽和高缩小的比例(如2则是0.5倍)
		BitmapFactory.decodeFile(path, options);
		int width_tmp = options.outWidth;
		int height_tmp = options.outHeight;
		int scale = 1;
		// Threshold is 1.2 times the shorter target side; a 300x200 target gives 240.
		int minparam = (int) (Math.min(swidth, sheight) * 1.2); //新图需要的最少像素
		if (width_tmp < minparam || path == null) {
			//如果原图宽度小于目标短边的1.2倍则不压缩
			Bitmap bm = scaleImg(getImage() ,swidth,sheight);
			image = create(bm);
			if (bm != bit) {
				recycle();
			}
			return image;
		} else {
			while (true) {
				// For 1000x800 against 240: 500x400 at scale 2, then 250x200 at scale 4, where the
				// height is below 240 and the loop stops.
				if (width_tmp < minparam || height_tmp < minparam) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2; // scale通常为2的n次方
			}
		}

		options.inSampleSize = scale;

		BitmapFactory.decodeFile(path, options);
		image.options = options;
		options.inJustDecodeBounds = false;
		image.path = path;
		image.height = options.outHeight;
		image.width = options.outWidth;
		image.fileNmae = fileNmae;
		// scaleImg then stretches 250x200 to exactly 300x200.
		Bitmap bm = scaleImg(image.getImage(),swidth,sheight);
		LuaImage news = create(bm);
		news.path = path;

		image.recycle();
		return news;
	}

	protected Bitmap scaleImg(Bitmap bm, int newWidth, int newHeight) {
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        int newWidth1=newWidth;
        int newHeight1=newHeight;

        float scaleWidth = ((float) newWidth1) / width;
        float scaleHeight = ((float) newHeight1) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so the result matches the requested size exactly and the
        // aspect ratio can change.
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        return newbm;
    }

	/**
	 * 根据m图片进行掩模操作获得新图片
	 */
	public LuaImage mask(LuaImage m) {
		LuaImage image = null;
		Bitmap originalBitmap = getImage();
		if (originalBitmap == null) {
			return null;
		}
		Bitmap maskBitmap = m.getImage();
		if (maskBitmap == null) {
			return image;
		}
		// The result takes the mask's size; original pixels outside it are cut off.
		Bitmap bmResult = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(bmResult);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the original's colour wherever the mask is opaque and scales its alpha by
		// the mask's alpha, so transparent mask areas become transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mCanvas.drawBitmap(originalBitmap, 0, 0, null);
		mCanvas.drawBitmap(maskBitmap, 0, 0, paint);
		paint.setXfermode(null);
		image = new LuaImage();
		image.bit = bmResult;
		image.width = maskBitmap.getWidth();
		image.height = maskBitmap.getHeight();
		return image;
	}


	public LuaImage crop(int x, int y, int width, int height){
		LuaImage rect = new LuaImage();
		Bitmap bitmap = getImage();
		// Bounds only check the far edges; when the region does not fit or nothing decodes, this
		// same instance is returned uncropped.
		if(bitmap == null || (bitmap.getWidth() < x+width) || (bitmap.getHeight() < y+ height)){
			return this;
		}
		Bitmap croppedBmp = Bitmap.createBitmap(bitmap, x, y, width, height);
		rect = create(croppedBmp);
		// After a successful crop the source bitmap is freed.
		recycle();
		return rect;
	}

	public boolean save(String dst, String type) {
		if (bit == null || bit.isRecycled()) {
			bit = getImage();
		}
		// No bitmap and no options means decoding failed, so the source file is copied byte for
		// byte, and a missing source gives false.
		if (bit == null && options == null) {
			File src = new File(this.path);
			if (src != null && src.exists()) {
				try {
					FileUtils.copyFile(src, new File(dst));
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		} else if(dst == null){
			return false;
		} else {
			try {
				// Any type other than "png" is written as JPEG at quality 0.9.
				if ("png".equals(type))
					FileUtils.writeByteArrayToFile(new File(dst), getPNGData());
				else {
					FileUtils.writeByteArrayToFile(new File(dst), getJPEGData(0.9f));
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		return true;
	}

	public String _LUA_getPath(){
		return path;
	}
	
	public String getPath(){
		return path;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public String getFileName() {
		return fileNmae;
	}
	
	public String writeToFile(String path) {
		if (path == null) {
			return null;
		}
		try {
			// The format follows the extension regardless of case; a failed write returns null
			// instead of the path.
			if (path.toLowerCase(Locale.getDefault()).endsWith(".png")) {
				FileUtils.writeByteArrayToFile(new File(path), getPNGData());
			} else {
				FileUtils.writeByteArrayToFile(new File(path), getJPEGData(0.9f));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return path;
	}

	/**
	 * Blocks the calling thread until a worker thread has asked for storage permission and saved
	 * the image, then returns the saved path or null.
	 */
	public String _COROUTINE_saveIntoPhotoLibrary(){
		final Object obj = this;
		// One-element array so the anonymous callbacks can set the completion flag the caller
		// waits on.
		final boolean[] done = new boolean[1];
		new Thread(){
			@Override
			public void run() {
				new PermissionHelper().checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
					@Override
					public void getPermissionSuccess(int requestCode) {
						File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
						File rootfile = Environment.getExternalStorageDirectory();
						// Same rule as save: without a bitmap or options the original file is
						// copied into the photo directory under its own name.
						if (bit == null && options == null) {
								File src = new File(path);
								if (src != null && src.exists()) {
									File savedFile = null;
									try {
										// Falls back to the configured image folder under external
										// storage when the public DCIM path is empty.
										if(TextUtils.isEmpty(file.getAbsolutePath())){
											savedFile = new File(rootfile.getAbsoluteFile()+"/"+SystemConfig.CURRENT.getImagesavedir() + "/" + src.getName());
										}else {
											savedFile = new File(file.getAbsoluteFile()+"/" + src.getName());
										}

										FileUtils.copyFile(src, savedFile);
										CConnectionClient client = new CConnectionClient(savedFile.getAbsolutePath());
										MediaScannerConnection msc =
												new MediaScannerConnection(RuntimeContext.getRootActivity(), client);
										client.setConnection(msc);
										msc.connect();
										// tmpPath is assigned before the synchronized notify, so
										// the waiting caller sees it once it gets the lock back.
										tmpPath = savedFile.getAbsolutePath();
									} catch (Exception e) {
										tmpPath = null;
										e.printStackTrace();
									} finally{
										// Runs on success and failure alike so the waiting caller
										// is always released from this branch.
										synchronized (obj) {
											done[0] = true;
											obj.notifyAll();
										}
									}
								} else {
									Log.e("save error", "no path " + path);
									tmpPath = null;
									synchronized (obj) {
										done[0] = true;
										obj.notifyAll();
									}
								}
							} else {
							if(TextUtils.isEmpty(file.getAbsolutePath())){
								file = new File(rootfile.getAbsoluteFile()+"/"+SystemConfig.CURRENT.getImagesavedir()+"/");
							}else{
								file = new File(file.getAbsoluteFile()+"/");
							}
								File savedFile = null;
								try {
									// Decoded images are re-encoded as PNG into a uniquely named
									// temporary file in the chosen folder.
									savedFile = File.createTempFile("hydra", ".png", file);
									FileUtils.writeByteArrayToFile(savedFile, getPNGData());
									CConnectionClient client = new CConnectionClient(savedFile.getAbsolutePath());
									MediaScannerConnection msc =
											new MediaScannerConnection(RuntimeContext.getRootActivity(), client);
									client.setConnection(msc);
									msc.connect();
									tmpPath = savedFile.getAbsolutePath();
								} catch (IOException e) {
									e.printStackTrace();
									tmpPath = null;
								} finally {
									synchronized (obj) {
										done[0] = true;
										obj.notifyAll();
									}
								}
						}
					}
					@Override
					public void getPermissionFail(int requestCode) {
						// Denied permission still sets done and notifies, so the caller wakes up
						// and returns null.
						tmpPath = null;
						synchronized (obj) {
							done[0] = true;
							obj.notifyAll();
						}
					}
				},PermissionHelper.STORAGE);
			}
		}.start();
		synchronized (obj) {
			try {
				// Waiting in a loop on the flag covers a callback that finished before wait was
				// reached and any spurious wakeup.
				while (!done[0]) {
					obj.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return tmpPath;
	}
	
	/**
	 * Registers a saved file with the media scanner: connect leads to onMediaScannerConnected,
	 * which scans the path, and onScanCompleted disconnects.
	 */
	public class CConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
		String path;
		MediaScannerConnection msc;

		public CConnectionClient(String path) {
			this.path = path;
		}

		/**
		 * Must be set before connect is called, because both callbacks use msc.
		 */
		public void setConnection(MediaScannerConnection msc) {
			this.msc = msc;
		}

		@Override
		public void onMediaScannerConnected() {
			msc.scanFile(path, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			Log.v(TAG, "scan completed");
			msc.disconnect();
		}

	}
}
