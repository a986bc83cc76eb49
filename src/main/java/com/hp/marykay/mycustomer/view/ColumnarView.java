/*
 * Draws a bar-and-line chart. Each entry gets a colored bar, a circle marker joined by a line to
 * the previous marker, its value text above the bar and a label below, all over a light background
 * strip. setDatas parses a list of maps into ColumnarInfo entries and scales bars and points by
 * one factor so the tallest bar fits the public heigth field. It also spaces the bars across the
 * public width field, so both fields must be set before setDatas is called.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class ColumnarView extends View {
	private Paint rect_paint, point_paint, text_paint, text_number_paint,
			line_paint, bgpaint;
	/**
	 * rect_Max_Height holds the tallest raw bar value during setDatas and its scaled pixel height
	 * afterwards.
	 */
	private int rect_Width = 100, rect_Max_Height = 10, padding = 15,
			textSizeHeight = 30, textNumberSizeHeight = 30;

	public ColumnarView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		padding = dip2px(getContext(), 12f);
		rect_paint = new Paint();
		point_paint = new Paint();

		rect_paint.setColor(Color.BLUE);
		rect_paint.setAntiAlias(true);

		point_paint.setColor(Color.RED);
		point_paint.setStrokeWidth(dip2px(getContext(), 9));
		point_paint.setAntiAlias(true);

		text_paint = new Paint();
		text_paint.setAntiAlias(true);
		// Bar width is 46/640 of the screen width: 1080 pixels gives 49680 / 640 = 77 after
		// integer division.
		rect_Width = (getResources().getDisplayMetrics().widthPixels * 46) / 640;

		text_paint.setTextSize(sp2px(context, 9f));
		text_paint.setColor(Color.parseColor("#999999"));

		text_number_paint = new Paint();
		text_number_paint.setAntiAlias(true);
		text_number_paint.setColor(Color.BLACK);
		text_number_paint.setTextSize(sp2px(context, 9f));
		Rect rect = new Rect();

		// The measured height of "1" is the room the layout reserves for one line of text.
		text_number_paint.getTextBounds("1", 0, "1".length(), rect);
		textNumberSizeHeight = rect.height();

		text_paint.getTextBounds("1", 0, "1".length(), rect);
		textSizeHeight = rect.height();

		line_paint = new Paint();
		line_paint.setColor(Color.DKGRAY);
		line_paint.setStrokeWidth(dip2px(getContext(), 4f));
		line_paint.setAntiAlias(true);

		bgpaint = new Paint();
		bgpaint.setColor(Color.parseColor("#f5f5f5"));
		bgpaint.setAntiAlias(true);
	}

	public ColumnarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ColumnarView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (datas != null) {
			canvas.save();
			drawColumnar(canvas);
			canvas.restore();
		}
	}

	public void drawColumnar(Canvas canvas) {
		int count = datas.size();
		// Marker coordinates are kept so each entry after the first can draw a line back to the
		// previous marker.
		float[] point_pos = new float[count * 2];
		canvas.drawRect(bgrect, bgpaint);
		for (int i = 0; i < count; ++i) {
			ColumnarInfo columnarInfo = datas.get(i);

			// Color.parseColor throws IllegalArgumentException for a color string it cannot read.
			point_paint.setColor(Color.parseColor(columnarInfo.point_color));
			line_paint.setColor(Color.parseColor(columnarInfo.point_color));
			rect_paint.setColor(Color.parseColor(columnarInfo.bar_color));
			text_number_paint.setColor(Color.parseColor(columnarInfo.bar_color));

			canvas.drawRect(columnarInfo.getRect(padding, i), rect_paint);

			Point point = columnarInfo.getPoint(padding, i);
			point_pos[i * 2] = point.x;
			point_pos[i * 2 + 1] = point.y;
			canvas.drawCircle(point.x, point.y,
					dip2px(getContext(), 5f), point_paint);
			point = columnarInfo.getNumberTextPoint(padding, i,
					text_number_paint);
			canvas.drawText("" + columnarInfo.bar_max_value_str, point.x,
					point.y, text_number_paint);

			point = columnarInfo.getTextPoint(padding, i, text_paint);
			canvas.drawText("" + columnarInfo.label, point.x, point.y,
					text_paint);
			// The segment uses the current entry's point color and is drawn after both of its
			// circles, so it lies over them.
			if (i > 0) {
				canvas.drawLine(point_pos[(i - 1) * 2],
						point_pos[(i - 1) * 2 + 1], point_pos[i * 2],
						point_pos[i * 2 + 1], line_paint);
			}
		}
	}

	private ArrayList<ColumnarInfo> datas;
	private int space;
	/**
	 * Must be set before setDatas, which computes scale and spacing from these fields instead of
	 * the measured view size.
	 */
	public int heigth, width;
	float scale = 1;
	private Rect bgrect;

	@SuppressWarnings("unchecked")
	public void setDatas(Object data) {
		ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) data;
		int length = arrayList.size();
		rect_Max_Height = 0;
		datas = new ArrayList<ColumnarView.ColumnarInfo>();
		for (int i = 0; i < length; ++i) {
			HashMap<String, Object> hashMap = arrayList.get(i);
			ColumnarInfo columnarInfo = new ColumnarInfo();

			columnarInfo.label = (String) hashMap.get("label");

			// Values pass through their string form: "12.7" becomes 12, and a missing key gives
			// "null", which throws NumberFormatException. The exact text stays in
			// bar_max_value_str for display.
			columnarInfo.bar_max_value = (int) Float.parseFloat(""
					+ hashMap.get("bar_max_value"));

			columnarInfo.bar_max_value_str = "" + hashMap.get("bar_max_value");
			columnarInfo.point_color = "" + hashMap.get("point_color");
			// Colors are accepted with or without the leading '#'.
			if (!columnarInfo.point_color.startsWith("#")) {
				columnarInfo.point_color = "#" + columnarInfo.point_color;
			}
			columnarInfo.point_max_value = (int) Float.parseFloat(""
					+ hashMap.get("point_max_value"));
			columnarInfo.bar_color = "" + hashMap.get("bar_color");
			if (!columnarInfo.bar_color.startsWith("#")) {
				columnarInfo.bar_color = "#" + columnarInfo.bar_color;
			}
			datas.add(columnarInfo);
			rect_Max_Height = Math.max(rect_Max_Height,
					columnarInfo.bar_max_value);
		}
		// scale bar and point values so the tallest bar fits the view height
		scale = (float) (heigth - textNumberSizeHeight * 2 - padding * 2)
				/ rect_Max_Height;
		// Example: heigth 400, text height 20, padding 36 and tallest value 50 give scale 288 / 50
		// = 5.76, so the tallest bar is 288 pixels tall.
		rect_Max_Height = (int) (scale * rect_Max_Height);
		for (int i = 0; i < length; ++i) {
			ColumnarInfo columnarInfo = datas.get(i);
			columnarInfo.bar_max_value = (int) (columnarInfo.bar_max_value * scale);
			// Points use the bars' scale so markers and bars share one vertical axis.
			columnarInfo.point_max_value = (int) (columnarInfo.point_max_value * scale);
		}
		// This is the width left after the bars and both side paddings, split over length - 1
		// gaps. For example, width 1000, five 77-pixel bars and padding 36 give (1000 - 385 - 72)
		// / 4 = 135, and a single entry gets 0.
		space = length > 1 ? (width - rect_Width * length - padding * 2) / (length - 1) : 0;
		bgrect = new Rect(0, 0, width, rect_Max_Height + textNumberSizeHeight
				+ padding);
		postInvalidate();
	}

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	public class ColumnarInfo {
		public String point_color;
		public String bar_color;
		public int bar_max_value;
		public String bar_max_value_str;
		public String label;
		public int point_max_value;

		public int getTextWidth(String str, Paint paint) {
			Rect rect = new Rect();
			paint.getTextBounds(str, 0, str.length(), rect);
			return rect.width();
		}

		/**
		 * Slot index starts at padding + index * (rect_Width + space). The top drops by the gap
		 * between this bar and the tallest one, and all bars share one bottom edge.
		 */
		public Rect getRect(int padding, int index) {
			return new Rect(space * index + padding + rect_Width
					* index, padding / 2 + textNumberSizeHeight
					+ (rect_Max_Height - bar_max_value), space * index
					+ padding + rect_Width * (index + 1),
					rect_Max_Height + textNumberSizeHeight + padding);
		}

		/**
		 * x is half a bar width into the slot, and y uses the same top reference as the bars.
		 */
		public Point getPoint(int padding, int index) {
			int x = (int) (space * index + padding + rect_Width
					* (index + 0.5));
			int y = padding / 2 + textNumberSizeHeight
					+ (rect_Max_Height - point_max_value);
			return new Point(x, y);
		}

		/**
		 * Returns a baseline that rises with the bar, with the value text centered over the bar.
		 */
		public Point getNumberTextPoint(int padding, int index,
				Paint paint) {
			int width = getTextWidth("" + bar_max_value_str, paint);
			int x = (rect_Width - width) / 2;
			return new Point(space * index + padding + rect_Width
					* index + x, padding
					+ (rect_Max_Height - bar_max_value));
		}

		/**
		 * The baseline sits one text height plus half the padding below the bars' bottom, with the
		 * label centered in the slot.
		 */
		public Point getTextPoint(int padding, int index,
				Paint paint) {

			int width = getTextWidth("" + label, paint);
			int x = (rect_Width - width) / 2;
			return new Point(space * index + padding + rect_Width
					* index + x, padding + textNumberSizeHeight
					+ rect_Max_Height + textSizeHeight + padding / 2);

		}
	}
}
