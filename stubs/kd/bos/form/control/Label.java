/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form.control;

/** A label (clickable). */
public class Label extends Control {
}
