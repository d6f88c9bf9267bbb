// Stand-in for the shared cost library's ExecuteResult.
package kd.macc.cad.common.output;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;

// Outcome of an import. Successful until an error notification is set; the message is kept in
// falseInfo under "Error". The plain getters/setters let it survive a JSON round trip.
public class ExecuteResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private Map<String, String> falseInfo = new HashMap<>();
    private Map<String, String> successInfo = new HashMap<>();
    private Set<String> errorInfo = new HashSet<>();
    private int successQty;
    private Long reportId;
    private String submitTip;
    private String aduitTip;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, String> getFalseInfo() {
        return falseInfo;
    }

    public void setFalseInfo(Map<String, String> falseInfo) {
        this.falseInfo = falseInfo;
    }

    public Map<String, String> getSuccessInfo() {
        return successInfo;
    }

    public void setSuccessInfo(Map<String, String> successInfo) {
        this.successInfo = successInfo;
    }

    public Set<String> getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(Set<String> errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setErrorNotification(String message) {
        this.success = false;
        this.falseInfo.put("Error", message);
    }

    public int getSuccessQty() {
        return successQty;
    }

    public void setSuccessQty(int successQty) {
        this.successQty = successQty;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getSubmitTip() {
        return submitTip;
    }

    public void setSubmitTip(String submitTip) {
        this.submitTip = submitTip;
    }

    public String getAduitTip() {
        return aduitTip;
    }

    public void setAduitTip(String aduitTip) {
        this.aduitTip = aduitTip;
    }

    // Shows the outcome on the view as a notification: the "Success" text, or the errors.
    public void showNotificationSample(IFormView view) {
        if (success) {
            String text = successInfo.get("Success");
            view.showSuccessNotification(text == null || text.isEmpty() ? "操作成功。" : text);
            return;
        }
        String text = falseInfo.get("Error");
        if ((text == null || text.isEmpty()) && !errorInfo.isEmpty()) {
            text = String.join("\n", errorInfo);
        }
        view.showErrorNotification(text == null || text.isEmpty() ? "操作失败。" : text);
    }
}
