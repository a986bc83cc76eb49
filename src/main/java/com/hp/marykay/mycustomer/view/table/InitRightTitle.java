/*
 * Builds the right-hand header row of the table: one cell per column, from 0 up to the model's
 * column count, each added in order to the given LinearLayout at construction. For each column,
 * getView resolves that column's map from the top data and picks a cell layout by its "identifier"
 * string. It then takes a pooled ListWidgetCell or builds one from the table's layout definition,
 * binds the data, and sizes it to cell width by top height. The constructor passes no convertView,
 * so no cell returns to the pool during construction and every column gets a newly built cell.
 */
package com.hp.marykay.mycustomer.view.table;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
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

public class InitRightTitle {
	/**
	 * Pool of idle cells keyed by identifier; getView pushes a layout's previous cell here and
	 * pops new cells from it.
	 */
	private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<String, ArrayList<ListWidgetCell>>();
	LinearLayout content;
	TableModel model;
	TableWidget mTableWidget;
	public InitRightTitle(LinearLayout content, TableWidget mTableWidget){
		this.content = content;
		model = (TableModel) mTableWidget.getModel();
		this.mTableWidget = mTableWidget;
		
		reuseMap.clear();
		
		for(int i=0;i<model.get__column_count();i++){
			content.addView(getView(i, null));
		}
		
	}
	
	/**
	 * Pops the last pooled cell for the identifier, or null; the first lookup registers an empty
	 * list.
	 */
	private  ListWidgetCell getReuseCell(String identifier) {
		ArrayList<ListWidgetCell> list = reuseMap.get(identifier);
		if (list == null) {
			list = new ArrayList<ListWidgetCell>();
			reuseMap.put(identifier, list);
		}
		return (list.size() > 0) ? list.remove(list.size() - 1) : null;
	}
	/**
	 * Returns a cell to the end of its identifier's list, where getReuseCell takes it next.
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
	 * Creates a cell around a widget built from the model in the table's page sandbox, with the
	 * widget's view made before it is attached.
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
		return view;
	}
	
	//参数有两个一个是下列表数据类型为Object一个是第几列
	public Map<?, ?> getMap(Object obj, Object row) {
		// A LuaFunction source is called with the table widget and the boxed column number and
		// replaced by its result; only a Map result is returned, anything else yields null.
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
	 * String overload, chosen for identifier lookups; passes the identifier to the Lua function
	 * instead of a column.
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
	
	//取应该列的数据
	public Object getItem(int col) {
		// Null when the model has no top data source.
		Map<?, ?> data = null;
		Object datasource = model.get__top_data();
		if (datasource != null) {
				data = getMap(datasource, col);
		}
		return data;
	}
	
	public View getView(int position, View convertView) {

		// Every column cell gets the shared cell width; the height below comes from the top header
		// height.
		int cell__width = (int) model.get__cell_width();
		FrameLayout layout = null;
		if (convertView != null && convertView instanceof FrameLayout) {
			layout = (FrameLayout) convertView;
		} else {
			layout = new EOSLayout(RuntimeContext.getContext());
		}
		// Any cell this layout held before goes back to the pool before a cell is chosen for the
		// new position.
		ListWidgetCell tmpview = (ListWidgetCell) layout.getTag();
		if (tmpview != null) {
			returnReuseCell(tmpview);
		}
		Map<?, ?> data = (Map<?, ?>) getItem(position);
		if (data == null) {
			// No data for the column yields an empty FrameLayout in the row.
			layout = new FrameLayout(RuntimeContext.getRootActivity());
		} else {
			String type = null;
			Object typeobj = data.get("identifier");
			if (typeobj != null && typeobj instanceof String) {
				type = (String) typeobj;
			}
			int lv__height = (int) model.get__top_height();
			// Pooled cells are matched by identifier, so columns with the same identifier can
			// share cells across rebinds.
			ListWidgetCell oldview = this.getReuseCell(type);
			if (oldview == null) {
				UIModel lv__model = null;
				// Building a new cell needs left data and a String identifier; its model is parsed
				// from the layout entry returned for that identifier.
				if (model.get__left_data() != null && type != null) {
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
			// The tag records the hosted cell, or null, for the next reuse of this layout.
			layout.setTag(oldview);
			if (oldview != null) {
				if (oldview.getParent() != null) {
					((ViewGroup) oldview.getParent()).removeView(oldview);
				}
				layout.addView(oldview);
				AbstractUIWidget<?> w = oldview.getWidget();
				if (w != null) {
					// Binding happens with layout suspended; the widget is then measured against
					// cell width by top height and its rect reloaded.
					w.suspendLayout();
					w.setDataProvider(data);
					w.resumeLayout();
					ERect ret = w.measureRect(new ESize(cell__width,lv__height));
					w.setCurrentRect(ret);
					w.reloadRect();
					// The widget's inner view is moved out of any previous parent and added to the
					// layout next to the cell, since a View may have only one parent.
					if (w.innerView().getParent() != null) {
						((ViewGroup) w.innerView().getParent()).removeView(w.innerView());
					}
					layout.addView(w.innerView());
				} else {
					System.err.println("widget is null");
				}
			}
		}
		return layout;
	}
}
