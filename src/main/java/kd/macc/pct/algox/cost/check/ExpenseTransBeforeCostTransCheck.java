/*
 * Flags cost objects whose expense allocation has gone beyond their expense transfer. doCheck
 * first resolves the in-scope cost objects from the project ids in the check parameters. That step
 * also fills costObjectNumberMap, so it must run before the messages are built. It then gets each
 * object's largest period from two allocation entities and its largest end period from transfer
 * results; all three queries are limited to the context org, cost account, bill status C and
 * periods up to the current one. An object fails when it has an allocation period but no transfer,
 * or a transfer that ends earlier. Each failure adds a detail line, and any failure sets the
 * overall result and marks the check as not passed.
 */
package kd.macc.pct.algox.cost.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

import net.sf.json.JSONArray;

/**
 * 成本核算前项目费用结转检查
 * 
 * 对所选项目下需要进行费用结转的成本核算对象，检查【项目费用分摊结果】/【成本中心内部分摊结果】
 * 的最大期间是否大于《项目费用结转结果》对应成本核算对象的最大结束期间（或尚无结转结果）， 若是，则判定为异常，提示未完成项目费用结转。
 */
public class ExpenseTransBeforeCostTransCheck extends AbstractSingleCalcCheckAction {

    private static final Log logger = LogFactory.getLog(ExpenseTransBeforeCostTransCheck.class);

    /**
     * 缓存成本核算对象id和编码的关系
     */
    private Map<Long, String> costObjectNumberMap = new HashMap<>();

    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();

        // 1. 查询费用结转范围的成本核算对象列表
        List<Long> costObjectIds = getCheckCostObjectRange(context);
        // With no objects in scope, the check writes nothing and runs no period queries.
        if (costObjectIds.isEmpty()) {
            return;
        }

        Long currentPeriodId = context.getPeriodId();

        // 2. 查询每个成本核算对象在两类分摊结果中的最大已审核分摊期间
        Map<Long, Long> maxFeePeriodMap = queryMaxFeePeriodByObject(context, costObjectIds, currentPeriodId);

        // 3. 查询每个成本核算对象的最大结转结束期间
        Map<Long, Long> maxTransEndPeriodMap = queryMaxTransEndPeriodByObject(context, costObjectIds, currentPeriodId);

        // 4. 逐个比较成本核算对象的最大分摊期间与最大结转结束期间
        for (Long costObjectId : costObjectIds) {
            Long maxFeePeriod = maxFeePeriodMap.get(costObjectId);
            Long maxTransEndPeriod = maxTransEndPeriodMap.get(costObjectId);

            // 无分摊结果，或最大结转结束期间不小于最大分摊期间时，视为正常
            if (maxFeePeriod == null || (maxTransEndPeriod != null && maxTransEndPeriod >= maxFeePeriod)) {
                continue;
            }

            // 从成本核算对象编码（单据编号）生成异常信息
            String costObjectNumber = costObjectNumberMap.getOrDefault(costObjectId, String.valueOf(costObjectId));
            String checkDesc = String.format(ResManager.loadKDString("\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u201c%1$s\u201d\u672a\u5b8c\u6210\u9879\u76ee\u8d39\u7528\u7ed3\u8f6c\u3002",
                    "ExpenseTransBeforeCostTransCheck_0", "macc-pct"), costObjectNumber);

            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult(checkDesc);
            getSingleCheckContext().getCheckDetailResult().add(info);
        }

        // A non-empty detail list means at least one object failed in the loop above, so the
        // summary is written once, not once per object.
        if (!getSingleCheckContext().getCheckDetailResult().isEmpty()) {
            // 存在异常，设置检查结果
            getSingleCheckContext().setCheckResult(
                    ResManager.loadKDString("\u5b58\u5728\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u672a\u5b8c\u6210\u9879\u76ee\u8d39\u7528\u7ed3\u8f6c\u3002", "ExpenseTransBeforeCostTransCheck_1", "macc-pct"));
            getSingleCheckContext().setPass(false);
        }
    }

    /**
     * 获取检查范围内的成本核算对象ID列表：按所选项目查询成本核算对象，
     * 排除费用结转方式为空或为“NOT”的成本核算对象；未选项目时返回空列表
     */
    private List<Long> getCheckCostObjectRange(CalcCheckContext context) {
        // optJSONArray yields null when the key is missing, which leaves the list empty; optLong
        // turns a non-numeric element into 0.
        JSONArray projectIdsArray = context.getCheckParamJs().optJSONArray("projectIds");
        List<Long> projectIds = new ArrayList<>();
        if (projectIdsArray != null) {
            for (int i = 0; i < projectIdsArray.size(); i++) {
                projectIds.add(projectIdsArray.optLong(i));
            }
        }
        // When no project is selected, the range is empty and doCheck returns early.
        if(projectIds.isEmpty()){
            return new ArrayList<>();
        }
        // 1. 查询成本核算对象信息
        QFilter qOrg = new QFilter("org", "=", context.getOrgId());
        QFilter qCostAccount = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter qProject = new QFilter("projectnumber", "in", projectIds);

        // Both the WBS and the project expense carry method are selected so that the choice can be
        // made per row without a second query.
        String selectFields = "id,billno,wbs,wbs.feecarrymethod,projectnumber.feecarrymethod";

        // 2. 筛选：有 WBS 时取 WBS 的费用结转方式，否则取项目的费用结转方式，排除空值和 NOT
        List<Long> result = new ArrayList<>(10);

        try (DataSet ds = QueryServiceHelper.queryDataSet("ExpenseTransBeforeCostTransCheck_costobject",
                "cad_costobject", selectFields, new QFilter[] {qOrg, qCostAccount, qProject}, null)) {
            for (Row row : ds) {
                Long wbsId = row.getLong("wbs");
                String feecarrymethod;

                // The WBS method takes precedence. A null or 0 wbs falls back to the project's
                // method; for example, wbs 0 with project method "X" uses "X".
                if (wbsId != null && wbsId != 0L) {
                    feecarrymethod = row.getString("wbs.feecarrymethod");
                } else {
                    feecarrymethod = row.getString("projectnumber.feecarrymethod");
                }

                // Objects whose method is blank or "NOT" are left out of the range and out of the
                // number cache.
                if (StringUtils.isNotBlank(feecarrymethod) && !"NOT".equals(feecarrymethod)) {
                    Long id = row.getLong("id");
                    result.add(id);
                    // 缓存成本核算对象id和编码的关系
                    costObjectNumberMap.put(id, row.getString("billno"));
                }
            }
        }

        return result;
    }

    /**
     * 按成本核算对象分组查询项目费用分摊结果和成本中心内部分摊结果的最大期间
     * 
     * @return Map<成本核算对象ID, 最大分摊期间>
     */
    private Map<Long, Long> queryMaxFeePeriodByObject(CalcCheckContext context, List<Long> costObjectIds,
        Long currentPeriodId) {
        // Combines two sources into one map, so each object ends up with the larger of its two
        // maximum periods.
        Map<Long, Long> result = new HashMap<>();

        QFilter[] matFilters =
            buildCommonFilters(context, costObjectIds, currentPeriodId, "entryentity.costobejctentry", "period");
        // The entry field is aliased to costobject so that the grouping and reading below can use
        // the same column name as the second query; the field name is used as the entity spells
        // it.
        try (DataSet matRawDs = QueryServiceHelper.queryDataSet("matalloc_period", "pct_matalloc",
            "entryentity.costobejctentry costobject,period", matFilters, null)) {
            // groupBy with max reduces the rows to one per cost object, holding its largest
            // period.
            try (DataSet matDs = matRawDs.groupBy(new String[] {"costobject"}).max("period").finish()) {
                for (Row row : matDs) {
                    Long costobjectId = row.getLong("costobject");
                    Long period = row.getLong("period");
                    if (costobjectId != null && period != null) {
                        // merge with Long::max keeps the larger value across both entities;
                        // allocation period 7 and internal allocation period 9 give 9.
                        result.merge(costobjectId, period, Long::max);
                    }
                }
            }
        }

        // These are the same filters as above, but on this entity's object field.
        QFilter[] innerFilters = buildCommonFilters(context, costObjectIds, currentPeriodId, "entryentity.costobject",
            "period");
        try (DataSet innerRawDs = QueryServiceHelper.queryDataSet("inneralloc_period", "pct_costcenterinalloc",
            "entryentity.costobject as costobject,period", innerFilters, null)) {
            try (DataSet innerDs = innerRawDs.groupBy(new String[] {"costobject"}).max("period").finish()) {
                for (Row row : innerDs) {
                    Long costobjectId = row.getLong("costobject");
                    Long period = row.getLong("period");
                    if (costobjectId != null && period != null) {
                        result.merge(costobjectId, period, Long::max);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 按成本核算对象分组查询费用结转结果的最大结束期间
     * 
     * @return Map<成本核算对象ID, 最大结束期间>
     */
    private Map<Long, Long> queryMaxTransEndPeriodByObject(CalcCheckContext context, List<Long> costObjectIds,
        Long currentPeriodId) {
        // These filters match buildCommonFilters, applied to the transfer result's own costobject
        // and endperiod fields.
        QFilter qCostObject = new QFilter("costobject", "in", costObjectIds);
        QFilter qOrg = new QFilter("org", "=", context.getOrgId());
        QFilter qCostAccount = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter qStatus = new QFilter("billstatus", "=", "C");
        // Transfers that end after the current period are ignored, so they cannot cover allocation
        // up to the current period.
        QFilter qPeriod = new QFilter("endperiod", "<=", currentPeriodId);

        Map<Long, Long> result = new HashMap<>();

        try (DataSet rawDs = QueryServiceHelper.queryDataSet("feetrans_endperiod", "pct_feetransresult",
            "costobject,endperiod", new QFilter[] {qCostObject, qOrg, qCostAccount, qStatus, qPeriod}, null)) {
            try (DataSet ds = rawDs.groupBy(new String[] {"costobject"}).max("endperiod").finish()) {
                for (Row row : ds) {
                    Long costobjectId = row.getLong("costobject");
                    Long endperiod = row.getLong("endperiod");
                    if (costobjectId != null && endperiod != null) {
                        // Grouping gives at most one row per object, so put is enough here, where
                        // the allocation query needed merge.
                        result.put(costobjectId, endperiod);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 构建公共过滤条件：成本核算对象范围、核算组织、成本账簿、单据状态=C、期间<=当前期间
     * 
     * @param costObjectField 成本核算对象字段名（不同查询中字段名不同）
     * @param periodField 期间字段名
     */
    private QFilter[] buildCommonFilters(CalcCheckContext context, List<Long> costObjectIds, Long currentPeriodId,
        String costObjectField, String periodField) {
        // Only the object and period field names change between entities; org, cost account, bill
        // status C and the current-period bound are the same for every caller.
        QFilter qCostObject = new QFilter(costObjectField, "in", costObjectIds);
        QFilter qOrg = new QFilter("org", "=", context.getOrgId());
        QFilter qCostAccount = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter qStatus = new QFilter("billstatus", "=", "C");
        QFilter qPeriod = new QFilter(periodField, "<=", currentPeriodId);
        return new QFilter[] {qCostObject, qOrg, qCostAccount, qStatus, qPeriod};
    }

}
