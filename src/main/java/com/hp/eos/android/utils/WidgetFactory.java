package com.hp.eos.android.utils;

import android.util.Log;

import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.MetroTabPageModel;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.model.BusyModel;
import com.hp.eos.android.model.ButtonModel;
import com.hp.eos.android.model.HBoxModel;
import com.hp.eos.android.model.ImageModel;
import com.hp.eos.android.model.LabelModel;
import com.hp.eos.android.model.ScriptModel;
import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.model.SectionListModel;
import com.hp.eos.android.model.SwitchModel;
import com.hp.eos.android.model.TabWebViewModel;
import com.hp.eos.android.model.TextAreaModel;
import com.hp.eos.android.model.TextFieldModel;
import com.hp.eos.android.model.ToolBarModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.model.VideoModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.BusyWidget;
import com.hp.eos.android.widget.ButtonWidget;
import com.hp.eos.android.widget.HBoxWidget;
import com.hp.eos.android.widget.ImageWidget;
import com.hp.eos.android.widget.LabelWidget;
import com.hp.eos.android.widget.ScrollViewWidget;
import com.hp.eos.android.widget.SectionListWidget;
import com.hp.eos.android.widget.SwitchWidget;
import com.hp.eos.android.widget.TabWebViewWidget;
import com.hp.eos.android.widget.TextAreaWidget;
import com.hp.eos.android.widget.TextFieldWidget;
import com.hp.eos.android.widget.ToolBarWidget;
import com.hp.eos.android.widget.VBoxWidget;
import com.hp.eos.android.widget.VideoWidget;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.android.widget.WebViewWidget;
import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;

/**
 * Maps a qName to a model class, and each model class to the widget class built for it. Both maps
 * are static and shared by every page.
 */
public final class WidgetFactory {
	private static final String TAG = WidgetFactory.class.getName();
	/**
	 * Keyed by qName. Registering the same qName again replaces the earlier model class.
	 */
	private static final Map<String, Class<? extends UIModel>> modelMapping = new HashMap<String, Class<? extends UIModel>>();
	/**
	 * Keyed by the exact model class. Lookups use model.getClass(), so a subclass of a registered
	 * model finds no widget unless it is registered too.
	 */
	private static final Map<Class<? extends UIModel>, Class<? extends AbstractUIWidget<?>>> widgetMapping = new HashMap<Class<? extends UIModel>, Class<? extends AbstractUIWidget<?>>>();

	static {
		// Built-in qNames. register can be called later to add names or override these.
		register("view", ViewModel.class, (Class) ViewWidget.class);
		register("image", ImageModel.class, ImageWidget.class);
		register("button", ButtonModel.class, ButtonWidget.class);
		register("switch", SwitchModel.class, SwitchWidget.class);
		register("vbox", VBoxModel.class, VBoxWidget.class);
		register("hbox", HBoxModel.class, HBoxWidget.class);
		register("textfield", TextFieldModel.class, TextFieldWidget.class);
		register("label", LabelModel.class, LabelWidget.class);
		register("textarea", TextAreaModel.class, TextAreaWidget.class);
		register("webview", WebViewModel.class, WebViewWidget.class);
		register("toolbar", ToolBarModel.class, ToolBarWidget.class);
		register("scrollview", ScrollViewModel.class, ScrollViewWidget.class);
		register("video", VideoModel.class, VideoWidget.class);
		
		register("list", SectionListModel.class, SectionListWidget.class);
		register("busy", BusyModel.class, BusyWidget.class);
		register("tabwebview", TabWebViewModel.class, TabWebViewWidget.class);
	}

	/**
	 * Register a new mapping
	 * 
	 * @param qName
	 *            QName of widget
	 * @param modelClass
	 *            Widget model class, {@link UIModel} if null
	 * @param widgetClass
	 *            Widget class
	 */
	public static void register(String qName,
			Class<? extends UIModel> modelClass,
			Class<? extends AbstractUIWidget<?>> widgetClass) {
		if (StringUtils.isEmpty(qName)) {
			throw new IllegalArgumentException("qName must not be empty.");
		}

		// A null model class falls back to UIModel. All such registrations then share the UIModel
		// key in widgetMapping, so the last one wins.
		if (modelClass == null) {
			modelClass = (Class<? extends UIModel>) UIModel.class;
		} if (widgetClass == null) {
			throw new NullArgumentException("widgetClass");
		}
		
		// An overwritten qName leaves its old model class in widgetMapping.
		modelMapping.put(qName, modelClass);
		widgetMapping.put(modelClass, widgetClass);
	}

	/**
	 * Same as {@link #createModel(String, ModelData)}, but get the QName from
	 * model data.
	 * 
	 * @param data
	 *            The model data. "qName" is required, see {@link ModelData} for
	 *            more details.
	 * @throws NullArgumentException
	 *             If data is null.
	 * @return Created model. return null if the item is not registered in
	 *         {@link #modelMapping}
	 */
	public static <T extends UIModel> T createModel(ModelData data) {
		// Passing a null qName makes createModel read "qName" from the data itself.
		return createModel(null, data);
	}

	/**
	 * Create a model.
	 * 
	 * @param qName
	 *            The model name, see {@link #modelMapping} for more.
	 * @param data
	 *            The model data, see {@link ModelData} for more.
	 * @throws NullArgumentException
	 *             If data is null.
	 * @return Created model. return null if {@link #modelMapping} doesn't have
	 *         the name.
	 */
	private static <T extends UIModel> T createModel(String qName, ModelData data) {
		if (data == null) {
			throw new NullArgumentException("data");
		}

		// An explicit qName takes precedence over the "qName" field in the data.
		if (qName == null) {
			qName = data.getString("qName");

			if (qName == null) {
				Log.w(TAG, String.format(
						"Unable to create widget model is null"));
				return null;
			}
		}

		UIModel model = null;

		Class<T> modelClass = (Class<T>) modelMapping.get(qName);
		// An unregistered name is logged and yields null instead of throwing.
		if (modelClass == null) {
			Log.w(TAG, String.format("Unable to find widget model: %s.", qName));
		} else {
			try {
				// Model classes need a public no-arg constructor. A failure while constructing or
				// merging the data yields null, never a half-filled model.
				Constructor<T> constructor = modelClass.getConstructor();
				model = constructor.newInstance();
				model.mergeFromModelData(data);
			} catch (Exception e) {
				Log.w(TAG, String.format("Unable to create widget model: %s.",
						qName), e);
				model = null;
			}
		}
		return (T) model;
	}

	/**
	 * Create this model's widget.
	 * 
	 * @param model
	 *            The model data, see {@link UIModel} for more.
	 * @param pageSandbox
	 *            The page sandbox, see {@link PageSandbox} for more.
	 * @throws NullArgumentException
	 *             If model or pageSandbox is null.
	 * @return Created widget. return null if {@link #widgetMapping} doesn't
	 *         have the model class.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends AbstractUIWidget<?>> T createWidget(UIModel model,
			PageSandbox pageSandbox) {
		if (model == null) {
			throw new NullArgumentException("model");
		}
		if (pageSandbox == null) {
			throw new NullArgumentException("sandbox");
		}

		AbstractUIWidget<?> widget = null;
		Class<? extends UIModel> modelClass = model.getClass();
		Class<T> widgetClass = (Class<T>) widgetMapping.get(modelClass);
		if (widgetClass == null) {
			Log.w(TAG, String.format("Unable to find widget: %s.", modelClass));
		} else {
			try {
				Constructor<T> constructor;
				try {
					// Prefers a constructor typed for the exact model class and falls back to one
					// taking UIModel. getConstructor only sees public constructors.
					constructor = widgetClass.getConstructor(modelClass,
							PageSandbox.class);
				} catch (NoSuchMethodException e) {
					constructor = widgetClass.getConstructor(UIModel.class,
							PageSandbox.class);
				}
				widget = constructor.newInstance(model, pageSandbox);
				
				String widgetId = model.getItemId();
				// Only widgets with a non-empty item id are published into the page's Lua
				// environment under that id.
				if (StringUtils.isNotEmpty(widgetId)) {
					// register the widget (-2 is LUA_NOREF)
					if (widget.getPageSandbox().envRef != -2) {
						// The Lua state belongs to the app sandbox and is shared, so it is locked
						// before its stack is touched.
						LuaState L = widget.getPageSandbox().getAppSandbox().getLua();
						L.lock();
						int top = L.getTop();
						try {
						
						// pageSandbox.env[widgetId] = widget
						
						// load env table from the registry
						L.rawGetI(-1001000, widget.getPageSandbox().envRef);
						// get the old widget value 
						L.getField(-1, widgetId);
						
						// unref the old widget
						Object oldWidget = null; 
						// Only a Java object can be a previous widget. Nil or plain Lua values
						// under the id are simply overwritten.
						if (L.isJavaObject(-1)) {
							oldWidget = L.toJavaObject(-1);
						}
						L.pop(1);
						
						if (oldWidget instanceof AbstractUIWidget<?>) {
							AbstractUIWidget<?> old = (AbstractUIWidget<?>)oldWidget;
							// Releases the old widget's reference once and marks it with -2, so
							// the same reference is never released twice.
							if (old.getRef() != -2) {
								L.LunRef(-1001000, old.getRef());
								old.setRef(-2);
							}
						}
						
						// register the new widget
						L.pushObject(widgetId);
						L.pushObject(widget);
						// The stack is now env, key, widget, so env sits at -3. setTable stores
						// env[widgetId] = widget and pops key and widget, leaving only env to pop.
						L.setTable(-3);
						
						// remove env table
						L.pop(1);
						
						} finally {
							L.pop(L.getTop() - top);
							L.unlock();
						}
					}
				}
			} catch (Exception e) {
				Log.w(TAG, String.format("Unable to create widget: %s.",
						widgetClass), e);
				// Any failure, including one after construction, returns null.
				widget = null;
			}
		}

		return (T) widget;
	}

	/**
	 * Create this model's widget
	 * 
	 * @param model
	 *            The model data, see {@link UIModel} for more.
	 * @param cw
	 *            The layout, see {@link EOSLayout} for more.
	 * @param pageSandbox
	 *            The page sandbox, see {@link PageSandbox} for more.
	 * @throws NullArgumentException
	 *             If model or pageSandbox is null.
	 * @return Created widget. return null if {@link #widgetMapping} doesn't
	 *         have the model class.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends AbstractUIWidget<?>> T createWidget(UIModel model,
			EOSLayout cw, PageSandbox pageSandbox) {
		if (model == null) {
			throw new NullArgumentException("model");
		}
		if (pageSandbox == null) {
			throw new NullArgumentException("sandbox");
		}

		AbstractUIWidget<?> widget = null;
		Class<? extends UIModel> modelClass = model.getClass();
		Class<T> widgetClass = (Class<T>) widgetMapping.get(modelClass);
		if (widgetClass == null) {
			Log.w(TAG, String.format("Unable to find widget: %s.", modelClass));
		} else {
			try {
				Constructor<T> constructor;
				try {
					// The layout-aware constructor is tried first. This overload does not publish
					// the widget into the Lua environment.
					constructor = widgetClass.getConstructor(modelClass,
							EOSLayout.class, PageSandbox.class);
					widget = constructor.newInstance(model, cw, pageSandbox);
				} catch (NoSuchMethodException e) {
					// compatibility mode
					try {
						// The fallback constructors do not receive cw.
						constructor = widgetClass.getConstructor(modelClass,
								PageSandbox.class);
					} catch (NoSuchMethodException e1) {
						constructor = widgetClass.getConstructor(UIModel.class,
								PageSandbox.class);
					}
					widget = constructor.newInstance(model, pageSandbox);
				}
			} catch (Exception e) {
				Log.w(TAG, String.format("Unable to create widget: %s.",
						widgetClass), e);
			}
		}

		return (T) widget;
	}

	/**
	 * Create this model's widget
	 * 
	 * @param data
	 *            The model data
	 * @param pageSandbox
	 *            The page sandbox
	 * @return Created widget. return null if the model or widget could not
	 *         be created.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends AbstractUIWidget<?>> T createWidget(
			ModelData data, PageSandbox pageSandbox) {
		// A null qName means the name is taken from the data's "qName" field.
		return (T) createWidget(null, data, pageSandbox);
	}

	/**
	 * Create this model's widget
	 * 
	 * @param qName
	 *            The model name
	 * @param data
	 *            The model data
	 * @param pageSandbox
	 *            The page sandbox
	 * @return Created widget. return null if the model or widget could not
	 *         be created.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends AbstractUIWidget<?>> T createWidget(String qName,
			ModelData data, PageSandbox pageSandbox) {
		AbstractUIWidget<?> widget = null;
		// A null data throws here. A model that cannot be created returns null without attempting
		// a widget.
		UIModel m = createModel(qName, data);
		if (m != null) {
			widget = createWidget(m, pageSandbox);
		}
		return (T) widget;
	}

	/**
	 * Create a page together with its page sandbox.
	 * 
	 * @param pageModel
	 *            The page model
	 * @param appSandbox
	 *            The application sandbox
	 */
	public static PagePanel createPage(PageModel pageModel, AppSandbox appSandbox) {
		// The sandbox is registered with the app before the page exists. The page is then set back
		// on it, so each refers to the other.
		PageSandbox pageSandbox = new PageSandbox(appSandbox, pageModel);
		appSandbox.addPageSandbox(pageSandbox);
		
		PagePanel page = new Page(pageModel, pageSandbox);
		pageSandbox.setPage(page);
		return page;
	}

	/**
	 * Fill necessary properties to the page model.
	 * 
	 * @param pageModel
	 *            The page model
	 */
	public static void fillPageModel(PageModel pageModel) {
		// Logs and returns, leaving the page model untouched.
		if (pageModel == null || pageModel.getAppModel() == null) {
			Log.e(TAG, "pageModel or appModel is null");
			return;
		}
		
		AppSandbox appSandbox = GlobalSandbox.sandbox().getAppSandbox(pageModel.getAppModel().getId());
		// An empty page id falls back to the manifest's index page. The id stays set even if later
		// steps return early.
		if (StringUtils.isEmpty(pageModel.getId())) {
			pageModel.setId(appSandbox.getManifest().getIndex());
			if (StringUtils.isEmpty(pageModel.getId())) {
				Log.e(TAG, String.format("Unable to find the index page for %s %s.",
						pageModel.getAppModel().getId(), appSandbox.getAppVersion()));
				return;
			}
		}
		
		File targetFile = appSandbox.getPageDefinition(pageModel.getId());
		byte[] fileData = FileCache.readFile(targetFile);
		// A missing definition file stops here, before any metadata, scripts or layout are filled.
		if (fileData == null) {
			Log.e(TAG, "page not found: " + pageModel.getId());
			return;
		}

		// parse the file data
		ModelData pageLayout = ModelDataFactory.parse(fileData);
		if (pageLayout == null) {
			Log.e(TAG, "Unable to parse the model file.");
			return;
		}
		for (ModelData metadata : pageLayout.each("metadata")) {
			pageModel.getMetadatas().put(metadata.getString("key"),
					metadata.getString("value"));
		}
		// Scripts are appended in file order.
		for (ModelData script : pageLayout.each("scripts")) {
			pageModel.getScripts().add(
					new ScriptModel(script.getString("src")));
		}
		
		final String layoutId = "layout";
		String schema = pageLayout.getString("schema");
		// "v1" matches case-insensitively. Under it the layout is one child object parsed as a
		// "view".
		if (StringUtils.equalsIgnoreCase(schema, "v1")) {
			// fill the view model
			ModelData layout = pageLayout.getChild(layoutId);
			if (layout != null) {
				ViewModel viewModel = (ViewModel) createModel("view", layout);
				if (viewModel != null) {
					// overflow defaults to hidden when not given
					if (!layout.has("overflow")) {
						viewModel.overflow = ViewModel.OverflowType.OverflowTypeHidden;
					}
					pageModel.setLayout(viewModel);
				}
			}
		} else {
			// without the v1 schema the layout is a list of items
			ViewModel viewModel = new ViewModel();
			viewModel.overflow = ViewModel.OverflowType.OverflowTypeHidden;
			// Items with an unknown qName or a failed model are skipped, and the rest are still
			// added.
			for (ModelData item : pageLayout.each(layoutId)) {
				UIModel model = createModel(item);
				if (model != null) {
					viewModel.addSubItem(model);
				}
			}
			pageModel.setLayout(viewModel);
		}
		
		// A metrotab takes precedence, so a tabcontrol in the same file is ignored.
		ModelData metrotab = pageLayout.getChild("metrotab");
		if (metrotab != null) {
			fillMetroTabPageModel(pageModel, metrotab);
		} else {
			ModelData tab = pageLayout.getChild("tabcontrol");
			if (tab != null) {
				fillTabPageModel(pageModel, tab);
			}
		}
	}
	
	/**
	 * Builds the metro tab settings. Each subitem with a page id has its own page model filled by
	 * a recursive fillPageModel.
	 */
	protected static void fillMetroTabPageModel(PageModel pageModel, ModelData metroTab) {
		MetroTabPageModel metrotabPageModel = new MetroTabPageModel();
		
		pageModel.setTab(true);
		pageModel.setSelectedTab(metroTab.getInteger("selected"));
		
		// The container view takes only the four background properties from the metrotab.
		ModelData containerModelData = 
				ModelDataFactory.createBuilder("view")
				.copy(metroTab, "backgroundAlpha")
				.copy(metroTab, "backgroundColor")
				.copy(metroTab, "backgroundImage")
				.copy(metroTab, "backgroundScale")
				.done();
		ViewModel containerModel = new ViewModel();
		containerModel.mergeFromModelData(containerModelData);
		metrotabPageModel.setContainerModel(containerModel);
		
		ViewModel header = new ViewModel();
		header.mergeFromModelData(metroTab.getChild("header"));
		metrotabPageModel.setHeader(header);
		
		ModelData controlsData = metroTab.getChild("controls");
		metrotabPageModel.getControls().setHeight(controlsData.getInteger("height"));
		metrotabPageModel.getControls().setMarginLeft(controlsData.getInteger("marginLeft"));
		metrotabPageModel.getControls().setActiveFontColor(controlsData.getString("activeFontColor"));
		metrotabPageModel.getControls().setActiveFontSize(controlsData.getFloat("activeFontSize"));
		metrotabPageModel.getControls().setInactiveFontColor(controlsData.getString("inactiveFontColor"));
		metrotabPageModel.getControls().setInactiveFontSize(controlsData.getFloat("inactiveFontSize"));
		
		for (ModelData item : metroTab.each("subitems")) {
			TabPageItemModel tm = new TabPageItemModel();
			tm.setLabel(item.getString("label"));
			tm.setName(item.getString("name"));
			// A subitem without an appId inherits the parent's app id. The index page is linked to
			// its app before fillPageModel, which reads the app id through getAppModel.
			ApplicationModel appModel = new ApplicationModel(item.getString("appId"));
			PageModel index = new PageModel(item.getString("page"));
			appModel.getPageModels().push(index);
			index.setAppModel(appModel);
			if (appModel.getId() == null) {
				appModel.setId(pageModel.getAppModel().getId());
			}
			tm.getAppModels().add(appModel);
			pageModel.getTabs().add(tm);
			
			// A subitem without a page id is left unfilled. It does not fall back to the manifest
			// index here.
			if (index.getId() != null) {
				fillPageModel(index);
			}
		}
		
		pageModel.setMetroTabPageModel(metrotabPageModel);
	}

	/**
	 * Same per-subitem setup as the metro tab, plus image, onclick and badge, without container,
	 * header or controls.
	 */
	protected static void fillTabPageModel(PageModel pageModel, ModelData tab) {
		pageModel.setTab(true);
		// The selected tab defaults to 0 when not given.
		pageModel.setSelectedTab(tab.getInteger("selected", 0));
		
		for (ModelData item : tab.each("subitems")) {
			TabPageItemModel tm = new TabPageItemModel();
			tm.setLabel(item.getString("label"));
			tm.setImage(item.getString("image"));
			tm.setOnclick(item.getString("onclick"));
			tm.setName(item.getString("name"));
			tm.setBadge(item.getString("badge"));
			ApplicationModel appModel = new ApplicationModel(
					item.getString("appId"));
			PageModel index = new PageModel(item.getString("page"));
			appModel.getPageModels().push(index);
			index.setAppModel(appModel);
			if (appModel.getId() == null) {
				appModel.setId(pageModel.getAppModel().getId());
			}
			tm.getAppModels().add(appModel);
			pageModel.getTabs().add(tm);

			if (index.getId() != null) {
				fillPageModel(index);
			}
		}
	}

}
