/*
 * Edits shelf settings for each storage area that a parent form passes in as a JSON array.
 * loadData turns each array element into a card row, and the header fields show and edit the
 * settings of whichever card is selected. Each row keeps its settings as a serialized
 * StoreAreaInfoDto string in eafc_shelf_info: updateShelfInfo writes the header into a row, and
 * setShelfInfo reads a row back into the header. The page cache holds two values. Under rowIndex
 * it keeps the previously selected row, so a card click first saves the header into that row
 * before loading the clicked one. Under serialBit it keeps the digit width used to pad start and
 * end numbers.
 */
package kd.eafc.store.setting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.dto.tree.StoreAreaInfoDto;
import kd.eafc.store.common.StringUtil;

/**
 * 名称：ShelfConfigFormPlugin
 * 描述：库房 -> 区域 -> 货架配置
 *
 */
public class ShelfConfigFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Card clicks drive entryRowClick, and save button clicks pass through beforeClick so that
     * validation can cancel them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry card = this.getView().getControl("eafc_store_entity");
        card.addRowClickListener(this);

        Button saveButton = this.getControl("eafc_save_shelf");
        saveButton.addClickListener(this);
    }

    /**
     * Card rows come only from the parent form's data parameter, and they are built when the new
     * data is created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadData();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String  propName = e.getProperty().getName();

        String serialBit = getView().getPageCache().get("serialBit");
        // With no width cached, numbers are padded to two digits. loadData caches an empty string
        // when the parameter array is empty, which also lands here.
        if (StringUtils.isEmpty(serialBit)) {
            serialBit = "2";
        }

        if ("eafc_start_no".equals(propName)) {
            // 起始号一栏失焦后，自动填充结束号
            int rowIndex = getModel().getEntryCurrentRowIndex("eafc_store_entity");
            // 获取所有货架数
            int shelfCount = (int) getModel().getValue("eafc_shelf_count", rowIndex);

            // Start and end are header fields shared by all cards, while the shelf count comes
            // from the selected card's row.
            String start = (String) getModel().getValue("eafc_start_no");
            String end = (String) getModel().getValue("eafc_end_no");

            if (StringUtils.isEmpty(start) && StringUtils.isNotEmpty(end)) {
                // 只编辑结束号的情况，则不做任何操作
                return;
            }

            // 判断起始号是否是规范的值
            if (StringUtils.isEmpty(start) || !StringUtil.isLong(start) || Integer.parseInt(start) < 0) {
                this.getView().showTipNotification("起始号必须大于等于0并且小于位制的最大值");
                return;
            }

            // 根据货架个数，和起始号，计算出结束号
            String endNo = StringUtil.getFixedNumber(Integer.parseInt(start) + shelfCount - 1, Integer.parseInt(serialBit));

            // An empty result from StringUtil.getFixedNumber is taken to mean a number wider than
            // serialBit digits, and neither field is changed.
            if (StringUtils.isEmpty(endNo)) {
                this.getView().showTipNotification("结束号超过位制的最大值，请确认起始号和密集架组数是否正确");
                return;
            }

            // The end is set before the start is rewritten in padded form. For example, start 3
            // with five shelves and width 2 gives an end of 3 + 5 - 1 = 7, shown as 07, and the
            // start becomes 03.
            getModel().setValue("eafc_end_no", endNo);
            getModel().setValue("eafc_start_no", StringUtil.getFixedNumber(Integer.parseInt(start), Integer.parseInt(serialBit)));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A failed operation leaves the row's stored settings untouched.
        if (afterDoOperationEventArgs.getOperationResult() != null
                && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // save_shelf only writes the header into the selected card's eafc_shelf_info, after
        // beforeClick has checked the required fields.
        if ("save_shelf".equals(operateKey)) {
            // 保存当前行的数据
            int rowIndex = getModel().getEntryCurrentRowIndex("eafc_store_entity");
            updateShelfInfo(rowIndex);
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("eafc_save_shelf".equals(key)) {
            // 保存货架信息，校验数据必填项
            boolean isAccess = validateMustInput();
            if (!isAccess) {
                // A missing required field cancels the click, so the save operation does not run.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);

        // The cached index names the card whose settings are still in the header. It defaults to
        // row 0.
        int preRowIndex = 0;
        String preRowIndexStr = getView().getPageCache().get("rowIndex");
        if (StringUtils.isNotEmpty(preRowIndexStr)) {
            preRowIndex = Integer.parseInt(preRowIndexStr);
        }

        int currentRow = evt.getRow();

        // An empty string, or text that does not parse to a JSON object, makes the header fall
        // back to defaults below.
        String shelfInfoStr = (String) getModel().getValue("eafc_shelf_info", currentRow);
        // 记录是否清空页面数据
        boolean clearData = false;
        if (StringUtils.isEmpty(shelfInfoStr)) {
            // 为空时，使用默认值
            clearData = true;
        }
        JSONObject shelfInfo = JSON.parseObject(shelfInfoStr);
        if (shelfInfo == null) {
            clearData = true;
        }

        // The clicked row is cached so that the next click saves this row. The save below still
        // uses preRowIndex, which was read earlier.
        getView().getPageCache().put("rowIndex", String.valueOf(currentRow));
        // Controls are re-enabled first so that a locked card does not leave the next card locked.
        // The previous card is saved before any header value changes because updateShelfInfo reads
        // the header, which still holds that card's settings.
        this.enableAllControl();

        // 先保存上一次点击的货架页面填写的信息
        updateShelfInfo(preRowIndex);
        // Defaults for a card with no settings are an empty start and end, radio 1, 6 layers per
        // side, 6 nodes per layer, pre-box radio 1 and a box count of 0. The width and box size
        // keep their previous values.
        if (clearData) {
            getModel().setValue("eafc_start_no", "");
            getModel().setValue("eafc_end_no", "");
            getModel().setValue("eafc_double_side_radio","1");
            getModel().setValue("eafc_single_side_num", 6);
            getModel().setValue("eafc_single_layer_num", 6);
            getModel().setValue("eafc_pre_box_radio", "1");
            getModel().setValue("eafc_box_num", 0);

            return;
        }

        // 根据当前行，给界面中相应的参数赋值
        StoreAreaInfoDto storeAreaInfoDto = new StoreAreaInfoDto(shelfInfoStr);

        // A missing allowEdit flag locks the card just as false does.
        Boolean allowEdit = storeAreaInfoDto.getAllowEdit();
        if (allowEdit == null || !allowEdit) {
            // 字段不可编辑
            this.disableAllControl();
        }
        
        this.setShelfInfo(storeAreaInfoDto);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CardEntry cardEntry = getControl("eafc_store_entity");
        // The first card is selected after binding, which matches the default previous row of 0
        // used in entryRowClick. Its saved settings are shown as a click on it would show them.
        cardEntry.selectCard(0);
        cardEntry.refreshData();
        // An empty setting on the first card leaves the header as it is, whereas entryRowClick
        // fills in defaults for it.
        String shelfInfoStr = (String) getModel().getValue("eafc_shelf_info", 0);
        if (StringUtils.isNotEmpty(shelfInfoStr)) {
            StoreAreaInfoDto storeAreaInfoDto = new StoreAreaInfoDto(shelfInfoStr);
            if (!Boolean.TRUE.equals(storeAreaInfoDto.getAllowEdit())) {
                this.disableAllControl();
            }
            this.setShelfInfo(storeAreaInfoDto);
        }
    }

    /**
     * 验证必填字段
     * @return boolean 字段是否通过
     */
    private boolean validateMustInput() {
        // Checks run in order and stop at the first failure with a tip. The start number is
        // checked first, then a nonzero width when the pre-box radio is 2, then a nonzero box
        // count when it is 1.
        String startNo = (String) getModel().getValue("eafc_start_no");
        if (StringUtils.isEmpty(startNo)) {
            getView().showTipNotification("起始号不能为空");
            return false;
        }
        
        String isPreBoxNum = (String) getModel().getValue("eafc_pre_box_radio");
        if ("2".equals(isPreBoxNum)) {
            // 校验非标宽度
            BigDecimal preWidth = (BigDecimal) getModel().getValue("eafc_pre_width");
            // A missing width or a zero width of any scale is rejected here.
            if (preWidth == null || preWidth.compareTo(BigDecimal.ZERO) == 0) {
                getView().showTipNotification("预设宽度不能为空");
                return false;
            }
        }
        
        // A pre-box radio value other than 1 or 2 passes without either the width check or the
        // count check.
        Integer boxNum = (Integer) getModel().getValue("eafc_box_num");
        if ("1".equals(isPreBoxNum) && boxNum == 0) {
            // 校验装盒数
            getView().showTipNotification("装盒数不能为空");
            return false;
        }

        return true;
    }

    /**
     * 字段不可编辑
     */
    private void disableAllControl() {
        // enableAllControl lists the same thirteen keys, so each control locked here is unlocked
        // again when another card is clicked.
        getView().setEnable(Boolean.FALSE, new String[]{
                // 起始号
                "eafc_start_no",
                // 双次资
                "eafc_radiofield",
                // 是否起始密集架
                "eafc_radiofield1",
                // 起始密集架
                "eafc_start_end",
                // 编码方式左
                "eafc_left_code",
                // 编码方式右
                "eafc_right_code",
                // 单面层数
                "eafc_single_side_num",
                // 单层节点数
                "eafc_single_layer_num",
                // 标准、非标准
                "eafc_radiofield2",
                // 是否装盒
                "eafc_radiofield3",
                // 装盒数
                "eafc_box_num",
                // 预设盒宽
                "eafc_pre_width",
                // 盒标准尺寸
                "eafc_box_size"
        });
    }

    /**
     * 字段全可编辑
     */
    private void enableAllControl() {
        // Runs on every card click, before the clicked card's allowEdit flag is applied.
        getView().setEnable(Boolean.TRUE, new String[]{
                // 起始号
                "eafc_start_no",
                // 双次资
                "eafc_radiofield",
                // 是否起始密集架
                "eafc_radiofield1",
                // 起始密集架
                "eafc_start_end",
                // 编码方式左
                "eafc_left_code",
                // 编码方式右
                "eafc_right_code",
                // 单面层数
                "eafc_single_side_num",
                // 单层节点数
                "eafc_single_layer_num",
                // 标准、非标准
                "eafc_radiofield2",
                // 是否装盒
                "eafc_radiofield3",
                // 装盒数
                "eafc_box_num",
                // 预设盒宽
                "eafc_pre_width",
                // 盒标准尺寸
                "eafc_box_size"
        });
    }

    /**
     * 给货架页面属性赋值
     * @param storeAreaInfoDto 货架信息
     */
    private void setShelfInfo(StoreAreaInfoDto storeAreaInfoDto) {
        // Each stored value goes into its header field. The single-side and pre-box flags map to
        // radio value 1 for true and 2 for false, the reverse of updateShelfInfo.
        getModel().setValue("eafc_start_no", storeAreaInfoDto.getShelfStartNo());
        getModel().setValue("eafc_end_no", storeAreaInfoDto.getShelfEndNo());
        
        Boolean isSingleSide = storeAreaInfoDto.getIsSingleSide();
        if (isSingleSide) {
            getModel().setValue("eafc_double_side_radio", "1");
        } else {
            getModel().setValue("eafc_double_side_radio", "2");
        }

        getModel().setValue("eafc_start_end", storeAreaInfoDto.getIsStartEndShelf());
        getModel().setValue("eafc_left_code", storeAreaInfoDto.getLeftCode());
        getModel().setValue("eafc_right_code", storeAreaInfoDto.getRightCode());
        getModel().setValue("eafc_single_side_num", storeAreaInfoDto.getSingleSideLayerNum());
        getModel().setValue("eafc_single_layer_num", storeAreaInfoDto.getSingleLayerNodeNum());

        Boolean isPreBoxNum = storeAreaInfoDto.getIsPreBoxNum();
        if (isPreBoxNum) {
            getModel().setValue("eafc_pre_box_radio", "1");
        } else {
            getModel().setValue("eafc_pre_box_radio", "2");
        }

        getModel().setValue("eafc_box_num", storeAreaInfoDto.getPreBoxNum());
        getModel().setValue("eafc_pre_width", storeAreaInfoDto.getPartWidth());
        getModel().setValue("eafc_box_size", storeAreaInfoDto.getBoxStandard());
    }

    /**
     * 更新保存的货架信息
     * @param rowIndex 当前要保存的货架
     */
    private void updateShelfInfo(int rowIndex) {
        // Area fields come from the given row, while shelf fields come from the header. The header
        // must therefore still show this row's settings when this is called.
        StoreAreaInfoDto storeAreaInfoDto = new StoreAreaInfoDto();
        storeAreaInfoDto.setAreaNo((String) getModel().getValue("eafc_area_no", rowIndex));
        storeAreaInfoDto.setAreaName((String) getModel().getValue("eafc_area_name", rowIndex));
        storeAreaInfoDto.setAreaArea((BigDecimal) getModel().getValue("eafc_area_area", rowIndex));
        storeAreaInfoDto.setAreaShelfNum((Integer) getModel().getValue("eafc_shelf_count", rowIndex));
        storeAreaInfoDto.setAreaDesc((String) getModel().getValue("eafc_desc", rowIndex));
        storeAreaInfoDto.setShelfStartNo((String) getModel().getValue("eafc_start_no"));
        storeAreaInfoDto.setShelfEndNo((String) getModel().getValue("eafc_end_no"));
        // 是否单面
        if ("1".equals(getModel().getValue("eafc_double_side_radio"))) {
            storeAreaInfoDto.setIsSingleSide(true);
        } else {
            storeAreaInfoDto.setIsSingleSide(false);
        }
        
        storeAreaInfoDto.setIsStartEndShelf((String) getModel().getValue("eafc_start_end"));
        storeAreaInfoDto.setLeftCode((String) getModel().getValue("eafc_left_code"));
        storeAreaInfoDto.setRightCode((String) getModel().getValue("eafc_right_code"));
        storeAreaInfoDto.setSingleSideLayerNum(Integer.parseInt((String) getModel().getValue("eafc_single_side_num")));
        storeAreaInfoDto.setSingleLayerNodeNum(Integer.parseInt((String) getModel().getValue("eafc_single_layer_num")));
        String isPreBoxNum = (String) getModel().getValue("eafc_pre_box_radio");
        if ("1".equals(isPreBoxNum)) {
            storeAreaInfoDto.setIsPreBoxNum(true);
        } else {
            storeAreaInfoDto.setIsPreBoxNum(false);
        }
        storeAreaInfoDto.setPreBoxNum((Integer) getModel().getValue("eafc_box_num"));
        storeAreaInfoDto.setPartWidth((BigDecimal) getModel().getValue("eafc_pre_width"));
        storeAreaInfoDto.setBoxStandard((String) getModel().getValue("eafc_box_size"));
        
        // 获取之前保存该货架的信息
        String hisShelfInfoStr = (String) getModel().getValue("eafc_shelf_info", rowIndex);
        // The lock flag is never edited on this form. It is carried over from the row's earlier
        // settings, and a row with none defaults to editable.
        if (StringUtils.isNotEmpty(hisShelfInfoStr)) {
            StoreAreaInfoDto hisAreaInfo = new StoreAreaInfoDto(hisShelfInfoStr);
            // 字段控制是否可编辑
            storeAreaInfoDto.setAllowEdit(hisAreaInfo.getAllowEdit());
        } else {
            // 默认都可编辑
            storeAreaInfoDto.setAllowEdit(true);
        }

        // The row keeps the DTO's string form, which entryRowClick and afterBindData read back
        // through the StoreAreaInfoDto string constructor.
        getModel().setValue("eafc_shelf_info", storeAreaInfoDto.toString(), rowIndex);
    }
    
    /**
     * 加载父界面传过来的数据
     */
    private void loadData() {
        // The data parameter is a JSON array with one object per area. An empty parameter leaves
        // the card entry with no rows.
        String customParam = (String) getView().getFormShowParameter().getCustomParam("data");
        
        if (StringUtils.isEmpty(customParam)) {
            getView().showTipNotification("请求参数为空");
            return;
        }

        JSONArray param = JSON.parseArray(customParam);
        
        String serialBit = "";
        
        for (int i = 0; i < param.size(); i++) {
            JSONObject storeInfo = param.getJSONObject(i);
            
            // Each element adds one card row, in array order.
            int rowIndex = getModel().createNewEntryRow("eafc_store_entity");
            
            String areaNo = storeInfo.getString("eafc_area_no");
            String areaName = storeInfo.getString("eafc_area_name");
            int shelfCount = storeInfo.getInteger("eafc_shelf_count");
            String shelfDesc = storeInfo.getString("eafc_desc");
            String shelfInfoStr = storeInfo.getString("eafc_shelf_info");
            BigDecimal areaArea= storeInfo.getBigDecimal("eafc_area_area");

            getModel().setValue("eafc_area_no", areaNo, rowIndex);
            getModel().setValue("eafc_area_name", areaName, rowIndex);
            getModel().setValue("eafc_shelf_count", shelfCount, rowIndex);
            getModel().setValue("eafc_desc", shelfDesc, rowIndex);
            getModel().setValue("eafc_area_area", areaArea, rowIndex);
            getModel().setValue("eafc_shelf_info", shelfInfoStr, rowIndex);

            // Only the last element's serialBit survives the loop, so if elements differ, the last
            // one wins. An empty array caches an empty string.
            serialBit = storeInfo.getString("serialBit");
        }
        getView().getPageCache().put("serialBit", serialBit);
    }
}
