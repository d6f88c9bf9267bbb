/*
 * Checks, for the context's org, cost account and period, that the latest audit time of the
 * project expense collection records (pct_matalloc) is earlier than the latest audit time of the
 * cost-center internal allocation records (pct_costcenterinalloc). doCheck first reads the
 * cost-center maximum and then the expense maximum, returning early if either is absent. It looks
 * up the org and cost-account names only when the check fails. It records a failure by adding one
 * detail to the shared single-check context and then setting pass to false and the summary text.
 * When it finds no problem, it leaves the context unchanged.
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
 * 校验项目费用归集和成本中心内分配的时点：如果项目费用归集时点晚于或等于成本中心内分配时点，则校验不通过
 */
public class CostCenterAllocMatAllocCheckAction extends AbstractSingleCalcCheckAction {

    private static final Log logger = LogFactory.getLog(CostCenterAllocMatAllocCheckAction.class);

    @Override
    protected void doCheck() {
        CalcCheckContext context = this.getContext();

        // 1. 查询成本中心内分配的当期最大审核时间
        Date maxCcAllocAuditDate = this.queryMaxCcAllocAuditDate(context);
        logger.info("成本中心内分配最大审核时间：maxCcAllocAuditDate={}，orgId={}, costAccountId={}, periodId={}", maxCcAllocAuditDate,
            context.getOrgId(), context.getCostAccountId(), context.getPeriodId());
        // A null here means no audited cost-center allocation exists for the period. Returning
        // adds no detail and never touches the pass flag.
        if (maxCcAllocAuditDate == null) {
            logger.info("当期不存在有效的成本中心内分配记录，检查通过。orgId={}, costAccountId={}, periodId={}", context.getOrgId(),
                    context.getCostAccountId(), context.getPeriodId());
            return;
        }

        // 2. 查询项目费用归集的当期最大审核时间
        Date maxMatAllocAuditDate = this.queryMaxMatAllocAuditDate(context);
        logger.info("项目费用归集最大审核时间：maxMatAllocAuditDate={}，orgId={}, costAccountId={}, periodId={}", maxMatAllocAuditDate,
                context.getOrgId(), context.getCostAccountId(), context.getPeriodId());
        if (maxMatAllocAuditDate == null) {
            logger.info("当期不存在有效的项目费用归集记录，检查通过。orgId={}, costAccountId={}, periodId={}", context.getOrgId(),
                    context.getCostAccountId(), context.getPeriodId());
            return;
        }

        // 3. 比较时点：如果项目费用归集时点晚于或等于成本中心内分配时点，则校验不通过
        if (!maxMatAllocAuditDate.before(maxCcAllocAuditDate)) {
            logger.info("项目费用归集时点晚于或等于成本中心内分配时点，检查不通过。orgId={}, costAccountId={}, periodId={}",
                    context.getOrgId(), context.getCostAccountId(), context.getPeriodId());

            // 4. 构建检查结果
            String[] orgAndAccountName = this.queryOrgAndCostAccountName(context);
            String orgName = orgAndAccountName[0];
            String costAccountName = orgAndAccountName[1];

            // loadKDString returns the localized template for this key in the macc-pct resource
            // set. String.format then puts the org name into %1$s and the account name into %2$s.
            String detailDesc = String.format(ResManager.loadKDString(
                    "核算组织%1$s成本账簿%2$s“项目费用归集”时点晚于“成本中心内分配”时点，请确认数据是否变化，如变化则需要重新执行“成本中心内分配”。",
                    "CostCenterAllocMatAllocCheckAction_0", "macc-pct", new Object[]{}),
                    orgName, costAccountName);

            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult(detailDesc);
            // The detail goes into the list owned by the single-check context. Pass and the
            // summary are set only after it, so a failed result always carries one detail line.
            this.getSingleCheckContext().getCheckDetailResult().add(info);
            String summaryDesc =
                    ResManager.loadKDString("项目费用归集时点晚于成本中心内分配时点。", "CostCenterAllocMatAllocCheckAction_1", "macc-pct", new Object[]{});
            this.getSingleCheckContext().setPass(false);
            this.getSingleCheckContext().setCheckResult(summaryDesc);
        }
    }

    /**
     * 查询成本中心内分配的当期最大审核时间
     *
     * @param context 校验上下文
     * @return 最大审核时间，如果不存在则返回null
     */
    private Date queryMaxCcAllocAuditDate(CalcCheckContext context) {
        // 构建查询条件
        QFilter orgFilter = new QFilter("org", "=", context.getOrgId());
        QFilter costAccountFilter = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter periodFilter = new QFilter("period", "=", context.getPeriodId());
        // Unaudited records have no auditdate, so this filter keeps the maximum limited to audited
        // records only.
        QFilter auditDateFilter = new QFilter("auditdate", "!=", null);

        // 使用queryDataSet查询最大审核时间
        String orderBy = null;
        Date maxAuditDate = null;

        // try-with-resources closes the source DataSet. The algo key passed in names this query
        // separately from the expense query.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("queryMaxCcAllocAuditDate"),
                "pct_costcenterinalloc", "auditdate", new QFilter[]{orgFilter, costAccountFilter, periodFilter,
                        auditDateFilter}, orderBy)) {

            // 使用groupBy的max函数获取最大时间
            DataSet groupedDataSet = dataSet.groupBy(new String[]{}).max("auditdate").finish();

            // 从结果集获取最大审核时间
            if (groupedDataSet.hasNext()) {
                Row row = groupedDataSet.next();
                maxAuditDate = row.getDate("auditdate");
            }
        }

        return maxAuditDate;
    }

    /**
     * 查询项目费用归集的当期最大审核时间
     *
     * @param context 校验上下文
     * @return 最大审核时间，如果不存在则返回null
     */
    private Date queryMaxMatAllocAuditDate(CalcCheckContext context) {
        // 构建查询条件
        QFilter orgFilter = new QFilter("org", "=", context.getOrgId());
        QFilter costAccountFilter = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter periodFilter = new QFilter("period", "=", context.getPeriodId());
        QFilter auditDateFilter = new QFilter("auditdate", "!=", null);

        // 使用queryDataSet查询最大审核时间
        String orderBy = null;
        Date maxAuditDate = null;

        // Same steps as the cost-center query, but this one reads pct_matalloc under its own algo
        // key, so both dates come from matching org, account, period and audited filters.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("queryMaxMatAllocAuditDate"),
                "pct_matalloc", "auditdate", new QFilter[]{orgFilter, costAccountFilter, periodFilter,
                        auditDateFilter}, orderBy)) {

            // 使用groupBy的max函数获取最大时间
            DataSet groupedDataSet = dataSet.groupBy(new String[]{}).max("auditdate").finish();

            // 从结果集获取最大审核时间
            if (groupedDataSet.hasNext()) {
                Row row = groupedDataSet.next();
                maxAuditDate = row.getDate("auditdate");
            }
        }

        return maxAuditDate;
    }

    /**
     * 查询组织名称和成本账簿名称
     *
     * @param context 校验上下文
     * @return 长度为2的数组，第一个元素为组织名称，第二个元素为成本账簿名称
     */
    private String[] queryOrgAndCostAccountName(CalcCheckContext context) {
        // Empty defaults guarantee a two-element array even when the org or the cost account
        // cannot be found.
        String orgName = "";
        String costAccountName = "";

        // 查询组织名称
        DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "name",
                new QFilter[]{new QFilter("id", "=", context.getOrgId())});
        if (orgObj != null) {
            orgName = orgObj.getString("name");
        }

        // 查询成本账簿名称
        DynamicObject costAccountObj = QueryServiceHelper.queryOne("cal_bd_costaccount", "name",
                new QFilter[]{new QFilter("id", "=", context.getCostAccountId())});
        if (costAccountObj != null) {
            costAccountName = costAccountObj.getString("name");
        }

        // The order is fixed: doCheck reads index 0 as the org name and index 1 as the
        // cost-account name.
        return new String[]{orgName, costAccountName};
    }

}
