// Stand-in for the shared cost library's CollConfigEngine.
package kd.macc.cad.business.config.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Collection-config engine: turns source bills into new (unsaved) target collection bills.
 * <p>
 * The sources are those of the collection schemes (cad_collconfig of the org, cost account,
 * target entity and the rules' calculation dimensions) when schemes are in use, else the target's
 * built-in source (pct_resourceuse: sfc_processreportbill, pct_mfgfee: gl_voucher); material use
 * (pct_matalloc) always comes from its built-in source, the material requisitions
 * (im_materialreqoutbill). Source bills are the audited ones of the org dated in the period
 * (bizdate, vouchers bookeddate), of the cost centers and production orgs given. A target with an
 * entry gets one bill per source bill, a row per source row; a target without one, or whose entry
 * is not made of source rows (pct_matalloc), gets one bill per source row. Fields are copied by
 * name (header, then row; voucher debitlocal/localcur/bookeddate go to totalamount/currency/bookdate,
 * requisition baseqty/amount to useqty/useamount), then stamped: cost account, period, app, source
 * (SYS, or CONFIG by a scheme), source bill type (vouchers: VOUCHER), id (srcbillid or
 * sourcebillid), row id and number. The cost object comes from the cost-object rule of
 * the row's cost center (or the org's default rule): the audited project cost object of the org
 * and account (or of none) whose project (without WBS), or WBS, is the row's; a resource row
 * without one is not collected, a fee row keeps only its cost center.
 */
public class CollConfigEngine {

    private static final Map<String, String> DEFAULT_SOURCE = Map.of("pct_resourceuse", "sfc_processreportbill",
            "pct_mfgfee", "gl_voucher", "pct_matalloc", "im_materialreqoutbill");
    // Targets collected from their built-in source whether or not schemes are in use.
    private static final List<String> BUILT_IN_ONLY = List.of("pct_matalloc");
    // Targets whose entry is not made of source rows: one bill per source row.
    private static final List<String> ROW_TARGETS = List.of("pct_matalloc");
    // Source fields copied under another name into one target only.
    private static final Map<String, Map<String, String>> TARGET_FIELD_ALIAS = Map.of("pct_matalloc",
            Map.of("baseqty", "useqty", "amount", "useamount"));
    private static final Map<String, String> SOURCE_DATE = Map.of("gl_voucher", "bookeddate");
    private static final Map<String, String> SOURCE_BILLTYPE = Map.of("gl_voucher", "VOUCHER");
    private static final Map<String, String> FIELD_ALIAS = Map.of("debitlocal", "totalamount", "localcur", "currency",
            "bookeddate", "bookdate");
    private static final List<String> NOT_COPIED = Arrays.asList("id", "seq", "billno", "billstatus", "creator",
            "createtime", "auditor", "auditdate");

    /** The source bill type the collected bills record for a source entity: its own code, or the entity. */
    public static String srcBillTypeOf(String srcEntity) {
        return SOURCE_BILLTYPE.getOrDefault(srcEntity, srcEntity);
    }

    private final Long orgId;
    private final Long costAccountId;
    private final Long periodId;
    private final Long[] manuOrgIds;
    private final Long[] costCenterIds;
    private final String targetEntity;
    private final Map<String, DynamicObject> costObjectRules;
    private final String appNum;

    private CollConfigEngine(Long orgId, Long costAccountId, Long periodId, Long[] manuOrgIds, Long[] costCenterIds,
            String targetEntity, Map<String, DynamicObject> costObjectRules, String appNum) {
        this.orgId = orgId;
        this.costAccountId = costAccountId;
        this.periodId = periodId != null && periodId != 0L ? periodId
                : PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);
        this.manuOrgIds = manuOrgIds;
        this.costCenterIds = costCenterIds;
        this.targetEntity = targetEntity;
        this.costObjectRules = costObjectRules == null ? Map.of() : costObjectRules;
        this.appNum = appNum;
    }

    public static CollConfigEngine buildEngine(Long orgId, Long costAccountId, Long periodId, Long[] manuOrgIds,
            Long[] costCenterIds, String targetEntity, Map<String, DynamicObject> costObjectRules, String appNum) {
        return new CollConfigEngine(orgId, costAccountId, periodId, manuOrgIds, costCenterIds, targetEntity,
                costObjectRules, appNum);
    }

    /** The target bills of the sources (all of the period, or the given source bills / filter). */
    public TransferResult getTargetDynamicObject(Long[] srcBillIds, QFilter srcFilter, Map<String, Object> params) {
        TransferResult result = new TransferResult();
        Date[] range = PeriodHelper.getPeriodStartAndEndTime(periodId);
        if (range == null) {
            return result;
        }
        for (DynamicObject config : configs()) {
            Map<DynamicObject, DynamicObject> pairs = new LinkedHashMap<>();
            result.getConfigSrcAndTargetBillMap().put(config, pairs);
            String srcEntity = config.getString("srcentity");
            for (DynamicObject src : sources(srcEntity, range, srcBillIds, srcFilter)) {
                transfer(config, srcEntity, src, pairs, result);
            }
        }
        return result;
    }

    private List<DynamicObject> configs() {
        if (!BUILT_IN_ONLY.contains(targetEntity) && ImportServiceHelper.isStartCollConfigScheme()) {
            List<Long> centers = costCenterIds == null ? null : Arrays.asList(costCenterIds);
            return ImportServiceHelper.getCollConfigs(orgId, costAccountId,
                    CostObjectHelper.getCalDimensionIds(orgId, centers, costObjectRules), targetEntity, appNum);
        }
        List<DynamicObject> configs = new ArrayList<>();
        String source = DEFAULT_SOURCE.get(targetEntity);
        if (source != null) {
            DynamicObject builtIn = BusinessDataServiceHelper.newDynamicObject("cad_collconfig");
            builtIn.set("number", "SYS");
            builtIn.set("org", orgId);
            builtIn.set("targetentity", targetEntity);
            builtIn.set("srcentity", source);
            builtIn.set("appnum", appNum);
            builtIn.set("enable", true);
            configs.add(builtIn);
        }
        return configs;
    }

    private DynamicObject[] sources(String srcEntity, Date[] range, Long[] srcBillIds, QFilter srcFilter) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(srcEntity);
        String dateField = SOURCE_DATE.getOrDefault(srcEntity, "bizdate");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter(dateField, ">=", range[0]));
        filters.add(new QFilter(dateField, "<=", DateUtils.getDayEndTime(range[1])));
        if (costCenterIds != null && type.findProperty("costcenter") != null) {
            filters.add(new QFilter("costcenter", "in", costCenterIds));
        }
        if (manuOrgIds != null && type.findProperty("manuorg") != null) {
            filters.add(new QFilter("manuorg", "in", manuOrgIds));
        }
        if (srcBillIds != null) {
            filters.add(new QFilter("id", "in", srcBillIds));
        }
        if (srcFilter != null) {
            filters.add(srcFilter);
        }
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(srcEntity, filters.toArray(new QFilter[0]), "billno", -1);
        return BusinessDataServiceHelper.load(ids.toArray(), type);
    }

    private void transfer(DynamicObject config, String srcEntity, DynamicObject src,
            Map<DynamicObject, DynamicObject> pairs, TransferResult result) {
        DynamicObjectType targetType = EntityMetadataCache.getDataEntityType(targetEntity);
        EntryProp srcEntry = firstEntry(src.getDataEntityType());
        EntryProp targetEntry = ROW_TARGETS.contains(targetEntity) ? null : firstEntry(targetType);
        List<DynamicObject> rows = new ArrayList<>();
        if (srcEntry != null) {
            rows.addAll(src.getDynamicObjectCollection(srcEntry.getName()));
        }
        String srcBillType = srcBillTypeOf(srcEntity);
        if (targetEntry != null) {
            DynamicObject target = newTarget(config, srcEntity, src, null);
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetEntry.getName());
            for (DynamicObject row : rows) {
                DynamicObject targetRow = targetRows.addNew();
                copy(row, targetRow);
                Object costObject = costObject(src, row);
                if (costObject instanceof Long id) {
                    targetRow.set("costobject", id);
                } else {
                    targetRows.remove(targetRow);
                    result.getFailures().add(new TransferResult.Failure(srcBillType, src.getLong("id"),
                            src.getString("billno"), String.format(ResManager.loadKDString("第%1$s行：%2$s",
                                    "CollConfigEngine_0", "macc-cad-business"), row.getInt("seq"), costObject)));
                }
            }
            if (!targetRows.isEmpty()) {
                pairs.put(src, target);
            }
            return;
        }
        for (DynamicObject row : rows) {
            if (costCenterIds != null && row.getDataEntityType().findProperty("costcenter") != null
                    && !Arrays.asList(costCenterIds).contains(row.getLong("costcenter_id"))) {
                continue;
            }
            DynamicObject target = newTarget(config, srcEntity, src, row);
            Object costObject = costObject(src, row);
            if (costObject instanceof Long id && targetType.findProperty("costobject") != null) {
                target.set("costobject", id);
                if (targetType.findProperty("allocmold") != null) {
                    target.set("allocmold", "C");
                }
            }
            DynamicObject key = new DynamicObject(null);
            key.set("id", src.getLong("id"));
            key.set("billno", src.getString("billno"));
            key.set("entryid", row.getLong("id"));
            pairs.put(key, target);
        }
    }

    private DynamicObject newTarget(DynamicObject config, String srcEntity, DynamicObject src, DynamicObject row) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        DynamicObjectType type = target.getDataEntityType();
        copy(src, target);
        if (row != null) {
            copy(row, target);
        }
        setIfPresent(target, "costaccount", costAccountId);
        setIfPresent(target, "period", periodId);
        setIfPresent(target, "appnum", appNum);
        setIfPresent(target, "billstatus", "A");
        if (type.findProperty("bookdate") != null && target.getDate("bookdate") == null) {
            target.set("bookdate", src.getDate(SOURCE_DATE.getOrDefault(srcEntity, "bizdate")));
        }
        if (type.findProperty("exchdate") != null && type.findProperty("bookdate") != null
                && target.getDate("exchdate") == null) {
            target.set("exchdate", target.getDate("bookdate"));
        }
        setIfPresent(target, "source", "SYS");
        setIfPresent(target, "sourcetype", config.getLong("id") == 0L ? "SYS" : "CONFIG");
        setIfPresent(target, "posttype", "REAL");
        setIfPresent(target, "srcbilltype", srcBillTypeOf(srcEntity));
        setIfPresent(target, "srcbillid", src.getLong("id"));
        setIfPresent(target, "sourcebillid", src.getLong("id"));
        setIfPresent(target, "srcbillnum", src.getString("billno"));
        if (row != null) {
            setIfPresent(target, "srcbillentryid", row.getLong("id"));
            setIfPresent(target, "voucherentry", row.getLong("id"));
        }
        return target;
    }

    /** Copies the fields the target has under the source field's name (or its alias). */
    private static void copy(DynamicObject from, DynamicObject to) {
        DynamicObjectType toType = to.getDataEntityType();
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            if (!(p instanceof FieldProp) || p instanceof EntryProp || NOT_COPIED.contains(p.getName())) {
                continue;
            }
            String name = TARGET_FIELD_ALIAS.getOrDefault(toType.getName(), Map.of()).getOrDefault(p.getName(),
                    FIELD_ALIAS.getOrDefault(p.getName(), p.getName()));
            IDataEntityProperty target = toType.findProperty(name);
            if (!(target instanceof FieldProp) || target instanceof EntryProp || NOT_COPIED.contains(name)) {
                continue;
            }
            if (p instanceof BasedataProp) {
                long id = from.getLong(p.getName() + "_id");
                if (id != 0L) {
                    to.set(name + "_id", id);
                }
            } else if (from.get(p.getName()) != null) {
                to.set(name, from.get(p.getName()));
            }
        }
    }

    private static void setIfPresent(DynamicObject target, String field, Object value) {
        IDataEntityProperty p = target.getDataEntityType().findProperty(field);
        if (p == null) {
            return;
        }
        target.set(field, p instanceof TextProp && value != null ? String.valueOf(value) : value);
    }

    private static EntryProp firstEntry(DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp e && !(p instanceof SubEntryProp) && !(p instanceof MulBasedataProp)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The cost object of a source row by the cost-object rule of its cost center (the row's, else
     * the bill's), or the reason there is none.
     */
    private Object costObject(DynamicObject src, DynamicObject row) {
        long costCenter = row.getDataEntityType().findProperty("costcenter") != null ? row.getLong("costcenter_id")
                : src.getDataEntityType().findProperty("costcenter") != null ? src.getLong("costcenter_id") : 0L;
        DynamicObject rule = costObjectRules.get(String.valueOf(costCenter));
        if (rule == null) {
            rule = costObjectRules.get("0");
        }
        if (rule == null) {
            return ResManager.loadKDString("没有适用的成本核算对象规则。", "CollConfigEngine_1", "macc-cad-business");
        }
        String field = rule.getString("matchfield");
        DynamicObject holder = row.getDataEntityType().findProperty(field) != null ? row : src;
        long value = holder.getDataEntityType().findProperty(field) != null ? holder.getLong(field + "_id") : 0L;
        if (value == 0L) {
            return ResManager.loadKDString("源单没有成本核算对象规则的匹配字段的值。", "CollConfigEngine_2", "macc-cad-business");
        }
        Long costObject = CostObjectHelper.findCostObject(orgId, costAccountId, appNum, field, value);
        if (costObject == null) {
            return ResManager.loadKDString("未找到匹配的成本核算对象。", "CollConfigEngine_3", "macc-cad-business");
        }
        return costObject;
    }
}
