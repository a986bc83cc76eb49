/*
 * A container widget that keeps an ordered list of child widgets built from its model's subitems,
 * hosts their Android views in one EOSLayout, and passes lifecycle, data, mark/reset and
 * layout-suspension calls down the tree. Children are added to and removed from the widget list at
 * once, under a fair read-write lock, while the matching Android view changes are posted to the UI
 * thread through RuntimeContext.runOnUiThread. Layout runs top-down: measureRect works out a
 * padded content rect, measures and places each child inside it and, with visible overflow, grows
 * this widget's own rect to enclose the children and their margins. After a child change,
 * reLayoutChildren either lays out at once or, when this widget or its parent is suspended, marks
 * the layout dirty so that onReload runs it later.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;

public class ViewWidget<T extends ViewModel> extends AbstractUIWidget<T> implements ViewWidgetDelegate {

    /**
     * The layout that holds each child's inner view; the constructor may pass it in, otherwise
     * onCreateView creates it.
     */
    protected EOSLayout view;
    /**
     * Child widgets in display order, in a synchronized list; inserts and removals also take the
     * write lock.
     */
    protected List<AbstractUIWidget<?>> subitems;
    /**
     * The padded inner area set by measureRect, in this widget's own coordinates; it stays null
     * until the first measure, and addChildMap_at checks for that before placing a new child.
     */
    protected ERect contentRect;
    /**
     * Set by reLayoutChildren when layout is deferred; doLayout clears it.
     */
    protected boolean needReLayout;
    /**
     * Copied from the app sandbox in onCreateView; it stays null if there is no sandbox.
     */
    protected ScreenScale scale;

    /**
     * Fair lock: readers walk subitems, writers insert or remove.
     */
    ReadWriteLock lock;

    /**
     * Leaves the layout null, so onCreateView creates a fresh EOSLayout.
     */
    public ViewWidget(T model, PageSandbox pageSandbox) {
        this(model, null, pageSandbox);
    }

    public ViewWidget(T model, EOSLayout view, PageSandbox pageSandbox) {
        super(model, pageSandbox);
        this.view = view;
        // The list and the lock below must both exist before createSubItems runs, because
        // addWidget inserts under the write lock.
        subitems = Collections.synchronizedList(new ArrayList<AbstractUIWidget<?>>(2));
        lock = new ReentrantReadWriteLock(true);
        // Child widgets are built here, before any view exists; their views are created later in
        // onCreateView.
        createSubItems();
        this.pageSandbox = pageSandbox;
    }

    /**
     * Writes the element name, then one attribute per fillSelfMap entry in HashMap iteration
     * order, then the children's XML. With no children the tag closes itself: qName "view" with
     * map {id=a} gives <view id="a" />.
     */
    @Override
    public String getXml() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        model.fillSelfMap(map);

        StringBuilder buffer = new StringBuilder();
        buffer.append("<").append(model.qName);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            buffer.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
        }

        if (subitems.size() == 0) {
            buffer.append(" />");
        } else {
            buffer.append(" >");
            lock.readLock().lock();
            for (AbstractUIWidget<?> widget : subitems) {
                buffer.append(widget.getXml());
            }
            lock.readLock().unlock();
            buffer.append(String.format("</%s>", model.qName));
        }
        return buffer.toString();
    }

    /**
     * Returns the model's full field map plus a "subitems" list that holds each child's own
     * _LUA_getModel result, so the map mirrors the whole subtree recursively.
     */
    @Override
    public Object _LUA_getModel() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        model.fillMap(map);

        ArrayList<Object> list = new ArrayList<Object>();
        lock.readLock().lock();
        for (AbstractUIWidget<?> widget : subitems) {
            list.add(widget._LUA_getModel());
        }
        lock.readLock().unlock();
        map.put("subitems", list);
        return map;
    }

    /**
     * Marks this widget, then each child, which in turn recurses into its own children.
     */
    @Override
    public void mark() {
        super.mark();
        for (AbstractUIWidget<?> widget : subitems) {
            widget.mark();
        }
    }

    /**
     * Resets this widget before its children, depth-first like mark.
     */
    @Override
    public void reset() {
        super.reset();
        for (AbstractUIWidget<?> widget : subitems) {
            widget.reset();
        }
    }

    @Override
    public void doResetBeforeDataProvider() {
        super.doResetBeforeDataProvider();
        for (AbstractUIWidget<?> widget : subitems) {
            widget.doResetBeforeDataProvider();
        }
    }

    @Override
    public View innerView() {
        return view;
    }

    /**
     * The same map goes to each child, but only when this widget's model is not hidden; a hidden
     * container still applies the map to itself through super and leaves its subtree untouched.
     */
    @Override
    public void setDataProvider(Map<?, ?> map) {
        super.setDataProvider(map);
        if (!this.model.hidden) {
            for (AbstractUIWidget<?> widget : subitems) {
                widget.setDataProvider(map);
            }
        }
    }

    /**
     * Runs a deferred layout only when reLayoutChildren asked for one while layout was suspended.
     */
    @Override
    protected void onReload() {
        if (needReLayout)
            doLayout();
    }

    /**
     * Each model subitem becomes a widget through WidgetFactory; items for which the factory
     * returns null are skipped, so subitems can be shorter than the model list.
     */
    private void createSubItems() {
        List<UIModel> items = model.getSubitems();
        for (UIModel item : items) {
            AbstractUIWidget<?> widget = WidgetFactory.createWidget(item, pageSandbox);
            if (widget != null)
                addWidget(widget);
        }
    }

    /**
     * Reuses or creates the layout, then configures it and builds and attaches the child views,
     * but only when an app sandbox is reachable. Without one, the layout exists but has no
     * children attached and no touch listener.
     */
    @Override
    protected void onCreateView(Context context) {
        if (view == null) {
            view = new EOSLayout(context);
        }
        if (pageSandbox != null && pageSandbox.getAppSandbox() != null) {
            this.scale = pageSandbox.getAppSandbox().scale;
            view.setWillNotDraw(true);
            view.setAlwaysDrawnWithCacheEnabled(true);
            view.setClipChildren(true);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);

            // An explicit touchDisabled setting decides clickability; with no setting the layout
            // is clickable.
            if (this.model.isHasTouchDisabled()) {
                view.setClickable(!this.model.isTouchDisabled());
            } else {
                view.setClickable(true);
            }

            // setMotionEventSplittingEnabled exists only from API level 11, so older devices keep
            // the platform default.
            if (Build.VERSION.SDK_INT >= 11) {
                view.setMotionEventSplittingEnabled(this.model.isSplitMotionEvents());// 设置是否响应多点触摸
            }

            lock.readLock().lock();
            // The loop walks a copy of the list, so changes to subitems during a child's
            // createView don't affect this pass; views are added in subitems order.
            for (AbstractUIWidget<?> widget : new ArrayList<AbstractUIWidget<?>>(subitems)) {
                widget.createView();
                view.addView(widget.innerView());
            }
            lock.readLock().unlock();

            autoMountTouchListener();
        }
    }

    /**
     * Stores the flag on the model, so a later onCreateView applies it, and also applies it now if
     * the layout already exists.
     */
    public void _LUA_setSplitMotionEvents(boolean split) {
        this.model.setSplitMotionEvents(split);
        if (this.view != null) {
            if (Build.VERSION.SDK_INT >= 11) {
                view.setMotionEventSplittingEnabled(this.model.isSplitMotionEvents());// 设置是否响应多点触摸
            }
        }
    }

    /**
     * Reads the split flag back from the model; no view is needed.
     */
    public boolean _LUA_setSplitMotionEvents() {
        return this.model.isSplitMotionEvents();
    }

    @Override
    protected void onCreated() {
        // Each child ran its own onCreated in createView (onCreateView), so it is not run again.
        super.onCreated();
    }

    /**
     * Destroys this widget, then each child, then detaches all child views and empties subitems,
     * so the old children are gone after this call.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        lock.readLock().lock();
        for (AbstractUIWidget<?> widget : subitems) {
            widget.onDestroy();
        }
        lock.readLock().unlock();

        if (view != null)
            view.removeAllViews();

        subitems.clear();
    }

    /**
     * Brings this widget to the front before each child, under the read lock.
     */
    @Override
    public void onFront() {
        super.onFront();
        lock.readLock().lock();
        for (AbstractUIWidget<?> widget : subitems) {
            widget.onFront();
        }
        lock.readLock().unlock();
    }

    /**
     * Same order as onFront: this widget first, then each child.
     */
    @Override
    public void onBackend() {
        super.onBackend();
        lock.readLock().lock();
        for (AbstractUIWidget<?> widget : subitems) {
            widget.onBackend();
        }
        lock.readLock().unlock();
    }

    /**
     * Links the parent and copies this widget's suspended state to the child before inserting it,
     * so a child added during a suspended batch also waits for resumeLayout. Only the widget list
     * changes here; attaching the view is left to the caller.
     */
    public void addWidget(AbstractUIWidget<?> widget) {
        widget.setParent(this);
        if (isLayoutSuspended())
            widget.suspendLayout();
        lock.writeLock().lock();
        subitems.add(widget);
        lock.writeLock().unlock();
    }

    /**
     * Same as addWidget but inserts at idx; List.add throws IndexOutOfBoundsException when idx is
     * negative or above the current size.
     */
    private void addWidget(AbstractUIWidget<?> widget, int idx) {
        widget.setParent(this);
        if (isLayoutSuspended())
            widget.suspendLayout();
        lock.writeLock().lock();
        subitems.add(idx, widget);
        lock.writeLock().unlock();
    }

    /**
     * Children resume before this widget's own super.resumeLayout, bottom-up. The count is read
     * once under the read lock, so the loop walks the indices fixed on entry.
     */
    @Override
    public void resumeLayout(Object anim) {
        lock.readLock().lock();
        int count = subitems.size();
        for (int i = 0; i < count; i++) {
            AbstractUIWidget<? extends UIModel> widget = subitems.get(i);
            widget.resumeLayout(anim);
        }
        lock.readLock().unlock();
        super.resumeLayout(anim);
    }

    /**
     * Same bottom-up order as resumeLayout(anim), passing both arguments to each child.
     */
    @Override
    public void resumeLayout(Object anim, Object next) {
        lock.readLock().lock();
        for (AbstractUIWidget<?> widget : subitems) {
            widget.resumeLayout(anim, next);
        }
        lock.readLock().unlock();
        super.resumeLayout(anim, next);
    }

    /**
     * Same bottom-up order with no arguments.
     */
    @Override
    public void resumeLayout() {
        lock.readLock().lock();
        for (AbstractUIWidget<?> widget : subitems) {
            widget.resumeLayout();
        }
        lock.readLock().unlock();
        super.resumeLayout();
    }


    /**
     * Suspends this widget, then each child not already suspended; needAnim is set to true after
     * every call.
     */
    public void suspendLayout() {
        super.suspendLayout();
        lock.readLock().lock();
        for (AbstractUIWidget<?> widget : subitems) {
            if (!widget.isLayoutSuspended())
                widget.suspendLayout();
        }
        lock.readLock().unlock();
        needAnim = true;
    }

    /**
     * Applies rects to the children that are not suspended, then to this widget.
     */
    public void reloadRect() {
        lock.readLock().lock();
        for (AbstractUIWidget<?> widget : subitems) {
            if (!widget.isLayoutSuspended())
                widget.reloadRect();
        }
        lock.readLock().unlock();
        super.reloadRect();
    }

    /**
     * Re-measures against the last content size the parent passed in, keeps the current position
     * but takes the new size, then pushes rects down. For example, a measure of 200x120 leaves
     * currentRect's origin alone and sets its size to 200x120. If either value is null, only the
     * flag is cleared.
     */
    protected void doLayout() {
        if (lastParentContentSize != null && currentRect != null) {
            ESize measuredSize = measureRect(lastParentContentSize).getSize();
            currentRect.setSize(measuredSize);
            reloadRect();
        }
        needReLayout = false;
    }

    /**
     * The snapshot is taken before the list is cleared, so the UI-thread task can still detach the
     * views of widgets already gone from subitems. onRemove runs on the calling thread while the
     * write lock is held; detaching views and relayout happen later on the UI thread.
     */
    public void removeAllChildren() {
        final List<AbstractUIWidget<?>> items = new ArrayList<AbstractUIWidget<?>>(subitems);
        lock.writeLock().lock();
        // Walking backwards keeps the lower indices valid while items are removed by index.
        for (int i = subitems.size() - 1; i >= 0; i--) {
            AbstractUIWidget<?> w = subitems.get(i);
            w.onRemove();
            subitems.remove(i);
        }
        lock.writeLock().unlock();
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = items.size() - 1; i >= 0; i--) {
                    AbstractUIWidget<?> w = items.get(i);
                    if (w.innerView() != null && (ViewGroup) w.innerView().getParent() != null) {
                        ((ViewGroup) w.innerView().getParent()).removeView(w.innerView());
                    }
                    items.remove(i);
                }
                reLayoutChildren();
            }
        });
    }

    /**
     * Starts from the superclass's rect for this widget and resolves padding against the parent
     * content size: top and bottom against its height, left and right against its width. The
     * runnable then measures each child inside the padded area and stores the result as the
     * child's currentRect. Example: totalRect (0,0,100,100) with padding 10 on all sides gives
     * contentRect (10,10,80,80); a child measured at (0,0,120,20) becomes (10,10,120,20), and
     * under visible overflow the enclosing union grows totalRect to (0,0,130,100), which requests
     * a second pass.
     */
    public ERect measureRect(final ESize parentContentSize) {
        final ERect totalRect = super.measureRect(parentContentSize);
        final float parentWidth = parentContentSize.width;
        final float parentHeight = parentContentSize.height;
        final float paddingTop = model.paddingTop.getValue(parentHeight, 0);
        final float paddingRight = model.paddingRight.getValue(parentWidth, 0);
        final float paddingBottom = model.paddingBottom.getValue(parentHeight, 0);
        final float paddingLeft = model.paddingLeft.getValue(parentWidth, 0);
        // A one-element array lets the anonymous Runnable set the flag, since captured locals must
        // be effectively final.
        final boolean[] needMeasureAgain = new boolean[] {false};
        
        Runnable measure = new Runnable() {
            public void run() {
                // contentRect is rebuilt from totalRect on each run, so the second pass measures
                // the children against the grown size.
                contentRect = new ERect(paddingLeft, paddingTop, //
                        totalRect.width - paddingLeft - paddingRight, totalRect.height - paddingTop - paddingBottom);
                lock.readLock().lock();
                int count = subitems.size();
                for (int i = 0; i < count; i++) {
                    AbstractUIWidget<?> widget = subitems.get(i);
                    ERect expectedRect = widget.measureRect(contentRect.getSize());
                    expectedRect.offset(contentRect.x, contentRect.y);
                    widget.currentRect = expectedRect;
                    if (!widget.model.isHidden()) {
                        // Only visible overflow lets children enlarge this widget; other overflow
                        // types keep the size from super.measureRect, and hidden children never
                        // count.
                        if (model.overflow == ViewModel.OverflowType.OverflowTypeVisible) {
                            // Child rects are relative to this widget, so they are shifted by
                            // totalRect's origin into the same frame as totalRect before the
                            // union.
                            ERect expectedRectWithMargin = expectedRect.offsetCopy(totalRect.x, totalRect.y);
                            PNum widgetMarginLeft, widgetMarginRight, widgetMarginTop, widgetMarginBottom;
                            widgetMarginLeft = widget.model.marginLeft;
                            widgetMarginRight = widget.model.marginRight;
                            widgetMarginTop = widget.model.marginTop;
                            widgetMarginBottom = widget.model.marginBottom;

                            // Unset and auto margins add nothing. Left and top margins extend the
                            // rect outward by moving its origin back and widening it, while right
                            // and bottom margins only widen it; horizontal margins resolve against
                            // the content width, vertical ones against the content height.
                            if (widgetMarginLeft.isNotNull() && !widgetMarginLeft.isAuto()) {
                                expectedRectWithMargin.x -= widgetMarginLeft.getValue(contentRect.width);
                                expectedRectWithMargin.width += widgetMarginLeft.getValue(contentRect.width);
                            }
                            if (widgetMarginRight.isNotNull() && !widgetMarginRight.isAuto()) {
                                expectedRectWithMargin.width += widgetMarginRight.getValue(contentRect.width);
                            }
                            if (widgetMarginTop.isNotNull() && !widgetMarginTop.isAuto()) {
                                expectedRectWithMargin.y -= widgetMarginTop.getValue(contentRect.height);
                                expectedRectWithMargin.height += widgetMarginTop.getValue(contentRect.height);
                            }
                            if (widgetMarginBottom.isNotNull()
                                    && !widgetMarginBottom.isAuto()) {
                                expectedRectWithMargin.height += widgetMarginBottom.getValue(contentRect.height);
                            }
                            ERect newTotalRect = totalRect.union(expectedRectWithMargin);
                            // The flag is raised only when the union really changed.
                            if (!newTotalRect.equals(totalRect)) {
                                totalRect.setRect(newTotalRect);
                                needMeasureAgain[0] = true;
                            }
                        }
                    }
                }
                lock.readLock().unlock();
            }
        };
        
        // 测量和计算位置，如果父布局过大，这里可能需要多次测量来缩小布局大小。
        // 但为确保子布局刷新，所以先执行一次。
        measure.run();
        
        // resultRect keeps the size after the first pass, and a second pass runs at most once. If
        // that pass grows totalRect again, the mismatch is logged and the rect is returned with no
        // further passes.
        ERect resultRect = new ERect(totalRect);
        if (needMeasureAgain[0]) {
            measure.run();
        }
        
        // 不正确的布局堆叠，可能测量最后一次还是没有达到一个正确的结果，
        if (!resultRect.equals(totalRect)) {
            Log.e(TAG, "error on layout auto resize, please check your layout.");
        }
        
        // Returns the same object that super.measureRect gave, changed in place by setRect.
        return totalRect;
    }

    /**
     * Defers when this widget or its direct parent is suspended, setting layoutDirty and
     * needReLayout so that onReload later calls doLayout; otherwise lays out at once. Only the
     * direct parent is checked, not higher ancestors.
     */
    public void reLayoutChildren() {
        boolean cando = isLayoutSuspended() || (getParent() != null && getParent().isLayoutSuspended());
        if (cando) {
            layoutDirty = true;
            needReLayout = true;
        } else {
            doLayout();
        }
    }

    /**
     * Returns the live list itself; edits made through it skip addWidget's parent linking and the
     * write lock.
     */
    public List<AbstractUIWidget<?>> getSubitems() {
        return subitems;
    }

    /**
     * Returns the model's subitem list, not the child widgets.
     */
    public List<UIModel> _lua_getSubitems() {
        Log.i("i", "------------------------:subitems进来");
        return model.getSubitems();
    }

    /**
     * Appends each model to this widget's model only; no widgets or views are created for them
     * here.
     */
    public void _lua_setSubitems(List<UIModel> subitems) {
        Log.i("i", "------------------------:set subitems进来");

        for (UIModel uiModel : subitems) {
            model.addSubItem(uiModel);
        }

    }

    /**
     * A Map goes through addChildMap_at, which builds the widget and attaches its view; a ready
     * widget is only inserted into subitems at idx, with no view attached. Any other type returns
     * null.
     */
    public Delegate addChild(Object t, int idx) {
        Delegate delegate = null;
        if (t instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) t;
            delegate = addChildMap_at(map, idx);
        } else if (t instanceof AbstractUIWidget) {
            addWidget((AbstractUIWidget<?>) t, idx);
            delegate = (Delegate) t;
        }

        return delegate;
    }

    public Delegate addChild_at(Object t, int idx) {
        return addChild(t, idx);
    }

    /**
     * The parsed map then follows the same path as a Map passed to addChild.
     */
    public Delegate addChildJSON_at(String jsonString, int idx) {
        Map<String, Object> map = JSONUtil.toHashMap(jsonString);
        return addChildMap_at(map, idx);
    }

    /**
     * Finds the first child whose item id equals wid under the read lock, then removes it under
     * the write lock as a separate step; a null or empty id returns at once. The UI-thread task
     * calls onRemove, detaches the view and asks this widget's parent, cast to ViewWidget, to
     * relayout, rather than this widget.
     */
    @Deprecated
    public void removeChildById(String wid) {
        if (StringUtils.isEmpty(wid)) {
            return;
        }
        // A one-element array so the Runnable can read and clear the widget that was found.
        final AbstractUIWidget<?>[] widget = new AbstractUIWidget<?>[1];
        List<AbstractUIWidget<?>> items = getSubitems();
        lock.readLock().lock();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            AbstractUIWidget<?> w = items.get(i);
            UIModel model = w.model;
            if (model != null && StringUtils.equals(model.getItemId(), wid)) {
                widget[0] = w;
                break;
            }
        }
        lock.readLock().unlock();
        if (widget[0] != null) {
            lock.writeLock().lock();
            items.remove(widget[0]);
            lock.writeLock().unlock();
            RuntimeContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View innerView = widget[0].innerView();
                    widget[0].onRemove();
                    if (innerView != null && innerView.getParent() != null)
                        ((ViewGroup) innerView.getParent()).removeView(innerView);
                    if (ViewWidget.this.getParent() != null)
                        ((ViewWidget<?>) ViewWidget.this.getParent()).reLayoutChildren();
                    widget[0] = null;
                }
            });
        }
    }


    public ViewModel.OverflowType getOverflow() {
        return model.getOverflow();
    }

    public void setOverflow(ViewModel.OverflowType overflow) {
        model.setOverflow(overflow);
    }

    /**
     * Unlike removeAllChildren, onRemove runs on the UI thread after each view is detached, not
     * while the write lock is held. An empty list does nothing, not even a relayout.
     */
    @Override
    public void _LUA_removeAllChildren() {
        if (!subitems.isEmpty()) {
            final List<AbstractUIWidget<?>> items = new ArrayList<AbstractUIWidget<?>>(subitems);
            lock.writeLock().lock();
            for (int i = subitems.size() - 1; i >= 0; i--) {
                subitems.remove(i);
            }
            lock.writeLock().unlock();
            RuntimeContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = items.size() - 1; i >= 0; i--) {
                        AbstractUIWidget<?> w = items.get(i);
                        if (w.innerView() != null && (ViewGroup) w.innerView().getParent() != null) {
                            ((ViewGroup) w.innerView().getParent()).removeView(w.innerView());
                        }
                        w.onRemove();
                        items.remove(i);
                    }
                    reLayoutChildren();
                }
            });
        }
    }

    /**
     * Accepts the child widget itself, matched by identity, or a String item id, matched against
     * the first child with that id. Other types and values that match nothing are ignored. The
     * list changes at once; onRemove, view detaching and relayout run on the UI thread.
     */
    @Override
    public void removeChild(Object child) {
        if (child != null) {
            AbstractUIWidget<?> found = null;

            if (child instanceof AbstractUIWidget) {
                AbstractUIWidget<?> childWidget = (AbstractUIWidget<?>) child;

                lock.readLock().lock();
                for (AbstractUIWidget<?> w : subitems) {
                    if (childWidget == w) {
                        found = w;
                        break;
                    }
                }
                lock.readLock().unlock();

            } else if (child instanceof String) {
                String childId = (String) child;

                lock.readLock().lock();
                for (AbstractUIWidget<?> w : subitems) {
                    UIModel model = w.model;
                    if (model != null && StringUtils.equals(childId, model.getItemId())) {
                        found = w;
                        break;
                    }
                }
                lock.readLock().unlock();
            }

            if (found != null) {
                lock.writeLock().lock();
                subitems.remove(found);
                lock.writeLock().unlock();

                final AbstractUIWidget<?> foundf = found;
                RuntimeContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        foundf.onRemove();
                        if (foundf.innerView() != null && foundf.innerView().getParent() != null)
                            ((ViewGroup) foundf.innerView().getParent()).removeView(foundf.innerView());
                        reLayoutChildren();
                    }
                });
            }
        }
    }

    /**
     * Indices at or beyond the size are ignored, but a negative idx reaches List.remove, which
     * throws IndexOutOfBoundsException.
     */
    @Override
    public void removeChildAt(int idx) {
        if (subitems.size() > idx) {
            lock.writeLock().lock();
            final AbstractUIWidget<?> w = subitems.remove(idx);
            lock.writeLock().unlock();

            RuntimeContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    w.onRemove();
                    if (w.innerView() != null && w.innerView().getParent() != null)
                        ((ViewGroup) w.innerView().getParent()).removeView(w.innerView());
                    reLayoutChildren();
                }
            });
        }
    }

    /**
     * The same live list that getSubitems returns.
     */
    @Override
    public List<AbstractUIWidget<?>> listChildren() {
        return subitems;
    }

    /**
     * A Map goes to addChildMap, which builds the widget and its view; a widget goes to
     * addChildWidget, which attaches any view it already has. Unlike addChild(t, idx), both paths
     * attach a view.
     */
    public Delegate addChild(Object t) {
        Delegate delegate = null;
        if (t instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) t;
            delegate = addChildMap(map);
        } else if (t instanceof AbstractUIWidget) {
            addChildWidget((AbstractUIWidget<?>) t);
            delegate = (Delegate) t;
        }

        return delegate;
    }

    /**
     * Builds the model and widget from the map, inserts the widget at idx at once, then on the UI
     * thread measures it against the current content size, creates its view, applies the rect and
     * adds the view to the layout at the same idx. If the layout or contentRect doesn't exist yet,
     * the task stops early and the widget waits in subitems for onCreateView. Returns null for a
     * null map or when the factory gives no widget.
     */
    private Delegate addChildMap_at(Map<String, Object> map, final int idx) {
        if (map == null) {
            return null;
        } else {
            final UIModel model = WidgetFactory.createModel(ModelDataFactory.parse(map));
            final AbstractUIWidget<?> w = WidgetFactory.createWidget(model, getPageSandbox());
            if (w != null) {
                addWidget(w, idx);
                RuntimeContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null || contentRect == null)
                            return;
                        ERect rect = w.measureRect(contentRect.getSize());
                        w.currentRect = rect;
                        w.createView();
                        w.reloadRect();
                        // A View can have only one parent, and Android throws
                        // IllegalStateException on addView otherwise, so any old parent lets go of
                        // it first.
                        if (w.innerView() != null && w.innerView().getParent() != null) {
                            ViewGroup vg = (ViewGroup) w.innerView().getParent();
                            vg.removeView(w.innerView());
                        }
                        view.addView(w.innerView(), idx);
                        reLayoutChildren();
                    }
                });
                return w;
            }
            return null;
        }
    }

    /**
     * Appends to the end of both subitems and the layout. On the main thread the view is built and
     * attached at once, but only when both the layout and contentRect exist; from another thread
     * the same work is posted and runs when the layout exists.
     */
    @UIThread
    public Delegate addChildMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        } else {
            final UIModel model = WidgetFactory.createModel(ModelDataFactory.parse(map));
            final AbstractUIWidget<?> w = WidgetFactory.createWidget(model, pageSandbox);
            if (w != null) {
                addWidget(w);
                if (!RuntimeContext.isMainThread()) {
                    RuntimeContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                ERect rect = w.measureRect(contentRect.getSize());
                                w.currentRect = rect;
                                w.createView();
                                w.reloadRect();
                                if (w.innerView().getParent() != null) {
                                    ViewGroup vg = (ViewGroup) w.innerView().getParent();
                                    vg.removeView(w.innerView());
                                }
                                view.addView(w.innerView());
                                reLayoutChildren();
                            }
                        }
                    });
                } else if (view != null && contentRect != null) {
                    ERect rect = w.measureRect(contentRect.getSize());
                    w.currentRect = rect;
                    w.createView();
                    w.reloadRect();
                    if (w.innerView().getParent() != null) {
                        ViewGroup vg = (ViewGroup) w.innerView().getParent();
                        vg.removeView(w.innerView());
                    }
                    view.addView(w.innerView());
                    reLayoutChildren();
                }
                return w;
            }
            return null;
        }
    }

    /**
     * Unlike addChildMap, no view is created here: only an existing inner view is moved from its
     * old parent into this layout, and the relayout runs either way.
     */
    public void addChildWidget(final AbstractUIWidget w) {
        if (w != null) {
            addWidget(w);
            RuntimeContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (w.innerView() != null) {
                        if (w.innerView().getParent() != null) {
                            ViewGroup vg = (ViewGroup) w.innerView().getParent();
                            vg.removeView(w.innerView());
                        }
                        view.addView(w.innerView());
                    }
                    reLayoutChildren();
                }
            });
        }
    }

    /**
     * Same as addChildWidget, but inserts at index into both subitems and the layout, which keeps
     * the two orders matched while they hold the same children.
     */
    public void addChildWidget(final AbstractUIWidget w, final int index) {
        if (w != null) {
            addWidget(w, index);
            RuntimeContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (w.innerView() != null) {
                        if (w.innerView().getParent() != null) {
                            ViewGroup vg = (ViewGroup) w.innerView().getParent();
                            vg.removeView(w.innerView());
                        }
                        view.addView(w.innerView(), index);
                    }
                    reLayoutChildren();
                }
            });
        }
    }

}
