/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.print.core.data;

/**
 * Gives the main data row of the page being printed.
 */
public class MainDataVisitor {

    private final DataRowSet dataRowSet;

    public MainDataVisitor(DataRowSet dataRowSet) {
        this.dataRowSet = dataRowSet;
    }

    public DataRowSet getDataRowSet() {
        return dataRowSet;
    }
}
