/*
 * Supplies the rows of a table list in which each row has a fixed left cell and a horizontally
 * scrolling band of column cells. getView inflates or recycles a row, fills the left area through
 * getViewLeft and fills the band through the per-column getView. Both build a cell the same way:
 * they fetch row data from the TableModel, either directly or by calling a Lua function through
 * getMap, and pick a cell by the data's "identifier" key. The cell comes from the reuse pool or is
 * created from the model's layout, and the data is then bound and measured. Cells move between
 * rows through reuseMap, and all rows' scroll views share the views map so they scroll together.
 */
package com.hp.marykay.mycustomer.view.table;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ListWidgetCell;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;
import com.hp.marykay.mycustomer.model.TableModel;
import com.hp.marykay.mycustomer.widget.TableWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyRightAdapter extends BaseAdapter {

	private static final String TAG = "TableAdapter";

	private TableModel model;
	private TableWidget mTableWidget;
	public ScreenScale scale;
	
	/**
	 * Used as a set of every inflated row's scroll view, with empty-string values; each scroll
	 * view holds this same map and scrolls all the others in it when it moves.
	 */
	public  HashMap<SyncHorizontalScrollView, String> views = new HashMap<SyncHorizontalScrollView, String>();

	public MyRightAdapter(TableWidget widget,TableModel model) {
		this.mTableWidget = widget;
		this.model = model;
		this.scale =widget.getPageSandbox().getAppSandbox().scale;
	}

	/**
	 * Idle cells keyed by identifier; a cell sits here only while no layout is tagged with it, and
	 * getReuseCell hands back the most recently returned one.
	 */
	private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<String, ArrayList<ListWidgetCell>>();

	/**
	 * Every cell ever created is appended here; nothing in this class removes from it.
	 */
	private ArrayList<ListWidgetCell> allCells = new ArrayList<ListWidgetCell>();

	/**
	 * Builds a new cell whose widget comes from cellModel in the table's page sandbox, and creates
	 * its view once. The cell is added to allCells but not to the pool, so the caller owns it
	 * until it calls returnReuseCell.
	 */
	private ListWidgetCell createReuseCell(String identifier, UIModel cellModel) {
		ListWidgetCell view = new ListWidgetCell(RuntimeContext.getContext());

		view.setWillNotDraw(true);

		view.setAlwaysDrawnWithCacheEnabled(true);

		view.setClipChildren(true);

		view.identifier = identifier;

		AbstractUIWidget<?> widget = WidgetFactory.createWidget(cellModel,
				view, mTableWidget.getPageSandbox());

		long s = System.currentTimeMillis();

		widget.createView();

		view.setWidget(widget);

		allCells.add(view);

		return view;
	}

	/**
	 * Pops the last idle cell for this identifier, or returns null when none is idle; a missing
	 * list is created first so later returns have a place. A null identifier is a valid HashMap
	 * key but only ever yields null here, since cells are created only with a non-null identifier.
	 */
	private ListWidgetCell getReuseCell(String identifier) {
		ArrayList<ListWidgetCell> list = reuseMap.get(identifier);
		if (list == null) {
			list = new ArrayList<ListWidgetCell>();
			reuseMap.put(identifier, list);
		}

		if (list.size() > 0) {
			ListWidgetCell cell = list.remove(list.size() - 1);
			return cell;
		} else {
			return null;
		}
	}

	/**
	 * Puts a cell back under its own identifier; the list is not checked for the same cell, so
	 * each cell must be returned once per use.
	 */
	private void returnReuseCell(ListWidgetCell cell) {
		ArrayList<ListWidgetCell> list = reuseMap.get(cell.identifier);
		if (list == null) {
			list = new ArrayList<ListWidgetCell>();
			reuseMap.put(cell.identifier, list);
		}
		list.add(cell);
	}

	
	/**
	 * Left-column data for a row, taken from the model's left data through getMap with the row
	 * index; null when there is no left data or it gives no Map.
	 */
	public Object getItemLeft(int position) {
		Map<?, ?> map = null;
		Object cell_data = model.get__left_data();
		if (cell_data != null) {
			map = getMap(cell_data, position);
		}
		return map;
	}

	public View getViewLeft(int position, View convertView,
			ViewGroup parent) {
		// The unscaled model width is used only to measure the widget; the scaled width is applied
		// to the left area in getView.
		int cellWidth = (int)model.get__left_width();

		// Any FrameLayout convertView is reused; anything else, including null, gets a fresh
		// EOSLayout.
		FrameLayout layout = convertView == null
				|| !(convertView instanceof FrameLayout) ? new EOSLayout(
				RuntimeContext.getContext()) : (FrameLayout) convertView;

		// The cell this layout showed before goes back to the pool first, so it can be handed
		// straight back below when the new row uses the same identifier.
		ListWidgetCell view = (ListWidgetCell) layout.getTag();
		if (view != null) {
			returnReuseCell(view);
		}

		Map<?, ?> item = (Map<?, ?>) getItemLeft(position);
		if (item == null) {
			// A row without left data yields an empty FrameLayout with no cell; the old cell is
			// already pooled.
			layout = new FrameLayout(RuntimeContext.getRootActivity());
		} else {
			String identifier = null;
			Object temp = item.get("identifier");
			if (temp != null && temp instanceof String) {
				identifier = (String) temp;
			}

			int cellHeight = (int) model.get__cell_height();

			view = getReuseCell(identifier);

			UIModel cm = null;
			// A new cell is built only when the pool is empty and the layout resolves this
			// identifier to a Map, which is parsed into a UIModel.
			if (view == null) {
				if ((model.get__layout()) != null
						&& identifier != null) {
					Map<String, ?> cellmodelmap = (Map<String, ?>) getMap((model.get__layout()), identifier);
					if (cellmodelmap != null) {
						cm = WidgetFactory.createModel(ModelDataFactory
								.parse(cellmodelmap));
					}
				}
			}

			if (view == null && cm != null) {
				view = createReuseCell(identifier, cm);
			}

			// The layout is emptied and tagged with its cell, or with null when none could be
			// made, so the next call on this layout knows what to return to the pool.
			layout.removeAllViews();

			layout.setTag(view);

			if (view != null) {
				// A view can have only one parent, so the cell is detached from wherever it was
				// shown before it is added here.
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				layout.addView(view);
				
				AbstractUIWidget<?> widget = view.getWidget();
				if (widget != null) {

					// Data is bound while layout is suspended; afterwards the widget is measured
					// against the cell size and its rect is applied.
					widget.suspendLayout();

					widget.setDataProvider(item);
					
					widget.resumeLayout();

					ERect measureRect = widget.measureRect(new ESize(cellWidth, cellHeight));
					widget.setCurrentRect(measureRect);

					widget.reloadRect();

					// The widget's inner view is likewise detached from any old parent and added
					// beside the cell.
					if (widget.innerView().getParent() != null) {
						((ViewGroup) widget.innerView().getParent())
								.removeView(widget.innerView());
					}

					layout.addView(widget.innerView());
				} else {
					System.err.println("widget is null");
				}
			} else {
				Log.e(TAG, "cell null.");
			}
		}
		
		return layout;
	}

	/**
	 * A LuaFunction is called with the table widget and data, and its result is used; any other
	 * value is used as is. Either way the result counts only if it is a Map, otherwise null is
	 * returned, and a plain Map comes back whole with data ignored.
	 */
	public Map<?, ?> getMap(Object obj, Object data) {
		Map<?, ?> map = null;
		if (obj != null) {
			if (obj instanceof LuaFunction) {
				LuaFunction lf = (LuaFunction) obj;
				
				obj = lf.executeWithReturnValue(mTableWidget, data);
				
			}
			
			if (obj instanceof Map<?, ?>) {
				map = (Map<?, ?>) obj;
			}
		}
		return map;
	}
	/**
	 * Same rule as above, passing both values to the Lua function; getItem calls it with row and
	 * column.
	 */
	public Map<?, ?> getMap(Object obj, Object data1, Object data2) {
		Map<?, ?> map = null;
		if (obj != null) {
			if (obj instanceof LuaFunction) {
				LuaFunction lf = (LuaFunction) obj;
				
				obj = lf.executeWithReturnValue(mTableWidget, data1, data2);
				
			}
			
			if (obj instanceof Map<?, ?>) {
				map = (Map<?, ?>) obj;
			}
		}
		return map;
	}

	/**
	 * Same rule with a string argument, used to resolve a cell identifier against the model's
	 * layout; when the layout is a plain Map, that whole map is returned rather than an entry for
	 * the identifier.
	 */
	public Map<?, ?> getMap(Object obj, String identifier) {
		Map<?, ?> map = null;
		if (obj != null) {
			if (obj instanceof LuaFunction) {
				LuaFunction lf = (LuaFunction) obj;
				
				obj = lf.executeWithReturnValue(mTableWidget, identifier);
				
			}
			
			if (obj instanceof Map<?, ?>) {
				map = (Map<?, ?>) obj;
			}
		}
		return map;
	}
	
	/**
	 * 根据position返回相应的Item对象
	 */
	@Override
	public Object getItem(int position) {
		// Returns the boxed row index, not row data; row data comes from getItemLeft and
		// getItem(position, col).
		return position;
	}
	
	/**
	 * Data for one column cell: the model's cell data resolved through getMap with row and column,
	 * or null when it is missing or not a Map.
	 */
	public Object getItem(int position,int col) {
		Map<?, ?> map = null;
		Object cell_data = model.get__cell_data();
		if (cell_data != null) {
			map = getMap(cell_data, position,col);
		}
		return map;
	}
	
	/**
	 * 返回item的总数
	 */
	@Override
	public int getCount() {
		return (int) model.get__row_count();
	}

	/**
	 * 返回item的ID
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Rows are always LinearLayouts inflated below, so a non-null convertView is cast without
		// a check.
		LinearLayout layout = (LinearLayout)convertView;
		if (layout == null) {
			layout = (LinearLayout) LayoutInflater.from(
					RuntimeContext.getRootActivity()).inflate(
					R.layout.layout_table_listitem, null);
			
			// A new row's scroll view is registered in the shared views map, given that map, and
			// moved to the last shared offset so it lines up with rows already on screen.
			SyncHorizontalScrollView scv = (SyncHorizontalScrollView) layout
					.findViewById(R.id.scroll_content);
			scv.item_width = scale.getActualLength(model
					.get__cell_width()) ;
			views.put(scv, "");
			
			scv.setScrollView(views);

			scv.scrollTo(SyncHorizontalScrollView.currentscroll, 0);
			
		}
		else {
			SyncHorizontalScrollView scv = (SyncHorizontalScrollView) layout
					.findViewById(R.id.scroll_content);
			// The column width is refreshed on recycled rows too, because checkPos snaps to it; it
			// is scaled through scale.getActualLength.
			scv.item_width = scale.getActualLength(model
					.get__cell_width()) ;
		}
		
		FrameLayout leftcontent = (FrameLayout) layout.findViewById(R.id.left_content);
		
		// An empty left area gets a new cell layout; otherwise the current child is passed in for
		// reuse and swapped out only when getViewLeft returns a different view, as it does when
		// the row has no left data.
		if (leftcontent.getChildCount() == 0) {
			leftcontent.addView(getViewLeft(position,null,leftcontent));
		}
		else {
			View left = getViewLeft(position,leftcontent.getChildAt(0),leftcontent);
			if (left != leftcontent.getChildAt(0)) {
				leftcontent.removeAllViews();
				leftcontent.addView(left);
			}
		}
		LinearLayout.LayoutParams leftparam = (LinearLayout.LayoutParams) leftcontent
				.getLayoutParams();
		// The left area's width comes from the model's left width, scaled; getViewLeft itself
		// measures with the unscaled width.
		leftparam.width = scale.getActualLength(model
				.get__left_width());
		
		LinearLayout content = (LinearLayout) layout
				.findViewById(R.id.content);
		
		int column = (int) model.get__column_count();
		
		// Content is cleared first, and both branches rebind the previous column cells where they exist.
		View[] old = new View[content.getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = content.getChildAt(i);
		}
		content.removeAllViews();
		// Old column views past the current column count will not be passed back in, so their
		// cells are pooled here. For example, with five old views and three columns, the cells of
		// old[3] and old[4] are returned, while old[0] to old[2] are reused as convertViews.
		for (int i = column; i < old.length; i++) {
			ListWidgetCell c = (ListWidgetCell) old[i].getTag();
			if (c != null) {
				returnReuseCell(c);
			}
		}
		
		if (content.getChildCount() != column) {
			for (int i = 0; i < column; i++) {
				// Each column view is built by the per-column getView, reusing the old view at the
				// same index when there is one.
				content.addView(getView(position, i, i < old.length ? old[i] : null));
			}
		}
		else {
			for (int i = 0; i < column; i++) {
				content.addView(getView(position, i, i < old.length ? old[i] : null));
			}
		}
				
		
		return layout;
	}
	
	public View getView(int position,int col, View convertView) {
		// The cell size is taken raw from the model for measuring, and scaled only for the layout
		// params set below.
		int cellWidth = (int) model.get__cell_width();
		int cellHeight = (int) model.get__cell_height();

		FrameLayout layout = convertView == null
				|| !(convertView instanceof FrameLayout) ? new EOSLayout(
				RuntimeContext.getContext()) : (FrameLayout) convertView;

		ListWidgetCell view = (ListWidgetCell) layout.getTag();
		if (view != null) {
			returnReuseCell(view);
		}

		// Follows the same flow as getViewLeft, but the data comes from getItem with row and
		// column.
		Map<?, ?> item = (Map<?, ?>) getItem(position, col);
		if (item == null) {
			layout = new FrameLayout(RuntimeContext.getRootActivity());
		} else {
			String identifier = null;
			Object temp = item.get("identifier");
			if (temp != null && temp instanceof String) {
				identifier = (String) temp;
			}

			view = getReuseCell(identifier);

			UIModel cm = null;
			if (view == null) {
				if ((model.get__layout()) != null
						&& identifier != null) {
					Map<String, ?> cellmodelmap = (Map<String, ?>) getMap((model.get__layout()), identifier);
					if (cellmodelmap != null) {
						cm = WidgetFactory.createModel(ModelDataFactory
								.parse(cellmodelmap));
					}
				}
			}

			if (view == null && cm != null) {
				view = createReuseCell(identifier, cm);
			}

			layout.removeAllViews();

			layout.setTag(view);

			if (view != null) {
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				layout.addView(view);
				
				AbstractUIWidget<?> widget = view.getWidget();
				if (widget != null) {

					widget.suspendLayout();

					widget.setDataProvider(item);
					
					widget.resumeLayout();

					ERect measureRect = widget.measureRect(new ESize(cellWidth, cellHeight));
					widget.setCurrentRect(measureRect);

					widget.reloadRect();

					// Only columns that got a cell receive this fixed scaled size as a child of
					// the row's LinearLayout content.
					layout.setLayoutParams(new LinearLayout.LayoutParams(scale.getActualLength(cellWidth),
							scale.getActualLength(cellHeight)));
					
					if (widget.innerView().getParent() != null) {
						((ViewGroup) widget.innerView().getParent())
								.removeView(widget.innerView());
					}

					layout.addView(widget.innerView());
				} else {
					System.err.println("widget is null");
				}
			} else {
				Log.e("right Adapter", "cell null.");
			}
		}
		
		return layout;
	}

	static class ViewHold {

		TextView textView0;
		TextView textView1;
		TextView textView2;
		TextView textView3;
		TextView textView4;
		TextView textView5;
	}
}
