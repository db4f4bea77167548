/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.bill;

/** The status a form opens in. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
