/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** One option of a combo. */
public class ComboItem {
    private String value;

    public ComboItem(LocaleString caption, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
