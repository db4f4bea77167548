/*
 * Drives a two-step wizard that creates or edits a storage-room configuration together with its
 * areas, shelves and shelf nodes. Step 0 embeds the store form and step 1 embeds the shelf form,
 * each inside a container control whose key equals the form id. The embedded forms' page ids are
 * kept in this form's page cache under those same form ids, and every later read of either child
 * view depends on them. Going back caches the shelf settings as JSON, going forward rebuilds a
 * JSON array of store or area info for the shelf form, and saving validates both children before
 * persisting the store, shelf and node records. The page cache also carries the current wizard
 * step and the close-confirmation marker.
 */
package kd.eafc.store.setting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.tree.StoreAreaInfoDto;
import kd.eafc.store.common.StringUtil;

/**
 * Form plugin for the wizard host form; it registers itself as the step listener of the wizard
 * control in registerListener.
 */
public class StoreConfigProcessFormPlugin extends AbstractFormPlugin implements WizardStepsListener {
    /**
     * Cache key for the single shelf-info JSON string used when the store is not split into areas;
     * written by fillAreaInfo and read back by getStoreInfo.
     */
    private static final String STORE_SHELF_INFO_CACHE_KEY = "store_shelf_info";
    /**
     * Cache key for a JSON array of per-area shelf-info strings; written by fillAreaInfo and
     * matched by area number in getStoreInfo.
     */
    private static final String AREA_SHELF_INFO_CACHE_KEY = "area_shelf_info";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The wizard control key must match the form layout, otherwise getControl finds no control
        // to attach the listener to.
        Wizard wizard = this.getControl("eafc_wizardap");
        wizard.addWizardStepsListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The show status picks the first child form: ADDNEW opens a blank store form, and EDIT
        // opens the existing store by the storeId custom parameter. Any other status opens
        // nothing, so no store page id is cached.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            showStoreSetting("eafc_sc_store", this.getView().getFormShowParameter().getStatus(), null, null);
        } else if (OperationStatus.EDIT.equals(operationStatus)){
            // A missing storeId parameter gives null here, and showStoreSetting then opens the
            // store form without a primary key.
            showStoreSetting("eafc_sc_store", this.getView().getFormShowParameter().getStatus(), null,
                    (Long) this.getView().getFormShowParameter().getCustomParam("storeId"));
        }
        // Step 0 has no previous step. Only an edited store can be saved from it.
        this.getView().setVisible(Boolean.FALSE, "eafc_pre_step");
        this.getView().setVisible(OperationStatus.EDIT.equals(operationStatus), "eafc_save");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Three operation keys are handled: pre_step, next_step and eafc_save; any other key falls
        // through with no effect.
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        Tab tab = this.getControl("eafc_tabap");
        // The store tab is activated before the early return, so pressing back always shows step 0
        // even when the cached step is already 0 or missing.
        if ("pre_step".equals(operateKey)) {
            tab.activeTab("eafc_sc_store");
            String currentStepStr = this.getPageCache().get("currentStep");
            if (StringUtils.isEmpty(currentStepStr) || "0".equals(currentStepStr)) {
                return;
            }
            // Before leaving step 1 the shelf child runs its save_shelf operation, and
            // fillAreaInfo then caches its rows so a later next_step can send the same settings
            // back to the shelf form.
            String shelfPageId = this.getPageCache().get("eafc_sc_shelf");
            if (StringUtils.isNotEmpty(shelfPageId)) {
                this.getView().getView(shelfPageId).invokeOperation("save_shelf");
            }
            fillAreaInfo();
            // setStepStatus updates both the wizard control and the cached step; the buttons are
            // then reset to the step-0 layout used in afterCreateNewData.
            setStepStatus(0);
            this.getView().setVisible(Boolean.FALSE, "eafc_pre_step");
            this.getView().setVisible(OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()), "eafc_save");
            this.getView().setVisible(Boolean.TRUE, "eafc_next_step");
        } else if ("next_step".equals(operateKey)) {
            // Moving forward requires the store header and area rows to pass validation;
            // validateStoreSetting shows its own message on failure.
            boolean isAccess = this.validateStoreSetting();
            if (isAccess) {
                JSONArray storeInfoArray = this.getStoreInfo();
                // getStoreInfo returns an empty array after showing its own message, so the wizard
                // stays on step 0 in that case.
                if (storeInfoArray == null || storeInfoArray.isEmpty()) {
                    return;
                }
                // The shelf form is shown again on every next_step with the JSON array as its data
                // parameter, and showStoreSetting replaces the cached shelf page id with the new
                // one.
                showStoreSetting("eafc_sc_shelf", this.getView().getFormShowParameter().getStatus(),
                        storeInfoArray.toString(), null);
                tab.activeTab("eafc_sc_shelf");
                setStepStatus(1);
                // On step 1 back and save are visible and next is hidden.
                this.getView().setVisible(Boolean.TRUE, "eafc_pre_step", "eafc_save");
                this.getView().setVisible(Boolean.FALSE, "eafc_next_step");
            }
        } else if ("eafc_save".equals(operateKey)) {
            // The shelf child runs save_shelf first, then saveData reads both child views; without
            // a cached shelf page id (step 1 never reached) only the store child is used.
            String shelfPageId = this.getPageCache().get("eafc_sc_shelf");
            if (StringUtils.isNotEmpty(shelfPageId)) {
                this.getView().getView(shelfPageId).invokeOperation("save_shelf");
            }
            saveData();
        }
    }

    @Override
    public void update(StepEvent stepEvent) {
        stepEvent.getValue();
    }

    private void loadShelfData() {
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // confirm_result is set to quit by a Yes answer in confirmCallBack or by successSave; once
        // it is present, closing proceeds without asking.
        String confirmResult = this.getView().getPageCache().get("confirm_result");
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("exit_confirm_back", this);
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // In edit or view mode the form closes at once and only asks the parent view to refresh.
        if (!OperationStatus.ADDNEW.equals(operationStatus)) {
            // 非新增状态，不做确认
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.invokeOperation("refresh");
            }
            return;
        }

        // The first close attempt of a new store is cancelled and a yes/no prompt is shown. A Yes
        // answer stores the marker and calls close again, which then reaches the else branch and
        // refreshes the parent.
        if (StringUtils.isEmpty(confirmResult)) {
            this.getView().showConfirm("库房信息没有保存，是否确认退出", MessageBoxOptions.YesNo,
                    callBackListener);
            e.setCancel(true);
        } else {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.invokeOperation("refresh");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String backId = messageBoxClosedEvent.getCallBackId();
        if ("exit_confirm_back".equals(backId)) {
            String resultValue = messageBoxClosedEvent.getResultValue();
            // Only the Yes result sets the marker and closes; any other answer leaves the cache
            // empty, so the next close attempt asks again.
            if ("Yes".equals(resultValue)) {
                this.getView().getPageCache().put("confirm_result", "quit");
                this.getView().close();
            }
        }
    }

    /**
     * Saves along one of three paths. In edit mode without a shelf page, it applies area deletions
     * and area edits, renames shelves and saves the store. In edit mode with no editable shelf
     * settings, it saves only the store. Otherwise it appends a new area row per editable shelf
     * setting, generates the shelf and node records, and saves the store, then the shelves, then
     * the nodes.
     */
    private void saveData() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // The store page id was cached by showStoreSetting when step 0 was shown; every child-view
        // read below depends on it.
        String storePageId = this.getPageCache().get("eafc_sc_store");
        DynamicObject storeObj;
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            // 新增库房数据
            storeObj = BusinessDataServiceHelper.newDynamicObject("eafc_store_config_base");
            setNewStoreObj(storePageId, storeObj);
        } else {
            // In edit mode the store is reloaded from the database by the child form's primary
            // key, so the stored area rows keep their primary keys; the header fields are then
            // overwritten from the child view.
            Object pkValue= this.getView().getView(storePageId).getModel().getDataEntity().getPkValue();
            storeObj = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_store_config_base");
            updateStoreObj(storePageId, storeObj);
        }
        // In edit mode updateStoreObj does not copy number, so the stored number is used for
        // building shelf numbers.
        String storeNo = storeObj.getString("number");
        String storeName = storeObj.getString("name");
        // Validation runs after the header copy but before anything is saved; a failed check shows
        // its message and leads to a return on each path below.
        boolean isStoreAccess = this.validateStoreSetting();

        String shelfPageId = this.getPageCache().get("eafc_sc_shelf");
        // An empty shelf page id means the shelf step was never opened in this session, so only
        // the store header and area rows can have changed.
        if (OperationStatus.EDIT.equals(operationStatus) && StringUtils.isEmpty(shelfPageId)) {
            // 没有修改仅仅删除
            String deletedAreaPkStr = this.getView().getPageCache().get("deletedAreaPks");
            // This path has no shelf settings to build shelves from, so every area row shown on
            // step 0 must already carry a primary key.
            boolean isSetShelf = this.getIsSetShelf();
            if (!isStoreAccess) {
                return;
            }
            if (!isSetShelf) {
                this.getView().showTipNotification("未设置密集架信息无法保存");
                return;
            }
            if (StringUtils.isNotEmpty(deletedAreaPkStr)) {
                JSONArray deletedAreaPkValueArray = JSON.parseArray(deletedAreaPkStr);
                if (deletedAreaPkValueArray == null || deletedAreaPkValueArray.isEmpty()) {
                    // 没有删除区域
                } else {
                    List<Long> areaPkValue = new ArrayList<>(deletedAreaPkValueArray.size());
                    for (int i = 0; i < deletedAreaPkValueArray.size(); i++) {
                        areaPkValue.add((Long) deletedAreaPkValueArray.get(i));
                    }
                    // deleteArea removes the matching rows from storeObj and deletes their shelves
                    // and nodes right away, before the store itself is saved below.
                    deleteArea(areaPkValue, storeObj);
                }

            }
            // Area edits are copied onto the stored rows by area number, and shelf names are
            // rebuilt from the updated store and area names; updateShelfName saves the shelves
            // itself.
            updateAreaInfo(storeObj);
            updateShelfName(storeObj);
            // saveOperate runs the store bill's save operation, and its errors and validation
            // messages are shown if it fails.
            OperationResult editResult = SaveServiceHelper.saveOperate("eafc_store_config_base", new DynamicObject[]{storeObj}, OperateOption.create());
            if (!editResult.isSuccess()) {
                this.getView().showTipNotification("保存失败:" + editResult.getAllErrorOrValidateInfo());
                return;
            }
            successSave();
            return;
        }

        // 校验初始设置信息
        List<StoreAreaInfoDto> shelfInfoArray = new ArrayList<>(8);
        boolean isShelfAccess = this.validateShelfSetting(shelfInfoArray);
        if (isStoreAccess &&
                isShelfAccess) {
            // An edit in which every shelf setting is locked adds no areas, so only the store
            // object is saved.
            if (OperationStatus.EDIT.equals(operationStatus) &&
                    shelfInfoArray.isEmpty()) {
                OperationResult editResult = SaveServiceHelper.saveOperate("eafc_store_config_base", new DynamicObject[]{storeObj}, OperateOption.create());
                if (!editResult.isSuccess()) {
                    this.getView().showTipNotification("保存失败:" + editResult.getAllErrorOrValidateInfo());
                    return;
                }
                successSave();
                return;
            }
            // A new store needs at least one editable shelf setting, since its areas and shelves
            // come only from these settings.
            if (shelfInfoArray.isEmpty()) {
                this.getView().showTipNotification("密集架信息为空");
                return;
            }
            // 获取已有区域的最大序号
            int maxSeq = 0;
            if (storeObj.getDynamicObjectCollection("eafc_entryentity") != null &&
                    storeObj.getDynamicObjectCollection("eafc_entryentity").size() > 0) {
                maxSeq = storeObj.getDynamicObjectCollection("eafc_entryentity").get(storeObj.getDynamicObjectCollection("eafc_entryentity").size() - 1)
                        .getInt("seq");
            }
            // areaObjs holds only the rows added here, in the same order as shelfInfoArray, so
            // addAreaObj can pair setting i with row i.
            DynamicObjectCollection areaObjs = new DynamicObjectCollection();
            for (int m = 0; m < shelfInfoArray.size(); m++) {
                DynamicObjectCollection areaObjEntities = storeObj.getDynamicObjectCollection("eafc_entryentity");
                DynamicObject newAreaObj = areaObjEntities.addNew();
                newAreaObj.set("seq", maxSeq + 1 + m);
                areaObjs.add(newAreaObj);
            }
            // Primary keys are assigned to the store and its rows before saving, so that
            // addAreaObj can read each new row's key and write it onto its shelves.
            ORM.create().setPrimaryKey(storeObj);

            // 新增的区域数据、密集架数据
            List<DynamicObject> storeObjList = new ArrayList<>(8);
            List<DynamicObject> shelfObjList = new ArrayList<>(8);
            List<DynamicObject> nodeObjList = new ArrayList<>(8);

            storeObjList.add(storeObj);


            if (areaObjs.isEmpty()) {
                this.getView().showTipNotification("初始化区域信息失败");
                return;
            }
            // 添加区域对象
            addAreaObj(shelfInfoArray, areaObjs, storeNo, shelfObjList, nodeObjList, storeName);

            // 更新已有的区域信息
            updateAreaInfo(storeObj);

            // 保存数据
            if (!storeObjList.isEmpty()) {
                // The store is saved first; a failed save returns before any shelf or node record
                // is written.
                OperationResult storeResult = SaveServiceHelper.saveOperate("eafc_store_config_base", storeObjList.toArray(new DynamicObject[0]), OperateOption.create());
                if (!storeResult.isSuccess()) {
                    this.getView().showTipNotification("保存失败:" + storeResult.getAllErrorOrValidateInfo());
                    return;
                }
            }
            if (!shelfObjList.isEmpty()) {
                // Shelves and nodes are saved with plain save calls whose results are not checked.
                SaveServiceHelper.save(shelfObjList.toArray(new DynamicObject[0]));
            }
            if (!nodeObjList.isEmpty()) {
                SaveServiceHelper.save(nodeObjList.toArray(new DynamicObject[0]));
            }
            successSave();
        }
    }

    /**
     * For each stored area row, the first child-view row with the same area number supplies name,
     * area, shelf count and description. Stored rows without a match stay unchanged, and an empty
     * collection on either side leaves everything as is.
     */
    private void updateAreaInfo(DynamicObject dbStoreObj) {
        String storePageId = this.getPageCache().get("eafc_sc_store");
        DynamicObjectCollection dbAreaInfos = dbStoreObj.getDynamicObjectCollection("eafc_entryentity");
        DynamicObjectCollection areaInfos = this.getView().getView(storePageId).getModel().getEntryEntity("eafc_entryentity");
        if (dbAreaInfos == null || dbAreaInfos.isEmpty()) {
            return;
        }
        if (areaInfos == null || areaInfos.isEmpty()) {
            return;
        }
        for (DynamicObject dbAreaInfo : dbAreaInfos) {
            if (dbAreaInfo == null) {
                continue;
            }
            for (DynamicObject areaInfo : areaInfos) {
                if (areaInfo == null) {
                    continue;
                }
                if (areaInfo.getString("eafc_area_no").equals(dbAreaInfo.getString("eafc_area_no"))) {
                    dbAreaInfo.set("eafc_area_name", areaInfo.getString("eafc_area_name"));
                    dbAreaInfo.set("eafc_area_area", areaInfo.getBigDecimal("eafc_area_area"));
                    dbAreaInfo.set("eafc_area_shelf_num", areaInfo.getInt("eafc_area_shelf_num"));
                    dbAreaInfo.set("eafc_area_desc", areaInfo.getString("eafc_area_desc"));
                    break;
                }
            }
        }
    }

    /**
     * The quit marker stops beforeClosed from asking for confirmation. The parent is refreshed and
     * shows the success message, sendFormAction pushes the parent's pending actions to the client,
     * and this form then closes.
     */
    private void successSave() {
        this.getView().getPageCache().put("confirm_result", "quit");
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.invokeOperation("refresh");
            parentView.updateView();
            parentView.showSuccessNotification("保存成功");
            this.getView().sendFormAction(parentView);
        }
        this.getView().close();
    }
    /**
     *
     * 判断库房页面的区域是否都已保存（均有主键）
     * @return boolean
     **/
    private boolean getIsSetShelf() {
        // With no store page cached the answer is false; an empty area list gives true, and any
        // row whose primary key is null or 0 gives false.
        String storePageId = this.getPageCache().get("eafc_sc_store");
        if (StringUtils.isEmpty(storePageId)) {
            return false;
        }
        DynamicObjectCollection areaCollection = this.getView().getView(storePageId).getModel().getEntryEntity("eafc_entryentity");
        for (DynamicObject areaObj : areaCollection) {
            if (areaObj == null) {
                continue;
            }
            Object areaPkValue = areaObj.getPkValue();
            if (areaPkValue == null || (long) areaPkValue == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     *
     * 删除状态为0且已有主键的区域
     * @param storeObj
     * @return void
     **/
    private void deleteUnusedArea(DynamicObject storeObj) {
        DynamicObjectCollection areaObjs = storeObj.getDynamicObjectCollection("eafc_entryentity");
        List<DynamicObject> needRemoveObj = new ArrayList<>(8);
        List<Long> needRemoveObjPks = new ArrayList<>(8);
        for (DynamicObject areaObj : areaObjs) {
            if (areaObj == null) {
                continue;
            }
            // 状态为0且已有主键
            if ("0".equals(areaObj.getString("eafc_area_status")) &&
                    areaObj.getPkValue() != null &&
                    (long) areaObj.getPkValue() != 0) {
                needRemoveObj.add(areaObj);
                needRemoveObjPks.add((Long) areaObj.getPkValue());
            }
        }
        // 如果没有要删除的直接返回
        if (needRemoveObjPks.isEmpty()) {
            return;
        }
        areaObjs.removeAll(needRemoveObj);
        SaveServiceHelper.save(new DynamicObject[]{storeObj});
        deleteShelf(needRemoveObjPks);
    }

    /**
     * Removes from storeObj's rows those whose primary key is in the list, then deletes their
     * shelves and nodes. The row removal is saved only when the caller saves the store, and
     * nothing is deleted when no row matches.
     */
    private void deleteArea(List<Long> needRemoveObjPks, DynamicObject storeObj) {
        if (needRemoveObjPks == null || needRemoveObjPks.isEmpty()) {
            return;
        }
        DynamicObjectCollection areaObjs = storeObj.getDynamicObjectCollection("eafc_entryentity");
        if (areaObjs == null || areaObjs.isEmpty()) {
            return;
        }
        List<DynamicObject> needRemoveObj = new ArrayList<>();
        for (DynamicObject areaObj : areaObjs) {
            if (areaObj == null) {
                continue;
            }
            // contains compares the boxed primary key with the Long values in the list, so the key
            // types must match for a row to be found.
            if (needRemoveObjPks.contains(areaObj.getPkValue())) {
                needRemoveObj.add(areaObj);
            }
        }
        if (needRemoveObj.isEmpty()) {
            return;
        }
        areaObjs.removeAll(needRemoveObj);
        deleteShelf(needRemoveObjPks);
    }

    /**
     * The shelf ids under the given areas are queried before the shelves are deleted, because once
     * the shelves are gone their nodes can no longer be found by shelf id. The nodes are deleted
     * last, filtered by those ids.
     */
    private void deleteShelf(List<Long> needRemoveAreaPks) {
        QFilter areaIdFilter = new QFilter("eafc_area_fid", "in", needRemoveAreaPks);
        DynamicObjectCollection shelfObjs = QueryServiceHelper.query("eafc_shelf_config", "id", areaIdFilter.toArray());
        Set<Long> shelfPkValues = new HashSet<>(8);
        if (shelfObjs != null && !shelfObjs.isEmpty()) {
            for (DynamicObject dynamicObject : shelfObjs) {
                if (dynamicObject == null) {
                    continue;
                }
                shelfPkValues.add((Long) dynamicObject.getPkValue());
            }
        }
        // Deletes every shelf whose area id is in the list, even when the query above found none.
        DeleteServiceHelper.delete("eafc_shelf_config", areaIdFilter.toArray());
        if (!shelfPkValues.isEmpty()) {
            QFilter shelfIdFilter = new QFilter("eafc_shelf_fid", "in", shelfPkValues);
            DeleteServiceHelper.delete("eafc_floor_config_base", shelfIdFilter.toArray());
        }
    }

    // 更新密集架命名
    private void updateShelfName(DynamicObject storeObj) {
        if (storeObj == null) {
            return;
        }
        DynamicObjectCollection areaInfoObjs = storeObj.getDynamicObjectCollection("eafc_entryentity");
        if (areaInfoObjs == null || areaInfoObjs.isEmpty()) {
            return;
        }
        // 要更新的密集架对象
        List<DynamicObject> needUpdateShelf = new ArrayList<>(8);
        String storeName = storeObj.getString("name");
        // One shelf query runs per area row; areas without shelves are skipped.
        for (DynamicObject areaInfo : areaInfoObjs) {
            if (areaInfo == null) {
                continue;
            }
            // Shelf name rule: store name, area name and the part of billno after its last dash,
            // plus the 号柜 suffix. For example, store A, area B and billno 01-02-005 give
            // A-B-005号柜; an empty billno gives A-B-号柜.
            String areaName = areaInfo.getString("eafc_area_name");
            Long areaPkValue = (Long) areaInfo.getPkValue();
            QFilter shelfFilter = new QFilter("eafc_area_fid", "=", areaPkValue);
            // 加载密集架信息
            DynamicObject[] shelfObjs = BusinessDataServiceHelper
                    .load("eafc_shelf_config", "billno, eafc_shelf_name, modifytime,modifier", shelfFilter.toArray());
            if (shelfObjs == null || shelfObjs.length == 0) {
                // 还没创建密集架对象
                continue;
            }
            // 密集架命名规则库房名称-区域名称-密集架编号
            String storeArea = storeName.concat("-").concat(areaName)
                    .concat("-");
            for (DynamicObject shelfObj : shelfObjs) {
                if (shelfObj == null) {
                    continue;
                }
                String shelfNo = shelfObj.getString("billno");
                String currentShelfNo = "";
                if (StringUtils.isNotEmpty(shelfNo)) {
                    currentShelfNo = shelfNo.substring(shelfNo.lastIndexOf("-") + 1);
                }
                String shelfName = storeArea.concat(currentShelfNo).concat("号柜");
                if (StringUtils.isEmpty(shelfName)) {
                    this.getView().showTipNotification("密集架编号生成失败");
                    return;
                }
                shelfObj.set("eafc_shelf_name", shelfName);
                shelfObj.set("modifytime", new Date());
                // The current user becomes the modifier of every renamed shelf.
                shelfObj.set("modifier", RequestContext.get().getUserId());
                needUpdateShelf.add(shelfObj);
            }
        }
        if (!needUpdateShelf.isEmpty()) {
            // All renamed shelves are saved in one call after every area has been processed.
            SaveServiceHelper.save(needUpdateShelf.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Fills the new area row at the same index as each shelf setting and generates that area's
     * shelves and nodes into the two output lists. A null setting is skipped, and its row keeps
     * only its seq.
     */
    private void addAreaObj(List<StoreAreaInfoDto> shelfInfoArray, DynamicObjectCollection areaObjs,
                            String storeNo,
                            List<DynamicObject> shelfObjList, List<DynamicObject> nodeObjList, String storeName) {
        String storePageId = this.getPageCache().get("eafc_sc_store");
        for (int i = 0; i < shelfInfoArray.size(); i++) {
            StoreAreaInfoDto shelfInfo = shelfInfoArray.get(i);
            if (shelfInfo == null) {
                continue;
            }
            DynamicObject storeSonObj =  areaObjs.get(i);
            String startNo = shelfInfo.getShelfStartNo();
            String endNo = shelfInfo.getShelfEndNo();
            // 区域编码
            String areaNo = shelfInfo.getAreaNo();
            // 区域名称
            String areaName = shelfInfo.getAreaName();
            // 区域面积
            BigDecimal areaArea = shelfInfo.getAreaArea();
            // 密集架数量
            int areaShelfCount = shelfInfo.getAreaShelfNum();
            // 区域描述
            String areaShelfDesc = shelfInfo.getAreaDesc();
            // 单面层数
            int sideLayerNum = shelfInfo.getSingleSideLayerNum();
            // 单层节点数
            int layerNodeNum = shelfInfo.getSingleLayerNodeNum();
            // 单个节点预装箱数
            int preBoxNum = shelfInfo.getPreBoxNum();
            // 单面总装箱数
            int shelfSideNum = sideLayerNum * layerNodeNum * preBoxNum;
            // 单架总装箱数
            int totalSideNum = 0;
            // 单双面
            boolean isSingleSide = shelfInfo.getIsSingleSide();
            String bothSide = "1";
            if (!isSingleSide) {
                bothSide = "2";
            }
            String startEnd = shelfInfo.getIsStartEndShelf();
            // A single-sided setting keeps one side's count, while a double-sided one doubles it,
            // for example 60 to 120; end shelves are halved later in addShelfObj.
            if ("1".equals(bothSide)) {
                // 1 单面的就是单侧的装箱数
                totalSideNum = shelfSideNum;
                isSingleSide = true;
                // 2 双面的，区的首尾架是否单面在 addShelfObj 中按架判断
            } else {
                totalSideNum = shelfSideNum * 2;
                isSingleSide = false;
            }
            // 密集架节点总数
            int allNodeNum = sideLayerNum * layerNodeNum;
            // Nodes per shelf are layers times nodes per layer, doubled for double-sided shelves;
            // for example, 5 times 4 gives 20, or 40 when double-sided.
            if (!isSingleSide) {
                allNodeNum *= 2;
            }
            // 左侧编号
            String leftCode = shelfInfo.getLeftCode();
            // 右侧编号
            String rightCode = shelfInfo.getRightCode();
            // 书匣规格
            String boxSize = shelfInfo.getBoxStandard();
            // 预设宽度
            BigDecimal boxPreWidth = shelfInfo.getPartWidth();
            // Area fields come first from the shelf setting and are then overwritten by the step-0
            // row with the same area number, so edits made there after the shelf form was built
            // take effect.
            storeSonObj.set("eafc_area_no", areaNo);
            storeSonObj.set("eafc_area_name", areaName);
            storeSonObj.set("eafc_area_area", areaArea);
            storeSonObj.set("eafc_area_shelf_num", areaShelfCount);
            storeSonObj.set("eafc_area_desc", areaShelfDesc);
            if (!StringUtils.isEmpty(storePageId)) {
                DynamicObjectCollection areaInfos = this.getView().getView(storePageId).getModel().getEntryEntity("eafc_entryentity");
                if (areaInfos != null && !areaInfos.isEmpty()) {
                    for (DynamicObject areaInfo : areaInfos) {
                        if (areaNo.equals(areaInfo.getString("eafc_area_no"))) {
                            storeSonObj.set("eafc_area_name", areaInfo.getString("eafc_area_name"));
                            storeSonObj.set("eafc_area_area", areaInfo.getBigDecimal("eafc_area_area"));
                            storeSonObj.set("eafc_area_shelf_num", areaInfo.getInt("eafc_area_shelf_num"));
                            storeSonObj.set("eafc_area_desc", areaInfo.getString("eafc_area_desc"));
                            break;
                        }
                    }
                }
            }
            // 密集架起始编号
            storeSonObj.set("eafc_shelf_no_start", startNo);
            // 密集架结束编号
            storeSonObj.set("eafc_shelf_no_end", endNo);
            // 是否单面
            storeSonObj.set("eafc_one_side", isSingleSide);
            // 是否端架
            storeSonObj.set("eafc_shelf_side", startEnd);
            // 左侧编号
            storeSonObj.set("eafc_left_no", leftCode);
            // 右侧编号
            storeSonObj.set("eafc_right_no", rightCode);
            // 单面层数
            storeSonObj.set("eafc_floor_num", sideLayerNum);
            // 单层节点数
            storeSonObj.set("eafc_part_num", layerNodeNum);
            // 预装箱数
            storeSonObj.set("eafc_part_box_num", preBoxNum);
            // 预设宽度
            storeSonObj.set("eafc_part_width", boxPreWidth);
            // 书匣规格
            storeSonObj.set("eafc_box_standard", boxSize);
            // 状态 1 新增
            storeSonObj.set("eafc_area_status", "1");
            // 是否预装箱数
            storeSonObj.set("eafc_is_pre_box_num", shelfInfo.getIsPreBoxNum());

            // The key was assigned by setPrimaryKey in saveData; each shelf of this area stores it
            // in eafc_area_fid.
            Long areaPkValue = (Long) storeSonObj.getPkValue();
            // 添加密集架对象
            addShelfObj(allNodeNum, storeNo,
                    areaPkValue, shelfInfo, totalSideNum, shelfObjList, nodeObjList, storeName);
        }
    }

    /**
     * Creates one shelf per number from start to end inclusive, together with its nodes. Both
     * numbers must parse as integers, and a start greater than end creates no shelves. Billno is
     * store number, area number and shelf number joined by dashes.
     */
    private void addShelfObj(int allNodeNum, String storeNo, Long areaPkValue,
                               StoreAreaInfoDto shelfInfo, int totalSideNum,
                             List<DynamicObject> shelfObjList, List<DynamicObject> nodeObjList, String storeName) {
        String areaNo = shelfInfo.getAreaNo();
        String startNo = shelfInfo.getShelfStartNo();
        String endNo = shelfInfo.getShelfEndNo();
        String areaName = shelfInfo.getAreaName();
        // 密集架命名规则库房名称-区域名称-密集架编号
        String storeArea = storeName.concat("-").concat(areaName)
                .concat("-");
        int start = Integer.parseInt(startNo);
        int end = Integer.parseInt(endNo);
        for (int j = start; j <= end; j++) {
            // The shelf number is formatted with the width of startNo, and plain digits are used
            // if that gives an empty string.
            String currentShelfNo = StringUtil.getFixedNumber(j, startNo.length());
            if (StringUtils.isEmpty(currentShelfNo)) {
                currentShelfNo = String.valueOf(j);
            }
            String shelfName = storeArea.concat(currentShelfNo).concat("号柜");
            if (StringUtils.isEmpty(shelfName)) {
                this.getView().showTipNotification("密集架编号生成失败");
                return;
            }
            String shelfNo = storeNo.concat("-").concat(areaNo)
                    .concat("-").concat(currentShelfNo);
            DynamicObject shelfObj = BusinessDataServiceHelper.newDynamicObject("eafc_shelf_config");
            // The shelf id is generated now so that its nodes can reference it through
            // eafc_shelf_fid before anything is saved.
            Long shelfPkValue = DBServiceHelper.genGlobalLongId();
            setCommonField(shelfObj);
            shelfObj.set("billno", shelfNo);
            shelfObj.set("eafc_shelf_name", shelfName);
            // 双面的，但是区的首尾架是单面：装箱数和节点数减半
            boolean isEndShelf = !shelfInfo.getIsSingleSide() && "1".equals(shelfInfo.getIsStartEndShelf())
                    && (j == start || j == end);
            // End shelves use half the counts; for example, with totalSideNum 120 and allNodeNum
            // 40 an end shelf gets 60 boxes and 20 nodes, while the others get 120 and 40. When
            // start equals end, the only shelf counts as an end shelf.
            int sideNum = isEndShelf ? 2 : 1;
            // A shelf starts fully idle with nothing used.
            shelfObj.set("eafc_box_total", totalSideNum / sideNum);
            shelfObj.set("eafc_box_used", 0);
            shelfObj.set("eafc_box_idle", totalSideNum / sideNum);
            // New shelves start with status 1.
            shelfObj.set("eafc_shelf_status", "1");
            shelfObj.set("eafc_area_fid", areaPkValue);
            shelfObj.set("id", shelfPkValue);
            shelfObjList.add(shelfObj);
            // 密集架节点对象
            addNodeObj(allNodeNum / sideNum, shelfInfo.getIsSingleSide() || isEndShelf,
                    shelfPkValue, shelfNo, shelfName, shelfInfo, nodeObjList);

        }
    }

    /**
     * Node m sits on layer m / layerNodeNum + 1 at position m % layerNodeNum + 1; for example,
     * with 4 nodes per layer m = 6 is layer 2, node 3. validateShelfSetting rejects a zero node
     * count, which would otherwise divide by zero here.
     */
    private void addNodeObj(int allNodeNum, boolean isSingleSide, Long shelfPkValue, String shelfNo,
                            String shelfName, StoreAreaInfoDto shelfInfo, List<DynamicObject> nodeObjList) {
        // 左侧编号
        String leftCode = shelfInfo.getLeftCode();
        // 右侧编号
        String rightCode = shelfInfo.getRightCode();
        int preBoxNum = shelfInfo.getPreBoxNum();
        int layerNodeNum = shelfInfo.getSingleLayerNodeNum();
        for (int m = 0; m < allNodeNum; m++) {
            int currentLayer = m / layerNodeNum + 1;
            int currentNode = (m % layerNodeNum) + 1;
            String nodeName = "第".concat(String.valueOf(currentLayer)).concat("层_第")
                    .concat(String.valueOf(currentNode)).concat("节");
            // A single-sided node number is shelf number, layer and node joined by dashes, and its
            // name has no side prefix.
            String nodeNo = shelfNo.concat("-")
                    .concat(String.valueOf(currentLayer)).concat("-").concat(String.valueOf(currentNode));
            // On double-sided shelves the second half is re-based to start from layer 1 again; for
            // example, with 40 nodes and 4 per layer, m = 25 becomes offset 5, which is layer 2,
            // node 2 on the right-code side.
            if (!isSingleSide && m >= (allNodeNum / 2)) {
                // 第几层
                currentLayer = (m - allNodeNum / 2) / layerNodeNum + 1;
                currentNode = ((m - allNodeNum / 2) % layerNodeNum) + 1;
                nodeName = rightCode.concat("面第").concat(String.valueOf(currentLayer)).concat("层_第")
                        .concat(String.valueOf(currentNode)).concat("节");
                nodeNo = shelfNo.concat("-" + rightCode)
                        .concat(String.valueOf(currentLayer)).concat("-").concat(String.valueOf(currentNode));
            } else if (!isSingleSide && m < (allNodeNum / 2)) {
                nodeName = leftCode.concat("面").concat(nodeName);
                nodeNo =  shelfNo.concat("-" + leftCode)
                        .concat(String.valueOf(currentLayer)).concat("-").concat(String.valueOf(currentNode));
            }
            DynamicObject nodeObj = BusinessDataServiceHelper.newDynamicObject("eafc_floor_config_base");
            Long nodePkValue = DBServiceHelper.genGlobalLongId();
            setCommonField(nodeObj);
            // The node id is generated here, and the node points to its shelf through
            // eafc_shelf_fid.
            nodeObj.set("id", nodePkValue);
            nodeObj.set("number", nodeNo);
            nodeObj.set("name", shelfName.concat("-").concat(nodeName));
            // Every node starts with preBoxNum boxes in total, none used and all idle.
            nodeObj.set("eafc_box_total", preBoxNum);
            nodeObj.set("eafc_box_used", 0);
            nodeObj.set("eafc_box_idle", preBoxNum);
            nodeObj.set("enable", "1");
            nodeObj.set("eafc_shelf_fid", shelfPkValue);
            nodeObjList.add(nodeObj);
        }
    }

    /**
     * Both the creator and the modifier get the current user, and the two timestamps come from
     * separate Date instances.
     */
    private void setCommonField(DynamicObject dynamicObject) {
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
    }
    // 更新库房对象
    private void updateStoreObj(String storePageId, DynamicObject storeObj) {
        // Copies the editable header fields from the store child view. Number is not copied, and
        // org comes from the request context rather than from the form.
        storeObj.set("name", this.getView().getView(storePageId).getModel().getValue("name"));
        storeObj.set("eafc_store_area", this.getView().getView(storePageId).getModel().getValue("eafc_store_area"));
        storeObj.set("eafc_area", this.getView().getView(storePageId).getModel().getValue("eafc_area"));
        storeObj.set("eafc_address", this.getView().getView(storePageId).getModel().getValue("eafc_address"));
        storeObj.set("eafc_manager", this.getView().getView(storePageId).getModel().getValue("eafc_manager"));
        storeObj.set("eafc_telephone", this.getView().getView(storePageId).getModel().getValue("eafc_telephone"));
        storeObj.set("eafc_desc", this.getView().getView(storePageId).getModel().getValue("eafc_desc"));
        storeObj.set("org", RequestContext.get().getOrgId());
        storeObj.set("ctrlstrategy", this.getView().getView(storePageId).getModel().getValue("ctrlstrategy"));
        storeObj.set("modifytime", new Date());
        storeObj.set("modifier", RequestContext.get().getUserId());
    }

    // 设置库房对象，新增库房
    private void setNewStoreObj(String storePageId, DynamicObject storeObj) {
        // The number and the area flag are read before updateStoreObj so they can be added
        // together with the fields that are only set on creation.
        String storeNo = (String) this.getView().getView(storePageId).getModel().getValue("number");
        Boolean areaConfig = (Boolean) this.getView().getView(storePageId).getModel().getValue("eafc_area_config");
        updateStoreObj(storePageId, storeObj);
        storeObj.set("number", storeNo);
        // 保存的新对象，需要把其他字段也更新
        storeObj.set("eafc_shelf_num", this.getView().getView(storePageId).getModel().getValue("eafc_shelf_num"));
        storeObj.set("eafc_shelf_serial_bit", this.getView().getView(storePageId).getModel().getValue("eafc_shelf_serial_bit"));
        storeObj.set("eafc_arcorg", this.getView().getView(storePageId).getModel().getValue("eafc_arcorg"));
        storeObj.set("eafc_area_config", areaConfig);
        storeObj.set("createtime", new Date());
        storeObj.set("creator", RequestContext.get().getUserId());
        // A new store is saved with status C and enabled.
        storeObj.set("status", "C");
        storeObj.set("createorg", RequestContext.get().getOrgId());
        storeObj.set("ctrlstrategy", this.getView().getView(storePageId).getModel().getValue("ctrlstrategy"));
        storeObj.set("enable", "1");
    }

    private void updateData() {

    }

    /**
     * 获取密集架页面的设置信息并写入页面缓存
     */
    private void fillAreaInfo() {
        // Both the shelf and the store page ids must already be cached; this is called only when
        // leaving step 1.
        String shelfPageId = this.getPageCache().get("eafc_sc_shelf");
        DynamicObjectCollection shelfInfosObj = this.getView().getView(shelfPageId).getModel().getEntryEntity("eafc_store_entity");
        if (shelfInfosObj == null || shelfInfosObj.size() == 0) {
            this.getView().showTipNotification("找不到密集架设置信息");
            return;
        }
        String storePageId = this.getPageCache().get("eafc_sc_store");
        boolean isArea = (boolean) this.getView().getView(storePageId).getModel().getValue("eafc_area_config");
        JSONArray shelfInfoArray = new JSONArray();
        // Without areas only the first shelf row is used, and it is written both as the single
        // string and as a one-element array.
        if (!isArea) {
            String shelfInfoStr = shelfInfosObj.get(0).getString("eafc_shelf_info");
            shelfInfoArray.add(shelfInfoStr);
            this.getPageCache().put(STORE_SHELF_INFO_CACHE_KEY, shelfInfoStr);
            this.getPageCache().put(AREA_SHELF_INFO_CACHE_KEY, shelfInfoArray.toJSONString());
            return;
        }
        // With areas each row's shelf string is added in row order; the single-store key is not
        // updated on this path.
        for (int i = 0; i < shelfInfosObj.size(); i++) {
            DynamicObject shelfInfoObj = shelfInfosObj.get(i);
            String shelfInfo = shelfInfoObj.getString("eafc_shelf_info");
            shelfInfoArray.add(shelfInfo);
        }
        this.getPageCache().put(AREA_SHELF_INFO_CACHE_KEY, shelfInfoArray.toJSONString());
    }

    /**
     *
     * 获取库房的信息
     * @return JSONArray
     **/
    private JSONArray getStoreInfo() {
        // Builds the JSON array that the shelf form gets as its data parameter. It returns an
        // empty array after a message when the data cannot be built, and afterDoOperation then
        // stays on step 0.
        String storePageId = this.getPageCache().get("eafc_sc_store");
        JSONArray storeInfoArray = new JSONArray();
        boolean isArea = (boolean) this.getView().getView(storePageId).getModel().getValue("eafc_area_config");
        String serialBit = (String) this.getView().getView(storePageId).getModel().getValue("eafc_shelf_serial_bit");
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // 未按区域配置且非编辑状态时，以整个库房作为一条信息
        if (!isArea && (!OperationStatus.EDIT.equals(operationStatus))) {
            String storeNumber = (String) this.getView().getView(storePageId).getModel().getValue("number");
            OrmLocaleValue nameObj = (OrmLocaleValue)this.getView().getView(storePageId).getModel().getValue("name");
            String storeName = nameObj.getLocaleValue();
            // The shelf count is cast to int, so the store form must hold a value here.
            int shelfCount = (int)this.getView().getView(storePageId).getModel().getValue("eafc_shelf_num");
            String desc = (String) this.getView().getView(storePageId).getModel().getValue("eafc_desc");
            JSONObject storeInfo = new JSONObject();
            storeInfo.put("eafc_area_no", storeNumber);
            storeInfo.put("eafc_area_name", storeName);
            storeInfo.put("eafc_shelf_count", shelfCount);
            storeInfo.put("eafc_desc", desc);
            storeInfo.put("serialBit", serialBit);
            storeInfo.put("eafc_shelf_info", this.getPageCache().get(STORE_SHELF_INFO_CACHE_KEY));
            storeInfoArray.add(storeInfo);
        } else {
            DynamicObjectCollection dynamicObjects = null;
            // 编辑状态下缓存中可能没有密集架信息，这时直接从数据库获取数据
            String shelfInfoStr = this.getPageCache().get(AREA_SHELF_INFO_CACHE_KEY);
            // In edit mode, before the shelf step has cached anything, the shelf settings are
            // rebuilt from the stored area rows, one StoreAreaInfoDto string per row.
            if (OperationStatus.EDIT.equals(operationStatus)
                && StringUtils.isEmpty(shelfInfoStr)) {
                // 从服务器获取库房信息
                Long storeId = (Long) this.getView().getFormShowParameter().getCustomParam("storeId");
                if (storeId == null || storeId == 0L) {
                    this.getView().showTipNotification("找不到库房id");
                    return new JSONArray();
                }
                DynamicObject storeObj = BusinessDataServiceHelper.loadSingle(storeId,
                        "eafc_store_config_base");
                if (storeObj == null) {
                    this.getView().showTipNotification("找不到库房信息");
                    return new JSONArray();
                }
                // 获取区域数据，拼凑区域的shelfInfo的数据
                DynamicObjectCollection areaDbData = storeObj.getDynamicObjectCollection("eafc_entryentity");
                JSONArray dbShelfInfoArray = new JSONArray();
                for (DynamicObject dbAreaObj : areaDbData) {
                    if (dbAreaObj == null) {
                        continue;
                    }
                    // 由区域数据生成密集架配置信息
                    StoreAreaInfoDto dbAreaInfo = new StoreAreaInfoDto(dbAreaObj);
                    dbShelfInfoArray.add(dbAreaInfo.toString());
                }
                shelfInfoStr = dbShelfInfoArray.toJSONString();
            }
            // 区域分录
            dynamicObjects = this.getView().getView(storePageId).getModel().getEntryEntity("eafc_entryentity");
            if (dynamicObjects == null || dynamicObjects.size() == 0) {
                this.getView().showTipNotification("设置为区域时，区域编码不能为空");
                return new JSONArray();
            }
            JSONArray shelfInfoArray = null;
            if (StringUtils.isNotEmpty(shelfInfoStr)) {
                shelfInfoArray = JSON.parseArray(shelfInfoStr);
            }
            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject areaInfoObj = dynamicObjects.get(i);
                if (areaInfoObj == null) {
                    continue;
                }
                String shelfInfo = null;
                String areaNo = areaInfoObj.getString("eafc_area_no");
                if (shelfInfoArray != null && shelfInfoArray.size() > 0) {
                    for (int j = 0; j < shelfInfoArray.size(); j++) {
                        String shelfInfoDetailStr = shelfInfoArray.getString(j);
                        // Each cached string is parsed to compare area numbers; without a break,
                        // the last matching string wins, and an area with no match gets null shelf
                        // info.
                        StoreAreaInfoDto storeAreaInfoDto = new StoreAreaInfoDto(shelfInfoDetailStr);
                        if (areaNo.equals(storeAreaInfoDto.getAreaNo())) {
                            shelfInfo = shelfInfoDetailStr;
                        }
                    }

                }
                JSONObject storeInfo = new JSONObject();
                String areaName = areaInfoObj.getString("eafc_area_name");
                int shelfNum = areaInfoObj.getInt("eafc_area_shelf_num");
                String desc = areaInfoObj.getString("eafc_area_desc");
                storeInfo.put("eafc_area_no", areaNo);
                storeInfo.put("eafc_area_name", areaName);
                storeInfo.put("eafc_shelf_count", shelfNum);
                storeInfo.put("eafc_desc", desc);
                storeInfo.put("serialBit", serialBit);
                // serialBit and the area size are sent along so the shelf form gets the same
                // numbering width and area for each entry.
                storeInfo.put("eafc_area_area", areaInfoObj.getBigDecimal("eafc_area_area"));
                // 密集架设置的数据
                storeInfo.put("eafc_shelf_info", shelfInfo);
                storeInfoArray.add(storeInfo);
            }
        }
        return storeInfoArray;
    }

    /**
     *
     * 校验密集架设置信息
     * @param storeAreaInfoDtos
     * @return boolean
     **/
    private boolean validateShelfSetting(List<StoreAreaInfoDto> storeAreaInfoDtos) {
        String shelfPageId = this.getPageCache().get("eafc_sc_shelf");
        if (StringUtils.isEmpty(shelfPageId)) {
            this.getView().showTipNotification("未设置密集架信息无法保存");
            return false;
        }
        DynamicObjectCollection shelfInfos = this.getView().getView(shelfPageId).getModel().getEntryEntity("eafc_store_entity");
        if (shelfInfos == null || shelfInfos.size() == 0) {
            this.getView().showTipNotification("找不到密集架设置信息");
            return false;
        }
        int index = 0;
        for (DynamicObject shelfInfo : shelfInfos) {
            if (shelfInfo == null) {
                continue;
            }
            // index counts only non-null rows and is used just to read the area number for
            // messages.
            String areaNo = (String) this.getView().getView(shelfPageId).getModel().getValue("eafc_area_no", index);
            shelfInfo.getString("eafc_area_name");
            index++;
            String shelfInfoStr = shelfInfo.getString("eafc_shelf_info");
            if (StringUtils.isEmpty(shelfInfoStr)) {
                this.getView().showTipNotification("找不到柜子设置信息");
                return false;
            }
            StoreAreaInfoDto storeAreaInfoDto = new StoreAreaInfoDto(shelfInfoStr);
            Boolean allowEdit = storeAreaInfoDto.getAllowEdit();
            if (allowEdit == null || allowEdit) {
                storeAreaInfoDtos.add(storeAreaInfoDto);
                // 校验必填字段不能为空
                String startNo = storeAreaInfoDto.getShelfStartNo();
                String endNo = storeAreaInfoDto.getShelfEndNo();
                Integer singleSideNum = storeAreaInfoDto.getSingleSideLayerNum();
                Integer singleLayerNum = storeAreaInfoDto.getSingleLayerNodeNum();
                // Start and end numbers must be non-empty, and layer and node counts non-zero.
                boolean isAccess = StringUtils.isNotEmpty(startNo) &&
                        StringUtils.isNotEmpty(endNo) &&
                        (singleSideNum != 0) &&
                        (singleLayerNum != 0);
                if (!isAccess) {
                    this.getView().showTipNotification("库房【" + areaNo + "】的密集架必填字段为空");
                    return false;
                }
                Boolean isPreBox = storeAreaInfoDto.getIsPreBoxNum();
                int boxNum = storeAreaInfoDto.getPreBoxNum();
                BigDecimal boxWidth = storeAreaInfoDto.getPartWidth();
                // With boxes per node switched on the box count must be non-zero; otherwise the
                // preset width must be non-null and non-zero.
                if (isPreBox) {
                    if (boxNum == 0) {
                        this.getView().showTipNotification("区域【" + areaNo + "】的装盒数为空");
                        return false;
                    }
                } else {
                    if (boxWidth == null || boxWidth.compareTo(BigDecimal.ZERO) == 0) {
                        this.getView().showTipNotification("区域【" + areaNo + "】的预设宽度为空");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     *
     * 验证库房设置
     * @return boolean
     **/
    private boolean validateStoreSetting() {
        String storePageId = this.getPageCache().get("eafc_sc_store");
        String billNo = (String) this.getView().getView(storePageId).getModel().getValue("number");
        OrmLocaleValue nameObj = (OrmLocaleValue)this.getView().getView(storePageId).getModel().getValue("name");
        String storeName = nameObj.getLocaleValue();
        Integer shelfNum = (Integer)this.getView().getView(storePageId).getModel().getValue("eafc_shelf_num");
        String serialBit = (String) this.getView().getView(storePageId).getModel().getValue("eafc_shelf_serial_bit");
        if (StringUtils.isEmpty(billNo) ||
                StringUtils.isEmpty(storeName) ||
                (shelfNum == null || shelfNum == 0) ||
                 StringUtils.isEmpty(serialBit)) {
            this.getView().showTipNotification("库房必填字段为空，请先填入必填字段");
            return false;
        }
        // The store number may have at most two characters, since it becomes the first part of
        // every shelf number.
        if (billNo.length() > 2) {
            this.getView().showTipNotification("库房编码长度不能超过两位数");
            return false;
        }
        // 判断区域配置逻辑
        boolean isArea = (boolean) this.getView().getView(storePageId).getModel().getValue("eafc_area_config");
        if (isArea) {
            String bitNum = (String) this.getView().getView(storePageId).getModel().getValue("eafc_shelf_serial_bit");
            DynamicObjectCollection areaCollection = this.getView().getView(storePageId).getModel().getEntryEntity("eafc_entryentity");
            BigDecimal allAreaArea = BigDecimal.ZERO;
            BigDecimal storeArea = (BigDecimal) this.getView().getView(storePageId).getModel().getValue("eafc_store_area");
            Integer allShelfNum = 0;
            Integer storeShelfNum = (Integer) this.getView().getView(storePageId).getModel().getValue("eafc_shelf_num");
            if (areaCollection == null || areaCollection.isEmpty()) {
                this.getView().showTipNotification("设置为区域时，区域信息必填");
                return false;
            }
            List<String> areaNoArray = new ArrayList<>(8);
            for (DynamicObject areaInfo : areaCollection) {
                if (areaInfo == null) {
                    continue;
                }
                // Sums of area and shelf count are accumulated before each row's checks, so a row
                // that later fails still adds to them.
                int areaShelfNum = areaInfo.getInt("eafc_area_shelf_num");
                allAreaArea = allAreaArea.add(areaInfo.getBigDecimal("eafc_area_area"));
                allShelfNum = allShelfNum + areaShelfNum;
                String areaNo = areaInfo.getString("eafc_area_no");
                if (StringUtils.isEmpty(areaNo) ||
                        StringUtils.isEmpty(areaInfo.getString("eafc_area_name")) ||
                        areaShelfNum == 0) {
                    this.getView().showTipNotification("区域信息必填字段为空，请填入必填字段");
                    return false;
                }
                // The area number may be no longer than the serial-bit value read as an integer;
                // for example, 3 allows A01 but not A001.
                if (areaNo.length() > Integer.parseInt(bitNum)) {
                    this.getView().showTipNotification("区域编码长度不能超过密集架流水号位制");
                    return false;
                }
                // Duplicates are found by a linear search over the numbers seen so far.
                if (areaNoArray.contains(areaNo)) {
                    this.getView().showTipNotification("区域编码不允许重复");
                    return false;
                } else {
                    areaNoArray.add(areaNo);
                }
            }
            // The areas together may not exceed the store; for example, a store of 100 with areas
            // of 60 and 50 (total 110) is rejected, and the same check applies to shelf counts.
            if (storeArea.compareTo(allAreaArea) < 0) {
                this.getView().showTipNotification("区域面积的和不能大于库房面积");
                return false;
            }
            if (storeShelfNum < allShelfNum) {
                this.getView().showTipNotification("区域的密集架组数之和不能大于库房的密集架组数");
                return false;
            }
        }
        return true;
    }

    // 设置向导的当前步骤并记录到页面缓存
    private void setStepStatus(int step) {
        String currentStepStr = this.getPageCache().get("currentStep");
        // Skips the wizard update when the cached step already equals the requested one.
        if (String.valueOf(step).equals(currentStepStr)) {
            return;
        }
        Wizard wizard = this.getControl("eafc_wizardap");
        Map<String, Object> currentStepMap = new HashMap<>(1);
        // The wizard takes the step index in a map under currentStep, and the cache keeps the same
        // value as a string.
        currentStepMap.put("currentStep", step);
        wizard.setWizardCurrentStep(currentStepMap);
        this.getPageCache().put("currentStep", String.valueOf(step));
    }

    /**
     *
     * 在容器中显示设置表单
     * @param targetSettingFormId 目标表单标识
     * @param operationStatus kd.bos.bill.OperationStatus
     * @param param  携带的参数
     * @param storeId 库房id
     * @return void
     **/
    private void showStoreSetting(String targetSettingFormId,
                                  OperationStatus operationStatus,
                                  String param, Long storeId) {
        FormShowParameter formShowParameter = new FormShowParameter();

        if (!"eafc_sc_shelf".equals(targetSettingFormId)) {
            formShowParameter = new BillShowParameter();
        }
        if (storeId != null && storeId > 0) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(storeId);
            formShowParameter = billShowParameter;
        }
        // The form is shown inside the container whose key equals the form id, so the layout must
        // have a container with that key.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetSettingFormId);
        formShowParameter.setFormId(targetSettingFormId);
        formShowParameter.setStatus(operationStatus);
        if (StringUtils.isNotEmpty(param)) {
            // 携带密集架配置信息
            formShowParameter.setCustomParam("data", param);
        }
        // The page id is read from the parameter before showing and cached under the form id; each
        // later getView lookup uses it, and showing the same form again replaces it.
        String currentFormPageId = formShowParameter.getPageId();
        this.getPageCache().put(targetSettingFormId, currentFormPageId);
        this.getView().showForm(formShowParameter);
    }

    private void showShelfSetting() {

    }

}
