/*
 * Shows one album's photos as a grid built from list rows of three images each, sized to a third
 * of the device width. build groups the photos into PhotoSet rows once, in the constructor, and
 * getView binds a row's images through an ImageLoader. Scroll state, fed in by
 * onScrollStateChanged, decides whether getView loads images or only blanks recycled rows, and
 * returning to idle refreshes the list so skipped rows are filled. Tapping any image passes its
 * file to CameraFragment.onPictureChanged.
 */
package com.hp.marykay.scenecamera.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.marykay.R;
import com.hp.marykay.scenecamera.fragment.CameraFragment;
import com.hp.marykay.scenecamera.util.BitmapUtil;
import com.hp.marykay.scenecamera.util.ImageLoader;
import com.hp.marykay.scenecamera.util.SizeUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * 相册浏览 适配器
 */
public class PhotoAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	private List<LuaImage> photoes;

	private final List<PhotoSet> items; // 相册里所有的图片
	private Handler onLoadedHandler;
	private Context context;
	private final int imageWidth; // 图片宽度

	private CameraFragment cameraFragment;

	private final SizeUtil sizeUtil;

	private ImageLoader imageLoader;

	private boolean isScrolling;

	public PhotoAdapter(Context context, CameraFragment cameraFragment, List<LuaImage> photoes) {
		this.context = context;
		this.cameraFragment = cameraFragment;
		this.photoes = photoes;
		// Rows are built once, so later changes to the photo list do not appear in the grid.
		this.items = build(this.photoes);
		this.sizeUtil = SizeUtil.getInstance(this.context);

		// Device width comes from the global sandbox's "$deviceInfo" map as a string and is parsed
		// here; a missing or non-numeric value makes construction fail.
		final int deviceWidth = Integer.valueOf((String) ((EOSMap)GlobalSandbox.sandbox().get("$deviceInfo")).get("device.resolutionWidth"));
		final int splitWidth = sizeUtil.getScaledSize(2);
		// Two gaps are taken out before splitting into three columns; for example, at a width of
		// 1080 and a scaled gap of 4, (1080 - 8) / 3 = 357.
		this.imageWidth = (deviceWidth - splitWidth * 2) / 3;

		imageLoader = new ImageLoader(RuntimeContext.getCurrentActivity().getApplicationContext());
	}

	/**
	 * Groups photos in order into rows of three, with one extra row for any remainder; for
	 * example, 7 photos give 2 full rows and a third row with only img1 set.
	 */
	private static List<PhotoSet> build(List<LuaImage> photos) {

		// 每行三张图片
		List<PhotoSet> items = new LinkedList<PhotoSet>();
		List<String> tl = new LinkedList<String>();
		int pages = photos.size() / 3;
		int fix = photos.size() - pages * 3;
		int index = 0;
		for (int i = 0; i < pages; i++) {
			PhotoSet ps = new PhotoSet();
			ps.img1 = photos.get(index++);
			ps.img2 = photos.get(index++);
			ps.img3 = photos.get(index++);
			if (!tl.contains(ps.img1.getFileName())) {
				tl.add(ps.img1.getFileName());
			} else {
				System.out.println(11);
			}
			if (!tl.contains(ps.img2.getFileName())) {
				tl.add(ps.img2.getFileName());
			} else {
				System.out.println(11);
			}
			if (!tl.contains(ps.img3.getFileName())) {
				tl.add(ps.img3.getFileName());
			} else {
				System.out.println(11);
			}

			items.add(ps);
		}
		if (fix > 0) {
			PhotoSet ps = new PhotoSet();
			ps.img1 = photos.get(index++);
			// In a partial row the unused slots stay null, which getView and the click listener
			// rely on to skip loading.
			ps.img2 = fix <= 1 ? null : photos.get(index++);
			ps.img3 = fix <= 2 ? null : photos.get(index++);
			items.add(ps);
		}

		return items;
	}

	/**
	 * 设置加载完成后的处理对象
	 * 
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		this.onLoadedHandler = handler;
	}

	@Override
	public int getCount() {
		// items is set from build in the constructor, so this returns 0 only for an empty photo
		// list.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final PhotoSet ps = (PhotoSet) getItem(position);

		if (convertView == null) {
			// 绘制列表项
			convertView = LayoutInflater.from(context).inflate(
					R.layout.scenecamera_photo, null);
		}

		ImageView img1 = (ImageView) convertView.findViewById(R.id.img1);
		ImageView img2 = (ImageView) convertView.findViewById(R.id.img2);
		ImageView img3 = (ImageView) convertView.findViewById(R.id.img3);
		// While scrolling, nothing loads. A row bound to another position is blanked, and its tag
		// is cleared, so it gets filled when scrolling stops and the data is refreshed.
		if (this.isScrolling) {
			if (!Integer.valueOf(position).equals(convertView.getTag())) {
				convertView.setTag(null);
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.INVISIBLE);
				img3.setVisibility(View.INVISIBLE);
			}
		} else {
			// The tag records which position the row was last filled for; when it already matches,
			// the loading and sizing work is skipped.
			if (!Integer.valueOf(position).equals(convertView.getTag())) {
				convertView.setTag(position);

				// All three images are hidden first so a recycled row does not show another row's
				// pictures while new ones load.
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.INVISIBLE);
				img3.setVisibility(View.INVISIBLE);

				imageLoader.displayImage(ps.getImg1(), img1);
				
				if(ps.getImg2() != null){
					imageLoader.displayImage(ps.getImg2(), img2);
				}
				if(ps.getImg3() != null){
					imageLoader.displayImage(ps.getImg3(), img3);
				}

				// Every cell gets the same square size, including empty slots, so the three
				// columns stay aligned in a partial last row.
				img1.getLayoutParams().width = this.imageWidth;
				img1.getLayoutParams().height = this.imageWidth;
				img2.getLayoutParams().width = this.imageWidth;
				img2.getLayoutParams().height = this.imageWidth;
				img3.getLayoutParams().width = this.imageWidth;
				img3.getLayoutParams().height = this.imageWidth;

				// One listener serves all three cells and picks the image by the clicked view's
				// id, using the PhotoSet bound to this position.
				View.OnClickListener lstn = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LuaImage img = null;
						int id = v.getId();
						if (id == R.id.img1) {
							img = ps.img1;
						} else if (id == R.id.img2) {
							img = ps.img2;
						} else if (id == R.id.img3) {
							img = ps.img3;
						}

						cameraFragment.onPictureChanged(img.getImageFile());
					}
				};

				img1.setOnClickListener(lstn);
				img2.setOnClickListener(lstn);
				img3.setOnClickListener(lstn);

				convertView.setTag(position);
			}
		}

		return convertView;
	}

	private Bitmap load(LuaImage luaImage) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(luaImage.getPath(), opts);
		Log.i("scenecamera", String.format("w = %s, h = %s", opts.outWidth, opts.outHeight));

		opts.inSampleSize = BitmapUtil.computeSampleSize(opts, -1, 250 * 250);
		opts.inJustDecodeBounds = false;

		Bitmap bmp = BitmapFactory.decodeFile(luaImage.getPath(), opts);
		Log.i("scenecamera", String.format("w = %s, h = %s", bmp.getWidth(), bmp.getHeight()));

		return bmp;
	}

	/**
	 * One grid row of up to three photos; only img1 is always set by build.
	 */
	public static class PhotoSet {
		private LuaImage img1;
		private LuaImage img2;
		private LuaImage img3;

		public LuaImage getImg1() {
			return img1;
		}

		public LuaImage getImg2() {
			return img2;
		}

		public LuaImage getImg3() {
			return img3;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Any state other than idle counts as scrolling; on idle, notifyDataSetChanged binds the
		// visible rows again so those whose tags were cleared while scrolling get loaded.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			this.isScrolling = false;
			this.notifyDataSetChanged();
		} else {
			this.isScrolling = true;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public interface OnLoaded {
		void process();
	}
}
