package kd.eafc.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.LicenseCheckResult;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * A list plug-in whose list opens only with a valid licence of the archive product; without one
 * the opening is cancelled with the licence service's message.
 */
public class LicenseListPlugin extends AbstractListPlugin {

    /** Product number checked with the licence service. */
    public static final String PRODUCT_NUMBER = "eafc";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckResult result = LicenseServiceHelper.checkLicense(PRODUCT_NUMBER);
        if (result == null || !result.isSuccess()) {
            e.setCancel(true);
            String message = result == null ? null : result.getMessage();
            e.setCancelMessage(message == null || message.isEmpty() ? "未获得产品许可，无法使用该功能" : message);
        }
    }
}
