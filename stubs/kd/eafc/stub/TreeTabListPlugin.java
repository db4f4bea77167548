/* Stand-in of the wider product's file and volume list plug-ins (not part of this module); not the real code. */
package kd.eafc.stub;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

/**
 * List plug-in of the file and volume lists (eafc_voucher, eafc_invoice, eafc_bank_receipt, eafc_bill,
 * eafc_volume): shown in a tab of the shelf on/off workspace (CUS_TYPE BoxOnOffForm), the list applies
 * the filters of the tab its FILTER_UNIQUE_ID_CACHE names, as the box list does. Opened from the box info
 * form (eafc_volume_layou_str, eafc_file_search_str, eafc_cataloguefil_str), it shows only the records of the box its archiveBoxId names.
 */
public class TreeTabListPlugin extends AbstractCommonListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object boxId = this.getView().getFormShowParameter().getCustomParam("archiveBoxId");
        if (boxId != null) {
            e.addCustomQFilter(new QFilter("eafc_box", "=", Long.valueOf(boxId.toString())));
        }
        if (!BillTypeEnum.BoxOnOffForm.getName().equals(this.getView().getFormShowParameter().getCustomParam("CUS_TYPE"))) {
            return;
        }
        TidyMenuTreeCategoryDto tab = TidyMenuTreeCategoryHelper.getShelfOnOffEnumByName(
                (String) this.getView().getFormShowParameter().getCustomParam("FILTER_UNIQUE_ID_CACHE"));
        if (tab != null) {
            for (QFilter filter : tab.getQfilter()) {
                e.addCustomQFilter(filter);
            }
        }
    }
}
