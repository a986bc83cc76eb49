/*
 * Builds the single left-hand header cell of the table from column 0 of the top data and adds it
 * to the given LinearLayout at construction. getView resolves the column's data map and picks a
 * cell layout by the map's "identifier" string. It then takes a pooled ListWidgetCell for that
 * identifier or builds a new one from the table's layout definition, binds the data, and sizes the
 * widget to the left width by the top height. reuseMap is the per-identifier pool that getView
 * pushes to and pops from. The getMap overloads accept either a plain Map or a LuaFunction that
 * returns one.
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

public class InitLeftTitle {
	private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<String, ArrayList<ListWidgetCell>>();
	private ArrayList<ListWidgetCell> allCells = new ArrayList<ListWidgetCell>();
	LinearLayout content;
	TableModel model;
	TableWidget mTableWidget;
	public InitLeftTitle(LinearLayout content, TableWidget mTableWidget){
		this.content = content;
		model = (TableModel) mTableWidget.getModel();
		this.mTableWidget = mTableWidget;
		
		content.addView(getView(0, null));
	}
	/**
	 * Pops the most recently returned cell for the identifier, or null if there is none; the first
	 * lookup registers an empty list. A null identifier is a valid HashMap key here.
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
	 * Pushes a cell back onto its identifier's pool so getReuseCell can hand it out again.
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
	 * Wraps a new widget built from the model in the table's page sandbox; createView runs before
	 * setWidget, so the cell receives a widget whose view already exists.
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
	
	/**
	 * A LuaFunction is called with the table widget and the row, and its result replaces obj; only
	 * a Map result is returned, anything else gives null. Passing an int boxes it to Integer,
	 * which selects this overload.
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
	 * Same as the row overload but passes the identifier to the Lua function; a String argument
	 * selects this more specific overload.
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
	
	/**
	 * Reads the top data source, not the left one, so the header shows column col of the top data;
	 * returns null when there is no source.
	 */
	public Object getItem(int col) {
		Map<?, ?> data = null;
		Object datasource = model.get__top_data();
		if (datasource != null) {
				data = getMap(datasource, col);
		}
		return data;
	}
	
	public View getView(int position, View convertView) {
		int cell__width = (int) model.get__left_width();
		FrameLayout layout = null;
		// A reused FrameLayout carries its previous cell in its tag, and that cell goes back to
		// the pool first, so this call may pick the same cell again.
		if (convertView != null && convertView instanceof FrameLayout) {
			layout = (FrameLayout) convertView;
		} else {
			layout = new EOSLayout(RuntimeContext.getContext());
		}
		ListWidgetCell tmpview = (ListWidgetCell) layout.getTag();
		if (tmpview != null) {
			returnReuseCell(tmpview);
		}
		Map<?, ?> data = (Map<?, ?>) getItem(position);
		// With no data for the position, an empty FrameLayout is returned instead.
		if (data == null) {
			layout = new FrameLayout(RuntimeContext.getRootActivity());
		} else {
			String type = null;
			// A missing or non-String identifier leaves type null, and then no new cell is built.
			Object typeobj = data.get("identifier");
			if (typeobj != null && typeobj instanceof String) {
				type = (String) typeobj;
			}
			int lv__height = (int) model.get__top_height();
			ListWidgetCell oldview = this.getReuseCell(type);
			if (oldview == null) {
				UIModel lv__model = null;
				// A new cell needs both left data and an identifier; its widget model is parsed
				// from the layout entry for that identifier.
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
			// The tag is set even when no cell was found, so a later reuse of this layout finds
			// null and returns nothing to the pool.
			layout.removeAllViews();
			layout.setTag(oldview);
			if (oldview != null) {
				// A View can have only one parent, and addView throws if the pooled cell is still
				// attached elsewhere.
				if (oldview.getParent() != null) {
					((ViewGroup) oldview.getParent()).removeView(oldview);
				}
				layout.addView(oldview);
				AbstractUIWidget<?> w = oldview.getWidget();
				if (w != null) {
					// Data is bound with layout suspended; the widget is then measured against
					// left width by top height and its rect applied.
					w.suspendLayout();
					w.setDataProvider(data);
					w.resumeLayout();
					ERect ret = w.measureRect(new ESize(cell__width,lv__height));
					w.setCurrentRect(ret);
					w.reloadRect();

				} else {
					System.err.println("widget is null");
				}
			}
		}
		return layout;
	}

}
