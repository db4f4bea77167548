/*
 * Backs the store base-information form. A new store gets the smallest free two-digit number among
 * stores whose enable value is 0, 1 or 2, and an opened store switches on area configuration when
 * it already has area rows. Area rows in eafc_entryentity are checked before they are added or
 * deleted. A new row then gets the smallest free area number, padded to the width in
 * eafc_shelf_serial_bit, and the shelves not yet given to other rows. Primary keys of deleted
 * saved rows are collected in the parent view's page cache under deletedAreaPks.
 */
package kd.eafc.store.setting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

/**
 * 名称：StoreConfigFormPlugin
 * 描述：库房基础信息表单插件
 *
 */

public class StoreConfigFormPlugin extends AbstractCommonFormPlugin {
    private static final String ENTITY_NAME = "eafc_store_config_base";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // Only a form opened for adding gets a generated number. Other statuses need a storeId
        // custom parameter.
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            // 1. 自动生成库房编码
            // 2. 遍历数据库，查询有效状态的库房，编号占用的最小序号数字
            QFilter storeStatusFilter = new QFilter("enable", "in", new String[]{"0", "1", "2"});
            DynamicObjectCollection storeObjs = QueryServiceHelper.query("eafc_store_config_base",
                    "id, number", storeStatusFilter.toArray());


            // With no matching stores, the number stays 1 and becomes 01.
            int currentNumber = 1;
            if (storeObjs != null && !storeObjs.isEmpty()) {

                int storeSize = storeObjs.size();
                // With 99 or more matching stores, only a tip is shown and no number is set.
                if (storeSize >= 99) {
                    getView().showTipNotification("当前设置的库房数量超过最大（99）设置数量");
                    return;
                }

                List<Integer> existedNumber = new ArrayList<>(storeObjs.size());
                for (DynamicObject storeObj : storeObjs) {
                    existedNumber.add(storeObj.getInt("number"));
                }

                // 最多支持 99 组库房，所以循环到 100 结束即可
                for (int i = 1; i < 100; i++) {
                    // Fewer than 99 stores were found, so at least one of 1 to 99 is free and the
                    // loop always sets currentNumber. For example, existing numbers 1, 2 and 4
                    // give 3.
                    if (!existedNumber.contains(i)) {
                        currentNumber = i;
                        break;
                    }
                }
            }

            // Pads to two digits, so 3 becomes 03. Because currentNumber is at most 99, the result
            // is never null.
            String storeNo = getFixedNumber(currentNumber, 2);
            this.getModel().setValue("number" , storeNo);
        } else{
            // The storeId parameter has to be a Long, or this cast throws.
            Long storeId = (Long)getView().getFormShowParameter().getCustomParam("storeId");
            if (storeId == null) {
                getView().showTipNotification("找不到库房的id");
                return;
            }
            BusinessDataServiceHelper.loadSingle(storeId, ENTITY_NAME);
            // The area switch is turned on whenever the model already has area rows.
            int rowCount =  getView().getModel().getEntryRowCount("eafc_entryentity");
            if (rowCount > 0) {
                this.getModel().setValue("eafc_area_config", true);
            }

        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection areaInfos = this.getModel().getEntryEntity("eafc_entryentity");
        // Rows with a saved primary key keep their shelf count locked. Unsaved rows, whose key is
        // null or zero, stay editable.
        for (int i = 0; i < areaInfos.size(); i++) {
            DynamicObject areaInfo = areaInfos.get(i);
            if (areaInfo != null) {
                Object areaPkValue =  areaInfo.getPkValue();
                if (areaPkValue != null && (long)areaPkValue != 0) {
                    // 如果当前行的数据存在，则区域密集架数量不可以编辑
                    this.getView().setEnable(Boolean.FALSE, i, "eafc_area_shelf_num");
                } else {
                    this.getView().setEnable(Boolean.TRUE, i, "eafc_area_shelf_num");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("newentry".equals(operationKey)) {
            String bitNum = (String) this.getModel().getValue("eafc_shelf_serial_bit");
            // 获取区域数据的行数
            int entryRowCount = getModel().getEntryRowCount("eafc_entryentity");
            // The new row is refused when its row number has more digits than the configured
            // width. With width 2, the 99th row is allowed and the 100th is refused.
            if (String.valueOf(entryRowCount + 1).length() > Integer.parseInt(bitNum)) {
                // 当前区域数据的最大流水号已经超出最大支持范围
                this.getView().showTipNotification("行数超过位制设置的最大流水号，不允许新增");
                args.setCancel(true);
            }
        } else if ("deleteentry".equals(operationKey)) {
            // 当前选中的行
            int currentRowCount = this.getModel().getEntryCurrentRowIndex("eafc_entryentity");

            // Both the status check and the recorded key use the focused row.
            String areaStatus = (String) this.getModel().getValue("eafc_area_status",  currentRowCount);
            if ("1".equals(areaStatus)) {
                // 如果当前区域存在已在用的数据，则不允许删除
                this.getView().showTipNotification("不允许删除在用状态的区域");
                args.setCancel(true);
                return;
            }

            Object focusRowPkValue = getModel().getEntryRowEntity("eafc_entryentity", currentRowCount).getPkValue();
            // A row that was never saved has no key to record, and its deletion goes ahead.
            if (focusRowPkValue == null || (long)focusRowPkValue == 0) {
                return;
            }

            // The keys collect in the parent view's page cache as a JSON array string, with each
            // key added only once.
            String deletedPkStr = getView().getParentView().getPageCache().get("deletedAreaPks");
            JSONArray deletedPkArray = new JSONArray();
            if (!StringUtils.isEmpty(deletedPkStr)) {
                deletedPkArray = JSON.parseArray(deletedPkStr);
            }

            if (!deletedPkArray.contains(focusRowPkValue)) {
                deletedPkArray.add(focusRowPkValue);
                getView().getParentView().getPageCache().put("deletedAreaPks", deletedPkArray.toJSONString());
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperationResult() != null
                && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("newentry".equals(operateKey)) {
            // 自动更新区域的序号和密集架数量
            int currentIndex = getModel().getEntryCurrentRowIndex("eafc_entryentity");

            // 获取所有子区域已关联的序号
            DynamicObjectCollection areaInfoObjs = getModel().getEntryEntity("eafc_entryentity");
            List<Integer> allAreaNoList = new ArrayList<>(areaInfoObjs.size());
            // 子区域包含密集架数量
            Integer allAreaShelfNum = 0;
            // Shelf counts of all rows, including the focused one, are summed. Area numbers that
            // are already set are collected as integers.
            for (int i = 0; i < areaInfoObjs.size(); i++) {
                DynamicObject areaInfo = areaInfoObjs.get(i);
                String areaNo = areaInfo.getString("eafc_area_no");
                allAreaShelfNum += areaInfo.getInt("eafc_area_shelf_num");

                if (!StringUtils.isEmpty(areaNo)) {
                    allAreaNoList.add(Integer.valueOf(areaNo));
                }
            }

            // 以 1 作为起始号寻找还未使用的最小值
            String areaNo = null;

            String bitNum = (String) this.getModel().getValue("eafc_shelf_serial_bit");
            // Only numbers 1 to 99 are tried. If all of them are used, areaNo stays null.
            for (int i = 1; i < 100; i++) {
                if (!allAreaNoList.contains(i)) {
                    // The area number is the smallest unused value from 1 upward, padded to the
                    // configured width. When it does not fit, getFixedNumber returns null, and
                    // the tip below is shown.
                    areaNo = getFixedNumber(i, Integer.parseInt(bitNum));
                    break;
                }
            }

            if (StringUtils.isEmpty(areaNo)) {
                this.getView().showTipNotification("区域编号超过设置的位制【" + bitNum + "位制】");
                return;
            }

            // 区域密集架数量自动计算填充
            // 获取库房密集架数量
            Integer storeShelfNum = (Integer) getModel().getValue("eafc_shelf_num");
            // A sum above the store's shelf count stops here, before any row value is set.
            if (storeShelfNum.intValue() < allAreaShelfNum) {
                this.getView().showTipNotification("区域设置的密集架组数不能超过库房设置的密集架组数");
                return;
            }

            getModel().setValue("eafc_area_no", areaNo, currentIndex);
            // The row takes what remains. For example, a store count of 10 with rows holding 4, 3
            // and 0 gives 10 - 7 = 3.
            getModel().setValue("eafc_area_shelf_num", storeShelfNum - allAreaShelfNum, currentIndex);
            return;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String  propName = e.getProperty().getName();
        if ("eafc_area_config".equals(propName)) {
            int rowCount = this.getModel().getEntryRowCount("eafc_entryentity");
            if (rowCount > 0) {
                // Only the first row is initialized, and only while its count is 0, so a count
                // already entered is kept.
                int shelfNum = (int)this.getModel().getValue("eafc_area_shelf_num" , 0);
                if (shelfNum == 0) {
                    // 获取库房密集架设置的密集架数量，作为区域设置的初始值
                    getModel().setValue("eafc_area_shelf_num" , getModel().getValue("eafc_shelf_num"), 0);
                }
            }
        }
    }

    /**
     * 返回自定义控件的Key，监听指定控件的回调事件
     */
    protected List<String> getListenerCustomKeys() {
        // No custom control keys are registered for callbacks.
        return new ArrayList<>();
    }

    /**
     * 按指定位制，补0
     *
     * @param num 需要格式化的数字
     * @param len 长度
     * @return 格式化后的字符串
     */
    public static String getFixedNumber(int num, int len) {
        // Returns null when num has more digits than len, and otherwise pads with leading zeros.
        // For example, (7, 2) gives 07 and (123, 2) gives null.
        if(String.valueOf(num).length() > len) {
            return null;
        }

        return String.format("%0" + String.valueOf(len) + "d", BigInteger.valueOf(num));
    }

}
