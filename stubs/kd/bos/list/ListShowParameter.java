/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Shows the list ("bos_list") of a bill form. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private Object selectedRow;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public void setLookUp(boolean lookUp) {
    }

    public Object getSelectedRow() {
        return selectedRow;
    }

    /** The row (pk) the list opens selected and focused on. */
    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }
}
