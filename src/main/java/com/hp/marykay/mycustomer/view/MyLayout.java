/*
 * Stacks a shared header over a ViewPager of section lists, with the header added last so it draws
 * on top. On page 0 the header's top margin follows the list's own head view as that list scrolls,
 * until it is pinned at -headerHeight. Changing pages animates the margin with a Scroller, which
 * computeScroll applies frame by frame. Lua callbacks fire on page selection and on scroll-state
 * changes. setHeaderHeigth and setKeepHeigth must be called before setCurrentList, which sizes the
 * list head, and setCurrentList before any page change, which uses currentList.
 */
package com.hp.marykay.mycustomer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.PinnedHeaderListView;
import com.hp.eos.android.widget.SectionListWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.mycustomer.widget.MoveUpWidget;

import java.util.List;

@SuppressLint("NewApi")
public class MyLayout extends FrameLayout {

    /**
     * Pages are the inner views of the widgets passed to setPages; instantiateItem returns the
     * view itself, so identity is enough for isViewFromObject.
     */
    PagerAdapter pageAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position).innerView());
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = views.get(position).innerView();
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

    };

    public FrameLayout header;

    public FrameLayout toolbar;

    private ViewPager content;

    private int current;

    public float headerHeight;

    public float keepHeight;

    LayoutParams header_param;

    LayoutParams content_param;

    ViewGroup listheader;

    /**
     * Set by setPages; the adapter reads its size and views on demand, so it must be set before
     * the adapter is attached.
     */
    public List<SectionListWidget> views;

    PinnedHeaderListView currentList;

    public MoveUpWidget widget;

    public MyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        init(getContext());
    }

    public void setWidget(MoveUpWidget widget) {
        this.widget = widget;
    }

    /**
     * Links the header to page 0's list: while the list's head view is still partly visible, the
     * header copies its top; once it has scrolled past, the header is held at -headerHeight.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // Only page 0 drives the header; the listener is also detached when other pages are
            // selected.
            if (current == 0) {
                if (firstVisibleItem == 0
                        && listheader.getTop() > -headerHeight) { // 自身滚动
                    // Skipped while a Scroller animation runs, so the list does not fight
                    // computeScroll over the margin; e.g. with headerHeight 200, a head view at
                    // top -150 sets the margin to -150.
                    if (mScroller.isFinished()) {
                        header_param.topMargin = listheader.getTop();
                        header.setLayoutParams(header_param);
                    }
                } else if (firstVisibleItem != 0
                        && header.getTop() != -headerHeight) { // 滚动到最上面
                    if (mScroller.isFinished()) {
                        header_param.topMargin = (int) -headerHeight;
                        header.setLayoutParams(header_param);
                    }
                }
            }
        }
    };

    public MyLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        init(getContext());
    }

    public MyLayout(Context context) {
        super(context);
        mScroller = new Scroller(context);
        init(getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Also records the page so that the scroll listener checks the new index.
     */
    public void switch_(int current) {
        content.setCurrentItem(current);
        this.current = current;
    }

    private Scroller mScroller;

    /**
     * Applies each animation frame: the Scroller's Y is the distance scrolled up, so the header
     * margin and the list head's top are both set to its negation.
     */
    @Override
    public void computeScroll() { // 自由滑动
        if (mScroller.computeScrollOffset()) {
            header_param.topMargin = -mScroller.getCurrY();
            listheader.setTop(-mScroller.getCurrY());
            header.setLayoutParams(header_param);
        }
    }

    /**
     * Registers the pages and the change callbacks, then fires both callbacks once with index 0
     * for the initial page.
     */
    public void setPages(List<SectionListWidget> views, final Object onchange,
            final Object onWillChange) {
        this.views = views;
        content.setAdapter(pageAdapter);
        content.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                current = position;
                // Returning to page 0 animates the header toward margin 0, resets the list to its
                // top and reattaches the scroll listener.
                if (current == 0 && header_param.topMargin != 0) { // 移动到当前位置
                    mScroller.startScroll(0, getScrollY(), 0,
                            0 - getScrollY(),
                            500);
                    currentList.setSelection(0);
                    currentList.setOnScrollListener(scrollListener);
                } else if (current != 0) {
                    // Animates from -topMargin to headerHeight; e.g. margin -50 with headerHeight
                    // 200 starts at 50 and moves 150, ending at margin -200.
                    if (mScroller.isFinished()
                            && header_param.topMargin != -headerHeight) { // 移动到最上面
                        mScroller.startScroll(0, -header_param.topMargin, 0,
                                (int) (headerHeight + header_param.topMargin), 500);
                    }
                    currentList.setOnScrollListener(null);
                }
                // Requests a redraw so that computeScroll starts stepping the new animation.
                invalidate();
                index = position;
                if (onWillChange instanceof LuaFunction) { // 配置方法
                    ((LuaFunction) onWillChange).executeWithoutReturnValue(
                            widget, position);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // onchange fires at most once per newly selected page; oldindex advances only when
            // onchange is a LuaFunction.
            @Override
            public void onPageScrollStateChanged(int arg0) {
                if (index != oldindex) {
                    if (onchange instanceof LuaFunction) { // 配置方法
                        oldindex = index;
                        ((LuaFunction) onchange).executeWithoutReturnValue(
                                widget, oldindex);
                    }
                }
            }

        });
        if (onWillChange instanceof LuaFunction) { // 第一个
            ((LuaFunction) onWillChange).executeWithoutReturnValue(
                    widget, 0);
        }
        if (onchange instanceof LuaFunction) { // 第一个
            ((LuaFunction) onchange).executeWithoutReturnValue(
                    widget, 0);
        }
    }

    /**
     * index is the last selected page; oldindex is the last page reported to onchange.
     */
    int index = 0, oldindex = 0;

    /**
     * Adding content before header draws the header above the pager; both start at full width with
     * a zero top margin.
     */
    public void init(Context context) {
        header = new EOSLayout(context);
        content = new ViewPager(context);

        header_param = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        content_param = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        header.setLayoutParams(header_param);
        content.setLayoutParams(content_param);

        addView(content);
        addView(header);
    }

    public void setHeaderHeigth(float header) {
        this.headerHeight = header;
    }

    public void setKeepHeigth(float keepHeight) {
        this.keepHeight = keepHeight;
    }

    /**
     * Sizes the list's head view to headerHeight + keepHeight (e.g. 200 + 100 = 300 px), so that
     * it reserves room under the overlaid header, and starts tracking that list's scroll.
     */
    public void setCurrentList(SectionListWidget listwiget) {
        currentList = (PinnedHeaderListView) listwiget.getListView();
        AbsListView.LayoutParams alp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (headerHeight + keepHeight));
        listheader = listwiget.getHeadView();
        listheader.setLayoutParams(alp);
        currentList.setOnScrollListener(scrollListener);
    }
}
