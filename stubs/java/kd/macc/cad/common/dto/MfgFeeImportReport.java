// Stand-in for the shared cost library's MfgFeeImportReport.
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.Date;

// Header of a fee-collection import report, handed to the import helper.
public class MfgFeeImportReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long creator;
    private Date createTime;
    private Long id;
    private String billNo;
    private Long orgId;
    private String appNum;

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Long getId() {
        return id;
    }

    public String getBillNo() {
        return billNo;
    }
}
