/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.print.core.data.field;

public class IntegerField extends Field {

    public IntegerField(Integer value) {
        super(value);
    }
}
