/*
 * Adds store maintenance to a list form: the toolbar item eafc_add and the label eafc_edit open
 * the modal form eafc_store_config_process in add or edit mode. When editing, the focused row's id
 * is passed as storeId. Before the list's delete operation runs, deleteArea loads the selected
 * eafc_store_config_base records and collects the keys of their eafc_entryentity rows. deleteShelf
 * then uses those keys to remove the linked eafc_shelf_config rows and then the
 * eafc_floor_config_base rows. Any failure on that path cancels the delete, so the selected
 * records stay.
 */
package kd.eafc.store.setting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

public class StoreSettingListPlugin extends AbstractCommonListPlugin {

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // The label only raises click events once this plugin is registered as its listener;
        // without this, click never sees eafc_edit.
        Label label = this.getControl("eafc_edit");
        label.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("eafc_add".equals(itemKey)) {
            this.showStoreInfo(OperationStatus.ADDNEW, null);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // Dependent data is removed here, before the platform deletes the selected records;
        // cancelling stops that delete whenever deleteArea returns false.
        if ("delete".equals(operate.getOperateKey())) {
            ListSelectedRowCollection rows = getSelectedRows();
            boolean isDeleted = deleteArea(rows);
            if(!isDeleted) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("eafc_edit".equals(key))
        {
            // Edit opens the row that has focus, not the checked rows, and the cast assumes the
            // list's primary key is a Long.
            showStoreInfo(OperationStatus.EDIT, (Long)this.getFocusRowPkId());
        }
    }

    /**
     * storeId is put into the custom parameters only when it is non-null, so in add mode the
     * opened form gets no storeId key at all.
     */
    private void showStoreInfo(OperationStatus operationStatus, Long storeId){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eafc_store_config_process");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if(storeId != null) {
            formShowParameter.setCustomParam("storeId", storeId);
        }
        formShowParameter.setStatus(operationStatus);
        this.getView().showForm(formShowParameter);
    }


    /**
     * Returns true only when shelf and floor cleanup went ahead, and each false path shows a tip
     * first. Example: two selected stores with 3 and 2 entry rows give 5 keys to deleteShelf.
     * Stores that exist but have no entry rows give an empty list, which returns false.
     */
    private boolean deleteArea(ListSelectedRowCollection rows){
        if(rows == null || rows.isEmpty()){
            this.getView().showTipNotification("请选中数据");
            return false;
        } else {
            DynamicObject[] storeInfos = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("eafc_store_config_base"));
            List<Long> needRemoveObjPks = new ArrayList<>(8);
            if(storeInfos != null && storeInfos.length != 0) {
                for(int i = 0; i < storeInfos.length; i++) {
                    DynamicObject storeInfo = storeInfos[i];
                    if (storeInfo != null) {
                        DynamicObjectCollection areaInfos = storeInfo.getDynamicObjectCollection("eafc_entryentity");
                        for (DynamicObject areaInfo : areaInfos) {
                            if (areaInfo == null) {
                                continue;
                            }
                            needRemoveObjPks.add((Long) areaInfo.getPkValue());
                        }
                    }
                }
                if(needRemoveObjPks.isEmpty()) {
                    this.getView().showTipNotification("找不到区域信息");
                    return false;
                }
                return deleteShelf(needRemoveObjPks);
            } else {
                this.getView().showTipNotification("找不到库房信息");
                return false;
            }
        }
    }

    /**
     * Every shelf is checked before anything is deleted, so one shelf with eafc_box_used above
     * zero cancels the whole delete with no rows removed. For example, with used counts 0, 0 and
     * 2, the loop stops at the third shelf. If no shelves match, nothing is checked and the method
     * still returns true.
     */
    private boolean deleteShelf(List<Long> needRemoveAreaPks){
        QFilter areaIdFilter = new QFilter("eafc_area_fid", "in", needRemoveAreaPks);
        DynamicObjectCollection shelfObjs = QueryServiceHelper.query("eafc_shelf_config", "id, eafc_box_used", areaIdFilter.toArray());
        Set<Long> shelfPkValues = new HashSet<>(8);
        if(shelfObjs != null && !shelfObjs.isEmpty()){
            for(DynamicObject dynamicObject : shelfObjs){
                if(dynamicObject == null){
                    continue;
                }
                shelfPkValues.add((Long)dynamicObject.getPkValue());
                int usedBox = dynamicObject.getInt("eafc_box_used");
                if(usedBox > 0) {
                    this.getView().showTipNotification( "库房中含有已上架盒子，不允许删除");
                    return false;
                }

            }
        }
        // The delete uses the same area filter as the query above, and it runs before the floor
        // delete that depends on the shelf ids collected in the loop.
        DeleteServiceHelper.delete("eafc_shelf_config", areaIdFilter.toArray());
        // Floors are deleted only when shelves were found, so a delete with an empty in-list is
        // never issued.
        if(!shelfPkValues.isEmpty()){
            QFilter shelfIdFilter = new QFilter("eafc_shelf_fid", "in", shelfPkValues);
            DeleteServiceHelper.delete("eafc_floor_config_base", shelfIdFilter.toArray());
        }
        return true;
    }
}
