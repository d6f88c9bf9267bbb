// Stand-in for the shared cost library's MfgAllocResult.
package kd.macc.cad.common.output;

import java.io.Serializable;
import java.util.List;

// Outcome of an allocation run; JSON-serialised into the page cache.
public class MfgAllocResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String allocStatus;
    private Long reportId;
    private List<String> verifyMsgs;

    public String getAllocStatus() {
        return allocStatus;
    }

    public void setAllocStatus(String allocStatus) {
        this.allocStatus = allocStatus;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public List<String> getVerifyMsgs() {
        return verifyMsgs;
    }

    public void setVerifyMsgs(List<String> verifyMsgs) {
        this.verifyMsgs = verifyMsgs;
    }
}
