/*
 * Holds one check outcome: the result text, the check time and the check item description, exposed
 * through plain getters and setters.
 */
package kd.macc.pct.algox.calc.check;

import java.util.Date;

/**
 * @Description 校验结果提示
 */
public class CheckResultInfo {
    /**
     * Free-form result text; no format is enforced here.
     */
    private String result;
    private Date cnsmtime; //检查时间
    private String checkdesc; //校验项描述

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Date getCnsmtime() {
        return cnsmtime;
    }

    public void setCnsmtime(Date cnsmtime) {
        this.cnsmtime = cnsmtime;
    }

    public String getCheckdesc() {
        return checkdesc;
    }

    public void setCheckdesc(String checkdesc) {
        this.checkdesc = checkdesc;
    }
}
