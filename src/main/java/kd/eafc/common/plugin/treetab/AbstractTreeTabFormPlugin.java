package kd.eafc.common.plugin.treetab;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.PageUtils;

/**
 * Base of the tree-tab forms: a menu tree on the left (from createMenuTree(), cached in the page
 * cache) and a tab control on the right whose pages hold the lists of the selected node. A node
 * click calls updateShowForm(); the tab captions carry the row counts of their lists
 * (applyUpdateTabCount()). An embedded list asks for a new count by putting
 * EAFC_APPLY_REFRESH_PAGE_TABS_CACHE into this page's cache and starting the eafc_countdownap
 * countdown; when it ends the counts are refreshed.
 */
public abstract class AbstractTreeTabFormPlugin extends AbstractCommonFormPlugin
        implements TreeNodeClickListener, CountDownListener {

    public static final String TAB_PAGEAP1 = "eafc_tabpageap1";
    public static final String TAB_PAGEAP2 = "eafc_tabpageap2";
    public static final String TAB_PAGEAP3 = "eafc_tabpageap3";
    public static final String TAB_PAGEAP4 = "eafc_tabpageap4";

    /** Page cache key of the serialized menu tree. */
    public static final String TREE_BASE64_CACHE = "EAFC_TREE_BASE64_CACHE";
    /** Page cache key of the selected menu node id. */
    public static final String CURRENT_TREE_NODE_CACHE = "EAFC_CURRENT_TREE_NODE_CACHE";
    /** Page cache flag an embedded list sets to have the tab counts refreshed. */
    public static final String APPLY_REFRESH_PAGE_TABS_CACHE = "EAFC_APPLY_REFRESH_PAGE_TABS_CACHE";

    protected static final String TREE_KEY = "eafc_treeviewap";
    protected static final String TAB_KEY = "eafc_tabap";
    protected static final String COUNTDOWN_KEY = "eafc_countdownap";
    protected static final String BILL_LIST_KEY = "billlistap";
    protected static final String ROOT_NODE_ID = "0";

    private CategoryScheme categoryScheme;

    /**
     * The menu nodes of the tree (roots with their children).
     */
    protected abstract List<TidyMenuTreeMenuDto> createMenuTree();

    /**
     * The caption pattern of a tab; its %s takes the row count. Blank leaves the caption as it is.
     */
    protected abstract String getTabNameByKey(String tabKey);

    /**
     * The tab pages the selected node offers.
     */
    protected abstract List<TabPage> getCurrentTabsByMenu();

    /**
     * The selected menu node, or null.
     */
    public abstract TidyMenuTreeMenuDto getSelectMenuDto();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = this.getView().getControl(TREE_KEY);
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
        CountDown countDown = this.getView().getControl(COUNTDOWN_KEY);
        if (countDown != null) {
            countDown.addCountDownListener(this);
        }
    }

    /**
     * Builds the menu, caches it in the page cache and shows it in the tree under a hidden root.
     */
    protected void initMenu() {
        ArrayList<TidyMenuTreeMenuDto> menuList = new ArrayList<>(createMenuTree());
        PageUtils.putPageCacheSer(this.getView().getPageCache(), TREE_BASE64_CACHE, menuList);
        TreeView tree = this.getView().getControl(TREE_KEY);
        if (tree == null) {
            return;
        }
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId(ROOT_NODE_ID);
        root.setText("全部");
        root.setIsOpened(true);
        addTreeNodes(root, menuList);
        tree.addNode(root);
        tree.setRootVisible(false);
    }

    private void addTreeNodes(TreeNode parent, List<TidyMenuTreeMenuDto> menuList) {
        if (menuList == null) {
            return;
        }
        for (TidyMenuTreeMenuDto menuDto : menuList) {
            TreeNode node = new TreeNode();
            node.setParentid(parent.getId());
            node.setId(menuDto.getId());
            node.setText(menuDto.getTitle());
            node.setIsOpened(true);
            parent.addChild(node);
            addTreeNodes(node, menuDto.getChildren());
        }
    }

    /**
     * Selects the first menu node with a business number and shows its tabs; with no such node
     * every tab page stays hidden.
     */
    protected void initView() {
        List<TidyMenuTreeMenuDto> menuList = PageUtils.getPageCacheSerOrElse(this.getView().getPageCache(),
                TREE_BASE64_CACHE, new ArrayList<TidyMenuTreeMenuDto>());
        TidyMenuTreeMenuDto first = findFirstBusinessMenu(menuList);
        if (first == null) {
            Tab tab = this.getView().getControl(TAB_KEY);
            if (tab != null) {
                List<String> keys = new ArrayList<>();
                for (Control item : tab.getItems()) {
                    keys.add(item.getKey());
                }
                this.getView().setVisible(false, keys.toArray(new String[0]));
            }
            return;
        }
        selectMenu(first.getId());
    }

    private static TidyMenuTreeMenuDto findFirstBusinessMenu(List<TidyMenuTreeMenuDto> menuList) {
        if (menuList == null) {
            return null;
        }
        for (TidyMenuTreeMenuDto menuDto : menuList) {
            if (StringUtils.isNotBlank(menuDto.getBusNum())) {
                return menuDto;
            }
            TidyMenuTreeMenuDto child = findFirstBusinessMenu(menuDto.getChildren());
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private void selectMenu(String nodeId) {
        this.getView().getPageCache().put(CURRENT_TREE_NODE_CACHE, nodeId);
        TreeView tree = this.getView().getControl(TREE_KEY);
        if (tree != null) {
            TreeNode node = new TreeNode();
            node.setId(nodeId);
            tree.focusNode(node);
        }
        updateShowForm();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = String.valueOf(evt.getNodeId());
        // The hidden root shows nothing.
        if (ROOT_NODE_ID.equals(nodeId)) {
            return;
        }
        selectMenu(nodeId);
    }

    /**
     * Shows the tabs and lists of the selected node; the subclass opens them.
     */
    protected void updateShowForm() {
    }

    /**
     * Writes the row count of each offered tab's list into its caption.
     */
    protected void applyUpdateTabCount() {
        TidyMenuTreeMenuDto menuDto = getSelectMenuDto();
        if (menuDto == null) {
            return;
        }
        for (TabPage tabPage : getCurrentTabsByMenu()) {
            String exp = getTabNameByKey(tabPage.getKey());
            if (StringUtils.isBlank(exp)) {
                continue;
            }
            int count = getTabListCount(menuDto.getBusNum(), tabPage.getKey());
            tabPage.setText(new LocaleString(String.format(exp, count)));
        }
    }

    /**
     * Rows shown by the list embedded in a tab for a business number; 0 when it is not open.
     */
    protected int getTabListCount(String busNum, String tabKey) {
        String pageId = PageUtils.getChildPageIdCacheIfExist(this.getView(), getChildPageKey(busNum, tabKey));
        if (StringUtils.isBlank(pageId)) {
            return 0;
        }
        IFormView listView = this.getView().getView(pageId);
        if (listView == null) {
            return 0;
        }
        BillList billList = listView.getControl(BILL_LIST_KEY);
        if (billList == null) {
            return 0;
        }
        // Reloaded first: an on/off in one tab's list moves rows into another tab's list.
        billList.refresh();
        return billList.getCurrentListAllRowCollection().size();
    }

    /**
     * The countdown an embedded list started: refreshes the tab counts when it asked for it.
     */
    @Override
    public void onCountDown(CountDownEvent evt) {
        String apply = this.getView().getPageCache().get(APPLY_REFRESH_PAGE_TABS_CACHE);
        if (Boolean.TRUE.toString().equals(apply)) {
            this.getView().getPageCache().remove(APPLY_REFRESH_PAGE_TABS_CACHE);
            applyUpdateTabCount();
        }
    }

    /**
     * The cache key under which the page id of a tab's list for a business number is kept.
     */
    protected String getChildPageKey(String busNum, String tabKey) {
        return "EAFC_CHILD_PAGE_" + busNum + "_" + tabKey;
    }

    /**
     * The default category scheme, loaded once for this plug-in.
     */
    protected CategoryScheme getCategorySchemeCache() {
        if (categoryScheme == null) {
            categoryScheme = new CategoryManagerHelper(null, null).defaultScheme();
        }
        return categoryScheme;
    }

    /**
     * Business number to business id of the business types in the scheme.
     */
    protected Map<String, Long> getCurrentBusinessMap() {
        Map<String, Long> businessMap = new LinkedHashMap<>();
        for (DynamicObject row : getCategorySchemeCache().getSortDynamicObjectCollection()) {
            DynamicObject business = row.getDynamicObject("eafc_category");
            if (business != null) {
                businessMap.put(business.getString("number"), business.getLong("id"));
            }
        }
        return businessMap;
    }
}
