/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.entity.plugin.args;

import kd.bos.stub.print.OutputElement;

/**
 * One template element after its value was computed; a plug-in may hide it.
 */
public class OutputElementArgs {

    private final OutputElement output;

    public OutputElementArgs(OutputElement output) {
        this.output = output;
    }

    public OutputElement getOutput() {
        return output;
    }
}
