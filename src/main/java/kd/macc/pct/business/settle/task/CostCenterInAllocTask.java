/*
 * Runs the in-cost-center fee allocation step of the settlement flow for the context's org, cost
 * account and period. doExecute checks permission, then calls doImport, doAlloc, doConfirm and
 * buildFinalResult in that order, and stops at the first step that returns a non-null failure
 * result. doImport rebuilds the pct_costcenterinalloc bills under an exclusive lock keyed by cost
 * account. doAlloc allocates the bills still in unallocated status, and doConfirm confirms those
 * in allocated status. buildFinalResult counts the bills left in either status to choose success
 * or failure, and each result it builds carries a jump page to the bill list.
 */
package kd.macc.pct.business.settle.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.pct.business.feealloc.MfgAllocService;

/**
 * 结算流程-成本中心内部费用分配
 */
public class CostCenterInAllocTask extends AbstractSettleTask {
    /**
     * Called by the settlement framework. The org, cost account and period read from the context
     * scope every query and the import parameter, so all steps act on the same set of bills.
     */
    public CalcSettleResult doExecute() {
        Long orgId = this.context.getOrgId();
        Long costAccountId = this.context.getCostaccountId();
        Long periodId = this.context.getPeriodId();
        String appnum = this.context.getAppnum();
        // no right
        boolean hasPerm = PermissionHelper.checkPermission(appnum, orgId,"pct_costcenterinalloc", "47156aff000000ac");
        // Without the permission nothing is imported or changed, and the step returns a failure
        // pointing at the bill list.
        if(!hasPerm){
            CalcSettleResult calcSettleResult = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("无成本中心内费用分配的新增权限，请联系管理员。", "CostCenterInAllocTask_0", "macc-pct"), "");
            calcSettleResult.getJumpPages().addAll(getSourcePageParam());
            return calcSettleResult;
        }
        // The import parameter and the single service instance built here are shared by doImport
        // and doAlloc.
        MfgFeeAllocImportParam importDto = this.buildImportDto(orgId, costAccountId, periodId, appnum);
        MfgAllocService service = new MfgAllocService();
        CalcSettleResult failResult = this.doImport(service, importDto, orgId, costAccountId);
        if (failResult != null) {
            return failResult;
        }
        // holder for the allocation report id filled in by doAlloc
        long[] allocReportId = new long[]{0L};
        // doAlloc writes the report id into allocReportId[0] only when allocation returns a
        // positive id. Otherwise the holder stays 0, and buildFinalResult then adds no report jump
        // page.
        failResult = this.doAlloc(service, orgId, costAccountId, periodId, appnum, allocReportId);
        if (failResult != null) {
            return failResult;
        }
        // Confirmation failures do not stop the flow; they only lower confirmSuccessCount. Any
        // bill left unconfirmed is caught by the remaining count in buildFinalResult.
        int confirmSuccessCount = this.doConfirm(orgId, costAccountId, periodId, appnum);
        CalcSettleResult calcSettleResult = this.buildFinalResult(orgId, costAccountId, periodId, confirmSuccessCount, allocReportId[0]);
        return calcSettleResult;
    }

    /**
     * Returns null when the flow may continue and a failure result otherwise. Existing bills for
     * the period block a re-import if they already have vouchers or if any are confirmed;
     * otherwise they are deleted before a fresh import.
     */
    private CalcSettleResult doImport(MfgAllocService service, MfgFeeAllocImportParam importDto, Long orgId, Long costAccountId) {
        // A non-null message means the lock for this cost account could not be taken. The method
        // returns before the try block, so the release in finally only runs once the lock is held.
        String errMsg = SimpleMutexHelper.mfgCheckAndRequireXMutex("pctcoinnerimport", costAccountId);
        if (errMsg != null) {
            CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), errMsg, "");
            result.getJumpPages().addAll(getSourcePageParam());
            return result;
        }
        try {
            // A null status checks for bills in any status, so the voucher and confirmed checks
            // run only when bills already exist.
            if (service.isBillHasDataFilterByCostCenter(importDto, "pct_costcenterinalloc", null)) {
                if (service.isBillGenVounumsFilterByCostCenter(importDto, "pct_costcenterinalloc")) {
                    CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                            ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。",
                                "CostCenterInAllocTask_1", "macc-pct"), "");
                    result.getJumpPages().addAll(getSourcePageParam());
                    return result;
                }
                if (service.isBillHasDataFilterByCostCenter(importDto, "pct_costcenterinalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                            ResManager.loadKDString("导入数据失败：当前分配单需要全部反确认，才能重新导入数据；请先进行反确认操作。",
                                "CostCenterInAllocTask_2", "macc-pct"), "");
                    result.getJumpPages().addAll(getSourcePageParam());
                    return result;
                }
                // Old bills are deleted only after both checks pass, so bills with vouchers or in
                // confirmed status are never removed here.
                service.deleteInnerCostcenterBills(importDto);
            }
            ExecuteResult importResult;
            try {
                // The exception is caught here so it becomes a failure result carrying its message
                // instead of leaving the task; the finally block still releases the lock.
                importResult = service.feeAllocInnerCostCenterImport(importDto, null, 1);
            } catch (Exception e) {
                logger.error("成本中心内费用分配-引入异常，orgId={}，costAccountId={}", orgId, costAccountId, e);
                CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                        String.format(ResManager.loadKDString("成本中心内费用分配引入失败：%s。",
                            "CostCenterInAllocTask_3", "macc-pct"), e.getMessage()), "");
                result.getJumpPages().addAll(getSourcePageParam());
                return result;
            }
            // An unsuccessful import with no "Error" entry in its false info falls through to
            // return null, so the flow goes on to allocation.
            if (!importResult.isSuccess()) {
                if (importResult.getFalseInfo().containsKey("Error")) {
                    CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), (String)importResult.getFalseInfo().get("Error"), "");
                    result.getJumpPages().addAll(getSourcePageParam());
                    return result;
                }
            }
            return null;
        } finally {
            // Runs on every exit from the try block, including the early failure returns.
            SimpleMutexHelper.releaseXMutex("pctcoinnerimport", costAccountId + "pctcoinnerimport");
        }
    }

    /**
     * Allocates only bills in unallocated status; with none it returns null and leaves the report
     * id at 0. Verification messages or an exception become a failure result that ends doExecute.
     */
    private CalcSettleResult doAlloc(MfgAllocService service, Long orgId, Long costAccountId, Long periodId, String appnum, long[] allocReportId) {
        List<Long> billIds = this.getBillIdsByStatus(orgId, costAccountId, periodId, "pct_costcenterinalloc", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        if (billIds.isEmpty()) {
            return null;
        }
        try {
            MfgAllocResult result = service.doAlloc(billIds, appnum, null);
            // Only a positive id is kept; a null or zero id leaves the holder unchanged.
            if (result.getReportId() != null && result.getReportId() > 0L) {
                allocReportId[0] = result.getReportId();
            }
            if (result.getVerifyMsgs() == null || result.getVerifyMsgs().isEmpty()) {
                return null;
            }
            // Each verification message is followed by CRLF, so the messages "A" and "B" give "A",
            // CRLF, "B", CRLF as the failure text.
            StringBuilder sb = new StringBuilder();
            result.getVerifyMsgs().forEach((msg) -> {
                sb.append(msg).append("\r\n");
            });
            CalcSettleResult calcSettleResult = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), sb.toString(), "");
            calcSettleResult.getJumpPages().addAll(getSourcePageParam());
            return calcSettleResult;
        } catch (Exception e) {
            logger.error("成本中心内费用分配-分配异常，orgId={}，costAccountId={}", orgId, costAccountId, e);
            CalcSettleResult calcSettleResult = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    String.format(ResManager.loadKDString("成本中心内费用分配失败：%s。", "CostCenterInAllocTask_4", "macc-pct"), e.getMessage()), "");
            calcSettleResult.getJumpPages().addAll(getSourcePageParam());
            return calcSettleResult;
        }
    }

    /**
     * Confirms bills in allocated status through the op_confirm operation and returns how many
     * were confirmed; with an empty list it returns 0 without calling the operation.
     */
    private int doConfirm(Long orgId, Long costAccountId, Long periodId, String appnum) {
        List<Long> billIds = this.getBillIdsByStatus(orgId, costAccountId, periodId, "pct_costcenterinalloc", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        int successCount = 0;
        if (billIds.isEmpty()) {
            return successCount;
        }
        // Each operation call gets at most 200 ids; for example, 450 ids give batches of 200, 200
        // and 50.
        List<List<Long>> idGroups = Lists.partition(new ArrayList<>(billIds), 200);

        for (List<Long> ids : idGroups) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("currbizappid", appnum);
            OperationResult confirmResult = OperationServiceHelper.executeOperate("op_confirm", "pct_costcenterinalloc", ids.toArray(new Long[0]), option);
            // Each batch adds its successful pk ids, so a partly failed batch still counts the
            // bills it confirmed. A failed batch is only logged, and the loop goes on with the
            // next batch.
            successCount += confirmResult.getSuccessPkIds().size();
            if (!confirmResult.isSuccess()) {
                logger.error("成本中心内费用分配单确认失败：{}", confirmResult.getMessage());
            }
        }
        return successCount;
    }

    /**
     * Any bill still unallocated or allocated makes the step fail with that count; otherwise it
     * succeeds. For example, 3 bills left give a failure naming 3. With 0 left and 5 confirmed,
     * the result is success with a remark of 5, and with 0 left and 0 confirmed it is success with
     * no remark.
     */
    private CalcSettleResult buildFinalResult(Long orgId, Long costAccountId, Long periodId, int confirmSuccessCount, long allocReportId) {
        long remainCount = this.countBillsByStatusIn(orgId, costAccountId, periodId, "pct_costcenterinalloc",
                new String[]{ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue(), ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()});
        CalcSettleResult calcSettleResult;
        if (remainCount > 0L) {
            String failMsg = String.format(ResManager.loadKDString("成本中心内费用分配与确认完成，仍有%s条单据未完成分配或确认，请在成本中心内费用分配单列表检查。",
                "CostCenterInAllocTask_5", "macc-pct"), remainCount);
            calcSettleResult = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), failMsg, "");
        } else {
            calcSettleResult = new CalcSettleResult();
            calcSettleResult.setStatus(CalcSettleEnum.SETTLESUB_SUCC.getValue());
            if (confirmSuccessCount > 0) {
                calcSettleResult.setRemark(String.format(ResManager.loadKDString("成本中心内费用分配与确认完成，共确认%s条单据。",
                    "CostCenterInAllocTask_6", "macc-pct"), confirmSuccessCount));
            }
        }
        // The bill list page is added in both branches; the report page follows it only for a
        // positive report id.
        calcSettleResult.getJumpPages().addAll(getSourcePageParam());
        if (allocReportId > 0L) {
            SettleJumpPage reportPage = new SettleJumpPage();
            reportPage.setName(ResManager.loadKDString("分配报告", "CostCenterInAllocTask_7", "macc-pct"));
            reportPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            reportPage.setSourcepage("cad_allocreport");
            reportPage.getParam().put("id", allocReportId);
            calcSettleResult.getJumpPages().add(reportPage);
        }
        return calcSettleResult;
    }

    /**
     * Targets the pct_costcenterinalloc entity, with factory handling and bill merging switched
     * off.
     */
    private MfgFeeAllocImportParam buildImportDto(Long orgId, Long costAccountId, Long periodId, String appnum) {
        MfgFeeAllocImportParam importDto = new MfgFeeAllocImportParam();
        importDto.setOrg(orgId);
        importDto.setCostaccount(costAccountId);
        importDto.setPeriod(periodId);
        importDto.setAppnum(appnum);
        importDto.setEnableFactory(false);
        importDto.setMergeBill(false);
        importDto.setEntityType("pct_costcenterinalloc");
        return importDto;
    }

    /**
     * Returns the ids of bills of the given entity that match the org, cost account, period and
     * one allocation status, or an empty list when none match.
     */
    private List<Long> getBillIdsByStatus(Long orgId, Long costAccountId, Long periodId, String entityName, String allocStatus) {
        List<Long> billIds = new ArrayList<>();
        QFilter filter = (new QFilter("org", "=", orgId)).and("costaccount", "=", costAccountId).and("period", "=", periodId).and("allocstatus", "=", allocStatus);

        // The status is part of the query name, so the unallocated and allocated lookups run under
        // distinct names.
        DataSet ds = QueryServiceHelper.queryDataSet("CostCenterInAllocTask_getBillIds_" + allocStatus, entityName,
                "id", filter.toArray(), null);
        Throwable e = null;

        // Works like try-with-resources: the data set is always closed. If reading failed, an
        // error from close is attached to the read error as suppressed instead of replacing it.
        try {
            while(ds.hasNext()) {
                Row row = ds.next();
                billIds.add(row.getLong(0));
            }
        } catch (Throwable queryError) {
            e = queryError;
            throw queryError;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }
        return billIds;
    }

    /**
     * Counts rows by walking the data set one row at a time, for bills whose status is any of the
     * given values. It closes the data set the same way as getBillIdsByStatus.
     */
    private long countBillsByStatusIn(Long orgId, Long costAccountId, Long periodId, String entityName, String[] allocStatuses) {
        QFilter filter = (new QFilter("org", "=", orgId)).and("costaccount", "=", costAccountId)
                .and("period", "=", periodId).and("allocstatus", "in", allocStatuses);
        long count = 0L;
        DataSet ds = QueryServiceHelper.queryDataSet("CostCenterInAllocTask_countRemain", entityName, "id", filter.toArray(), null);
        Throwable e = null;
        try {
            while(ds.hasNext()) {
                ds.next();
                count++;
            }
        } catch (Throwable e2) {
            e = e2;
            throw e2;
        }finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable e2) {
                        e.addSuppressed(e2);
                    }
                } else {
                    ds.close();
                }
            }
        }
        return count;
    }

    /**
     * Builds one list-page jump filtered by the context's org and cost account, with a fixed
     * source value of HyperLink. Every result this task returns includes it.
     */
    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage jumpPage = new SettleJumpPage();
        jumpPage.setName(ResManager.loadKDString("成本中心内费用分配单", "CostCenterInAllocTask_8", "macc-pct"));
        jumpPage.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        jumpPage.setSourcepage("pct_costcenterinalloc");
        Map<String, Object> param = new HashMap<>(4);
        param.put("org", this.context.getOrgId());
        param.put("costaccount", this.context.getCostaccountId());
        param.put("source", "HyperLink");
        jumpPage.setParam(param);
        return Collections.singletonList(jumpPage);
    }
}
