/*
 * Restricts the floor-partition list to rows whose eafc_shelf_fid equals the eafc_shelf_config_id
 * custom parameter passed by the opener; without that parameter the list is not filtered.
 */
package kd.eafc.store.formplugin.store;

import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 档案储位楼层分区列表插件
 */
public class StoreFloorPartListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("eafc_shelf_config_id")) {
            e.addCustomQFilter(new QFilter("eafc_shelf_fid", "=", customParams.get("eafc_shelf_config_id")));
        }
    }
}
