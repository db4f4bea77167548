/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

/** A search box. */
public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        addOnce(enterListeners, listener);
    }

    public List<SearchEnterListener> getEnterListeners() {
        return enterListeners;
    }

    public void setSearchKey(String searchKey) {
    }
}
