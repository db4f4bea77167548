/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.print.core.plugin.event;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;

public class CustomDataLoadEvent {

    private final PrtDataSource dataSource;
    private final List<DataRowSet> customDataRows;

    public CustomDataLoadEvent(PrtDataSource dataSource, List<DataRowSet> customDataRows) {
        this.dataSource = dataSource;
        this.customDataRows = customDataRows;
    }

    public PrtDataSource getDataSource() {
        return dataSource;
    }

    /** The rows of the custom data source; plug-ins add to this list. */
    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }
}
