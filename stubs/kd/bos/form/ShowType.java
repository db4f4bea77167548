/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form;

/** How a form is shown. */
public enum ShowType {
    Modal, InContainer
}
