/*
 * Feeds a list view with albums, each a map whose "name" is a String and whose "photos" is a List
 * of LuaImage. Every row shows the album's first photo as a cover, its name, its photo count and
 * an arrow, all placed with margins and sizes scaled through SizeUtil. Tapping a row passes that
 * album's photo list to CameraFragment.showPhoto, which ties this adapter to the fragment's photo
 * browsing.
 */
package com.hp.marykay.scenecamera.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.marykay.R;
import com.hp.marykay.scenecamera.fragment.CameraFragment;
import com.hp.marykay.scenecamera.util.ImageLoader;
import com.hp.marykay.scenecamera.util.SizeUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 相册列表适配器
 */
public class AlbumAdapter extends BaseAdapter {

	
	private List<HashMap<String, Object>> albums;

	private Context context;
	private ImageLoader imageLoader;

	private CameraFragment cameraFragment;

	public AlbumAdapter(Context context,CameraFragment cameraFragment,List<HashMap<String, Object>> albums) {
		this.context = context;
		this.cameraFragment = cameraFragment;
		this.albums = albums;

		// Images load through the current activity's application context, so an activity must be
		// present when the adapter is created.
		imageLoader = new ImageLoader(RuntimeContext.getCurrentActivity().getApplicationContext());
	}

	@Override
	public int getCount() {
		// A null album list shows as an empty list rather than failing.
		return albums != null ? albums.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SizeUtil sizeUtil = SizeUtil.getInstance(context);

		// Rows are inflated only when the list has no recycled view, so every field below is set
		// again on each bind to overwrite a previous album's values.
		if (convertView == null) {
			// 绘制列表项
			convertView = LayoutInflater.from(context).inflate(
					R.layout.scenecamera_album, null);
		}
		
		final HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
		
		ImageView avatar = (ImageView)convertView.findViewById(R.id.avatar);
		@SuppressWarnings("unchecked")
		List<LuaImage> photoes = (List<LuaImage>)item.get("photos");
		// Shows the first photo's thumbnail at once while the image loader fetches the full image;
		// an album with no photos fails here, so each album needs at least one.
		avatar.setImageDrawable(new BitmapDrawable(photoes.get(0).getThumbnail().getImage()));
		imageLoader.displayImage(photoes.get(0), avatar);
		
		View avatarArea = convertView.findViewById(R.id.avatarArea);
		// The cast needs the row layout to give avatarArea MarginLayoutParams, and the same object
		// is changed by the width and height lines below.
		ViewGroup.MarginLayoutParams avatarAreaLp = (ViewGroup.MarginLayoutParams)avatarArea.getLayoutParams();
		avatarArea.getLayoutParams().width = sizeUtil.getScaledSize(90);
		avatarArea.getLayoutParams().height = sizeUtil.getScaledSize(90);
		avatarAreaLp.setMargins(0, sizeUtil.getScaledSize(12), 0, sizeUtil.getScaledSize(10));
		
		TextView title = (TextView)convertView.findViewById(R.id.title);
		title.setText((String)item.get("name"));
		ViewGroup.MarginLayoutParams titleLp = (ViewGroup.MarginLayoutParams)title.getLayoutParams();
		titleLp.setMargins(sizeUtil.getScaledSize(100), sizeUtil.getScaledSize(41), 0, 0);
		
		TextView number = (TextView)convertView.findViewById(R.id.number);
		// Count text is the size plus "张", for example 5 photos gives "5张".
		number.setText(String.valueOf(photoes.size() + "张"));
		ViewGroup.MarginLayoutParams numberLp = (ViewGroup.MarginLayoutParams)number.getLayoutParams();
		numberLp.setMargins(sizeUtil.getScaledSize(100), sizeUtil.getScaledSize(61), 0, 0);
		
		ImageView arrow = (ImageView)convertView.findViewById(R.id.arrow);
		ViewGroup.MarginLayoutParams arrowLp = (ViewGroup.MarginLayoutParams)arrow.getLayoutParams();
		arrowLp.width = sizeUtil.getScaledSize(12);
		arrowLp.height = sizeUtil.getScaledSize(20);
		arrowLp.setMargins(0, sizeUtil.getScaledSize(45), 0, 0);
		
		// The listener is replaced on every bind so a recycled row opens the album now shown,
		// captured through the final item.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cameraFragment.showPhoto((List<LuaImage>)item.get("photos"));
			}
		});

		return convertView;
	}
}
