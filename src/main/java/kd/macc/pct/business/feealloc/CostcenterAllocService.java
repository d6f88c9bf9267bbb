/*
 * Allocates the amounts of cost-center allocation bills in proportion to cost-driver values,
 * either to the sender's beneficiary cost centers (between) or to cost objects (inner). Each
 * public entry point loads the unconfirmed bills and reads standards and driver values once for
 * all of them. It then builds, for each bill, a map of target id to positive driver value. Both
 * entry points pass the bills, that map and a shared errorMsgs list to allocate, which splits the
 * amounts in batches per currency precision, rewrites the bill entries and saves the calculation
 * and allocation reports. A bill that fails at any stage gets one error and is never allocated.
 */
package kd.macc.pct.business.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.pct.algox.function.AllocDimFilterFunction;
import kd.macc.pct.algox.function.CostCenterAllocFunction;
import kd.macc.pct.algox.function.ProfitCenterFilterFunction;
import kd.macc.pct.algox.utils.MfgfeeAllocHelper;
import kd.macc.pct.common.constants.CommonConstant;

/**
 * 成本中心费用分配服务（macc/pct，按名称经 DispatchServiceHelper 调用）。
 * <p>
 * 成本中心间分配：把分配单金额按成本动因值分给分配标准中的受益成本中心；成本中心内分配：把分配单金额按成本动因值分给成本核算对象。
 * 按比例分配后金额按币别精度舍入，尾差计入比例最大的一行；分配成功的单据分配状态为已分配，并写分配计算报告和分配报告。
 * <p>
 * 返回：errorMsg 为 List&lt;Object[]&gt;（单据id、单据编号、提示信息），reportId 为分配报告id。
 */
public class CostcenterAllocService {

    private static final Log logger = LogFactory.getLog(CostcenterAllocService.class);

    /**
     * Application number passed to every standard and driver-value query and written to the
     * allocation report.
     */
    private static final String APPNUM = "pct";
    /**
     * ENTITY_INNER also selects the inner query fields, the cost-object target column and the
     * inner entry filler wherever the entity is compared.
     */
    private static final String ENTITY_BETWEEN = "pct_costcenteralloc";
    private static final String ENTITY_INNER = "pct_costcenterinalloc";
    /**
     * 分配报告的任务名称，与列表打开分配报告时的 taskname 一致：12 成本中心间，13 成本中心内
     */
    private static final String TASK_BETWEEN = "12";
    private static final String TASK_INNER = "13";
    /**
     * 比例与动因值的精度
     */
    private static final int VALUE_PRECISION = 10;
    /**
     * VALUE_PRECISION is used as the scale of each row's ratio and is written as qtyprecision;
     * RATE_PRECISION is used as the scale of the unrounded prorated amount in split.
     */
    private static final int RATE_PRECISION = 12;

    /**
     * 成本中心间费用分配
     */
    public Map<String, Object> feeBetweenCostcenterAlloc(Long orgId, Long costAccountId, Long periodId, List<Long> billIds,
            Map<String, Object> params) {
        logger.info("成本中心间费用分配：org={}, costaccount={}, period={}, bills={}", orgId, costAccountId, periodId, billIds);
        List<Object[]> errorMsgs = new ArrayList<>();
        // Confirmed bills are recorded as errors here and dropped; the map keeps billno order,
        // which is also the order of allocation and report rows.
        Map<Long, AllocBill> bills = loadBills(ENTITY_BETWEEN, billIds, errorMsgs);
        // Holds only bills that end up with at least one positive driver value; a bill missing
        // from it is never allocated.
        Map<Long, Map<Long, BigDecimal>> targets = new LinkedHashMap<>();
        if (!bills.isEmpty()) {
            // Standards and driver values are loaded once for all bills of the call, not once per
            // bill.
            Map<String, Set<Long>> benefCostCenters = getBenefCostCenters(orgId, costAccountId, periodId);
            Map<Long, List<DriverValue>> driverValues = getCostCenterDriverValues(orgId, costAccountId, periodId, driverIds(bills));
            for (AllocBill bill : bills.values()) {
                // The key must be built exactly as in getBenefCostCenters, sender cost center id,
                // '@', expense item id, e.g. 1001@2002.
                Set<Long> benefs = benefCostCenters.get(bill.costcenter + "@" + bill.expenseitem);
                if (benefs == null || benefs.isEmpty()) {
                    addError(errorMsgs, bill, ResManager.loadKDString("成本中心间分配标准未维护受益成本中心。", "CostcenterAllocService_1", "macc-pct", new Object[0]));
                    continue;
                }
                // The TreeMap orders beneficiaries by id, which fixes the order of the rebuilt
                // entry rows.
                Map<Long, BigDecimal> values = new TreeMap<>();
                // Only values of this bill's cost driver are considered; a driver with no values
                // leaves the map empty, and putTargets then records the no-value error.
                for (DriverValue value : driverValues.getOrDefault(bill.costdriver, new ArrayList<>())) {
                    // 动因值属于本成本中心、受益成本中心自身或不区分成本中心（0）
                    boolean senderMatch = value.costcenter == 0L || value.costcenter == bill.costcenter || value.costcenter == value.target;
                    // A value counts only if its target is a listed beneficiary; values for the
                    // same beneficiary are summed, e.g. 3 with cost center 0 and 2 with the sender
                    // give 5.
                    if (benefs.contains(value.target) && senderMatch && manuorgMatch(bill, value)) {
                        values.merge(value.target, value.value, BigDecimal::add);
                    }
                }
                putTargets(targets, bill, values, errorMsgs);
            }
        }
        // Called even when no bill qualified, so a report listing only failures is still saved; no
        // filler is passed, so each target goes straight into benefcostcenter.
        return allocate(ENTITY_BETWEEN, TASK_BETWEEN, orgId, costAccountId, periodId, bills, targets, errorMsgs, null);
    }

    /**
     * 成本中心内费用分配
     */
    public Map<String, Object> feeInnerCostcenterAlloc(Long orgId, Long costAccountId, Long periodId, List<Long> billIds,
            Map<String, Object> params) {
        logger.info("成本中心内费用分配：org={}, costaccount={}, period={}, bills={}", orgId, costAccountId, periodId, billIds);
        List<Object[]> errorMsgs = new ArrayList<>();
        Map<Long, AllocBill> bills = loadBills(ENTITY_INNER, billIds, errorMsgs);
        Map<Long, Map<Long, BigDecimal>> targets = new LinkedHashMap<>();
        // Cost objects by id; the entry filler reads them while allocate rewrites entries, so the
        // map must be filled before allocate runs.
        Map<Long, DynamicObject> costObjects = new HashMap<>();
        if (!bills.isEmpty()) {
            // Sets allocdim on every bill first, because getCostObjectCandidates copies
            // bill.allocdim into each candidate row.
            setInnerAllocDim(bills.values(), orgId, costAccountId, periodId);
            Map<Long, List<DriverValue>> driverValues = getCostObjectDriverValues(orgId, costAccountId, periodId, driverIds(bills));
            // 成本核算对象的维度、利润中心和项目币别
            Set<Long> costObjectIds = new HashSet<>();
            // Every cost object that has a driver value is collected, whatever bill it belongs to,
            // so one query serves all bills.
            driverValues.values().forEach(list -> list.forEach(v -> costObjectIds.add(v.target)));
            for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,biztype,projectnumber,wbs,profitcenter,"
                    + "projectnumber.currency pjcurrency,projectnumber.exratetable pjexratetable,wbs.currency wbscurrency,wbs.exratetable wbsexratetable",
                    new QFilter[]{new QFilter("id", "in", costObjectIds)})) {
                costObjects.put(costObject.getLong("id"), costObject);
            }
            // 按分配维度、利润中心过滤成本核算对象
            DataSet candidates = getCostObjectCandidates(bills, driverValues, costObjects);
            // Profit-center filtering runs only for cost accounts that ProfitCenterHelper reports
            // as profit-center accounts; otherwise only the allocation-dimension filter has been
            // applied.
            if (ProfitCenterHelper.isProfitCenterCostAccount(costAccountId)) {
                candidates = candidates.groupBy(new String[]{"billid"})
                        .reduceGroup(new ProfitCenterFilterFunction(candidates.getRowMeta(), new String[]{"costobject", "value"}));
            }
            Map<Long, Map<Long, BigDecimal>> values = new LinkedHashMap<>();
            // Rows are regrouped per bill; a cost object appearing in several candidate rows of
            // one bill has its values summed.
            for (Row row : candidates) {
                Long costObjectId = row.getLong("costobject");
                BigDecimal value = row.getBigDecimal("value");
                // Candidate rows whose cost object is null or 0, or whose value is null, are
                // skipped here.
                if (costObjectId != null && costObjectId != 0L && value != null) {
                    values.computeIfAbsent(row.getLong("billid"), k -> new TreeMap<>()).merge(costObjectId, value, BigDecimal::add);
                }
            }
            for (AllocBill bill : bills.values()) {
                // A bill with no surviving candidate gets an empty map, so putTargets records the
                // no-value error for it.
                putTargets(targets, bill, values.getOrDefault(bill.id, new TreeMap<>()), errorMsgs);
            }
        }
        // The filler takes the place of the plain target assignment and sets the cost object
        // together with its project, WBS, currency and exchange-rate fields.
        return allocate(ENTITY_INNER, TASK_INNER, orgId, costAccountId, periodId, bills, targets, errorMsgs,
                (bill, entry, costObjectId) -> fillInnerEntry(bill, entry, costObjects.get(costObjectId)));
    }

    /**
     * 待分配的单据，已确认的单据不再分配
     */
    private Map<Long, AllocBill> loadBills(String entity, List<Long> billIds, List<Object[]> errorMsgs) {
        // The inner bill keeps its cost center and expense item in benefcostcenter and
        // allocexpenseitem, and its project fields on the entries; the aliases map both layouts
        // onto the same names.
        boolean inner = ENTITY_INNER.equals(entity);
        String fields = inner
                ? "id,billno,allocstatus,benefcostcenter costcenter,allocexpenseitem expenseitem,costdriver,costdriver.name drivername,amount,"
                        + "currency,currency.amtprecision amtprecision,manuorg,profitcenter,entryentity.projectnumber projectnumber,entryentity.wbs wbs,"
                        + "entryentity.projectcny projectcny,entryentity.exratetable exratetable,entryentity.convermethod convermethod"
                : "id,billno,allocstatus,costcenter,expenseitem,costdriver,costdriver.name drivername,amount,currency,"
                        + "currency.amtprecision amtprecision,manuorg,profitcenter,projectnumber,wbs";
        Map<Long, AllocBill> bills = new LinkedHashMap<>();
        Set<Long> seen = new HashSet<>();
        // Selecting entry fields returns one row per entry, so a bill can appear several times;
        // rows come back sorted by billno.
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("id", "in", billIds)}, "billno")) {
            // Only the first row of each bill is used, so for inner bills projectcny, exratetable
            // and convermethod come from that first entry row.
            if (!seen.add(row.getLong("id"))) {
                continue;
            }
            AllocBill bill = new AllocBill();
            bill.id = row.getLong("id");
            bill.billno = row.getString("billno");
            bill.costcenter = row.getLong("costcenter");
            bill.expenseitem = row.getLong("expenseitem");
            bill.costdriver = row.getLong("costdriver");
            bill.driverName = row.getString("drivername");
            // A null amount is treated as zero, so such a bill is still split, into zero amounts.
            bill.amount = row.getBigDecimal("amount") == null ? BigDecimal.ZERO : row.getBigDecimal("amount");
            bill.currency = row.getLong("currency");
            bill.amtprecision = row.getInt("amtprecision");
            bill.manuorg = row.getLong("manuorg");
            bill.profitcenter = row.getLong("profitcenter");
            bill.projectnumber = row.getLong("projectnumber");
            bill.wbs = row.getLong("wbs");
            if (inner) {
                bill.projectcny = row.getLong("projectcny");
                bill.exratetable = row.getLong("exratetable");
                bill.convermethod = row.getString("convermethod");
            }
            // The bill is built before this check so that the error can carry its id and billno.
            if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(row.getString("allocstatus"))) {
                addError(errorMsgs, bill, ResManager.loadKDString("单据已确认，不能再进行分配。", "CostcenterAllocService_0", "macc-pct", new Object[0]));
                continue;
            }
            bills.put(bill.id, bill);
        }
        // Requested ids that match no bill appear neither in the result nor in errorMsgs.
        return bills;
    }

    /**
     * Collects the distinct cost drivers of the bills, so values are queried once per driver.
     */
    private static Set<Long> driverIds(Map<Long, AllocBill> bills) {
        Set<Long> ids = new HashSet<>();
        bills.values().forEach(bill -> ids.add(bill.costdriver));
        return ids;
    }

    /**
     * 成本中心间分配标准的受益成本中心：发出成本中心@费用项目 -> 受益成本中心（不含发出成本中心自身）
     */
    private Map<String, Set<Long>> getBenefCostCenters(Long orgId, Long costAccountId, Long periodId) {
        Map<String, Set<Long>> benefs = new HashMap<>();
        DataSet stdDs = new MfgfeeAllocHelper().getCostCenterStd(orgId, costAccountId, APPNUM, periodId);
        for (Row row : stdDs) {
            Long costcenter = row.getLong("costcenter");
            Long benef = row.getLong("benefcostcenter");
            // Rows without a sender or beneficiary, with beneficiary 0, or naming the sender
            // itself are ignored, so a cost center never allocates to itself.
            if (costcenter == null || benef == null || benef == 0L || benef.equals(costcenter)) {
                continue;
            }
            // Several standard rows for the same sender and expense item add into one set, so
            // repeated beneficiaries collapse.
            benefs.computeIfAbsent(costcenter + "@" + row.getLong("expenseitem"), k -> new HashSet<>()).add(benef);
        }
        return benefs;
    }

    /**
     * 成本中心级的成本动因值（受益成本中心为分配对象）：自定义动因取动因模板，关联资源的动因取资源耗用，复合动因按公式计算
     */
    private Map<Long, List<DriverValue>> getCostCenterDriverValues(Long orgId, Long costAccountId, Long periodId, Set<Long> driverIds) {
        MfgfeeAllocHelper helper = new MfgfeeAllocHelper();
        // Classifies the drivers; each kind is read from its own helper source, and all results
        // land in one map keyed by cost driver.
        DriverKinds kinds = new DriverKinds(driverIds);
        Tuple2<Boolean, String> groupType = GroupCostHelper.getGroupCostaccountType(costAccountId);
        Map<Long, List<DriverValue>> values = new HashMap<>();
        if (!kinds.plain.isEmpty()) {
            // Each source is queried only when some driver of that kind exists.
            addValues(values, helper.getStdValueDiy(orgId, costAccountId, periodId, APPNUM, kinds.plain, groupType), "benefcostcenter");
        }
        if (!kinds.linkResource.isEmpty()) {
            addValues(values, helper.getStdValueNotDiyByIds(new ArrayList<>(kinds.linkResource), orgId, periodId, APPNUM, costAccountId, groupType),
                    "benefcostcenter");
        }
        if (!kinds.complex.isEmpty()) {
            // Complex drivers are evaluated at COSTCENTER level here, with the cost account's
            // multi-factory flag.
            addValues(values, helper.getComplexValueDiy(orgId, costAccountId, periodId, APPNUM, new ArrayList<>(kinds.complex), "COSTCENTER",
                    CostAccountHelper.isEnableMulFactory(costAccountId), groupType), "benefcostcenter");
        }
        return values;
    }

    /**
     * 成本核算对象级的成本动因值：自定义动因取动因模板，工时和关联资源的动因取资源耗用，复合动因按公式计算
     */
    private Map<Long, List<DriverValue>> getCostObjectDriverValues(Long orgId, Long costAccountId, Long periodId, Set<Long> driverIds) {
        MfgfeeAllocHelper helper = new MfgfeeAllocHelper();
        DriverKinds kinds = new DriverKinds(driverIds);
        Tuple2<Boolean, String> groupType = GroupCostHelper.getGroupCostaccountType(costAccountId);
        Map<Long, List<DriverValue>> values = new HashMap<>();
        if (!kinds.plain.isEmpty()) {
            // Same three sources as the cost-center version, but targets are read from the
            // costobject column.
            addValues(values, helper.getDiyCostDriverOnCostobject(orgId, costAccountId, periodId, APPNUM, kinds.plain, groupType), "costobject");
        }
        if (!kinds.linkResource.isEmpty()) {
            addValues(values, helper.getCostObjectStdData(orgId, costAccountId, periodId, APPNUM, kinds.linkResource, groupType), "costobject");
        }
        if (!kinds.complex.isEmpty()) {
            // Complex drivers are evaluated at COSTOBJECT level here.
            addValues(values, helper.getComplexValueDiy(orgId, costAccountId, periodId, APPNUM, new ArrayList<>(kinds.complex), "COSTOBJECT",
                    CostAccountHelper.isEnableMulFactory(costAccountId), groupType), "costobject");
        }
        return values;
    }

    private static void addValues(Map<Long, List<DriverValue>> values, DataSet ds, String targetField) {
        // A helper may return no DataSet; that source then contributes nothing.
        if (ds == null) {
            return;
        }
        for (Row row : ds) {
            BigDecimal value = row.getBigDecimal("value");
            Long target = row.getLong(targetField);
            // Rows without a value or without a target are dropped; a target of 0 is dropped as
            // well.
            if (value == null || target == null || target == 0L) {
                continue;
            }
            DriverValue driverValue = new DriverValue();
            // A null cost center or manufacturing org becomes 0, which the matching rules accept
            // for any bill.
            driverValue.costcenter = longOf(row.getLong("costcenter"));
            driverValue.manuorg = longOf(row.getLong("manuorg"));
            driverValue.target = target;
            driverValue.value = value;
            // Values are appended, not merged, so one driver can hold several rows for the same
            // target from different cost centers or sources.
            values.computeIfAbsent(row.getLong("costdriver"), k -> new ArrayList<>()).add(driverValue);
        }
    }

    /**
     * 成本中心内分配的分配维度取自成本中心内分配标准：先取本成本中心的，没有时取不区分成本中心的
     */
    private void setInnerAllocDim(Iterable<AllocBill> bills, Long orgId, Long costAccountId, Long periodId) {
        Map<String, String> allocDims = new HashMap<>();
        // try-with-resources closes the standard DataSet once it has been read.
        try (DataSet stdDs = new MfgAllocService().getMfgAllocInnerStd(orgId, costAccountId, null, APPNUM, periodId)) {
            for (Row row : stdDs) {
                // putIfAbsent keeps the first standard row per cost center and expense item; later
                // rows with the same key are ignored.
                allocDims.putIfAbsent(row.getLong("costcenter") + "@" + row.getLong("expenseitem"), row.getString("allocdim"));
            }
        }
        for (AllocBill bill : bills) {
            // Example: a bill with cost center 5 and expense item 7 takes the dimension of 5@7,
            // else that of 0@7, else null.
            bill.allocdim = allocDims.getOrDefault(bill.costcenter + "@" + bill.expenseitem, allocDims.get("0@" + bill.expenseitem));
        }
    }

    /**
     * 单据与成本核算对象的候选行，按分配维度过滤：单据维度有值且与成本核算对象的维度值不一致时剔除
     */
    private DataSet getCostObjectCandidates(Map<Long, AllocBill> bills, Map<Long, List<DriverValue>> driverValues,
            Map<Long, DynamicObject> costObjects) {
        // Column layout given to AllocDimFilterFunction; billid, costobject and value are later
        // read by name, and pfid holds the cost object's profit center beside the bill's
        // profitcenter.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("billid", DataType.LongType), new Field("costobject", DataType.LongType),
                new Field("allocdim", DataType.StringType), new Field("projectnumber", DataType.LongType), new Field("wbs", DataType.LongType),
                new Field("costobjectprojectnumber", DataType.LongType), new Field("costobjectwbs", DataType.LongType),
                new Field("profitcenter", DataType.LongType), new Field("pfid", DataType.LongType), new Field("value", DataType.BigDecimalType)});
        List<Object[]> rows = new ArrayList<>();
        for (AllocBill bill : bills.values()) {
            for (DriverValue value : driverValues.getOrDefault(bill.costdriver, new ArrayList<>())) {
                // Cost objects that were not loaded from cad_costobject are skipped.
                DynamicObject costObject = costObjects.get(value.target);
                // 动因值属于本成本中心或不区分成本中心（0）
                if (costObject == null || (value.costcenter != 0L && value.costcenter != bill.costcenter) || !manuorgMatch(bill, value)) {
                    continue;
                }
                // Ids of 0 are written as null, so a missing project, WBS or profit center is null
                // in the DataSet.
                rows.add(new Object[]{bill.id, value.target, bill.allocdim, idOrNull(bill.projectnumber), idOrNull(bill.wbs),
                        idOrNull(costObject.getLong("projectnumber")), idOrNull(costObject.getLong("wbs")), idOrNull(bill.profitcenter),
                        idOrNull(costObject.getLong("profitcenter")), value.value});
            }
        }
        // The rows become an in-memory DataSet so that the filter function can run on each bill's
        // group.
        DataSet ds = Algo.create("CostcenterAllocService.candidates").createDataSet(rows.iterator(), rowMeta);
        return ds.groupBy(new String[]{"billid"}).reduceGroup(new AllocDimFilterFunction(rowMeta));
    }

    /**
     * 分录的项目、WBS 取成本核算对象的，项目币别和汇率表按成本核算对象类型取项目或WBS上的，取不到时沿用原分录的
     */
    private static void fillInnerEntry(AllocBill bill, DynamicObject entry, DynamicObject costObject) {
        // Cost object, project and WBS on the entry always come from the cost object.
        entry.set("costobject", costObject.getLong("id"));
        entry.set("projectnumber", costObject.getLong("projectnumber"));
        entry.set("wbs", costObject.getLong("wbs"));
        // Cost objects whose biztype is WBS take currency and exchange-rate table from their WBS;
        // all others take them from their project.
        boolean isWbs = "WBS".equals(costObject.getString("biztype"));
        long currency = isWbs ? costObject.getLong("wbscurrency") : costObject.getLong("pjcurrency");
        long exratetable = isWbs ? costObject.getLong("wbsexratetable") : costObject.getLong("pjexratetable");
        // When the chosen currency is 0, the bill's first-entry project currency is used, or the
        // bill currency if that is also 0; the exchange-rate table then always comes from the
        // bill.
        if (currency == 0L) {
            currency = bill.projectcny != 0L ? bill.projectcny : bill.currency;
            exratetable = bill.exratetable;
        }
        entry.set("projectcny", currency);
        entry.set("exratetable", exratetable);
        entry.set("convermethod", bill.convermethod);
    }

    /**
     * 动因值为正的分配对象；没有时单据记录提示，不分配
     */
    private static void putTargets(Map<Long, Map<Long, BigDecimal>> targets, AllocBill bill, Map<Long, BigDecimal> values, List<Object[]> errorMsgs) {
        // Zero and negative values are dropped, so the total that split divides by is always
        // positive.
        Map<Long, BigDecimal> positive = new LinkedHashMap<>();
        // Insertion order follows the incoming map, which both callers pass as a TreeMap sorted by
        // target id.
        values.forEach((target, value) -> {
            if (value.compareTo(BigDecimal.ZERO) > 0) {
                positive.put(target, value);
            }
        });
        if (positive.isEmpty()) {
            // A missing driver name becomes an empty string in the message.
            addError(errorMsgs, bill, String.format(ResManager.loadKDString("成本动因“%s”没有取到分配对象的动因值。", "CostcenterAllocService_2", "macc-pct",
                    new Object[0]), bill.driverName == null ? "" : bill.driverName));
            return;
        }
        targets.put(bill.id, positive);
    }

    /**
     * 按动因值比例分配金额（CostCenterAllocFunction：金额按币别精度舍入，尾差计入比例最大的一行），回写分配单并写报告
     */
    private Map<String, Object> allocate(String entity, String taskName, Long orgId, Long costAccountId, Long periodId,
            Map<Long, AllocBill> bills, Map<Long, Map<Long, BigDecimal>> targets, List<Object[]> errorMsgs, EntryFiller filler) {
        // Only bills present in targets get shares; every other bill already has an entry in
        // errorMsgs.
        Map<Long, List<Object[]>> shares = split(bills, targets);
        Date now = TimeServiceHelper.now();
        // Read from the current RequestContext, so the service needs an active request.
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> allocated = new ArrayList<>();
        if (!shares.isEmpty()) {
            // Full bill objects are loaded only for bills with shares, so the other bills keep
            // their entries and status.
            DynamicObject[] billObjs = BusinessDataServiceHelper.load(shares.keySet().toArray(), EntityMetadataCache.getDataEntityType(entity));
            String targetField = ENTITY_INNER.equals(entity) ? "costobject" : "benefcostcenter";
            for (DynamicObject billObj : billObjs) {
                AllocBill bill = bills.get(billObj.getLong("id"));
                DynamicObjectCollection entries = billObj.getDynamicObjectCollection("entryentity");
                // Existing entries are discarded and rebuilt, so a rerun replaces the previous
                // allocation instead of adding to it.
                entries.clear();
                for (Object[] share : shares.get(bill.id)) {
                    DynamicObject entry = entries.addNew();
                    if (filler != null) {
                        filler.fill(bill, entry, (Long) share[0]);
                    } else {
                        entry.set(targetField, share[0]);
                    }
                    // Share layout from split: [0] target, [1] driver value, [2] ratio, [3]
                    // allocated amount.
                    entry.set("allocvalue", share[1]);
                    entry.set("allocamt", share[3]);
                }
                billObj.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                billObj.set("allocor", userId);
                billObj.set("alloctime", now);
                allocated.add(billObj);
            }
            // All allocated bills are saved in one batch after every entry has been rebuilt.
            SaveServiceHelper.save(allocated.toArray(new DynamicObject[0]));
        }
        // Reports are written even when nothing was allocated, so a run with only failures still
        // returns a reportId.
        long reportId = saveReports(entity, taskName, orgId, costAccountId, periodId, bills, shares, errorMsgs, now, userId);
        Map<String, Object> result = new HashMap<>(2);
        result.put("errorMsg", errorMsgs);
        result.put("reportId", reportId);
        return result;
    }

    /**
     * 单据 -> 分配行 {分配对象, 动因值, 比例, 分配金额}
     */
    private static Map<Long, List<Object[]>> split(Map<Long, AllocBill> bills, Map<Long, Map<Long, BigDecimal>> targets) {
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("billid", DataType.LongType), new Field("target", DataType.LongType),
                new Field("seq", DataType.IntegerType), new Field("value", DataType.BigDecimalType), new Field("allocqty", DataType.BigDecimalType),
                new Field("costdriverqty", DataType.BigDecimalType), new Field("qtyprecision", DataType.IntegerType),
                new Field("amount", DataType.BigDecimalType), new Field("allocamount", DataType.BigDecimalType)});
        // 金额精度随币别，按精度分批分配
        Map<Integer, List<Object[]>> rowsByPrecision = new TreeMap<>();
        targets.forEach((billId, values) -> {
            AllocBill bill = bills.get(billId);
            // The total is positive because putTargets kept only positive values, so the divisions
            // below are defined.
            BigDecimal total = values.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            values.forEach((target, value) -> {
                // Example: amount 100 with values A=1 and B=2 gives total 3, ratios 0.3333333333
                // and 0.6666666667, and unrounded amounts 33.333333333333 and 66.666666666667.
                BigDecimal rate = value.divide(total, VALUE_PRECISION, RoundingMode.HALF_UP);
                // Columns follow rowMeta: seq is always 0, value holds the ratio, allocqty the
                // driver value, costdriverqty the total, amount the bill amount and allocamount
                // the unrounded share.
                rowsByPrecision.computeIfAbsent(bill.amtprecision, k -> new ArrayList<>()).add(new Object[]{billId, target, 0, rate, value, total,
                        VALUE_PRECISION, bill.amount, bill.amount.multiply(value).divide(total, RATE_PRECISION, RoundingMode.HALF_UP)});
            });
        });
        Map<Long, List<Object[]>> shares = new LinkedHashMap<>();
        // The TreeMap runs precisions in ascending order; each precision goes through
        // CostCenterAllocFunction as its own DataSet grouped by bill.
        rowsByPrecision.forEach((precision, rows) -> {
            DataSet ds = Algo.create("CostcenterAllocService.split").createDataSet(rows.iterator(), rowMeta);
            try (DataSet allocDs = ds.groupBy(new String[]{"billid"}).reduceGroup(new CostCenterAllocFunction(rowMeta, precision))
                    .orderBy(new String[]{"billid", "seq"})) {
                for (Row row : allocDs) {
                    // Each result row is reshaped to {target, driver value, ratio, amount}, the
                    // layout that allocate and newCalcReport read.
                    shares.computeIfAbsent(row.getLong("billid"), k -> new ArrayList<>()).add(new Object[]{row.getLong("target"),
                            row.getBigDecimal("allocqty"), row.getBigDecimal("value"), row.getBigDecimal("allocamount")});
                }
            }
        });
        return shares;
    }

    /**
     * 每张分配成功的单据一张分配计算报告（id 同单据），每次分配一张分配报告
     */
    private long saveReports(String entity, String taskName, Long orgId, Long costAccountId, Long periodId, Map<Long, AllocBill> bills,
            Map<Long, List<Object[]>> shares, List<Object[]> errorMsgs, Date now, long userId) {
        if (!shares.isEmpty()) {
            // Calculation reports take the bill id as their own id, so those from an earlier run
            // are deleted before new ones are created with the same ids.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cad_alloccalcreport"), shares.keySet().toArray());
        }
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_allocreport");
        // One number is requested from the coding rule; if none comes back, billno stays null.
        String[] numbers = CodeRuleServiceHelper.getBatchNumber("cad_allocreport", report, String.valueOf(orgId), 1);
        report.set("billno", numbers != null && numbers.length > 0 ? numbers[0] : null);
        report.set("taskname", taskName);
        report.set("appnum", APPNUM);
        report.set("entity", entity);
        report.set("org", orgId);
        report.set("costaccount", costAccountId);
        report.set("period", periodId);
        report.set("executor", userId);
        report.set("createtime", now);
        // Each failing bill contributes exactly one error, e.g. 3 allocated and 2 failed give
        // billcount 5 and failcount 2.
        report.set("billcount", shares.size() + errorMsgs.size());
        report.set("failcount", errorMsgs.size());
        DynamicObjectCollection reportEntries = report.getDynamicObjectCollection("entryentity");
        String success = ResManager.loadKDString("分配成功。", "CostcenterAllocService_3", "macc-pct", new Object[0]);
        List<DynamicObject> calcReports = new ArrayList<>();
        for (Map.Entry<Long, List<Object[]>> billShares : shares.entrySet()) {
            AllocBill bill = bills.get(billShares.getKey());
            DynamicObject entry = reportEntries.addNew();
            entry.set("billid", bill.id);
            entry.set("allocbillno", bill.billno);
            // Result 1 marks success and 2 failure; successes are listed first in bill order, then
            // failures in the order they were recorded.
            entry.set("result", "1");
            entry.set("message", success);
            calcReports.add(newCalcReport(entity, orgId, costAccountId, periodId, bill, billShares.getValue()));
        }
        for (Object[] error : errorMsgs) {
            DynamicObject entry = reportEntries.addNew();
            entry.set("billid", error[0]);
            entry.set("allocbillno", error[1]);
            entry.set("result", "2");
            entry.set("message", error[2]);
        }
        // The report is saved first so that its primary key exists before each calculation report
        // is linked to it.
        SaveServiceHelper.save(new DynamicObject[]{report});
        for (DynamicObject calcReport : calcReports) {
            calcReport.set("allocreport", report.getPkValue());
        }
        if (!calcReports.isEmpty()) {
            SaveServiceHelper.save(calcReports.toArray(new DynamicObject[0]));
        }
        return (Long) report.getPkValue();
    }

    private static DynamicObject newCalcReport(String entity, Long orgId, Long costAccountId, Long periodId, AllocBill bill, List<Object[]> shares) {
        DynamicObject calcReport = BusinessDataServiceHelper.newDynamicObject("cad_alloccalcreport");
        // The calculation report reuses the bill id, which is why saveReports deletes by bill ids.
        calcReport.set("id", bill.id);
        calcReport.set("billno", bill.billno);
        calcReport.set("entity", entity);
        calcReport.set("org", orgId);
        calcReport.set("costaccount", costAccountId);
        calcReport.set("period", periodId);
        calcReport.set("costcenter", bill.costcenter);
        calcReport.set("costdriver", bill.costdriver);
        calcReport.set("amount", bill.amount);
        DynamicObjectCollection entries = calcReport.getDynamicObjectCollection("entryentity");
        for (Object[] share : shares) {
            DynamicObject entry = entries.addNew();
            // The target column depends on the entity, matching the field allocate writes on the
            // bill.
            entry.set(ENTITY_INNER.equals(entity) ? "costobject" : "benefcostcenter", share[0]);
            entry.set("allocvalue", share[1]);
            entry.set("allocrate", share[2]);
            entry.set("allocamt", share[3]);
        }
        return calcReport;
    }

    private static void addError(List<Object[]> errorMsgs, AllocBill bill, String tips) {
        // The message is prefixed with the bill number, e.g. CC001 followed by a colon and the
        // text; id and billno are kept separately for the report entry.
        errorMsgs.add(new Object[]{bill.id, bill.billno, String.format("%s:%s", bill.billno, tips)});
    }

    private static boolean manuorgMatch(AllocBill bill, DriverValue value) {
        // A 0 on either side matches anything; otherwise the ids must be equal, e.g. orgs 10 and
        // 11 do not match.
        return value.manuorg == 0L || bill.manuorg == 0L || value.manuorg == bill.manuorg;
    }

    private static long longOf(Long value) {
        return value == null ? 0L : value;
    }

    private static Long idOrNull(long id) {
        // Maps 0 to null so that DataSet rows hold null for an absent id.
        return id == 0L ? null : id;
    }

    /**
     * 分配单上分配要用到的字段
     */
    private static final class AllocBill {
        /**
         * projectcny, exratetable and convermethod are filled only for inner bills and allocdim
         * only by setInnerAllocDim; for between bills they stay 0 or null.
         */
        long id;
        String billno;
        long costcenter;
        long expenseitem;
        long costdriver;
        String driverName;
        BigDecimal amount;
        long currency;
        int amtprecision;
        long manuorg;
        long profitcenter;
        long projectnumber;
        long wbs;
        long projectcny;
        long exratetable;
        String convermethod;
        String allocdim;
    }

    /**
     * 一个成本动因值：所属成本中心、生产组织、分配对象（受益成本中心或成本核算对象）和值
     */
    private static final class DriverValue {
        /**
         * costcenter and manuorg are 0 when the source row had none; target is never 0, since
         * addValues skips such rows.
         */
        long costcenter;
        long manuorg;
        long target;
        BigDecimal value;
    }

    /**
     * 按成本动因类型分组：复合动因、关联资源的动因和工时动因、其他自定义动因
     */
    private static final class DriverKinds {
        /**
         * Hour drivers are recognised by fixed ids and read with the resource drivers even when
         * they are not flagged islinkresource.
         */
        private static final Set<Long> HOUR_DRIVERS = Set.of(CommonConstant.MACHINE_HOUR_PCT, CommonConstant.HUMAN_HOUR_PCT,
                CommonConstant.ACTUAL_HOUR_PCT);

        final Set<Long> complex = new HashSet<>();
        final Set<Long> linkResource = new HashSet<>();
        final Set<Long> plain = new HashSet<>();

        DriverKinds(Set<Long> driverIds) {
            // Drivers that are not found in cad_costdriver fall into no set and so get no values.
            for (DynamicObject driver : QueryServiceHelper.query("cad_costdriver", "id,iscomplexcd,islinkresource",
                    new QFilter[]{new QFilter("id", "in", driverIds)})) {
                long id = driver.getLong("id");
                // The complex flag is checked first, so a driver flagged both complex and
                // link-resource is treated as complex.
                if (driver.getBoolean("iscomplexcd")) {
                    complex.add(id);
                } else if (driver.getBoolean("islinkresource") || HOUR_DRIVERS.contains(id)) {
                    linkResource.add(id);
                } else {
                    plain.add(id);
                }
            }
        }
    }

    @FunctionalInterface
    private interface EntryFiller {
        /**
         * Gets the bill, the new entry and the target id; it must set the target itself, because
         * allocate skips the plain assignment when a filler is given.
         */
        void fill(AllocBill bill, DynamicObject entry, Long target);
    }
}
