/*
 * Supplies the data-handling hooks for the in-cost-center allocation report. setupCtx stores the
 * parameter in reportParam, adjusts the key columns shown for the organization and the project
 * split flag, and then appends this report's filters to the fixed filters. buildFixedFilter
 * depends on reportParam and so on setupCtx running first. No transforms run on the distributed
 * data. On the final result, collectamt deduplication runs first and CostCenterInAllocRptTransform
 * then adds the subtotal and total rows.
 */
package kd.macc.pct.report.alloc.costcenterinalloc;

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
import kd.macc.cad.common.helper.ProfitCenterHelper;

public class CostCenterInAllocRptQueryPlugin implements IReportDataHandle {

    private static final Log logger = LogFactory.getLog(CostCenterInAllocRptQueryPlugin.class);
    private static final String ENTITY_PCT_COSTCENTERINALLOC = "pct_costcenterinalloc";

    private CostCenterInAllocRptParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("[PCT] 成本中心内分配表-开始设置上下文");
        // 1. 获取查询参数（报表传递的参数）
        this.reportParam = (CostCenterInAllocRptParam) ctx.getParam(CostCenterInAllocRptParam.class.getName());
        // Without a parameter, the method returns before any column or filter changes, leaving the
        // context as it was.
        if (reportParam == null) {
            logger.warn("[PCT] 成本中心内分配表-reportParam 为空，跳过上下文设置");
            return;
        }
        // 处理利润中心
        if (!ProfitCenterHelper.isEnableProfitCenter(reportParam.getOrgId())) {
            // When profit centers are not enabled for the organization, both the profit center
            // number and the profit center key columns are removed from the key columns shown.
            ctx.getShowKeyCols().remove("profitcenternum");
            ctx.getShowKeyCols().remove("profitcenter");
        }
        // 处理拆分到项目
        if (reportParam.getDividedetail()) {
            // The project currency and project amount columns are added only when the split flag
            // is true.
            ctx.getShowKeyCols().add("projectcny");
            ctx.getShowKeyCols().add("projectamt");
        }

        // 2. 构建固定过滤条件
        List<QFilter> fixedFs = ctx.getFixedFs();
        // 确保 fixedFs 不为 null（防止空指针）
        if (fixedFs == null) {
            // When the context has no list yet, the built list becomes the fixed filters;
            // otherwise the filters are appended to the existing ones.
            ctx.setFixedFs(buildFixedFilter());
        } else {
            fixedFs.addAll(buildFixedFilter());
        }
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("[PCT] 成本中心内分配表-配置列显示");
        for (AbstractReportColumn col : cols) {
            if (col instanceof ReportColumn) {
                ReportColumn repCol = ((ReportColumn) col);
                String fieldKey = repCol.getFieldKey();
                if ("collectamt".equals(fieldKey) || "allocamt".equals(fieldKey)) {
                    repCol.setCurrencyField("currency");
                }
                if ("projectamt".equals(fieldKey)) {
                    // Project amounts use the project currency column rather than the row currency
                    // used by the other amount columns.
                    repCol.setCurrencyField("projectcny");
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
        // Grouping plans are cleared; subtotal and total rows are added by
        // CostCenterInAllocRptTransform instead.
        ctx.setGroupPlans(null);
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {

    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {

    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // Deduplication runs first, so the subtotals built next sum collectamt only after
        // duplicates are handled.
        transCollector.add(new DedupCollectamtByBillnoTransform());
        transCollector.add(new CostCenterInAllocRptTransform());
    }

    private List<QFilter> buildFixedFilter() {
        List<QFilter> filters = new ArrayList<>(16);
        if (reportParam == null) {
            logger.warn("[PCT] 成本中心内分配表-reportParam 为空，跳过过滤条件构建");
            return filters;
        }

        // 核心维度：成本组织、成本账户
        Long orgId = reportParam.getOrgId();
        Long costAccountId = reportParam.getCostAccountId();
        // Both ids are needed; if either is null, no organization or account filter is added.
        if (orgId != null && costAccountId != null) {
            boolean isEliminPrice = GroupCostHelper.isEliminPrice(costAccountId);
            // Accounts where isEliminPrice is true use GroupCostHelper's combined filter; others
            // use two equality filters.
            if (isEliminPrice) {
                filters.add(GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, ""));
            } else {
                filters.add(new QFilter("org", "=", orgId));
                filters.add(new QFilter("costaccount", "=", costAccountId));
            }
        }

        // 会计期间（多选）
        List<Long> periodIds = reportParam.getPeriodIds();
        // Periods are a multi-select here, so an in filter is used; a null or empty list means all
        // periods.
        if (!CollectionUtils.isEmpty(periodIds)) {
            filters.add(new QFilter("period", "in", periodIds));
        }

        // 成本中心（多选）
        List<Long> costCenterIds = reportParam.getCostCenterIds();
        if (!CollectionUtils.isEmpty(costCenterIds)) {
            filters.add(new QFilter("costcenter", "in", costCenterIds));
        }

        // 成本要素
        List<Long> elementIds = reportParam.getElementIds();
        if (!CollectionUtils.isEmpty(elementIds)) {
            filters.add(new QFilter("element", "in", elementIds));
        }

        // 成本要素明细
        List<Long> subelementIds = reportParam.getSubelementIds();
        if (!CollectionUtils.isEmpty(subelementIds)) {
            filters.add(new QFilter("subelement", "in", subelementIds));
        }

        return filters;
    }

}
