/*
 * Shows a scrollable, sectioned list whose sections and rows are built from page models. The rows
 * are filled either from Lua callbacks set on the model or from a map passed to setDataProvider.
 * onCreateView wires an anonymous BaseExpandableListAdapter into an ExpandableListView. That
 * adapter asks getInteger/getMap for counts, heights and row data, then pulls cells from a
 * per-identifier pool (getReuseCell/returnReuseCell) or builds them with createReuseCell.
 * setDataProvider groups items into ListSectionModel objects, sorts them by order and swaps them
 * into sectionList on the UI thread. An optional AlphabetBar maps touches on index letters to a
 * group and selects it.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.ListModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class ListWidget extends AbstractUIWidget<ListModel> implements ListWidgetDelegate {
	/**
	 * Groups are sections and children are rows; groups are expanded after each data load so that
	 * rows are visible.
	 */
	private ExpandableListView listView;
	private BaseExpandableListAdapter expandableListAdapter;
	/**
	 * Pool of idle cells keyed by identifier; a null identifier is a valid HashMap key here.
	 */
	private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<String, ArrayList<ListWidgetCell>>();
	/**
	 * Every cell ever created, kept so that onDestroy can destroy each cell's widget.
	 */
	private ArrayList<ListWidgetCell> allCells = new ArrayList<ListWidgetCell>();
	private EOSLayout root;

	public ListWidget(ListModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	protected void onCreateView(Context context) {
		root = new EOSLayout(context);
		listView = new ExpandableListView(context);
		listView.setGroupIndicator(null);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(null);
		expandableListAdapter = new BaseExpandableListAdapter() {

			// Uses the section_count value or callback when one is set; otherwise it counts the
			// sections built by setDataProvider.
			@Override
			public int getGroupCount() {
				int count = 0;
				if (model.section_count != null) {
					count = getInteger(model.section_count, ListWidget.this, null, null);
				} else {
					count = sectionList.size();
				}
				return count;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				int size = 0;
				if (model.row_count != null) {
					size = getInteger(model.row_count, ListWidget.this, groupPosition, null);
				} else {
					size = sectionList.get(groupPosition).getItems().size();
				}
				return size;
			}

			@Override
			public Object getGroup(int groupPosition) {
				return groupPosition;
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return "" + groupPosition + childPosition;
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View contentView, ViewGroup parent) {
				System.currentTimeMillis();
				final int lstWidth = listView.getWidth();
				final float width = pageSandbox.getAppSandbox().scale.getRefLength(lstWidth);
				View view = null;
				// With no section header model, the group still needs a view, so it returns an
				// empty view of zero height.
				if (model.getSectionHeader() == null) {
					// 无分区头布局时返回高度为0的空view
					view = new View(listView.getContext());
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(lstWidth, 0);
					view.setLayoutParams(params);
					return view;
				} else {
					FrameLayout frame = null;
					// The FrameLayout's tag holds the cell currently shown in it; that cell goes
					// back into the pool first, so the lookup below can hand the same cell
					// straight back.
					if (contentView != null && contentView instanceof FrameLayout) {
						frame = (FrameLayout) contentView;
					} else {
						frame = new FrameLayout(RuntimeContext.getContext());
					}
					view = frame;

					ListWidgetCell oldListWidgetCell = (ListWidgetCell) frame.getTag();
					if (oldListWidgetCell != null) {
						returnReuseCell(oldListWidgetCell);
					}

					// The section_header_data callback takes priority; otherwise the header map
					// comes from the matching ListSectionModel. The index is bounds-checked
					// because the group count may come from section_count.
					Object sectiondata = model.section_header_data;
					Map<?, ?> datamap = null;
					if (sectiondata != null) {
						datamap = getMap(sectiondata, ListWidget.this, groupPosition, null);
					} else {
						if (groupPosition < sectionList.size()) {
							datamap = sectionList.get(groupPosition).getHeader();
						}
					}
					Object section_header_height = model.section_header_height;
					// The header height comes from the callback; when that yields 0 and a new cell
					// is built, the cloned model's own height is used instead.
					int big = 0;
					if (section_header_height != null) {
						big = getInteger(section_header_height, ListWidget.this, groupPosition, null);
					}
					String identifier = "SectionHeader";
					ListWidgetCell widgetCell = getReuseCell(identifier);
					if (widgetCell == null && model.getSectionHeader() != null) {
						UIModel cellModel;
						try {
							// The header model is cloned so that each pooled cell owns a separate
							// model instance.
							cellModel = (UIModel) model.getSectionHeader().clone();
							if (big == 0 && cellModel != null) {
								big = (int) cellModel.getHeight().value;
							}
							widgetCell = createReuseCell(identifier, cellModel);
						} catch (CloneNotSupportedException e1) {
						}
					}

					// Clearing the frame before adding detaches whatever cell it showed before;
					// the tag is updated to the new cell so that the next recycle returns it.
					frame.removeAllViews();
					frame.setTag(widgetCell);
					if (widgetCell != null) {
						frame.addView(widgetCell);
						final AbstractUIWidget<?> widget = widgetCell.getWidget();
						if (widget != null) {
							// Layout is suspended while the new data is applied, then measured
							// against the list width and the chosen height.
							widget.suspendLayout();
							// An empty sectionList means rows come from callbacks, so the widget
							// is reset before it receives new data.
							if (sectionList.size() == 0) {
								widget.doResetBeforeDataProvider();
							}
							widget.setDataProvider(datamap);
							widget.resumeLayout();
							ESize size = new ESize(width, big);
							ERect rect = widget.measureRect(size);
							widget.createView();
							widget.setCurrentRect(rect);
							widget.reloadRect();
							AbsListView.LayoutParams params = new AbsListView.LayoutParams(lstWidth, pageSandbox
									.getAppSandbox().scale.getActualLength(rect.height));
							frame.setLayoutParams(params);
						} else {
							System.err.println("widget is null");
						}
					} else {
						Log.e(TAG, "cell null.");
					}

					return view;
				}
			}

			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
				System.currentTimeMillis();
				System.currentTimeMillis();

				final int lstWidth = listView.getWidth();
				final float width = pageSandbox.getAppSandbox().scale.getRefLength(lstWidth);

				FrameLayout frame = null;
				if (view != null && view instanceof FrameLayout) {
					frame = (FrameLayout) view;
				} else {
					frame = new FrameLayout(RuntimeContext.getContext());
				}
				view = frame;

				ListWidgetCell oldListWidgetCell = (ListWidgetCell) frame.getTag();
				if (oldListWidgetCell != null) {
					returnReuseCell(oldListWidgetCell);
				}

				Object sectiondata = model.row_data;
				Map<?, ?> datamap = null;
				// Row data comes from the row_data callback (group, row) when set; otherwise from
				// the section's item list.
				if (sectiondata != null) {
					datamap = getMap(sectiondata, ListWidget.this, groupPosition, childPosition);
				} else {
					datamap = sectionList.get(groupPosition).getItems().get(childPosition);
				}

				Object row_height = model.row_height;
				int big = 0;
				if (row_height != null) {
					big = getInteger(row_height, ListWidget.this, groupPosition, childPosition);
				}

				// An "identifier" string in the row data selects both the pooled cell type and the
				// row_layout entry.
				Object identifierObj = datamap.get("identifier");
				String identifier = null;
				if (identifierObj != null && identifierObj instanceof String) {
					identifier = (String) identifierObj;
				}
				ListWidgetCell widgetCell = getReuseCell(identifier);
				if (widgetCell == null) {
					UIModel cellModel = null;
					boolean appsdtuno = false;
					// row_layout is resolved with the identifier, and the resulting map is parsed
					// into a UI model, giving the row a layout of its own.
					if (model.row_layout != null && identifier != null) {
						Map<String, ?> cellmodelmap = (Map<String, ?>) getMap(model.row_layout, ListWidget.this, identifier, null);
						if (cellmodelmap != null) {
							cellModel = WidgetFactory.createModel(ModelDataFactory.parse(cellmodelmap));
						}
					}
					// Fallback to built-in cell types. With 3 rows and header and footer models
					// present, row 0 uses the header, row 2 the footer and row 1 the body. With 1
					// row, the body is always used.
					if (cellModel == null) {
						// 首尾Cell
						appsdtuno = false;
						int count = getChildrenCount(groupPosition);
						try {
							if (childPosition == 0 && count > 1 && model.getHeader() != null) {
								identifier = "CellTypeHeader";
								cellModel = (UIModel) model.getHeader().clone();
								appsdtuno = true;
							} else if (childPosition == count - 1 && count > 1 && model.getFooter() != null) {
								identifier = "CellTypeFooter";
								cellModel = (UIModel) model.getFooter().clone();
								appsdtuno = true;
							}
							if (!appsdtuno) {
								identifier = "CellTypeBody";
								cellModel = (UIModel) model.getBody().clone();
							}
						} catch (CloneNotSupportedException e1) {
						}
						if (big == 0) {
							big = (int) cellModel.getHeight().value;
						}
						// The identifier changed to a built-in type, so the pool is checked again
						// before building a new cell.
						widgetCell = getReuseCell(identifier);
					}
					if (widgetCell == null && cellModel != null) {
						widgetCell = createReuseCell(identifier, cellModel);
					}
				}

				frame.removeAllViews();
				frame.setTag(widgetCell);
				if (widgetCell != null) {
					frame.addView(widgetCell);
					final AbstractUIWidget<?> widget = widgetCell.getWidget();
					if (widget != null) {
						widget.suspendLayout();
						if (sectionList.size() == 0) {
							widget.doResetBeforeDataProvider();
						}
						widget.setDataProvider(datamap);
						widget.resumeLayout();
						ESize size = new ESize(width, big);
						ERect rect = widget.measureRect(size);
						// Unlike the header path, createView is not called here; createReuseCell
						// already created the view once.
						widget.setCurrentRect(rect);
						widget.reloadRect();
						AbsListView.LayoutParams params = new AbsListView.LayoutParams(lstWidth, pageSandbox
								.getAppSandbox().scale.getActualLength(rect.height));
						frame.setLayoutParams(params);
					} else {
						System.err.println("widget is null");
					}
				} else {
					Log.e(TAG, "cell null.");
				}
				return frame;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return false;
			}

		};
		listView.setAdapter(expandableListAdapter);
		root.addView(listView);

		// The index bar is added over the list in the same root layout only when the model is
		// indexable.
		if (model.isIndexable()) {
			AlphabetBar alphaBar = new AlphabetBar(context, listView, new AlphabetIndexListener() {

				@Override
				public int groupPosition(String letter) {
					int groupPosition = -1;
					// Without a title_index callback, it takes the first section whose name equals
					// the letter, ignoring case; -1 means no match.
					if (model.title_index == null) {
						int groupsize = sectionList.size();
						for (int i = 0; i < groupsize; i++) {
							String sectionChar = sectionList.get(i).secion;
							if (sectionChar.toString().equalsIgnoreCase(letter)) {
								groupPosition = i;
								break;
							}
						}
					} else {
						groupPosition = getInteger(model.title_index, ListWidget.this, letter, null);
					}
					return groupPosition;
				}

				@Override
				public void afterPosition(int pos) {
					// Selects the group so that the list scrolls it into view.
					listView.setSelectedGroup(pos);
				}
			});
			root.addView(alphaBar);
		}
	}

	private interface AlphabetIndexListener {
		/**
		 * Returned by groupPosition when no section matches, so that no selection happens.
		 */
		static final int UNKNOW = -1;

		/**
		 * 根据索引获得对于分组位置
		 * 
		 * @param chara
		 */
		int groupPosition(String chara);

		/**
		 * 之后操作
		 * 
		 * @param pos
		 */
		void afterPosition(int pos);
	}

	/**
	 * A vertical strip of index letters; touches pick a letter from the touch position.
	 */
	private class AlphabetBar extends LinearLayout {
		private AlphabetIndexListener listener;

		public AlphabetBar(Context context, ExpandableListView listView, AlphabetIndexListener listener) {
			super(context);
			// index_titles, as a list or a callback result, replaces the widget's shared alphabet
			// array, which the touch handler below also reads.
			if (model.index_titles != null) {
				List<?> indexlist = getList(model.index_titles, ListWidget.this, null, null);
				if (indexlist != null) {
					alphabet = indexlist.toArray(new String[0]);
				}
			}
			this.listener = listener;
			this.setOrientation(LinearLayout.VERTICAL);
			// The bar is 50 dip wide with height -1, and it is placed using the app window width
			// minus 40 dip.
			EOSLayout.LayoutParams alphabetLayoutParams = new EOSLayout.LayoutParams(OSUtils.dip2pix(50), -1,
					DeviceService.deviceService.getAppWindowSize().width - OSUtils.dip2pix(40), 0);
			this.setLayoutParams(alphabetLayoutParams);

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Equal weights split the bar's height evenly among the letters, which the touch math
			// relies on.
			params.weight = 1f;
			params.gravity = Gravity.CENTER_HORIZONTAL;
			int count = alphabet.length;

			for (int i = 0; i < count; i++) {
				TextView textView = new TextView(context);
				textView.setTextColor(Color.argb(150, 150, 150, 150));
				textView.setTextSize(OSUtils.dip2pix(10));
				textView.setText(alphabet[i]);
				textView.setGravity(Gravity.CENTER);
				textView.setLayoutParams(params);
				textView.setTag(i + 1);
				this.addView(textView);
			}

			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: { // 按下
						setBackgroundColor(Color.argb(30, 100, 200, 100));
						// The slot is the touch y divided by the integer slot height. With height
						// 520 and 26 letters, slots are 20 px, so y=45 picks index 2, "C".
						// Out-of-range values are clamped.
						int pos = (int) (event.getY() / (getHeight() / alphabet.length));
						if (pos > alphabet.length - 1) {
							pos = alphabet.length - 1;
						} else if (pos < 0) {
							pos = 0;
						}
						int position = listener.groupPosition(alphabet[pos]);
						if (position != AlphabetIndexListener.UNKNOW) {
							listener.afterPosition(position);
						}
						break;
					}
					case MotionEvent.ACTION_UP:
						// Lifting the finger only clears the highlight; the selection made on DOWN
						// or MOVE stays.
						setBackgroundResource(0);
						break;
					case MotionEvent.ACTION_MOVE: { // 移动
						// Adds half a slot before dividing, so with 20 px slots y=45 gives 55/20 =
						// 2 while y=51 gives 61/20 = 3.
						int pos = (int) ((event.getY() + getHeight() / alphabet.length / 2)
								/ (getHeight() / alphabet.length));
						if (pos > alphabet.length - 1) {
							pos = alphabet.length - 1;
						} else if (pos < 0) {
							pos = 0;
						}
						int position = listener.groupPosition(alphabet[pos]);
						if (position != AlphabetIndexListener.UNKNOW) {
							listener.afterPosition(position);
						}
						break;
					}
					}
					// Consuming every event keeps MOVE and UP events coming to this view after
					// DOWN.
					return true;
				}
			});
		}

	}

	@Override
	public View innerView() {
		return root;
	}

	/**
	 * Default index letters; the AlphabetBar constructor may overwrite this with index_titles.
	 */
	public String[] alphabet = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	@Override
	public void release() {

	}

	/**
	 * Builds a cell, creates its widget from the model with the cell as parent, and records it in
	 * allCells. The caller attaches it to a frame; it enters the pool only when that frame is
	 * recycled.
	 */
	private ListWidgetCell createReuseCell(String identifier, UIModel m) {
		final ListWidgetCell cell = new ListWidgetCell(RuntimeContext.getContext());
		cell.setWillNotDraw(true);
		cell.setAlwaysDrawnWithCacheEnabled(true);
		cell.setClipChildren(true);
		cell.identifier = identifier;
		AbstractUIWidget<?> widget = WidgetFactory.createWidget(m, cell, getPageSandbox());
		widget.createView();
		cell.setWidget(widget);
		allCells.add(cell);
		return cell;
	}

	/**
	 * Lazily creates the pool for an identifier and pops the most recently returned cell, or null
	 * when the pool is empty.
	 */
	private ListWidgetCell getReuseCell(String identifier) {
		ArrayList<ListWidgetCell> list = reuseMap.get(identifier);
		if (list == null) {
			list = new ArrayList<ListWidgetCell>();
			reuseMap.put(identifier, list);
		}
		return list.size() > 0 ? list.remove(list.size() - 1) : null;
	}

	/**
	 * Pushes a cell back onto the pool for its own identifier, making it available to the next
	 * getReuseCell call with that key.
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
	 * Sections in display order; written only on the UI thread by setDataProvider and read by the
	 * adapter.
	 */
	private List<ListSectionModel> sectionList = new ArrayList<ListSectionModel>(2);

	/**
	 * List 分区模型
	 * 
	 */
	public static class ListSectionModel {
		/**
		 * Section name; it is matched against index letters and titles.
		 */
		private String secion;
		private Map<Object, Object> header = new HashMap<Object, Object>(2);
		private Map<Object, Object> footer = new HashMap<Object, Object>(2);
		private List<Map<?, ?>> items = new ArrayList<Map<?, ?>>(2);
		/**
		 * Sort key used by setDataProvider; ascending, 0 when absent.
		 */
		private int order;

		public ListSectionModel(String secion) {
			this.secion = secion;
		}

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

	@Override
	public void _LUA_reload() {
		// After the refresh, every group is expanded, because ExpandableListView shows groups
		// collapsed and their rows would stay hidden.
		expandableListAdapter.notifyDataSetChanged();
		// 展开
		for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
			if (!listView.isGroupExpanded(i)) {
				listView.expandGroup(i);
			}
		}
	}

	boolean isreload;

	@Override
	public void reload(Integer group, Integer child) {
		// Both arguments are ignored; the whole list is refreshed.
		expandableListAdapter.notifyDataSetChanged();
	}

	@Override
	public void scrollTo(int group, int row, boolean animated) {
		// The animated flag is ignored; true asks the list to expand the group before selecting
		// the row.
		listView.setSelectedChild(group, row, true);
	}

	@Override
	public void scrollTo(int group, int row) {
		listView.setSelectedChild(group, row, true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setDataProvider(Object obj) {
		// Expects a map with an optional "sections" map (name to header, footer, order) and an
		// optional "items" list. Non-map input is ignored.
		if (obj instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) obj;
			Map<String, Map<String, Object>> sectionMap = (Map<String, Map<String, Object>>) data.get("sections");
			Map<String, ListSectionModel> map = new HashMap<String, ListWidget.ListSectionModel>(2);
			if (sectionMap != null) {
				Set<String> set = sectionMap.keySet();
				for (String sectionName : set) {
					ListSectionModel sectionItem = new ListSectionModel(sectionName);
					Map<String, Object> sectionItemMap = sectionMap.get(sectionName);
					if (sectionItemMap.get("header") != null) {
						sectionItem.getHeader().putAll((Map<String, Object>) sectionItemMap.get("header"));
					}
					if (sectionItemMap.get("footer") != null) {
						sectionItem.getFooter().putAll((Map<String, Object>) sectionItemMap.get("footer"));
					}
					// Order is parsed from its text and truncated, so 2.0 or "2.9" gives 2.
					sectionItem.order = sectionItemMap.get("order") == null ? 0 : (int) Double
							.parseDouble(sectionItemMap.get("order").toString());
					map.put(sectionName, sectionItem);
				}
			}

			// Each item goes into the section named by its groupBy field value, or into "$default"
			// when groupBy is not a string or the field is missing. Unknown names create new
			// sections.
			List<Map<String, String>> items = new ArrayList<Map<String, String>>();
			if (data.get("items") instanceof List) {
				items = (List<Map<String, String>>) data.get("items");
			}
			for (Map<String, String> m : items) {
				String groupByData = null;
				if (model.getGroupBy() instanceof String) {
					groupByData = m.get(model.getGroupBy());
				}
				String sectionName = "$default";
				if (groupByData instanceof String) {
					sectionName = groupByData;
				}
				ListSectionModel itemSection = map.get(sectionName);
				if (itemSection == null) {
					itemSection = new ListSectionModel(sectionName);
					if (sectionMap != null) {
						Map<String, Map<String, Object>> sectionItemValueMap = (Map) sectionMap.get(sectionName);
						if (sectionItemValueMap != null) {
							itemSection.getHeader().putAll(sectionItemValueMap.get("header"));
							itemSection.getFooter().putAll(sectionItemValueMap.get("footer"));
						}
					}
					map.put(sectionName, itemSection);
				}
				itemSection.getItems().add(m);
			}
			// 排序
			final List<ListSectionModel> sortedSections = new ArrayList<ListSectionModel>(map.values());
			Collections.sort(sortedSections, new Comparator<ListSectionModel>() {
				@Override
				public int compare(ListSectionModel object1, ListSectionModel object2) {
					if (object1.order < object2.order) {
						return -1;
					} else if (object2.order < object1.order) {
						return 1;
					}
					return 0;
				}
			});

			// The section list is replaced on the UI thread so that the adapter never sees it
			// mid-change. The first load attaches the adapter; later loads expand the groups and
			// then notify.
			RuntimeContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					sectionList.clear();
					sectionList.addAll(sortedSections);
					if (listView.getAdapter() == null) {
						listView.setAdapter(expandableListAdapter);
						// 展开
						for (int i = 0; i < sectionList.size(); i++) {
							listView.expandGroup(i);
						}
					} else {
						// 展开
						for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
							if (!listView.isGroupExpanded(i)) {
								listView.expandGroup(i);
							}
						}
						expandableListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	@Override
	public void scrollToPosition(final int position) {
		// -1 is treated as "no position"; the value is a flat list position, not a group index.
		if (position != -1) {
			RuntimeContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listView.smoothScrollToPosition(position);
				}
			});
		}
	}

	@Override
	public void scrollToIndexByTitle(String title, boolean animated) {
		int pos = -1;

		// No break, so when several sections match the title, ignoring case, the last one is
		// selected.
		for (int i = 0; i < sectionList.size(); i++) {
			String sectionChar = sectionList.get(i).secion;
			if (sectionChar.toString().equalsIgnoreCase(title)) {
				pos = i;
			}
		}
		final int position = pos;
		if (position != -1) {
			RuntimeContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listView.setSelectedGroup(position);
				}
			});
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each Lua-backed model value is unreferenced, then every widget created for a cell is
		// destroyed.
		sectionList.clear();
		OSUtils.unref(model.section_header_height);
		OSUtils.unref(model.section_header_data);
		OSUtils.unref(model.section_footer_height);
		OSUtils.unref(model.section_footer_data);
		OSUtils.unref(model.section_count);
		OSUtils.unref(model.row_count);
		OSUtils.unref(model.row_data);
		OSUtils.unref(model.row_height);
		OSUtils.unref(model.row_layout);
		OSUtils.unref(model.index_titles);
		OSUtils.unref(model.title_index);

		for (ListWidgetCell c : allCells) {
			((AbstractUIWidget<?>) c.getWidget()).onDestroy();
		}
	}

	/**
	 * Each setter unreferences the previous value before storing the new one, so a replaced Lua
	 * callback is released.
	 */
	public void _LUA_set__section_header_height(Object v) {
		OSUtils.unref(model.section_header_height);
		model.section_header_height = v;
	}

	public void _LUA_set__section_header_data(Object v) {
		OSUtils.unref(model.section_header_data);
		model.section_header_data = v;
	}

	public void _LUA_set__section_footer_height(Object v) {
		OSUtils.unref(model.section_footer_height);
		model.section_footer_height = v;
	}

	public void _LUA_set__section_count(Object v) {
		OSUtils.unref(model.section_count);
		model.section_count = v;
	}

	public void _LUA_set__row_count(Object v) {
		OSUtils.unref(model.row_count);
		model.row_count = v;
	}

	public void _LUA_set__row_data(Object v) {
		OSUtils.unref(model.row_data);
		model.row_data = v;
	}

	public void _LUA_set__row_layout(Object v) {
		OSUtils.unref(model.row_layout);
		model.row_layout = v;
	}

	public void _LUA_set__row_height(Object row_height) {
		OSUtils.unref(model.row_height);
		model.row_height = row_height;
	}

	public void _LUA_set__index_titles(Object v) {
		OSUtils.unref(model.index_titles);
		model.index_titles = v;
	}

	public void _LUA_set__title_index(Object v) {
		OSUtils.unref(model.title_index);
		model.title_index = v;
	}

	/**
	 * A Lua function is called with host and both arguments first. Only a Double result converts,
	 * by truncation, so 3.7 gives 3. Anything else, or null, gives 0.
	 */
	public int getInteger(Object value, ListWidget host, Object arg1, Object arg2) {
		int result = 0;
		if (value != null) {
			if (value instanceof LuaFunction) {
				value = ((LuaFunction) value).executeWithReturnValue(host, arg1, arg2);
			}
			if (value instanceof Double) {
				result = ((Double) value).intValue();
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public List<?> getList(Object value, ListWidget host, Object arg1, Object arg2) {
		List<String> result = null;
		if (value != null) {
			if (value instanceof LuaFunction) {
				value = ((LuaFunction) value).executeWithReturnValue(host, arg1, arg2);
			}
			if (value instanceof List) {
				result = (List<String>) value;
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public Map<?, ?> getMap(Object value, ListWidget host, Object arg1, Object arg2) {
		Map<String, Object> result = null;
		if (value != null) {
			if (value instanceof LuaFunction) {
				value = ((LuaFunction) value).executeWithReturnValue(host, arg1, arg2);
			}
			if (value instanceof Map) {
				result = (Map<String, Object>) value;
			}
		}
		return result;
	}

	@Override
	public void scrollTo(int group) {
		// Selects the group so that the list scrolls it into view; no rows are selected.
		listView.setSelectedGroup(group);
	}

	@Override
	public void closeDragDown() {

	}

}
