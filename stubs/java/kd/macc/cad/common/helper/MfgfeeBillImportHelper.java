// Stand-in for the shared cost library's MfgfeeBillImportHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.engine.CollBillSaver;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.output.ExecuteResult;

/** Fee collection bills (pct_mfgfee) made by the system from their sources. */
public class MfgfeeBillImportHelper {

    private static final String ENTITY = "pct_mfgfee";
    private static final String LOCK = "pctMfgFeeImport";

    /** Expense item id to its master id (bd_expenseitem.masterid), for the items that have one. */
    public static Map<Long, Long> expenseitemIdToMasterId(List<Long> expenseItemIds) {
        Map<Long, Long> result = new HashMap<>();
        if (expenseItemIds == null || expenseItemIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_expenseitem", "id,masterid",
                new QFilter[]{new QFilter("id", "in", expenseItemIds)})) {
            if (row.getLong("masterid") != 0L) {
                result.put(row.getLong("id"), row.getLong("masterid"));
            }
        }
        return result;
    }

    /**
     * Collects, per cost account, the fee sources of its period (params: account id -> period id,
     * "manuorg", "appnum", "report" (MfgFeeImportReport), "eliminPriceList") of the cost centers
     * into fee bills (CollConfigEngine; a source row already collected into the account is left
     * out), stores them through save, submit and audit, writes the report cad_mfgfee_report and
     * releases the accounts' import locks. The result is successful when every source was
     * collected; otherwise falseInfo "confirm" asks whether to open the report.
     */
    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds,
            Map<String, Object> params, String progressId) {
        ExecuteResult result = new ExecuteResult();
        try {
            String appNum = (String) params.get("appnum");
            MfgFeeImportReport report = (MfgFeeImportReport) params.get("report");
            Set<Long> centers = new LinkedHashSet<>();
            for (Object id : costCenterIds == null ? List.of() : costCenterIds) {
                centers.add(Long.valueOf(id.toString()));
            }
            Object manuOrg = params.get("manuorg");
            Long[] manuOrgs = manuOrg == null || Long.valueOf(manuOrg.toString()) == 0L ? null
                    : new Long[]{Long.valueOf(manuOrg.toString())};
            int success = 0;
            int fail = 0;
            List<String> submitErrors = new ArrayList<>();
            List<String> auditErrors = new ArrayList<>();
            for (Long costAccountId : costAccountIds) {
                Object period = params.get(String.valueOf(costAccountId));
                Long periodId = period == null ? 0L : Long.valueOf(period.toString());
                Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(orgId, costAccountId,
                        new ArrayList<>(centers), appNum);
                TransferResult transfer = CollConfigEngine.buildEngine(orgId, costAccountId, periodId, manuOrgs,
                        centers.toArray(new Long[0]), ENTITY, rules, appNum).getTargetDynamicObject(null, null, params);
                dropCollected(costAccountId, transfer);
                CollBillSaver saver = new CollBillSaver("cad_mfgfee_report", report == null ? null : report.getId(),
                        report == null ? null : report.getBillNo(), ENTITY, orgId, costAccountId, periodId, "PCT_MFGFEE",
                        appNum);
                saver.save(transfer);
                result.setReportId(saver.writeReport());
                success += saver.getSuccessQty();
                fail += saver.getFailQty();
                submitErrors.addAll(saver.getSubmitErrors());
                auditErrors.addAll(saver.getAuditErrors());
            }
            result.setSuccessQty(success);
            result.getSuccessInfo().put("Success", String.format(ResManager.loadKDString("引入成功%s张项目费用归集单。",
                    "MfgfeeBillImportHelper_0", "macc-cad-common"), success));
            if (!submitErrors.isEmpty()) {
                result.setSubmitTip(ResManager.loadKDString("提交失败：", "MfgfeeBillImportHelper_1", "macc-cad-common")
                        + String.join("；", submitErrors) + "\r\n");
            }
            if (!auditErrors.isEmpty()) {
                result.setAduitTip(ResManager.loadKDString("审核失败：", "MfgfeeBillImportHelper_2", "macc-cad-common")
                        + String.join("；", auditErrors));
            }
            if (fail > 0) {
                result.setSuccess(false);
                result.getFalseInfo().put("confirm", String.format(ResManager.loadKDString(
                        "引入完成：成功%1$s张，失败%2$s条。是否查看项目费用归集报告？", "MfgfeeBillImportHelper_3",
                        "macc-cad-common"), success, fail));
            }
        } finally {
            for (Long costAccountId : costAccountIds) {
                SimpleMutexHelper.releaseXMutex(LOCK, costAccountId + LOCK);
            }
        }
        return result;
    }

    /** Leaves out the source rows already collected into fee bills of the account. */
    private static void dropCollected(Long costAccountId, TransferResult transfer) {
        for (Map<DynamicObject, DynamicObject> pairs : transfer.getConfigSrcAndTargetBillMap().values()) {
            Iterator<Map.Entry<DynamicObject, DynamicObject>> it = pairs.entrySet().iterator();
            while (it.hasNext()) {
                DynamicObject target = it.next().getValue();
                QFilter filter = new QFilter("costaccount", "=", costAccountId);
                filter.and("srcbilltype", "=", target.getString("srcbilltype"));
                filter.and("srcbillid", "=", target.getString("srcbillid"));
                filter.and("srcbillentryid", "=", target.getLong("srcbillentryid"));
                if (QueryServiceHelper.exists(ENTITY, new QFilter[]{filter})) {
                    it.remove();
                }
            }
        }
    }
}
