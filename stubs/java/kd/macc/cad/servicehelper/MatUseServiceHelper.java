// Stand-in for the shared cost library's MatUseServiceHelper.
package kd.macc.cad.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * Material use: collects the audited material requisitions (im_materialreqoutbill rows) of the
 * org dated in the cost account's current period, of the cost centers (and production orgs)
 * given, into material allocation bills, one per source row. A row whose project or WBS finds
 * its cost object by the cost-object rule of its cost center is direct use (the bill holds the
 * cost object and one allocated row); any other row is shared use and takes the cost driver and
 * dimension of the material allocation standard (sca_matallocstd) of its cost center and
 * material. Bills the system imported before that are not confirmed are replaced; rows of
 * confirmed bills are left out.
 */
public class MatUseServiceHelper {

    private static final String SOURCE = "im_materialreqoutbill";
    private static final String REPORT = "cad_colreport";

    /**
     * Imports the material use into bills of the entity; returns type ("confirm" when some rows
     * failed: the message asks whether to open the report; "success"; "info" when there was
     * nothing to import; "error"), msg and colReportId.
     */
    public static Map<String, String> importMatUse(Object context, Long orgId, Long costAccountId, List<Long> costCenterIds,
            List<Long> manuOrgIds, String appNum, String entity, String progressId) {
        Map<String, String> response = new HashMap<>(4);
        DynamicObject period = PeriodHelper.getCurrentPeriodByApp(costAccountId, appNum);
        if (period == null) {
            MsgUtils.putMsg2Map("error", ResManager.loadKDString("成本账簿没有当前期间。", "MatUseServiceHelper_0",
                    "macc-cad-servicehelper"), response);
            return response;
        }
        long periodId = period.getLong("id");
        List<Long> centers = costCenterIds == null ? new ArrayList<>() : costCenterIds;

        // former system bills: confirmed ones keep their source rows, the others are imported anew
        QFilter former = new QFilter("org", "=", orgId);
        former.and("costaccount", "=", costAccountId);
        former.and("period", "=", periodId);
        former.and("costcenter", "in", centers);
        former.and("srcbilltype", "=", SOURCE);
        Set<Long> keptRows = new HashSet<>();
        List<Object> replaced = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(entity, "id,allocstatus,srcbillentryid", new QFilter[]{former})) {
            if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(bill.getString("allocstatus"))) {
                keptRows.add(bill.getLong("srcbillentryid"));
            } else {
                replaced.add(bill.getLong("id"));
            }
        }
        if (!replaced.isEmpty()) {
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", replaced)});
        }

        List<DynamicObject[]> rows = sourceRows(orgId, period, centers, manuOrgIds, keptRows);
        ProgressHelper.importProgress(progressId, rows.size());
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency.id currency",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(orgId, costAccountId, centers, appNum);
        Set<Long> materials = new HashSet<>();
        rows.forEach(r -> materials.add(r[1].getLong("material_id")));
        Map<Long, Long[]> subElements = ElementHelper.getDefSubEles(orgId, materials);
        List<DynamicObject> standards = standards(orgId, costAccountId, appNum);

        DynamicObject report = newReport(orgId, costAccountId, periodId, appNum);
        int success = 0;
        for (DynamicObject[] row : rows) {
            DynamicObject src = row[0];
            DynamicObject srcRow = row[1];
            DynamicObject bill = newBill(entity, src, srcRow, costAccountId, periodId, appNum,
                    account == null ? 0L : account.getLong("currency"));
            Long costObject = costObject(orgId, costAccountId, appNum, rules, srcRow);
            if (costObject != null) {
                direct(bill, costObject, subElements.get(srcRow.getLong("material_id")));
            } else {
                shared(bill, standards);
            }
            OperationResult saved = OperationServiceHelper.executeOperate("save", entity, new Object[]{bill},
                    OperateOption.create());
            DynamicObject reportRow = report.getDynamicObjectCollection("entryentity").addNew();
            reportRow.set("srcbilltype", SOURCE);
            reportRow.set("srcbillid", src.getLong("id"));
            reportRow.set("srcbillno", src.getString("billno"));
            if (saved.isSuccess()) {
                reportRow.set("targetbillid", bill.getPkValue());
                reportRow.set("targetbillno", bill.getString("billno"));
                reportRow.set("result", "success");
                success++;
            } else {
                reportRow.set("result", "fail");
                reportRow.set("message", saved.getMessage());
            }
        }
        int fail = rows.size() - success;
        report.set("successqty", success);
        report.set("failqty", fail);
        SaveServiceHelper.save(new DynamicObject[]{report});
        ProgressHelper.importProgress(progressId, -1);

        response.put("colReportId", String.valueOf(report.getPkValue()));
        if (fail > 0) {
            MsgUtils.putMsg2Map("confirm", String.format(ResManager.loadKDString(
                    "引入完成：成功%1$s条，失败%2$s条。是否查看物料费用归集报告？", "MatUseServiceHelper_1",
                    "macc-cad-servicehelper"), success, fail), response);
        } else if (success > 0) {
            MsgUtils.putMsg2Map("success", String.format(ResManager.loadKDString("引入成功%s条。",
                    "MatUseServiceHelper_2", "macc-cad-servicehelper"), success), response);
        } else {
            MsgUtils.putMsg2Map("info", ResManager.loadKDString("没有需要引入的物料耗用数据。", "MatUseServiceHelper_3",
                    "macc-cad-servicehelper"), response);
        }
        return response;
    }

    /** {source bill, source row} of the period's audited requisitions of the cost centers and production orgs. */
    private static List<DynamicObject[]> sourceRows(Long orgId, DynamicObject period, List<Long> centers,
            List<Long> manuOrgIds, Set<Long> keptRows) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("billstatus", "=", "C");
        filter.and("bizdate", ">=", period.getDate("begindate"));
        filter.and("bizdate", "<=", DateUtils.getDayEndTime(period.getDate("enddate")));
        filter.and("billentry.costcenter", "in", centers);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(SOURCE, new QFilter[]{filter}, "billno", -1);
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject src : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(SOURCE))) {
            for (DynamicObject row : src.getDynamicObjectCollection("billentry")) {
                if (!centers.contains(row.getLong("costcenter_id")) || keptRows.contains(row.getLong("id"))
                        || manuOrgIds != null && !manuOrgIds.isEmpty() && !manuOrgIds.contains(row.getLong("manuorg_id"))) {
                    continue;
                }
                rows.add(new DynamicObject[]{src, row});
            }
        }
        return rows;
    }

    private static DynamicObject newBill(String entity, DynamicObject src, DynamicObject row, Long costAccountId,
            long periodId, String appNum, long currencyId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("org", src.getLong("org_id"));
        bill.set("costaccount", costAccountId);
        bill.set("period", periodId);
        bill.set("manuorg", row.getLong("manuorg_id"));
        bill.set("costcenter", row.getLong("costcenter_id"));
        bill.set("material", row.getLong("material_id"));
        bill.set("projectnumber", row.getLong("projectnumber_id"));
        bill.set("wbs", row.getLong("wbs_id"));
        bill.set("currency", currencyId);
        bill.set("bizdate", src.getDate("bizdate"));
        bill.set("useqty", row.getBigDecimal("baseqty"));
        bill.set("useamount", row.getBigDecimal("amount"));
        bill.set("appnum", appNum);
        bill.set("posttype", "REAL");
        bill.set("srcbilltype", SOURCE);
        bill.set("sourcebillid", src.getLong("id"));
        bill.set("srcbillentryid", row.getLong("id"));
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("createtime", TimeServiceHelper.now());
        return bill;
    }

    /** Direct use: the bill's cost object takes the whole quantity and amount. */
    private static void direct(DynamicObject bill, Long costObject, Long[] subElement) {
        bill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
        bill.set("costobject", costObject);
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entries.addNew();
        BigDecimal qty = bill.getBigDecimal("useqty");
        BigDecimal amount = bill.getBigDecimal("useamount");
        entry.set("costobejctentry", costObject);
        entry.set("allocvalue", BigDecimal.ONE);
        entry.set("qty", qty);
        entry.set("amount", amount);
        int precision = bill.getInt("currency.priceprecision");
        entry.set("price", qty.signum() == 0 ? BigDecimal.ZERO : amount.divide(qty, precision, RoundingMode.HALF_UP));
        if (subElement != null) {
            entry.set("elemententry", subElement[0]);
            entry.set("subelemententry", subElement[1]);
        }
    }

    /** Shared use: the driver and dimension of the best matching standard (cost center and material, cost center, material, none). */
    private static void shared(DynamicObject bill, List<DynamicObject> standards) {
        bill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
        long center = bill.getLong("costcenter_id");
        long material = bill.getLong("material_id");
        DynamicObject best = null;
        int bestScore = -1;
        for (DynamicObject std : standards) {
            long stdCenter = std.getLong("costcenter");
            long stdMaterial = std.getLong("material");
            if (stdCenter != 0L && stdCenter != center || stdMaterial != 0L && stdMaterial != material) {
                continue;
            }
            int score = (stdCenter != 0L ? 2 : 0) + (stdMaterial != 0L ? 1 : 0);
            if (score > bestScore) {
                best = std;
                bestScore = score;
            }
        }
        if (best != null) {
            bill.set("costdriver", best.getLong("costdriver"));
            bill.set("allocdim", best.getString("allocdim"));
        }
    }

    private static List<DynamicObject> standards(Long orgId, Long costAccountId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("billstatus", "=", "C");
        filter.and("appnum", "=", appNum);
        filter.and(new QFilter("costaccount", "=", costAccountId).or(new QFilter("costaccount", "is null", null)));
        return new ArrayList<>(QueryServiceHelper.query("sca_matallocstd",
                "costcenter.id costcenter,material.id material,costdriver.id costdriver,allocdim", new QFilter[]{filter}, "billno"));
    }

    /** The cost object of the row by the rule of its cost center (or the org's default rule), null when none. */
    private static Long costObject(Long orgId, Long costAccountId, String appNum, Map<String, DynamicObject> rules,
            DynamicObject row) {
        DynamicObject rule = rules.get(String.valueOf(row.getLong("costcenter_id")));
        if (rule == null) {
            rule = rules.get("0");
        }
        if (rule == null) {
            return null;
        }
        String field = rule.getString("matchfield");
        long value = row.getDataEntityType().findProperty(field) == null ? 0L : row.getLong(field + "_id");
        if (value == 0L) {
            return null;
        }
        return CostObjectHelper.findCostObject(orgId, costAccountId, appNum, field, value);
    }

    private static DynamicObject newReport(Long orgId, Long costAccountId, long periodId, String appNum) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(REPORT);
        report.set("billno", CodeRuleServiceHelper.getBatchNumber(REPORT, report, String.valueOf(orgId), 1)[0]);
        report.set("org", orgId);
        report.set("costaccount", costAccountId);
        report.set("period", periodId);
        report.set("colobj", CollectObjectEnum.MAT_ALLOC.getObj());
        report.set("appnum", appNum);
        report.set("creator", RequestContext.get().getCurrUserId());
        report.set("createtime", TimeServiceHelper.now());
        return report;
    }
}
