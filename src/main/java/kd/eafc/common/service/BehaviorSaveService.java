package kd.eafc.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes the behaviour log (eafc_behavior_log): who did what to which archive record, and when.
 */
public class BehaviorSaveService {

    public static final String BEHAVIOR_LOG = "eafc_behavior_log";

    /**
     * Saves one behaviour log record per given object, all in one save. Null entries are skipped;
     * a null or empty array saves nothing.
     *
     * @param objs     the archive records acted on (files, invoices, ...)
     * @param behavior the behaviour value (FpyBehaviorLogConstant.Behavior)
     */
    public static void saveBehavior(DynamicObject[] objs, String behavior) {
        if (objs == null || objs.length == 0) {
            return;
        }
        Date now = new Date();
        long userId = RequestContext.get().getUserId();
        List<DynamicObject> logs = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(BEHAVIOR_LOG);
            log.set("eafc_behavior", behavior);
            log.set("eafc_entity_name", obj.getDataEntityType().getName());
            log.set("eafc_data_id", obj.getPkValue());
            log.set("eafc_operator", userId);
            log.set("eafc_operate_time", now);
            logs.add(log);
        }
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }
}
