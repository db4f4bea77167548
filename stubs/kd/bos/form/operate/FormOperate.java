/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form.operate;

import kd.bos.form.IFormView;

/** The operation a form runs; the source of the do-operation events. */
public class FormOperate {
    private final String operateKey;
    private final String operateType;
    private final IFormView view;

    public FormOperate(String operateKey, String operateType, IFormView view) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return operateType;
    }

    public IFormView getView() {
        return view;
    }
}
