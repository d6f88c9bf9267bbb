/*
 * Runs the cost-center fee allocation step of a settlement in order: a permission check, a
 * re-import of allocation bills, allocation of unallocated bills, batch confirmation of allocated
 * bills, and a final status built by recounting what is left. doExecute calls the private steps in
 * that order. doImport and doAlloc return either a failure result that ends the run or null to
 * continue. Every step filters by the org, cost account and period read from the shared task
 * context, and each failure carries the list-page link from getSourcePageParam. doAlloc hands the
 * allocation report id back through a one-element array so the final result can link to the
 * report.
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
 * 成本中心间费用分配任务
 * 1、检测当前组织是否有相应的操作权限，无权限返回失败结果
 * 2、分配单数据导入，异常取异常信息作为执行结果，状态为失败，流程终止
 * 3、分配，返回异常，将分配结果作为执行结果，状态为失败，流程终止
 * 4、分批确认已分配的分配单
 * 5、仍有未分配或未确认的单据则结果为失败，否则为成功，显示如“成本中心间费用分配与确认完成，共确认17条单据。”，并且执行结果超链接跳转至 成本中心间费用分配单列表页面，列表展示当前核算组织、成本核算体系为过滤条件的分配单
 **/
public class CostCenterAllocTask extends AbstractSettleTask {


    /**
     * Stops at the first failing step. A confirm batch that fails does not end the run; it shows
     * up later as remaining bills when buildFinalResult recounts.
     */
    @Override
    public CalcSettleResult doExecute() {
        // 1、检测当前组织是否有相应的操作权限
        Long orgId = context.getOrgId();
        Long costAccountId = context.getCostaccountId();
        Long periodId = context.getPeriodId();
        String appnum = context.getAppnum();

        // Checks permission on the allocation bill entity for a permission item given as a literal
        // id. Without it the task fails before taking any lock or touching data.
        boolean hasPerm = PermissionHelper.checkPermission(appnum, orgId, "pct_costcenteralloc",
                "47156aff000000ac");
        if (!hasPerm) {
            CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("无成本中心间费用分配的新增权限，请联系管理员。", "CostCenterAllocTask_0", "macc-pct", new Object[0]),
                    "");
            result.getJumpPages().addAll(getSourcePageParam());
            return result;
        }

        // 2、分配单数据导入
        MfgFeeAllocImportParam importDto = buildImportDto(orgId, costAccountId, periodId, appnum);
        MfgAllocService service = new MfgAllocService();

        // A non-null result means the import failed or was refused. Allocation runs only after
        // this returns null, and it works on whatever unallocated bills exist after the import.
        CalcSettleResult importFailResult = doImport(service, importDto, orgId, costAccountId);
        if (importFailResult != null) {
            return importFailResult;
        }

        // 3、分配，返回异常，将分配结果作为执行结果，状态为失败
        long[] allocReportIdHolder = {0L};
        // The one-element array lets doAlloc return a failure result and also pass out the report
        // id. It stays 0 when no report is produced, and buildFinalResult then adds no report
        // link.
        CalcSettleResult allocFailResult = doAlloc(service, orgId, costAccountId, periodId, appnum, allocReportIdHolder);
        if (allocFailResult != null) {
            return allocFailResult;
        }

        // 4、分批确认已分配的分配单
        int confirmSuccessCount = doConfirm(orgId, costAccountId, periodId, appnum);

        // 5、综合结果，执行结果超链接跳转至成本中心间费用分配单列表页面
        return buildFinalResult(orgId, costAccountId, periodId, confirmSuccessCount, allocReportIdHolder[0]);
    }

    // ==================== 步骤2：分配单数据导入 ====================

    /**
     * 分配单数据导入：已有数据时，判断分配单及下游分配单是否已生成凭证、分配单是否有已确认的数据；
     * 校验通过后删除关联数据；执行导入操作。
     *
     * @param service     成本分配服务
     * @param importDto   导入参数
     * @param orgId       核算组织ID
     * @param costAccountId 成本核算体系ID
     * @return 导入失败时返回 CalcSettleResult，导入成功返回 null
     */
    private CalcSettleResult doImport(MfgAllocService service, MfgFeeAllocImportParam importDto,
                                      Long orgId, Long costAccountId) {
        // 导入前加公共锁
        String lockErr = SimpleMutexHelper.mfgCheckAndRequireXMutex("pctcobetweenimport", costAccountId);
        // A non-null message means the exclusive lock for this cost account could not be taken.
        // The message becomes the failure remark and nothing is imported.
        if (lockErr != null) {
            CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), lockErr, "");
            result.getJumpPages().addAll(getSourcePageParam());
            return result;
        }

        // The finally block runs on every path past this point, including the early returns and
        // the handled import exception.
        try {
            // Checked with no status given. The voucher and confirmation checks and the deletion
            // below run only when this reports existing data.
            boolean isHasData = service.isBillHasDataFilterByCostCenter(importDto, "pct_costcenteralloc", null);
            if (isHasData) {
                // 判断分配单是否已生成凭证
                boolean isGenVou = service.isBillGenVounumsFilterByCostCenter(importDto, "pct_costcenteralloc");
                if (isGenVou) {
                    CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                            ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。", "CostCenterAllocTask_1", "macc-pct", new Object[0]), "");
                    result.getJumpPages().addAll(getSourcePageParam());
                    return result;
                }

                // 判断下游分配单是否生成凭证
                boolean isReaGenVou = service.isBillGenVounumsFilterByCostCenter(importDto, "pct_costcenterinalloc");
                // A voucher on the downstream entity also blocks re-import, even when the
                // allocation bills themselves have none.
                if (isReaGenVou) {
                    CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                            ResManager.loadKDString("下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。", "CostCenterAllocTask_2", "macc-pct", new Object[0]), "");
                    result.getJumpPages().addAll(getSourcePageParam());
                    return result;
                }

                // 判断分配单是否拥有已确认的数据，如果有提示
                boolean isUnConfirmData = service.isBillHasDataFilterByCostCenter(importDto, "pct_costcenteralloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
                // Asks for bills in confirmed status. Any one of them blocks re-import, so every
                // bill must be unconfirmed first.
                if (isUnConfirmData) {
                    CalcSettleResult result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                            ResManager.loadKDString("数据导入失败，当前分配单需要全部反确认，才能重新导入数据。", "CostCenterAllocTask_3", "macc-pct", new Object[0]), "");
                    result.getJumpPages().addAll(getSourcePageParam());
                    return result;
                }

                // 删除之前关联生成的单据
                service.deleteBetweenAndRelaBills(importDto, Boolean.TRUE);
            }

            // 执行导入
            ExecuteResult result;
            // An exception from the import is logged and turned into a failure result whose remark
            // embeds the exception message, so it does not escape the task.
            try {
                result = service.feeAllocBetweenCostCenterImport(importDto, null);
            } catch (Exception e) {
                logger.error("成本中心间费用分配-引入异常，orgId={}，costAccountId={}", orgId, costAccountId, e);
                CalcSettleResult err = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                        String.format(ResManager.loadKDString("成本中心间费用分配引入失败：%s。", "CostCenterAllocTask_4", "macc-pct", new Object[0]), e.getMessage()), "");
                err.getJumpPages().addAll(getSourcePageParam());
                return err;
            }

            // A result that is not successful but has no Error entry counts as a successful
            // import, and the task goes on to allocation.
            if (!result.isSuccess() && result.getFalseInfo().containsKey("Error")) {
                CalcSettleResult err = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                        (String) result.getFalseInfo().get("Error"), "");
                err.getJumpPages().addAll(getSourcePageParam());
                return err;
            }

            // Null tells doExecute to continue with allocation.
            return null;
        } finally {
            // 导入后释放公共锁
            SimpleMutexHelper.releaseXMutex("pctcobetweenimport",
                    costAccountId + "pctcobetweenimport");
        }
    }

    // ==================== 步骤3：分配 ====================

    /**
     * 分配：查询未分配状态的成本中心间费用分配单，执行分配操作。
     *
     * @param service          成本分配服务
     * @param orgId            核算组织ID
     * @param costAccountId    成本核算体系ID
     * @param periodId         期间ID
     * @param appnum           应用编码
     * @param allocReportIdHolder 用于返回分配报告ID的数组（传入传出参数）
     * @return 分配失败时返回 CalcSettleResult，成功返回 null
     */
    private CalcSettleResult doAlloc(MfgAllocService service, Long orgId, Long costAccountId,
                                     Long periodId, String appnum, long[] allocReportIdHolder) {
        // 筛选未分配状态且当前核算组织、成本核算体系的所有数据
        List<Long> unAllocIds = getBillIdsByStatus(orgId, costAccountId, periodId,
                "pct_costcenteralloc",
                ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());

        // Having no unallocated bills is not an error. The task moves on to confirmation, and the
        // report id stays 0.
        if (unAllocIds.isEmpty()) {
            return null;
        }

        try {
            MfgAllocResult allocResult = service.doCcAlloc(unAllocIds, appnum, null);
            // Only a positive report id is kept, so a null or zero id leaves the holder at 0.
            if (allocResult.getReportId() != null && allocResult.getReportId() > 0) {
                allocReportIdHolder[0] = allocResult.getReportId();
            }

            // Verification messages mean failure even when a report id was stored above. That id
            // is then never linked, because the run ends here.
            if (allocResult.getVerifyMsgs() != null && !allocResult.getVerifyMsgs().isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // Each message is followed by CRLF, so messages A and B give the remark
                // A\r\nB\r\n.
                allocResult.getVerifyMsgs().forEach(msg -> sb.append(msg).append("\r\n"));
                CalcSettleResult err = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), sb.toString(), "");
                err.getJumpPages().addAll(getSourcePageParam());
                return err;
            }
        } catch (Exception e) {
            // Exceptions from the allocation service are logged with org and cost account and
            // returned as a failure result rather than thrown.
            logger.error("成本中心间费用分配-分配异常，orgId={}，costAccountId={}", orgId, costAccountId, e);
            CalcSettleResult err = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    String.format(ResManager.loadKDString("成本中心间费用分配失败：%s。", "CostCenterAllocTask_5", "macc-pct", new Object[0]), e.getMessage()), "");
            err.getJumpPages().addAll(getSourcePageParam());
            return err;
        }

        return null;
    }

    // ==================== 步骤4：确认 ====================

    /**
     * 循环确认已分配成功的分配单，返回确认成功的件数。
     *
     * @param orgId         核算组织ID
     * @param costAccountId 成本核算体系ID
     * @param periodId      期间ID
     * @param appnum        应用编码
     * @return 确认成功的件数
     */
    private int doConfirm(Long orgId, Long costAccountId, Long periodId, String appnum) {
        // Only bills in allocated status are confirmed. Bills still unallocated after doAlloc are
        // left for buildFinalResult to count.
        List<Long> allocedIds = getBillIdsByStatus(orgId, costAccountId, periodId,
                "pct_costcenteralloc",
                ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());

        int successCount = 0;
        if (allocedIds.isEmpty()) {
            return successCount;
        }

        // Ids are confirmed in batches of 200, so 450 ids give batches of 200, 200 and 50.
        List<List<Long>> partitions = Lists.partition(new ArrayList<>(allocedIds), 200);
        for (List<Long> partition : partitions) {
            OperateOption option = OperateOption.create();
            // Each batch gets a fresh option with the ishasright flag set to true and appnum
            // passed as currbizappid.
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("currbizappid", appnum);
            OperationResult confirmResult = OperationServiceHelper.executeOperate("op_confirm",
                    "pct_costcenteralloc", partition.toArray(new Long[0]), option);
            // Successful ids are counted even from a batch that fails overall. A failed batch is
            // only logged, and the loop continues with the next batch.
            successCount += confirmResult.getSuccessPkIds().size();
            if (!confirmResult.isSuccess()) {
                logger.error("成本中心间费用分配单确认失败：{}", confirmResult.getMessage());
            }
        }

        return successCount;
    }

    // ==================== 步骤5：综合结果返回 ====================

    /**
     * 构建最终执行结果。
     *
     * @param orgId              核算组织ID
     * @param costAccountId      成本核算体系ID
     * @param periodId           期间ID
     * @param confirmSuccessCount 确认成功的件数
     * @param allocReportId      分配报告ID（拼接的超链接，无报告时为0）
     * @return 最终执行结果
     */
    private CalcSettleResult buildFinalResult(Long orgId, Long costAccountId, Long periodId,
                                              int confirmSuccessCount, long allocReportId) {
        CalcSettleResult result;
        // 有一张未分配或未确认则为失败
        long remainCount = countBillsByStatusIn(orgId, costAccountId, periodId,
                "pct_costcenteralloc",
                new String[]{ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue(), ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()});

        // The count is read fresh over unallocated and allocated bills. For example, 3 bills left
        // allocated after a failed confirm batch give a failure that reports 3, whatever
        // confirmSuccessCount is.
        if (remainCount > 0) {
            String failMsg = String.format(ResManager.loadKDString("成本中心间费用分配与确认完成，仍有%s条单据未完成分配或确认，请在成本中心间费用分配单列表检查。", "CostCenterAllocTask_6", "macc-pct", new Object[0]), remainCount);
            result = getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), failMsg, "");
        } else {
            // With nothing remaining the status is success. When confirmSuccessCount is 0, as when
            // there were no bills at all, no remark is set.
            result = new CalcSettleResult();
            result.setStatus(CalcSettleEnum.SETTLESUB_SUCC.getValue());
            if (confirmSuccessCount > 0) {
                result.setRemark(String.format(ResManager.loadKDString("成本中心间费用分配与确认完成，共确认%s条单据。", "CostCenterAllocTask_7", "macc-pct", new Object[0]), confirmSuccessCount));
            }
        }

        // 执行结果超链接跳转至成本中心间费用分配单列表页面
        result.getJumpPages().addAll(getSourcePageParam());

        // 分配有报告，拼接分配报告超链接
        if (allocReportId > 0) {
            // The report link goes after the list link and is added for failure results from this
            // method too. It opens the cad_allocreport bill by its id.
            SettleJumpPage reportPage = new SettleJumpPage();
            reportPage.setName(ResManager.loadKDString("分配报告", "CostCenterAllocTask_8", "macc-pct", new Object[0]));
            reportPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            reportPage.setSourcepage("cad_allocreport");
            reportPage.getParam().put("id", allocReportId);
            result.getJumpPages().add(reportPage);
        }

        return result;
    }

    // ==================== 辅助方法 ====================

    /**
     * 构建导入参数 DTO。
     */
    private MfgFeeAllocImportParam buildImportDto(Long orgId, Long costAccountId, Long periodId, String appnum) {
        MfgFeeAllocImportParam importDto = new MfgFeeAllocImportParam();
        importDto.setOrg(orgId);
        importDto.setCostaccount(costAccountId);
        importDto.setPeriod(periodId);
        importDto.setAppnum(appnum);
        // Factory mode is switched off and the entity type is fixed to the allocation bill, so the
        // import only targets that entity.
        importDto.setEnableFactory(false);
        importDto.setEntityType("pct_costcenteralloc");
        return importDto;
    }

    /**
     * 根据 allocstatus 查询单据ID列表。
     */
    private List<Long> getBillIdsByStatus(Long orgId, Long costAccountId, Long periodId,
                                          String entityName, String allocStatus) {
        List<Long> ids = new ArrayList<>();
        // Filters on org, cost account, period and one exact status. The query name includes the
        // status, so each status gets its own query name.
        QFilter filter = new QFilter("org", "=", orgId)
                .and("costaccount", "=", costAccountId)
                .and("period", "=", periodId)
                .and("allocstatus", "=", allocStatus);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "CostCenterAllocTask_getBillIds_" + allocStatus,
                entityName, "id", filter.toArray(), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Column 0 is id, the only field selected.
                ids.add(row.getLong(0));
            }
        }
        return ids;
    }

    /**
     * 统计满足指定状态集合的单据数。
     */
    private long countBillsByStatusIn(Long orgId, Long costAccountId, Long periodId,
                                      String entityName, String[] statuses) {
        // The in filter matches any of the given statuses.
        QFilter filter = new QFilter("org", "=", orgId)
                .and("costaccount", "=", costAccountId)
                .and("period", "=", periodId)
                .and("allocstatus", "in", statuses);
        long count = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "CostCenterAllocTask_countRemain", entityName, "id", filter.toArray(), null)) {
            // Rows are counted by walking the dataset, since only ids are selected. An empty
            // result gives 0.
            while (ds.hasNext()) {
                ds.next();
                count++;
            }
        }
        return count;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        // Builds the single list-page link attached to results. It filters by the context org and
        // cost account but not by period, and passes source as HyperLink.
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("成本中心间费用分配单", "CostCenterAllocTask_9", "macc-pct", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("pct_costcenteralloc");
        Map<String, Object> param = new HashMap<>(4);
        param.put("org", context.getOrgId());
        param.put("costaccount", context.getCostaccountId());
        param.put("source", "HyperLink");
        page.setParam(param);
        return Collections.singletonList(page);
    }
}
