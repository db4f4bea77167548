/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;

/**
 * Base of print service plug-ins (named under "printService" in a print template). Events are no-ops.
 */
public abstract class AbstractPrintServicePlugin {

    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
    }

    public void afterOutputElement(OutputElementArgs e) {
    }
}
