/*
 * Print plugin that, for the data source named customData, adds one row holding the main record's
 * id as text under eafc_box_id, so the template can show the box id.
 */
package kd.eafc.store.formplugin;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public class BoxCoverPrintPlugin extends AbstractPrintPlugin {
    private static final String MAIN_DS = "eafc_voucher_soft_box";

    private static final String CUSTOM_DS = "customData";

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        // Other data sources are left untouched, and the row is appended to the event's list
        // instead of replacing it.
        if (CUSTOM_DS.equals(evt.getDataSource().getDsName())) {
            DataRowSet mainRowSet = getMainDataVisitor().getDataRowSet();
            Field boxId = mainRowSet.getField("id");
            DataRowSet dataRowSet = new DataRowSet();
            // The id is converted with toString, so the template always receives text.
            dataRowSet.put("eafc_box_id", new TextField(boxId.getValue().toString()));
            customDataRows.add(dataRowSet);
        }

    }
}
