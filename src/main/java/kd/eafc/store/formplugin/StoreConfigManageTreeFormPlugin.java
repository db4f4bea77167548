/*
 * Drives a tree-plus-list form in which stores are level-1 nodes, their area entry rows are level
 * 2 and shelves are level 3. Clicking a node opens a filtered list page inside a container area,
 * and most toolbar items forward their operation to that embedded list. Node ids have the form
 * "level:pk". A serialized copy of the root node is kept in the page cache and grows as nodes are
 * expanded; search, focus lookup and the jump from a floor record all read that copy. The same
 * toolbar also enables or disables the selected list rows, and places archive boxes passed in as a
 * custom parameter onto one chosen floor record, updating floor, shelf and file locations.
 */
package kd.eafc.store.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.constant.store.ShelfConfigStatusEnum;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * Desc:库房配置面树表单插件
 *
 */
public class StoreConfigManageTreeFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        TreeNodeQueryListener, SearchEnterListener {

    /**
     * 树控件标识
     */
    private static final String TREE_ENTITY_NAME = "eafc_tree_viewap";

    /**
     * 表单操作元数据--刷新
     */
    private static final String ITEM_REFRESH = "eafc_refresh";

    /**
     * 表单操作元数据--手动打印条码
     */
    private static final String ITEM_PRINT_BARCODE = "eafc_print_barcode";

    /**
     * 表单操作元数据--打印设置
     */
    private static final String ITEM_PRINT_SETTING = "eafc_print_setting";

    /**
     * 表单操作元数据--导出列表
     */
    private static final String ITEM_EXPORT_LIST = "eafc_export_list";

    /**
     * 启用
     */
    private static final String ITEM_ENABLE = "eafc_enable";

    /**
     * 禁用
     */
    private static final String ITEM_DISABLE = "eafc_disable";

    /**
     * 上架操作
     */
    private static final String ITEM_EAFC_ONSHELVES = "eafc_onshelves";

    /**
     * root节点缓存Key后缀
     */
    private static final String ROOT_TREE_NODE = "root_node";

    /**
     * 树结构一级节点指示符
     */
    private static final String LEVEL_ONE = "1";

    /**
     * 树结构二级节点指示符
     */
    private static final String LEVEL_TWO = "2";

    /**
     * 树结构三级节点指示符
     */
    private static final String LEVEL_THREE = "3";

    //启用
    private static final String ENABLE_KEY = "1";

    //禁用
    private static final String DISABLE_KEY = "2";
    
    //系统内部禁用
    private static final String ADAPTOR_DISABLE_KEY = "0";

    /**
     * 清单(子页面)区域ID
     */
    private static final String BILL_LIST_AREA = "eafc_bill_list_area";

    /**
     * 清单页面ID的缓存Key
     */
    private static final String BILL_LIST_PAGE_CACHE = "bill_list_cache";

    /**
     * The tree click and expand handlers, toolbar clicks and search Enter below are reached only
     * through these registrations, so the control keys here must match the form's controls.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册树相关事件
        TreeView tree = this.getControl(TREE_ENTITY_NAME);
        tree.addTreeNodeClickListener(this);
        tree.addTreeNodeQueryListener(this);
        // 注册单据操作事件
        Toolbar toolBar = this.getControl("eafc_toolbarap");
        toolBar.addItemClickListener(this);
        // 注册搜索控件事件
        Search search = this.getControl("eafc_searchap");
        search.addEnterListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Print, refresh, export and print setting are forwarded by operation key to the embedded
        // list. Enable, disable and shelving are handled in this plugin. Any other item key does
        // nothing.
        String itemKey = evt.getItemKey();
        if (ITEM_PRINT_BARCODE.equals(itemKey)) {
            doBillListOperate("printpreview");
        } else if (ITEM_REFRESH.equals(itemKey)) {
            doBillListOperate("refresh");
        } else if (ITEM_EXPORT_LIST.equals(itemKey)) {
            doBillListOperate("exportlistbyselectfields");

        } else if (ITEM_ENABLE.equals(itemKey)) {
            setBusinessObjectStatus(ENABLE_KEY);
        } else if (ITEM_DISABLE.equals(itemKey)) {
            setBusinessObjectStatus(DISABLE_KEY);
        } else if (ITEM_PRINT_SETTING.equals(itemKey)) {
            doBillListOperate("printsetting");
        } else if (ITEM_EAFC_ONSHELVES.equals(itemKey)) {
            doOnShelvesOperate();
        }
    }

    /**
     * 设置单据状态
     *
     * @param statusValue 状态
     */
    private void setBusinessObjectStatus(String statusValue) {
        // Throws when no node has been clicked yet, because only a node click opens and caches a
        // list page.
        IFormView currentBillListView = getCurrentBillListView();
        BillList billList = currentBillListView.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With nothing ticked, only a tip is shown and no record is loaded or saved.
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification("请先勾选数据");
            return;
        }
        Object[] objects = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        // Lists opened by this plugin use form ids ending in "_pc", so stripping the suffix gives
        // the entity to load, e.g. "eafc_shelf_config_pc" gives "eafc_shelf_config".
        String realBillId = billList.getBillFormId().replace("_pc", "");
        // 根据id查询出数据行
        DynamicObject[] dynamicObjectList = BusinessDataServiceHelper.load(objects, EntityMetadataCache.getDataEntityType(realBillId));
        String statusKey = "eafc_shelf_status";
        String result = null;
        // Floor records keep their status in "enable", while shelves keep it in
        // "eafc_shelf_status". The test is a substring check on the entity id.
        if (realBillId.contains("floor")) {
            statusKey = "enable";
        }
        // itemClick passes only ENABLE_KEY or DISABLE_KEY. Any other value leaves the records
        // unchanged and the result null.
        if (ENABLE_KEY.equals(statusValue)) {
            result = enable(dynamicObjectList, statusValue, statusKey);
        } else if (DISABLE_KEY.equals(statusValue)||ADAPTOR_DISABLE_KEY.equals(statusValue)) {
            result = disable(dynamicObjectList, statusValue, statusKey);
        }
        // Saving comes after the whole loop. If disable throws for any record, the exception
        // leaves before this line and none of the batch is saved.
        SaveServiceHelper.save(dynamicObjectList);
        // The list is refreshed so it shows the new status. sendFormAction pushes the list view's
        // pending actions, including the notification, to the client.
        currentBillListView.invokeOperation("refresh");
        currentBillListView.showSuccessNotification(result);
        this.getView().sendFormAction(currentBillListView);
    }

    //启用
    private String enable(DynamicObject[] dynamicObjectList, String statusValue, String statusKey) {
        // Sets the status field on each loaded record. It then looks for a matching shelf node
        // "3:pk" under the node that has focus. Records with no such node, such as floor rows,
        // only have their field changed. Matching nodes get the same "【status】name" label and
        // status colour used when shelf nodes are first built.
        TreeNode focusNode = getFocusNode();
        TreeView treeView = this.getView().getControl(TREE_ENTITY_NAME);
        for (DynamicObject dynamicObject : dynamicObjectList) {
            dynamicObject.set(statusKey, statusValue);
            TreeNode treeNode = focusNode.getTreeNode(LEVEL_THREE.concat(":") + dynamicObject.getPkValue(), 4);
            if (treeNode != null) {
                ShelfConfigStatusEnum statusEnum =
                        ShelfConfigStatusEnum.getEnumByCode(dynamicObject.getString("eafc_shelf_status"));
                treeNode.setText("【"+statusEnum.getValue()+"】"+dynamicObject.getString("eafc_shelf_name"));
                treeNode.setColor(statusEnum.getColor());
                treeView.updateNode(treeNode);
            }
        }
        return "启用成功";
    }

    //禁用
    private String disable(DynamicObject[] dynamicObjectList, String statusValue, String statusKey) {
        // Before a record's status changes, any rows in its entry collection count as shelved
        // boxes. For shelf and floor entities this raises a business exception that names the
        // record's number and aborts the whole batch. Records that pass are relabelled the same
        // way enable does.
        TreeNode focusNode = getFocusNode();
        TreeView treeView = this.getView().getControl(TREE_ENTITY_NAME);
        for (DynamicObject dynamicObject : dynamicObjectList) {
            //判断节点下有没有已上架的档案盒
            if (!CollectionUtils.isEmpty(dynamicObject.getDynamicObjectCollection("eafc_entryentity"))) {
                String name = dynamicObject.getDynamicObjectType().getName();
                if ("eafc_shelf_config".equals(name)) {
                    throw new KDBizException("柜子编号为: " + dynamicObject.get("billno") + " 的数据存在上架的盒子，无法禁用");
                }
                if ("eafc_floor_config_base".equals(name)) {
                    throw new KDBizException("层节号为:" + dynamicObject.get("number") + "的数据存在上架的盒子，无法禁用");
                }
            }
            dynamicObject.set(statusKey, statusValue);
            TreeNode treeNode = focusNode.getTreeNode(LEVEL_THREE.concat(":") + dynamicObject.getPkValue(), 4);
            if (treeNode != null) {
                ShelfConfigStatusEnum statusEnum =
                        ShelfConfigStatusEnum.getEnumByCode(dynamicObject.getString("eafc_shelf_status"));
                treeNode.setText("【"+statusEnum.getValue()+"】"+dynamicObject.getString("eafc_shelf_name"));
                treeNode.setColor(statusEnum.getColor());
                treeView.updateNode(treeNode);
            }
        }
        return "禁用成功";
    }

    /**
     * 执行清单表单操作
     *
     * @param operateKey 操作Key
     */
    private void doBillListOperate(String operateKey) {
        // The operation runs inside the embedded list view, not in this tree form, so it acts on
        // the list's own selection and data.
        IFormView listView = this.getCurrentBillListView();
        // 调用清单表单指定的操作
        listView.invokeOperation(operateKey);
        // 发送FormAction,处理清单表单返回的操作结果
        this.getView().sendFormAction(listView);
    }

    /**
     * 获取当前清单区域展示的列表视图
     *
     * @return 当前清单区域展示的列表视图
     */
    private IFormView getCurrentBillListView() {
        // The id is written by openCustomBillListForm on every node click, so it always points at
        // the most recently opened list.
        String listPageId = this.getPageCache().get(BILL_LIST_PAGE_CACHE);
        if (listPageId == null) {
            throw new KDBizException("请先点击树状结构节点以打开列表页面");
        }
        return this.getView().getView(listPageId);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The hidden root has id "-1". treeNodeClick treats that id as the root and only hides
        // buttons for it.
        TreeNode rootNode = new TreeNode();
        rootNode.setParentid("");
        rootNode.setId("-1");
        rootNode.setText(ResManager.loadKDString("全部", "TreeListModel_0", "bos-form-mvc"));
        rootNode.setIsOpened(true);
        // Every store is loaded with no filter, and each one becomes a level-1 node "1:pk" under
        // "-1". Their areas are added later, when a node is expanded.
        DynamicObject[] stores =
                BusinessDataServiceHelper.load("eafc_store_config_base", EafcUtil.getAllFieldSql("eafc_store_config_base", new String[]{"eafc_store_config_base", "eafc_entryentity"}), new QFilter[0]);
        for (DynamicObject dynamicObject : stores) {
            // 初始化一级节点
            TreeNode treeNode = new TreeNode("-1", LEVEL_ONE.concat(":").concat(dynamicObject.getPkValue() + ""), dynamicObject.getString("name"), true);
            rootNode.addChild(treeNode);
        }

        TreeView treeView = this.getView().getControl(TREE_ENTITY_NAME);
        // 给树添加首部节点
        treeView.addNode(rootNode);
        // 根节点不可见
        treeView.setRootVisible(false);
        // 缓存初始化的rootNode
        this.getPageCache().put(getPageCache().getPageId() + ":" + ROOT_TREE_NODE, SerializationUtils.toJsonString(rootNode));

        // 打印条码按钮在默认情况下不可见
        this.getView().setVisible(Boolean.FALSE, ITEM_PRINT_BARCODE);
        // 上架按钮在默认情况下不可见
        this.getView().setVisible(Boolean.FALSE,ITEM_EAFC_ONSHELVES);
    }

    @Override
    public void afterBindData(EventObject e) {
        // When the form is opened with a floor record id, it opens directly on that floor's shelf
        // instead of waiting for a click.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object floorConfigPkValue = formShowParameter.getCustomParam("eafc_floor_config_base_id");
        if (floorConfigPkValue != null) {
            jumpFromBoxList(floorConfigPkValue);
        }
    }

    private void jumpFromBoxList(Object floorConfigPkValue) {
        // Walks from the floor record to its shelf, then from the shelf's area reference to the
        // owning store.
        DynamicObject floorConfig = BusinessDataServiceHelper.loadSingle(floorConfigPkValue, "eafc_floor_config_base");
        DynamicObject shelfConfig = BusinessDataServiceHelper.loadSingle(floorConfig.get("eafc_shelf_fid"), "eafc_shelf_config");
        //查询区域所属的库房，查不到时柜子直接挂在库房下
        DynamicObject storeConfigBase = BusinessDataServiceHelper.loadSingle("eafc_store_config_base", "id, eafc_entryentity.id", new QFilter[]{new QFilter("eafc_entryentity.id", "=", shelfConfig.get("eafc_area_fid"))});
        boolean areaConfigFlag = true;
        if (null == storeConfigBase) {
            areaConfigFlag =false;
            storeConfigBase = BusinessDataServiceHelper.loadSingle(shelfConfig.get("eafc_area_fid"), "eafc_store_config_base");
        }
        TreeView tree = this.getView().getControl(TREE_ENTITY_NAME);
        // Works on a deserialized copy of the cached root. loadChildNode sets the loaded children
        // on the node passed in, so this copy gains them and the level-3 lookup below can find the
        // shelf.
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(getView().getPageId() + ":" + ROOT_TREE_NODE), TreeNode.class);
        String levelOneNodeId = LEVEL_ONE.concat(":").concat(storeConfigBase.getPkValue() + "");
        TreeNode levelOneNode = rootNode.getTreeNode(levelOneNodeId, 1); // 层数从1数起
        loadChildNode(levelOneNodeId, levelOneNode);
        tree.showNode(levelOneNodeId);
        if(areaConfigFlag){
            String levelTwoNodeId = LEVEL_TWO.concat(":").concat(shelfConfig.getString("eafc_area_fid"));
            TreeNode levelTwoNode = rootNode.getTreeNode(levelTwoNodeId, 2); // 层数从1数起
            loadChildNode(levelTwoNodeId, levelTwoNode);
            tree.showNode(levelTwoNodeId);
        }
        // Finds the shelf node "3:shelfPk" within three levels, focuses it, reveals its parent and
        // opens the floor list filtered by that shelf. The original floor row is preselected
        // there. For example, the node id "3:123" gives a shelf filter value of 123.
        List<TreeNode> treeNodeList =
                rootNode.getTreeNodeListById(new LinkedList<TreeNode>(), LEVEL_THREE.concat(":").concat(
                        shelfConfig.getPkValue() + ""), 3); // 层数从1数起
        if (!CollectionUtils.isEmpty(treeNodeList)) {
            TreeNode treeNode = treeNodeList.get(0);
            tree.focusNode(treeNode);
            tree.showNode(treeNode.getParentid());

            QFilter filter = new QFilter("eafc_shelf_fid", "=", Long.parseLong(treeNode.getId().split(":")[1]));
            openCustomBillListForm("eafc_floor_config_base_pc", "库房-区域-柜子", filter, floorConfigPkValue);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node ids split at the colon into a level and a primary key. Each level opens a different
        // list, and the print and shelving buttons are reset so they never stay visible from a
        // previous shelf click.
        String nodeId = (String) evt.getNodeId();
        if ("-1".equals(nodeId)) {
            // 打印条码按钮在选中根节点时不可见
            this.getView().setVisible(Boolean.FALSE, ITEM_PRINT_BARCODE);
            this.getView().setVisible(Boolean.FALSE,ITEM_EAFC_ONSHELVES);
            return;
        }
        String[] split = nodeId.split(":");
        String level = split[0];
        if (LEVEL_ONE.equals(level)) {
            // If the store cannot be loaded, the list is opened with an "in" filter over this
            // empty list.
            List<Object> areaPkValueList = Collections.emptyList();
            DynamicObject dynamicObject =
                    BusinessDataServiceHelper.loadSingle(Long.valueOf(split[1]), EntityMetadataCache.getDataEntityType("eafc_store_config_base"));
            if (dynamicObject != null) {
                areaPkValueList =
                        dynamicObject.getDynamicObjectCollection("eafc_entryentity").stream()
                                .map(DataEntityBase::getPkValue).collect(Collectors.toList());
            }
            // 查询库房所有子节点
            QFilter filter = new QFilter("eafc_area_fid", "in", areaPkValueList);
            openCustomBillListForm("eafc_shelf_config_pc", "库房", filter, null);
            // 防止切换树节点造成影响，在节点切换时隐藏打印条码按钮
            this.getView().setVisible(Boolean.FALSE, ITEM_PRINT_BARCODE);
            this.getView().setVisible(Boolean.FALSE,ITEM_EAFC_ONSHELVES);
        } else if (LEVEL_TWO.equals(level)) {
            // An area node opens only the shelves that reference that one area.
            QFilter filter = new QFilter("eafc_area_fid", "=", Long.parseLong(split[1]));
            openCustomBillListForm("eafc_shelf_config_pc", "库房-区域", filter, null);
            this.getView().setVisible(Boolean.FALSE, ITEM_PRINT_BARCODE);
            // 防止切换树节点造成影响，在节点切换时隐藏上架按钮
            this.getView().setVisible(Boolean.FALSE,ITEM_EAFC_ONSHELVES);
        } else if (LEVEL_THREE.equals(level)) {// 点击柜子节点
            // A shelf node opens its floor records. Shelving is offered only when the form was
            // opened with archive box ids.
            QFilter filter = new QFilter("eafc_shelf_fid", "=", Long.parseLong(split[1]));
            openCustomBillListForm("eafc_floor_config_base_pc", "库房-区域-柜子", filter, null);
            // 点击柜子节点时显示打印条码按钮
            this.getView().setVisible(Boolean.TRUE, ITEM_PRINT_BARCODE);
            // 若有传递档案盒id，增加盒子上架按钮
            if(this.getView().getFormShowParameter().getCustomParam("eafc_archive_box_id")!=null){
                this.getView().setVisible(Boolean.TRUE,ITEM_EAFC_ONSHELVES);
            }
        }
    }

    /**
     * 在清单区域打开列表页面
     *
     * @param billFormId      单据ID
     * @param title           标题
     * @param filter          过滤条件
     * @param selectedRowPkId 默认选中行主键
     */
    private void openCustomBillListForm(String billFormId, String title, QFilter filter, Object selectedRowPkId) {
        // Shows the generic "bos_list" form for billFormId inside BILL_LIST_AREA with the given
        // filter. Its page id is then cached, so toolbar actions address the list that is
        // currently shown.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(BILL_LIST_AREA);
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(billFormId);
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(filter);

        showParameter.setListFilterParameter(filterParameter);
        showParameter.setCaption(title);

        if (selectedRowPkId != null) {
            showParameter.setSelectedRow(selectedRowPkId);
        }
        this.getView().showForm(showParameter);
        this.getPageCache().put(BILL_LIST_PAGE_CACHE, showParameter.getPageId());
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // Passes no node, so the already-loaded check in loadChildNode is not applied on this
        // path.
        String nodeId = (String) treeNodeEvent.getNodeId();
        this.loadChildNode(nodeId, null);
    }

    /**
     * Node ids are "level:pk". Only levels 1 and 2 get children; for any other level the node list
     * stays null. New children go both to the tree control and to the serialized root kept in the
     * page cache. Search, jump and focus lookups read that cached root, so the two must stay in
     * step. A node handed in that already holds its children (loaded before) is not loaded again.
     */
    private void loadChildNode(String nodeId, TreeNode treeNode) {
        // Only a node handed in by the jump or search paths can skip the reload here.
        if (treeNode != null && treeNode.getChildren() != null) {
            return;
        }
        String[] split = nodeId.split(":");
        String level = split[0];

        List<TreeNode> nodeList = null;
        if (LEVEL_ONE.equals(level)) {
            nodeList = loadStoreConfigChildTreeNode(nodeId, Long.parseLong(split[1]));
        } else if (LEVEL_TWO.equals(level)) {
            nodeList = loadAreaConfigChildTreeNode(nodeId, Long.parseLong(split[1]));
        }
        TreeView treeView = getView().getControl(TREE_ENTITY_NAME);
        // The control receives the new nodes first. The cached JSON root is brought in step
        // afterwards.
        treeView.addNodes(nodeList);

        if (treeNode != null) {
            // Callers such as search and the jump work on their own deserialized copy. Setting the
            // children here lets those copies see the new level without reading the cache again.
            treeNode.setChildren(nodeList);
        }

        // 缓存中的rootNode变更
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(getView().getPageId() + ":" + ROOT_TREE_NODE), TreeNode.class);
        TreeNode childNode = rootNode.getTreeNode(nodeId, 4);
        childNode.addChildren(nodeList);
        getPageCache().put(getPageCache().getPageId() + ":" + ROOT_TREE_NODE, SerializationUtils.toJsonString(rootNode));
    }

    // 根据一级节点id查询出所有二级节点
    private List<TreeNode> loadStoreConfigChildTreeNode(String parentId, Object pkValue) {
        // Areas are entry rows of the store record. Each row becomes a level-2 node "2:entryPk"
        // labelled with its area name, and a store without rows gives an empty list.
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(pkValue, EntityMetadataCache.getDataEntityType("eafc_store_config_base"));
        DynamicObjectCollection areaCollection = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
        dynamicObject.getBoolean("eafc_area_config");
        if (CollectionUtils.isEmpty(areaCollection)) {
            return Collections.emptyList();
        }
        List<TreeNode> nodeList = new ArrayList<>();
        for (DynamicObject object : areaCollection) {
            TreeNode childNode =
                    new TreeNode(parentId, LEVEL_TWO.concat(":").concat(object.getPkValue() + ""), object.getString("eafc_area_name"), true);
            childNode.setIsOpened(false);
            nodeList.add(childNode);
        }
        return nodeList;

    }

    // 根据二级节点id查询出所有三级节点
    private List<TreeNode> loadAreaConfigChildTreeNode(String parentId, Object pkValue) {
        // Shelves are found by their area reference. Each shelf becomes a level-3 node labelled
        // "【status】name" and coloured by its status enum.
        QFilter filter = new QFilter("eafc_area_fid", "=", pkValue);
        DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("eafc_shelf_config", "id, eafc_shelf_name, eafc_shelf_status", new QFilter[]{filter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return Collections.emptyList();
        }
        List<TreeNode> nodeList = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            ShelfConfigStatusEnum statusEnum = ShelfConfigStatusEnum.getEnumByCode(dynamicObject.getString("eafc_shelf_status"));
            String treeText = "【"+statusEnum.getValue()+"】"+dynamicObject.getString("eafc_shelf_name");
            TreeNode childNode = new TreeNode(parentId, LEVEL_THREE.concat(":").concat(dynamicObject.getPkValue() + ""),
                    treeText, false);
            childNode.setColor(statusEnum.getColor());
            childNode.setIsOpened(false);
            nodeList.add(childNode);
        }
        return nodeList;
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Four per-page cache entries drive stepping through matches: the last search text, all
        // matches, the list being stepped through, and the next index.
        IPageCache pageCache = this.getPageCache();

        String searchText = searchEnterEvent.getText();
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        List<TreeNode> treeNodes;
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        String rootNodeStr = pageCache.get(this.getView().getPageId() + ":" + ROOT_TREE_NODE);
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        // Searches again when the text changed or no matches are cached, e.g. on the first search,
        // when the old text is null and the cache is blank. Repeating the same text reuses the
        // cached list and moves to the next match.
        if (oldSearchText != null && !oldSearchText.equals(searchText) || StringUtils.isBlank(matchNodesCache)) {
            // Matches node text within four levels of the cached root. The callback loads the
            // children of nodes it visits, so areas and shelves that were never expanded can still
            // match.
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText,
                    node -> loadChildNode(node.getId(), node), 4);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache,TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache,TreeNode.class);
            }
        }

        // With no match, the search runs once more and the empty result is cached with index 0
        // before the "not found" tip is shown.
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<TreeNode>(), searchText,
                    node -> this.loadChildNode(node.getId(), node), 4);
            pageCache.put(matchNodesCacheKey,SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项。", "StandardTreeListPlugin_6", "bos-form-core"));
        } else {
            TreeView treeView = this.getView().getControl(TREE_ENTITY_NAME);
            // Each Enter press focuses the match at the cached index, then advances it. With three
            // matches the index runs 0, 1, 2, and when it reaches 3 it wraps back to 0.
            if (!kd.bos.orm.util.StringUtils.isEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache == treeNodes.size()){
                    indexCache = 0;
                }
                TreeNode treeNode = treeNodes.get(indexCache);
                treeView.focusNode(treeNode);
                treeView.showNode(treeNode.getParentid());
                // Asks the tree to click the matched node, so the list area changes to follow the
                // match as it would on a user click.
                treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                indexCache++;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                // When no index is cached, only the first match is focused and the index is reset
                // to 0.
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 获取当前选中的树节点
     *
     * @return 当前选中的树节点
     */
    private TreeNode getFocusNode() {
        // The focused id comes from the tree control's state, but the node is resolved in the
        // cached root. Its children are present only for levels that have already been loaded.
        TreeNode rootNode =
                SerializationUtils.fromJsonString(this.getPageCache().get(this.getView().getPageId() + ":" + ROOT_TREE_NODE), TreeNode.class);
        TreeView tree = this.getView().getControl(TREE_ENTITY_NAME);
        TreeView.TreeState treeState = tree.getTreeState();
        String focusNodeId = treeState.getFocusNodeId();
        return rootNode.getTreeNode(focusNodeId, 4);
    }

    private void doOnShelvesOperate(){
        IFormView currentBillListView = getCurrentBillListView();
        BillList billList = currentBillListView.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Exactly one floor row must be ticked. Any other count only shows a tip.
        if (selectedRows.size()!=1){
            this.getView().showTipNotification("请选择一条层节数据");
            return;
        }
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject eafcFloorPartConfig = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "eafc_floor_config_base");
        // 被禁用的层节点数据
        if (DISABLE_KEY.equals(eafcFloorPartConfig.getString("enable"))){
            this.getView().showTipNotification("所选层节容量已被禁用请重新选择");
            return;
        }
        // Shelving is allowed only when used is below total and the floor was not set to
        // ADAPTOR_DISABLE_KEY because it filled up; otherwise the floor is reported as full.
        if(eafcFloorPartConfig.getLong("eafc_box_used")<eafcFloorPartConfig.getLong("eafc_box_total")
                &&!ADAPTOR_DISABLE_KEY.equals(eafcFloorPartConfig.getString("enable"))){
            // The box ids come from the custom parameter that opened this form. Without them
            // nothing happens and no message is shown.
            List<Object> eafcArchiveBoxIds = (List<Object>)this.getView().getFormShowParameter().getCustomParam("eafc_archive_box_id");
            if (eafcArchiveBoxIds==null){
                return;
            }
            // All boxes must fit at once. For example, with total 10, used 8 and idle 2, three
            // boxes are refused and none are placed.
            if(eafcFloorPartConfig.getLong("eafc_box_idle")<eafcArchiveBoxIds.size()){
                this.getView().showTipNotification("所选层节容量不足请重新选择");
                return;
            }
            onShelves(eafcFloorPartConfig, eafcArchiveBoxIds);
            // The shelving key is returned to the parent form before this form closes.
            this.getView().returnDataToParent(ITEM_EAFC_ONSHELVES);
            this.getView().close();
        } else {
            this.getView().showTipNotification("所选层节容量已满请重新选择");
        }
    }

    /**
     * Boxes are placed one after another on the same floor object, so its counters add up across
     * the loop. With idle 2 and two boxes, idle goes to 1 and then to 0.
     */
    private void onShelves(DynamicObject eafcFloorPartConfig, List<Object> eafcArchiveBoxIds) {
        for (Object eafcArchiveBoxId : eafcArchiveBoxIds) {
            onShelvesDo(eafcFloorPartConfig, eafcArchiveBoxId);
        }
    }

    /**
     * For one box, records the box's location and shelved status, adjusts floor and shelf
     * capacities and adds a box row to each. It then points the box's files at the floor.
     */
    private static void onShelvesDo(DynamicObject eafcFloorPartConfig, Object eafcArchiveBoxId) {
        DynamicObject eafcArchiveBox =
                BusinessDataServiceHelper.loadSingle(eafcArchiveBoxId, "eafc_voucher_soft_box");
        // 档案盒的上架位置更新
        eafcArchiveBox.set("eafc_shelf_location_obj",eafcFloorPartConfig);
        // 档案盒的状态变为已上架
        eafcArchiveBox.set("eafc_box_status","1");
        // The box is written on its own, before the floor and shelf changes are saved.
        SaveServiceHelper.update(eafcArchiveBox);
        // 层节信息的可用容量
        int eafcBoxIdle = eafcFloorPartConfig.getInt("eafc_box_idle")-1;
        // 层节信息的已用容量
        eafcFloorPartConfig.set("eafc_box_used",eafcFloorPartConfig.getInt("eafc_box_used")+1);
        // 层节信息的可用容量
        eafcFloorPartConfig.set("eafc_box_idle",eafcBoxIdle);
        // When idle reaches zero, the floor is marked with ADAPTOR_DISABLE_KEY. doOnShelvesOperate
        // treats that value as full on later attempts.
        if (eafcBoxIdle == 0){
            // 若将可用容量用光了，更新eafc_floor_config_base的 禁用属性为 禁用
            eafcFloorPartConfig.set("enable", ADAPTOR_DISABLE_KEY);
        }
        DynamicObjectCollection dynamicObjectCollection = eafcFloorPartConfig.getDynamicObjectCollection("eafc_entryentity");
        // The floor's entry row copies the box's number, volume, name, business type, encrypt type
        // and description, and links the box id. disable reads these rows as shelved boxes.
        DynamicObject dynamicItem = dynamicObjectCollection.addNew();
        // 层节信息 盒号
        dynamicItem.set("eafc_box_no",eafcArchiveBox.get("eafc_box_num"));
        // 层节信息 卷号/页码
        dynamicItem.set("eafc_archive_num_no",eafcArchiveBox.get("eafc_volume"));
        // 层节信息 文件标记
        dynamicItem.set("eafc_file_sign",eafcArchiveBox.get("eafc_box_name"));
        // 层节信息 业务类型
        dynamicItem.set("eafc_business_type",eafcArchiveBox.get("eafc_business"));
        // 层节信息 加密类型
        dynamicItem.set("eafc_encrypt_type",eafcArchiveBox.get("eafc_encrypt_type"));
        // 层节信息 描述
        dynamicItem.set("eafc_desc",eafcArchiveBox.get("eafc_mask"));
        dynamicItem.set("eafc_box_fid", eafcArchiveBox.get("id"));
        // The floor is saved once for each box, so a failure on a later box leaves the earlier
        // boxes placed.
        SaveServiceHelper.save(new DynamicObject[]{eafcFloorPartConfig});
        // 柜子信息的对应区域上架容量更新
        DynamicObject eafcShelfConfig = BusinessDataServiceHelper.loadSingle(eafcFloorPartConfig.get("eafc_shelf_fid"), "eafc_shelf_config");
        // 柜子信息的已用容量
        eafcShelfConfig.set("eafc_box_used",eafcShelfConfig.getInt("eafc_box_used")+1);
        // 柜子信息的可用容量
        eafcShelfConfig.set("eafc_box_idle",eafcShelfConfig.getInt("eafc_box_idle")-1);
        DynamicObjectCollection shelfCollection = eafcShelfConfig.getDynamicObjectCollection("eafc_entryentity");
        // The shelf gets a box row with the same fields as the floor row.
        DynamicObject shelfDynamicItem = shelfCollection.addNew();
        // 柜子信息 盒号
        shelfDynamicItem.set("eafc_box_no",eafcArchiveBox.get("eafc_box_num"));
        // 柜子信息 卷号/页码
        shelfDynamicItem.set("eafc_archive_num_no",eafcArchiveBox.get("eafc_volume"));
        // 柜子信息 文件标记
        shelfDynamicItem.set("eafc_file_sign",eafcArchiveBox.get("eafc_box_name"));
        // 柜子信息 业务类型
        shelfDynamicItem.set("eafc_business_type",eafcArchiveBox.get("eafc_business"));
        // 柜子信息 加密类型
        shelfDynamicItem.set("eafc_encrypt_type",eafcArchiveBox.get("eafc_encrypt_type"));
        // 柜子信息 描述
        shelfDynamicItem.set("eafc_desc",eafcArchiveBox.get("eafc_mask"));
        shelfDynamicItem.set("eafc_box_fid", eafcArchiveBox.get("id"));
        SaveServiceHelper.save(new DynamicObject[]{eafcShelfConfig});
        // Files of three entity types that reference this box are moved to the same floor.
        updateFileLocation(eafcArchiveBoxId, eafcFloorPartConfig, "eafc_volume");
        updateFileLocation(eafcArchiveBoxId, eafcFloorPartConfig, "eafc_base_bill");
        updateFileLocation(eafcArchiveBoxId, eafcFloorPartConfig, "eafc_invoice");
    }

    /**
     * Finds every record of the given entity whose box reference is this box and sets its shelf
     * location to the floor. With no match it returns before loading anything.
     */
    private static void updateFileLocation(Object archiveBoxId, DynamicObject eafcFloorPartConfig, String entityName) {
        QFilter boxFilter = new QFilter("eafc_box", "=", archiveBoxId);
        // A limit of -1 is passed, together with no ordering.
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityName, boxFilter.toArray(), null, -1);
        if (primaryKeys == null || primaryKeys.isEmpty()) {
            return;
        }
        DynamicObject[] volumes = BusinessDataServiceHelper.load(primaryKeys.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        if (volumes != null && volumes.length > 0) {
            for (DynamicObject volume : volumes) {
                if (volume != null) {
                    volume.set("eafc_shelf_location_obj", eafcFloorPartConfig);
                }
            }
            // Base bills are handed to VolumeUtil.syncBaseBillData rather than the generic save,
            // and a behavior log entry with the same behavior code is written.
            if (entityName.equals("eafc_base_bill")) {
                VolumeUtil.syncBaseBillData(volumes);
                BehaviorSaveService.saveBehavior(volumes, FpyBehaviorLogConstant.Behavior.VAR_7.getValue());
            } else {
                // Volumes and invoices go through the generic save. Only invoices also get the
                // behavior log entry.
                BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType(entityName), volumes);
                if (entityName.equals("eafc_invoice")) {
                    BehaviorSaveService.saveBehavior(volumes, FpyBehaviorLogConstant.Behavior.VAR_7.getValue());
                }
            }

        }
    }
}
