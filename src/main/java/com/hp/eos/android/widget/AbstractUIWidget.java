/*
 * Runs the base widget that binds one Lua-scriptable UIModel to an Android View, keeping three
 * copies of the model: attributeModel is the baseline that reset restores, model takes every _LUA_
 * setter write, and stableModel records what the view already shows. Setters change model and call
 * reload, which either marks the layout dirty while it is suspended or posts doReload to the UI
 * thread, where each field is diffed against stableModel and only changed parts are reapplied.
 * Frames come from measureSelfRect, are scaled by reloadRect and are applied by applyViewFrame,
 * which animates through getAnims when suspendLayout preceded a timed resumeLayout.
 * applyBackground stacks color, gradient, image and border drawables, and touch handlers reach Lua
 * through ViewOnTouchListener.
 */
package com.hp.eos.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.GradientUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.view.BorderInterFace;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.animtion.Animator;
import com.hp.eos.animtion.AnimatorSet;
import com.hp.eos.animtion.ObjectAnimator;
import com.hp.eos.animtion.ValueAnimator;
import com.hp.eos.luajava.ILuaReference;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.PackedArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * 所有控件的基类.
 *
 * @param <TModel> the generic type
 */
@SuppressLint("NewApi")
public abstract class AbstractUIWidget<TModel extends UIModel> extends AbstractLuaTableCompatible implements AbstractWidgetDelegate, LuaTableCompatible, ILuaReference {
    /** The t a g. */
    protected final String TAG = this.getClass().getSimpleName();
    /** The ref. */
    private int ref = -2;
    /**
     * Duration in milliseconds for animating the next frame change, set by doResumeLayout from
     * seconds times 1000 and reset to 0 once a child or alpha animation ends.
     */
    public int childAnmiTime = 0;
    /**
     * Set by suspendLayout; applyViewFrame animates only while it is true, and it is cleared when
     * the frame animation ends or when doReload starts an alpha animation.
     */
    public boolean needAnim = false;
    public float oldRotation = 0;
    /**
     * Set by doResumeLayout when it applies a transform, so the next applyFrame leaves old_rect at
     * the pre-transform origin, then clears the flag; repeated transforms are therefore computed
     * from the same origin.
     */
    public boolean isTransformChange = false;
    /**
     * Empty means no touch is in progress: a down event assigns a random prefix, an up event
     * clears it, and move and up events are ignored while it is empty.
     */
    protected String event_id = "";
    /**
     * Applies the new frame to the view, animating it when layout was resumed with a duration.
     */
    @SuppressLint("NewApi")
    protected void applyViewFrame(View view, ERect rect) {
        // An equal frame does nothing at all, so no layout runs and a pending endfunc stays stored
        // for a later frame change.
        if (!rect.equals(this.rect)) {
            if (needAnim && this.rect != null) {//only animate when a previous frame exists.
                if (childAnmiTime != 0) {
                    // getAnims also copies changed rotation, scale and alpha into stableModel, so
                    // building the list already marks those values as applied.
                    ArrayList<Animator> animlist = getAnims(rect);
                    // An empty list, or a negative duration, falls back to the immediate path
                    // below.
                    if (animlist.size() > 0 && childAnmiTime > 0) {
                        // The listener gets the target frame and the callback; it applies the
                        // exact frame when the animation ends, which removes any leftover offsets.
                        CallBackAnimationChildListener cbaListener = this.new CallBackAnimationChildListener(rect, view, endfunc);
                        AnimatorSet animSetXY = new AnimatorSet();
                        animSetXY.addListener(cbaListener);
                        animSetXY.setDuration(childAnmiTime);
                        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
                        animSetXY.playTogether(animlist);
                        animSetXY.start();
                        // Updated at once so a later applyViewFrame compares against the target,
                        // not the mid-animation position.
                        this.rect = rect;
                        // The listener now owns endfunc.
                        endfunc = null;
                    } else {
                        // The immediate path applies the frame and then runs endfunc once,
                        // releasing its Lua reference and nulling the field so it cannot fire
                        // twice.
                        applyFrame(view, rect);
                        if (endfunc != null) {
                            if (endfunc instanceof LuaFunction) {
                                ((LuaFunction) endfunc).executeWithoutReturnValue();
                            }
                            OSUtils.unref(endfunc);
                            endfunc = null;
                        }
                    }
                } else {
                    // needAnim was set but no duration was given, so the frame is applied just as
                    // in the non-animated path.
                    applyFrame(view, rect);
                    if (endfunc != null) {
                        if (endfunc instanceof LuaFunction) {
                            ((LuaFunction) endfunc).executeWithoutReturnValue();
                        }
                        OSUtils.unref(endfunc);
                        endfunc = null;
                    }
                }
            } else {
                // Also taken for the very first frame, when this.rect is still null and there is
                // nothing to animate from.
                applyFrame(view, rect);
                if (endfunc != null) {
                    if (endfunc instanceof LuaFunction) {
                        ((LuaFunction) endfunc).executeWithoutReturnValue();
                    }
                    OSUtils.unref(endfunc);
                    endfunc = null;
                }
            }
        }

    }

    /**
     * Writes the frame into the view's layout params, then sets visibility and alpha and rebuilds
     * the background when its size changed; rect here is in the actual pixels produced by
     * reloadRect.
     */
    public void applyFrame(View view, ERect rect) {
        this.rect = rect;//update rect to latest rect.
        // Clears any translation left on the view so that its position comes only from the margins
        // written below.
        if (Build.VERSION.SDK_INT > 11) {
            //reset translation ,because below api 11 dont upport animation.

            if (view.getTranslationY() != 0)
                view.setTranslationY(0);

            if (view.getTranslationX() != 0)
                view.setTranslationX(0);
        }
        ViewGroup.LayoutParams vp = view.getLayoutParams();
        // A view without params gets EOSLayout params that carry size and position together.
        if (vp == null) {
            EOSLayout.LayoutParams lp = new EOSLayout.LayoutParams(rect.width, rect.height, rect.x, rect.y);
            view.setLayoutParams(lp);
        } else {
            // List items get new params holding only width and height, so x and y are not applied
            // inside an AbsListView.
            if (vp instanceof AbsListView.LayoutParams) {
                vp = new AbsListView.LayoutParams((int) rect.width, (int) rect.height);
            } else if (vp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams v = (FrameLayout.LayoutParams) vp;
                v.width = (int) rect.width;
                v.topMargin = (int) rect.y;
                v.height = (int) rect.height;
                v.leftMargin = (int) rect.x;
            }
            // Setting the params again, even when they were changed in place, makes the view
            // request a new layout.
            view.setLayoutParams(vp);
        }
        // Visibility is first set from hidden; applyAlpha below may still turn it to GONE when
        // alpha is 0.
        if (model.isHidden()) view.setVisibility(View.GONE);
        else view.setVisibility(View.VISIBLE);
        applyAlpha(view);
        // old_rect is the origin that doResumeLayout transforms, so it follows each frame except
        // the one produced by a transform.
        if (!isTransformChange) {
            old_rect = rect;
        } else {
            isTransformChange = false;
        }
        // backgroundRect is the currentRect captured by the last applyBackground; a size change,
        // such as 100x40 becoming 120x40, rebuilds the gradient and the scaled image for the new
        // size.
        if (backgroundRect != null && currentRect != null) {
            if (backgroundRect.width != currentRect.width || backgroundRect.height != currentRect.height) {
                needreflush = true;
            }
        }
        // needreflush is also set by applyBackground when an image could not be scaled because
        // currentRect was still null.
        if (needreflush) {
            needreflush = false;
            applyBackground(innerView());
        }
    }

    /**
     * Builds the animators moving the view from the current frame to the changed one,
     * including pending rotation, scale and alpha changes of the model.
     *
     * @param changed
     *            the target frame
     * @return the animators to play together
     */
    public ArrayList<Animator> getAnims(ERect changed) {
        // Start values come from the last applied frame and end values from the target, both in
        // actual pixels.
        float startx = this.rect.x;
        float endx = changed.x;
        float starty = this.rect.y;
        float endy = changed.y;
        ArrayList<Animator> animlist = new ArrayList<Animator>();
        // Each axis is animated only when its coordinate changes and its start value is not
        // -2.1474836E9f.
        if (startx != endx && startx != -2.1474836E9f) {
            ValueAnimator animX = ObjectAnimator.ofFloat(innerView(), "x", new float[] { startx, endx });
            animX.setDuration(childAnmiTime);
            animlist.add(animX);
        }
        if (starty != endy && starty != -2.1474836E9f) {
            ValueAnimator animY = ObjectAnimator.ofFloat(innerView(), "y", new float[] { starty, endy });
            animY.setDuration(childAnmiTime);
            animlist.add(animY);
        }
        // The transform properties are given only an end value, and copying them into stableModel
        // here records them as applied.
        if (this.stableModel.rotation != this.model.rotation) {
            this.stableModel.rotation = this.model.rotation;
            ValueAnimator animY = ObjectAnimator.ofFloat(innerView(), "rotation", new float[] { this.model.rotation });
            animY.setDuration(childAnmiTime);
            animlist.add(animY);
        }
        if (this.stableModel.scaleX != this.model.scaleX) {
            this.stableModel.scaleX = this.model.scaleX;
            ValueAnimator animX = ObjectAnimator.ofFloat(innerView(), "scaleX", new float[] { this.model.scaleX });
            animX.setDuration(childAnmiTime);
            animlist.add(animX);
        }
        if (this.stableModel.scaleY != this.model.scaleY) {
            this.stableModel.scaleY = this.model.scaleY;
            ValueAnimator animY = ObjectAnimator.ofFloat(innerView(), "scaleY", new float[] { this.model.scaleY });
            animY.setDuration(childAnmiTime);
            animlist.add(animY);
        }
        if (this.stableModel.rotationX != this.model.rotationX) {
            this.stableModel.rotationX = this.model.rotationX;
            ValueAnimator animY = ObjectAnimator.ofFloat(innerView(), "rotationX", new float[] { this.model.rotationX });
            animY.setDuration(childAnmiTime);
            animlist.add(animY);
        }
        if (this.stableModel.rotationY != this.model.rotationY) {
            this.stableModel.rotationY = this.model.rotationY;
            ValueAnimator animY = ObjectAnimator.ofFloat(innerView(), "rotationY", new float[] { this.model.rotationY });
            animY.setDuration(childAnmiTime);
            animlist.add(animY);
        }
        // A NaN model alpha means no alpha is set, so nothing is animated; a NaN old alpha is
        // treated as 1, so stable NaN and model 0.5 fade from 1 to 0.5.
        if (!Float.isNaN(this.model.getAlpha()) && this.model.getAlpha() != this.stableModel.getAlpha()) {
            float oldAlpha = this.stableModel.getAlpha();
            // applyAlpha hides a view at alpha 0, so a fade-in from 0 must make the view visible
            // first or it would never be seen.
            if (oldAlpha == 0) {
                innerView().setVisibility(View.VISIBLE);
            }
            this.stableModel.alpha = this.model.alpha;
            if (Float.isNaN(oldAlpha)) {
                oldAlpha = 1f;
            }
            ObjectAnimator animA = ObjectAnimator.ofFloat(innerView(), "alpha", new float[] { oldAlpha, this.model.getAlpha() });
            animA.setDuration(childAnmiTime);
            animlist.add(animA);
        }
        // Size is animated through layout params on every frame, and the cast requires the view's
        // params to be FrameLayout.LayoutParams.
        float oldwidth = this.rect.width;
        float width = changed.width;
        float oldhight = this.rect.height;
        float hight = changed.height;
        if (oldwidth != width && !Float.isNaN(width)) {
            // ofInt truncates, so a width of 100.7 animates to 100; the final applyFrame then
            // writes the same truncated value.
            ValueAnimator sizeX = ValueAnimator.ofInt((int) oldwidth, (int) width);
            sizeX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    View view = innerView();
                    if (view != null) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                        lp.width = (Integer) animation.getAnimatedValue();
                        view.setLayoutParams(lp);
                    }
                }
            });
            sizeX.setDuration(childAnmiTime);
            animlist.add(sizeX);
        }
        if (oldhight != hight && !Float.isNaN(hight)) {
            ValueAnimator sizeY = ValueAnimator.ofInt((int) oldhight, (int) hight);
            sizeY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    View view = innerView();
                    if (view != null) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                        lp.height = (Integer) animation.getAnimatedValue();
                        view.setLayoutParams(lp);
                    }
                }
            });
            sizeY.setDuration(childAnmiTime);
            animlist.add(sizeY);
        }
        return animlist;
    }

    /**
     * Finishes an animated frame change: it restores the target frame, leaves animation mode and
     * runs the stored endfunc once.
     */
    public class CallBackAnimationChildListener implements Animator.AnimatorListener {
        View view;
        ERect rect1;
        Object endfunc;

        public CallBackAnimationChildListener(ERect rect, View view, Object endfunc) {
            this.view = view;
            rect1 = rect;
            this.endfunc = endfunc;
        }

        @Override
        public void onAnimationCancel(Animator arg0) {
        }

        @Override
        public void onAnimationEnd(Animator arg0) {
            // Sets the outer rect back to this animation's target, even if another frame was
            // recorded while it ran.
            rect = rect1;

            // If the view no longer exists, the frame is not applied and endfunc is neither run
            // nor released.
            if (innerView() != null) {
                innerView().clearAnimation();
                applyFrame(view, rect1);
                needAnim = false;
                childAnmiTime = 0;
                // The Lua callback is posted to utilsHandler, so it runs after this listener
                // returns and the final frame has been applied.
                PageContainerActivity.utilsHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (endfunc != null) {
                            if (endfunc instanceof LuaFunction) {
                                ((LuaFunction) endfunc).executeWithoutReturnValue();
                            }
                            OSUtils.unref(endfunc);
                            endfunc = null;
                        }
                    }
                });
            }
        }

        @Override
        public void onAnimationRepeat(Animator arg0) {
        }

        @Override
        public void onAnimationStart(Animator arg0) {
        }
    }

    /**
     * The layoutSuspended.
     */
    private volatile boolean layoutSuspended;
    /**
     * The layoutDirty.
     */
    protected volatile boolean layoutDirty;

    /**
     * The created.
     */
    private boolean created = false;


    /**
     * The model.
     */
    protected TModel model;
    /**
     * The attributeModel.
     */
    protected TModel attributeModel;

    /**
     * The stableModel.
     */
    protected TModel stableModel;

    /**
     * The page sandbox.
     */
    protected PageSandbox pageSandbox;

    /**
     * The parent.
     */
    private ViewWidget<?> parent;


    /**
     * The current rect.
     */
    public ERect currentRect;

    /**
     * The last parent content size.
     */
    protected ESize lastParentContentSize;


    /**
     * Origin that doResumeLayout transforms, updated by applyFrame except right after a transform;
     * it is null until the first frame.
     */
    public ERect old_rect;
    /**
     * Lua callback for the pending resumeLayout; whoever runs it also unrefs and nulls it, and an
     * animation listener that takes it over gets its own copy.
     */
    public Object endfunc;
    /**
     * Last frame applied or targeted, in actual pixels; it is null until the first applyViewFrame,
     * and getSnapshot and the animations read their start size from it.
     */
    ERect rect;


    /**
     * The page.
     */
    private Page page;

    /** The on touch listener. */
    private ViewOnTouchListener onTouchListener;

    /** The is destory. */
    boolean isDestory;

    /** The border drawable. */
    protected GradientDrawable borderDrawable;

    /** The color drawable. */
    protected Drawable colorDrawable;

    /** The gradient drawable. */
    protected Drawable gradientDrawable;

    /** The image drawable. */
    protected Drawable imageDrawable;

    /** The rect the background was last applied for. */
    private ERect backgroundRect;

    /**
     * Instantiates a new abstract ui widget.
     * 
     * @param model
     *            the model
     * @param pageSandbox
     *            the page sandbox
     */
    public AbstractUIWidget(TModel model, PageSandbox pageSandbox) {
        // Both arguments are required. The given model becomes the reset baseline and is cloned
        // twice, so that live edits and applied-state tracking never change it; if cloning throws,
        // model and stableModel stay null.
        if (model == null)
            throw new NullArgumentException("model");
        if (pageSandbox == null)
            throw new NullArgumentException("pageSandbox");

        this.attributeModel = model;
        try {
            this.model = (TModel) model.clone();
            this.stableModel = (TModel) model.clone();
        } catch (CloneNotSupportedException e) {
        }
        this.pageSandbox = pageSandbox;
    }


    /**
     * Makes the current live values the new baseline for reset; if the clone fails, the previous
     * baseline stays.
     */
    public void mark() {
        try {
            this.attributeModel = (TModel) this.model.clone();
        } catch (Exception e) {

        }
    }

    /**
     * Builds one self-closing tag from qName and the fillSelfMap entries, with values written
     * through %s as they are and attributes in HashMap iteration order; qName "div" with {id=a}
     * gives <div id="a" />.
     */
    public String getXml() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        this.model.fillSelfMap(map);
        StringBuilder buffer = new StringBuilder();
        buffer.append("<").append(this.model.qName);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            buffer.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
        }
        buffer.append(" />");
        return buffer.toString();
    }


    /**
     * Unlike getXml, this uses fillMap and hands the map itself to Lua.
     */
    public Object _LUA_getModel() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        this.model.fillMap(map);
        return map;
    }

    /**
     * Exceptions from clone are swallowed, and reload still runs. The model is not destroyed: its
     * Lua handlers are shared with the clone of attributeModel that replaces it.
     */
    public void reset() {
        try {
            this.model = (TModel) this.attributeModel.clone();
        } catch (Exception e) {
        }
        // reload diffs the restored values against stableModel, so only fields that differ from
        // what the view shows are reapplied.
        this.reload();
    }

    /**
     * When true, setDataProvider restores the baseline before merging new data, so fields set by
     * earlier data do not linger.
     */
    private boolean resetBeforeDataProvider;

    public void doResetBeforeDataProvider() {
        resetBeforeDataProvider = true;
    }

    /**
     * Gives the distances from this view's visible area to each edge of the other view's, divided
     * by the default scale and ordered top, right, bottom, left. With content left 0 and width
     * 720, this left 60 and width 600, and scale 2, left is 30 and right is (720 - 660) / 2 = 30.
     * Global visible rects leave clipped parts out.
     */
    public PackedArray _LUA_getRectOnView(ViewWidget<ViewModel> view) {
        View other = view.innerView();
        Rect content_rct = new Rect();
        other.getGlobalVisibleRect(content_rct);
        Rect rct = new Rect();
        this.innerView().getGlobalVisibleRect(rct);
        float scale = getPageSandbox().getAppSandbox().scale.getDefaultScale();
        float left = (rct.left - content_rct.left) / scale;
        float top = (rct.top - content_rct.top) / scale;
        float right = (content_rct.width() - (rct.left - content_rct.left + rct.width())) / scale;
        float bottom = (content_rct.height() - (rct.top - content_rct.top + rct.height())) / scale;
        PackedArray ap = new PackedArray(top, right, bottom, left);
        return ap;
    }

    /**
     * Works like _LUA_getRectOnView: edge distances in reference units, ordered top, right,
     * bottom, left.
     */
    public PackedArray _LUA_getMarginOnView(ViewWidget<ViewModel> view) {
        View other = view.innerView();
        Rect content_rct = new Rect();
        other.getGlobalVisibleRect(content_rct);
        Rect rct = new Rect();
        this.innerView().getGlobalVisibleRect(rct);
        float scale = getPageSandbox().getAppSandbox().scale.getDefaultScale();
        float left = (rct.left - content_rct.left) / scale;
        float top = (rct.top - content_rct.top) / scale;
        float right = (content_rct.width() - (rct.left - content_rct.left + rct.width())) / scale;
        float bottom = (content_rct.height() - (rct.top - content_rct.top + rct.height())) / scale;
        PackedArray ap = new PackedArray(top, right, bottom, left);
        return ap;

    }

    @Override
    public void setRef(int value) {
        // The Lua reference starts as -2, and __gc puts it back to that value.
        ref = value;
    }

    @Override
    public int getRef() {
        return ref;
    }

    /**
     * Gets the env ref.
     * 
     * @return the env ref
     */
    @Override
    public int getEnvRef() {
        return pageSandbox.envRef;
    }



    /*
     * (non-Javadoc)
     * 
     * @see com.hp.eos.android.adapter.Reflectable#toLuaTable()
     */
    @Override
    public LuaTable toLuaTable() {
        // Lua sees the item id and the native view under "prototype".
        LuaTable table = new LuaTable();
        table.map.put("id", model.getItemId());
        table.map.put("prototype", innerView());
        return table;
    }



    /*
     * (non-Javadoc)
     * 
     * @see com.hp.eos.luajava.LuaTableCompatible#__gc()
     */
    @Override
    public void __gc() {
        ref = -2;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.eos.android.luaobject.LObject#getRect()
     */
    @Override
    public PackedArray getRect() {
        // Needs currentRect to have been set; the values are in its units, not in pixels.
        return new PackedArray(currentRect.x, currentRect.y, currentRect.width, currentRect.height);
    }

    /**
     * Calc font size.
     * 
     * @param fontSize
     *            the font size
     * @return the float
     */
    protected float calcFontSize(float fontSize) {
        // A NaN size falls back to 17; without an app sandbox the size is returned unscaled,
        // otherwise ScreenScale converts it, so NaN in a sandboxed page becomes getFontSize(17).
        if (Float.isNaN(fontSize)) {
            fontSize = 17;
        }
        if (this.pageSandbox == null || this.pageSandbox.getAppSandbox() == null) {
            return fontSize;
        }
        return this.pageSandbox.getAppSandbox().scale.getFontSize(fontSize);
    }


    /**
     * Checks if is layout suspended.
     * 
     * @return true, if is layout suspended
     */
    protected boolean isLayoutSuspended() {
        return layoutSuspended;
    }

    /**
     * Sets the layout suspended.
     * 
     * @param layoutSuspended
     *            the new layout suspended
     */
    public void setLayoutSuspended(boolean layoutSuspended) {
        this.layoutSuspended = layoutSuspended;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.eos.android.widget.AbstractWidgetDelegate#suspendLayout()
     */
    @Override
    public void suspendLayout() {
        // Turns on animation for the next frame change before suspending, so the frame change
        // caused by a timed resumeLayout can animate; reload calls made meanwhile only mark the
        // layout dirty.
        this.needAnim = true;
        this.layoutSuspended = true;
        this.onSuspendLayout();
    }

    /**
     * On suspend layout.
     */
    protected void onSuspendLayout() {

    }

    /**
     * do layout.
     */
    protected void doResumeLayout() {
        // Calls doReload directly rather than posting it, so the caller must already be on the UI
        // thread.
        this.doReload();
        this.onResumeLayout();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.eos.android.widget.AbstractWidgetDelegate#resumeLayout()
     */
    @Override
    public void resumeLayout() {
        // API 11 and later take the property-animation path; older versions move layout params
        // through resumeLayout11. A time of 0 means no animation.
        if (Build.VERSION.SDK_INT >= 11) {
            doResumeLayout(Integer.valueOf(0), null);
        } else {
            resumeLayout11(Integer.valueOf(0), null);
        }
    }

    /**
     * On resume layout.
     */
    protected void onResumeLayout() {
    }

    /**
     * doResumeLayout reads time as seconds, while resumeLayout11 reads an Integer as given or a
     * String through NumberUtils.toLong, giving 0 when it fails to parse.
     */
    public void resumeLayout(Object time) {
        if (Build.VERSION.SDK_INT >= 11) {
            doResumeLayout(time, null);
        } else {
            resumeLayout11(time, null);
        }
    }

    public void resumeLayout(Object time, Object endfunc) {
        if (Build.VERSION.SDK_INT >= 11) {
            doResumeLayout(time, endfunc);
        } else {
            resumeLayout11(time, endfunc);
        }
    }

    /**
     * process transform detail.
     * 
     * @param time
     * @param endfunc
     */
    public void doResumeLayout(Object time, Object endfunc) {
        // Stored first so that applyViewFrame and the animation listeners can find the callback.
        this.endfunc = endfunc;
        // The transform is a list of three rows of three numbers, each parsed through its string
        // form.
        if (model.getTransform() != null) {

            // t = [ 0, 1, 0.001,
            // -1, 0, 0,
            // 0, 0, 1 ],
            @SuppressWarnings("unchecked")
            ArrayList<ArrayList<Float>> items = (ArrayList<ArrayList<Float>>) model.getTransform();
            // 0,0
            float t_00 = Float.parseFloat(items.get(0).get(0) + "");
            // 0,1
            float t_01 = Float.parseFloat(items.get(0).get(1) + "");
            // 0,2
            float t_02 = Float.parseFloat(items.get(0).get(2) + "");

            // 1,0
            float t_10 = Float.parseFloat(items.get(1).get(0) + "");

            // 1,1
            float t_11 = Float.parseFloat(items.get(1).get(1) + "");

            // 1,2
            float t_12 = Float.parseFloat(items.get(1).get(2) + "");
            // 2,0
            float t_20 = Float.parseFloat(items.get(2).get(0) + "");

            // 2,1
            float t_21 = Float.parseFloat(items.get(2).get(1) + "");

            // 2,2
            float t_22 = Float.parseFloat(items.get(2).get(2) + "");
            // Rotation is atan2(t_10, t_11) in degrees, negated; for rows [0,1,…] and [-1,0,…],
            // atan2(-1, 0) is -π/2, which gives a rotation of 90.
            float v1 = (float) Math.atan2(t_10, t_11);
            float change = (float) -(v1 / 2 / Math.PI * 360);
            this.model.rotation = change;
            // Each scale is the length of a row's first two entries, and abs makes the sign
            // irrelevant; the matrix above gives scaleX 1 and scaleY 1.
            this.model.scaleX = Math.abs((float) (Math.signum(t_00) * Math.sqrt(t_00 * t_00 + t_01 * t_01)));
            this.model.scaleY = Math.abs((float) (Math.signum(t_11) * Math.sqrt(t_10 * t_10 + t_11 * t_11)));
            ScreenScale scale = pageSandbox.getAppSandbox().scale;
            // With no recorded origin, the last frame is used, so a frame must already have been
            // applied.
            if (old_rect == null) {
                this.old_rect = this.rect;
            }
            // The origin is converted to reference units and transformed: origin (10, 20) with the
            // matrix above, t_02 = 0.001 and t_12 = 0, gives t_x = 20.001 and t_y = -10, which
            // become marginLeft and marginTop.
            float ox = scale.getRefLength(this.old_rect.x);
            float oy = scale.getRefLength(this.old_rect.y);

            float t_x = t_00 * ox + t_01 * oy + t_02;
            float t_y = t_10 * ox + t_11 * oy + t_12;
            // Keeps applyFrame from replacing old_rect with the transformed frame.
            isTransformChange = true;
            PNum marginLeft = PNum.pnumWith(t_x, false);
            this.model.setMarginLeft(marginLeft);

            PNum marginTop = PNum.pnumWith(t_y, false);
            this.model.setMarginTop(marginTop);

        }
        long d_time = 0;

        // Time is in seconds, given as a number or a string: "0.25" becomes 250 ms, and a
        // non-numeric value makes Float.parseFloat throw.
        if (time != null) {
            // if time is in seconds.
            d_time = (long) (Float.parseFloat(time.toString()) * 1000);
        }

        // Without a prior suspendLayout nothing is reloaded here; the transform only changes
        // model, and endfunc stays pending until the next frame change.
        if (this.layoutSuspended) {
            if (d_time != 0) {
                // The duration is read later by applyViewFrame, getAnims and the alpha animation
                // in doReload.
                this.childAnmiTime = (int) d_time;

                this.layoutSuspended = false;
                reload();

            } else {
                // Only the field is cleared; the endfunc parameter still holds the callback, which
                // runs right after reload returns.
                this.endfunc = null;
                this.layoutSuspended = false;
                reload();
                if (endfunc != null && endfunc instanceof LuaFunction) {
                    ((LuaFunction) endfunc).executeWithoutReturnValue();
                    OSUtils.unref(endfunc);
                }

            }
        }
    }

    /**
     * The older-platform path: margins and size are animated by writing EOSLayout params on every
     * frame, and the frame is not applied through applyViewFrame.
     */
    public void resumeLayout11(Object time, Object endfunc) {

        long d_time = 0;

        if (time != null) {
            if (time instanceof Integer) {
                d_time = ((int) time);
            } else if (time instanceof String) {
                d_time = NumberUtils.toLong(time.toString(), 0);
            }
        }

        if (this.layoutSuspended) {
            if (d_time != 0) {
                // The target is measured again from the last parent size and scaled to pixels, so
                // measureSelfRect and a first frame must have run before.
                ERect changed = this.pageSandbox.getAppSandbox().scale.getActualRect(measureSelfRect(lastParentContentSize));

                CallBackAnimationListener cbaListener = null;
                float oldwidth = this.rect.width;
                float width = changed.width;
                float oldhight = this.rect.height;
                float hight = changed.height;


                float startx = this.rect.x;
                float endx = changed.x;
                float starty = this.rect.y;
                float endy = changed.y;

                ArrayList<Animator> animlist = new ArrayList<Animator>();
                // Both the x and y animators are added when either coordinate changes and its
                // start value is not -2.1474836E9f.
                if ((startx != endx && startx != -2.1474836E9f || (starty != endy && starty != -2.1474836E9f))) {
                    ValueAnimator animX = ValueAnimator.ofInt((int) startx, (int) endx);
                    animX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            View view = innerView();
                            if (view != null) {
                                // These listeners require the view's params to be
                                // EOSLayout.LayoutParams.
                                EOSLayout.LayoutParams lp = (EOSLayout.LayoutParams) view.getLayoutParams();
                                lp.leftMargin = (Integer) animation.getAnimatedValue();
                                view.setLayoutParams(lp);
                            }
                        }
                    });
                    ValueAnimator animY = ValueAnimator.ofInt((int) starty, (int) endy);
                    animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            View view = innerView();
                            EOSLayout.LayoutParams lp = (EOSLayout.LayoutParams) view.getLayoutParams();
                            lp.topMargin = (Integer) animation.getAnimatedValue();
                            view.setLayoutParams(lp);
                        }
                    });
                    animX.setDuration(d_time);
                    animY.setDuration(d_time);
                    animlist.add(animX);
                    animlist.add(animY);
                }

                if (oldwidth != width && !Float.isNaN(width)) {
                    ValueAnimator sizeX = ValueAnimator.ofInt((int) oldwidth, (int) width);
                    sizeX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            View view = innerView();
                            if (view != null) {
                                EOSLayout.LayoutParams lp = (EOSLayout.LayoutParams) view.getLayoutParams();
                                lp.width = (Integer) animation.getAnimatedValue();
                                view.setLayoutParams(lp);
                            }
                        }
                    });
                    sizeX.setDuration(d_time);
                    animlist.add(sizeX);
                }
                if (oldhight != hight && !Float.isNaN(hight)) {
                    ValueAnimator sizeY = ValueAnimator.ofInt((int) oldhight, (int) hight);
                    sizeY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            View view = innerView();
                            if (view != null) {
                                EOSLayout.LayoutParams lp = (EOSLayout.LayoutParams) view.getLayoutParams();
                                lp.height = (Integer) animation.getAnimatedValue();
                                view.setLayoutParams(lp);
                            }
                        }
                    });
                    sizeY.setDuration(d_time);
                    animlist.add(sizeY);
                }

                // layoutSuspended stays true until the listener's onAnimationEnd clears it and
                // reloads, so reload calls made during the animation only mark the layout dirty.
                if (animlist.size() > 0) {
                    cbaListener = this.new CallBackAnimationListener(endfunc);
                    AnimatorSet animSetXY = new AnimatorSet();
                    animSetXY.addListener(cbaListener);
                    animSetXY.setDuration(d_time);
                    animSetXY.setInterpolator(new CycleInterpolator(3));
                    animSetXY.playTogether(animlist);
                    animSetXY.start();
                } else {
                    // With nothing to animate, the suspension is lifted without a reload.
                    this.layoutSuspended = false;
                }

            } else {
                this.layoutSuspended = false;
                reload();

            }
        }
    }

    @Override
    public Object getTransform() {
        return model.transform;
    }

    @Override
    public void setTransform(Object transform) {
        this.model.transform = transform;
    }




    /**
     * Measure rect.
     * 
     * @param parentContentSize
     *            the parent content size
     * @return the e rect
     */
    public ERect measureRect(ESize parentContentSize) {
        // Uses whatever isAbsolute the last two-argument call left, false until such a call.
        return measureSelfRect(parentContentSize);
    }

    /**
     * When true, relative widths and heights are resolved against the whole parent size instead of
     * the space left after the leading margin.
     */
    private boolean isAbsolute;

    public ERect measureRect(ESize parentContentSize, boolean isAbsolute) { // 测量坐标时是否绝对布局

        this.isAbsolute = isAbsolute;
        return measureSelfRect(parentContentSize);
    }


    /**
     * Measure self rect.
     * 
     * @param parentContentSize
     *            the parent content size
     */
    protected ERect measureSelfRect(ESize parentContentSize) {
        // The result is in the same units as parentContentSize; the size is recorded so that
        // resumeLayout11 can measure again later.
        float parentWidth = parentContentSize.width;
        float parentHeight = parentContentSize.height;
        lastParentContentSize = new ESize(parentWidth, parentHeight);

        PNum width = model.width;
        PNum height = model.height;

        PNum marginLeft = model.marginLeft;
        PNum marginRight = model.marginRight;
        PNum marginTop = model.marginTop;
        PNum marginBottom = model.marginBottom;

        ERect rect = new ERect();
        // Horizontal cases: a set left margin fixes x, and the width comes from width, from the
        // remaining space, or from the space between both margins. A null or auto left margin goes
        // to processLeftAuto.
        if (marginLeft.isNotNull()) {
            if (marginLeft.isAuto()) {// margin-left: auto.
                processLeftAuto(rect, parentWidth, marginRight, width);
            } else {// margin-left: xx.
                rect.x = marginLeft.getValue(parentWidth);
                if (marginRight.isNotNull()) {
                    if (marginRight.isAuto()) {// margin-right:auto.
                        if (width.isNotNull()) {
                            // Not absolute: with parent 300 and margin-left 20, width is resolved
                            // against 280.
                            if (!isAbsolute) {//if not absolute layout , width is relative.
                                parentWidth = parentWidth - rect.x;//just move start point.
                            }
                            
                            rect.width = width.getValue(parentWidth);
                        } else {
                            if (!isAbsolute) {
                                parentWidth = parentWidth - rect.x;
                            }
                            rect.width = parentWidth;
                        }

                    } else {// margin-right: px.
                        if (width.isNotNull()) {// width: xx.
                            if (!isAbsolute) {
                                parentWidth = parentWidth - rect.x;
                            }
                            rect.width = width.getValue(parentWidth);
                        } else {// nothing.
                            if (!isAbsolute) {
                                // The right margin is resolved against the original width before
                                // the assignment: parent 300, left 20 and right 10 give width 270.
                                // In absolute mode the width is the whole 300.
                                parentWidth = parentWidth - rect.x - marginRight.getValue(parentWidth);
                            }
                            rect.width = parentWidth;
                        }
                    }

                } else {
                    if (width.isNotNull()) {// width: xx.
                        if (!isAbsolute) {
                            parentWidth = parentWidth - rect.x;
                        }
                        rect.width = width.getValue(parentWidth);
                    } else {// nothing.
                        if (!isAbsolute) {
                            parentWidth = parentWidth - rect.x;
                        }
                        rect.width = parentWidth;
                    }
                }
            }
        } else {
            processLeftAuto(rect, parentWidth, marginRight, width);
        }
        // top
        if (marginTop.isNotNull()) {
            if (marginTop.isAuto()) {// margin-top: auto.
                processTopAuto(rect, parentHeight, marginBottom, height);
            } else {// margin-top: xx.
                // The vertical cases mirror the horizontal ones, using top and bottom margins.
                rect.y = marginTop.getValue(parentHeight);
                if (marginBottom.isNotNull()) {
                    if (marginBottom.isAuto()) {// margin-bottom:auto.
                        if (height.isNotNull()) {
                            if (!isAbsolute) {
                                parentHeight = parentHeight - rect.y;
                            }
                            rect.height = height.getValue(parentHeight);
                        } else {
                            if (!isAbsolute) {
                                parentHeight = parentHeight - rect.y;
                            }
                            rect.height = parentHeight;
                        }

                    } else {// margin-bottom: px.
                        if (height.isNotNull()) {// height: xx.
                            if (!isAbsolute) {
                                parentHeight = parentHeight - rect.y;
                            }
                            rect.height = height.getValue(parentHeight);
                        } else {// nothing.
                            // Fills the space between both margins: parent 500, top 40 and bottom
                            // 60 give height 400.
                            rect.height = parentHeight - rect.y - marginBottom.getValue(parentHeight);
                        }
                    }

                } else {
                    if (height.isNotNull()) {// height: xx.
                        if (!isAbsolute) {  
                            parentHeight = parentHeight - rect.y;
                        }
                        rect.height = height.getValue(parentHeight);
                    } else {// nothing.
                        if (!isAbsolute) {
                            parentHeight = parentHeight - rect.y;
                        }
                        rect.height = parentHeight;
                    }
                }
            }

        } else {
            processTopAuto(rect, parentHeight, marginBottom, height);
        }
        return rect;
    }

    /**
     * Process left auto.
     * 
     * @param rect
     *            the rect
     * @param parentWidth
     *            the parent width
     * @param marginRight
     *            the margin right
     * @param width
     *            the width
     */
    private void processLeftAuto(ERect rect, float parentWidth, PNum marginRight, PNum width) {
        // margin-left is null.
        if (marginRight.isNotNull()) {
            // Both margins auto centers the widget: parent 300 and width 100 give x 100.
            if (marginRight.isAuto()) {// margin-left:auto;margin-right:auto;
                if (width.isNotNull()) {
                    rect.width = width.getValue(parentWidth);
                } else {
                    rect.width = parentWidth;
                }
                rect.x = (parentWidth - rect.width) / 2;
            } else {
                // Anchored to the right: parent 300, right 20 and width 100 give x 180.
                float realMarginRight = marginRight.getValue(parentWidth);
                if (width.isNotNull()) {// margin-left:null;margin-right: xx;
                                        // width: yy;.
                    rect.width = width.getValue( isAbsolute ? parentWidth : parentWidth - realMarginRight);
                    rect.x = parentWidth - rect.width - realMarginRight;
                } else {// margin-left:null;margin-right:xx;width:null;
                    // Without a width the widget fills all but the right margin, and x is not
                    // assigned here.
                    rect.width = isAbsolute ? parentWidth : parentWidth - realMarginRight;
                }
            }
        } else {
            // With neither margin set, x is not assigned and only the width is resolved.
            if (width.isNotNull()) {// margin-left:null;margin-right:null;width:
                                    // xx;
                rect.width = width.getValue(parentWidth);
            } else {// margin-left:null;margin-right:null;width: null;
                rect.width = parentWidth;
            }
        }
    }

    /**
     * Process top auto.
     * 
     * @param rect
     *            the rect
     * @param parentHeight
     *            the parent height
     * @param marginBottom
     *            the margin bottom
     * @param height
     *            the height
     */
    private void processTopAuto(ERect rect, float parentHeight, PNum marginBottom, PNum height) {
        if (marginBottom.isNotNull()) {
            // Both margins auto centers the widget vertically: parent 500 and height 100 give y
            // 200.
            if (marginBottom.isAuto()) {// margin-top:auto;margin-bottom:auto;
                if (height.isNotNull()) {
                    rect.height = height.getValue(parentHeight);
                } else {
                    rect.height = parentHeight;
                }
                rect.y = (parentHeight - rect.height) / 2;
            } else {
                // Anchored to the bottom: parent 500, bottom 30 and height 100 give y 370.
                float realMarginBottom = marginBottom.getValue(parentHeight);
                if (height.isNotNull()) {// margin-top:null;margin-bottom: xx;
                                         // height: yy.
                    rect.height = height.getValue(parentHeight - realMarginBottom);
                    rect.y = parentHeight - rect.height - realMarginBottom;
                } else {// margin-top:null;margin-bottom:xx;height:null;
                    rect.height = isAbsolute ? parentHeight : parentHeight - realMarginBottom;
                }
            }
        } else {
            if (height.isNotNull()) {// margin-top:null;margin-bottom:null;height:
                                     // xx;
                rect.height = height.getValue(parentHeight);
            } else {// margin-top:null;margin-bottom:null;height: null;
                rect.height = parentHeight;
            }
        }
    }

    /**
     * Measure some self critical properties, eg: font-size, sub-props of borders, shadows.
     * 
     * @param size
     *            the size
     * @return the e size
     */
    public ESize reloadSize(ESize size) {
        // Subclasses may adjust the measured size; the base returns it unchanged.
        return size;
    }

    /**
     * Reload rect.
     */
    public void reloadRect() {
        // Does nothing before the view and currentRect exist or once the app sandbox is gone;
        // otherwise currentRect is scaled to pixels and applied, animated when needed.
        final View view = innerView();
        if (view == null || this.currentRect == null) {
            return;
        }
        if (this.pageSandbox.getAppSandbox() == null) {
            return;
        }
        ERect rect_local = this.pageSandbox.getAppSandbox().scale.getActualRect(this.currentRect);
        this.applyViewFrame(view, rect_local);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.eos.android.widget.AbstractWidgetDelegate#setDataProvider(java.util.Map)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setDataProvider(Map<?, ?> map) {
        // Acts only when the model's data is a String key; the value under that key is merged over
        // the style when it is a Map, then passed to setData even if missing or null.
        if (map != null) {
            if (this.model.getData() instanceof String) {
                // when a control has both a style and a data provider, the
                // data attributes are merged over the style attributes
                if (resetBeforeDataProvider) {
                    this.reset();
                    resetBeforeDataProvider = true;
                }
                Object dat = map.get(this.model.getData());
                if (dat instanceof Map) {
                    Map<String, Object> m = (Map<String, Object>) dat;
                    this.model.mergeFromMap(m);
                }
                this.setData(dat);
                this.reload();
            }
        }
    }

    /**
     * Merges over the current values without restoring the baseline, so earlier style keys stay.
     */
    public void _LUA_setStyle(Map<String, ?> map) {
        this.model.mergeFromMap(map);
        this.reload();
    }

    /**
     * Sets the data.
     * 
     * @param data
     *            the new data
     */
    public void setData(Object data) {
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.hp.eos.android.widget.AbstractWidgetDelegate#reload()
     */
    @Override
    public void reload() {
        // Does nothing without an app sandbox. While suspended the change is only recorded;
        // otherwise doReload is posted so that view changes happen on the UI thread.
        if (this.pageSandbox.getAppSandbox() == null) {
            return;
        }
        if (this.layoutSuspended) {
            this.layoutDirty = true;
            return;
        }
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbstractUIWidget.this.doReload();
            }
        });
    }

    /** The need reflush. */
    private boolean needreflush;

    protected void applyHidden(View view) {
        if (this.model.isHidden()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    protected void onHiddenChanged() {
        applyHidden(innerView());
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void autoMountTouchListener() {
        // One shared listener is installed when any touch handler exists. It is removed when none
        // remains, because onTouch always returns true and would otherwise keep consuming touches.
        if (this.model.ontouchup != null || this.model.ontouchdown != null || this.model.ontouchmove != null) {
            if (this.onTouchListener == null) {
                this.onTouchListener = new ViewOnTouchListener();
                this.innerView().setOnTouchListener(this.onTouchListener);
            }
        } else {// without touch handlers there should not be an OnTouchListener on the view
            if (this.onTouchListener != null) {
                this.innerView().setOnTouchListener(null);
                this.onTouchListener = null;
            }
        }
    }

    @SuppressLint({ "ClickableViewAccessibility", "ClickableViewAccessibility" })
    private void doReload() {
        // Each field is compared with stableModel, copied over when it differs and its effect is
        // applied, so fields that have not changed cost nothing. Object fields compare by
        // identity, so a new but equal PNum still counts as a change.
        View view = this.innerView();
        if (view == null) {
            return;
        }
        // touchDisabled maps to the view not being clickable.
        if (this.stableModel.touchDisabled != this.model.touchDisabled) {
            this.stableModel.touchDisabled = this.model.touchDisabled;
            this.innerView().setClickable(!this.model.touchDisabled);
        }

        // Handlers compare by identity; any change remounts or removes the touch listener.
        boolean ontouchchanged = false;
        if (this.stableModel.ontouchup != this.model.ontouchup) {
            this.stableModel.ontouchup = this.model.ontouchup;
            ontouchchanged = true;
        }
        if (this.stableModel.ontouchdown != this.model.ontouchdown) {
            this.stableModel.ontouchdown = this.model.ontouchdown;
            ontouchchanged = true;
        }
        if (this.stableModel.ontouchmove != this.model.ontouchmove) {
            this.stableModel.ontouchmove = this.model.ontouchmove;
            ontouchchanged = true;
        }

        if (ontouchchanged) {
            this.autoMountTouchListener();
        }


        // Hidden state, margins and size are measured by the parent, so a change in any of them
        // asks the parent ViewWidget to lay out its children again.
        boolean needReLayoutParentChildren = false;


        if (this.stableModel.hidden != this.model.hidden) {
            this.stableModel.hidden = this.model.hidden;
            this.onHiddenChanged();
            needReLayoutParentChildren = true;
        }
        if (this.stableModel.marginTop != this.model.marginTop) {
            this.stableModel.marginTop = this.model.marginTop;
            needReLayoutParentChildren = true;
        }
        if (this.stableModel.marginRight != this.model.marginRight) {
            this.stableModel.marginRight = this.model.marginRight;
            needReLayoutParentChildren = true;
        }
        if (this.stableModel.marginBottom != this.model.marginBottom) {
            this.stableModel.marginBottom = this.model.marginBottom;
            needReLayoutParentChildren = true;
        }
        if (this.stableModel.marginLeft != this.model.marginLeft) {
            this.stableModel.marginLeft = this.model.marginLeft;
            needReLayoutParentChildren = true;
        }

        if (this.stableModel.height != this.model.height) {
            this.stableModel.height = this.model.height;
            needReLayoutParentChildren = true;
        }
        if (this.stableModel.width != this.model.width) {
            this.stableModel.width = this.model.width;
            needReLayoutParentChildren = true;
        }

        if (needReLayoutParentChildren && this.parent != null) {
            if (this.parent instanceof ViewWidget) {
                ((ViewWidget<?>) this.parent).reLayoutChildren();
            }
        }

        // While hidden, the background and alpha fields are not copied into stableModel, so they
        // still count as changed after unhiding; unhiding also rebuilds the background through the
        // relayout flag.
        if (!this.model.hidden) {// no need refresh background if hidden


            boolean needApplyBackground = false;
            // Both the identity check and ObjectUtils.equals must fail, so an equal value in a new
            // object, such as another "#ff0000" string, causes no rebuild.
            if (this.stableModel.backgroundAlpha != this.model.backgroundAlpha && !ObjectUtils.equals(stableModel.backgroundAlpha, model.backgroundAlpha)) {
                this.stableModel.backgroundAlpha = this.model.backgroundAlpha;
                needApplyBackground = true;
            }
            if (this.stableModel.backgroundColor != this.model.backgroundColor && !ObjectUtils.equals(stableModel.backgroundColor, model.backgroundColor)) {
                this.stableModel.backgroundColor = this.model.backgroundColor;
                needApplyBackground = true;
            }
            if (this.stableModel.backgroundImage != this.model.backgroundImage && !ObjectUtils.equals(stableModel.backgroundImage, model.backgroundImage)) {
                this.stableModel.backgroundImage = this.model.backgroundImage;
                needApplyBackground = true;
            }
            if (this.stableModel.backgroundGradient != this.model.backgroundGradient && !ObjectUtils.equals(stableModel.backgroundGradient, model.backgroundGradient)) {
                this.stableModel.backgroundGradient = this.model.backgroundGradient;
                needApplyBackground = true;
            }
            if (this.stableModel.backgroundScale != this.model.backgroundScale && !ObjectUtils.equals(stableModel.backgroundScale, model.backgroundScale)) {
                this.stableModel.backgroundScale = this.model.backgroundScale;
                needApplyBackground = true;
            }
            if (this.stableModel.borderWidth != this.model.borderWidth && !ObjectUtils.equals(stableModel.borderWidth, model.borderWidth)) {
                this.stableModel.borderWidth = this.model.borderWidth;
                needApplyBackground = true;
            }
            if (this.stableModel.borderAlpha != this.model.borderAlpha && !ObjectUtils.equals(stableModel.borderAlpha, model.borderAlpha)) {
                this.stableModel.borderAlpha = this.model.borderAlpha;
                needApplyBackground = true;
            }
            if (this.stableModel.borderColor != this.model.borderColor && !ObjectUtils.equals(stableModel.borderColor, model.borderColor)) {
                this.stableModel.borderColor = this.model.borderColor;
                needApplyBackground = true;
            }
            // A geometry change also rebuilds the background, because the gradient and the image
            // are sized to currentRect.
            if (needApplyBackground || needReLayoutParentChildren) {
                this.applyBackground(view);
            }
            // Alpha is handled here only when the geometry did not change; otherwise getAnims or
            // applyFrame handle it with the frame.
            if (!needReLayoutParentChildren && !Float.isNaN(this.model.alpha)) {
                if (this.stableModel.alpha != this.model.alpha) {
                    float oldAlpha = this.stableModel.getAlpha();
                    if (oldAlpha == 0) {
                        this.innerView().setVisibility(View.VISIBLE);
                    }
                    if (Float.isNaN(oldAlpha)) {
                        oldAlpha = 1f;
                    }
                    // After NaN becomes 1 the values may match, for example stable NaN and model
                    // 1; then nothing is done and stableModel.alpha stays NaN.
                    if (oldAlpha != this.model.getAlpha()) {
                        this.stableModel.alpha = this.model.alpha;

                        // This alpha animation uses up needAnim, so a frame change later in the
                        // same suspension is applied without animation.
                        if (this.needAnim) {
                            this.needAnim = false;
                            if (this.model.alpha != 0 && !this.model.hidden) {
                                view.setVisibility(View.VISIBLE);
                            }
                            // Fades over childAnmiTime; when it ends, applyAlpha sets the final
                            // visibility, which is GONE for alpha 0.
                            ObjectAnimator animA = ObjectAnimator.ofFloat(this.innerView(), "alpha", new float[] { oldAlpha, this.model.getAlpha() });
                            animA.setDuration(this.childAnmiTime);
                            // handler on finish.
                            animA.addListener(this.new CAnimatorListener(endfunc) {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    applyAlpha(view);
                                    AbstractUIWidget.this.childAnmiTime = 0;
                                    if (endfunc != null) {
                                        if (endfunc instanceof LuaFunction) {
                                            ((LuaFunction) endfunc).executeWithoutReturnValue();
                                        }
                                        OSUtils.unref(endfunc);
                                        endfunc = null;
                                    }
                                }
                            });
                            animA.start();
                        } else {
                            this.applyAlpha(view);
                        }
                    }
                }
            }
            // Subclasses apply their own properties here, only while the widget is visible.
            this.onReload();
        }
    }

    protected void onReload() {
    }

    /**
     * Its callbacks do nothing; it exists to carry an endfunc into anonymous listeners that
     * override onAnimationEnd.
     */
    private class CAnimatorListener implements Animator.AnimatorListener {
        public Object endfunc;

        public CAnimatorListener(Object endfunc) {
            this.endfunc = endfunc;
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

    }

    /**
     * Resumes the layout and reloads the widget once the pre-API-11 layout animation ends.
     */
    public class CallBackAnimationListener implements Animator.AnimatorListener {
        Object endfunc;

        public CallBackAnimationListener(Object endfunc) {
            this.endfunc = endfunc;
        }

        @Override
        public void onAnimationCancel(Animator arg0) {
        }

        @Override
        public void onAnimationEnd(Animator arg0) {
            // Cleared before reload, or reload would only mark the layout dirty again.
            layoutSuspended = false;
            if (innerView() != null) {
                innerView().clearAnimation();
                reload();
            }
        }

        @Override
        public void onAnimationRepeat(Animator arg0) {
        }

        @Override
        public void onAnimationStart(Animator arg0) {
        }
    }


    /**
     * Releases the model and the background image.
     */
    public void onDestroy() {
        // Bitmap backgrounds are recycled unless already recycled, LuaImage backgrounds are
        // released, and both references are dropped so applyBackground cannot draw them again.
        this.model.destory();
        this.isDestory = true;
        if (this.model.backgroundImage instanceof Bitmap) {
            Bitmap map = (Bitmap) this.model.backgroundImage;
            if (!map.isRecycled()) {
                map.recycle();
            }
            this.model.backgroundImage = null;
        } else if (this.model.backgroundImage instanceof LuaImage) {
            LuaImage image = (LuaImage) this.model.backgroundImage;
            image.recycle();
            this.model.backgroundImage = null;

        }
        // Drops the drawable built from the released image.
        if (this.imageDrawable != null) {
            imageDrawable = null;
        }
    }

    /**
     * Checks if is destory.
     * 
     * @return true, if is destory
     */
    public boolean isDestory() {
        return this.isDestory;
    }

    /**
     * On front.
     */
    public void onFront() {
    }

    /**
     * On back.
     */
    public void onBackend() {
    }

    /**
     * Gets the model.
     * 
     * @return the model
     */
    public UIModel getModel() {
        return this.model;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Gets the page sandbox.
     * 
     * @return the page sandbox
     */
    public PageSandbox getPageSandbox() {
        return pageSandbox;
    }

    /**
     * Sets the page sandbox.
     * 
     * @param pageSandbox
     *            the new page sandbox
     */
    public void setPageSandbox(PageSandbox pageSandbox) {
        this.pageSandbox = pageSandbox;
    }

    /**
     * Gets the parent.
     * 
     * @return the parent
     */
    public AbstractUIWidget<?> getParent() {
        return parent;
    }

    /**
     * Sets the parent.
     * 
     * @param parent
     *            the new parent
     */
    public void setParent(ViewWidget<?> parent) {
        this.parent = parent;
    }

    /**
     * Gets the current rect.
     * 
     * @return the current rect
     */
    public ERect getCurrentRect() {
        return currentRect;
    }

    /**
     * Sets the current rect.
     * 
     * @param currentRect
     *            the new current rect
     */
    public void setCurrentRect(ERect currentRect) {
        this.currentRect = currentRect;
    }

    /**
     * Gets the page.
     * 
     * @return the page
     */
    public Page getPage() {
        return page;
    }

    /**
     * Sets the page.
     * 
     * @param page
     *            the new page
     */
    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * Inner view.
     * 
     * @return the view
     */
    public abstract View innerView();

    /**
     * On create view.
     * 
     * @param context
     *            the context
     */
    protected void onCreateView(Context context) {

    }

    /**
     * On created.
     */
    protected void onCreated() {
    }

    /**
     * Create view.
     */
    public void createView() {
        // Runs once per widget. The context is the page activity, falling back to RuntimeContext
        // when there is none, and onCreateView must create innerView before the background and
        // alpha are applied. created is set before onCreated.
        if (this.created == false) {
            Context context = this.getPageSandbox().getPage().getActivity();

            if (context == null) {
                context = RuntimeContext.getContext();
            }
            this.onCreateView(context);

            View view = this.innerView();
            if (view != null) {
                this.applyBackground(view);
                this.applyAlpha(view);
            }
            this.created = true;
            this.onCreated();
        }
    }

    /**
     * Gets the id.
     * 
     * @return the id
     */
    public String getId() {
        return this.model.getItemId();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.eos.android.widget.TouchedObject#setAlpha(float)
     */
    @Override
    public void setAlpha(float alpha) {
        this.model.setAlpha(alpha);
        this.reload();
    }

    /**
     * A NaN alpha counts as 1. Above API 11 the view's alpha is set too, and on any version the
     * view is GONE when hidden or at alpha 0, which is why fades from 0 first make it visible.
     */
    protected void applyAlpha(final View view) {
        if (view != null) {
            float alpha = this.model.getAlpha();
            if (Float.isNaN(alpha)) {
                alpha = 1f;
            }
            if (Build.VERSION.SDK_INT > 11) {// under api 11 donot support
                                             // animation when alpha=0,ignore
                                             // visibility.
                view.setAlpha(alpha);
                if (this.model.isHidden() || alpha == 0) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            } else {// before api 11, animation do not support.
                if (this.model.isHidden() || alpha == 0) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.eos.android.widget.TouchedObject#getAlpha()
     */
    @Override
    public float getAlpha() {
        return this.model.getAlpha();
    }

    @Override
    public Object getTarget() {
        return this;
    }

    @Override
    public void release() {
    }

    /**
     * @wrap lua reload function
     */
    public void _LUA_reload() {
        // Unlike reload, this always asks the parent to lay out its children again, even when no
        // geometry changed.
        this.reload();
        if (this.parent instanceof ViewWidget) {
            // 布局需求改变
            this.parent.reLayoutChildren();
        }
    }

    protected PNum _LUA_getPaddingLeft() {
        return this.model.getPaddingLeft();
    }

    /**
     * Padding setters accept Lua values through PNum.pnumWithObject; doReload has no diff step for
     * padding, so subclasses handle it in onReload.
     */
    protected void _LUA_setPaddingLeft(Object value) {
        this.model.paddingLeft = PNum.pnumWithObject(value);
        this.reload();
    }

    protected PNum _LUA_getPaddingRight() {
        return this.model.getPaddingRight();
    }

    protected void _LUA_setPaddingRight(Object value) {
        this.model.paddingRight = PNum.pnumWithObject(value);
        this.reload();
    }

    protected PNum _LUA_getPaddingTop() {
        return this.model.getPaddingTop();
    }

    protected void _LUA_setPaddingTop(Object value) {
        this.model.paddingTop = PNum.pnumWithObject(value);
        this.reload();
    }

    protected PNum _LUA_getPaddingBottom() {
        return this.model.getPaddingBottom();
    }

    protected void _LUA_setPaddingBottom(Object value) {
        this.model.paddingBottom = PNum.pnumWithObject(value);
        this.reload();
    }

    public void _LUA_setHeight(Object value) {
        this.model.height = PNum.pnumWithObject(value);
        this.reload();
    }

    /**
     * Assigning a new PNum changes its identity, so doReload sees the change and has the parent
     * lay out its children again.
     */
    public void _LUA_setWidth(Object value) {
        this.model.width = PNum.pnumWithObject(value);
        this.reload();
    }

    public void _LUA_setMarginTop(Object value) {
        this.model.marginTop = PNum.pnumWithObject(value);
        this.reload();
    }

    public Object _LUA_getMarginTop() {
        PNum p = this.model.getMarginTop();
        // Returns "auto", the value followed by "%", or the bare value.
        return p.isAuto() ? "auto" : p.isPercentage() ? (p.value + "%") : p.value;
    }

    public void _LUA_setMarginRight(Object value) {
        this.model.marginRight = PNum.pnumWithObject(value);
        this.reload();
    }

    public Object _LUA_getMarginRight() {
        PNum p = this.model.getMarginRight();
        return p.isAuto() ? "auto" : p.isPercentage() ? (p.value + "%") : p.value;
    }

    public void _LUA_setMarginBottom(Object value) {
        this.model.marginBottom = PNum.pnumWithObject(value);
        this.reload();
    }

    public Object _LUA_getMarginBottom() {
        PNum p = this.model.getMarginBottom();
        return p.isAuto() ? "auto" : p.isPercentage() ? (p.value + "%") : p.value;
    }

    public void _LUA_setMarginLeft(Object value) {
        this.model.marginLeft = PNum.pnumWithObject(value);
        this.reload();
    }

    public Object _LUA_getMarginLeft() {
        PNum p = this.model.getMarginLeft();
        return p.isAuto() ? "auto" : p.isPercentage() ? (p.value + "%") : p.value;
    }

    /**
     * Set hidden state of the widget.
     * 
     * @param hid
     *            new state.
     */
    public void setHidden(Boolean hid) {
        this.model.setHidden(hid);
        this.reload();
    }

    /**
     * Float values are used directly and any other value is parsed from its string, with NaN on
     * failure; NaN means alpha is unset and is drawn as 1. A null value is ignored.
     */
    protected void _LUA_setAlpha(Object value) {
        if (value != null) {
            float h;
            if (value instanceof Float) {
                h = ((Number) value).floatValue();
            } else {
                h = NumberUtils.toFloat(value.toString(), Float.NaN);
            }
            this.model.setAlpha(h);
            this.reload();
        }
    }

    protected String _LUA_getMargin() {
        return this.model.margin;
    }

    protected void _LUA_setMargin(String value) {
        this.parseMargin(value.toString());
    }

    protected String _LUA_getPadding() {
        return this.model.padding;
    }

    protected void _LUA_setPadding(String value) {
        this.model.setPadding(value);
        this.reload();
    }

    protected boolean _LUA_getHidden() {
        return this.model.isHidden();
    }


    protected boolean _LUA_getTouchDisabled() {
        return this.model.isTouchDisabled();
    }

    @UIThread
    protected void _LUA_setTouchDisabled(boolean touchDisabled) {
        // Marks touchDisabled as explicitly set before storing its value.
        this.model.setHasTouchDisabled(true);
        this.model.setTouchDisabled(touchDisabled);
        this.reload();
    }

    protected void _LUA_setOntouchup(Object obj) {
        this.model.ontouchup = obj;
        this.reload();
    }

    protected void _LUA_setOntouchdown(Object obj) {
        this.model.ontouchdown = obj;
        this.reload();
    }

    protected void _LUA_setOntouchmove(Object obj) {
        this.model.ontouchmove = obj;
        this.reload();
    }

    /**
     * Only stored; no reload is needed because nothing in doReload reads it.
     */
    protected void _LUA_setOnchange(Object value) {
        this.model.setOnchange(value);
    }

    protected Object _LUA_getOnchange() {
        return this.model.getOnchange();
    }

    protected Object _LUA_getBackgroundColor() {
        return this.model.getBackgroundColor();
    }

    protected Object _LUA_getBackgroundGradient() {
        return this.model.getBackgroundGradient();
    }

    protected Object _LUA_getBackgroundImage() {
        return this.model.getBackgroundImage();
    }

    protected String _LUA_getBackgroundScale() {
        return this.model.getBackgroundScale();
    }

    protected String _LUA_getData() {
        return this.model.getData();
    }

    protected float _LUA_getWidth() {
        // Returns 0 until a frame has been measured and recorded.
        return this.currentRect == null ? 0 : this.currentRect.width;
    }

    protected float _LUA_getHeight() {
        return this.currentRect == null ? 0 : this.currentRect.height;
    }

    protected void _LUA_setBackgroundColor(Object color) {
        this.model.setBackgroundColor(color);
        this.reload();
    }

    protected void _LUA_setBackgroundImage(Object image) {
        this.model.setBackgroundImage(image);
        this.reload();
    }

    protected void _LUA_setBackgroundGradient(Object gradient) {
        this.model.setBackgroundGradient(gradient);
        this.reload();
    }

    protected float _LUA_getBackgroundAlpha() {
        return this.model.getBackgroundAlpha();
    }

    protected void _LUA_setBackgroundAlpha(float backgroundAlpha) {
        this.model.setBackgroundAlpha(backgroundAlpha);
        this.reload();
    }

    protected void _LUA_setBackgroundScale(String backgroundScale) {
        this.model.setBackgroundScale(backgroundScale);
        this.reload();
    }

    protected void _LUA_setBorderColor(Object borderColor) {
        this.model.setBorderColor(borderColor);
        this.reload();
    }

    protected Object _LUA_getBorderColor() {
        return this.model.getBorderColor();
    }

    protected void _LUA_setBorderAlpha(float borderAlpha) {
        this.model.setBorderAlpha(borderAlpha);
        this.reload();
    }

    protected Object _LUA_getBorderAlpha() {
        return this.model.getBorderAlpha();
    }

    protected void _LUA_setBorderWidth(Object value) {
        // applyBackground uses the width only when it is a fixed value and falls back to one
        // reference unit otherwise.
        PNum borderWidth = PNum.pnumWithObject(value);
        this.model.setBorderWidth(borderWidth);
        this.reload();
    }

    protected Object _LUA_getBorderWidth() {
        return this.model.getBorderWidth();
    }

    /**
     * Empty strings are ignored. The pattern's groups 1, 6, 11 and 16 give top, right, bottom and
     * left, and the right, bottom and left calls receive an earlier side as a second argument. The
     * widget reloads even when the pattern does not match.
     */
    private void parseMargin(String margin) {
        if (StringUtils.isNotEmpty(margin)) {
            Matcher matcher;
            final TModel model = this.model;
            matcher = UIModel.PATTERN_MARGIN_PADDING.matcher(margin);
            if (matcher.matches()) {
                this.model.marginTop = PNum.pnumWithObject(matcher.group(1));
                this.model.marginRight = PNum.pnumWithObject(matcher.group(6), this.model.marginTop);
                this.model.marginBottom = PNum.pnumWithObject(matcher.group(11), this.model.marginTop);
                this.model.marginLeft = PNum.pnumWithObject(matcher.group(16), this.model.marginRight);
            }
            this.reload();
        }
    }

    /**
     * Applies the background for the widget.
     * 
     * @param view
     *            the view
     */
    protected void applyBackground(final View view) {
        if (this.currentRect == null) {
        }
        // Records the size the background was built for, so that applyFrame can rebuild it when
        // the size changes.
        this.backgroundRect = this.currentRect;
        // The array lets the border branch and the asynchronous image callbacks record that
        // reloadBackground has run. A load that finishes later calls it again, after the first
        // call drew the layers without the image.
        final boolean[] reloaded = { false };
        // A border drawable is built when a border width or color is set or the corner radius is
        // positive; && binds before ||.
        if (this.model.getBorderWidth() != null || this.model.getBorderColor() != null || !Float.isNaN(this.model.getCornerRadius()) && this.model.getCornerRadius() > 0) {
            int bgColor;
            int strokeColor = Color.TRANSPARENT;
            this.borderDrawable = new GradientDrawable();
            ScreenScale scale = this.pageSandbox.getAppSandbox().scale;
            float strokeWidth;
            // Only a fixed-value border width is used; otherwise the stroke is one reference unit
            // scaled to pixels.
            if (this.model.getBorderWidth() != null && this.model.getBorderWidth().isFixedValue()) {
                strokeWidth = scale.getActualLength(this.model.getBorderWidth().value);
            } else {
                strokeWidth = scale.getActualLength(1);
            }
            if (!Float.isNaN(this.model.getCornerRadius()) && this.model.getCornerRadius() > 0){

                // Views that implement BorderInterFace get the same corner radius, and a zero
                // radius when none is set.
                if (innerView() instanceof BorderInterFace) {
                    EOSLayout inner = (EOSLayout) innerView();
                    inner.setCornerRadius(scale.getActualLength(this.model.getCornerRadius()));
                }
                this.borderDrawable.setCornerRadius(scale.getActualLength(this.model.getCornerRadius()));
            }else {
                if (innerView() instanceof BorderInterFace) {
                    ((BorderInterFace)innerView()).setCornerRadius(0);
                }
            }
            // The fill color is painted by the border drawable. The stroke takes that color by
            // default, so a border is only visible when borderColor differs.
            if (this.model.backgroundColor != null) {
                if (!Float.isNaN(this.model.backgroundAlpha)) {
                    bgColor = ColorUtils.getColorFromObject(this.model.backgroundColor, this.model.backgroundAlpha, this.getDefaultBackgroundColor());
                    strokeColor = bgColor;
                } else {
                    bgColor = ColorUtils.getColorFromObject(this.model.backgroundColor, this.getDefaultBackgroundColor());
                    strokeColor = bgColor;
                }
                this.borderDrawable.setColor(bgColor);
            }

            if (this.model.getBorderColor() != null) {
                if (!Float.isNaN(this.model.getBorderAlpha())) {
                    strokeColor = ColorUtils.getColorFromObject(this.model.getBorderColor(), this.model.getBorderAlpha(), this.getDefaultBackgroundColor());
                } else {
                    strokeColor = ColorUtils.getColorFromObject(this.model.getBorderColor(), this.getDefaultBackgroundColor());
                }
            }
            this.borderDrawable.setStroke((int) strokeWidth, strokeColor);
            reloaded[0] = true;
            this.reloadBackground(innerView());

        }

        // colorDrawable is built only while no border drawable exists, since that drawable already
        // paints the color.
        if (this.borderDrawable == null && this.model.backgroundColor != null) {
            if (!Float.isNaN(this.model.backgroundAlpha)) {
                this.colorDrawable = new ColorDrawable(ColorUtils.getColorFromObject(this.model.backgroundColor, this.model.backgroundAlpha, this.getDefaultBackgroundColor()));
            } else {
                this.colorDrawable = new ColorDrawable(ColorUtils.getColorFromObject(this.model.backgroundColor, this.getDefaultBackgroundColor()));
            }
        } else {
            this.colorDrawable = null;
        }

        if (this.model.backgroundGradient != null) {

            // The gradient is sized to currentRect in actual pixels.
            ERect rect = this.pageSandbox.getAppSandbox().scale.getActualRect(this.currentRect);
            this.gradientDrawable = GradientUtils.getGradientDrawableFromObject(this.model.backgroundGradient, rect);

        } else {
            this.gradientDrawable = null;
        }
        if (this.model.backgroundImage != null) {
            // Bitmaps are scaled to currentRect in the backgroundScale mode; while currentRect is
            // null the previous imageDrawable is kept.
            if (this.model.backgroundImage instanceof Bitmap) {
                if (this.currentRect != null) {
                    Drawable drawable = BitmapUtils.scaleImage((Bitmap) this.model.backgroundImage, null, this.model.backgroundScale, (int) this.currentRect.width, (int) this.currentRect.height, this.pageSandbox.getAppSandbox().scale);
                    this.imageDrawable = drawable;
                }
            } else if (this.model.backgroundImage instanceof Drawable) {
                // Drawables are used as they are, with backgroundAlpha applied to them directly.
                this.imageDrawable = (Drawable) this.model.backgroundImage;
                if (!Float.isNaN(this.model.backgroundAlpha)) {
                    this.imageDrawable.setAlpha(ColorUtils.toNativeAlpha(this.model.backgroundAlpha));
                }
            } else if (this.model.backgroundImage instanceof LuaImage) {
                // A LuaImage with a loaded bitmap is scaled at once; otherwise it is loaded
                // asynchronously and the background is drawn again when the load ends. Without
                // currentRect, needreflush makes applyFrame retry.
                if (this.currentRect != null) {
                    LuaImage bg = (LuaImage) this.model.backgroundImage;
                    if (bg.bit != null) {
                        Drawable drawable = BitmapUtils.scaleImage(bg.getImage(), null, this.model.backgroundScale, (int) this.currentRect.width, (int) this.currentRect.height, this.pageSandbox.getAppSandbox().scale);
                        this.imageDrawable = drawable;
                    } else {
                        AppSandbox.loadImage(bg, new DrawableLoadListener() {
                            @Override
                            public void onFailed() {
                                AbstractUIWidget.this.imageDrawable = null;
                                reloaded[0] = true;
                                AbstractUIWidget.this.reloadBackground(innerView());

                            }

                            @Override
                            public void onSucceed(RealtimeDrawable data) {
                                if ((pageSandbox != null) && (pageSandbox.getAppSandbox() != null)) {
                                    ScreenScale screenScale = pageSandbox.getAppSandbox().scale;
                                    imageDrawable = BitmapUtils.scaleImage(data, model.backgroundScale, (int) currentRect.width, (int) currentRect.height, screenScale);
                                    if (!Float.isNaN(AbstractUIWidget.this.model.backgroundAlpha)) {
                                        AbstractUIWidget.this.imageDrawable.setAlpha(ColorUtils.toNativeAlpha(AbstractUIWidget.this.model.backgroundAlpha));
                                    }
                                    reloaded[0] = true;
                                    reloadBackground(innerView());
                                }
                            }
                        });
                    }
                } else {
                    this.needreflush = true;
                }
            } else if (this.model.backgroundImage instanceof String) {
                // Image paths load through the app sandbox. On success the image is scaled when
                // currentRect is known; otherwise the drawable is cleared and needreflush makes
                // applyFrame retry.
                if (this.pageSandbox == null || this.pageSandbox.getAppSandbox() == null) {
                    System.err.println("ERROR: Sandbox is null");
                    return;
                }
                final ScreenScale screenScale = this.pageSandbox.getAppSandbox().scale;
                this.pageSandbox.getAppSandbox().loadImage((String) this.model.backgroundImage, new DrawableLoadListener() {
                    @Override
                    public void onFailed() {
                        AbstractUIWidget.this.imageDrawable = null;
                        reloaded[0] = true;
                        AbstractUIWidget.this.reloadBackground(innerView());
                    }

                    @Override
                    public void onSucceed(RealtimeDrawable data) {
                        if (AbstractUIWidget.this.currentRect != null) {
                            Drawable drawable = BitmapUtils.scaleImage(data, model.backgroundScale, (int) currentRect.width, (int) currentRect.height, screenScale);
                            AbstractUIWidget.this.imageDrawable = drawable;
                        } else {
                            AbstractUIWidget.this.imageDrawable = null;
                            needreflush = true;
                        }
                        reloaded[0] = true;
                        reloadBackground(innerView());
                    }
                });
            } else {
                // Any other background image type clears the drawable.
                this.imageDrawable = null;
            }
        } else {
            this.imageDrawable = null;
        }

        // Draws the background now only if no earlier branch or callback already did.
        if (!reloaded[0]) {
            this.reloadBackground(innerView());
        }
    }

    /**
     * Reload background.
     * 
     * @param view
     *            the view
     */
    protected void reloadBackground(View view) {
        // Layers run from bottom to top as color, gradient, image and border; with none set, an
        // empty LayerDrawable is installed.
        ArrayList<Drawable> list = new ArrayList<Drawable>(3);
        if (this.colorDrawable != null) {
            list.add(colorDrawable);
        }
        if (this.gradientDrawable != null) {
            list.add(this.gradientDrawable);
        }
        if (this.imageDrawable != null) {
            list.add(this.imageDrawable);
        }
        if (this.borderDrawable != null) {
            list.add(this.borderDrawable);
        }

        LayerDrawable drawable = new LayerDrawable(list.toArray(new Drawable[list.size()]));
        // backgroundAlpha applies to the whole stack, so an image that already received it is
        // dimmed twice.
        if (!Float.isNaN(this.model.backgroundAlpha)) {
            drawable.setAlpha(ColorUtils.toNativeAlpha(this.model.backgroundAlpha));
        }
        if (view != null) {
            view.setBackgroundDrawable(drawable);
        } else {
            System.out.println("reloadBackground on empty view.");
        }
    }

    /**
     * Gets the default background color.
     * 
     * @return the default background color
     */
    protected int getDefaultBackgroundColor() {
        // Transparent fallback color passed to ColorUtils; subclasses may override it.
        return Color.TRANSPARENT;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.eos.android.widget.AbstractWidgetDelegate#getSnapshot()
     */
    @Override
    public LuaImage getSnapshot() {
        View view = this.innerView();
        if (view == null) {
            return null;
        }
        // The size comes from the last applied frame in pixels, so a frame must have been applied;
        // the view is drawn into an ARGB_8888 bitmap.
        Bitmap bitmap = Bitmap.createBitmap((int) this.rect.width, (int) this.rect.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        LuaImage image = LuaImage.create(bitmap);
        return image;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.eos.android.widget.AbstractWidgetDelegate#getContentSnapshot()
     */
    @Override
    public LuaImage getContentSnapshot() {
        return this.getSnapshot();
    }

    @Override
    public void onRemove() {
    }

    /**
     * Calls the Lua touch handlers with the widget followed by one map per pointer, each holding
     * an id, an x and a y in reference units. With event_id "512.3_id" and two pointers, the ids
     * are "512.3_id0" and "512.3_id1". It always returns true, so the view keeps receiving the
     * rest of the gesture.
     */
    private class ViewOnTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // Masking the action makes a second finger's down and up events go through the same
            // branches as the first finger's.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The id prefix is created only on the first down of a gesture; later pointer
                    // downs reuse it.
                    if ("".equals(AbstractUIWidget.this.event_id)) {
                        AbstractUIWidget.this.event_id = Math.random() * 1000 + "_id";
                    }
                    if (AbstractUIWidget.this.model.ontouchdown != null) {
                        if (AbstractUIWidget.this.model.ontouchdown instanceof LuaFunction) {
                            int count = event.getPointerCount();
                            Object[] objs = new Object[count + 1];
                            count = objs.length;
                            objs[0] = AbstractUIWidget.this;
                            for (int i = 1; i < count; i++) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("id", AbstractUIWidget.this.event_id + (i - 1));
                                map.put("x", AbstractUIWidget.this.pageSandbox.getAppSandbox().scale.getRefLength(event.getX(i - 1)));
                                map.put("y", AbstractUIWidget.this.pageSandbox.getAppSandbox().scale.getRefLength(event.getY(i - 1)));
                                objs[i] = map;
                            }
                            ((LuaFunction) AbstractUIWidget.this.model.ontouchdown).executeWithReturnValuesArrayArguments(false, objs);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // An up event without a matching down is ignored.
                    if ("".equals(AbstractUIWidget.this.event_id)) {
                        break;
                    }
                    if (AbstractUIWidget.this.model.ontouchup != null) {
                        if (AbstractUIWidget.this.model.ontouchup instanceof LuaFunction) {
                            LuaFunction func = (LuaFunction) AbstractUIWidget.this.model.ontouchup;
                            int count = event.getPointerCount();
                            Object[] objs = new Object[count + 1];
                            count = objs.length;
                            objs[0] = AbstractUIWidget.this;
                            for (int i = 1; i < count; i++) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("id", AbstractUIWidget.this.event_id + (i - 1));
                                map.put("x", AbstractUIWidget.this.pageSandbox.getAppSandbox().scale.getRefLength(event.getX(i - 1)));
                                map.put("y", AbstractUIWidget.this.pageSandbox.getAppSandbox().scale.getRefLength(event.getY(i - 1)));
                                objs[i] = map;
                            }
                            func.executeWithReturnValuesArrayArguments(false, objs);
                        }
                    }
                    // Any up, including one from a secondary pointer, ends the gesture, so later
                    // moves are ignored until the next down.
                    AbstractUIWidget.this.event_id = "";
                    break;
                case MotionEvent.ACTION_MOVE:
                    if ("".equals(AbstractUIWidget.this.event_id)) {
                        break;
                    }
                    if (AbstractUIWidget.this.model.ontouchmove != null) {
                        if (AbstractUIWidget.this.model.ontouchmove instanceof LuaFunction) {
                            LuaFunction func = (LuaFunction) AbstractUIWidget.this.model.ontouchmove;
                            int count = event.getPointerCount();
                            Object[] objs = new Object[count + 1];
                            count = objs.length;
                            objs[0] = AbstractUIWidget.this;
                            for (int i = 1; i < count; i++) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("id", AbstractUIWidget.this.event_id + (i - 1));
                                map.put("x", AbstractUIWidget.this.pageSandbox.getAppSandbox().scale.getRefLength(event.getX(i - 1)));
                                map.put("y", AbstractUIWidget.this.pageSandbox.getAppSandbox().scale.getRefLength(event.getY(i - 1)));
                                objs[i] = map;
                            }
                            func.executeWithReturnValuesArrayArguments(false, objs);
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
