// Stand-in for the shared cost library's BaseContentDiffCheckAction.
package kd.macc.cad.business.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Reconciles collected bills with their sources: for each collected bill type of getCheckBills()
 * the collection engine (CollConfigEngine) works out, from the sources as they are now, the bills
 * the period's collection gives; they are matched with the stored bills of the org, cost account
 * and period that came from a source (by source bill type, source bill and, for bills made per
 * source row, source row) and their contents compared. A stored bill without its source, a source
 * without its bill and a bill whose content differs each give a detail row; any of them fails the
 * check.
 */
public abstract class BaseContentDiffCheckAction extends AbstractSingleCalcCheckAction {

    /** What is compared for one collected bill type. */
    private record CollectBill(String entity, String srcIdField, String srcRowField, String periodField, String entry,
            List<String> contentFields) {
    }

    // PCT_RESOURCE: one bill per source bill, rows per source row (cost object and quantities);
    // PCT_MATALLOC: one bill per requisition row (material, cost center and quantities).
    private static final Map<String, CollectBill> COLLECT_BILLS = Map.of(
            "PCT_RESOURCE", new CollectBill("pct_resourceuse", "srcbillid", null, "bookdate", "entryentity",
                    List.of("costobject", "facthour", "factuse")),
            "PCT_MATALLOC", new CollectBill("pct_matalloc", "sourcebillid", "srcbillentryid", "period", null,
                    List.of("costcenter", "material", "useqty", "useamount")));

    /** Bill types to reconcile against their sources, e.g. "PCT_MATALLOC". */
    protected abstract String[] getCheckBills();

    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        for (String code : getCheckBills()) {
            CollectBill bill = COLLECT_BILLS.get(code);
            if (bill == null) {
                throw new IllegalArgumentException("No collected bill type " + code);
            }
            compare(context, bill);
        }
        if (getSingleCheckContext().getCheckDetailResult().isEmpty()) {
            return;
        }
        getSingleCheckContext().setCheckResult(ResManager.loadKDString("归集单与源单数据存在差异。",
                "BaseContentDiffCheckAction_0", "macc-cad-business"));
        getSingleCheckContext().setPass(false);
    }

    private void compare(CalcCheckContext context, CollectBill bill) {
        Map<String, Content> sources = fromSources(context, bill);
        Map<String, Content> collected = fromStore(context, bill);
        Set<String> keys = new LinkedHashSet<>(collected.keySet());
        keys.addAll(sources.keySet());
        for (String key : keys) {
            Content target = collected.get(key);
            Content src = sources.get(key);
            if (src == null) {
                addDetail(target.costCenter, String.format(ResManager.loadKDString("归集单%s不存在源单。",
                        "BaseContentDiffCheckAction_1", "macc-cad-business"), target.billNo));
            } else if (target == null) {
                addDetail(src.costCenter, String.format(ResManager.loadKDString("源单%s不存在归集单。",
                        "BaseContentDiffCheckAction_2", "macc-cad-business"), src.billNo));
            } else if (!target.values.equals(src.values)) {
                addDetail(target.costCenter, String.format(ResManager.loadKDString("归集单%1$s与源单%2$s数据存在差异。",
                        "BaseContentDiffCheckAction_3", "macc-cad-business"), target.billNo, src.billNo));
            }
        }
    }

    /** The bills the collection of the period gives from the sources as they are now, by source key. */
    private Map<String, Content> fromSources(CalcCheckContext context, CollectBill bill) {
        List<Long> centers = context.getCostCenterIds() == null ? null : new ArrayList<>(context.getCostCenterIds());
        Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(context.getOrgId(),
                context.getCostAccountId(), centers, context.getAppNum());
        Long[] manuOrgs = context.getManuOrgIds() == null ? null : context.getManuOrgIds().toArray(new Long[0]);
        TransferResult transfer = CollConfigEngine.buildEngine(context.getOrgId(), context.getCostAccountId(),
                context.getPeriodId(), manuOrgs, centers == null ? null : centers.toArray(new Long[0]), bill.entity(),
                rules, context.getAppNum()).getTargetDynamicObject(null, null, new HashMap<>());
        Map<String, Content> result = new LinkedHashMap<>();
        for (Map<DynamicObject, DynamicObject> pairs : transfer.getConfigSrcAndTargetBillMap().values()) {
            for (Map.Entry<DynamicObject, DynamicObject> pair : pairs.entrySet()) {
                DynamicObject target = pair.getValue();
                result.putIfAbsent(key(target, bill), content(target, bill, pair.getKey().getString("billno")));
            }
        }
        return result;
    }

    /** The stored bills of the org, cost account and period that came from a source, by source key. */
    private Map<String, Content> fromStore(CalcCheckContext context, CollectBill bill) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", context.getOrgId()));
        filters.add(new QFilter("costaccount", "=", context.getCostAccountId()));
        if ("period".equals(bill.periodField())) {
            filters.add(new QFilter("period", "=", context.getPeriodId()));
        } else {
            Date[] range = PeriodHelper.getPeriodStartAndEndTime(context.getPeriodId());
            if (range == null) {
                return Collections.emptyMap();
            }
            filters.add(new QFilter(bill.periodField(), ">=", range[0]));
            filters.add(new QFilter(bill.periodField(), "<=", DateUtils.getDayEndTime(range[1])));
        }
        filters.add(new QFilter(bill.srcIdField(), ">", 0L));
        if (context.getCostCenterIds() != null && !context.getCostCenterIds().isEmpty()) {
            filters.add(new QFilter("costcenter", "in", context.getCostCenterIds()));
        }
        if (context.getManuOrgIds() != null && !context.getManuOrgIds().isEmpty()) {
            filters.add(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        Map<String, Content> result = new LinkedHashMap<>();
        for (DynamicObject stored : BusinessDataServiceHelper.load(bill.entity(), "id", filters.toArray(new QFilter[0]),
                "billno")) {
            result.putIfAbsent(key(stored, bill), content(stored, bill, stored.getString("billno")));
        }
        return result;
    }

    private static String key(DynamicObject target, CollectBill bill) {
        String key = target.getString("srcbilltype") + "@" + target.getLong(bill.srcIdField());
        return bill.srcRowField() == null ? key : key + "@" + target.getLong(bill.srcRowField());
    }

    /** What a bill holds: its content fields (of each entry row, in order, when compared by rows). */
    private static Content content(DynamicObject target, CollectBill bill, String billNo) {
        List<String> values = new ArrayList<>();
        if (bill.entry() == null) {
            values.add(values(target, bill.contentFields()));
        } else {
            for (DynamicObject row : target.getDynamicObjectCollection(bill.entry())) {
                values.add(values(row, bill.contentFields()));
            }
            Collections.sort(values);
        }
        return new Content(billNo, target.getLong("costcenter_id"), values);
    }

    private static String values(DynamicObject data, List<String> fields) {
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            Object value = data.containsProperty(field + "_id") ? data.get(field + "_id") : data.get(field);
            if (value instanceof BigDecimal decimal) {
                value = decimal.signum() == 0 ? "0" : decimal.stripTrailingZeros().toPlainString();
            }
            values.add(String.valueOf(value));
        }
        return String.join("|", values);
    }

    private void addDetail(long costCenter, String text) {
        CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
        info.setCostCenter(costCenter);
        info.setCheckDetailResultNotCut(text);
        getSingleCheckContext().getCheckDetailResult().add(info);
    }

    private record Content(String billNo, long costCenter, List<String> values) {
    }
}
