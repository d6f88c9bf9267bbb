/*
 * Fails a period check when project fee collection bills or either kind of cost center allocation
 * bill, for the context's org, cost account and period, still lack real fee allocation. doCheck
 * first resolves the org and cost account names. It then gathers three lists of bill numbers, one
 * from queryMfgfeeWithoutAlloc and two from queryUnconfirmedAlloc. A collection bill is listed
 * when no allocation bill of either kind, in any status, points back to it; an allocation bill is
 * listed when its status differs from "2". The lists become at most 50 detail lines plus a summary
 * in the single-check context, and nothing is written there when all three lists are empty.
 */
package kd.macc.pct.common.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * 项目费用分配完成检查
 * 检查项目费用归集单、成本中心内分配单、成本中心间分配单是否已完成实际费用分配
 */
public class ProjFeeAllocCompleteCheckAction extends AbstractSingleCalcCheckAction {

    private static final Log logger = LogFactory.getLog(ProjFeeAllocCompleteCheckAction.class);

    /** 实际过账类型 */
    private static final String POST_TYPE_REAL = "REAL";

    /** 已确认分配状态 */
    private static final String ALLOC_STATUS_CONFIRMED = "2";

    /** 最大详情展示条数 */
    private static final int MAX_DETAIL_COUNT = 50;

    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        logger.info("项目费用分配完成检查开始。orgId={}, costAccountId={}, periodId={}",
                context.getOrgId(), context.getCostAccountId(), context.getPeriodId());

        // Both names are looked up once and reused in every detail line and in the summary; either
        // one stays empty when its record is not found.
        String[] orgAndAccountName = queryOrgAndCostAccountName(context);
        String orgName = orgAndAccountName[0];
        String costAccountName = orgAndAccountName[1];

        // 检查项目费用归集单
        // 1、过账类型为“实际”
        // 2、不存在归属于此项目费用归集单的成本中心内分配单/成本中心间分配单（分配单的分配状态不影响）
        List<String> unallocatedMfgBillNos = queryMfgfeeWithoutAlloc(context);

        // 检查项目费用分配单
        // 1、过账类型为“实际”
        // 2、分配状态不是<分配完成>
        List<String> innerBillNos = queryUnconfirmedAlloc(context,
                "pct_costcenterinalloc", "queryUnconfirmedInnerAlloc");
        List<String> betweenBillNos = queryUnconfirmedAlloc(context,
                "pct_costcenteralloc", "queryUnconfirmedBetweenAlloc");

        // The total counts every returned number, including null or blank ones that the loops
        // below skip.
        int totalCount = unallocatedMfgBillNos.size() + innerBillNos.size() + betweenBillNos.size();
        logger.info("查询到未分配项目费用归集单数量：{}，未确认成本中心内分配单据数量：{}，成本中心间分配单据数量：{}。orgId={}, costAccountId={}, periodId={}",
                unallocatedMfgBillNos.size(), innerBillNos.size(), betweenBillNos.size(),
                context.getOrgId(), context.getCostAccountId(), context.getPeriodId());

        // On this path nothing is added to the single-check context and no pass or fail state is
        // set here.
        if (totalCount == 0) {
            logger.info("项目费用分配完成检查通过。orgId={}, costAccountId={}, periodId={}",
                    context.getOrgId(), context.getCostAccountId(), context.getPeriodId());
            return;
        }

        // 详情展示限制
        int detailCount = 0;

        // 未分配项目费用归集单详情
        String unallocDetailTemplate = ResManager.loadKDString(
                "核算组织%1$s成本账簿%2$s单据“%3$s”未完成实际费用分配。",
                "ProjFeeAllocCompleteCheckAction_0", "macc-pct");
        for (String billNo : unallocatedMfgBillNos) {
            // Blank entries are skipped before the cap test, so they do not use up a detail slot.
            if (billNo == null || billNo.trim().isEmpty()) continue;
            // The cap is shared by the three loops in the order collection, inner, between. For
            // example, 30 collection, 15 inner and 10 between bills give 30 + 15 + 5 = 50 detail
            // lines, and the between loop stops after its fifth bill.
            if (detailCount >= MAX_DETAIL_COUNT) break;
            String detailDesc = String.format(unallocDetailTemplate, orgName, costAccountName, billNo);
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult(detailDesc);
            getSingleCheckContext().getCheckDetailResult().add(info);
            detailCount++;
        }

        // 未确认成本中心内分配单详情
        String innerDetailTemplate = ResManager.loadKDString(
                "核算组织%1$s成本账簿%2$s成本中心内分配单据“%3$s”未完成实际费用分配。",
                "ProjFeeAllocCompleteCheckAction_1", "macc-pct");
        for (String billNo : innerBillNos) {
            if (billNo == null || billNo.trim().isEmpty()) continue;
            if (detailCount >= MAX_DETAIL_COUNT) break;
            String detailDesc = String.format(innerDetailTemplate, orgName, costAccountName, billNo);
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult(detailDesc);
            getSingleCheckContext().getCheckDetailResult().add(info);
            detailCount++;
        }

        // 未确认成本中心间分配单详情
        String betweenDetailTemplate = ResManager.loadKDString(
                "核算组织%1$s成本账簿%2$s成本中心间分配单据“%3$s”未完成实际费用分配。",
                "ProjFeeAllocCompleteCheckAction_2", "macc-pct");
        for (String billNo : betweenBillNos) {
            if (billNo == null || billNo.trim().isEmpty()) continue;
            if (detailCount >= MAX_DETAIL_COUNT) break;
            String detailDesc = String.format(betweenDetailTemplate, orgName, costAccountName, billNo);
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult(detailDesc);
            getSingleCheckContext().getCheckDetailResult().add(info);
            detailCount++;
        }

        // 截断提示
        if (totalCount > MAX_DETAIL_COUNT) {
            // This line is added after the detail lines only when the total exceeds the cap; in
            // the example above it reports all 55 bills.
            String truncatedDesc = String.format(
                    ResManager.loadKDString("等共%1$s张单据未完成实际费用分配。",
                            "ProjFeeAllocCompleteCheckAction_3", "macc-pct"),
                    String.valueOf(totalCount));
            CalcCheckDetailResultInfo truncatedInfo = new CalcCheckDetailResultInfo();
            truncatedInfo.setCheckDetailResult(truncatedDesc);
            getSingleCheckContext().getCheckDetailResult().add(truncatedInfo);
        }

        // 汇总描述
        String summaryDesc = String.format(
                ResManager.loadKDString("核算组织%1$s成本账簿%2$s存在%3$s张单据未完成实际费用分配。",
                        "ProjFeeAllocCompleteCheckAction_4", "macc-pct"),
                orgName, costAccountName, String.valueOf(totalCount));
        // Failure is set together with the summary, which carries the full total rather than the
        // number of detail lines shown.
        getSingleCheckContext().setPass(false);
        getSingleCheckContext().setCheckResult(summaryDesc);

        logger.info("项目费用分配完成检查不通过，共{}张未确认单据。orgId={}, costAccountId={}, periodId={}",
                totalCount, context.getOrgId(), context.getCostAccountId(), context.getPeriodId());
    }

    /**
     * 查询未确认的分配单单号列表（成本中心内分配单或成本中心间分配单）
     * 条件：过账类型为实际、分配状态不是"分配完成"
     */
    private List<String> queryUnconfirmedAlloc(CalcCheckContext context,
                                                String entityName, String algoKey) {
        // The five filters are combined with AND, and the same field names are applied to
        // whichever allocation entity is passed in.
        QFilter orgFilter = new QFilter("org", "=", context.getOrgId());
        QFilter costAccountFilter = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter periodFilter = new QFilter("period", "=", context.getPeriodId());
        QFilter postTypeFilter = new QFilter("posttype", "=", POST_TYPE_REAL);
        // "!=" keeps every status other than "2", so bills in any other state are reported.
        QFilter statusFilter = new QFilter("allocstatus", "!=", ALLOC_STATUS_CONFIRMED);

        List<String> billNos = new ArrayList<>();
        // try-with-resources closes the DataSet after iteration. Rows come sorted by bill number,
        // which sets the order of the detail lines.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey(algoKey),
                entityName, "billno",
                new QFilter[]{orgFilter, costAccountFilter, periodFilter, postTypeFilter, statusFilter},
                "billno")) {
            for (Row row : dataSet) {
                billNos.add(row.getString("billno"));
            }
        }

        return billNos;
    }

    /**
     * 查询组织名称和成本账簿名称
     *
     * @param context 核算上下文
     * @return String[2]：[0]=组织名称，[1]=成本账簿名称
     */
    private String[] queryOrgAndCostAccountName(CalcCheckContext context) {
        String orgName = "";
        String costAccountName = "";

        DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "name",
                new QFilter[]{new QFilter("id", "=", context.getOrgId())});
        if (orgObj != null) {
            orgName = orgObj.getString("name");
        }

        DynamicObject costAccountObj = QueryServiceHelper.queryOne("cal_bd_costaccount", "name",
                new QFilter[]{new QFilter("id", "=", context.getCostAccountId())});
        if (costAccountObj != null) {
            costAccountName = costAccountObj.getString("name");
        }

        // doCheck reads the result by position, so the order org name first, cost account name
        // second must be kept.
        return new String[]{orgName, costAccountName};
    }

    /**
     * 查询未完成实际费用分配的项目费用归集单单号列表
     * 条件：过账类型为"实际" + 不存在归属于此项目费用归集单的成本中心内/间分配单
     */
    private List<String> queryMfgfeeWithoutAlloc(CalcCheckContext context) {
        QFilter orgFilter = new QFilter("org", "=", context.getOrgId());
        QFilter costAccountFilter = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter periodFilter = new QFilter("period", "=", context.getPeriodId());
        QFilter postTypeFilter = new QFilter("posttype", "=", POST_TYPE_REAL);

        // mfgIds and mfgBillNos are filled in step, so index i refers to the same bill in both
        // lists; the final loop depends on this pairing.
        List<Long> mfgIds = new ArrayList<>();
        List<String> mfgBillNos = new ArrayList<>();
        try (DataSet mfgDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("queryMfgfeeIds"),
                "pct_mfgfee", "id,billno",
                new QFilter[]{orgFilter, costAccountFilter, periodFilter, postTypeFilter},
                "billno")) {
            for (Row row : mfgDataSet) {
                mfgIds.add(row.getLong("id"));
                mfgBillNos.add(row.getString("billno"));
            }
        }

        // When there are no collection bills, the two allocation queries are skipped.
        if (mfgIds.isEmpty()) {
            return new ArrayList<>();
        }

        // Allocation bills are collected without an allocation-status filter, so even an
        // unconfirmed allocation marks its source collection bill as allocated.
        Set<Long> allocatedIds = new HashSet<>();

        try (DataSet innerAllocSet = QueryServiceHelper.queryDataSet(getAlgoKey("queryInnerAllocSrcIds"),
                "pct_costcenterinalloc", "expbillid",
                new QFilter[]{orgFilter, costAccountFilter, periodFilter, postTypeFilter},
                null)) {
            for (Row row : innerAllocSet) {
                long expBillId = row.getLong("expbillid");
                // Zero source ids are left out of the set.
                if (expBillId != 0) {
                    allocatedIds.add(expBillId);
                }
            }
        }

        // The between-allocation source id is read from the srcbill field of its srcbillentry
        // rows, so one allocation bill can add several source ids.
        try (DataSet betweenAllocSet = QueryServiceHelper.queryDataSet(getAlgoKey("queryBetweenAllocSrcIds"),
                "pct_costcenteralloc", "srcbillentry.srcbill",
                new QFilter[]{orgFilter, costAccountFilter, periodFilter, postTypeFilter},
                null)) {
            for (Row row : betweenAllocSet) {
                long srcBillId = row.getLong("srcbillentry.srcbill");
                if (srcBillId != 0) {
                    allocatedIds.add(srcBillId);
                }
            }
        }

        List<String> unallocatedBillNos = new ArrayList<>();
        // For example, collection ids [11, 12, 13] with allocated ids {12} yield the bill numbers
        // at indexes 0 and 2, keeping the bill-number order of the first query.
        for (int i = 0; i < mfgIds.size(); i++) {
            if (!allocatedIds.contains(mfgIds.get(i))) {
                unallocatedBillNos.add(mfgBillNos.get(i));
            }
        }

        return unallocatedBillNos;
    }
}
