/*
 * Wraps a model-driven content view in a native scroll container picked by the model's direction,
 * and bridges its scrolling, touch and pull-to-refresh events to script callbacks stored on the
 * model. A "vertical" direction uses a pull-to-refresh wrapper whose refreshable child is an
 * observable ScrollView. A "horizontal" direction uses the inner HorizontalScrollView subclass,
 * which can nest a vertical ScrollView for two-way scrolling. In both cases the widget's own view
 * sits inside a LinearLayout measure container. Offsets cross between script reference units and
 * device pixels through the sandbox scale. The pull-down header is built lazily from the model's
 * dragDownLayout and added to the loading layout that the refresh view hands over through
 * setLoadingLayout.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.PackedArray;
import com.hp.eos.view.refreshable.LoadingLayout;
import com.hp.eos.view.refreshable.PullInfoBase;
import com.hp.eos.view.refreshable.PullToRefreshBase;
import com.hp.eos.view.refreshable.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Besides the script-facing scroll operations, this widget is handed to the
 * PullToRefreshScrollView constructor as its PullInfoBase, so the refresh view can query it for
 * minimum pull distance, header height and header construction.
 */
public class ScrollViewWidget extends
        ViewWidget<ScrollViewModel> implements ScrollViewWidgetDelegate, PullInfoBase {

    /**
     * Set only when the direction is "horizontal"; stays null otherwise, which is why every use
     * checks for null first.
     */
    private ObservableHorizontalScrollView hscrollView;

    /**
     * The refreshable child of mpPullToRefreshPinnedScrollerView, set only when the direction is
     * "vertical".
     */
    private PullToRefreshScrollView.ObservableScrollView vscrollView;

    public float pull_height;
    /**
     * Header height in device pixels, written by the UI runnable in getPullDragDownView; it is 0
     * until the header has been measured.
     */
    private int maxScoller;
    /**
     * Holds only the first layout passed to setLoadingLayout; the header cell is added to it.
     */
    public LoadingLayout pullView;
    /**
     * Created once by getPullDragDownView; while non-null, later calls do not rebuild the header.
     */
    ListWidgetCell cell_view;
    /**
     * Recorded by the refresh listener so that closeDragDown can complete that refresh later.
     */
    private PullToRefreshBase<ScrollView> currentrefreshView;
    private PullToRefreshScrollView mpPullToRefreshPinnedScrollerView;
    /**
     * LinearLayout that holds the widget's own view with WRAP_CONTENT; below API 14, reloadRect
     * sets that child's width and height explicitly.
     */
    private LinearLayout measureContainer;
    /**
     * Union of the widget box and the visible children's rects, computed in measureRect and read
     * by reloadRect, so measureRect has to run first.
     */
    private ESize currentContentSize;

    public ScrollViewWidget(ScrollViewModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);

        // Overflow is forced to hidden whatever the script set, before any view exists.
        model.overflow = ViewModel.OverflowType.OverflowTypeHidden;
    }

    @Override
    protected void onCreateView(Context context) {
        super.onCreateView(context);
        // A direction other than "vertical" or "horizontal" creates no scroll container, so
        // innerView then returns null.
        if (model.getDirection().equals("vertical")) {
            // createVertical also creates the pull-to-refresh wrapper, so
            // mpPullToRefreshPinnedScrollerView is non-null from here on.
            vscrollView = createVertical();
            vscrollView.setFadingEdgeLength(0);
            vscrollView.setPadding(0, 0, 0, 0);
            // A minimum movement of exactly zero turns pull-to-refresh off, and any other value
            // turns it on; _LUA_setDragDownMinMovement applies the same rule later.
            if (model.dragDownMinMovement == 0) {
                mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(false);
            } else {
                mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(true);
            }
            measureContainer = new LinearLayout(context);
            LinearLayout.LayoutParams viewLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The widget's content view, created by super.onCreateView, becomes the single child
            // of the measure container.
            measureContainer.addView(view, viewLP);
            ViewGroup.LayoutParams containerLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            vscrollView.addView(measureContainer, containerLP);
            vscrollView.setVerticalScrollBarEnabled(false);
        }
        if (model.getDirection().equals("horizontal")) {
            hscrollView = new ObservableHorizontalScrollView(
                    RuntimeContext.getContext());
            hscrollView.setPadding(0, 0, 0, 0);
            hscrollView.setFadingEdgeLength(0);
            measureContainer = new LinearLayout(context);
            LinearLayout.LayoutParams viewLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            measureContainer.addView(view, viewLP);
            ViewGroup.LayoutParams containerLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            //	水平滚动视图
            if ("hvmodel".equals(model.getScrollmodel())) {
                // In "hvmodel" the measure container goes into an inner vertical ScrollView that
                // fills the horizontal view's width, so the content can scroll both ways.
                ScrollView scrollView = new ScrollView(RuntimeContext.getContext());
                scrollView.addView(measureContainer, containerLP);
                ViewGroup.LayoutParams containerscorll = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hscrollView.addView(scrollView, containerscorll);
            } else {
                hscrollView.addView(measureContainer, containerLP);
            }

            hscrollView.setHorizontalScrollBarEnabled(false);
            // Forwards down, move and up positions to the script, converted from pixels to
            // reference lengths. Returning false lets HorizontalScrollView still handle each event
            // and scroll.
            hscrollView.setOnTouchListener(new View.OnTouchListener() {
                // A DOWN that reaches this listener clears the flag, so ontouchdown runs on the
                // first MOVE only when a child took the DOWN. Only ACTION_UP re-arms it; a gesture
                // ending in ACTION_CANCEL leaves it cleared.
                boolean down = true;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    Log.d(TAG, "onTouch action " + action);
                    // Masking removes the pointer index, but secondary-pointer actions such as
                    // ACTION_POINTER_DOWN match no case and reach no callback.
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            if (model.ontouchdown != null && model.ontouchdown instanceof LuaFunction) {
                                LuaFunction func = (LuaFunction) model.ontouchdown;
                                float x = scale.getRefLength(event.getX());
                                float y = scale.getRefLength(event.getY());
                                func.executeWithoutReturnValue(ScrollViewWidget.this, x, y);
                            }
                            down = false;
                        }
                        break;
                        case MotionEvent.ACTION_MOVE: {
                            // When a child consumed the DOWN, the first MOVE stands in for it, so
                            // the script still sees a touch-down before any move.
                            if (down == true) {
                                if (model.ontouchdown != null && model.ontouchdown instanceof LuaFunction) {
                                    LuaFunction func = (LuaFunction) model.ontouchdown;
                                    float x = scale.getRefLength(event.getX());
                                    float y = scale.getRefLength(event.getY());
                                    func.executeWithoutReturnValue(ScrollViewWidget.this, x, y);
                                }
                                down = false;
                            }

                            if (model.ontouchmove != null && model.ontouchmove instanceof LuaFunction) {
                                LuaFunction func = (LuaFunction) model.ontouchmove;
                                float x = scale.getRefLength(event.getX());
                                float y = scale.getRefLength(event.getY());
                                func.executeWithoutReturnValue(ScrollViewWidget.this, x, y);
                            }
                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            if (model.ontouchup != null && model.ontouchup instanceof LuaFunction) {
                                LuaFunction func = (LuaFunction) model.ontouchup;
                                float x = scale.getRefLength(event.getX());
                                float y = scale.getRefLength(event.getY());
                                func.executeWithoutReturnValue(ScrollViewWidget.this, x, y);
                            }
                            down = true;
                        }
                        break;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void autoMountTouchListener() {

    }

    @Override
    public View innerView() {
        // For vertical, the wrapper is returned rather than the inner ScrollView, so the refresh
        // header is part of the hierarchy the parent places.
        return vscrollView == null ? hscrollView : mpPullToRefreshPinnedScrollerView;
    }

    @Override
    public boolean scrollX(float value) {
        if (hscrollView != null) {
            hscrollView.scrollTo((int) value, 0);
        }
        return true;
    }

    @Override
    public boolean scrollY(float value) {
        if (vscrollView != null) {
            vscrollView.scrollTo(0, (int) value);
        }
        return true;
    }

    @Override
    protected void onReload() {
        super.onReload();

        // stableModel holds the last applied value, so deceleration is pushed through only when
        // the script changed it.
        if (stableModel.decelerationEnabled != model.decelerationEnabled) {
            stableModel.decelerationEnabled = model.decelerationEnabled;
            this.setDecelerationEnabled(model.decelerationEnabled);
        }
    }

    @Override
    public void reLayoutChildren() {
        super.reLayoutChildren();
    }

    @Override
    public void setContentOffset(float x, float y) {
        ESize size = pageSandbox.getAppSandbox().scale.getActualSize(new ESize(x, y));
        x = size.width;
        y = size.height;

        Log.d(TAG, "Direction " + model.getDirection() + " x " + x + " y " + y);
        final int dx = (int) x, dy = (int) y;
        if (model.getDirection().equals("vertical")) {
            if (vscrollView != null) {
                if (y < 0) {
                    mpPullToRefreshPinnedScrollerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mpPullToRefreshPinnedScrollerView.scrollTo(dx, dy);
                        }
                    });
                } else if (y == 0) {
                    mpPullToRefreshPinnedScrollerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mpPullToRefreshPinnedScrollerView.scrollTo(dx, dy);
                        }
                    });
                    vscrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            vscrollView.scrollTo(dx, dy);
                        }
                    });
                } else {
                    vscrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            vscrollView.scrollTo(dx, dy);
                        }
                    });
                }
            }
        } else if (model.getDirection().equals("horizontal")) {
            if (hscrollView != null) {
                // This overload always animates horizontal moves.
                hscrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        hscrollView.smoothScrollTo(dx, dy);
                    }
                });
            }
        }
    }

    @Override
    public void setContentOffset(float x, float y, final boolean hasAnim) {
        ESize size = pageSandbox.getAppSandbox().scale.getActualSize(new ESize(x, y));
        x = size.width;
        y = size.height;

        Log.d(TAG, "Direction " + model.getDirection() + " x " + x + " y " + y);
        final int dx = (int) x, dy = (int) y;
        final boolean anim = hasAnim;
        if (model.getDirection().equals("vertical")) {
            if (vscrollView != null) {
                if (y < 0) {
                    mpPullToRefreshPinnedScrollerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mpPullToRefreshPinnedScrollerView.scrollTo(dx, dy);
                        }
                    });
                } else if (y == 0) {
                    mpPullToRefreshPinnedScrollerView.post(new Runnable() {
                        @Override
                        public void run() {
                            mpPullToRefreshPinnedScrollerView.scrollTo(dx, dy);
                        }
                    });
                    vscrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            vscrollView.scrollTo(dx, dy);
                        }
                    });
                } else {
                    vscrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (anim == true) {
                                vscrollView.smoothScrollTo(dx, dy);
                            } else {
                                vscrollView.scrollTo(dx, dy);
                            }
                        }
                    });
                }
            }
        } else if (model.getDirection().equals("horizontal")) {
            if (hscrollView != null) {
                hscrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (anim == true) {
                            hscrollView.smoothScrollTo(dx, dy);
                        } else {
                            hscrollView.scrollTo(dx, dy);
                        }
                    }
                });
            }
        }
    }

    @Override
    public PackedArray getContentOffset() {
        float x = 0, y = 0;
        if (model.getDirection().equals("vertical")) {
            if (vscrollView != null) {
                x = vscrollView.getScrollX();
                y = vscrollView.getScrollY();
            }
        } else if (model.getDirection().equals("horizontal")) {
            if (hscrollView != null) {
                x = hscrollView.getScrollX();
                y = hscrollView.getScrollY();
            }
        }
        ESize size = pageSandbox.getAppSandbox().scale.getRefSize(new ESize(x, y));
        x = size.width;
        y = size.height;
        return new PackedArray(x, y);
    }

    @Override
    public void fullScroll(final int direction) {
        if (vscrollView != null) {
            vscrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (direction == 0) {
                        vscrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    } else if (direction == 1) {
                        vscrollView.fullScroll(ScrollView.FOCUS_UP);
                    } else if (direction == 2) {
                        vscrollView.fullScroll(ScrollView.FOCUS_RIGHT);
                    } else if (direction == 3) {
                        vscrollView.fullScroll(ScrollView.FOCUS_LEFT);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The drag-down callbacks are released here; the touch callbacks are left as they are.
        OSUtils.unref(model.onDragDownStateChanged);
        OSUtils.unref(model.onDragDownAction);

        // removeAllViews detaches the measure container, and with it the content view, from
        // whichever scroll container exists.
        if (vscrollView == null) {
            if (hscrollView != null) {
                hscrollView.removeAllViews();
            }
        } else {
            if (vscrollView != null) {
                vscrollView.removeAllViews();
            }
        }
    }

    @Override
    public void release() {

    }

    @Override
    public ERect measureRect(ESize parentContentSize) {
        ERect totalRect = super.measureSelfRect(parentContentSize);

        float parentWidth = parentContentSize.width;
        float parentHeight = parentContentSize.height;
        //	count padding
        float paddingTop = model.paddingTop.getValue(parentHeight, 0);
        float paddingRight = model.paddingRight.getValue(parentWidth, 0);
        float paddingBottom = model.paddingBottom.getValue(parentHeight, 0);
        float paddingLeft = model.paddingLeft.getValue(parentWidth, 0);

        contentRect = new ERect(paddingLeft, paddingTop, totalRect.width - paddingLeft - paddingRight, totalRect.height - paddingTop - paddingBottom);

        ERect content = new ERect(0, 0, totalRect.width, totalRect.height);

        // Iterates a snapshot of subitems, so changes to the list made during a child's
        // measureRect do not disturb this loop.
        ArrayList<AbstractUIWidget<?>> copy = new ArrayList<AbstractUIWidget<?>>(subitems);
        for (AbstractUIWidget<?> item : copy) {
            ERect expectedRect = item.measureRect(contentRect.getSize());

            // Hidden children are still measured, but they get no new currentRect and do not widen
            // the content.
            if (!item.model.hidden) {
                expectedRect.offset(contentRect.x, contentRect.y);
                item.currentRect = expectedRect;

                content.union(expectedRect);
            }
        }

        currentContentSize = content.getSize();

        return totalRect;
    }

    @Override
    public void reloadRect() {
        super.reloadRect();

        // Below API 14 the content container is sized explicitly from the children's bounds
        if (Build.VERSION.SDK_INT < 14) {
            if (measureContainer != null) {
                // Starts from the measured content size and extends it to each child's right and
                // bottom edge in reference units, before converting to pixels.
                float finalContentX = currentContentSize.width;
                float finalContentY = currentContentSize.height;

                for (AbstractUIWidget<?> widget : subitems) {
                    ERect itemRect = widget.currentRect;
                    if (itemRect != null) {

                        int tempB = (int) (itemRect.height + itemRect.y);
                        int tempR = (int) (itemRect.width + itemRect.x);

                        if (tempB > finalContentY) {
                            finalContentY = tempB;
                        }

                        if (tempR > finalContentX) {
                            finalContentX = tempR;
                        }
                    }

                }


                if (measureContainer.getChildCount() > 0) {
                    View child = measureContainer.getChildAt(0);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();

                    // Values are floored after conversion to pixels. Only positive sizes are
                    // written, so a zero keeps the child at WRAP_CONTENT.
                    finalContentY = (float) Math.floor(pageSandbox.getAppSandbox().scale.getActualLength(finalContentY));
                    finalContentX = (float) Math.floor(pageSandbox.getAppSandbox().scale.getActualLength(finalContentX));

                    if (finalContentY > 0)
                        lp.height = (int) finalContentY;
                    if (finalContentX > 0)
                        lp.width = (int) finalContentX;
                }
            }
        }
    }

    @Override
    public String getDirection() {
        return this.model.getDirection();
    }

    @Override
    public Object getPrototype() {
        // Returns the native scroll view for the direction; for vertical this is the inner
        // ScrollView rather than the refresh wrapper.
        return model.getDirection().equals("vertical") ? vscrollView :
                (model.getDirection().equals("horizontal") ? hscrollView : null);
    }

    @Override
    public void setOnTouchDown(Object ontouchdown) {
        model.ontouchdown = ontouchdown;
    }

    @Override
    public void _LUA_setOntouchdown(Object ontouchdown) {
        model.ontouchdown = ontouchdown;
    }

    @Override
    public Object getOnTouchDown() {
        return model.ontouchdown;
    }

    public Object _LUA_getOntouchdown() {
        return model.ontouchdown;
    }

    @Override
    public void setOnTouchMove(Object ontouchmove) {
        model.ontouchmove = ontouchmove;
    }

    @Override
    public void _LUA_setOntouchmove(Object ontouchmove) {
        model.ontouchmove = ontouchmove;
    }

    @Override
    public Object getOnTouchMove() {
        return model.ontouchmove;
    }

    public Object _LUA_getOntouchmove() {
        return model.ontouchmove;
    }

    @Override
    public void setOnTouchUp(Object ontouchup) {
        model.ontouchup = ontouchup;
    }

    @Override
    public void _LUA_setOntouchup(Object ontouchup) {
        model.ontouchup = ontouchup;
    }

    @Override
    public Object getOnTouchUp() {
        return model.ontouchup;
    }

    public Object _LUA_getOntouchup() {
        return model.ontouchup;
    }

    /**
     * Reports every scroll change to the script's onchange callback and drops flings while
     * deceleration is disabled.
     */
    class ObservableHorizontalScrollView extends HorizontalScrollView {

        public ObservableHorizontalScrollView(Context context) {
            super(context);
        }

        public ObservableHorizontalScrollView(Context context,
                                              AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public ObservableHorizontalScrollView(Context context,
                                              AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onScrollChanged(int x, int y, int oldx, int oldy) {
            super.onScrollChanged(x, y, oldx, oldy);
            if (model.onchange != null && model.onchange instanceof LuaFunction) {
                Log.d(TAG, "onScrollChanged LuaFunction");
                LuaFunction func = (LuaFunction) model.onchange;
                func.executeWithoutReturnValue(ScrollViewWidget.this, x, y, oldx, oldy);
            }
        }

        @Override
        public void fling(int velocityY) {
            if (model.getDecelerationEnabled()) {
                super.fling(velocityY);
            }
        }
    }

    @Override
    public void pageScroll(final int direction) {

        if (model.getDirection().equals("vertical")) {
            if (vscrollView != null) {
                vscrollView.pageScroll(direction);
            }
        } else if (model.getDirection().equals("horizontal")) {
            if (hscrollView != null) {
                hscrollView.pageScroll(direction);
            }
        }
    }

    @Override
    public void setDecelerationEnabled(boolean decelerationEnabled) {
        Log.d(TAG, "setDecelerationEnabled - " + decelerationEnabled);
        model.setDecelerationEnabled(decelerationEnabled);
    }

    @Override
    public boolean getDecelerationEnabled() {
        return model.getDecelerationEnabled();
    }

    public PullToRefreshScrollView.ObservableScrollView createVertical() {

        if (mpPullToRefreshPinnedScrollerView == null) {
            mpPullToRefreshPinnedScrollerView =
                    new PullToRefreshScrollView(RuntimeContext.getRootActivity(), ScrollViewWidget.this);


            mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(false);
            mpPullToRefreshPinnedScrollerView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

                        @Override
                        public void onRefresh(final PullToRefreshBase<ScrollView> refreshView) {

                            currentrefreshView = refreshView;
                            onDragDownAction(true);

                        }
                    });
        }

        // The cast depends on the wrapper's refreshable view being an ObservableScrollView.
        return (PullToRefreshScrollView.ObservableScrollView) mpPullToRefreshPinnedScrollerView.getRefreshableView();
    }

    @Override
    public void setLoadingLayout(LoadingLayout layout) {
        // Only the first layout is kept; later calls are ignored.
        if (pullView == null) {
            this.pullView = layout;
        }
    }

    @SuppressWarnings({"rawtypes", "unused"})
    public void _LUA_setDragDownLayout(Object obj) {

        if (obj instanceof Map) {
            Map map = (Map) obj;
            this.model.dragDownLayout = obj;

            this.getPullDragDownView();
        }
    }

    @UIThread
    public void _LUA_setDragDownMinMovement(float heigth) {
        model.dragDownMinMovement = heigth;
        if (mpPullToRefreshPinnedScrollerView == null) {
            return;
        }
        if (heigth == 0) {
            mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(false);
        } else {
            mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(true);
        }
    }

    @Override
    public int getDragDownMinMovement() {
        // Converts the script's reference distance to pixels for the refresh view.
        return pageSandbox.getAppSandbox().scale.getActualLength(model.dragDownMinMovement);
    }

    @Override
    public int getPullMaxScoller() {
        return maxScoller;
    }


    @SuppressWarnings("unchecked")
    @Override
    public void getPullDragDownView() {
        if (model.dragDownLayout == null) {
            return;
        }

        if (this.cell_view == null) {

            String idefntifier = "PullDragDownView_";
            // If dragDownLayout is a function, it is called with this widget and the identifier,
            // and its result is used only when it is a Map.
            final Map<String, ?> cellmodelmap = (Map<String, ?>) getMap(this.model.dragDownLayout, this, idefntifier, null);

            UIModel cm = null;
            if (cellmodelmap != null) {
                cm = WidgetFactory.createModel(ModelDataFactory.parse(cellmodelmap));
            }
            // cm stays null when the layout resolves to no map, and the factory is called with it
            // as it is.
            cell_view = createReuseCell(idefntifier, cm);

            final AbstractUIWidget<?> view = cell_view.getWidget();

            if (view != null) {
                RuntimeContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mpPullToRefreshPinnedScrollerView != null)
                            mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(true);
                        // Layout is suspended while the data provider is set and resumed once, so
                        // the binding does not trigger a relayout for each change.
                        view.suspendLayout();
                        view.setDataProvider(cellmodelmap);
                        view.resumeLayout();
                        ERect rect = view.measureRect(new ESize(currentRect.width, currentRect.height));

                        view.setCurrentRect(rect);
                        // This pixel height becomes maxScoller, the value the refresh view reads
                        // back through getPullMaxScoller.
                        maxScoller = pageSandbox.getAppSandbox().scale.getActualLength(rect.getSize().height);
                        view.reloadRect();
                        if (mpPullToRefreshPinnedScrollerView != null)
                            mpPullToRefreshPinnedScrollerView.updateUIForMode();
                        ViewGroup ll = (ViewGroup) cell_view.getParent();
                        // A view can have only one parent, and addView throws if the cell is still
                        // attached elsewhere, so it is detached first.
                        if (ll != null) {
                            ll.removeView(cell_view);
                        }
                        pullView.addView(cell_view);

                    }
                });
            }
        }
    }

    @SuppressWarnings("rawtypes")
    public Map<?, ?> getMap(Object obj, ScrollViewWidget baseLibrary, Object p1,
                            Object p2) {
        Map map = null;
        if (obj != null) {
            if (obj instanceof LuaFunction) {
                obj = ((LuaFunction) obj).executeWithReturnValue(baseLibrary,
                        p1, p2);
            }
            if (obj instanceof Map) {

                map = (Map) obj;
            }
        }
        return map;
    }

    /**
     * Builds a cell container, creates the widget from the model with the cell as its parent,
     * creates the widget's view and attaches the widget to the cell.
     */
    private ListWidgetCell createReuseCell(String identifier, UIModel m) {
        ListWidgetCell view = new ListWidgetCell(RuntimeContext.getContext());

        // The cell itself draws nothing, while its child views still draw.
        view.setWillNotDraw(true);

        view.setAlwaysDrawnWithCacheEnabled(true);
        view.setClipChildren(true);

        view.identifier = identifier;
        AbstractUIWidget<?> widget = WidgetFactory.createWidget(m, view, getPageSandbox());
        System.currentTimeMillis();
        widget.createView();

        view.setWidget(widget);

        return view;
    }


    public void _LUA_setOnDragDownStateChanged(Object change) {
        model.onDragDownStateChanged = change;

    }

    @Override
    public void onDragDownStateChange(boolean type) {
        // Runs on the caller's thread and is skipped once the widget is destroyed.
        if (model.onDragDownStateChanged != null && (model.onDragDownStateChanged instanceof LuaFunction) && !this.isDestory()) {
            LuaFunction func = (LuaFunction) model.onDragDownStateChanged;
            func.executeWithoutReturnValue(this, type);
        }
    }

    public void _LUA_setOnDragDownAction(Object change) {
        model.onDragDownAction = change;

    }

    @Override
    public void onDragDownAction(final boolean type) {

        Thread t = new Thread() {
            @Override
            public void run() {
                if (model.onDragDownAction != null && (model.onDragDownAction instanceof LuaFunction) && !isDestory()) {
                    LuaFunction func = (LuaFunction) model.onDragDownAction;
                    func.executeWithoutReturnValue(ScrollViewWidget.this, type);
                }
            }
        };
        t.start();
    }

    @Override
    @UIThread
    public void closeDragDown() {
        // Completes the most recently recorded refresh; if no refresh has started yet, nothing
        // happens.
        if (currentrefreshView != null) {
            currentrefreshView.onRefreshComplete();
        }
    }
}
