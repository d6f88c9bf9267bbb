/*
 * Flags the current org, cost account and period when the material fee allocation or the
 * cost-center internal allocation was audited at or after the latest audit of the project cost
 * carry-forward. doCheck first gets the carry-forward's latest audit time and stops there if none
 * exists. Otherwise it looks up the org and cost account names and runs the two allocation checks.
 * Each check appends a detail entry to the single-check context's shared list. If that list ends
 * up non-empty, doCheck marks the check failed with a summary message.
 */
package kd.macc.pct.common.check;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

/**
 * 检查校验项：项目费用结转-分配检查
 *
 * 检查逻辑：
 * 1. 获取项目费用结转单的最大审核时间（maxCarryOverAuditDate）
 * 2. 获取物料费用分配和成本中心内部分配的最大审核时间
 * 3. 如果以上两个时间中任一个 >= 项目费用结转单的最大审核时间，则验证不通过
 */
public class ProjCostCarryForwardAllocCheckAction extends AbstractSingleCalcCheckAction {

    private static final Log logger = LogFactory.getLog(ProjCostCarryForwardAllocCheckAction.class);

    @Override
    protected void doCheck() {

        CalcCheckContext context = getContext();

        // 1. 查询项目费用结转单的最大审核时间
        Date maxCarryOverAuditDate = queryMaxCarryOverAuditDate(context);
        logger.info("项目费用结转最大审核时间：maxCarryOverAuditDate={}，orgId={}, costAccountId={}, periodId={}",
                maxCarryOverAuditDate, context.getOrgId(), context.getCostAccountId(), context.getPeriodId());

        // 如果不存在有效的项目费用结转单，则跳过校验
        if (maxCarryOverAuditDate == null) {
            logger.info("当期不存在有效的项目费用结转单，检查通过。orgId={}, costAccountId={}, periodId={}",
                    context.getOrgId(), context.getCostAccountId(), context.getPeriodId());
            // Returning here leaves the pass flag and result text as the context already had them,
            // and the allocation tables are never queried.
            return;
        }

        // 获取组织名称、成本账簿名称用于详细描述
        String[] orgAndAcctName = queryOrgAndCostAccountName(context);
        // Each entry is an empty string when the org or cost account id matches no record, so the
        // messages still format.
        String orgName = orgAndAcctName[0];
        String acctName = orgAndAcctName[1];

        // 2. 检查物料费用分配
        checkMatAllocTime(context, maxCarryOverAuditDate, orgName, acctName);

        // 3. 检查成本中心内部分配
        checkCcInnerDispatchTime(context, maxCarryOverAuditDate, orgName, acctName);

        // 最终检查结果
        if (!getSingleCheckContext().getCheckDetailResult().isEmpty()) {
            // The count is the size of the detail list. If both allocations were audited at or
            // after the carry-forward, the two checks here add two entries, so the message reports
            // 2.
            String result = String.format(
                    ResManager.loadKDString("存在%s项费用分配时点晚于项目费用结转时点。",
                            "ProjCostCarryForwardAllocCheckAction_0", "macc-pct", new Object[0]),
                    getSingleCheckContext().getCheckDetailResult().size());
            getSingleCheckContext().setPass(false);
            getSingleCheckContext().setCheckResult(result);
        }
    }

    /**
     * 检查物料费用分配
     */
    private void checkMatAllocTime(CalcCheckContext context, Date maxCarryOverAuditDate,
                                   String orgName, String acctName) {
        // A null date means no audited material allocation row exists for this exact period, and
        // no comparison is made.
        Date matAllocAuditDate = queryMaxMatAllocAuditDate(context);
        logger.info("物料费用分配最大审核时间：maxMatAllocAuditDate={}，orgId={}, costAccountId={}, periodId={}",
                matAllocAuditDate, context.getOrgId(), context.getCostAccountId(), context.getPeriodId());

        if (matAllocAuditDate == null) {
            return;
        }

        // !before means "at or after", so equal times also fail. For example, carry-forward
        // audited at 10:00 and allocation audited at 10:00 adds an entry.
        if (!matAllocAuditDate.before(maxCarryOverAuditDate)) {
            logger.info("物料费用分配时点晚于或等于项目费用结转时点。orgId={}, costAccountId={}, periodId={}",
                    context.getOrgId(), context.getCostAccountId(), context.getPeriodId());

            String checkDetailResult = String.format(
                    ResManager.loadKDString("核算组织%1$s成本账簿%2$s“物料费用分配”时点晚于“项目费用结转”时点，请确认数据是否变化，如变化则需要重新执行“项目费用结转”。",
                            "ProjCostCarryForwardAllocCheckAction_1", "macc-pct", new Object[0]),
                    orgName, acctName);
            CalcCheckDetailResultInfo detailResultInfo = new CalcCheckDetailResultInfo();
            detailResultInfo.setCheckDetailResult(checkDetailResult);
            // Appending to the shared list is what doCheck later counts to decide pass or fail.
            getSingleCheckContext().getCheckDetailResult().add(detailResultInfo);
        }
    }

    /**
     * 检查成本中心内部分配
     */
    private void checkCcInnerDispatchTime(CalcCheckContext context, Date maxCarryOverAuditDate,
                                          String orgName, String acctName) {
        // Mirrors the material allocation check, but reads the cost-center internal allocation
        // table and uses its own message key.
        Date ccInnerAuditDate = queryMaxCcInnerDispatchAuditDate(context);
        logger.info("成本中心内分配最大审核时间：maxCcInnerAuditDate={}，orgId={}, costAccountId={}, periodId={}",
                ccInnerAuditDate, context.getOrgId(), context.getCostAccountId(), context.getPeriodId());

        if (ccInnerAuditDate == null) {
            return;
        }

        // Equal audit times fail here as well, because only a strictly earlier allocation audit
        // passes.
        if (!ccInnerAuditDate.before(maxCarryOverAuditDate)) {
            logger.info("成本中心内分配时点晚于或等于项目费用结转时点。orgId={}, costAccountId={}, periodId={}",
                    context.getOrgId(), context.getCostAccountId(), context.getPeriodId());

            String checkDetailResult = String.format(
                    ResManager.loadKDString("核算组织%1$s成本账簿%2$s“成本中心内分配”时点晚于“项目费用结转”时点，请确认数据是否变化，如变化则需要重新执行“项目费用结转”。",
                            "ProjCostCarryForwardAllocCheckAction_2", "macc-pct", new Object[0]),
                    orgName, acctName);
            CalcCheckDetailResultInfo detailResultInfo = new CalcCheckDetailResultInfo();
            detailResultInfo.setCheckDetailResult(checkDetailResult);
            getSingleCheckContext().getCheckDetailResult().add(detailResultInfo);
        }
    }

    /**
     * 查询项目费用结转单的最大审核时间
     * 可能有多个记录，取最大审核时间
     */
    private Date queryMaxCarryOverAuditDate(CalcCheckContext context) {
        // A carry-forward record matches when the current period id lies between its startperiod
        // and endperiod ids. The two allocation queries instead require an exact period match.
        QFilter orgFilter = new QFilter("org", "=", context.getOrgId());
        QFilter costAccountFilter = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter startPeriodFilter = new QFilter("startperiod", "<=", context.getPeriodId());
        QFilter endPeriodFilter = new QFilter("endperiod", ">=", context.getPeriodId());
        // Rows without an audit date are excluded, so unaudited records never count toward the
        // maximum.
        QFilter auditDateFilter = new QFilter("auditdate", "!=", null);

        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("queryMaxCarryOverAuditDate"),
                "pct_feetransresult",
                "org,auditdate",
                new QFilter[]{orgFilter, costAccountFilter, startPeriodFilter, endPeriodFilter, auditDateFilter},
                null)) {
            // The filter pins a single org, so grouping by org yields at most one row: the latest
            // auditdate among the matching records.
            DataSet maxDs = ds.groupBy(new String[]{"org"}).max("auditdate", "maxauditdate").finish();
            if (maxDs.hasNext()) {
                Row row = maxDs.next();
                Date maxDate = row.getDate("maxauditdate");
                // The grouped result is closed before returning. The source dataset is closed by
                // try-with-resources.
                maxDs.close();
                return maxDate;
            }
            maxDs.close();
        }
        // Null here means no audited carry-forward record matched, which doCheck treats as nothing
        // to check.
        return null;
    }

    /**
     * 查询物料费用分配的最大审核时间
     */
    private Date queryMaxMatAllocAuditDate(CalcCheckContext context) {
        QFilter orgFilter = new QFilter("org", "=", context.getOrgId());
        QFilter costAccountFilter = new QFilter("costaccount", "=", context.getCostAccountId());
        // Only records for the current period count, and no range is applied.
        QFilter periodFilter = new QFilter("period", "=", context.getPeriodId());
        QFilter auditDateFilter = new QFilter("auditdate", "!=", null);

        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("queryMaxMatAllocAuditDate"),
                "pct_matalloc",
                "org,auditdate",
                new QFilter[]{orgFilter, costAccountFilter, periodFilter, auditDateFilter},
                null)) {
            // The same single-row max as the carry-forward query. No row means no audited material
            // allocation matched, so null is returned.
            DataSet maxDs = ds.groupBy(new String[]{"org"}).max("auditdate", "maxauditdate").finish();
            if (maxDs.hasNext()) {
                Row row = maxDs.next();
                Date maxDate = row.getDate("maxauditdate");
                maxDs.close();
                return maxDate;
            }
            maxDs.close();
        }
        return null;
    }

    /**
     * 查询成本中心内分配的最大审核时间
     */
    private Date queryMaxCcInnerDispatchAuditDate(CalcCheckContext context) {
        QFilter orgFilter = new QFilter("org", "=", context.getOrgId());
        QFilter costAccountFilter = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter periodFilter = new QFilter("period", "=", context.getPeriodId());
        QFilter auditDateFilter = new QFilter("auditdate", "!=", null);

        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("queryMaxCcInnerDispatchAuditDate"),
                "pct_costcenterinalloc",
                "org,auditdate",
                new QFilter[]{orgFilter, costAccountFilter, periodFilter, auditDateFilter},
                null)) {
            // The same single-row max over the cost-center internal allocation table. It yields
            // null when nothing audited matched.
            DataSet maxDs = ds.groupBy(new String[]{"org"}).max("auditdate", "maxauditdate").finish();
            if (maxDs.hasNext()) {
                Row row = maxDs.next();
                Date maxDate = row.getDate("maxauditdate");
                maxDs.close();
                return maxDate;
            }
            maxDs.close();
        }
        return null;
    }

    /**
     * 查询组织名称和成本账簿名称
     * @return String[] [orgName, costAccountName]
     */
    private String[] queryOrgAndCostAccountName(CalcCheckContext context) {
        // These defaults stay empty when a lookup finds no record, so callers never receive null
        // names.
        String orgName = "";
        String acctName = "";

        // queryOne returns null when no org has this id, and that case leaves orgName empty.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name",
                new QFilter[]{new QFilter("id", "=", context.getOrgId())});
        if (org != null) {
            orgName = org.getString("name");
        }

        // The cost account name is looked up by id in the same way, and a missing record leaves
        // acctName empty.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "name",
                new QFilter[]{new QFilter("id", "=", context.getCostAccountId())});
        if (costAccount != null) {
            acctName = costAccount.getString("name");
        }

        // The order is fixed: index 0 is the org name and index 1 is the cost account name, which
        // is how doCheck reads them.
        return new String[]{orgName, acctName};
    }
}
