package com.hp.marykay.utils.imagehandle;

import android.util.DisplayMetrics;

import com.hp.eos.android.context.RuntimeContext;

/**
 * The utility class for multi-screen layout.
 * 
 */
public class ResolutionUtil {

    /**
     * iPhone standard width
     */
    public static final int IPHONE_WIDTH = 640;

    /**
     * iPhone standard height
     */
    public static final int IPHONE_HEIGHT = 960;

    private float density;

    private float screenWidth;

    private float screenHeight;

    private float definedWidth;

    private float definedHeight;

    private float ratio;

    public ResolutionUtil() {
        this.setDefinedSize(IPHONE_WIDTH, IPHONE_HEIGHT);
    }

    /**
     * Set defined screen size; the ratio is the smaller of the screen to
     * defined height and width ratios.
     * 
     * @param definedWidth the activity defined window width
     * @param definedHeight the activity defined window height
     */
    public void setDefinedSize(int definedWidth, int definedHeight) {
        this.definedWidth = definedWidth;
        this.definedHeight = definedHeight;

        DisplayMetrics metrics = RuntimeContext.getContext().getResources()
                .getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;

        this.ratio = Math.min(this.screenHeight / this.definedHeight,
                this.screenWidth / this.definedWidth);
        this.density = metrics.density;
    }

    /**
     * Get the compatible coordinate value(X, Y, Width, Height,...) based on the
     * screen size
     * 
     * @param originValue coordinate value based on defined size
     * @return compatible value based on screen size
     */
    public int getCompatibleCoordinate(int originValue) {
        return (int) (originValue * this.ratio);
    }

    /**
     * Get the compatible fontsize value (dp) based on the screen size
     * 
     * @param originValue fontsize value based on defined size
     * @return compatible fontsize value(dp) based on screen size
     */
    public int getCompatibleFontSize(int originValue) {
        return (int) (originValue * this.ratio);
    }

    /**
     * Get the screen width
     * 
     * @return screen width
     */
    public int getScreenWidth() {
        return (int) this.screenWidth;
    }

    /**
     * Get the screen height
     * 
     * @return screen height
     */
    public int getScreenHeight() {
        return (int) this.screenHeight;
    }

    /**
     * Get the ratio for the screen size
     * 
     * @return the ratio for the screen size
     */
    public float getRatio() {
        return this.ratio;
    }

    /**
     * Get the defined screen width
     * 
     * @return the defined screen width
     */
    public float getDefinedWidth() {
        return this.definedWidth;
    }

    /**
     * Get the defined screen height
     * 
     * @return the defined screen height
     */
    public float getDefinedHeight() {
        return this.definedHeight;
    }

    /**
     * Get the coordinate ratio from iPhone size to screen size
     * 
     * @return coordinate ratio from iPhone size to screen size
     */
    public float getRatioToIPhone() {
        return Math.min(this.screenHeight / ResolutionUtil.IPHONE_HEIGHT,
                this.screenWidth / ResolutionUtil.IPHONE_WIDTH);
    }

    /**
     * Get the screen coordinate value for a value based on iPhone size
     * 
     * @param originValue coordinate value based on iPhone size
     * @return coordinate value based on screen size
     */
    public int getCoordinateToIPhone(int originValue) {
        return (int) (originValue * this.getRatioToIPhone());
    }

    /**
     * Get the screen fontsize value for a value based on iPhone size
     * 
     * @param originValue fontsize value based on iPhone size
     * @return fontsize value based on screen size
     */
    public int getFontSizeToIPhone(int originValue) {
        return (int) (originValue * this.getRatioToIPhone());
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     * 
     * @param dp a value in dp (density independent pixels) unit. Which we need
     *        to convert into pixels
     * @return a int value to represent px equivalent to dp depending on device
     *         density
     */
    public int dip2px(float dp) {
        return (int) (dp * this.density + 0.5f);
    }

    /**
     * This method converts device specific pixels to density independent
     * pixels.
     * 
     * @param px a value in px (pixels) unit. Which we need to convert into dp
     * @return a int value to represent dp equivalent to px value
     */
    public int px2dip(float px) {
        return (int) (px / this.density + 0.5f);
    }
}
