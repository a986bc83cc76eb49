/*
 * Draws a bitmap that is either supplied directly or decoded on demand from a file, and either
 * places it by gravity or tiles it with a shader. All configuration (source, intrinsic size,
 * decode options, paint, gravity, tile modes) lives in a RealtimeState, which getConstantState
 * hands out and newDrawable wraps again, so drawables made from one state share it. Each draw
 * first calls getBitmap, which prefers the held bitmap, then a process-wide cache keyed by file
 * path, and decodes the file only on a cache miss. Setters only mark what must be recomputed and
 * invalidate; draw does that work on its next pass.
 */
package com.hp.eos.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.hp.eos.android.cache.BitmapLruCache;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * A Drawable that wraps a bitmap and can be tiled, stretched, or aligned. You can create a RealtimeDrawable from a
 * bitmap, a LuaImage, or an image file.
 *
 */

public class RealtimeDrawable extends Drawable {
    /**
     * Filtering smooths scaled drawing and dithering reduces banding; every state's paint starts
     * with these flags.
     */
    private static final int DEFAULT_PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;
    /**
     * One cache for every instance in the process, sized from RuntimeContext; file bitmaps are
     * kept here rather than in the state, so they can be evicted and decoded again later.
     */
    private static final BitmapLruCache bitmapCache = new BitmapLruCache(RuntimeContext.getBitmapCacheSize());
    /**
     * Decode options for file loads without per-image options; being public and static, any change
     * to them affects every later decode that uses them.
     */
    public static final BitmapFactory.Options options = new BitmapFactory.Options();
    static {
        options.inPurgeable = true;
        options.inInputShareable = true;
    }

    /**
     * Set by callers; draw reads these only when it rebuilds the shader.
     */
    private int destWidth;
    private int destHeight;
    /**
     * Stored for callers only; nothing in this class reads it while loading or drawing.
     */
    private String currentLoadPath;
    private final RealtimeState mState;

    /**
     * True when the destination rectangle must be recomputed; set by bounds and gravity changes
     * and cleared by draw.
     */
    private boolean mApplyGravity;
    /**
     * Per-instance destination rectangle, not shared with other drawables built from the same
     * constant state.
     */
    private Rect mDstRect = new Rect();

    /**
     * Only the file's size is read here; pixels are decoded on the first draw through getBitmap.
     */
    public RealtimeDrawable(File filePath) {
        RealtimeState state = new RealtimeState(filePath);
        mState = state;
    }

    public RealtimeDrawable(Bitmap bitmap) {
        RealtimeState state = new RealtimeState(bitmap);
        mState = state;
    }

    public RealtimeDrawable(LuaImage image) {
        RealtimeState state = new RealtimeState(image);
        mState = state;
    }

    /**
     * RealtimeDrawable constructor, used by the constant state to create new drawables
     */
    private RealtimeDrawable(RealtimeState state) {
        mState = state;
    }

    /**
     * Returns the held bitmap while it is not recycled; otherwise, for a file-backed state, looks
     * the file up in bitmapCache along with its last-modified time and decodes and caches it on a
     * miss. Returns null when there is no file or FileCache gives no stream.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (mState.bitmap != null && !mState.bitmap.isRecycled()) {
            bitmap = mState.bitmap;
        } else {
            if (mState.filePath == null) {
                return null;
            }
            // Without per-image options the key is the plain absolute path and decoding uses the
            // shared static options.
            if(mState.opt == null) {
                bitmap = bitmapCache.get(mState.filePath.getAbsolutePath(), mState.filePath.lastModified());
                if (bitmap == null || bitmap.isRecycled()) {
                    InputStream in = null;
                    try {
                        in = FileCache.readFileStream(mState.filePath);
                        if (in == null) {
                            return null;
                        }
                        // The whole file is read into memory before decoding, and the stream is
                        // closed in finally whatever happens.
                        byte buff[] = IOUtils.toByteArray(in);
                        bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
                        bitmapCache.put(mState.filePath.getAbsolutePath(), bitmap, mState.filePath.lastModified());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (OutOfMemoryError ex) {
                        ex.printStackTrace();
                        bitmapCache.evictAll();
                        System.gc();
                        try {
                            // The first stream is closed before reopening; finally closes the
                            // second one.
                            IOUtils.closeQuietly(in);
                            in = FileCache.readFileStream(mState.filePath);
                            if (in != null) {
                                byte buff[] = IOUtils.toByteArray(in);
                                bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
                                bitmapCache.put(mState.filePath.getAbsolutePath(), bitmap, mState.filePath.lastModified());
                            } else {
                                return null;
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
            } else {
                // With per-image options the width is appended to the key, so one file decoded at
                // different sizes gets separate entries: /img/a.png with width 120 is keyed as
                // /img/a.png120.
                bitmap = bitmapCache.get(mState.filePath.getAbsolutePath()+mState.width, mState.filePath.lastModified());
                if (bitmap == null || bitmap.isRecycled()) {
                    InputStream in = null;
                    try {
                        in = FileCache.readFileStream(mState.filePath);
                        if (in == null) {
                            return null;
                        }
                        byte buff[] = IOUtils.toByteArray(in);
                        bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length, mState.opt);
                        bitmapCache.put(mState.filePath.getAbsolutePath()+mState.width, bitmap, mState.filePath.lastModified());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (OutOfMemoryError ex) {
                        ex.printStackTrace();
                        bitmapCache.evictAll();
                        System.gc();
                        try {
                            IOUtils.closeQuietly(in);
                            in = FileCache.readFileStream(mState.filePath);
                            if (in != null) {
                                byte buff[] = IOUtils.toByteArray(in);
                                bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length, mState.opt);
                                bitmapCache.put(mState.filePath.getAbsolutePath()+mState.width, bitmap, mState.filePath.lastModified());
                            } else {
                                return null;
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
            }
        }
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // When no bitmap is available nothing is drawn, and the rebuild and gravity flags stay set
        // for the next draw.
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return;
        }

        RealtimeState state = mState;
        // Rebuild the shader if the tile modes changed since the last draw.
        if (state.mRebuildShader) {
            Shader.TileMode tmx = state.mTileModeX;
            Shader.TileMode tmy = state.mTileModeY;

            // With no tile mode on either axis the shader is removed and the bitmap is drawn by
            // gravity; if only one axis is set the other falls back to CLAMP, so
            // setTileModeXY(REPEAT, null) repeats horizontally and extends the edge pixels
            // vertically.
            if (tmx == null && tmy == null) {
                state.mPaint.setShader(null);
            } else {
                final Paint paint = state.mPaint;
                paint.setShader(new BitmapShader(bitmap,
                        tmx == null ? Shader.TileMode.CLAMP : tmx,
                        tmy == null ? Shader.TileMode.CLAMP : tmy));
                mDstRect = new Rect(0, 0, destWidth, destHeight);
            }

            state.mRebuildShader = false;
            // After a rebuild the destination starts out as the full bounds.
            copyBounds(mDstRect);
        }

        final Shader shader = state.mPaint.getShader();
        if (shader == null) {
            // Without a shader, gravity places the intrinsic width and height within the bounds.
            // This is recomputed after setGravity changes the value or the bounds change.
            if (mApplyGravity) {
                // Gravity.apply places a box of the intrinsic size inside the bounds; with the
                // default FILL that box covers the whole bounds, so the bitmap is stretched to
                // them.
                Gravity.apply(state.mGravity, mState.width, mState.height,
                        getBounds(), mDstRect);
                mApplyGravity = false;
            }

            // A null source rectangle draws the whole bitmap scaled into mDstRect.
            canvas.drawBitmap(bitmap, null, mDstRect, state.mPaint);
        } else {
            if (mApplyGravity) {
                copyBounds(mDstRect);
                mApplyGravity = false;
            }

            // With a shader the rectangle is filled by the repeated or clamped bitmap, anchored at
            // the canvas origin rather than scaled.
            canvas.drawRect(mDstRect, state.mPaint);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Only flags the change; draw recomputes mDstRect on its next pass.
        mApplyGravity = true;
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | mState.mChangingConfigurations;
    }

    @Override
    public final ConstantState getConstantState() {
        // Records this drawable's changing configurations in the state before sharing it, so
        // drawables made through newDrawable report them too.
        mState.mChangingConfigurations = getChangingConfigurations();
        return mState;
    }

    public int getHeight() {
        return mState.height;
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public int getWidth() {
        return mState.width;
    }

    @Override
    public void setAlpha(int alpha) {
        // The paint belongs to the shared state, so the alpha applies to every drawable built from
        // the same constant state.
        if (mState != null)
            mState.mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Color filters are not supported.
    }

    public void setDestHeight(int destHeight) {
        this.destHeight = destHeight;
    }

    public void setDestWidth(int destWidth) {
        this.destWidth = destWidth;
    }

    public String getCurrentLoadPath() {
        return currentLoadPath;
    }

    public void setCurrentLoadPath(String currentLoadPath) {
        this.currentLoadPath = currentLoadPath;
    }

    @Override
    public void setDither(boolean dither) {
        mState.mPaint.setDither(dither);
        invalidateSelf();
    }

    /**
     * Set the gravity used to position/stretch the source bitmap within its
     * bounds.
     *
     * @param gravity
     *            the gravity
     */
    public void setGravity(int gravity) {
        // An unchanged gravity causes no relayout or invalidation.
        if (mState.mGravity != gravity) {
            mState.mGravity = gravity;
            mApplyGravity = true;
            invalidateSelf();
        }
    }

    /**
     * Enables or disables tiling for this drawable. This parameter specifies
     * that the tiling should be enabled only on the specified axis. For instance,
     * if xmode is REPEAT and ymode is null, then tiling will only be enabled
     * on the X axis.
     *
     * @param xmode
     *            X coordinate tiling mode
     * @param ymode
     *            Y coordinate tiling mode
     *
     * @see #setTileModeX(android.graphics.Shader.TileMode)
     * @see #setTileModeY(android.graphics.Shader.TileMode)
     */
    public void setTileModeXY(Shader.TileMode xmode, Shader.TileMode ymode) {
        // Comparing both modes avoids rebuilding the shader when nothing changed; the new shader
        // is made on the next draw.
        if (mState.mTileModeX != xmode || mState.mTileModeY != ymode) {
            mState.mTileModeX = xmode;
            mState.mTileModeY = ymode;
            mState.mRebuildShader = true;
            invalidateSelf();
        }
    }

    /**
     * Keeps the current Y mode; passing null turns tiling off on the X axis.
     */
    public void setTileModeX(Shader.TileMode xmode) {
        setTileModeXY(xmode, mState.mTileModeY);
    }

    public final void setTileModeY(Shader.TileMode ymode) {
        setTileModeXY(mState.mTileModeX, ymode);
    }

    /**
     * Everything drawables made from one constant state share: source bitmap or file, intrinsic
     * size, decode options, paint, gravity and tile modes.
     */
    private class RealtimeState extends ConstantState {
        private final File filePath;
        private final Bitmap bitmap;
        /**
         * Intrinsic size, used by draw to place the bitmap by gravity and returned by getWidth and
         * getHeight.
         */
        public final int width, height;
        /**
         * When non-null, file decodes use these options and cache keys include the width.
         */
        public BitmapFactory.Options opt;
        Paint mPaint;
        int mGravity = Gravity.FILL;
        boolean mRebuildShader;
        Shader.TileMode mTileModeX = null; // CLAMP if tiling to ensure
        // no transparency on the edges
        Shader.TileMode mTileModeY = null; // CLAMP if tiling to ensure
        // no transparency on the edges
        int mTargetDensity;
        private int mChangingConfigurations;

        /**
         * The bitmap must not be null, since its size is read at once.
         */
        private RealtimeState(Bitmap bitmap) {
            mPaint = new Paint(DEFAULT_PAINT_FLAGS);
            mTargetDensity = 160;
            this.filePath = null;
            this.bitmap = bitmap;
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }

        private RealtimeState(File filePath) {
            mPaint = new Paint(DEFAULT_PAINT_FLAGS);
            mTargetDensity = 160;

            this.filePath = filePath;
            this.bitmap = null;

            // inJustDecodeBounds makes decodeFile read only the image header and allocate no
            // pixels; if decoding fails, outWidth and outHeight are -1.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath.getAbsolutePath(), options);
            width = options.outWidth;
            height = options.outHeight;
        }

        /**
         * The size comes from the image's own fields rather than from the file; the image may
         * supply a bitmap, a path or both, and getBitmap uses the bitmap first.
         */
        private RealtimeState(LuaImage image) {
            mPaint = new Paint(DEFAULT_PAINT_FLAGS);
            mTargetDensity = 160;
            this.bitmap = image.getImage();
            if(image.path != null) {
                this.filePath = new File(image.path);
            } else {
                this.filePath = null;
            }
            this.opt = image.options;

            width = image.width;
            height = image.height;

            if(this.opt != null) {
                options.inPurgeable = true;
                options.inInputShareable = true;
            }
        }

        /**
         * Builds a file-backed state from absolutePath and reads its size the same way as the File
         * constructor.
         */
        private RealtimeState(String absolutePath, String realFilePath) {
            mPaint = new Paint(DEFAULT_PAINT_FLAGS);
            mTargetDensity = 160;

            this.filePath = new File(absolutePath);
            this.bitmap = null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath.getAbsolutePath(), options);
            width = options.outWidth;
            height = options.outHeight;
        }

        @Override
        public int getChangingConfigurations() {
            return mChangingConfigurations;
        }

        @Override
        public Drawable newDrawable() {
            // The new drawable shares this state, including paint, gravity and tile modes, but has
            // its own destination rectangle and gravity flag.
            return new RealtimeDrawable(this);
        }

    }
}
