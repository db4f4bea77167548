/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The edit control of a field; its key is the field's key. */
public class FieldEdit extends Control {
}
