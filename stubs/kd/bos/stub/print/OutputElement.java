/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.stub.print;

import java.util.Map;

/**
 * A printed element of a template: its key, type and value (a map such as {"barcode": "01-02"} or
 * {"text": "..."}), and whether it is hidden.
 */
public class OutputElement {

    private final String key;
    private final String type;
    private final Map<String, Object> value;
    private boolean hide;

    public OutputElement(String key, String type, Map<String, Object> value) {
        this.key = key;
        this.type = type;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
