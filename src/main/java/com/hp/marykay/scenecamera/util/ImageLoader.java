package com.hp.marykay.scenecamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.hp.eos.android.data.LuaImage;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads photo thumbnails off the UI thread into image views, keeping recent ones in memory.
 */
public class ImageLoader {

    /**
     * Thumbnails of all loaders share one cache of an eighth of the heap, keyed by file path.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The image each view should show last; a load finishing for an older request is dropped.
     */
    private final Map<ImageView, String> requested = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    /**
     * Shows the thumbnail of image in view, and makes the view visible once it is set.
     */
    public void displayImage(final LuaImage image, final ImageView view) {
        final String key = image.getPath();
        requested.put(view, key);
        Bitmap cached = CACHE.get(key);
        if (cached != null && !cached.isRecycled()) {
            show(view, cached);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A view that has been given another image meanwhile needs no decode.
                if (!key.equals(requested.get(view))) {
                    return;
                }
                final Bitmap bitmap = image.getThumbnail().getImage();
                if (bitmap == null) {
                    return;
                }
                CACHE.put(key, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(requested.get(view))) {
                            show(view, bitmap);
                        }
                    }
                });
            }
        });
    }

    private void show(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
        view.setVisibility(View.VISIBLE);
    }
}
