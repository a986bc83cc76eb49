package com.hp.eos.android.model;

import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.WidgetFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model of a tab control embedded in a page: one page per subitem and the index of the tab shown
 * first. Subitems take the keys of a page's tabcontrol: label, image, onclick, name, page and
 * appId.
 */
public class TabWebViewModel extends UIModel {

	private static final long serialVersionUID = 1L;

	/**
	 * One tab: its button (label, image, name), the script run on a click and the page it shows.
	 * A tab without a page id only runs its onclick.
	 */
	public static class ItemModel implements Serializable {

		private static final long serialVersionUID = 1L;

		private String label;
		private String image;
		private String onclick;
		private String name;
		private PageModel pageModel;

		public String getLabel() {
			return label;
		}

		public String getImage() {
			return image;
		}

		public String getOnclick() {
			return onclick;
		}

		public String getName() {
			return name;
		}

		/**
		 * Never null; its id is null for a tab without a page.
		 */
		public PageModel getPageModel() {
			return pageModel;
		}
	}

	private int selected;

	private List<ItemModel> subitems = new ArrayList<ItemModel>(4);

	public TabWebViewModel() {
	}

	/**
	 * A present subitems key replaces the list. Each tab's page is linked to its own application
	 * and filled from the page file, as the tabs of a page are; a tab without appId belongs to the
	 * application being shown.
	 */
	@Override
	public void mergeFromModelData(ModelData data) {
		super.mergeFromModelData(data);
		if (data.has("selected")) {
			selected = data.getInteger("selected", 0);
		}
		if (data.has("subitems")) {
			List<ItemModel> items = new ArrayList<ItemModel>(4);
			for (ModelData item : data.each("subitems")) {
				ItemModel im = new ItemModel();
				im.label = item.getString("label");
				im.image = item.getString("image");
				im.onclick = item.getString("onclick");
				im.name = item.getString("name");
				ApplicationModel appModel = new ApplicationModel(item.getString("appId"));
				PageModel index = new PageModel(item.getString("page"));
				appModel.getPageModels().push(index);
				index.setAppModel(appModel);
				if (appModel.getId() == null) {
					ApplicationModel current = ApplicationModelManager.getInstance().currentApp();
					if (current != null) {
						appModel.setId(current.getId());
					}
				}
				im.pageModel = index;
				if (index.getId() != null && appModel.getId() != null) {
					WidgetFactory.fillPageModel(index);
				}
				items.add(im);
			}
			subitems = items;
		}
	}

	public int getSelected() {
		return selected;
	}

	public List<TabWebViewModel.ItemModel> getSubitems() {
		return subitems;
	}

}
