/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.print;

import java.util.ArrayList;
import java.util.List;

/**
 * One print request: the bills of a form printed with one template.
 */
public class PrintJob {

    private final String pageId;
    private final String formId;
    private List<Object> billIds = new ArrayList<>();
    private String templateId;

    public PrintJob(String pageId, String formId) {
        this.pageId = pageId;
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    public List<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}
