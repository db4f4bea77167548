/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.print.core.plugin;

import kd.bos.print.core.data.MainDataVisitor;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/**
 * Base of print plug-ins (named under "print" in a print template). Events are no-ops.
 */
public abstract class AbstractPrintPlugin {

    private MainDataVisitor mainDataVisitor;

    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    public MainDataVisitor getMainDataVisitor() {
        return mainDataVisitor;
    }

    /** Stand-in: the print pipeline sets the main row of the page being printed. */
    public void setMainDataVisitor(MainDataVisitor mainDataVisitor) {
        this.mainDataVisitor = mainDataVisitor;
    }
}
