/*
 * Renders a scriptable, sectioned list with pinned section headers, pull-to-refresh and an
 * optional alphabet index bar, driven either by a data map passed to setDataProvider or by Lua
 * values and callbacks stored on the model. setDataProvider groups the map's items into
 * ListSectionModel entries, sorts them by order and swaps them into sectionList on the UI thread.
 * The inner SectionedAdapter then reads counts and row maps from the Lua values when they are set,
 * and otherwise from sectionList. Each row, section header and option view is a widget built from
 * a UIModel template, wrapped in a ListWidgetCell, pooled per identifier in reuseMap and measured
 * at the list width in reference units. createListView must run, as onCreateView does, before the
 * list, adapter and refresh callbacks are used, and heights caches row heights until a reload or
 * new data clears it.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.SectionListModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.PinnedHeaderListView;
import com.hp.eos.android.view.SectionedBaseAdapter;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.view.draglist.DragSortListView;
import com.hp.eos.view.refreshable.LoadingLayout;
import com.hp.eos.view.refreshable.PullInfoBase;
import com.hp.eos.view.refreshable.PullToRefreshBase;
import com.hp.eos.view.refreshable.PullToRefreshPinnedSectionListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SectionListWidget extends AbstractUIWidget<SectionListModel> implements ListWidgetDelegate,
		PullInfoBase {

	private final String TAG = "SectionListWidget";

	/**
	 * One group of rows: the section key from the data, header and footer maps copied from the
	 * sections info, the row maps grouped into it, and the order used to sort sections; the
	 * adapter falls back to these fields when the matching Lua values are unset.
	 */
	public static class ListSectionModel {

		public ListSectionModel(String secion) {
			this.secion = secion;
		}

		private String secion;
		private Map<Object, Object> header = new HashMap<Object, Object>(2);
		private Map<Object, Object> footer = new HashMap<Object, Object>(2);
		private List<Map<?, ?>> items = new ArrayList<Map<?, ?>>(2);
		/**
		 * Sort key parsed in setDataProvider; a section created only because an item named it
		 * keeps 0.
		 */
		private int order;

		public Map<Object, Object> getHeader() {
			return header;
		}

		public void setHeader(Map<Object, Object> header) {
			this.header = header;
		}

		public Map<Object, Object> getFooter() {
			return footer;
		}

		public void setFooter(Map<Object, Object> footer) {
			this.footer = footer;
		}

		public List<Map<?, ?>> getItems() {
			return items;
		}

		public void setItems(List<Map<?, ?>> items) {
			this.items = items;
		}

		public String getSecion() {
			return secion;
		}

		public void setSecion(String secion) {
			this.secion = secion;
		}

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}
	}

	/**
	 * Refresh view handed to onRefresh; closeDragDown completes the refresh on it, so it stays
	 * null until the first pull.
	 */
	public PullToRefreshBase<ListView> currentrefreshView;
	/**
	 * First LoadingLayout handed to setLoadingLayout; getPullDragDownView adds the pull-down cell
	 * to it.
	 */
	public LoadingLayout pullView;
	/**
	 * Cell holding the pull-down widget; once it is set, getPullDragDownView builds nothing more.
	 */
	ListWidgetCell cell_view;
	boolean isreload;
	public float pull_height;
	/**
	 * Pixel height of the measured pull-down widget, reported by getPullMaxScoller; 0 until
	 * getPullDragDownView has measured it.
	 */
	private int maxScoller;

	/**
	 * Adapter for the pinned-header list: each count and data callback prefers the matching Lua
	 * value on the model and otherwise falls back to sectionList, and views are built from pooled
	 * cells whose widgets are re-fed and re-measured on every bind. It is also the drop listener
	 * for dragged rows.
	 */
	public class SectionedAdapter extends SectionedBaseAdapter implements DragSortListView.DropListener {

		/**
		 * Cached from the app sandbox on the first view request; converts between device pixels
		 * and the reference lengths widgets are laid out in.
		 */
		public ScreenScale scale;

		/**
		 * Row data comes from row_data when set (a Lua function is called with section and
		 * position), else from the grouped items; a non-map result yields null, which getItemView
		 * turns into a blank row.
		 */
		@Override
		public Object getItem(int section, int position) {
			Map<?, ?> map;
			if (model.row_data != null) {
				map = getMap(model.row_data, SectionListWidget.this, section, position);
			} else {
				ListSectionModel sectionItem = sectionList.get(section);
				map = sectionItem.items.get(position);
			}
			return map;
		}

		@Override
		public long getItemId(int section, int position) {
			return section + position;
		}

		/**
		 * A section_count result that is not a number counts as 0 sections.
		 */
		@Override
		public int getSectionCount() {
			int count;
			if (model.section_count != null) {
				count = getInteger(model.section_count, SectionListWidget.this, null, null);
			} else {
				count = sectionList.size();
			}
			return count;
		}

		/**
		 * row_count is evaluated per section; without it the count is the grouped item count, so
		 * section must then be a valid index into sectionList.
		 */
		@Override
		public int getCountForSection(int section) {
			int count;
			if (model.row_count != null) {
				Object obj = model.row_count;
				count = getInteger(obj, SectionListWidget.this, section, null);
			} else {
				count = sectionList.get(section).items.size();
			}
			return count;
		}

		/**
		 * Binds one row: the recycled FrameLayout's old cell goes back to the pool first, then a
		 * cell is chosen by identifier, fed the row map and measured at the list width and the row
		 * height.
		 */
		@Override
		public View getItemView(int section, int position, View convertView, ViewGroup parent) {
			int listWidth = listView.getWidth();
			if (scale == null) {
				scale = pageSandbox.getAppSandbox().scale;
			}
			float baseWidth = scale.getRefLength(listWidth);
			// A recycled container is kept so the list can reuse it; its tag holds the cell it
			// last showed.
			FrameLayout layout = (convertView != null && convertView instanceof FrameLayout) ? (FrameLayout) convertView
					: new FrameLayout(RuntimeContext.getContext());
			ListWidgetCell view = (ListWidgetCell) layout.getTag();
			int height = 0;
			// Returning the old cell first lets the lookup below hand the same cell straight back,
			// since the pool is taken from its end.
			if (view != null) {
				// 回收
				returnReuseCell(view);
			}
			Map<?, ?> map = (Map<?, ?>) getItem(section, position);
			// With no row map, a fresh empty container is returned and the old cell stays in the
			// pool.
			if (map == null) {
				layout = new FrameLayout(RuntimeContext.getRootActivity());
			} else {
				Object identifierObject = map.get("identifier");
				String identifier = null;
				if (identifierObject != null && identifierObject instanceof String) {
					identifier = (String) identifierObject;
				}

				// Heights are cached per "section_position" key, e.g. "2_5", so row_height runs
				// once per row until heights is cleared; without row_height the height stays 0
				// here and may come from the template below.
				if (heights.get(section + "_" + position) == null) {
					if (model.row_height != null) {
						height = getInteger(model.row_height, SectionListWidget.this, section, position);
						heights.put(section + "_" + position, height);
					}
				} else {
					height = heights.get(section + "_" + position);
				}

				// Pooled cells are shared by every row with the same identifier, so a cell taken
				// here may still be attached to another container.
				view = getReuseCell(identifier);
				if (view == null) {
					UIModel cm = null;
					// row_layout is called with the identifier, not the position, so it describes
					// a layout per cell type.
					if (model.row_layout != null && identifier != null) {
						Map<String, ?> cellmodelmap = (Map<String, ?>) getMap(model.row_layout, SectionListWidget.this,
								identifier, null);
						if (cellmodelmap != null) {
							cm = WidgetFactory.createModel(ModelDataFactory.parse(cellmodelmap));
						}
					}

					// Without a row_layout template the cell type follows the position in the
					// section: with 3 rows and all templates set, position 0 uses the header
					// template, 2 the footer and 1 the body; a section with one row always uses
					// the body template.
					if (cm == null) {
						int childrenCount = getCountForSection(section);
						try {
							if (position == 0 && childrenCount > 1 && model.getHeader() != null) {
								identifier = "CellTypeHeader";
								cm = ((UIModel) model.getHeader().clone());
							} else if (position == (childrenCount - 1) && childrenCount > 1 && model.getFooter() != null) {
								identifier = "CellTypeFooter";
								cm = ((UIModel) model.getFooter().clone());
							} else {
								identifier = "CellTypeBody";
								cm = ((UIModel) model.getBody().clone());
							}
						} catch (CloneNotSupportedException e) {
						}
						// When row_height gave nothing, the template's own height is used.
						if (height == 0) {
							height = (int) cm.getHeight().value;
						}
						// The identifier now names the template type, so the pool is checked again
						// before a new cell is built.
						view = getReuseCell(identifier);
					}
					if (view == null && cm != null) {
						view = createReuseCell(identifier, cm);
					}
				}
				// The container is emptied and re-tagged even when no cell was found, so its tag
				// always names the cell it now shows, or null.
				layout.removeAllViews();
				layout.setTag(view);
				if (view != null) {
					// An Android view can have only one parent, so a pooled cell still inside
					// another container is detached before it is added.
					if (view.getParent() != null) {
						((ViewGroup) view.getParent()).removeView(view);
					}
					layout.addView(view);
					AbstractUIWidget<?> widget = view.getWidget();
					if (widget != null) {
						widget.suspendLayout();
						// doResetBeforeDataProvider runs only while sectionList is empty.
						if (sectionList.size() == 0) {
							widget.doResetBeforeDataProvider();
						}
						widget.setDataProvider(map);
						widget.resumeLayout();
						// The widget is measured at the list width converted to reference units
						// and at the cached or template height; 0 is passed when neither supplied
						// a height.
						ERect rect = widget.measureRect(new ESize(baseWidth, height));
						widget.setCurrentRect(rect);
						widget.reloadRect();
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
		 * Builds the pinned header for a section: with no section header template every section
		 * gets a zero-height placeholder, otherwise a pooled "SectionHeader" cell is fed the
		 * header map and the container is sized to its measured height.
		 */
		@Override
		public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
			int listWidth = listView.getWidth();
			if (scale == null) {
				scale = pageSandbox.getAppSandbox().scale;
			}
			float baseWidth = scale.getRefLength(listWidth);
			FrameLayout layout = null;
			if (model.getSectionHeader() == null) {
				FrameLayout empty = new FrameLayout(listView.getContext());
				empty.setLayoutParams(new AbsListView.LayoutParams(listWidth, 0));
				layout = empty;
			} else {
				layout = (convertView != null && convertView instanceof FrameLayout) ? (FrameLayout) convertView
						: new FrameLayout(RuntimeContext.getContext());
				ListWidgetCell view = (ListWidgetCell) layout.getTag();
				if (view != null) {
					// 回收
					returnReuseCell(view);
				}
				Map<?, ?> map = null;
				// section_header_data is called with the section index; otherwise the grouped
				// section's header map is used, and with no grouped sections the map stays null.
				if (model.section_header_data != null) {
					map = getMap(model.section_header_data, SectionListWidget.this, section, null);
				} else {
					if (sectionList.size() != 0) {
						map = sectionList.get(section).header;
					}
				}
				// An empty or missing header map gives a fresh, unsized container, so such
				// sections show no header content.
				if (map != null && map.size() != 0) {

					int height = 0;
					// section_header_height wins; a result of 0 falls back to the template height
					// when a new cell is built.
					if (model.section_header_height != null) {
						height = getInteger(model.section_header_height, SectionListWidget.this, section, null);
					}
					String identifier = "SectionHeader";
					view = getReuseCell(identifier);
					if (view == null && model.getSectionHeader() != null) {
						try {
							UIModel cm = (UIModel) model.getSectionHeader().clone();
							if (height == 0 && cm != null) {
								height = (int) cm.getHeight().value;
							}
							view = createReuseCell(identifier, cm);
						} catch (CloneNotSupportedException e) {

						}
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
							if (sectionList.size() == 0) {
								widget.doResetBeforeDataProvider();
							}
							widget.setDataProvider(map);
							widget.resumeLayout();
							ERect rect = widget.measureRect(new ESize(baseWidth, height));
							widget.createView();
							widget.setCurrentRect(rect);
							widget.reloadRect();
							// Unlike rows, the header container gets explicit list params, with
							// the measured height converted back to pixels.
							layout.setLayoutParams(new AbsListView.LayoutParams(listWidth,
									scale.getActualLength(rect.height)));
						} else {
							System.err.println("widget is null");
						}
					} else {
						Log.e(TAG, "cell null.");
					}
				} else {
					layout = new FrameLayout(RuntimeContext.getRootActivity());
				}
			}
			return layout;
		}

		/**
		 * Builds the option view for a row (note the position-then-section argument order): the
		 * template comes from row_action called with section and position, all option views share
		 * the "optionview" pool, and the widget gets no row data.
		 */
		@Override
		public View getOptionContentView(int position, int section, View convertView) {
			int listWidth = listView.getWidth();
			if (scale == null) {
				scale = pageSandbox.getAppSandbox().scale;
			}
			float baseWidth = scale.getRefLength(listWidth);
			FrameLayout layout = (convertView != null && convertView instanceof FrameLayout) ? (FrameLayout) convertView
					: new FrameLayout(RuntimeContext.getContext());
			ListWidgetCell view = (ListWidgetCell) layout.getTag();
			int height = 0;
			if (view != null) {
				// 回收
				returnReuseCell(view);
			}
			Object identifierObject = "optionview";
			String identifier = null;
			if (identifierObject != null && identifierObject instanceof String) {
				identifier = (String) identifierObject;
			}

			// Uses the same heights cache entry as the row with that section and position.
			if (heights.get(section + "_" + position) == null) {
				if (model.row_height != null) {
					height = getInteger(model.row_height, SectionListWidget.this, section, position);
					heights.put(section + "_" + position, height);
				}
			} else {
				height = heights.get(section + "_" + position);
			}

			view = getReuseCell(identifier);
			if (view == null) {
				UIModel cm = null;
				if (model.row_action != null && identifier != null) {
					Map<String, ?> cellmodelmap = (Map<String, ?>) getMap(model.row_action, SectionListWidget.this,
							section, position);
					if (cellmodelmap != null) {
						cm = WidgetFactory.createModel(ModelDataFactory.parse(cellmodelmap));
					}
				}
				if (view == null && cm != null) {
					view = createReuseCell(identifier, cm);
				}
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
					if (sectionList.size() == 0) {
						widget.doResetBeforeDataProvider();
					}
					widget.resumeLayout();
					ERect rect = widget.measureRect(new ESize(baseWidth, height));
					widget.setCurrentRect(rect);
					widget.reloadRect();
					// The container is sized to the template's width and the measured height in
					// pixels, and that width is recorded in option_width under the same
					// "section_position" key for getOptionContentWidth.
					layout.setLayoutParams(new AbsListView.LayoutParams(scale.getActualLength(widget.model.width.value),
							scale.getActualLength(rect.height)));
					option_width.put(section + "_" + position, scale.getActualLength(widget.model.width.value));
				} else {
					System.err.println("widget is null");
				}
			} else {
				Log.e(TAG, "cell null.");
			}
			return layout;
		}

		/**
		 * Takes a flat list position, converts it to the row inside the given section and looks up
		 * the width recorded by getOptionContentView; rows never built report 0.
		 */
		@Override
		public int getOptionContentWidth(int position, int section) {
			int sectionpos = getPositionInSectionForPosition(position);
			return option_width.get(section + "_" + sectionpos) != null ? option_width.get(section + "_" + sectionpos) : 0;
		}

		/**
		 * Called after a drag with flat list positions; both ends are converted to section and row
		 * and passed, from then to, to the row_onmove Lua function. The shown code moves no data
		 * itself, so the callback has to change what the adapter reads before the refresh that
		 * follows.
		 */
		@Override
		public void drop(int from, int to) {
			int fromsection = getSectionForPosition(from);
			int tosection = getSectionForPosition(to);
			int fromposition = getPositionInSectionForPosition(from);
			int toposition = getPositionInSectionForPosition(to);
			if (model.row_onmove != null) {
				if (model.row_onmove instanceof LuaFunction) {
					((LuaFunction) model.row_onmove).executeWithoutReturnValue(SectionListWidget.this, fromsection,
							fromposition, tosection, toposition);
				}
			}
			// The refresh runs even without a callback and is followed by restroeHeaderSection, as
			// after every data change in this class.
			notifyDataSetChanged();
			listView.restroeHeaderSection();
		}

		/**
		 * row_moveable may be a constant or a Lua function of section and row; getBoolean decides
		 * how its result becomes a flag.
		 */
		public boolean getMoveAble(int section, int positioninsection) {
			return getBoolean(model.row_moveable, SectionListWidget.this, section, positioninsection);
		}

	}

	/**
	 * Pull-to-refresh wrapper around listView, created once by createListView and added to root in
	 * onCreateView.
	 */
	public PullToRefreshPinnedSectionListView mpPullToRefreshPinnedSectionListView;

	private SectionedAdapter expandableListAdapter;

	/**
	 * Optional header view; it is added to the list only if set before onCreateView.
	 */
	private ViewGroup headerView;

	/**
	 * Container returned by innerView, holding the refresh wrapper and, when indexable, the
	 * alphabet bar.
	 */
	public EOSLayout root;

	/**
	 * Idle cells per identifier; a cell is removed while it is shown and put back when its
	 * container is recycled.
	 */
	private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<String, ArrayList<ListWidgetCell>>();

	/**
	 * Every cell ever created, including the pull-down cell, so onDestroy can destroy each widget.
	 */
	private ArrayList<ListWidgetCell> allCells = new ArrayList<ListWidgetCell>();

	/**
	 * Row heights keyed "section_position", in the units row_height returns; cleared on new data
	 * and on reload.
	 */
	HashMap<String, Integer> heights = new HashMap<String, Integer>();
	HashMap<String, Integer> option_width = new HashMap<String, Integer>();

	/**
	 * Builds a new cell and its widget from a template; the cell does not enter the pool here, so
	 * the caller holds it until returnReuseCell.
	 */
	private ListWidgetCell createReuseCell(String identifier, UIModel m) {
		ListWidgetCell view = new ListWidgetCell(RuntimeContext.getContext());
		view.setWillNotDraw(true);
		view.setAlwaysDrawnWithCacheEnabled(true);
		view.setClipChildren(true);
		view.identifier = identifier;
		AbstractUIWidget<?> widget = WidgetFactory.createWidget(m, view, getPageSandbox());
		long start = System.currentTimeMillis();
		widget.createView();
		Log.d(TAG, "createReuseCell-------->" + (System.currentTimeMillis() - start));
		view.setWidget(widget);
		allCells.add(view);
		return view;
	}

	/**
	 * Takes the most recently returned cell for the identifier, or null when none is idle; a null
	 * identifier is a key of its own in the HashMap.
	 */
	private ListWidgetCell getReuseCell(String identifier) {
		ArrayList<ListWidgetCell> list = reuseMap.get(identifier);
		if (list == null) {
			list = new ArrayList<ListWidgetCell>();
			reuseMap.put(identifier, list);
		}
		if (list.size() > 0) {
			return list.remove(list.size() - 1);
		}
		return null;
	}

	/**
	 * Puts a cell back at the end of its identifier's pool, creating the pool on first use.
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
	 * Each Lua setter below releases the value it replaces through OSUtils.unref before storing
	 * the new one, which may be a constant or a Lua function; none of them refreshes the list,
	 * which picks the value up on its next bind or reload.
	 */
	public void _LUA_set__section_header_height(Object section_header_height) {
		OSUtils.unref(model.section_header_height);
		model.section_header_height = section_header_height;
	}

	public void _LUA_set__section_header_data(Object section_header_data) {
		OSUtils.unref(model.section_header_data);
		model.section_header_data = section_header_data;
	}

	public void _LUA_set__section_footer_height(Object section_footer_height) {
		OSUtils.unref(model.section_footer_height);
		model.section_footer_height = section_footer_height;
	}

	public void _LUA_set__section_count(Object section_count) {
		OSUtils.unref(model.section_count);
		model.section_count = section_count;
	}

	public Object _LUA_get__section_count() {
		return model.section_count;
	}

	public void _LUA_set__row_count(Object row_count) {
		OSUtils.unref(model.row_count);
		model.row_count = row_count;
	}

	public Object _LUA_get__row_count() {
		return model.row_count;
	}

	public void _LUA_set__row_data(Object row_data) {
		OSUtils.unref(model.row_data);
		model.row_data = row_data;
	}

	/**
	 * Also turns on option views on an existing list; before onCreateView exists, onCreateView
	 * applies the flag instead.
	 */
	public void _LUA_set__row_action(Object row_action) {
		OSUtils.unref(model.row_action);
		model.row_action = row_action;
		if (listView != null) {
			listView.setOptionEnable(true);
		}
	}

	public void _LUA_set__row_layout(Object row_layout) {
		OSUtils.unref(model.row_layout);
		model.row_layout = row_layout;
	}

	public void _LUA_set__row_height(Object row_height) {
		OSUtils.unref(model.row_height);
		model.row_height = row_height;
	}

	/**
	 * The alphabet bar is rebuilt on the UI thread because it changes views; if the bar does not
	 * exist yet, the titles are read when it is created.
	 */
	public void _LUA_set__index_titles(Object index_titles) {
		OSUtils.unref(model.index_titles);
		model.index_titles = index_titles;

		RuntimeContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (alphabetBar != null) {
					alphabetBar.removeAllViews();
					alphabetBar.initView();
				}
			}

		});
	}

	/**
	 * title_index maps an index title to a section, replacing the name match in the alphabet bar's
	 * groupPosition.
	 */
	public void _LUA_set__title_index(Object title_index) {
		OSUtils.unref(model.title_index);
		model.title_index = title_index;
	}

	public void _LUA_set__row_moveable(Object row_moveable) {
		OSUtils.unref(model.row_moveable);
		model.row_moveable = row_moveable;
	}

	public void _LUA_set__row_onmove(Object row_onmove) {
		OSUtils.unref(model.row_onmove);
		model.row_onmove = row_onmove;
	}

	public PinnedHeaderListView listView;

	/**
	 * Set by the AlphabetBar constructor; null unless the model is indexable.
	 */
	public AlphabetBar alphabetBar;

	/**
	 * Lets the alphabet bar turn a touched title into a section and then scroll there; UNKNOW (-1)
	 * from groupPosition means no scroll.
	 */
	private interface AlphabetIndexListener {

		/**
		 * 根据指定的字母获取具体分组的位置
		 * 
		 * @param shortName
		 * @return 返回值如果为 UNKNOW 则不会执行afterPosition方法
		 */
		int groupPosition(String shortName);

		/**
		 * 执行 跳转操作
		 * 
		 * @param position
		 */
		void afterPosition(int position);

		/**
		 * 未找到分组
		 */
		final int UNKNOW = -1;
	}

	public SectionListWidget(SectionListModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	// lua返回值处理
	public int getInteger(Object obj, SectionListWidget lw, Object section, Object row) {
		// Reads an integer from a constant or from a Lua function called with (lw, section, row);
		// only a Double result counts and is truncated, e.g. 2.7 gives 2, while null, strings or
		// other types give 0.
		int i = 0;
		if (obj != null) {
			if (obj instanceof LuaFunction) {
				obj = ((LuaFunction) obj).executeWithReturnValue(lw, section, row);
			}

			if (obj instanceof Double) {
				i = ((Double) obj).intValue();
			}
		}
		return i;
	}

	/**
	 * Yields true only when the value's string form is "true" in any case, so a Boolean true or
	 * the string "TRUE" qualify but 1.0 does not.
	 */
	public boolean getBoolean(Object obj, SectionListWidget lw, Object section, Object row) {
		boolean i = false;
		if (obj != null) {
			if (obj instanceof LuaFunction) {
				obj = ((LuaFunction) obj).executeWithReturnValue(lw, section, row);
			}

			if (obj != null) {
				i = Boolean.valueOf("" + obj);
			}
		}
		return i;
	}

	/**
	 * Same pattern as getMap, for list results; anything but a List gives null.
	 */
	public List<?> getList(Object obj, SectionListWidget lw, Object section, Object row) {
		List<?> map = null;
		if (obj != null) {
			if (obj instanceof LuaFunction) {
				obj = ((LuaFunction) obj).executeWithReturnValue(lw, section, row);
			}
			if (obj instanceof List) {
				map = (List<?>) obj;
			}
		}
		return map;
	}

	/**
	 * Resolves a constant, or the result of a Lua function called with (lw, section, row), to a
	 * map; any other value gives null.
	 */
	public Map<?, ?> getMap(Object obj, SectionListWidget lw, Object section, Object row) {
		Map<?, ?> map = null;
		if (obj != null) {
			if (obj instanceof LuaFunction) {
				obj = ((LuaFunction) obj).executeWithReturnValue(lw, section, row);
			}
			if (obj instanceof Map) {
				map = (Map<?, ?>) obj;
			}
		}
		return map;
	}

	public void setTopHeader(Object topheader) {
	}

	public View getListView() {

		return listView;
	}

	public void setHeadView(ViewGroup header) {
		headerView = header;
	}

	public ViewGroup getHeadView() {
		return headerView;
	}

	/**
	 * Builds the view tree: the refresh wrapper fills root, its inner list is configured and bound
	 * to a new SectionedAdapter, and the alphabet bar is added on top when indexable.
	 */
	@Override
	protected void onCreateView(Context context) {
		root = new EOSLayout(context);
		listView = (PinnedHeaderListView) createListView();
		// A dragDownMinMovement of 0 means pull-to-refresh is off.
		if (model.dragDownMinMovement == 0) {
			mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(false);
		} else {
			mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(true);
		}
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(null);
		listView.setFadingEdgeLength(0);
		listView.setScrollbarFadingEnabled(false);

		// addHeaderView comes before setAdapter, which older ListView versions require.
		if (headerView != null) {
			listView.addHeaderView(headerView);
		}

		expandableListAdapter = new SectionedAdapter();
		listView.setAdapter(expandableListAdapter);

		// setMotionEventSplittingEnabled exists from API level 11.
		if (Build.VERSION.SDK_INT >= 11) {
			listView.setMotionEventSplittingEnabled(model.isSplitMotionEvents());
		}

		Log.d(TAG, "create sectionlist");

		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		root.addView(mpPullToRefreshPinnedSectionListView, flp);
		mpPullToRefreshPinnedSectionListView.setScrollingWhileRefreshingEnabled(true);
		// The bar's lookup uses title_index when set; otherwise it returns the first section whose
		// name equals the title ignoring case.
		if (model.isIndexable()) {
			root.addView(new AlphabetBar(context, listView, new AlphabetIndexListener() {

				@Override
				public void afterPosition(int position) {
					scrollTo(position);
				}

				@Override
				public int groupPosition(String shortName) {
					if (model.title_index == null) {
						for (int i = 0; i < sectionList.size(); i++) {
							String firstLetter = sectionList.get(i).secion;
							if (firstLetter.toString().equalsIgnoreCase(shortName)) {
								return i;
							}
						}
						return -1;
					} else {
						int i = getInteger(model.title_index, SectionListWidget.this, shortName, null);
						return i;
					}
				}

			}));
		}
		// Applies a row_action set before the view existed.
		if (model.row_action != null) {
			listView.setOptionEnable(true);
		}
	}

	/**
	 * Stores the flag and applies it at once if the list exists; otherwise onCreateView applies
	 * it.
	 */
	public void _LUA_setSplitMotionEvents(boolean split) {
		model.setSplitMotionEvents(split);
		if (listView != null && Build.VERSION.SDK_INT >= 11) {
			listView.setMotionEventSplittingEnabled(model.isSplitMotionEvents());
		}
	}

	/**
	 * Returns the stored split flag.
	 */
	public boolean _LUA_setSplitMotionEvents() {
		return model.isSplitMotionEvents();
	}

	/**
	 * Vertical strip of index titles; each touch maps the finger's height to a title and scrolls
	 * the list to the matching section.
	 */
	private class AlphabetBar extends LinearLayout {

		private AlphabetIndexListener listener;

		public AlphabetBar(Context context, PinnedHeaderListView listView, AlphabetIndexListener listener) {
			super(context);
			this.listener = listener;
			alphabetBar = this;
			initView();
		}

		/**
		 * When index_titles yields a list, alphabet is replaced with the string form of each
		 * element; otherwise the current alphabet, A to Z at first, is kept. It runs again after
		 * index_titles changes, once the old children are removed.
		 */
		public void initView() {
			if (model.index_titles != null) {
				List<?> list = getList(model.index_titles, SectionListWidget.this, null, null);
				if (list != null) {
					int count = list.size();
					alphabet = new String[count];
					for (int i = 0; i < count; i++) {
						alphabet[i] = String.valueOf(list.get(i));
					}
				}
			}
			this.setOrientation(VERTICAL);
			EOSLayout.LayoutParams alphabetLayoutParams = new EOSLayout.LayoutParams(OSUtils.dip2pix(50),
					EOSLayout.LayoutParams.MATCH_PARENT, DeviceService.deviceService.getAppWindowSize().width
							- OSUtils.dip2pix(40), 0);
			this.setLayoutParams(alphabetLayoutParams);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Equal weights split the bar height evenly across titles, which the touch math below
			// relies on.
			params.weight = 1;
			params.gravity = Gravity.CENTER_HORIZONTAL;
			int count = alphabet.length;
			for (int i = 0; i < count; i++) {
				TextView textView = new TextView(getContext());
				textView.setTextColor(ColorUtils.getColorFromObject(model.getIndexLableTextColor(),
						Color.argb(150, 150, 150, 150)));
				textView.setTextSize(model.indexLableTextSize);
				textView.setText(alphabet[i]);
				textView.setGravity(Gravity.CENTER);
				textView.setLayoutParams(params);
				textView.setTag(i + 1);
				addView(textView);
			}

			// Returning true for every event keeps the bar receiving the rest of the gesture.
			this.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					// On press the slot is y divided by the slot height, clamped to the valid
					// range: a 520px bar with 26 titles has 20px slots, so y=45 selects index 2.
					case MotionEvent.ACTION_DOWN:
						setBackgroundColor(Color.argb(30, 100, 200, 100));
						// 按下
						int l = (int) ((event.getY()) / ((float) getHeight() / alphabet.length));
						if (l > alphabet.length - 1) {
							l = alphabet.length - 1;
						} else if (l < 0) {
							l = 0;
						}

						int pos = listener.groupPosition(alphabet[l]);
						if (pos != AlphabetIndexListener.UNKNOW) {
							listener.afterPosition(pos);
						}
						break;
					case MotionEvent.ACTION_UP:
						setBackgroundResource(0);
						break;
					// While moving, half a slot is added before dividing, so with 20px slots y=45
					// gives (45+10)/20 = 2 and y=55 gives 3; the index is then clamped as on
					// press.
					case MotionEvent.ACTION_MOVE:
						int l1 = (int) ((event.getY() + ((float) getHeight() / alphabet.length) / 2) / ((float) getHeight() / alphabet.length));
						if (l1 > alphabet.length - 1) {
							l1 = alphabet.length - 1;
						} else if (l1 < 0) {
							l1 = 0;
						}
						int pos1 = listener.groupPosition(alphabet[l1]);
						if (pos1 != AlphabetIndexListener.UNKNOW) {
							listener.afterPosition(pos1);
						}
						break;
					}
					return true;
				}
			});
		}
	}

	/**
	 * Default index titles; initView replaces them when index_titles yields a list.
	 */
	public String[] alphabet = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
			"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * Grouped sections from setDataProvider; replaced only on the UI thread and read by the
	 * adapter when the Lua counts and data are unset.
	 */
	public List<ListSectionModel> sectionList = new ArrayList<SectionListWidget.ListSectionModel>(2);

	/**
	 * Finds the section whose name equals the title ignoring case and scrolls to it on the UI
	 * thread; the loop does not stop early, so with duplicate names the last match wins, and with
	 * none nothing happens.
	 */
	@Override
	public void scrollToIndexByTitle(String title, boolean animated) {

		int pos = -1;
		for (int i = 0; i < sectionList.size(); i++) {
			String firstLetter = sectionList.get(i).secion;
			if (firstLetter.toString().equalsIgnoreCase(title)) {
				pos = i;
			}
		}
		final int fpos = pos;
		if (fpos != -1) {
			RuntimeContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					scrollTo(fpos);
				}
			});
		}
	}

	/**
	 * Smooth scroll by flat list position on the UI thread; -1 is ignored.
	 */
	@Override
	public void scrollToPosition(final int position) {
		if (position != -1) {
			RuntimeContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listView.smoothScrollToPosition(position);
				}
			});
		}
	}

	/**
	 * Groups a data map into sections on the calling thread and swaps them in on the UI thread.
	 * The "sections" entry maps each section key to its header, footer and order; "items" is a
	 * list of row maps, each put in the section named by its groupBy field.
	 */
	@Override
	public void setDataProvider(Object obj) {

		if (obj instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) obj;
			Map<String, Object> sectionInfoMap = (Map<String, Object>) data.get("sections");
			Map<String, ListSectionModel> sectionMap = new HashMap<String, ListSectionModel>(2);
			if (sectionInfoMap != null) {
				// Every key listed in "sections" becomes a section even if no item falls in it.
				for (String key : sectionInfoMap.keySet()) {
					ListSectionModel sectionItem = new ListSectionModel(key);
					Map<String, Object> sectionInfo = (Map<String, Object>) sectionInfoMap.get(key);
					if (sectionInfo.get("header") != null) {
						sectionItem.getHeader().putAll((Map<String, Object>) sectionInfo.get("header"));
					}
					if (sectionInfo.get("footer") != null) {
						sectionItem.getFooter().putAll((Map<String, Object>) sectionInfo.get("footer"));
					}
					// order is parsed from its string form, so 2, 2.0 and "2" all give 2; a
					// missing order gives 0.
					sectionItem.order = sectionInfo.get("order") == null ? 0 : (int) Double.parseDouble(sectionInfo
							.get("order").toString());
					sectionMap.put(key, sectionItem);
				}
			}
			List<Map<String, String>> items = new ArrayList<Map<String, String>>();
			if (data.get("items") instanceof List) {
				items = (List<Map<String, String>>) data.get("items");
			}
			for (Map<String, String> item : items) {
				String section = null;
				if (model.getGroupBy() instanceof String) {
					section = item.get(model.getGroupBy());
				}
				// Items with no string value in the groupBy field, or any item when no groupBy is
				// set, go to the "$default" section.
				if (!(section instanceof String)) {
					section = "$default";
				}

				ListSectionModel sectionItem = sectionMap.get(section);

				// A section that an item names but "sections" does not list is created here with
				// order 0.
				if (sectionItem == null) {
					sectionItem = new ListSectionModel(section);
					if (sectionInfoMap != null) {
						Map<String, Map<String, Object>> sectionInfo = (Map<String, Map<String, Object>>) sectionInfoMap
								.get(section);
						if (sectionInfo != null) {
							sectionItem.getHeader().putAll(sectionInfo.get("header"));
							sectionItem.getFooter().putAll(sectionInfo.get("footer"));
						}
					}
					sectionMap.put(section, sectionItem);
				}
				sectionItem.getItems().add(item);
			}
			// Sorted by ascending order; equal orders keep the HashMap's iteration order, which
			// Java does not define.
			final List<ListSectionModel> sortedList = new ArrayList<ListSectionModel>(sectionMap.values());
			Collections.sort(sortedList, new Comparator<ListSectionModel>() {

				@Override
				public int compare(ListSectionModel object1, ListSectionModel object2) {
					return (object1.order < object2.order) ? -1 : (object2.order < object1.order) ? 1 : 0;
				}
			});
			// Clearing and refilling in one UI-thread step keeps the adapter from seeing a
			// half-filled sectionList; listView must exist by then, and the adapter is set again
			// if the list has none.
			RuntimeContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "reset datas");
					sectionList.clear();
					sectionList.addAll(sortedList);

					if (listView.getAdapter() == null) {
						listView.setAdapter(expandableListAdapter);
					} else {

						expandableListAdapter.notifyDataSetChanged();
						listView.restroeHeaderSection();
					}
					// Cleared on the UI thread together with the section swap, so cached
					// heights always match the current data.
					heights.clear();
				}
			});
		}
	}

	@Override
	public View innerView() {
		return root;
	}

	@Override
	public void release() {
	}

	/**
	 * Detaches the adapter, drops the sections, releases every Lua value the model holds and
	 * destroys the widget of every cell created, pooled or shown.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (listView != null) {
			listView.setAdapter(null);
		}
		sectionList.clear();
		OSUtils.unref(model.section_header_height);
		OSUtils.unref(model.section_header_data);
		OSUtils.unref(model.section_footer_height);
		OSUtils.unref(model.section_footer_data);
		OSUtils.unref(model.section_count);

		OSUtils.unref(model.row_count);
		OSUtils.unref(model.row_data);
		OSUtils.unref(model.row_height);
		OSUtils.unref(model.index_titles);
		OSUtils.unref(model.title_index);
		OSUtils.unref(model.row_action);
		OSUtils.unref(model.row_layout);
		OSUtils.unref(model.row_moveable);
		OSUtils.unref(model.row_onmove);
		OSUtils.unref(model.onDragDownStateChanged);
		OSUtils.unref(model.onDragDownAction);
		for (ListWidgetCell cell : allCells) {
			cell.getWidget().onDestroy();
		}
	}

	/**
	 * Clearing heights makes row_height run again for every row on the next bind.
	 */
	@Override
	public void _LUA_reload() {
		heights.clear();
		expandableListAdapter.notifyDataSetChanged();
		listView.restroeHeaderSection();
	}

	/**
	 * Refreshes the whole list the same way as _LUA_reload.
	 */
	@Override
	public void reload(Integer section, Integer row) {
		heights.clear();
		expandableListAdapter.notifyDataSetChanged();
		listView.restroeHeaderSection();
	}

	/**
	 * Flat position = rows in all earlier sections + section + row, the section term adding one
	 * slot per earlier section; e.g. earlier sections of 3 and 2 rows give scrollTo(2, 1) = 5 + 2
	 * + 1 = 8, and the list jumps there at once.
	 */
	@Override
	public void scrollTo(int section, int row, boolean animated) {
		int index = 0;
		for (int i = 0; i < section; i++) {
			index += expandableListAdapter.getCountForSection(i);
		}
		listView.setSelection(index + section + row);
	}

	@Override
	public void scrollTo(int section, int row) {
		int index = 0;
		for (int i = 0; i < section; i++) {
			index += expandableListAdapter.getCountForSection(i);
		}
		listView.setSelection(index + section + row);
	}

	/**
	 * Same flat index as the two-argument form with row 0, so the list jumps to the section's
	 * start.
	 */
	@Override
	public void scrollTo(int section) {
		int index = 0;
		for (int i = 0; i < section; i++) {
			index += expandableListAdapter.getCountForSection(i);
		}
		listView.setSelection(index + section);
	}

	/**
	 * Creates the refresh wrapper once and returns its inner list; a pull that triggers a refresh
	 * stores the refresh view for closeDragDown and starts the Lua drag-down action.
	 */
	public ListView createListView() {
		if (mpPullToRefreshPinnedSectionListView == null) {

			mpPullToRefreshPinnedSectionListView = new PullToRefreshPinnedSectionListView(
					RuntimeContext.getRootActivity(), this);
			mpPullToRefreshPinnedSectionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					currentrefreshView = refreshView;
					onDragDownAction(true);
				}
			});
		}
		return mpPullToRefreshPinnedSectionListView.getRefreshableView();
	}

	public PullToRefreshPinnedSectionListView getRefreshView() {
		return mpPullToRefreshPinnedSectionListView;
	}

	/**
	 * Keeps only the first loading layout; later ones are ignored.
	 */
	@Override
	public void setLoadingLayout(LoadingLayout layout) {
		if (pullView == null) {
			pullView = layout;
		}
	}

	/**
	 * Only a map is accepted as the pull-down layout; it is stored and the pull-down view is built
	 * at once.
	 */
	public void _LUA_setDragDownLayout(Object obj) {
		if (obj instanceof Map) {
			model.setDragDownLayout(obj);
			getPullDragDownView();
		}
	}

	/**
	 * Stored at once for onCreateView; an existing wrapper is switched on the UI thread, with 0
	 * disabling pull-to-refresh.
	 */
	public void _LUA_setDragDownMinMovement(final float heigth) {
		model.dragDownMinMovement = heigth;
		RuntimeContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mpPullToRefreshPinnedSectionListView == null) {
					return;
				}
				if (heigth == 0) {
					mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(false);
				} else {
					mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(true);
				}
			}
		});
	}

	/**
	 * Converts the stored reference length to device pixels.
	 */
	@Override
	public int getDragDownMinMovement() {
		return pageSandbox.getAppSandbox().scale.getActualLength(model.dragDownMinMovement);
	}

	@Override
	public int getPullMaxScoller() {
		return maxScoller;
	}

	/**
	 * Builds the pull-down widget once from dragDownLayout (a Lua function is called with the
	 * identifier), then on the UI thread feeds it the layout map itself, measures it at this
	 * widget's current size, records its pixel height as maxScoller and moves the cell to the
	 * bottom of pullView. pullView must have been set through setLoadingLayout before the posted
	 * step runs.
	 */
	@Override
	public void getPullDragDownView() {
		if (model.dragDownLayout != null && cell_view == null) {
			String identifier = "PullDragDownView_";
			final Map<String, ?> cellmodelmap = (Map<String, ?>) getMap(model.dragDownLayout, SectionListWidget.this,
					identifier, null);
			UIModel cm = null;
			if (cellmodelmap != null) {
				cm = WidgetFactory.createModel(ModelDataFactory.parse(cellmodelmap));
			}
			// The cell is built on the calling thread and held in cell_view rather than pooled; it
			// is still listed in allCells for onDestroy.
			cell_view = createReuseCell(identifier, cm);
			final AbstractUIWidget<?> widget = cell_view.getWidget();
			RuntimeContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (mpPullToRefreshPinnedSectionListView != null) {
						mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(true);
					}
					if (widget != null) {
						widget.suspendLayout();
						if (sectionList.size() == 0) {
							widget.doResetBeforeDataProvider();
						}
						widget.setDataProvider(cellmodelmap);
						widget.resumeLayout();
						ERect rect = widget.measureRect(new ESize(currentRect.width, currentRect.height));
						widget.setCurrentRect(rect);
						maxScoller = pageSandbox.getAppSandbox().scale.getActualLength(rect.getSize().height);
						widget.reloadRect();
						if (mpPullToRefreshPinnedSectionListView != null) {
							mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(true);
						}
						if (mpPullToRefreshPinnedSectionListView != null) {
							mpPullToRefreshPinnedSectionListView.updateUIForMode();
						}
						// The cell's existing layout params are reused as FrameLayout params, set
						// to hug its content at the bottom of the loading layout.
						FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) cell_view.getLayoutParams();
						flp.gravity = Gravity.BOTTOM;
						flp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
						ViewGroup parent = (ViewGroup) cell_view.getParent();
						if (parent != null) {
							parent.removeView(cell_view);
						}
						pullView.addView(cell_view, flp);
					}
				}
			});
		}
	}

	public void _LUA_setOnDragDownStateChanged(Object change) {
		model.onDragDownStateChanged = change;
	}

	/**
	 * Forwards the drag state to the Lua callback on the calling thread, skipped once the widget
	 * is destroyed.
	 */
	@Override
	public void onDragDownStateChange(boolean type) {
		if (model.onDragDownStateChanged != null && model.onDragDownStateChanged instanceof LuaFunction
				&& !isDestory()) {
			((LuaFunction) model.onDragDownStateChanged).executeWithoutReturnValue(SectionListWidget.this, type);
		}
	}

	public void _LUA_setOnDragDownAction(Object change) {
		model.onDragDownAction = change;
	}

	/**
	 * Runs the Lua drag-down action on a new thread, so the caller returns without waiting for the
	 * script; it is skipped if the widget is destroyed by the time the thread runs.
	 */
	@Override
	public void onDragDownAction(final boolean type) {
		new Thread() {
			public void run() {
				if (model.onDragDownAction != null && model.onDragDownAction instanceof LuaFunction && !isDestory()) {
					((LuaFunction) model.onDragDownAction).executeWithoutReturnValue(SectionListWidget.this, type);
				}
			}
		}.start();
	}

	/**
	 * Ends the refresh started by the last pull; before any pull it does nothing.
	 */
	@Override
	@UIThread
	public void closeDragDown() {
		if (currentrefreshView != null) {
			currentrefreshView.onRefreshComplete();
		}
	}
}
