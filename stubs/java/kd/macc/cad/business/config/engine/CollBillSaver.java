// Stand-in for the shared cost library's collection step that stores collected bills and their report.
package kd.macc.cad.business.config.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stores the target bills of a collection run through the target's save, submit and audit
 * operations (their plug-ins and validators), one bill at a time, and records every source in a
 * collection report (cad_colreport or cad_mfgfee_report): header org, cost account, period,
 * collected object, counts; a row per source bill or row with its target bill, or why it failed.
 */
public class CollBillSaver {

    private final String targetEntity;
    private final DynamicObject report;
    private final List<String> submitErrors = new ArrayList<>();
    private final List<String> auditErrors = new ArrayList<>();
    private int successQty;
    private int failQty;

    public CollBillSaver(String reportEntity, Long reportId, String reportNo, String targetEntity, Long orgId,
            Long costAccountId, Long periodId, String colObj, String appNum) {
        this.targetEntity = targetEntity;
        this.report = BusinessDataServiceHelper.newDynamicObject(reportEntity);
        if (reportId != null && reportId != 0L) {
            report.set("id", reportId);
        }
        report.set("billno", reportNo != null ? reportNo
                : CodeRuleServiceHelper.getBatchNumber(reportEntity, report, String.valueOf(orgId), 1)[0]);
        report.set("org", orgId);
        report.set("costaccount", costAccountId);
        report.set("period", periodId);
        report.set("colobj", colObj);
        report.set("appnum", appNum);
        report.set("creator", RequestContext.get().getCurrUserId());
        report.set("createtime", TimeServiceHelper.now());
    }

    /** Saves, submits and audits every target bill of the run and records the failures of the run. */
    public void save(TransferResult transfer) {
        for (Map<DynamicObject, DynamicObject> pairs : transfer.getConfigSrcAndTargetBillMap().values()) {
            for (Map.Entry<DynamicObject, DynamicObject> pair : pairs.entrySet()) {
                save(pair.getKey(), pair.getValue());
            }
        }
        for (TransferResult.Failure failure : transfer.getFailures()) {
            addRow(failure.srcBillType(), failure.srcBillId(), failure.srcBillNo(), null, failure.message());
        }
    }

    private void save(DynamicObject src, DynamicObject target) {
        // A source bill type held as a reference (an entity-type object) is its id, the entity number.
        String srcBillType = target.getDataEntityType().findProperty("srcbilltype") instanceof BasedataProp
                ? target.getString("srcbilltype_id") : target.getString("srcbilltype");
        OperationResult saved = OperationServiceHelper.executeOperate("save", targetEntity, new Object[]{target},
                OperateOption.create());
        if (!saved.isSuccess()) {
            addRow(srcBillType, src.getLong("id"), src.getString("billno"), null, saved.getMessage());
            return;
        }
        addRow(srcBillType, src.getLong("id"), src.getString("billno"), target, null);
        OperationResult submitted = OperationServiceHelper.executeOperate("submit", targetEntity, new Object[]{target},
                OperateOption.create());
        if (!submitted.isSuccess()) {
            submitErrors.add(target.getString("billno") + "：" + submitted.getMessage());
            return;
        }
        OperationResult audited = OperationServiceHelper.executeOperate("audit", targetEntity, new Object[]{target},
                OperateOption.create());
        if (!audited.isSuccess()) {
            auditErrors.add(target.getString("billno") + "：" + audited.getMessage());
        }
    }

    private void addRow(String srcBillType, long srcBillId, String srcBillNo, DynamicObject target, String message) {
        DynamicObjectCollection rows = report.getDynamicObjectCollection("entryentity");
        DynamicObject row = rows.addNew();
        row.set("srcbilltype", srcBillType);
        row.set("srcbillid", srcBillId);
        row.set("srcbillno", srcBillNo);
        if (target != null) {
            row.set("targetbillid", target.getPkValue());
            row.set("targetbillno", target.getString("billno"));
            row.set("result", "success");
            successQty++;
        } else {
            row.set("result", "fail");
            row.set("message", message);
            failQty++;
        }
    }

    /** Stores the report; returns its id. */
    public Long writeReport() {
        report.set("successqty", successQty);
        report.set("failqty", failQty);
        SaveServiceHelper.save(new DynamicObject[]{report});
        return (Long) report.getPkValue();
    }

    public int getSuccessQty() {
        return successQty;
    }

    public int getFailQty() {
        return failQty;
    }

    /** Bills that failed to submit, with the reason; empty when all were submitted. */
    public List<String> getSubmitErrors() {
        return submitErrors;
    }

    public List<String> getAuditErrors() {
        return auditErrors;
    }
}
