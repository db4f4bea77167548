/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.print.PrintJob;
import kd.bos.stub.print.PrintPipeline;

public class PrintServiceHelper {

    /**
     * Runs the print jobs and returns the file: URL of the written result (see PrintPipeline).
     */
    public static String createPdfUrl(List<PrintJob> printJobs) {
        return PrintPipeline.createPdfUrl(printJobs);
    }
}
