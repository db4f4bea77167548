/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Shows a bill; with a pk the bill is loaded instead of created. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
