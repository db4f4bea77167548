/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** The result of an operation: success, the keys it succeeded on, errors. */
public class OperationResult {
    private boolean success = true;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
    }

    public void setShowMessage(boolean showMessage) {
    }

    public void setBillCount(int billCount) {
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return allErrorInfo;
    }
}
