/*
 * Hosts one bill list per side tab and keeps each list's page id in the page cache, keyed by a
 * prefix plus the tab key, so a later selection reuses the open view instead of creating another.
 * Selecting a tab either re-activates and refreshes the tab's cached list, or opens a new list of
 * the storage-in bill into that tab, filtered by the bill status mapped to the tab. Child lists
 * report back through a close callback, and a "close" result closes this form too.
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
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

public class StorageInTabFormPlugin extends AbstractCommonFormPlugin implements TabSelectListener {

    /**
     * Prefix for page cache keys, joined with the tab key, e.g. "store_in_id_cache" +
     * "fpy_tabpageap1".
     */
    public static final String FORM_PAGEID_CACHE = "store_in_id_cache";
    /**
     * Maps each of the three tab page keys to the bill status its list shows; a tab key not in the
     * map yields a null status.
     */
    public static final Map<String, String> TAB_STATUS_MAP = new HashMap<String, String>() {
        {
            put("fpy_tabpageap", FpyStorageInConstant.Billstatus.VAR_1.getValue());
            put("fpy_tabpageap1", FpyStorageInConstant.Billstatus.VAR_2.getValue());
            put("fpy_tabpageap11", FpyStorageInConstant.Billstatus.VAR_3.getValue());
        }
    };

    @Override
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener must be registered here for tabSelected to be called when the user switches
        // tabs in this container.
        Tab tab = this.getControl("fpy_tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * 侧边栏切换列表
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // 获取缓存的列表视图id
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + tabKey);
        IFormView view = this.getView().getView(pageId);
        // 视图已存在，激活页签并刷新
        if (null != view) {
            Tab tab = this.getControl("fpy_tabap");
            tab.activeTab(tabKey);
            refreshCurrentTab();
            return;
        }

        // 创建新的列表
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_storage_in");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(tabKey);
        lsp.setShowTitle(false);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The list query keeps only rows whose billstatus equals the tab's mapped status; the same
        // value also goes to the child as a custom parameter.
        listFilterParameter.setFilter(new QFilter("billstatus", "=", TAB_STATUS_MAP.get(tabKey)));
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setCustomParam("billstatus", TAB_STATUS_MAP.get(tabKey));
        // 设置关闭回调
        lsp.setCloseCallBack(new CloseCallBack(this, "storageInList"));
        this.getView().showForm(lsp);
        //缓存pageId
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + tabKey, lsp.getPageId());

    }

    /**
     * 打开界面时，默认展示第一个侧边栏
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = this.getControl("fpy_tabap");
        // Selects the first tab page before data binding so it is the one shown when the form
        // opens.
        tab.activeTab("fpy_tabpageap");
    }

    /**
     * 窗口关闭后的回调函数处理
     * 接收子页面发送过来的动作。
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // A child that closes without return data leaves this form open.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        // The return data is cast to String, so a child returning any other type fails at this
        // cast.
        String returnData = (String) closedCallBackEvent.getReturnData();
        // 子页面返回的内容是close时关闭当前页面
        if (returnData.equals("close")) {
            this.getView().close();
        }

    }

    /**
     * 刷新当前侧边栏区域
     */
    private void refreshCurrentTab() {
        // Refreshes the list in the current tab: if the cached view is alive it is updated and
        // pushed to the client, otherwise a new list is opened into the tab and its page id
        // cached.
        Tab tab = this.getControl("fpy_tabap");
        String currentTab = tab.getCurrentTab();

        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + currentTab);
        IFormView formView = this.getView().getView(pageId);

        if (null != formView) {
            // 如果列表视图已经存在，则在其视图中update
            formView.updateView();
            // sendFormAction pushes the child view's pending update to the client after
            // updateView.
            this.getView().sendFormAction(formView);
            return;
        }

        // 创建新的列表
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("fpy_storage_in");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey(currentTab);
        listShowParameter.setShowTitle(false);
        // On this path the status is passed only as a custom parameter, and no list filter
        // parameter is set.
        listShowParameter.setCustomParam("billstatus", TAB_STATUS_MAP.get(currentTab));
        // 设置关闭回调
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "storageInList"));
        this.getView().showForm(listShowParameter);
        //缓存pageId
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + currentTab, listShowParameter.getPageId());
    }
}
