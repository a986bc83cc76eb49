/*
 * Sizes a ListView to show every row at once, assuming each row has the given fixed height.
 */
package com.hp.marykay.mycustomer.view.table;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class UtilTools {
	/**********************************************************************************
	 * 计算ListView的高度从新定义ListView的高度 避免高度塌陷问题
	 * 
	 * @param listView
	 * @param height
	 **********************************************************************************/
	public static void setListViewHeightBasedOnChildren(ListView listView, int height) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			totalHeight += height;
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// The height is the row count times height, plus one divider between each pair of rows: 4
		// rows of 50 with a 2-pixel divider give 206, and no rows give 0. The list must already
		// have layout params.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

}
