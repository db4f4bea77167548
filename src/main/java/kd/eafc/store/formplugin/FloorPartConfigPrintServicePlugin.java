/*
 * Print service plugin for the floor configuration entity that turns the selected records into
 * pages of at most eight. customPrintDataEntities loads the records by primary key and cuts them
 * into consecutive slices of PAGE_SIZE. For each slice, newDynamicObjectField builds one new
 * record, pairing the slice's i-th record with the i-th name in strList and writing it through
 * initNewDynamicObjectField. afterOutputElement hides output elements whose barcode is "0".
 */
package kd.eafc.store.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 暂存架打印服务插件
 **/
public class FloorPartConfigPrintServicePlugin extends AbstractPrintServicePlugin {

    /**
     * Records merged into one printed record; it equals the eight names in strList, because each
     * record in a slice uses up one name.
     */
    private static final Integer PAGE_SIZE = 8;

    /**
     * 自定义打印数据源
     */
    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        List<Object> pkIds = e.getPkIds();
        if (CollectionUtils.isEmpty(pkIds)){
            return;
        }
        // Any other entity type keeps the default print data.
        if (!"eafc_floor_config_base".equals(e.getDynamicObjectType().getName()))
            return;

        // 加载暂存架档案
        DynamicObject[] floorConfigs = BusinessDataServiceHelper.load(pkIds.toArray(), e.getDynamicObjectType());
        List<DynamicObject> floorConfigList = Arrays.stream(floorConfigs).collect(Collectors.toList());

        List<DynamicObject> customDataEntities = new ArrayList<>();
        String[] strList = {"number", "name", "status","enable",
                "creator.number", "creator.name",
                "modifier.number", "modifier.name"};
        // Five records give one merged entity; twenty records give count (20+7)/8 = 3 pages
        // holding 8, 8 and 4.
        if (floorConfigList.size() <= PAGE_SIZE){
            customDataEntities.add(newDynamicObjectField(floorConfigList,strList));
        } else {
            // 需要分页
            int count = (floorConfigList.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            // Slice i holds the elements from i*8 to i*8+7; Stream.iterate is ordered, so
            // collecting keeps page order despite parallel().
            List<List<DynamicObject>> part = Stream.iterate(0, i -> i + 1).limit(count).parallel().map(i -> floorConfigList.stream().skip((long) i * PAGE_SIZE).limit(PAGE_SIZE).parallel().collect(Collectors.toList())).collect(Collectors.toList());
            for (List<DynamicObject> dynamicObjects : part) {
                customDataEntities.add(newDynamicObjectField(dynamicObjects, strList));
            }
        }
        // The loaded records are replaced by the merged ones, one per page.
        e.setDataEntities(customDataEntities);
    }

    /**
     *  合并动态对象的字段设置
     * @param floorConfigs 加载的暂存架. 为多个暂存架档案
     * @param strList 字段名数组
     * @return 合并后的动态对象
     */
    private DynamicObject newDynamicObjectField(List<DynamicObject> floorConfigs, String[] strList) {
        // index moves on once per record, so the first record fills number, the second name, and
        // so on, up to as many records as strList has names.
        int index = 0;
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_floor_config_base");
        // 循环设置
        for (DynamicObject object : floorConfigs) {
            initNewDynamicObjectField(strList[index++], object, newDynamicObject);
        }
        return newDynamicObject;
    }

    /**
     *  设置动态对象字段的值
     * @param fieldName 字段名
     * @param ogDynamicObject 原始的动态对象
     * @param newDynamicObject 打印后的动态对象
     */
    private void initNewDynamicObjectField(String fieldName, DynamicObject ogDynamicObject, DynamicObject newDynamicObject) {
        // A dotted name such as creator.number targets a property of a referenced object: split
        // gives creator and number.
        String[] split = fieldName.split("\\.");
        if (split.length > 1){
            // 处理关联对象字段
            String dynamicFieldName = split[0];
            DynamicObject newDynamicFieldObject = newDynamicObject.getDynamicObject(dynamicFieldName);
            // If the new record has no referenced object yet, one is created with the entity type
            // of the source record's reference, so creator.number and creator.name land on the
            // same object.
            if (newDynamicFieldObject == null){
                DynamicObject user = ogDynamicObject.getDynamicObject(dynamicFieldName);
                newDynamicFieldObject = BusinessDataServiceHelper.newDynamicObject(user.getDataEntityType().getName());
            }
            // Whatever the target property, the value written is the source record's own number.
            newDynamicFieldObject.set(split[1], ogDynamicObject.getString("number"));
            newDynamicObject.set(dynamicFieldName, newDynamicFieldObject);
        } else {
            // 处理普通文本
            newDynamicObject.set(fieldName, ogDynamicObject.getString("number"));
        }
    }

    @Override
    public void afterOutputElement(OutputElementArgs e) {
        // 条码值为 "0" 时隐藏该元素
        if (e.getOutput() != null){
            // The output value is cast to a map, and its barcode entry is compared with the string
            // "0".
            Map<String, Object> map = (Map<String, Object>)e.getOutput().getValue();
            if (map != null && "0".equals(map.get("barcode"))){
                e.getOutput().setHide(true);
            }
        }

    }
}
