/*
 * This scheduled task voids overdue bills, first in fpy_storage_manage and then in fpy_storage_in.
 * It picks bills whose billstatus and fpy_giveback both equal their VAR_1 values and whose
 * fpy_giveback_date is before today. It sets their billstatus to VAR_3 and saves them with
 * SaveServiceHelper.update. Out bills also get a fixed fpy_invalid_reason text, while in bills
 * only change status. The two passes share no state, and an empty result in the first does not
 * stop the second.
 */
package kd.eafc.store.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.constant.store.FpyStorageManageConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

public class StorageOutAutoInvalidTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(StorageOutAutoInvalidTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //出库单作废
        storageOutAutoInvalid();

        // This pass runs after the out-bill pass in the same call, so an exception thrown by the
        // first pass skips it.
        storageInAutoInvalid();
    }

    public void storageOutAutoInvalid() {
        logger.info("StorageOutAutoInvalid start 1");
        // Matches bills with status VAR_1, giveback VAR_1 and a giveback date before today.
        // These are moved to status VAR_3.
        QFilter qFilter = new QFilter("billstatus", "=",
                FpyStorageManageConstant.Billstatus.VAR_1.getValue())
                .and("fpy_giveback", "=",
                        FpyStorageManageConstant.FpyGiveback.VAR_1.getValue())
                .and("fpy_giveback_date", "<", DateUtils.getToday());
        // Matching bills are loaded as full objects, using the field list from
        // EafcUtil.getAllFieldSql, then changed in memory and written back by update.
        DynamicObject[] expires = BusinessDataServiceHelper.load("fpy_storage_manage", EafcUtil.getAllFieldSql("fpy_storage_manage"), qFilter.toArray());
        // When nothing matches, the method returns early, so nothing is saved and the end log line
        // is not written.
        if (expires == null || expires.length == 0) {
            return;
        }
        for (DynamicObject expire : expires) {
            expire.set("billstatus", FpyStorageManageConstant.Billstatus.VAR_3.getValue());
            expire.set("fpy_invalid_reason", "到期未出库，系统自动作废");
        }
        int num = expires.length;
        SaveServiceHelper.update(expires);
        logger.info("StorageOutAutoInvalid end, num={}", num);
    }

    public void storageInAutoInvalid() {
        logger.info("storageInAutoInvalid start");
        QFilter qFilter = new QFilter("billstatus", "=",
                FpyStorageInConstant.Billstatus.VAR_1.getValue())
                .and("fpy_giveback", "=",
                        FpyStorageInConstant.FpyGiveback.VAR_1.getValue())
                .and("fpy_giveback_date", "<", DateUtils.getToday());
        DynamicObject[] expires = BusinessDataServiceHelper.load("fpy_storage_in", EafcUtil.getAllFieldSql("fpy_storage_in"), qFilter.toArray());
        if (expires == null || expires.length == 0) {
            return;
        }
        for (DynamicObject expire : expires) {
            expire.set("billstatus", FpyStorageInConstant.Billstatus.VAR_3.getValue());
        }
        // The logged count is the number of bills loaded and passed to update, and it is written
        // only after the save call returns.
        int num = expires.length;
        SaveServiceHelper.update(expires);
        logger.info("storageInAutoInvalid end, num={}", num);
    }


}
