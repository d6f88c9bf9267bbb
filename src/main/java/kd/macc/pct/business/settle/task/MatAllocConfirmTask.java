/*
 * Runs the material expense allocation-and-confirm settlement step for one org, cost account and
 * period. After a permission check, it collects unallocated pct_matalloc bills with a positive
 * cost driver and passes them to the PctMatAllocService matAlloc business service. It then
 * confirms the bills found in allocated status, in batches of 200, through the op_confirm
 * operation. A final query counts bills still unallocated or allocated but unconfirmed: any
 * remainder fails the step, otherwise it succeeds. All three queries share the same org, cost
 * account and period filter, so the order allocate, confirm, recount decides what each phase sees.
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.PermissionHelper;

/**
 * 物料费用归集-分配确认
 * <p>
 * 当存在未分配或未确认的物料费用归集单时，执行分配，再执行确认。
 */
public class MatAllocConfirmTask extends AbstractSettleTask {

    @Override
    public CalcSettleResult doExecute() {

        // These context values are read once and reused by the permission check, all three filters
        // and the service call.
        Long costAccountId = context.getCostaccountId();
        Long orgId = context.getOrgId();
        Long periodId = context.getPeriodId();
        String appnum = context.getAppnum();

        // 权限校验：物料费用归集 分配权限
        boolean hasPerm = PermissionHelper.checkPermission(appnum, orgId, "pct_matalloc", "80513208000000ac");
        // Without permission the step fails before any query or service call, and the list jump
        // page is still attached so the user can open the bills.
        if (!hasPerm) {
            CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("当前用户无物料费用归集的分配权限，请联系管理员授权。",
                            "MatAllocConfirmTask_0", "macc-pct"), "");
            result.setJumpPages(getSourcePageParam());
            return result;
        }

        // 阶段一：查询未分配的物料费用归集单并执行分配
        QFilter unAllocFilter = new QFilter("org", "=", orgId)
                .and("costaccount", "=", costAccountId)
                .and("period", "=", periodId)
                .and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue())
                .and("costdriver", ">", 0L);

        // The IDs are kept after allocation because the success branch uses a non-empty list to
        // decide whether to add a remark.
        List<Long> toAllocBillIds = new ArrayList<>();
        // The try-with-resources closes the DataSet after iteration, and only the id column is
        // fetched.
        try (DataSet unAllocDs = QueryServiceHelper.queryDataSet("MatAllocConfirmTask_unalloc",
                "pct_matalloc", "id", unAllocFilter.toArray(), null)) {
            for (Row row : unAllocDs) {
                toAllocBillIds.add(row.getLong("id"));
            }
        }

        // 执行分配
        Long allocReportId = null;
        // When nothing is unallocated the service is not called, allocReportId stays null, and no
        // report page is added.
        if (!toAllocBillIds.isEmpty()) {
            try {
                Map<String, Object> params = new HashMap<>(2);
                params.put("status", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                // Arguments go in the order org, cost account, period, bill ids, params, and
                // params carries the allocated status value.
                Object retObj = DispatchServiceHelper.invokeBizService("macc", "pct",
                        "PctMatAllocService", "matAlloc",
                        new Object[]{orgId, costAccountId, periodId, toAllocBillIds, params});

                // 返回值为 Map 时，从中取分配报告ID
                if (retObj instanceof Map) {
                    // A report id is taken only from a Map holding a Number under "reportId"; any
                    // other return value leaves allocReportId null.
                    Map<?, ?> retMap = (Map<?, ?>) retObj;
                    Object reportIdObj = retMap.get("reportId");
                    if (reportIdObj instanceof Number) {
                        allocReportId = ((Number) reportIdObj).longValue();
                    }
                }
            } catch (Exception ex) {
                // The exception is logged and swallowed, so confirmation still runs, and bills
                // left unallocated are counted in the final check, which fails the step.
                logger.error("物料费用分配执行项分配异常，orgId={}，costAccountId={}", orgId, costAccountId, ex);
            }
        }

        // 阶段二：查询已分配待确认的物料费用归集单并执行确认
        QFilter allocedFilter = new QFilter("org", "=", orgId)
                .and("costaccount", "=", costAccountId)
                .and("period", "=", periodId)
                .and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());

        // This query runs after allocation, so it picks up bills the service just moved to
        // allocated as well as bills allocated earlier.
        List<Long> toConfirmBillIds = new ArrayList<>();
        try (DataSet allocedDs = QueryServiceHelper.queryDataSet("MatAllocConfirmTask_alloced",
                "pct_matalloc", "id", allocedFilter.toArray(), null)) {
            for (Row row : allocedDs) {
                toConfirmBillIds.add(row.getLong("id"));
            }
        }

        int confirmSuccessCount = 0;
        if (!toConfirmBillIds.isEmpty()) {
            // 分批次确认单据
            List<List<Long>> partitions = Lists.partition(new ArrayList<>(toConfirmBillIds), 200);
            for (List<Long> partition : partitions) {
                // A fresh option is built per batch; the variables skip the right check flag,
                // interaction prompts and warnings, and pass the current app number.
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                option.setVariableValue("ignoreinteraction", String.valueOf(true));
                option.setVariableValue("ignorewarn", String.valueOf(true));
                option.setVariableValue("currbizappid", appnum);

                OperationResult confirmResult = OperationServiceHelper.executeOperate(
                        "op_confirm", "pct_matalloc",
                        partition.toArray(new Long[0]), option);

                // Successful pk ids are counted even when a batch partly fails; a failed batch is
                // only logged and later batches still run.
                confirmSuccessCount += confirmResult.getSuccessPkIds().size();
                if (!confirmResult.isSuccess()) {
                    logger.error("物料费用归集单确认失败：{}", confirmResult.getMessage());
                }
            }
        }

        // 最终校验：是否还有未完成的单据
        QFilter remainFilter = new QFilter("org", "=", orgId)
                .and("costaccount", "=", costAccountId)
                .and("period", "=", periodId)
                .and("allocstatus", "in", new String[]{
                        ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue(),
                        ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()
                });

        // Rows are only counted, never read.
        int remainCount = 0;
        try (DataSet remainDs = QueryServiceHelper.queryDataSet("MatAllocConfirmTask_remain",
                "pct_matalloc", "id", remainFilter.toArray(), null)) {
            for (Row row : remainDs) {
                remainCount++;
            }
        }

        CalcSettleResult result;
        // For example, 3 bills left over give a failure whose message reports 3 bills still
        // unfinished.
        if (remainCount > 0) {
            String failMsg = String.format(
                    ResManager.loadKDString("物料费用分配与确认完成，仍有%s条单据未完成分配或确认，请在物料费用归集单列表检查。",
                            "MatAllocConfirmTask_1", "macc-pct"), remainCount);
            result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), failMsg, "");
        } else {
            result = new CalcSettleResult();
            result.setStatus(CalcSettleEnum.SETTLESUB_SUCC.getValue());
            // A period with nothing to allocate and no confirmations gets success without a
            // remark; if allocation ran but nothing was confirmed, the remark reports 0.
            if (!toAllocBillIds.isEmpty() || confirmSuccessCount > 0) {
                result.setRemark(String.format(
                        ResManager.loadKDString("物料费用分配与确认完成，共确认%s条单据。",
                                "MatAllocConfirmTask_2", "macc-pct"), confirmSuccessCount));
            }
        }

        // 添加源页面跳转参数
        result.getJumpPages().addAll(getSourcePageParam());

        // 如果有分配报告，添加报告跳转页
        if (allocReportId != null && allocReportId > 0) {
            // The report page opens cad_allocreport as a single bill by id and is added only for a
            // positive id.
            SettleJumpPage reportPage = new SettleJumpPage();
            reportPage.setName(ResManager.loadKDString("分配报告", "MatAllocConfirmTask_3", "macc-pct"));
            reportPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            reportPage.setSourcepage("cad_allocreport");
            reportPage.getParam().put("id", allocReportId);
            result.getJumpPages().add(reportPage);
        }

        return result;
    }

    /**
     * Builds one list jump page for pct_matalloc, filtered by the context's org and cost account,
     * with source HyperLink; the period is not passed.
     */
    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("物料费用归集单", "MatAllocConfirmTask_4", "macc-pct"));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("pct_matalloc");

        Map<String, Object> param = new HashMap<>(4);
        param.put("org", context.getOrgId());
        param.put("costaccount", context.getCostaccountId());
        param.put("source", "HyperLink");
        page.setParam(param);

        return Collections.singletonList(page);
    }
}
