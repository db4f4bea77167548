/*
 * Hosts one storage-management bill list per tab, each embedded in its tab's container and
 * filtered to the bill status that tab maps to. The page id of each list is kept in the page cache
 * under the prefix plus the tab key, so selecting that tab again refreshes the existing list
 * instead of creating another. The first tab is activated on binding, and when an embedded list
 * closes and returns "close", this form closes as well.
 */
package kd.eafc.store.formplugin.manage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

public class StorageManageTabFormPlugin extends AbstractCommonFormPlugin implements TabSelectListener {


    // 表单缓存
    public static final String FORM_PAGEID_CACHE = "store_manage_id_cache";

    // 单据状态mapping
    public static final Map<String,String> TAB_STATUS_MAP=new HashMap<String,String>(){{
        put("fpy_tabpageap",FpyStorageManageConstant.Billstatus.VAR_1.getValue());
        put("fpy_tabpageap1",FpyStorageManageConstant.Billstatus.VAR_2.getValue());
        put("fpy_tabpageap11",FpyStorageManageConstant.Billstatus.VAR_3.getValue());
    }};

    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here makes tabSelected run on each tab switch of this container.
        Tab tab = this.getControl("fpy_tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * 根据选择的tab 加载对应ListView
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        String pageId = getView().getPageCache().get(FORM_PAGEID_CACHE + tabKey);
        IFormView view = getView().getView(pageId);
        // 表单视图已经存在
        if (null != view) {
            Tab tab = this.getControl("fpy_tabap");
            tab.activeTab(tabKey);
            refreshCurrentTab();
            return;
        }

        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_storage_manage");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(tabKey);
        lsp.setShowTitle(false);
        // 按页签对应的单据状态过滤
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The filter limits the rows, while the custom parameter tells the list plugin which
        // toolbar buttons to hide.
        listFilterParameter.setFilter(new QFilter("billstatus","=",TAB_STATUS_MAP.get(tabKey)));
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setCustomParam("billstatus",TAB_STATUS_MAP.get(tabKey));
        CloseCallBack closeCallBack = new CloseCallBack(this, "storageManageList");
        lsp.setCloseCallBack(closeCallBack);

        getView().showForm(lsp);
        // Stored so that a later selection of this tab finds this view and reuses it.
        getView().getPageCache().put(FORM_PAGEID_CACHE + tabKey, lsp.getPageId());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = this.getControl("fpy_tabap");
        // The form opens on the first tab, which maps to the first status.
        tab.activeTab("fpy_tabpageap");
    }


    /**
     * 子列表关闭时，同时关闭当前界面
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Null return data ends early; only the exact string "close" closes this form, and other
        // values are ignored.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String returnData = (String) closedCallBackEvent.getReturnData();
        if(returnData.equals("close")){
            this.getView().close();
        }
    }


    /**
     * 刷新当前选中的Tab视图
     */
    private void refreshCurrentTab() {
        Tab tab = this.getControl("fpy_tabap");
        String currentTab = tab.getCurrentTab();
        String pageId = getView().getPageCache().get(FORM_PAGEID_CACHE + currentTab);
        IFormView view = getView().getView(pageId);
        // An existing list is updated in place rather than recreated.
        if (null != view) {
            view.updateView();
            getView().sendFormAction(view);
            return;
        }

        // Unlike tabSelected, this fallback sets only the status custom parameter and no list
        // filter.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_storage_manage");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(currentTab);
        lsp.setShowTitle(false);
        lsp.setCustomParam("billstatus",TAB_STATUS_MAP.get(currentTab));
        CloseCallBack closeCallBack = new CloseCallBack(this, "storageManageList");
        lsp.setCloseCallBack(closeCallBack);

        getView().showForm(lsp);
        getView().getPageCache().put(FORM_PAGEID_CACHE + currentTab, lsp.getPageId());
    }


}
