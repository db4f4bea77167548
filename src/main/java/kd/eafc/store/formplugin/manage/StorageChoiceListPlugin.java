/*
 * Lets the user pick stock rows from a list and send their primary keys back to the form that
 * opened it. Every handler reads its settings from the custom parameters of the form show
 * parameter. The confirm button returns the selected keys when a parent view id was passed. When
 * both "selectdata" and "arcOrgId" are present, the list filter, the org filter column and the org
 * F7 lookup are each narrowed to that one org, so all three stay consistent.
 */
package kd.eafc.store.formplugin.manage;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 档案出库单--档案分配功能的列表插件
 * 
 */
public class StorageChoiceListPlugin extends AbstractCommonListPlugin {

    /**
     * The confirm button needs at least one selected row, and a parent view id before it returns
     * anything.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        //确认
        if (StringUtils.equals("fpy_bar_confirm", evt.getItemKey())) {
            //从列表界面选中的数据
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // With nothing selected, the user is warned and the page stays open.
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification("请选择要出库的数据");
                return;
            }
            //获取从主单据中传递过来的参数
            Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
            // Without a parent view id, confirm neither returns data nor closes the page.
            if (null != parentViewId) {
                //获取选中行的主键id数组
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                //将id数组回传给父页面
                this.getView().returnDataToParent(primaryKeyValues);
                //关闭当前页面
                this.getView().close();
            }
        }
    }

    /**
     * Adds query conditions to the list: stock status equal to the string form of "isStorageOut",
     * and the org condition below.
     */
    public void setFilter(final SetFilterEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isStorageOut = formShowParameter.getCustomParam("isStorageOut");
        if (null != isStorageOut) {
            e.addCustomQFilter(new QFilter("fpy_storage_status", "=", isStorageOut.toString()));
        }
        
        //查询出库单已选择过的装具明细数据时
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        //若二次分配，增加过滤条件，数据所属全宗=选择过的装具单据的所属全宗
        if (null != selectdata && null != orgId) {
            e.addCustomQFilter(new QFilter("eafc_arcorg.id","=",orgId));
        }
    }

    @Override
    public void filterContainerInit(final FilterContainerInitArgs evt) {
        super.filterContainerInit(evt);
        Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
        Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        if (null != selectdata && null != orgId) {
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                // Any filter column whose field name contains "org" is changed, so more than one
                // column can be affected.
                if (filterColumn.getFieldName().contains("org")) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    if(filterColumn instanceof CommonFilterColumn) {
                        CommonFilterColumn common = ((CommonFilterColumn) filterColumn);
                        List<ComboItem> comboItemList = common.getComboItems();
                        // An empty combo list is skipped, but the default value set above still
                        // applies.
                        if (comboItemList.isEmpty()) {
                            continue;
                        }
                        // Both sides are parsed as longs, so only the item matching arcOrgId
                        // remains. For example, arcOrgId 100 with items "100" and "200" leaves
                        // only "100". A non-numeric value makes Long.parseLong throw
                        // NumberFormatException.
                        List<ComboItem> filterItems = comboItemList.stream()
                            .filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + ""))
                            .collect(Collectors.toList());
                        common.setComboItems(filterItems);
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String entityId = args.getRefEntityId();
        // Only lookups on the eafc_arc_org entity are restricted, and only to the id of arcOrgId.
        if (StringUtils.equals(entityId, "eafc_arc_org")) {
            Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
            Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
            if (null != selectdata && null != orgId) {
                args.getQfilters().add(new QFilter("id", "=", orgId));
            }
        }
    }


}
