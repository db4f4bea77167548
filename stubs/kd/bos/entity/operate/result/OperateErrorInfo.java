/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** One error of an operation. */
public class OperateErrorInfo {
    private String message;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    public void setLevel(ErrorLevel level) {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
    }

    @Override
    public String toString() {
        return message;
    }
}
