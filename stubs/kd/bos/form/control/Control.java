/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/** A control of a form, found by its key. */
public class Control {
    protected String key;
    protected IFormView view;
    protected final List<String> itemKeys = new ArrayList<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        addOnce(clickListeners, listener);
    }

    /** Stand-in: the click listeners, for the runtime. */
    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** Stand-in: the child keys (tab pages, toolbar items, wizard steps) from the layout. */
    public List<String> getItemKeys() {
        return itemKeys;
    }

    protected List<Control> itemControls() {
        List<Control> items = new ArrayList<>();
        for (String itemKey : itemKeys) {
            Control c = view.getControl(itemKey);
            if (c != null) {
                items.add(c);
            }
        }
        return items;
    }

    protected static <T> void addOnce(List<T> list, T listener) {
        for (T l : list) {
            if (l == listener) {
                return;
            }
        }
        list.add(listener);
    }
}
