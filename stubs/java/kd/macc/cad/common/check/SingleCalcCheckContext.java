// Stand-in for the shared cost library's SingleCalcCheckContext.
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

// Per-item result of one check action. A check passes unless the action says otherwise.
public class SingleCalcCheckContext {

    private boolean pass = true;
    private String checkLevel;
    private String itemName;
    private Long itemId;
    private String checkResult;
    private final List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>();

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getCheckLevel() {
        return checkLevel;
    }

    public String getItemName() {
        return itemName;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
        return checkDetailResult;
    }
}
