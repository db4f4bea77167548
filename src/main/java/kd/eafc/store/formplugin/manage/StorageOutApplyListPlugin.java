/*
 * Adjusts the storage-out application list: a billstatus custom param hides toolbar buttons that
 * don't suit that status, and closing the list always returns "close" to its parent view.
 */
package kd.eafc.store.formplugin.manage;

import java.util.EventObject;

import kd.bos.form.events.BeforeClosedEvent;
import kd.eafc.common.constant.store.FpyStorageOutConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

import org.apache.commons.lang3.StringUtils;

public class StorageOutApplyListPlugin extends AbstractCommonListPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String status = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        if (StringUtils.isEmpty(status)) {
            return;
        }
        // With no param every button stays visible; VAR_2 hides new, submit and delete, and VAR_3
        // also hides check and unsubmit.
        if (status.equals(FpyStorageOutConstant.Billstatus.VAR_1.getValue())) {
            this.getView().setVisible(false, "tblcheck", "tblunsubmit", "fpy_bar_viewflowchar");
        } else if (status.equals(FpyStorageOutConstant.Billstatus.VAR_2.getValue())) {
            this.getView().setVisible(false, "tblnew", "tblsubmit", "tbldel");
        } else if (status.equals(FpyStorageOutConstant.Billstatus.VAR_3.getValue())) {
            this.getView().setVisible(false, "tblnew", "tblsubmit", "tbldel", "tblcheck", "tblunsubmit");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getView().returnDataToParent("close");
    }
}
