/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.license;

/**
 * The stand-in licence service refuses every product: no key, setting or date passes it.
 */
public class LicenseServiceHelper {

    public static LicenseCheckResult checkLicense(String productNumber) {
        return new LicenseCheckResult(false, "No licence for product " + productNumber + ".");
    }
}
