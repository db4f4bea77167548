/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form.field;

import kd.bos.stub.form.FormView;

/** A reference field editor; click() opens its picker (recorded on the view). */
public class BasedataEdit extends FieldEdit {
    public void click() {
        ((FormView) view).record("f7", key);
    }
}
