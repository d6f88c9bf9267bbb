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

    // The check item this action runs for, set by the framework from its check-item row.
    void setItem(Long itemId, String itemName, String checkLevel) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.checkLevel = checkLevel;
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
