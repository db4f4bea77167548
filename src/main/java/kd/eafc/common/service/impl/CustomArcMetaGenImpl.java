package kd.eafc.common.service.impl;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.service.ICustomArcMetaGen;

/**
 * Frees the shelf slots of boxes that are going away: the floor (eafc_floor_config_base) and the
 * shelf (eafc_shelf_config) that list a box lose its row and get the slot back.
 */
public class CustomArcMetaGenImpl implements ICustomArcMetaGen {

    @Override
    public void removeArchiveBoxNums(List<Long> boxIds) {
        if (boxIds == null || boxIds.isEmpty()) {
            return;
        }
        DynamicObject[] boxes = BusinessDataServiceHelper.load("eafc_voucher_soft_box", "id, eafc_shelf_location_obj",
                new QFilter[] {new QFilter("id", "in", boxIds)});
        if (boxes == null) {
            return;
        }
        for (DynamicObject box : boxes) {
            DynamicObject location = box.getDynamicObject("eafc_shelf_location_obj");
            // Boxes not on a shelf hold no slot.
            if (location == null) {
                continue;
            }
            DynamicObject floor = BusinessDataServiceHelper.loadSingle(location.getPkValue(), "eafc_floor_config_base");
            if (floor == null) {
                continue;
            }
            if (removeBoxRow(floor, box.getPkValue())) {
                int idle = floor.getInt("eafc_box_idle") + 1;
                floor.set("eafc_box_used", floor.getInt("eafc_box_used") - 1);
                floor.set("eafc_box_idle", idle);
                // A floor with a free slot can take boxes again.
                if (idle > 0) {
                    floor.set("enable", "1");
                }
                SaveServiceHelper.save(new DynamicObject[] {floor});
            }
            DynamicObject shelf = BusinessDataServiceHelper.loadSingle(floor.get("eafc_shelf_fid"), "eafc_shelf_config");
            if (shelf != null && removeBoxRow(shelf, box.getPkValue())) {
                shelf.set("eafc_box_used", shelf.getInt("eafc_box_used") - 1);
                shelf.set("eafc_box_idle", shelf.getInt("eafc_box_idle") + 1);
                SaveServiceHelper.save(new DynamicObject[] {shelf});
            }
        }
    }

    /**
     * Removes the rows of eafc_entryentity that name the box (eafc_box_fid); tells whether any did.
     */
    private static boolean removeBoxRow(DynamicObject holder, Object boxId) {
        DynamicObjectCollection rows = holder.getDynamicObjectCollection("eafc_entryentity");
        boolean removed = false;
        Iterator<DynamicObject> iterator = rows.iterator();
        while (iterator.hasNext()) {
            Object rowBoxId = iterator.next().get("eafc_box_fid");
            if (rowBoxId != null && rowBoxId.toString().equals(boxId.toString())) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }
}
