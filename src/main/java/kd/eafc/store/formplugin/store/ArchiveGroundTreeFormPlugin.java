/*
 * Shows a tree of enabled store rooms (type "1"), their areas (type "2") and the shelves in each
 * area (type "3"), and uses it to place archive boxes onto a selected shelf-floor record. The tree
 * is built from the database, then kept as a JSON map from node id to TreeNode in a distributed
 * cache with one key per organisation. initRoot builds that map, and afterBindData, search,
 * jumpFromBoxList and treeNodeClick all read it. Clicking a node embeds a list in the
 * "eafc_box_data_list" container and records that list's page id in the page cache. The on-shelves
 * button then reads the selected row of that list, so a node must be clicked before boxes can be
 * placed. Placing a box updates the box, the floor record and its shelf, then returns to the
 * parent form and closes.
 */
package kd.eafc.store.formplugin.store;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Registered in registerListener as the click handler for the on-shelves button, as the tree's
 * node-click listener and as the search box's enter listener.
 */
public class ArchiveGroundTreeFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
    /**
     * Shared by all sessions. It holds the serialized tree under the key built by getCacheKey, so
     * every user of one organisation sees the same snapshot until it expires.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    /**
     * 上架按钮的标识
     */
    private final String eafc_onshelves = "eafc_onshelves";
    /**
     * 树的key
     */
    private final String EAFC_TREEVIEW = "eafc_treeview";
    /**
     * Used both to load shelf records and as the bill form id of the embedded list opened for room
     * and area nodes.
     */
    private final String EAFC_SHELF_CONFIG = "eafc_shelf_config";
    /**
     * The floor record type. It is the only list type the on-shelves button accepts, and it is
     * opened when a shelf node is clicked.
     */
    private final String EAFC_FLOOR_PART_CONFIG = "eafc_floor_config_base";
    private static final String REDIS_KF_KEY = "KF:NUM";

    /**
     * Page-cache key for the embedded list's page id; it stays empty until the first tree node
     * click.
     */
    private static final String INNER_LIST_PAGE_CACHE="inner_list_pageid";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(eafc_onshelves);
        TreeView tree = this.getControl(EAFC_TREEVIEW);
        tree.addTreeNodeClickListener(this);
        // The search control may be absent from the form, so the enter listener is only added when
        // it exists.
        Search searchControl = this.getView().getControl("eafc_searchap");
        if (searchControl != null) {
            searchControl.addEnterListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            // The field used as this case label is final and set from a literal, so it is a
            // compile-time constant and may appear in a switch.
            case eafc_onshelves:
                //如果当前选中节点下是楼层信息，可上架档案盒，如果是库房或者库区节点，则提示需要在具体楼层节点下
                String pageId = getPageCache().get(INNER_LIST_PAGE_CACHE);
                if(StringUtils.isEmpty(pageId)){
                    this.getView().showTipNotification("请选中层节上架");
                    return;
                }
                IListView view = (IListView) this.getView().getView(pageId);
                String billFormId = view != null ? view.getBillFormId() : null;
                // Only a floor list qualifies, and that list is shown only after clicking a shelf
                // (type "3") node; room and area nodes show shelf lists and are rejected here.
                if (view == null || !EAFC_FLOOR_PART_CONFIG.equals(billFormId)) {
                    this.getView().showTipNotification("请选中层节上架");
                    return;
                }
                // Exactly one floor row is required because every box is placed on the same single
                // record.
                if (view.getSelectedRows().size() != 1) {
                    this.getView().showTipNotification("请选择一条层节数据");
                    return;
                }
                Object eafcFloorPartConfigId = view.getSelectedRows().get(0).getPrimaryKeyValue();
                DynamicObject eafcFloorPartConfig = BusinessDataServiceHelper.loadSingle(eafcFloorPartConfigId, EAFC_FLOOR_PART_CONFIG);
                // A full floor is refused, for example used 8 with total 8.
                if (eafcFloorPartConfig.getLong("eafc_box_used") >= eafcFloorPartConfig.getLong("eafc_box_total")) {
                    this.getView().showTipNotification("所选层节容量已满请重新选择");
                    return;
                }
                // The ids of the boxes to place are supplied by the form that opened this one;
                // without them nothing happens and the form stays open.
                List<Object> eafcArchiveBoxIds = (List<Object>) this.getView().getFormShowParameter().getCustomParam("eafc_archive_box_id");
                if (eafcArchiveBoxIds == null) {
                    return;
                }
                // The idle count must cover every box. For example, with idle 2 and three boxes
                // the placement is refused, while two boxes would be accepted.
                if (eafcFloorPartConfig.getLong("eafc_box_idle") < eafcArchiveBoxIds.size()) {
                    this.getView().showTipNotification("所选层节容量不足请重新选择");
                    return;
                }
                onshelves(eafcFloorPartConfig, eafcArchiveBoxIds);
                // The button key is returned to the parent as a signal that placement finished.
                this.getView().returnDataToParent(eafc_onshelves);
                this.getView().close();
                break;
        }
    }

    private void jumpFromBoxList() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Present only when the opener wants a specific floor record preselected; treeNodeClick
        // reads the same parameter to select that row in the list.
        Object eafcFloorConfigBaseId = formShowParameter.getCustomParam("eafc_floor_config_base_id");
        if (eafcFloorConfigBaseId != null) {
            DynamicObject eafcFloorPartConfig = BusinessDataServiceHelper.loadSingle(eafcFloorConfigBaseId, EAFC_FLOOR_PART_CONFIG);
            // The tree contains shelves but not floors, so the floor's parent shelf is loaded to
            // find the node to open.
            DynamicObject eafcShelfConfig = BusinessDataServiceHelper.loadSingle(eafcFloorPartConfig.get("eafc_shelf_fid"), EAFC_SHELF_CONFIG);
            String eafcShelfConfigId = eafcShelfConfig.getString("id");
            String content = CACHE.get(getCacheKey());
            // If the cache has expired, initRoot rebuilds the map and stores it again.
            JSONObject jsonObject = StringUtils.isEmpty(content) ? initRoot() : JSONObject.parseObject(content);
            for (String nodeId : jsonObject.keySet()) {
                TreeNode treeNode = jsonObject.getObject(nodeId, TreeNode.class);
                if (treeNode.getId().equals(eafcShelfConfigId)) {
                    // 找到还有根节点，展开树
                    TreeView tree = this.getView().getControl(EAFC_TREEVIEW);
                    getRootTree(tree, jsonObject, treeNode.getId());
                    tree.focusNode(treeNode);
                    // Simulating a click opens the floor list for this shelf, with the requested
                    // floor row preselected.
                    tree.treeNodeClick("", treeNode.getId());
                    return;
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        TreeView treeView = this.getView().getControl(EAFC_TREEVIEW);
        // Clears nodes left over from an earlier binding before the tree is rebuilt.
        treeView.deleteAllNodes();
        //先从缓存或数据库加载树节点，只把一级目录加到树上
        JSONObject jsonObject = initRoot();
        Iterator<String> iterator = jsonObject.keySet().iterator();
        while (iterator.hasNext()) {
            String nodeId = iterator.next();
            TreeNode treeNode = jsonObject.getObject(nodeId, TreeNode.class);
            // Only room nodes are added at the top level; area and shelf entries in the map are
            // used for lookup and expansion.
            if ("1".equals(treeNode.getType())) {
                treeView.addNode(treeNode);
            }
        }
        treeView.addTreeNodeClickListener(this);
        // Runs after the room nodes are added, so a requested shelf can be expanded and clicked
        // immediately.
        jumpFromBoxList();
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        String text = evt.getText();

        // Blank input is ignored; an empty string would otherwise match every node.
        if(StringUtils.isBlank(text)){
            return;
        }
        if ("eafc_searchap".equals(key)) {
            String content = CACHE.get(getCacheKey());
            JSONObject jsonObject = StringUtils.isEmpty(content) ? initRoot() : JSONObject.parseObject(content);
            for (String nodeId : jsonObject.keySet()) {
                TreeNode treeNode = jsonObject.getObject(nodeId, TreeNode.class);
                // A plain substring test. Only the first match in the map's iteration order is
                // expanded, focused and opened.
                if (treeNode.getText().contains(text)) {
                    // 找到还有根节点，展开树
                    TreeView tree = this.getView().getControl(EAFC_TREEVIEW);
                    getRootTree(tree, jsonObject, treeNode.getId());
                    tree.focusNode(treeNode);
                    tree.treeNodeClick("", treeNode.getId());
                    return;
                }
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object id = evt.getNodeId();
        String content = CACHE.get(getCacheKey());
        // The map is re-read from the cache on every click, so a rebuild of the tree by another
        // session is picked up here.
        JSONObject jsonObject = StringUtils.isEmpty(content) ? initRoot() : JSONObject.parseObject(content);
        TreeNode currentNode = jsonObject.getObject(String.valueOf(id), TreeNode.class);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);//控制新页面的打开方式
        lsp.getOpenStyle().setTargetKey("eafc_box_data_list");
        lsp.setShowTitle(false);
        Map<String, Object> param = Maps.newHashMap();
        // The node type picks the list and its filter parameter: shelf nodes show floors filtered
        // by shelf id, while area and room nodes show shelves filtered by area id or room id.
        if ("3".equals(currentNode.getType())) {//层信息
            lsp.setBillFormId(EAFC_FLOOR_PART_CONFIG);
            //跳转列表时，选中列表中传入的那一行
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object eafcFloorConfigBaseId = formShowParameter.getCustomParam("eafc_floor_config_base_id");//通过表单view透传
            if (eafcFloorConfigBaseId != null) {
                lsp.setSelectedRow(eafcFloorConfigBaseId);
            }
            // Node ids are decimal strings of record ids, so Long.valueOf turns them back into the
            // numeric id the list filter expects.
            param.put("eafc_shelf_config_id", Long.valueOf(currentNode.getId()));
        } else if ("2".equals(currentNode.getType())) {
            lsp.setBillFormId(EAFC_SHELF_CONFIG);
            param.put("eafc_store_area_id", Long.valueOf(currentNode.getId()));
        } else if ("1".equals(currentNode.getType())) {
            lsp.setBillFormId(EAFC_SHELF_CONFIG);
            param.put("eafc_store_config_id", Long.valueOf(currentNode.getId()));
        }
        lsp.setCustomParams(param);
        // 传递参数给档案盒列表
        this.getView().showForm(lsp);
        // The page id read here is the one the on-shelves button later uses to find this list and
        // its selected row.
        String pageId = lsp.getPageId();
        //存储id，供上架数据用
        this.getPageCache().put(INNER_LIST_PAGE_CACHE, pageId);
    }

    private void onshelves(DynamicObject eafcFloorPartConfig, List<Object> eafcArchiveBoxIds){
        // Boxes are placed one at a time on the same floor object, so its counters and entry rows
        // add up across the loop.
        for (Object eafcArchiveBoxId: eafcArchiveBoxIds) {
            onshelvesDo(eafcFloorPartConfig, eafcArchiveBoxId);
        }
    }

    private void onshelvesDo(DynamicObject eafcFloorPartConfig, Object eafcArchiveBoxId) {
        DynamicObject eafcArchiveBox = BusinessDataServiceHelper.loadSingle(eafcArchiveBoxId, "eafc_voucher_soft_box");
        // Links the box to the floor record it now sits on.
        eafcArchiveBox.set("eafc_shelf_location_obj", eafcFloorPartConfig);
        //档案盒状态为已放置
        eafcArchiveBox.set("eafc_box_status", "1");
        SaveServiceHelper.update(eafcArchiveBox);
        //更新层的档案盒容量
        int eafcBoxIdle = eafcFloorPartConfig.getInt("eafc_box_idle") - 1;
        // Each box moves one unit from idle to used. For example, used 5 and idle 3 become used 6
        // and idle 2.
        eafcFloorPartConfig.set("eafc_box_used", eafcFloorPartConfig.getInt("eafc_box_used") + 1);//已放入档案盒数量
        eafcFloorPartConfig.set("eafc_box_idle", eafcBoxIdle);//剩余档案盒数量
        // When the last free slot is taken, the floor is switched to disabled ("0").
        if (eafcBoxIdle == 0) {
            eafcFloorPartConfig.set("enable", "0");//数量为零，则更新为停用
        }
        //将档案信息的（盒编号、档案数量、文件标识、业务类型、加密密级、描述、id）信息存入层实体
        DynamicObjectCollection dynamicObjectCollection = eafcFloorPartConfig.getDynamicObjectCollection("eafc_entryentity");
        // Adds one entry row per box, copying the box's number, volume, name, business, encryption
        // type, description and id.
        DynamicObject dynamicItem = dynamicObjectCollection.addNew();
        dynamicItem.set("eafc_box_no", eafcArchiveBox.get("eafc_box_num"));
        dynamicItem.set("eafc_archive_num_no", eafcArchiveBox.get("eafc_volume"));
        dynamicItem.set("eafc_file_sign", eafcArchiveBox.get("eafc_box_name"));
        dynamicItem.set("eafc_business_type", eafcArchiveBox.get("eafc_business"));
        dynamicItem.set("eafc_encrypt_type", eafcArchiveBox.get("eafc_encrypt_type"));
        dynamicItem.set("eafc_desc", eafcArchiveBox.get("eafc_mask"));
        dynamicItem.set("eafc_box_fid", eafcArchiveBox.get("id"));
        SaveServiceHelper.save(new DynamicObject[]{eafcFloorPartConfig});

        //货架信息的子条目实体中的增加上架的档案盒信息，并更新档案盒的容量、剩余容量
        DynamicObject eafcShelfConfig = BusinessDataServiceHelper.loadSingle(eafcFloorPartConfig.get("eafc_shelf_fid"), EAFC_SHELF_CONFIG);
        // The shelf is loaded fresh for each box, after the previous iteration saved it, so its
        // used and idle counters also change by one per box.
        eafcShelfConfig.set("eafc_box_used", eafcShelfConfig.getInt("eafc_box_used") + 1);//已放入档案盒数量
        eafcShelfConfig.set("eafc_box_idle", eafcShelfConfig.getInt("eafc_box_idle") - 1);//剩余档案盒数量
        DynamicObjectCollection shelfCollection = eafcShelfConfig.getDynamicObjectCollection("eafc_entryentity");
        DynamicObject shelfDynamicItem = shelfCollection.addNew();
        shelfDynamicItem.set("eafc_box_no", eafcArchiveBox.get("eafc_box_num"));
        shelfDynamicItem.set("eafc_archive_num_no", eafcArchiveBox.get("eafc_volume"));
        shelfDynamicItem.set("eafc_file_sign", eafcArchiveBox.get("eafc_box_name"));
        shelfDynamicItem.set("eafc_business_type", eafcArchiveBox.get("eafc_business"));
        shelfDynamicItem.set("eafc_encrypt_type", eafcArchiveBox.get("eafc_encrypt_type"));
        shelfDynamicItem.set("eafc_desc", eafcArchiveBox.get("eafc_mask"));
        shelfDynamicItem.set("eafc_box_fid", eafcArchiveBox.get("id"));
        // The shelf gets the same entry row as the floor, so both records list the box.
        SaveServiceHelper.save(new DynamicObject[]{eafcShelfConfig});
    }

    public static String getCacheKey() {
        // One cache entry per organisation, for example prefix "KF:NUM" with org id 100 gives
        // "KF:NUM100".
        return REDIS_KF_KEY + RequestContext.get().getOrgId();
    }

    private JSONObject initRoot() {
        String content = CACHE.get(getCacheKey());
        JSONObject treeObject = new JSONObject();
        // 获取所有库房
        if (StringUtils.isEmpty(content)) {
            // On a cache miss the full three-level tree is built from the database.
            List<TreeNode> storeTree = this.createStoreTree();
            // 将所有节点放入map中，节点的id为map的key
            for (TreeNode treeNode : storeTree) {
                treeObject.put(treeNode.getId(), treeNode);
            }
            String treeStruct = JSONObject.toJSONString(treeObject);
            // The map is stored as a JSON string with a timeout of 600; after it expires the next
            // call rebuilds it.
            CACHE.put(getCacheKey(), treeStruct, 600);
        } else {
            // On a cache hit the stored JSON is parsed back into the id-to-node map.
            treeObject = JSONObject.parseObject(content);
        }
        return treeObject;
    }


    /**
     * 创建 上架下拉框展开的树的数据源
     *
     * @return List<TreeNode>
     */
    private List<TreeNode> createStoreTree() {
        // A flat list of every room, area and shelf node; initRoot indexes it by node id.
        List<TreeNode> result = Lists.newArrayList();
        // 层级树是三级结构 第一级为库房 第二级为库区 第三级为货架
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 获取所有库房
        DynamicObject[] allStoreRoom = BusinessDataServiceHelper.load("eafc_store_config_base",
                "id,name,enable,eafc_entryentity.eafc_area_name", enableFilter.toArray());
        // 使用数据源生成树结构
        for (DynamicObject storeRoom : allStoreRoom) {
            // Only rooms with enable = "1" are loaded, so disabled rooms and everything beneath
            // them never appear in the tree.
            Long storeRoomId = storeRoom.getLong("id");
            DynamicObjectCollection areaCollection = storeRoom
                    .getDynamicObjectCollection("eafc_entryentity");
            boolean isRoomParent = false;
            // A room is marked as a parent only if it has at least one area entry row.
            if (CollectionUtils.isNotEmpty(areaCollection)) {
                isRoomParent = true;
            }
            // 创建库房节点
            TreeNode storeRoomTree = new TreeNode("", String.valueOf(storeRoomId), storeRoom.getString("name"), isRoomParent);
            // The type tag drives the filtering in afterBindData, the list choice in treeNodeClick
            // and where the walk in getRootTree stops.
            storeRoomTree.setType("1");
            result.add(storeRoomTree);
            // 库区，父节点为上面库房的id
            for (DynamicObject storeArea : areaCollection) {
                Long storeAreaId = storeArea.getLong("id");
                // Shelves are matched to an area by the area entry row's id, with one query per
                // area.
                QFilter qFilter = new QFilter("eafc_area_fid", "=", storeAreaId);
                DynamicObject[] allShelf = BusinessDataServiceHelper.load("eafc_shelf_config", "id,billno,eafc_area_fid,eafc_shelf_name", qFilter.toArray());
                boolean isAreaParent = false;
                if (allShelf.length > 0) {
                    isAreaParent = true;
                }
                // 创建库区节点
                TreeNode storeAreaTree = new TreeNode(String.valueOf(storeRoomId), String.valueOf(storeAreaId), storeArea.getString("eafc_area_name"), isAreaParent);
                storeAreaTree.setType("2");
                // Children are attached to their parent node and also added to the flat list, so
                // every level can be looked up by id.
                storeRoomTree.addChild(storeAreaTree);
                result.add(storeAreaTree);
                //子项添加到父亲节点
                for (DynamicObject shelf : allShelf) {
                    // 货架的名称作为节点文本
                    String shelfName = shelf.getString("eafc_shelf_name");
                    // 拿到每条货架的id
                    Long shelfId = shelf.getLong("id");
                    // 创建每条货架节点
                    TreeNode shelfTree = new TreeNode(String.valueOf(storeAreaId), String.valueOf(shelfId), shelfName, false);
                    // Shelf nodes are always leaves; floors are reached through the list that
                    // opens when a shelf is clicked.
                    shelfTree.setType("3");
                    storeAreaTree.addChild(shelfTree);
                    result.add(shelfTree);
                }
            }
        }
        return result;
    }


    /**
     * 我们要展开树，首先要有分支的根节点
     * 如果当前节点就是根节点，则返回当前节点(parentId为空就是属于根节点)
     * 递归找，这个方法返回根节点
     *
     * @param tree     树控件
     * @param nodeId   传入的节点
     * @param jsonObject 所有节点集合
     * @return 根节点
     */
    private TreeNode getRootTree(TreeView tree, JSONObject jsonObject, String nodeId) {
        // Expands each node on the way from the given node up to its room. For example, for a
        // shelf it expands the shelf, then its area, then the room, and returns the room.
        TreeNode treeNode = jsonObject.getObject(nodeId, TreeNode.class);
        tree.expand(treeNode.getId());
        // The walk stops at a type "1" node or at a node with no parent id; room nodes are built
        // with an empty parent id.
        if (!"1".equals(treeNode.getType()) && !StringUtils.isEmpty(treeNode.getParentid())) {
            return getRootTree(tree, jsonObject, treeNode.getParentid());
        }
        return treeNode;
    }
}
