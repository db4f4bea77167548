/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * The bills about to be printed into a data source; a plug-in may replace them.
 */
public class CustomPrintDataEntitiesArgs {

    private final String dataSourceName;
    private final List<Object> pkIds;
    private final MainEntityType dynamicObjectType;
    private List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(String dataSourceName, List<Object> pkIds, MainEntityType dynamicObjectType,
            List<DynamicObject> dataEntities) {
        this.dataSourceName = dataSourceName;
        this.pkIds = pkIds;
        this.dynamicObjectType = dynamicObjectType;
        this.dataEntities = dataEntities;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public MainEntityType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
