/*
 * Builds a left-hand menu tree of shelf on/off categories and, for the selected node, shows only
 * the tab pages configured for it, each holding an embedded list form. createMenuTree turns the
 * cached category scheme's sorted rows into a forest of menu nodes and then walks it with
 * dealMenuDtoList. updateShowForm reads the selected node back from the page cache through
 * getSelectMenuDto, hides or shows tabs, and opens or reuses one child list per tab via
 * getCachePageId. The page cache is the shared state: it holds the serialized tree, the selected
 * node id, child page ids and the last active tab key.
 */
package kd.eafc.store.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.dto.tree.TidyMenuSwitchCacheDto;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.enumz.PreArchiveReceptTipEnum;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.treetab.AbstractTreeTabFormPlugin;
import kd.eafc.common.util.MetadataUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VoucherTidyTipUtil;

public class ShelfOnOffFormPlugin extends AbstractTreeTabFormPlugin {
	private static Log logger = LogFactory.getLog(ShelfOnOffFormPlugin.class);

	/**
	 * Page-cache key for the serialized menu tree list; getSelectMenuDto falls back to an empty
	 * list when nothing is stored under it.
	 */
	public static final String TREE_BASE64_CACHE = "EAFC_TREE_BASE64_CACHE";
	/**
	 * Page-cache key holding the id of the currently selected tree node, used to look that node up
	 * in the cached tree.
	 */
	public static final String CURRENT_TREE_NODE_CACHE = "EAFC_CURRENT_TREE_NODE_CACHE";

	/**
	 * Page-cache key remembering the last activated tab, so switching nodes keeps the user on the
	 * same tab when the new node also has it.
	 */
	public static final String PREV_TAB_KEY_CACHE = "PREV_TAB_KEY_CACHE";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initMenu();
		initView();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	/**
	 * 创建左侧树形结构
	 */
	protected List<TidyMenuTreeMenuDto> createMenuTree() {
		// Builds the forest in the scheme's sort order; a child can only attach to a parent that
		// appeared earlier in that order and passed the filters below.
		getCurrentBusinessMap();
		CategoryScheme categoryScheme = getCategorySchemeCache();

		DynamicObjectCollection categoryCollection = categoryScheme.getSortDynamicObjectCollection();
		List<TidyMenuTreeMenuDto> menuDtoList = new ArrayList<>();
		List<TidyMenuTreeMenuDto> tempList = new ArrayList<>();
		TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[] { "SHELF_ON_OFF" });
		for (int i = 0; i < categoryCollection.size(); i++) {
			DynamicObject categoryObj = categoryCollection.get(i);
			// 父id
			String pid = categoryObj.getString("pid");
			Long busId = categoryObj.getLong("eafc_category.id");
			String categoryType = categoryObj.getString("eafc_category_type");
			String categoryDesc = categoryObj.getString("eafc_category_description");
			String categoryCode = categoryObj.getString("eafc_category_code");
			String id = categoryObj.getString("id");
			// Rows whose code is in DETAIL_LIST are skipped before anything else, so they never
			// become nodes or parents.
			if (EafcCollectConstant.DETAIL_LIST.contains(categoryCode)) {
				continue;
			}
			// 汇总层级
			String aggregLevel = categoryObj.getString("eafc_aggregation_level");
			// 是否是管理
			String isManager = categoryObj.getString("eafc_is_manager");
			Boolean isAloneBox = categoryObj.getBoolean("eafc_is_alone_box");
			// 单独装盒、档案类型或分类节点才生成菜单
			if (!(isAloneBox || "eafc_archive_type".equals(categoryType)
					|| "eafc_category".equals(categoryType))) {
				continue;
			}
			TidyMenuTreeMenuDto treeMenuDto = new TidyMenuTreeMenuDto(id, categoryCode);
			treeMenuDto.setBusType(categoryType);
			// A blank description falls back to the category's name, so the menu title is never
			// the blank description.
			String title = StringUtil.isBlank(categoryDesc) ? categoryObj.getString("eafc_category.name") : categoryDesc;
			treeMenuDto.setTitle(title);
			treeMenuDto.setBusNum(categoryObj.getString("eafc_category.number"));
			treeMenuDto.setBusId(categoryObj.getLong("eafc_category.id"));

			// 存在不可见的单据类型时不生成该菜单
			ManagementStandard managementStandard = categoryScheme.getManagementStandard(treeMenuDto.getBusId());
			// Without a management standard the node is kept unconditionally; with one, it is
			// dropped unless every tip enum for its bus number is visible (an empty enum list
			// passes allMatch).
			if (managementStandard != null) {
				managementStandard.getAggregLevel();
				// 分解出枚举值
				List<PreArchiveReceptTipEnum> tipEnums = PreArchiveReceptTipEnum
						.getEnumByBusNum(treeMenuDto.getBusNum());
				boolean allMatch = tipEnums.stream().allMatch(item -> item.isVisible());
				if (!allMatch) {
					continue;
				}
			}
			// Every accepted node goes into tempList, the lookup pool for later children. A node
			// whose pid matches no earlier accepted node is neither a root nor a child, so it does
			// not appear in the returned tree.
			tempList.add(treeMenuDto);
			// A blank pid or "0" marks a root; for example, pid "12" attaches the node under the
			// earlier node with id "12".
			if (StringUtils.isNotBlank(pid) && !"0".equals(pid)) {
				tempList.stream().filter(item -> item.getId().equals(pid)).findFirst().ifPresent(item -> {
					item.addChild(treeMenuDto);
				});
			} else {
				menuDtoList.add(treeMenuDto);
			}
		}
		dealMenuDtoList(helper, menuDtoList, null, 0);
		return menuDtoList;
	}

	@Override
	protected void updateShowForm() {
		super.updateShowForm();
		TidyMenuTreeMenuDto currentMenuDto = getSelectMenuDto();
		// No selected node means there is nothing to show; the tip is shown and tabs are left
		// unchanged.
		if (currentMenuDto == null) {
			this.getView().showTipNotification("当前列表未配置任何纸档管理的单据类型，请在分类设置中进行配置");
			return;
		}

		String tabPageNum = "";
		Tab tabApControl = this.getControl("eafc_tabap");
		List<Control> tabAps = tabApControl.getItems();

		List<String> hideTips = new ArrayList<String>();
		List<String> showTips = new ArrayList<String>();
		TidyMenuSwitchCacheDto menuSwitchDto = new TidyMenuSwitchCacheDto();
		List<TidyMenuTreeCategoryDto> menuEnums = getCurrentSelectMenuEnum();
		// A node whose bus number maps to no shelf on/off entries gets the same tip and stops
		// here.
		if (menuEnums == null || menuEnums.isEmpty()) {
			this.getView().showTipNotification("当前列表未配置任何纸档管理的单据类型，请在分类设置中进行配置");
			return;
		}
		// Each tab item is cast to TabPage and sorted into show or hide by whether any entry of
		// the node has its key as tabKey.
		for (int i = 0; i < tabAps.size(); i++) {
			TabPage tabAp = (TabPage) tabAps.get(i);
			boolean any = menuEnums.stream().anyMatch(item -> item.getTabKey().equals(tabAp.getKey()));
			if (any) {
				showTips.add(tabAp.getKey());
			} else {
				hideTips.add(tabAp.getKey());
			}
		}
		this.getView().setVisible(false, hideTips.toArray(new String[0]));
		this.getView().setVisible(true, showTips.toArray(new String[0]));
		// Opens, or reuses, one embedded list per configured tab before the counts are refreshed.
		for (int i = 0; i < menuEnums.size(); i++) {
			TidyMenuTreeCategoryDto tipEnum = menuEnums.get(i);
			getCachePageId(tipEnum, currentMenuDto);
		}
		applyUpdateTabCount();
		String prevTabKey = this.getView().getPageCache().get(PREV_TAB_KEY_CACHE);
		// Example: if the previous tab was tabpage2 and the new node also lists it, it stays
		// active; otherwise the node's first entry becomes active and is stored as the new
		// previous tab.
		if (menuEnums.stream().anyMatch(item -> item.getTabKey().equals(prevTabKey))) {
			tabApControl.activeTab(prevTabKey);
		} else {
			TidyMenuTreeCategoryDto tidyTipEnum = menuEnums.get(0);
			tabApControl.activeTab(tidyTipEnum.getTabKey());
			this.getView().getPageCache().put(PREV_TAB_KEY_CACHE, tidyTipEnum.getTabKey());
		}
	}

	protected void dealMenuDtoList(TidyMenuTreeCategoryHelper helper, List<TidyMenuTreeMenuDto> menuDtoList,
			TidyMenuTreeMenuDto parent, int depth) {
		// Roots are walked at depth 0 and recursion stops above depth 5, so nodes nested deeper
		// than six levels are not visited.
		if (depth > 5) {
			return;
		}
		for (int i = 0; i < menuDtoList.size(); i++) {
			TidyMenuTreeMenuDto treeMenuDto = menuDtoList.get(i);
			Long busId = treeMenuDto.getBusId();
			String busNum = treeMenuDto.getBusNum();
			String busType = treeMenuDto.getBusType();
			if ("eafc_business_type".equals(busType)) {
				TidyMenuTreeCategoryDto tipEnum = helper.getShelfOnOffEnumByTabKeyBusNum("eafc_tabpageap1", busNum);
				String entityId = EafcCollectConstant.getEntityMapByBusNum(tipEnum.getBusNum());
				QFilter[] filters;
				HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds(getView().getFormShowParameter().getAppId(),
						entityId, "47150e89000000ac");
				List<Long> hasPermOrgIds = permOrgResult.getHasPermOrgs();
				MetadataUtil.getFormEntityType(tipEnum.getBillEntityId());

				QFilter[] commonFilter = tipEnum.getQfilter();
				// When the permitted org list is null or empty, only the entry's common filters
				// are used; otherwise an eafc_arcorg "in" filter is appended.
				if(hasPermOrgIds!=null && !hasPermOrgIds.isEmpty()) {
					QFilter permFilter = new QFilter("eafc_arcorg", "in", hasPermOrgIds);
					filters = ArrayUtils.addAll(
							commonFilter,
							new QFilter[] { permFilter });
				}else {
					filters = commonFilter;
				}

			}
			List<TidyMenuTreeMenuDto> children = treeMenuDto.getChildren();
			if (children != null && !children.isEmpty()) {
				dealMenuDtoList(helper, children, treeMenuDto, depth + 1);
			}
		}
	}

	/**
	 * label选择监听
	 */
	protected List<String> getListenerCustomKeys() {
		return Arrays.asList("eafc_customcontrolap");
	}

	public TidyMenuTreeMenuDto getSelectMenuDto() {
		// 在插件里获取当前选中的节点数据
		String nodeId = this.getView().getPageCache().get(CURRENT_TREE_NODE_CACHE);
		List<TidyMenuTreeMenuDto> treeMenu = PageUtils.getPageCacheSerOrElse(this.getView().getPageCache(),
				TREE_BASE64_CACHE, new ArrayList<TidyMenuTreeMenuDto>());
		TidyMenuTreeMenuDto treeMenuDto = VoucherTidyTipUtil.getTreeMenuById(treeMenu, nodeId);
		logger.info("获取到的节点的id为：{}", nodeId);
		return treeMenuDto;
	}

	protected List<TabPage> getCurrentTabsByMenu() {
		Tab tabApControl = this.getControl("eafc_tabap");
		List<TidyMenuTreeCategoryDto> enumByTabKeyStanType = getCurrentSelectMenuEnum();
		List<Control> tabAps = tabApControl.getItems();
		// Keeps the tab control's own order and includes only tabs that some entry of the selected
		// node names.
		List<TabPage> tabPages = tabAps.stream().filter(
				item -> enumByTabKeyStanType.stream().anyMatch(enumItem -> enumItem.getTabKey().equals(item.getKey())))
				.map(item -> (TabPage) item).collect(Collectors.toList());
		return tabPages;
	}

	public List<TidyMenuTreeCategoryDto> getCurrentSelectMenuEnum() {
		TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[] { "SHELF_ON_OFF" });
		// getSelectMenuDto must return a node here, since its bus number is read directly;
		// updateShowForm checks for null before calling this.
		TidyMenuTreeMenuDto menuDto = getSelectMenuDto();
		return helper.getShelfOnOffEnumByBusNum(menuDto.getBusNum());
	}

	public String getCachePageId(TidyMenuTreeCategoryDto tipEnum, TidyMenuTreeMenuDto currentMenuDto) {
		// The page key combines bus number and tab key, so each node type and tab pair gets its
		// own child list page.
		String pageKey = getChildPageKey(tipEnum.getBusNum(), tipEnum.getTabKey());
		String pageId = PageUtils.getChildPageIdCacheIfExist(this.getView(), pageKey);
		String menuTitle = currentMenuDto.getTitle();
		String tipNum = tipEnum.getTabKey();
		TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[] { "SHELF_ON_OFF" });
		// A new list form is built only when no child page id is cached for this key; otherwise
		// the existing page is reused.
		if (StringUtils.isBlank(pageId)) {
			ListShowParameter lsp = new ListShowParameter();
			lsp.setCloseCallBack(new CloseCallBack(this, "Tab_Call_Back_KEY"));
			StyleCss css = new StyleCss();
			// Negative side margins widen the embedded list by 10px on each side inside its
			// container.
			css.setMarginLeft("-10px");
			css.setMarginRight("-10px");
			// 其他组件位置设置
			lsp.getOpenStyle().getConfig();
			// 所有的设置信息都在css里
			lsp.getOpenStyle().setInlineStyleCss(css);
			// 设置显示位置是在容器里
			lsp.getOpenStyle().setShowType(ShowType.InContainer);
			// The generic list form is opened, and setBillFormId below picks the bill entity it
			// lists, taken from the entry matched by tab key and bus number.
			lsp.setFormId("bos_list");

			// 不显示标题
			lsp.setShowTitle(false);
			// 不显示快捷过滤
			lsp.setShowQuickFilter(false);
			lsp.setLookUp(false);
			String busNum = tipEnum.getBusNum();
			Map<String, Object> params = new HashMap<String, Object>(1);
			params.put("FILTER_UNIQUE_ID_CACHE", tipEnum.getName());
			params.put("CUS_TYPE", BillTypeEnum.BoxOnOffForm.getName());

			TidyMenuTreeCategoryDto tidyTipEnum = helper.getShelfOnOffEnumByTabKeyBusNum(tipNum, busNum);
			String billEntityId = tidyTipEnum.getBillEntityId();
			lsp.setBillFormId(billEntityId);
			lsp.setCaption(menuTitle + "列表");
			lsp.setCustomParams(params);
			// Targeting the tab key renders the list inside the tab page of the same key.
			lsp.getOpenStyle().setTargetKey(tipNum);
			this.getView().showForm(lsp);
			// The new page id is stored after showForm so the next call with this key reuses it.
			PageUtils.putChildPageIdCache(this.getView(), lsp.getPageId(), pageKey);
		}
		// Returns the id found at the start, which is blank when a new list was just opened, since
		// the new id only goes to the cache.
		return pageId;
	}

	protected String getTabNameByKey(String tipNum) {
		String exp = "";
		// Maps a tab key to a label template whose %s takes a count; an unknown key yields an
		// empty string.
		if (TAB_PAGEAP1.equals(tipNum)) {
			exp = "待整理-文件(%s)";
		} else if (TAB_PAGEAP2.equals(tipNum)) {
			exp = "待上架(%s)";
		} else if (TAB_PAGEAP3.equals(tipNum)) {
			exp = "已上架(%s)";
		} else if (TAB_PAGEAP4.equals(tipNum)) {
			exp = "待整理-案卷(%s)";
		}
		return exp;
	}
}
