package kd.eafc.common.util.formshow;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Opens archived records in a modal view.
 */
public final class FormShowUtil {

    /**
     * Shows the voucher (eafc_voucher) with the given id.
     */
    public static void showVoucherOfId(String voucherId, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("eafc_voucher");
        parameter.setPkId(Long.valueOf(voucherId));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * Shows the archived file (eafc_base_bill) with the given id under the caption.
     */
    public static void showSingleFileOfBaseBillId(String caption, Long baseBillId, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("eafc_base_bill");
        parameter.setPkId(baseBillId);
        parameter.setCaption(caption);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
