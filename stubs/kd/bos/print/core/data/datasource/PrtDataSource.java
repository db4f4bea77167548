/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.print.core.data.datasource;

/**
 * A data source of a print template, known by its name.
 */
public class PrtDataSource {

    private final String dsName;

    public PrtDataSource(String dsName) {
        this.dsName = dsName;
    }

    public String getDsName() {
        return dsName;
    }
}
