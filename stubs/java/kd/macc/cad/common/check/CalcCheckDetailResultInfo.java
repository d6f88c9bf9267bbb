// Stand-in for the shared cost library's CalcCheckDetailResultInfo.
package kd.macc.cad.common.check;

public class CalcCheckDetailResultInfo {

    // Longest text kept by setCheckDetailResult (the length of a plain text field).
    private static final int MAX_LEN = 255;

    private String checkDetailResult;
    private Long costCenter;

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        if (checkDetailResult != null && checkDetailResult.length() > MAX_LEN) {
            checkDetailResult = checkDetailResult.substring(0, MAX_LEN);
        }
        this.checkDetailResult = checkDetailResult;
    }

    public void setCheckDetailResultNotCut(String checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }

    public void setCostCenter(Long costCenter) {
        this.costCenter = costCenter;
    }

    public Long getCostCenter() {
        return costCenter;
    }
}
