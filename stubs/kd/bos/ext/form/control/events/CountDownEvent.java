/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.ext.form.control.events;

import java.util.EventObject;

/** A countdown came to its end; the source is the countdown control. */
public class CountDownEvent extends EventObject {
    public CountDownEvent(Object source) {
        super(source);
    }
}
