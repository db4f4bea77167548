/*
 * Shows the archive box list for eafc_archive_box_manage embedded in this page, and lets scanned
 * or typed text narrow it to one box. On load and on an empty search, the list shows boxes with
 * billstatus B. A non-blank search replaces that filter with an exact match on box number or box
 * name. Each search reopens the list through showBoxListForm, and when that list closes returning
 * close, this page closes too.
 */
package kd.eafc.store.formplugin.store;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 档案扫描上架
 */
public class ScanOnShelfFormPlugin extends AbstractFormPlugin implements SearchEnterListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached only if the form has this search control.
        Search searchControl = this.getView().getControl("eafc_searchap");
        if (searchControl != null) {
            searchControl.addEnterListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("billstatus", "=", "B"));
        showBoxListForm(listFilterParameter);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // Non-blank text matches eafc_box_num or eafc_box_name exactly and drops the billstatus B
        // filter, so boxes in any status can be found; blank or whitespace-only text falls back to
        // the default filter.
        if (StringUtils.isNotBlank(text)) {
            listFilterParameter.setFilter( new QFilter("eafc_box_num", "=", text).or("eafc_box_name", "=", text));
        } else {
            listFilterParameter.setFilter(new QFilter("billstatus", "=", "B"));
        }
        //列表展示
        showBoxListForm(listFilterParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String returnData = (String) closedCallBackEvent.getReturnData();
        // A box list returning the text close also closes this page.
        if ("close".equals(returnData)) {
            getView().close();
        }
    }

    /**
     * The box list opens inside eafc_box_data_list. This page's "source" parameter is passed on as
     * page_source, and its close comes back to closedCallBack.
     */
    private void showBoxListForm(ListFilterParameter listFilterParameter) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_box_data_list");
        Map<String, Object> param = Maps.newHashMap();
        lsp.setBillFormId("eafc_archive_box_manage");
        //过滤
        lsp.setListFilterParameter(listFilterParameter);
        param.put("page_source",this.getView().getFormShowParameter().getCustomParam("source"));
        lsp.setCustomParams(param);
        lsp.setCloseCallBack(new CloseCallBack(this, "eafc_box_data_list"));
        this.getView().showForm(lsp);
    }
}
