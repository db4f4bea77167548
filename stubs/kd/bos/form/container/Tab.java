/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.stub.form.FormRuntime;

/** A tab control; a form opens with no page active. */
public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        addOnce(tabSelectListeners, listener);
    }

    public List<Control> getItems() {
        return itemControls();
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Makes a page active; fires tabSelected when the active page changes. */
    public void activeTab(String tabKey) {
        if (tabKey == null || tabKey.equals(currentTab)) {
            return;
        }
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            FormRuntime.call(view, () -> l.tabSelected(evt));
        }
    }
}
