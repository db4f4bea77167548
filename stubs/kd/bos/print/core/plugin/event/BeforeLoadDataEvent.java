/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.print.core.plugin.event;

public class BeforeLoadDataEvent {
}
