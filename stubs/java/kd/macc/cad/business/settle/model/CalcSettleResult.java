// Stand-in for the shared cost library's CalcSettleResult.
package kd.macc.cad.business.settle.model;

import java.util.ArrayList;
import java.util.List;

import kd.macc.cad.business.settle.common.CalcSettleEnum;

public class CalcSettleResult {

    // A step whose task sets no status has succeeded.
    private String status = CalcSettleEnum.SETTLESUB_SUCC.getValue();
    private String remark;
    private List<SettleJumpPage> jumpPages = new ArrayList<>();

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    public List<SettleJumpPage> getJumpPages() {
        return jumpPages;
    }

    // Kept mutable: callers add to the list after setting it.
    public void setJumpPages(List<SettleJumpPage> jumpPages) {
        this.jumpPages = jumpPages == null ? new ArrayList<>() : new ArrayList<>(jumpPages);
    }
}
