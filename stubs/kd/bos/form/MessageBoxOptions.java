/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form;

/** The buttons of a message box. */
public enum MessageBoxOptions {
    OKCancel, YesNo
}
