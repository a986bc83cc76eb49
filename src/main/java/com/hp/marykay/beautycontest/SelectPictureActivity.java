/*
 * Opens the system image picker, loads the chosen picture, and either saves it at once or lets the
 * user frame it inside a fixed crop rectangle first. onCreate derives that rectangle from the
 * screen size and stacks a SuperImageView under a MaskImageView that darkens everything outside
 * it, then adds a tip label, a use button and a bottom back bar. Callers set the static mIsCut,
 * mSavePath, mSaveFileName and mCallback_selectPicture, which must all be in place before a
 * picture is saved. saveImage writes a PNG to that path and hands the file name and image to the
 * Lua callback.
 */
package com.hp.marykay.beautycontest;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;
import com.hp.marykay.beautycontest.view.SuperImageView;
import com.hp.marykay.utils.BitmapUtils;
import com.hp.marykay.utils.DeviceUtils;
import com.hp.marykay.utils.ScreenUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class SelectPictureActivity extends Activity {

    private static final String TAG = SelectPictureActivity.class.getSimpleName();

    /**
     * True shows the picked picture for cropping and waits for the button; false scales it and
     * saves it without user framing.
     */
    public static boolean mIsCut = false;

    /**
     * saveImage joins mSavePath, a separator and mSaveFileName into the PNG target path.
     */
    public static String mSavePath;
    public static String mSaveFileName;

    /**
     * saveImage calls this unconditionally with the file name and a wrapped image, so it must be
     * set before any save.
     */
    public static LuaFunction mCallback_selectPicture = null;

    private static final int REQUEST_CODE_IMAGE = 1;

    /**
     * Picture returned by the picker; recycled in onDestroy.
     */
    private Bitmap mBitmap = null;
    private MaskImageView maskImageView;
    private SuperImageView superImageView;
    /**
     * Crop rectangle in the views' pixel coordinates, shared by the mask drawing and by the save
     * listener as the copy destination.
     */
    private RectF mCutRectF = null;
    private Bitmap circleBitmap;

    /**
     * Crop edges, fixed once in onCreate; right is always left plus width and bottom is top plus
     * height.
     */
    private int cutLeftPix;
    private int cutRightPix;
    private int cutTopPix;
    private int cutBottomPix;
    private int cutWidthPix;
    private int cutHeightPix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.getScreenType(this);

        // initialize view parameters
        cutWidthPix = (int) (DeviceUtils.screenWidth_pix * 0.79f);
        // On a 480-pixel-tall screen the height follows the width instead, e.g. 320 wide gives
        // width 252 and height (int) 302.4 = 302.
        if (DeviceUtils.screenHeight_pix == 480) {
            cutHeightPix = (int) (cutWidthPix * 1.2f);
        } else {
            cutHeightPix = (int) (DeviceUtils.screenHeight_pix * 0.67f);
        }

        cutLeftPix = (DeviceUtils.screenWidth_pix - cutWidthPix) / 2;
        cutRightPix = cutLeftPix + cutWidthPix;
        // Top sits at 9% of the screen height, e.g. 1280 tall gives top 115, height (int) 857.6 =
        // 857 and bottom 972.
        cutTopPix = (int) (DeviceUtils.screenHeight_pix * 0.09f);
        cutBottomPix = cutTopPix + cutHeightPix;

        Log.d(TAG, "cutWidthPix=" + cutWidthPix + ", cutHeightPix=" + cutHeightPix + ", cutLeftPix=" + cutLeftPix + ", cutRightPix=" + cutRightPix + ", cutTopPix=" + cutTopPix
            + ", cutBottomPix=" + cutBottomPix);
        mCutRectF = new RectF(cutLeftPix, cutTopPix, cutRightPix, cutBottomPix);

        RelativeLayout root = new RelativeLayout(this);
        ViewGroup.LayoutParams rootLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        setContentView(root, rootLP);

        // superImageView
        superImageView = new SuperImageView(this);
        LayoutParams superImageViewLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        superImageViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(superImageView, superImageViewLP);

        // maskImageView
        maskImageView = new MaskImageView(this);
        maskImageView.setScaleType(ScaleType.CENTER);
        LayoutParams maskImageViewLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        root.addView(maskImageView, maskImageViewLP);

        // circleBitmap
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ring);
        Matrix matrix = new Matrix();
        matrix.postScale(0.76f, 0.76f);// shrink the ring to 0.76
        circleBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();

        // lblTip
        TextView lblTip = new TextView(this);
        lblTip.setText(getString(R.string.spa_lable_note));
        lblTip.setTextColor(Color.WHITE);
        lblTip.setWidth(cutWidthPix);
        // Three exact screen heights get fixed sizes; any other height uses 3.75% of the width,
        // e.g. 480 wide gives (int) 18.0 = 18.
        if (DeviceUtils.screenHeight_pix == 1184) {
            Log.d("DeviceUtils.screenHeight_pix 1080", String.valueOf(DeviceUtils.screenHeight_pix));
            lblTip.setTextSize(20);
        } else if (DeviceUtils.screenHeight_pix == 1280) {
            Log.d(TAG, String.valueOf(DeviceUtils.screenHeight_pix));
            lblTip.setTextSize(17);
        } else if (DeviceUtils.screenHeight_pix == 1920) {
            Log.d(TAG, String.valueOf(DeviceUtils.screenHeight_pix));
            lblTip.setTextSize(15);
        } else {
            // other resolutions: text size follows the screen width
            Log.d("DeviceUtils.screenHeight_pix", String.valueOf(DeviceUtils.screenHeight_pix));
            lblTip.setTextSize((int) (DeviceUtils.screenWidth_pix * 0.0375f));
        }
        lblTip.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams lblLP = new LayoutParams(cutWidthPix, (int) ScreenUtils.convertDpToPixel(this, 48));
        lblLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lblLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Half the crop top puts the label in the band above the crop rectangle.
        lblLP.topMargin = cutTopPix / 2;
        root.addView(lblTip, lblLP);

        // btnSave
        Button btnSave = new Button(this);
        btnSave.setText(getString(R.string.spa_button_lable_use));
        btnSave.setTextColor(Color.WHITE);
        btnSave.setWidth(cutWidthPix);
        btnSave.setBackgroundResource(R.drawable.button);
        LayoutParams btnSaveLP = new LayoutParams(cutWidthPix, (int) ScreenUtils.convertDpToPixel(this, 48));
        btnSaveLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnSaveLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The button sits just below the crop rectangle: a 5 dp gap on 800-pixel-tall screens and
        // 15 dp otherwise.
        if (DeviceUtils.screenHeight_pix == 800) {
            Log.d("screenHeight_pix", String.valueOf(DeviceUtils.screenHeight_pix));
            btnSaveLP.topMargin = cutBottomPix + (int) ScreenUtils.convertDpToPixel(this, 5);
        } else {
            Log.d("screenHeight_pix", String.valueOf(DeviceUtils.screenHeight_pix));
            btnSaveLP.topMargin = cutBottomPix + (int) ScreenUtils.convertDpToPixel(this, 15);
        }

        root.addView(btnSave, btnSaveLP);

        btnSave.setOnClickListener(new SaveOnClickListener());

        // linearMenu
        BitmapFactory.Options optionsMenu = new BitmapFactory.Options();
        // Only the bounds are decoded, so outWidth and outHeight give the back icon's size without
        // loading its pixels.
        optionsMenu.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.goback, optionsMenu);

        int backImageHeight;
        if (DeviceUtils.screenHeight_pix == 1920) {
            backImageHeight = optionsMenu.outHeight + 30;
        } else {
            backImageHeight = optionsMenu.outHeight;
        }
        int backImageWidth = optionsMenu.outWidth;
        // The bar is 1.3 times the icon height, e.g. a 60 px icon gives a 78 px bar; on 1920-pixel
        // screens the icon height gains 30 px first.
        int menuHeight = (int) (backImageHeight * 1.3);

        LinearLayout linearMenu = new LinearLayout(this);
        linearMenu.setOrientation(LinearLayout.HORIZONTAL);
        linearMenu.setGravity(Gravity.CENTER);
        linearMenu.setBackgroundColor(0xffff928d);
        LayoutParams linearMenuLP = new RelativeLayout.LayoutParams(DeviceUtils.screenWidth_pix, menuHeight);

        linearMenuLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(linearMenu, linearMenuLP);

        // ivBack
        ImageView ivBack = new ImageView(this);
        ivBack.setImageDrawable(getResources().getDrawable(R.drawable.goback));
        LinearLayout.LayoutParams ivBackLP = new LinearLayout.LayoutParams(backImageWidth, backImageHeight);
        linearMenu.addView(ivBack, ivBackLP);
        ivBack.setClickable(true);
        ivBack.setOnClickListener(new BackOnClickListener());

        // start select picture; a recreated screen gets the open picker's result instead
        if (savedInstanceState == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(getImageIntent(), REQUEST_CODE_IMAGE);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK pictures are handled; other codes fall to the branch below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_IMAGE:
                // Get the picture from the gallery
                mBitmap = getImageFromGallery(data);

                if (mBitmap != null) {
                    // Crop path: the picture is shown and the save listener finishes the job
                    // later; mBitmap stays alive until onDestroy.
                    if (mIsCut) {
                        superImageView.setImageBitmap(mBitmap);
                    } else {
                        Log.d("mBitmap.getWidth()", String.valueOf(mBitmap.getWidth()));
                        if (mBitmap.getWidth() > 600) {
                            // Pictures wider than 600 px are scaled to width 600 keeping the
                            // ratio; the height product is integer division, e.g. 1000×750 gives
                            // 750 * 600 / 1000 = 450, so both scale factors are 0.6 and the result
                            // is 600×450.
                            float sw = (mBitmap.getHeight() * 600) / (mBitmap.getWidth());
                            Matrix matrix = new Matrix();
                            matrix.postScale(600f / mBitmap.getWidth(), sw / mBitmap.getHeight());
                            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
                            Log.d("after scaleImage mBitmap.getWidth()", String.valueOf(mBitmap.getWidth()));
                        }

                        // saveImage recycles the bitmap it receives, then the screen closes with
                        // no crop step.
                        saveImage(mBitmap);
                        finish();
                    }

                } else {
                    Log.e(TAG, "onActivityResult: image is null!");
                }
                break;
            default:
                Log.d("requestCode", String.valueOf(requestCode));
            }
        } else {
            Log.d("resultCode", String.valueOf(resultCode));
            // RESULT_CANCELED means the user backed out of the picker, so this screen
            // closes too. Any other non-OK code leaves it open.
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Renders a drawable at its intrinsic size, using ARGB_8888 unless it reports itself opaque,
     * when RGB_565 suffices; createBitmap throws for non-positive sizes, so the drawable needs an
     * intrinsic width and height.
     */
    public static Bitmap drawable2Bitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
            drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Replaces any existing file; write errors are only printed, and the callback still runs with
     * the in-memory bitmap.
     */
    private void saveImage(Bitmap bitmap) {
        String filePath = mSavePath + File.separatorChar + mSaveFileName;
        File file = new File(filePath);
        FileOutputStream out = null;
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                    // Logged after close, so the size reflects the fully flushed PNG.
                    Log.d(mSaveFileName + " before size", String.valueOf(file.length()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The wrapper is recycled as soon as the callback returns, and the bitmap after it, so
        // neither the callback nor the caller may use them afterwards.
        LuaImage imageWrapper = LuaImage.create(bitmap);
        mCallback_selectPicture.executeWithReturnValue(mSaveFileName, imageWrapper);
        imageWrapper.recycle();

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    // get select picture Intent
    private Intent getImageIntent() {
        // CATEGORY_OPENABLE limits the picker to content that openInputStream can read, which the
        // copy fallback in getImageFromGallery relies on.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        return intent;
    }

    // get select picture
    private Bitmap getImageFromGallery(Intent picData) {
        // Resolves the picked URI to a file path: the media DATA column when the provider has one,
        // otherwise a copy of the content in the cache directory. Any exception, such as a null
        // URI or cursor, is printed and null is returned.
        InputStream stream = null;
        Cursor cursor = null;
        boolean isStreamOpen = false;
        Bitmap bitmap = null;
        try {
            ContentResolver resolver = getContentResolver();
            Uri uri = picData.getData();
            String imgPath = null;

            cursor = resolver.query(uri, null, null, null, null);
            // Only the first row is read.
            cursor.moveToFirst();
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (dataColumn >= 0) {
                imgPath = cursor.getString(dataColumn);
            } else {
                // A document provider names no file, so its content is copied to one.
                stream = resolver.openInputStream(uri);
                isStreamOpen = true;
                // The same cache file name is reused, so each pick overwrites the previous copy.
                File copy = new File(getCacheDir(), "selected_picture");
                FileUtils.copyInputStreamToFile(stream, copy);
                imgPath = copy.getAbsolutePath();
            }
            bitmap = BitmapUtils.loadBitmapWithScale(imgPath, this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The flag records whether the stream was opened, so close runs only on a stream that
            // exists.
            if (isStreamOpen) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return bitmap;
    }

    /**
     * Copies the part of superImageView inside the crop rectangle into a new cutWidthPix ×
     * cutHeightPix bitmap and saves it.
     */
    private class SaveOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Bitmap bitmapCache = null;
            try {
                Rect srcRect = new Rect(cutLeftPix, cutTopPix, cutRightPix, cutBottomPix);

                Bitmap bitmapNew = Bitmap.createBitmap(cutWidthPix, cutHeightPix, Bitmap.Config.ARGB_8888);

                Canvas canvasSave = new Canvas(bitmapNew);

                canvasSave.save();
                // Shifting by minus the crop origin maps the crop rectangle onto the new bitmap,
                // e.g. with left 76 and top 115 the point (76, 115) lands at (0, 0).
                canvasSave.translate(-cutLeftPix, -cutTopPix);
                canvasSave.clipRect(srcRect);

                superImageView.setDrawingCacheEnabled(true);
                bitmapCache = superImageView.getDrawingCache();
                // Source and destination are the same rectangle, so pixels are copied one to one
                // without scaling.
                canvasSave.drawBitmap(bitmapCache, srcRect, mCutRectF, new Paint());
                superImageView.setDrawingCacheEnabled(false);
                canvasSave.restore();
                
                saveImage(bitmapNew);
            } catch (Exception e) {
                Toast.makeText(SelectPictureActivity.this, getString(R.string.spa_upload_error_toast), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } finally {
                if (bitmapCache != null && !bitmapCache.isRecycled()) {
                    bitmapCache.recycle();
                }
                finish();
            }

        }
    }

    private class BackOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    private class MaskImageView extends ImageView {
        private Paint paint = new Paint();

        public MaskImageView(Context context) {
            super(context);
        }

        /**
         * Draws the ImageView content, then darkens only the area outside the crop rectangle;
         * restore removes that DIFFERENCE clip so the ring is not clipped.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // clip outside of the mCutRectF
            canvas.clipRect(mCutRectF, Region.Op.DIFFERENCE);
            // semi-transparent dark gray mask
            canvas.drawColor(0x9f222222);
            canvas.restore();

            float circleTop = cutTopPix + cutHeightPix * 0.2f;
            // Centres the ring horizontally in the crop rectangle and 20% down from its top, e.g.
            // crop width 568 and ring width 300 give left 76 + 134 = 210.
            float circleLeft = cutLeftPix + (cutWidthPix - circleBitmap.getWidth()) / 2;
            canvas.drawBitmap(circleBitmap, circleLeft, circleTop, paint);
        }

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Drops the view references and recycles the bitmaps this screen owns before the
        // superclass tears down.
        superImageView = null;
        maskImageView = null;

        // Cleared so the static field does not keep the Lua callback alive after this screen
        // closes; a screen that is only recreated still needs it.
        if (isFinishing()) {
            mCallback_selectPicture = null;
        }

        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (circleBitmap != null) {
            circleBitmap.recycle();
            circleBitmap = null;
        }

        super.onDestroy();
    }
}
