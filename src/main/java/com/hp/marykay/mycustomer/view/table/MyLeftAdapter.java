/*
 * Adapter that supplies the table's left-column rows to a ListView. getCount reports the model's
 * row count, getItem resolves each row's map from the left data, and getView turns that map into a
 * sized, data-bound widget cell. Cells are pooled per "identifier" string in reuseMap and go back
 * to the pool when the ListView recycles a row's FrameLayout. A new cell is built from the table's
 * layout definition only when the pool for that identifier is empty. allCells keeps every cell
 * this adapter creates.
 */
package com.hp.marykay.mycustomer.view.table;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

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
import com.hp.marykay.mycustomer.model.TableModel;
import com.hp.marykay.mycustomer.widget.TableWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyLeftAdapter extends BaseAdapter{

	private final static String TAG = "TableAdapter";
	/**
	 * Copied from the table widget when the adapter is built.
	 */
	public ScreenScale scale;
	private TableWidget mTableWidget;
	private TableModel model;
	private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<String, ArrayList<ListWidgetCell>>();
	private ArrayList<ListWidgetCell> allCells = new ArrayList<ListWidgetCell>();
	
	public MyLeftAdapter(TableWidget mTable) {
		super();
		mTableWidget = mTable;
		scale = mTable.scale;
		model = (TableModel) mTableWidget.getModel();
	}
	
	/**
	 * Builds a cell hosting a widget made from the model in the table's page sandbox and records
	 * it in allCells; createView runs before setWidget.
	 */
	private ListWidgetCell createReuseCell(String identifier, UIModel m) {
		ListWidgetCell view = new ListWidgetCell(RuntimeContext.getContext());
		view.setWillNotDraw(true);
		view.setAlwaysDrawnWithCacheEnabled(true);
		view.setClipChildren(true);
		view.identifier = identifier;
		AbstractUIWidget<?> widget = WidgetFactory.createWidget(m, view, mTableWidget.getPageSandbox());
		System.currentTimeMillis();
		widget.createView();
		view.setWidget(widget);
		allCells.add(view);
		return view;
	}

	/**
	 * Last-in first-out pop from the identifier's pool; returns null when the pool is empty, and
	 * the first lookup registers an empty list.
	 */
	private ListWidgetCell getReuseCell(String identifier) {
		ArrayList<ListWidgetCell> list = reuseMap.get(identifier);
		if (list == null) {
			list = new ArrayList<ListWidgetCell>();
			reuseMap.put(identifier, list);
		}
		return (list.size() > 0) ? list.remove(list.size() - 1) : null;
	}

	/**
	 * Pushes a cell back onto its identifier's pool; getView does this for the cell a recycled
	 * layout still holds.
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
	 * A LuaFunction source is called with the table widget and row and its result used; a non-Map
	 * result or a null source gives null. The boxed int position selects this overload.
	 */
	public Map<?, ?> getMap(Object obj, Object row) {
		Map ret = null;
		if (obj != null) {
			if (obj instanceof LuaFunction) {
				LuaFunction func = (LuaFunction) obj;
				Object tmp = func.executeWithReturnValue(mTableWidget, row);
				obj = tmp;
			}
			if (obj instanceof Map) {
				ret = (Map) obj;
			}
		}
		return ret;
	}

	/**
	 * String overload for layout lookups: the Lua function receives the identifier and must return
	 * the cell's layout map.
	 */
	public Map<?, ?> getMap(Object obj, String identifier) {
		Map ret = null;
		if (obj != null) {
			if (obj instanceof LuaFunction) {
				LuaFunction func = (LuaFunction) obj;
				Object tmp = func.executeWithReturnValue(mTableWidget,
						identifier);
				obj = tmp;
			}
			if (obj instanceof Map) {
				ret = (Map) obj;
			}
		}
		return ret;
	}
	
	@Override
	public int getCount() {
		return (int) model.get__row_count();
	}

	@Override
	public Object getItem(int position) {
		Map<?, ?> data = null;
		// Rows come from the left data source; null when there is none, and getView then shows an
		// empty layout.
		Object datasource = model.get__left_data();
		if (datasource != null) {
				data = getMap(datasource, position);
		}
		return data;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Left column width; the row height is the model's cell height.
		int cell__width = (int) model.get__left_width();
		FrameLayout layout = null;
		if (convertView != null && convertView instanceof FrameLayout) {
			layout = (FrameLayout) convertView;
		} else {
			layout = new EOSLayout(RuntimeContext.getContext());
		}
		// The cell a recycled row held goes back to the pool before the new row picks one, so it
		// can be taken again at once. Example: a recycled row that held a "name" cell and now
		// shows another "name" row gets that same cell back.
		ListWidgetCell tmpview = (ListWidgetCell) layout.getTag();
		if (tmpview != null) {
			this.returnReuseCell(tmpview);
		}
		Map<?, ?> data = (Map<?, ?>) getItem(position);
		if (data == null) {
			// Null row data gives an empty, untagged FrameLayout.
			layout = new FrameLayout(RuntimeContext.getRootActivity());
		} else {
			String type = null;
			Object typeobj = data.get("identifier");
			if (typeobj != null && typeobj instanceof String) {
				type = (String) typeobj;
			}
			int lv__height = (int) model.get__cell_height();
			ListWidgetCell oldview = this.getReuseCell(type);
			if (oldview == null) {
				UIModel lv__model = null;
				// A new cell needs a layout source and a String identifier; getMap resolves the
				// layout entry for that identifier, which is parsed into the widget model.
				if (model.get__layout() != null && type != null) {
					Map<String, ?> cell__modelMap = (Map<String, ?>) getMap(model.get__layout(), type);
					if (cell__modelMap != null) {
						lv__model = WidgetFactory.createModel(ModelDataFactory.parse(cell__modelMap));
					}
				}
				if (oldview == null && lv__model != null) {
					oldview = this.createReuseCell(type, lv__model);
				}
			}
			layout.removeAllViews();
			// The tag is set even to null, so the next recycle knows whether there is a cell to
			// return.
			layout.setTag(oldview);
			if (oldview != null) {
				if (oldview.getParent() != null) {
					((ViewGroup) oldview.getParent()).removeView(oldview);
				}
				layout.addView(oldview);
				AbstractUIWidget<?> w = oldview.getWidget();
				if (w != null) {
					// Data is bound with layout suspended; the widget is measured against left
					// width by cell height and its rect applied.
					w.suspendLayout();
					w.setDataProvider(data);
					w.resumeLayout();
					ERect ret = w.measureRect(new ESize(cell__width,lv__height));
					w.setCurrentRect(ret);
					w.reloadRect();
					// The inner view is moved from any former parent and added to the row, since a
					// View can have only one parent.
					if (w.innerView().getParent() != null) {
						((ViewGroup) w.innerView().getParent()).removeView(w.innerView());
					}
					layout.addView(w.innerView());
				} else {
					System.err.println("widget is null");
				}
			} else {
				// Reached when no pooled cell exists and no layout model could be built for the
				// identifier.
				Log.e(TAG, "cell null.");
			}
		}
		return layout;
	}
}
