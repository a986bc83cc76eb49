/*
 * Loads bitmaps from files or data URIs and wraps them in drawables laid out by a string scale
 * mode. The loaders decode to ARGB_8888 and return null for a missing or malformed source. The
 * three scaling methods map none, center, fill, fitwidth, fitheight, repeat or clip(...) to a
 * gravity, tiling, an InsetDrawable or a nine-patch. Element sizes are multiplied by the
 * ScreenScale default scale, while clip insets use its image scale.
 */
package com.hp.eos.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.Gravity;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.meta.ScreenScale;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jivesoftware.smack.util.Base64;

public final class BitmapUtils {
    @SuppressWarnings("unused")
    private static final String TAG = BitmapUtils.class.getSimpleName();
    
    /**
     * Capture-group numbers in PATTERN_CLIP for the four clip values; the gaps skip the groups for
     * decimals and comma-prefixed parts.
     */
    private static final int CLIP_POS_TOP = 1;
    private static final int CLIP_POS_LEFT = 9;
    private static final int CLIP_POS_RIGHT = 4;
    private static final int CLIP_POS_BOTTOM = 7;
    
    /**
     * Groups 1, 4, 7 and 9 hold the numbers, which may be integers or decimals. Spaces are allowed
     * around the numbers, the commas and the parentheses.
     */
    private static final Pattern PATTERN_CLIP = Pattern.compile("clip\\s*\\(\\s*(\\d+(\\.\\d+)?)\\s*(,\\s*(\\d+(\\.\\d+)?))?\\s*(,\\s*(\\d+(\\.\\d+)?)\\s*,\\s*(\\d+(\\.\\d+)?))?\\s*\\)");
    /**
     * Splits a data URI into media type (group 1), charset (3), the ;base64 flag (4) and a
     * non-empty payload (5); type and charset are optional.
     */
    private static final Pattern PATTERN_DATA_URI = Pattern.compile("data:([\\w\\d-]+/[\\w\\d-]+)?(;charset=([\\w-]+))?(;base64)?,(.+)");

    /**
     * 从SD卡上读取图片
     * @param file
     * @return Bitmap
     */
    public static Bitmap loadImage(File file) {
       
        // Missing paths and directories give null without any decode attempt.
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }
        return doLoadImage(file);
    }

    private static Bitmap doLoadImage(File file) {
        // Purgeable, input-shareable decoding lets the platform drop the pixel memory and decode
        // it again from the source when needed.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return bmp;

    }
    /**
     * 装载DataUri的图片
     * @param src
     * @return Bitmap
     */
    public static Bitmap loadDataImage(String src) {
        
        Bitmap bmp = null;
        // src must be non-null because the matcher is built from it; a string that is not a data
        // URI returns null.
        Matcher m = PATTERN_DATA_URI.matcher(src);
        if(m.matches()) {
        	@SuppressWarnings("unused") String mediaType = m.group(1);
        	@SuppressWarnings("unused") String charset = m.group(3);
            String b64Flag = m.group(4);
            String data = m.group(5);
            byte[] pixelsData;
            // Without ;base64 the payload is percent-decoded: %41 becomes byte 0x41, and every
            // other character is written as its low byte.
            if(StringUtils.isEmpty(b64Flag)) {
            	
            	ByteArrayOutputStream oss = new ByteArrayOutputStream();
                int i=0;
                int len = data.length();
                while(i < len) {
                    char c = data.charAt(i);
                    if(c == '%') {
                    	// An escape needs two more characters; for a payload ending in "%4", i + 2
                    	// equals len and the whole load returns null.
                    	if(i + 2 >= len) {
                    		return null;
                    	}
                    	char c1 = data.charAt(i + 1);
                    	char c2 = data.charAt(i + 2);
                    	// A bad digit gives -1, and -1 shifted or OR'd in leaves n negative, so
                    	// the range check rejects it; "%4G" returns null.
                    	int n = (parseHex(c1) << 4) | parseHex(c2);
                    	if(n >= 0 && n <= 0xFF) {
                    		oss.write(n);
                    		i += 3;
                    	} else {
                    		return null;
                    	}
                    } else {
                    	oss.write(c);
                    	i += 1;
                    }
                }
                pixelsData = oss.toByteArray();
            } else {
            	pixelsData = Base64.decode(data);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // decodeByteArray gives null when the bytes are not a decodable image, and that null
            // is returned.
            bmp = BitmapFactory.decodeByteArray(pixelsData, 0, pixelsData.length, options);
        }

        return bmp;
    }
    
    /**
     * Gives 0 to 15 for a hex digit in either case and -1 for anything else, which the caller
     * treats as an error.
     */
    private static int parseHex(char c) {
        if(c >= '0' && c <= '9') {
            return c - '0';
        } else if(c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        } else if(c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        } else {
            return -1;
        }
    }
    /**
     * 对图片进行缩放处理，用以修改图片的显示大小
     * @param srcPath
     * 			源文件地址
     * @param imageScale
     * 			缩放参数
     * @param width
     * 			元素宽度
     * @param height
     * 			元素高度
     * @param screenScale
     * @return Drawable
     */
    public static Drawable scaleImage(Bitmap bitmap, String srcPath, String imageScale, int width, int height, ScreenScale screenScale) {
    	BitmapDrawable drawable = new BitmapDrawable(RuntimeContext.getContext().getResources(), bitmap);
        // Using the bitmap's own density keeps the drawable's intrinsic size equal to the bitmap's
        // pixel size.
        drawable.setTargetDensity(bitmap.getDensity());
        drawable.setGravity(Gravity.TOP | Gravity.LEFT);
        Drawable img = drawable;
        // A missing mode or a non-positive element size stretches the image over the whole bounds.
        if (null == imageScale || imageScale.length() == 0 || width <= 0 || height <= 0) {
        	drawable.setGravity(Gravity.FILL);
        } else {
        	String imageScaleLC = imageScale.toLowerCase(Locale.US);
        	if (imageScaleLC.equals("none")) {
        		drawable.setGravity(Gravity.TOP | Gravity.LEFT);
        	} else if (imageScaleLC.equals("center")) {
        		drawable.setGravity(Gravity.CENTER);
        	} else if (imageScaleLC.equals("fill")) {
        		drawable.setGravity(Gravity.FILL);
        	} else if (imageScaleLC.equals("fitwidth")) {
        		// The target width is width times the default scale, and bHeight keeps the aspect
        		// ratio. The inset leaves the rest of the element's height empty at the bottom.
        		// Example: element 100x200, scale 2, bitmap 100x50 gives bWidth 200, bHeight 100
        		// and a bottom inset of 300. A bitmap already at the target width keeps top-left
        		// gravity.
        		int bWidth = (int) (width * screenScale.getDefaultScale());
        		if (bitmap.getWidth() != bWidth) {
        			int bHeight = bitmap.getHeight() * bWidth/ bitmap.getWidth();
        			drawable.setGravity(Gravity.FILL);
        			img = new InsetDrawable(img, 0, 0, 0, (int) (height * screenScale.getDefaultScale() - bHeight));
        		}
        	} else if (imageScaleLC.equals("fitheight")) {
        		// Mirror of fitwidth: the height is fitted and the leftover width becomes a right
        		// inset.
        		int bHeight = (int)(height* screenScale.getDefaultScale());
        		if (bitmap.getHeight() != bHeight) {
        			int bWidth = bitmap.getWidth() * bHeight / bitmap.getHeight();
        			drawable.setGravity(Gravity.FILL);
        			img = new InsetDrawable(img, 0, 0, (int) (width * screenScale.getDefaultScale() - bWidth), 0);
        		}
        	} else if (imageScaleLC.equals("repeat")) {
        		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        		drawable.setDither(true);
        	} else {
        		// Any other mode is tried as clip(...); a mode that matches nothing leaves the
        		// unscaled top-left drawable.
        		Matcher m = PATTERN_CLIP.matcher(imageScaleLC);
        		if (m.matches()) {
        			
        			// Missing values fall back: right to top, bottom to top and left to right. So
        			// clip(4) insets 4 on each side, and clip(4,8) gives 4 top and bottom and 8
        			// left and right.
        			int topPx = (int) NumberUtils.toFloat(m.group(CLIP_POS_TOP));
        			int rightPx = (int) NumberUtils.toFloat(m.group(CLIP_POS_RIGHT), topPx);
        			int bottomPx = (int) NumberUtils.toFloat(m.group(CLIP_POS_BOTTOM), topPx);
        			int leftPx = (int) NumberUtils.toFloat(m.group(CLIP_POS_LEFT), rightPx);
        			// Insets are multiplied by the image scale, and bottom and right become
        			// positions from the top and left edges. A 100-pixel-high bitmap with bottom
        			// 10 at scale 1 passes 90.
        			NinePatchDrawable ninePath = NinePatchBitmapFactory.createNinePathWithCapInsets(RuntimeContext.getContext().getResources(),
        						bitmap, (int)(topPx * screenScale.getImageScale()), (int)(leftPx* screenScale.getImageScale()), 
        						bitmap.getHeight() - (int)(bottomPx* screenScale.getImageScale()), 
        						bitmap.getWidth() - (int)(rightPx* screenScale.getImageScale()), srcPath);
        			img = ninePath;
        		}
        	}
        } 
        return img;
    }
    
    /**
     * 对RealtimeDrawable进行缩放处理，用以修改图片的显示大小
     * @param drawable
     * @param imageScale
     * @param width
     * @param height
     * @param screenScale
     * @return
     */
    public static Drawable scaleImage(RealtimeDrawable drawable, String imageScale, int width, int height, ScreenScale screenScale) {
		// Same mode handling as the bitmap version, but sizes are read from the RealtimeDrawable
		// itself rather than from a bitmap.
		Drawable img = drawable;
		drawable.setGravity(Gravity.TOP | Gravity.LEFT);
		// The destination size is set before the mode is read, so it applies in every branch,
		// including the empty-mode fallback.
		drawable.setDestWidth((int) (width * screenScale.getDefaultScale()));
		drawable.setDestHeight((int) (height * screenScale.getDefaultScale()));
		if (null == imageScale || imageScale.length() == 0 || width <= 0 || height <= 0) {
			drawable.setGravity(Gravity.FILL);
		} else {
			String imageScaleLC = imageScale.toLowerCase(Locale.US);
			if (imageScaleLC.equals("none")) {
				drawable.setGravity(Gravity.TOP | Gravity.LEFT);
			} else if (imageScaleLC.equals("center")) {
				drawable.setGravity(Gravity.CENTER);
			} else if (imageScaleLC.equals("fill")) {
				drawable.setGravity(Gravity.FILL);
			} else if (imageScaleLC.equals("fitwidth")) {
				int bWidth = (int) (width * screenScale.getDefaultScale());
				if (drawable.getWidth() != bWidth) {
					int bHeight = drawable.getHeight() * bWidth/ drawable.getWidth();
					drawable.setGravity(Gravity.FILL);
					img = new InsetDrawable(img, 0, 0, 0, (int) (height * screenScale.getDefaultScale() - bHeight));
				}
			} else if (imageScaleLC.equals("fitheight")) {
				int bHeight = (int) (height * screenScale.getDefaultScale());
				if (drawable.getHeight() != bHeight) {
					int bWidth = drawable.getWidth() * bHeight / drawable.getHeight();
					drawable.setGravity(Gravity.FILL);
					img = new InsetDrawable(img, 0, 0, (int) (width * screenScale.getDefaultScale() - bWidth), 0);
				}
			} else if (imageScaleLC.equals("repeat")) {
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				drawable.setDither(true);
			} else {
				Matcher m = PATTERN_CLIP.matcher(imageScaleLC);
				if (m.matches()) {

					int topPx = (int) NumberUtils.toFloat(m.group(CLIP_POS_TOP));
					int rightPx = (int) NumberUtils.toFloat(m.group(CLIP_POS_RIGHT), topPx);
					int bottomPx = (int) NumberUtils.toFloat(m.group(CLIP_POS_BOTTOM), topPx);
					int leftPx = (int) NumberUtils.toFloat(m.group(CLIP_POS_LEFT), rightPx);
					Bitmap bitmap = drawable.getBitmap();
					// The nine-patch uses the drawable's bitmap and no source path, while the
					// bottom and right positions are measured against the drawable's width and
					// height.
					NinePatchDrawable ninePath = NinePatchBitmapFactory.createNinePathWithCapInsets(
							RuntimeContext.getContext().getResources(),
							bitmap, (int) (topPx * screenScale.getImageScale()),
							(int) (leftPx * screenScale.getImageScale()),
							drawable.getHeight() - (int) (bottomPx * screenScale.getImageScale()),
							drawable.getWidth() - (int) (rightPx * screenScale.getImageScale()), null);
					img = ninePath;
				}
			}
		}
		return img;
	}
    
    /**
     * 对图片进行缩放处理,只针对widget使用
     * @param srcPath
     * 			源文件地址
     * @param imageScale
     * 			缩放参数
     * @param width
     * 			元素宽度
     * @param height
     * 			元素高度
     * @param screenScale
     * @return Drawable
     */
    public static Drawable scaleImageWidget(Bitmap bitmap, String srcPath, String imageScale, int width, int height, ScreenScale screenScale) {
    	// For widgets a null mode means fitwidth, so only an empty mode or a non-positive size
    	// reaches the fallback, which keeps top-left gravity instead of stretching.
    	if (null == imageScale) {
			imageScale = "fitwidth";
		}
    	BitmapDrawable drawable = new BitmapDrawable(RuntimeContext.getContext().getResources(), bitmap);
        drawable.setTargetDensity(bitmap.getDensity());
        drawable.setGravity(Gravity.TOP | Gravity.LEFT);
        Drawable img = drawable;
        if (null == imageScale || imageScale.length() == 0 || width <= 0 || height <= 0) {
        	drawable.setGravity(Gravity.TOP | Gravity.LEFT);
        } else {
        	imageScale = imageScale.toLowerCase(Locale.US);
        	if (imageScale.equals("none")) {
        		drawable.setGravity(Gravity.TOP | Gravity.LEFT);
        	} else if (imageScale.equals("center")) {
        		drawable.setGravity(Gravity.CENTER);
        	} else if (imageScale.equals("fill")) {
        		drawable.setGravity(Gravity.FILL);
        	} else if (imageScale.equals("fitwidth")) {
        		int bWidth = (int) (width * screenScale.getDefaultScale());
        		if (bitmap.getWidth() != bWidth) {
        			int bHeight = bitmap.getHeight() * bWidth/ bitmap.getWidth();
        			drawable.setGravity(Gravity.FILL);
        			img = new InsetDrawable(img, 0, 0, 0, (int) (height * screenScale.getDefaultScale() - bHeight));
        		}
        	} else if (imageScale.equals("fitheight")) {
        		int bHeight = (int)(height* screenScale.getDefaultScale());
        		if (bitmap.getHeight() != bHeight) {
        			int bWidth = bitmap.getWidth() * bHeight / bitmap.getHeight();
        			drawable.setGravity(Gravity.FILL);
        			img = new InsetDrawable(img, 0, 0, (int) (width * screenScale.getDefaultScale() - bWidth), 0);
        		}
        	} else if (imageScale.equals("repeat")) {
        		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        		drawable.setDither(true);
        	} else {
        		Matcher m = PATTERN_CLIP.matcher(imageScale);
        		if (m.matches()) {
        			
        			int topPx = (int) NumberUtils.toFloat(m.group(CLIP_POS_TOP));
        			int rightPx = (int) NumberUtils.toFloat(m.group(CLIP_POS_RIGHT), topPx);
        			int bottomPx = (int) NumberUtils.toFloat(m.group(CLIP_POS_BOTTOM), topPx);
        			int leftPx = (int) NumberUtils.toFloat(m.group(CLIP_POS_LEFT), rightPx);
        			NinePatchDrawable ninePath = NinePatchBitmapFactory.createNinePathWithCapInsets(RuntimeContext.getContext().getResources(),
        						bitmap, (int)(topPx * screenScale.getImageScale()), (int)(leftPx* screenScale.getImageScale()), 
        						bitmap.getHeight() - (int)(bottomPx* screenScale.getImageScale()), 
        						bitmap.getWidth() - (int)(rightPx* screenScale.getImageScale()), srcPath);
        			img = ninePath;
        		}
        	}
        } 
        return img;
    }
}
