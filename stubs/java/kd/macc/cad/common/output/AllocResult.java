// Stand-in for the shared cost library's AllocResult.
package kd.macc.cad.common.output;

public class AllocResult {

    private boolean reportContainError;
    private boolean success;

    public boolean isReportContainError() {
        return reportContainError;
    }

    public void setReportContainError(boolean reportContainError) {
        this.reportContainError = reportContainError;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
