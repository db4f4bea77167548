/*
 * For the voucher soft box data source, sets each printed entity's billno to the number of an
 * enabled general archive that belongs to the box's organisation. customPrintDataEntities reloads
 * the boxes by the print's primary keys and collects their organisation keys. It then queries the
 * archives for those organisations through getArchiveMap and matches each printed entity back to
 * its box by primary key.
 */
package kd.eafc.store.formplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.syset.EafcGeneralArchiveBaseConstant;

/**
 * @description 盒子打印服务插件
 */
public class BoxPrintServicePlugin extends AbstractPrintServicePlugin {
    /**
     * 自定义打印数据源
     */
    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        // The base handling runs first, so the billno overwrite below works on whatever entities
        // it leaves in the args.
        super.customPrintDataEntities(e);
        List<DynamicObject> dataEntities = e.getDataEntities();
        if (!CollectionUtils.isEmpty(dataEntities) && "eafc_voucher_soft_box".equals(e.getDataSourceName())) {
            // Full box records are loaded and kept in boxMap by primary key, so that each printed
            // entity can reach its box's eafc_org.
            DynamicObject[] boxes = BusinessDataServiceHelper.load(e.getPkIds().toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box"));
            if(boxes == null || boxes.length == 0)
                return;
            Map<Object,DynamicObject> boxMap = new HashMap<>(boxes.length);
            for (DynamicObject box:boxes){
              boxMap.put(box.getPkValue(),box);
            }
            // Boxes without an organisation are dropped; if none has one, no billno is changed.
            Set<Object> orgPkValueSet = Arrays.stream(boxes).map(item -> item.getDynamicObject("eafc_org")).filter(Objects::nonNull).map(DynamicObject::getPkValue).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(orgPkValueSet)){
                return;
            }
            Map<Object, List<String>> archiveMap = getArchiveMap(orgPkValueSet);
            for (DynamicObject dataEntity:dataEntities){
                // The lookup expects each printed entity's primary key to be among the loaded
                // boxes.
                if(archiveMap != null && dataEntity != null && boxMap.get(dataEntity.getPkValue()).get("eafc_org") != null){
                    Object eafcOrgValue = boxMap.get(dataEntity.getPkValue()).getDynamicObject("eafc_org").getPkValue();
                    if (archiveMap.get(eafcOrgValue) != null && !archiveMap.get(eafcOrgValue).isEmpty()){
                        // When an organisation has several enabled archives, the first one in load
                        // order is used: an organisation with archives AR01 and AR02 prints AR01.
                        dataEntity.set("billno", archiveMap.get(eafcOrgValue).get(0));
                    }
                }
            }
        }
    }
    /**
     * @description 获取已启用的通用档案
     * @param  orgPkValueSet 组织主键值集合
     * @return Map<Object, List<String>> 以组织主键值为key, 以档案 number 的集合为值
     */
    private Map<Object, List<String>> getArchiveMap(Set<Object> orgPkValueSet) {

        // Only archives whose enable value equals the constant's VAR_1 value are loaded, limited
        // to the given organisations.
        QFilter filter = new QFilter("enable", "=", EafcGeneralArchiveBaseConstant.Enable.VAR_1.getValue());
        filter.and(new QFilter("eafc_org", "in", orgPkValueSet));
        DynamicObject[] archiveArray = BusinessDataServiceHelper.load("eafc_general_archive_base", "number,eafc_org", new QFilter[]{filter});

        // Groups archive numbers by organisation key in load order; an organisation with no match
        // gets no entry, so the caller sees null for it.
        return Arrays.stream(archiveArray)
                .collect(Collectors.groupingBy(item -> item.getDynamicObject("eafc_org").getPkValue(),
                        Collectors.mapping(item -> item.getString("number"), Collectors.toList())));
    }
}
