/*
 * Shows a scrolling list of videos. Each entry is a map read for "title", "length", "imageurl" and
 * "id", and VideoCell also reads its "score". reloadData swaps in a new list from a JSON string or
 * a List and tells the adapter to redraw. Each row's thumbnail starts as a shared placeholder and
 * is replaced when the image from "imageurl" finishes loading. Tapping a row stores that video's
 * id in the app sandbox under "vid" and pushes the "detail_tabbar" page.
 */
package com.hp.marykay.channel.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.AppSwitchService;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.channel.widget.VideoCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoListWidget extends
		AbstractUIWidget<VideoListModel> implements VideoListWidgetDelegate{
	
	/**
	 * The list starts empty, so the list shows no rows until reloadData gives it data.
	 */
	private List<Object> videoList=new ArrayList<Object>();
	private ListView listView;
	private Bitmap thumbnailImage;
    
	public VideoListWidget(VideoListModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
		listView=new ListView(RuntimeContext.getContext());
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setBackgroundColor(Color.TRANSPARENT);
		String palceholder="images/video.png";
		thumbnailImage= pageSandbox.getAppSandbox().loadImage(palceholder);
		listView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return videoList.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Every list entry must be a Map, or this cast throws when its row is drawn.
				final Map<String, Object> map=(Map<String, Object>)videoList.get(position);
				// Each row is as wide as the app window and 80 dip tall. VideoCell lays out its
				// children from this size.
				final ESize size=new ESize(DeviceService.deviceService.getAppWindowSize().width ,OSUtils.dip2pix(80.0f));
				// A cell is built for each row and not reused: the score is set only when a cell is built.
				final VideoCell cell = new VideoCell(RuntimeContext.getContext(), getPageSandbox(), map, size);
				AbsListView.LayoutParams lp=new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT);
				cell.setLayoutParams(lp);
				cell.setGravity(Gravity.CENTER_VERTICAL);
				cell.getTitle().setText((String) map.get("title"));
				// "length" is parsed as a number, divided by 60 and shown with a minutes label. A
				// missing key gives 0, and text that does not parse throws.
				float lgth = map.get("length") == null ? 0.0f : Float.parseFloat((String)map.get("length")) / 60.0f;
				// Rounds to one decimal place. For example, "200" gives 3.333, which becomes
				// 33.33, then 33, then 3.3.
				lgth=Math.round(lgth*10.0f)/10.0f;
				cell.getTime().setText("时长 :  " + lgth + " 分钟");
				// The placeholder shows while the row's image loads.
				cell.getThumbnailImage().setImageBitmap(thumbnailImage);
				String icon=(String)map.get("imageurl");
				// The listener holds this row's own cell, so the loaded image lands in the row
				// that asked for it.
				pageSandbox.getAppSandbox().loadImage(icon,new DrawableLoadListener() {
					@Override
					public void onSucceed(RealtimeDrawable bitmap) {
		                if(pageSandbox!=null){
		                	cell.getThumbnailImage().setImageDrawable(bitmap);
		                }
					}
					
					@Override
					public void onFailed() {

					}
				});
				
				cell.getClickButton().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						 // Stores the id in the app sandbox before the page switch.
						 pageSandbox.getAppSandbox().put_value("vid", map.get("id"));

				            Map<String, Object> data = new HashMap<String, Object>();
				            // The pushed page reuses this app's id and this page's sandbox, and
				            // toTop is false.
				            data.put("appId", getPageSandbox().getAppSandbox().getManifest().getAppId());
				            data.put("pageId", "detail_tabbar");
				            data.put("sandbox", getPageSandbox());
				            data.put("toTop", false);
				            AppContext appParam = new AppContext(data);
				            AppSwitchService.appSwitchService.pushApp(appParam);
					}
				});
				return cell;
			}
		});
	}
	
	

	@Override
	public View innerView() {
		return listView;
	}



	@Override
	public void reloadData(Object data) {
		// A String is parsed as a JSON array and a List is used as it is. Anything else returns
		// early, leaving the old list and skipping the redraw.
		if(data instanceof String){
			this.videoList=JSONUtil.toArrayList((String)data);
		}else if(!(data instanceof List<?>)){
			return;
		}else{
			// The caller's list is kept by reference, not copied.
			this.videoList=(List<Object>)data;
		}
		((BaseAdapter)this.listView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing also empties a list that reloadData took straight from a caller.
		this.videoList.clear();
	}


	
	
}
