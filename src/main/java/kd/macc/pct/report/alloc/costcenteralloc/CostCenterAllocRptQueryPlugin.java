/*
 * Supplies the data-handling hooks for the cost center allocation report. setupCtx stores the
 * report parameter from the context in reportParam and then appends this report's filters to the
 * context's fixed filters. buildFixedFilter reads reportParam, so setupCtx must run first. The
 * remaining hooks set currency and zero display on the amount and quantity columns and clear the
 * group plans. After union, FillAllocValueToQtyXTransform runs; on the final result,
 * DedupCollectamtByExpItemTransform runs before AddSubtotalTransform.
 */
package kd.macc.pct.report.alloc.costcenteralloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.GroupCostHelper;

/**
 * <p> @Description: 成本中心分配表报表查询插件
 */
public class CostCenterAllocRptQueryPlugin implements IReportDataHandle {

    private static final Log logger = LogFactory.getLog(CostCenterAllocRptQueryPlugin.class);

    /**
     * Set on each setupCtx call and read by buildFixedFilter; it stays null when the context holds
     * no parameter under this class name.
     */
    private CostCenterAllocRptParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("[PCT] 成本中心分配表-开始设置上下文");
        // 1. 获取查询参数（报表传递的参数）
        this.reportParam = (CostCenterAllocRptParam) ctx.getParam(CostCenterAllocRptParam.class.getName());

        // 2. 构建固定过滤条件
        List<QFilter> fixedFs = ctx.getFixedFs();
        // 确保 fixedFs 不为 null（防止空指针）
        if (fixedFs == null) {
            // When the context has no list yet, the built list becomes the fixed filters;
            // otherwise the filters are appended so any already present are kept.
            ctx.setFixedFs(buildFixedFilter());
        } else {
            fixedFs.addAll(buildFixedFilter());
        }
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("[PCT] 成本中心分配表-配置列显示");
        for (AbstractReportColumn col : cols) {
            if (col instanceof ReportColumn) {
                ReportColumn repCol = ((ReportColumn) col);
                String fieldKey = repCol.getFieldKey();
                // Both amount columns take their currency from the row's currency field.
                if ("collectamt".equals(fieldKey) || "allocamt".equals(fieldKey)) {
                    repCol.setCurrencyField("currency");
                }
                if ("qty".equals(fieldKey) || "allocvalue".equals(fieldKey)) {
                    // Zero quantities and allocation values are not displayed.
                    repCol.setZeroShow(false);
                }
            }
        }
        return cols;
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // Grouping plans are cleared for this report; the result transforms registered in
        // transformResult shape the rows instead.
        ctx.setGroupPlans(null);
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Runs on the distributed data after union, so qty is replaced by summed allocvalue before
        // any result transform sees it.
        transCollector.add(new FillAllocValueToQtyXTransform());
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {

    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // The order matters: duplicate collectamt values are zeroed before AddSubtotalTransform
        // receives the rows.
        transCollector.add(new DedupCollectamtByExpItemTransform());
        transCollector.add(new AddSubtotalTransform());
    }

    private List<QFilter> buildFixedFilter() {
        List<QFilter> filters = new ArrayList<>(16);
        // With no parameter, an empty list is returned, so setupCtx adds nothing to the fixed
        // filters.
        if (reportParam == null) {
            logger.warn("[PCT] 成本中心分配表-reportParam 为空，跳过过滤条件构建");
            return filters;
        }

        // 核心维度：成本组织、成本账户
        Long orgId = reportParam.getOrgId();
        Long costAccountId = reportParam.getCostAccountId();
        // Both ids are needed; if either is null, no organization or account filter is added at
        // all.
        if (orgId != null && costAccountId != null) {
            // For an account where isEliminPrice is true, GroupCostHelper builds the combined
            // organization and account filter; otherwise two plain equality filters are used.
            boolean isEliminPrice = GroupCostHelper.isEliminPrice(costAccountId);
            if (isEliminPrice) {
                filters.add(GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, ""));
            } else {
                filters.add(new QFilter("org", "=", orgId));
                filters.add(new QFilter("costaccount", "=", costAccountId));
            }
        }

        // 会计期间
        Long periodId = reportParam.getPeriodId();
        // A period id of 0 is treated like null, meaning no period restriction.
        if (periodId != null && periodId != 0) {
            filters.add(new QFilter("period", "=", periodId));
        }

        // 成本中心（多选）
        List<Long> costCenterIds = reportParam.getCostCenterIds();
        // A null or empty selection adds no filter, so all cost centers are included; the same
        // rule holds for the two lists below.
        if (!CollectionUtils.isEmpty(costCenterIds)) {
            filters.add(new QFilter("costcenter", "in", costCenterIds));
        }

        // 费用项目（多选）
        List<Long> expenseItemIds = reportParam.getExpenseItemIds();
        if (!CollectionUtils.isEmpty(expenseItemIds)) {
            filters.add(new QFilter("expenseitem", "in", expenseItemIds));
        }

        // 受益成本中心（多选）
        List<Long> benefCostCenterIds = reportParam.getBenefCostCenterIds();
        if (!CollectionUtils.isEmpty(benefCostCenterIds)) {
            filters.add(new QFilter("benefcostcenter", "in", benefCostCenterIds));
        }

        return filters;
    }
}
