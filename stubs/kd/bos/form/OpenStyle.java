/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/** Where and how a form opens. */
public class OpenStyle {
    private final Map<String, Object> config = new HashMap<>();

    public void setShowType(ShowType showType) {
    }

    public void setTargetKey(String targetKey) {
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }

    public Map<String, Object> getConfig() {
        return config;
    }
}
