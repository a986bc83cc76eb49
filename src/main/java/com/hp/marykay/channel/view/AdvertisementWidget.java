/*
 * Shows a swiping banner of ads whose pages come from a list of maps passed to reloadData, as JSON
 * text or as a List. reloadData builds one blank View per ad and loads its "imageurl" image in the
 * background as that page's background. It then places a page indicator at the bottom and starts
 * the auto-scroll thread the first time. Tapping a page stores the ad's "vid" in the app sandbox
 * and pushes the "detail_tabbar" page. The adapter and the timer both read the shared ads and
 * views lists, whose entries match by index. onDestroy stops the timer and empties everything.
 */
package com.hp.marykay.channel.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.AppSwitchService;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.channel.widget.PageControllerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广告栏
 */
public class AdvertisementWidget extends
		AbstractUIWidget<AdvertisementModel> implements
		AdvertisementWidgetDelegate{

	/**
	 * Each entry is expected to be a map holding "imageurl" and "vid". views keeps one page per
	 * entry at the same index.
	 */
	private List<Object> ads = new ArrayList<Object>();
	private List<View> views = new ArrayList<View>();
	private Timer timer = new Timer();
	private PageControllerView controllerView;

	private RelativeLayout innerView;
	private ViewPager pager;
	private PaperHandler paperHandler;

	public AdvertisementWidget(
			AdvertisementModel model,
			PageSandbox sandbox) {
		super(model, sandbox);
		
		innerView = new RelativeLayout(RuntimeContext.getContext());
		pager = new ViewPager(RuntimeContext.getContext());
		innerView.addView(pager, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		pager.setAdapter(new PagerAdapter() {

			@Override
			public void startUpdate(View arg0) {
			}

			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {
			}

			@Override
			public Parcelable saveState() {
				return null;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page view itself serves as the adapter's key, so an identity check is
				// enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(View container, final int position) {
				((ViewPager) container).addView(views.get(position), 0);
				views.get(position).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The click handler looks up the ad by the position captured when the page
						// was created.
						Map<String, Object> map = (Map<String, Object>) ads
								.get(position);
						getPageSandbox().getAppSandbox().put_value("vid", 
								map.get("vid"));
						
						HashMap<String, Object> ctx = new HashMap<String, Object>();
						ctx.put("appId", getPageSandbox().getAppSandbox()
								.getManifest().getAppId());
						ctx.put("pageId", "detail_tabbar");
						ctx.put("sandbox", getPageSandbox());
						ctx.put("toTop", false);

						AppContext appParam = new AppContext(ctx);
						AppSwitchService.appSwitchService.pushApp(appParam);
					}
				});
				return views.get(position);
			}

			@Override
			public int getCount() {
				// The page count follows ads, which matches views once reloadData has rebuilt
				// them.
				return ads.size();
			}

			@Override
			public void finishUpdate(View arg0) {
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView((View) object);
			}

			@Override
			public int getItemPosition(Object object) {
				// Pages dropped by reloadData are removed and rebuilt from the new views.
				return views.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
			}
		});
		
		this.controllerView = new PageControllerView(
				RuntimeContext.getContext(), pager);
        this.paperHandler = new PaperHandler();
	}

	@Override
	public void reloadData(final Object data) {

		// Data of any other type is ignored and the current ads stay.
		if (data instanceof String) {
			ads = JSONUtil.toArrayList((String) data);
		} else if (data instanceof List) {
			ads = (List) data;
		} else {
			// type error
			return;
		}
		
        // Pages are rebuilt on every reload. A failed image load leaves that page blank.
        views.clear();
        for (int i = 0; i < ads.size(); i++) {
            final View page = new View(RuntimeContext.getContext());
            String resPath = (String) ((Map<String, Object>) ads.get(i)).get("imageurl");
            pageSandbox.getAppSandbox().loadImage(resPath, new DrawableLoadListener() {
                @Override
                public void onSucceed(RealtimeDrawable drawable) {
                    page.setBackgroundDrawable(drawable);
                }
                @Override
                public void onFailed() {
                }
            });
            views.add(page);
        }
        Bitmap emptyImage = pageSandbox.getAppSandbox().loadImage("images/white_dot.png");
        Bitmap fullImage = pageSandbox.getAppSandbox().loadImage("images/red_dot.png");
        controllerView.setFullImage(fullImage);
        controllerView.setEmptyImage(emptyImage);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The indicator is detached first because Android throws if a view that already has a
        // parent is added again on a later reload.
        innerView.removeView(controllerView);
        innerView.addView(controllerView, lp);
        // The indicator is sized from the app window size, converted by the sandbox scale.
        ESize size = getPageSandbox().getAppSandbox().scale.getRefSize(DeviceService.deviceService.getAppWindowSize());
        controllerView.init(size, ads);
        // A thread can be started only once, so later reloads leave the running timer alone.
        if (timer.getState() == Thread.State.NEW) {
            timer.start();
        }
	}

	@Override
	public View innerView() {
		return innerView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer leaves its loop at its next check, up to one 2-second sleep later.
		timer.destory();
		ads.clear();
		views.clear();
		innerView.removeAllViews();
	}
	
	private class PaperHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Shows the page whose index arrives under "current" in the message's data.
			int current = msg.getData().getInt("current");
			Log.d(TAG, "handleMessage current is " + current);
			pager.getAdapter().notifyDataSetChanged();
			pager.setCurrentItem(current);
		}

	}

	private class Timer extends Thread {

		/**
		 * Index of the next page to show. It is increased on the UI thread after each switch.
		 */
		private int current = 0;

		private int STATE_RUN = 1;
		private int STATE_STOP = 2;
		private int STATE = STATE_STOP;

		@Override
		public void run() {
			while (true) {
				synchronized (this) {
					if (STATE == STATE_STOP) {
						break;
					}

					if (STATE == STATE_RUN) {
						// The index wraps to 0 on reaching the ad count. With 3 ads the pages go
						// 0, 1, 2, 0, and so on.
						if (current == ads.size()) {
							current = 0;
						}

						RuntimeContext.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								pager.getAdapter().notifyDataSetChanged();
								// The post-increment shows the current page and then moves to the
								// next one.
								pager.setCurrentItem(current++);
								
							}
						});
					}
				}

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public synchronized void start() {
			// The state is set before the thread starts so the loop's first check does not exit at
			// once.
			STATE = STATE_RUN;
			super.start();
		}

		/**
		 * Shares the thread's lock with the loop, so the stop is seen at the next pass.
		 */
		public synchronized void destory() {
			STATE = STATE_STOP;
		}
	}
}
