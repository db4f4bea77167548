/*
 * Hosts storage-out bills in a tab control whose three tab pages each list the bills of one bill
 * status. The first time a tab is selected, tabSelected embeds a list filtered by that tab's
 * status and records the list's page id in the page cache, under a key built from the tab key.
 * Later selections find that list by its id and refresh it instead of opening another.
 * beforeBindData starts the form on the first tab. A list that closes with return data "close"
 * also closes this form.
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
import kd.eafc.common.constant.store.FpyStorageOutConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

/**
 * 价值档案-部门-库存管理-出库管理-出库管理
 */
public class StorageOutTabFormPlugin  extends AbstractCommonFormPlugin implements TabSelectListener {

    public static final String FORM_PAGEID_CACHE = "store_page_id_cache";
    // 页签与单据状态的对应关系
    public static final Map<String, String> TAB_STATUS_MAP = new HashMap<String, String>() {
        {
            put("fpy_tabpageap", FpyStorageOutConstant.Billstatus.VAR_1.getValue());
            put("fpy_tabpageap1", FpyStorageOutConstant.Billstatus.VAR_2.getValue());
            put("fpy_tabpageap11", FpyStorageOutConstant.Billstatus.VAR_3.getValue());
        }
    };

    /**
     * Returns a new empty list on each call, so this plugin adds no custom listener keys.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("fpy_tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The cache key is the prefix plus the tab key, for example "store_page_id_cache" +
        // "fpy_tabpageap1". A tab that was never opened has no entry, so no view is found and the
        // else branch builds its list.
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + tabKey);
        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            Tab tab = this.getControl("fpy_tabap");
            // The tab must be made current first, because refreshCurrentTab reads the current tab
            // to decide which cached view to refresh.
            tab.activeTab(tabKey);
            this.refreshCurrentTab();
        } else {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setBillFormId("fpy_storage_out");
            lsp.getOpenStyle().setShowType(ShowType.InContainer);
            lsp.getOpenStyle().setTargetKey(tabKey);
            lsp.setShowTitle(false);

            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // Restricts rows to the tab's status. For example, fpy_tabpageap11 shows only bills
            // whose billstatus equals the VAR_3 value.
            listFilterParameter.setFilter(new QFilter("billstatus", "=", TAB_STATUS_MAP.get(tabKey)));
            lsp.setListFilterParameter(listFilterParameter);

            lsp.setCustomParam("billstatus", TAB_STATUS_MAP.get(tabKey));
            lsp.setCloseCallBack(new CloseCallBack(this, "storageOutList"));
            this.getView().showForm(lsp);
            // The page id is recorded after showForm, so the next selection of this tab reuses
            // this list.
            this.getView().getPageCache().put(FORM_PAGEID_CACHE + tabKey, lsp.getPageId());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = this.getControl("fpy_tabap");
        // Opens the form on the first tab, which shows bills with the VAR_1 status.
        tab.activeTab("fpy_tabpageap");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A list closed without return data leaves this form open.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // The return data must be a String, because any other type fails this cast.
        String returnData = (String)closedCallBackEvent.getReturnData();
        if (returnData.equals("close")) {
            this.getView().close();
        }
    }

    private void refreshCurrentTab() {
        // Works on whichever tab is current rather than on a passed key, so it depends on the tab
        // having been activated beforehand.
        String currentTab = ((Tab)this.getControl("fpy_tabap")).getCurrentTab();
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + currentTab);
        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            // Rebuilds the embedded list and then sends the child view's updates to the client
            // through this form's view.
            view.updateView();
            this.getView().sendFormAction(view);
        } else {
            // When no cached view exists, opens a list in the current tab and caches its page id
            // under the same key scheme.
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setBillFormId("fpy_storage_out");
            lsp.getOpenStyle().setShowType(ShowType.InContainer);
            lsp.getOpenStyle().setTargetKey(currentTab);
            lsp.setShowTitle(false);
            lsp.setCustomParam("billstatus", TAB_STATUS_MAP.get(currentTab));
            lsp.setCloseCallBack(new CloseCallBack(this, "storageOutList"));
            this.getView().showForm(lsp);
            this.getView().getPageCache().put(FORM_PAGEID_CACHE + currentTab, lsp.getPageId());
        }

    }
}
