/*
 * Turns audited storage-out applications into actual outbound records. During the audit
 * transaction each bill is converted into a StorageOutModel carrying one StorageOutItemModel per
 * entry row and handed to StorageOutServiceHelper.storageOut. Other operation keys pass through
 * without any work here. onPreparePropertys asks EafcUtil to add fields to the operation's loaded
 * properties before the transaction begins.
 */
package kd.eafc.store.formplugin.manage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.eafc.common.model.store.StorageOutItemModel;
import kd.eafc.common.model.store.StorageOutModel;
import kd.eafc.common.servicehelper.StorageOutServiceHelper;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.collections.CollectionUtils;

public class StorageOutApplyOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        EafcUtil.addFields(e, this.billEntityType);
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] objects = e.getDataEntities();
        // Only audit triggers the write; bills are handled one by one in the order the operation
        // supplies them.
        if("audit".equals(optKey)){
            for (DynamicObject dynamicObject : objects) {
                this.saveStorageOut(dynamicObject);
            }
        }
    }

    public void saveStorageOut(DynamicObject dynamicObject){
        if(dynamicObject == null){
            return;
        }
        StorageOutServiceHelper serviceHelper = new StorageOutServiceHelper();
        StorageOutModel model = this.toStorageOutModel(dynamicObject);
        serviceHelper.storageOut(model);
    }

    public StorageOutModel toStorageOutModel(DynamicObject dynamicObject){
        StorageOutModel model = new StorageOutModel();
        model.setApplyNo(dynamicObject.getString("fpy_store_out_no"));
        // Creator and archive org are references and are reduced to their ids.
        model.setApplicant(dynamicObject.getDynamicObject("creator").getLong("id"));
        model.setApplyOrg(dynamicObject.getDynamicObject("eafc_arcorg").getLong("id"));
        model.setApplyTime(dynamicObject.getDate("createtime"));
        model.setType(dynamicObject.getString("fpy_store_type"));
        model.setReason(dynamicObject.getString("fpy_store_reason"));
        model.setCarrierType(dynamicObject.getString("fpy_carrier_type"));
        model.setManuscript(dynamicObject.getString("fpy_manuscript"));
        model.setGiveBack(dynamicObject.getString("fpy_giveback"));
        model.setGiveBackDate(dynamicObject.getDate("fpy_giveback_date"));
        model.setRemark(dynamicObject.getString("fpy_remark"));
        // The form sets fpy_store_amount to the entry row count on save or submit.
        model.setTotalAmount(dynamicObject.getInt("fpy_store_amount"));
        DynamicObjectCollection itemCollection = dynamicObject.getDynamicObjectCollection(
                "entryentity");
        // With no entry rows the item list is never set on the model.
        if(CollectionUtils.isNotEmpty(itemCollection)){
            List<StorageOutItemModel> itemList = new ArrayList<>();
            for (DynamicObject itemDynamicObject : itemCollection) {
                StorageOutItemModel itemModel = this.toStorageOutItemModel(itemDynamicObject);
                itemList.add(itemModel);
            }
            model.setItemList(itemList);
        }

        return model;
    }
    public StorageOutItemModel toStorageOutItemModel(DynamicObject itemDynamicObject){
        StorageOutItemModel model = new StorageOutItemModel();
        model.setBoxNo(itemDynamicObject.getString("fpy_box_no"));
        model.setBoxName(itemDynamicObject.getString("fpy_box_name"));
        model.setArchiveNum(itemDynamicObject.getString("fpy_archivenum"));
        model.setVolumeName(itemDynamicObject.getString("fpy_volume_name"));
        model.setFileSign(itemDynamicObject.getString("fpy_file_sign"));
        model.setVolumeAmount(itemDynamicObject.getInt("fpy_volume_amount"));
        model.setBillAmount(itemDynamicObject.getInt("fpy_bill_amount"));
        DynamicObject locationObj = itemDynamicObject.getDynamicObject("fpy_shelf_location_obj");
        // A row without a shelf location leaves the location on the item model unset.
        if(locationObj !=null){
            model.setLocationObj(locationObj.getLong("id"));
        }
        // fpy_related_id is the primary key of the picked box, volume or bill record that the form
        // copied into this row.
        model.setRelatedId(itemDynamicObject.getLong("fpy_related_id"));
        model.setStorageStatus(itemDynamicObject.getString("fpy_storage_status"));
        return model;
    }
}
