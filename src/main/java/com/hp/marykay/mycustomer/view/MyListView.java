/*
 * ListView that draws each row as a bitmap that shrinks and fades with distance from a centre line
 * half of 300dp down, and marks the row nearest that line as selected. drawChild works out the
 * scale from the row's offset and recolours the row's TextView. It then passes the row's drawing
 * cache to drawFace, which builds the transform matrix and draws the bitmap. Rows without a cache
 * fall back to normal drawing. One Camera, Matrix and Paint are created on first use and reused
 * for every later draw.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class MyListView extends ListView{

	private static final float SCALE_DOWN_FACTOR = 1.7f; 
	
	private Camera mCamera;
	private Paint mPaint;//将Camera中图像绘制到Canvas画布的画笔
	private Matrix mMatrix;
	
	/**
	 * Set from the Integer tag of the last child drawn with scale above 0.98, so it holds the row
	 * sitting on the centre line.
	 */
	public int select_number;
	
	public MyListView(Context context,AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyListView(Context context) {
		super(context);
		
	}

	@Override  
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);  
    } 
    
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    	canvas.drawColor(Color.parseColor("#00000000"));
        int left = child.getLeft();  
        int top = child.getTop();  
        int centerX = child.getWidth() / 2;  
        int centerY = child.getHeight() / 2;  
        
        float centerScreen = (MyCalendar_Date.dip2px(getContext(),300))/2;
        // Offset of the row's centre from the centre line, in units of half the 300dp span: 0 on
        // the line, 1 one half-span below it.
        float distanceFormCenter =( top + centerY - centerScreen) / centerScreen;
        // Example: d = 0 gives 1; d = 0.15 gives 1 - 0.0112*1.7 ≈ 0.981, still selected; d = 0.2
        // gives about 0.966, drawn grey.
        float scale = (float) (1 - (1 - Math.cos(distanceFormCenter)) * SCALE_DOWN_FACTOR);
        // Used only as the vertical offset factor: at d = 0 it is 1 - 1.8 = -0.8, so the row is
        // drawn at top + 0.8*centerY.
        float scale_ = (float) (1 - (1 - Math.tan(distanceFormCenter)) * 1.8);
        // The cast and the Integer tag read below hold only when every child is a TextView tagged
        // with an Integer.
        TextView tv = (TextView) child;
        if(scale>0.98){
        	tv.setTextColor(Color.RED);
        	select_number = (Integer) tv.getTag();
        }else{
        	tv.setTextColor(Color.parseColor("#6f6f6f"));
        }
        child.setDrawingCacheEnabled(true);  
        final Bitmap bitmap = child.getDrawingCache();  
        if (bitmap == null) {  
            return super.drawChild(canvas, child, drawingTime);  
        }  
        drawFace(canvas, bitmap, top, left, centerX, centerY, scale, scale_);  
        return true;  
   
    }  
    
    private void drawFace(Canvas canvas, Bitmap bitmap, int top, 
    		int left, int centerX, int centerY, float scale, float scale_) { 
    	
        if (mCamera == null) {  
            mCamera = new Camera();
        }  
        mCamera.save();  
        mCamera.translate(5f, 0f, 0f);
        if (mMatrix == null) {  
        	mMatrix = new Matrix();  
        }  
        mCamera.getMatrix(mMatrix);  
        // Restoring right after reading the matrix keeps the 5-unit shift from adding up over
        // successive draws.
        mCamera.restore();  

        // Centre the bitmap on the origin so postScale shrinks it about its own centre, then move
        // it back to x = left + centerX.
        mMatrix.preTranslate(-centerX,-centerY);  
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(left + centerX, top + centerY  * (-scale_));
        if (mPaint == null) {  
            mPaint = new Paint();  
            mPaint.setAntiAlias(true);  
            mPaint.setFilterBitmap(true);
        }  
        // Fade follows size: scale 1 is opaque 255, scale 0.5 gives 127.
        int alpha = (int) (255 * scale );  
        mPaint.setAlpha(alpha);  
        canvas.drawBitmap(bitmap, mMatrix, mPaint);
    } 
}
