// Stand-in for the shared cost library's MfgFeeAllocImportParam.
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Scope and dimensions of a fee-allocation import. Kept as a plain bean so it survives a JSON
// round trip through the page cache.
public class MfgFeeAllocImportParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long org;
    private Long costaccount;
    private Long period;
    private String appnum;
    private String entityType;
    private boolean enableFactory;
    private boolean mergeBill;
    private boolean actMfg;
    private List<Long> manuorg;
    private Set<Long> costCenterIds;
    private Set<Long> importCostCenterIds;
    private Set<Long> benefCostCenterIds;
    private Map<Long, Long> calcPeriodMap = new HashMap<>();
    private Set<String> importDimSet = new HashSet<>();
    private Set<String> allocDimSet = new HashSet<>();
    // Comma-joined dimension names, each followed by a comma ("" for none).
    private String importDim = "";
    private String allocDim = "";

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public boolean isEnableFactory() {
        return enableFactory;
    }

    public void setEnableFactory(boolean enableFactory) {
        this.enableFactory = enableFactory;
    }

    public boolean isMergeBill() {
        return mergeBill;
    }

    public void setMergeBill(boolean mergeBill) {
        this.mergeBill = mergeBill;
    }

    public boolean isActMfg() {
        return actMfg;
    }

    public void setActMfg(boolean actMfg) {
        this.actMfg = actMfg;
    }

    public List<Long> getManuorg() {
        return manuorg;
    }

    public void setManuorg(List<Long> manuorg) {
        this.manuorg = manuorg;
    }

    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Set<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public Set<Long> getImportCostCenterIds() {
        return importCostCenterIds;
    }

    public void setImportCostCenterIds(Set<Long> importCostCenterIds) {
        this.importCostCenterIds = importCostCenterIds;
    }

    public Set<Long> getBenefCostCenterIds() {
        return benefCostCenterIds;
    }

    public void setBenefCostCenterIds(Set<Long> benefCostCenterIds) {
        this.benefCostCenterIds = benefCostCenterIds;
    }

    public Map<Long, Long> getCalcPeriodMap() {
        return calcPeriodMap;
    }

    public void setCalcPeriodMap(Map<Long, Long> calcPeriodMap) {
        this.calcPeriodMap = calcPeriodMap;
    }

    public Set<String> getImportDimSet() {
        return importDimSet;
    }

    public void setImportDimSet(Set<String> importDimSet) {
        this.importDimSet = importDimSet;
    }

    public Set<String> getAllocDimSet() {
        return allocDimSet;
    }

    public void setAllocDimSet(Set<String> allocDimSet) {
        this.allocDimSet = allocDimSet;
    }

    public String getImportDim() {
        return importDim;
    }

    public void setImportDim(String importDim) {
        this.importDim = importDim;
    }

    public String getAllocDim() {
        return allocDim;
    }

    public void setAllocDim(String allocDim) {
        this.allocDim = allocDim;
    }

    @Override
    public String toString() {
        return "MfgFeeAllocImportParam{org=" + org + ", costaccount=" + costaccount + ", period=" + period
                + ", appnum=" + appnum + ", entityType=" + entityType + ", enableFactory=" + enableFactory
                + ", mergeBill=" + mergeBill + ", actMfg=" + actMfg + ", manuorg=" + manuorg
                + ", costCenterIds=" + costCenterIds + ", importCostCenterIds=" + importCostCenterIds
                + ", benefCostCenterIds=" + benefCostCenterIds + ", importDim=" + importDim
                + ", allocDim=" + allocDim + "}";
    }
}
