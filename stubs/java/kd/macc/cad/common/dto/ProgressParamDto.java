// Stand-in for the shared cost library's ProgressParamDto.
package kd.macc.cad.common.dto;

import java.io.Serializable;

// State of a progress dialog: text, steps done and total.
public class ProgressParamDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String opContent;
    private Integer complete = 0;
    private Integer total = 0;
    private String unit;
    private int durationTimes;

    public void setOpContent(String opContent) {
        this.opContent = opContent;
    }

    public Integer getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDurationTimes(int durationTimes) {
        this.durationTimes = durationTimes;
    }
}
