/*
 * Allocates material-usage bills by spreading each bill's used quantity and amount over cost
 * objects in proportion to the standard values of its cost driver. matAlloc applies the per-bill
 * driver and dimension overrides and sets aside confirmed or driver-less bills. getDriverValues
 * then loads values for all drivers at once, and allocate builds candidate rows, filters them by
 * dimension and profit center and prorates them. saveResult rewrites the successful bills and
 * writes one allocation report. All stages share a billId-to-message errors map; once a bill has
 * an error, later stages skip it and it is reported as failed.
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.algox.function.AllocDimFilterFunction;
import kd.macc.pct.algox.function.MatAllocFunction;
import kd.macc.pct.algox.function.ProfitCenterFilterFunction;
import kd.macc.pct.algox.utils.MfgfeeAllocHelper;

/**
 * 物料费用分配服务（macc/pct，PctMatAllocService.matAlloc）
 * <p>
 * 按单据的成本动因（参数可按单据覆盖成本动因和分配维度）取成本核算对象的分配标准值，按分配维度、利润中心过滤后，
 * 把单据的使用数量、使用金额按标准值比例分到成本核算对象，数量按物料基本单位精度、金额按币别精度舍入，尾差计入标准值最大的一行；
 * 写分配明细与分配报告，分配状态置为参数中的status。返回reportStatus（全部成功为"1"）和reportId。
 */
public class PctMatAllocService {

    private static final Log logger = LogFactory.getLog(PctMatAllocService.class);

    private static final String ENTITY = "pct_matalloc";
    private static final String REPORT_ENTITY = "cad_allocreport";
    /**
     * 分配报告的任务名：物料费用分配（列表“分配报告”按此过滤）
     */
    private static final String REPORT_TASK_NAME = "11";
    /**
     * These codes serve both the report entries and the reportStatus returned to the caller.
     */
    private static final String RESULT_SUCCESS = "1";
    private static final String RESULT_FAIL = "2";

    /**
     * 分配计算行：单据、成本核算对象、标准值，分配维度与利润中心过滤所需的单据和成本核算对象维度值，以及数量、金额与精度
     */
    private static final RowMeta ALLOC_ROW_META = new RowMeta(new Field[]{
            new Field("billid", DataType.LongType),
            new Field("seq", DataType.IntegerType),
            new Field("costobject", DataType.LongType),
            new Field("value", DataType.BigDecimalType),
            new Field("allocdim", DataType.StringType),
            new Field("projectnumber", DataType.LongType),
            new Field("wbs", DataType.LongType),
            new Field("costobjectprojectnumber", DataType.LongType),
            new Field("costobjectwbs", DataType.LongType),
            new Field("profitcenter", DataType.LongType),
            new Field("pfid", DataType.LongType),
            new Field("baseqty", DataType.BigDecimalType),
            new Field("amount", DataType.BigDecimalType),
            new Field("matprecision", DataType.IntegerType),
            new Field("amtprecision", DataType.IntegerType),
            new Field("allocqty", DataType.BigDecimalType),
            new Field("allocamount", DataType.BigDecimalType)});

    /**
     * params may be null and may carry status plus costdriver and allocdim maps keyed by bill id;
     * the unchecked casts exist because those maps arrive as Object.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> matAlloc(Long orgId, Long costAccountId, Long periodId, List<Long> billIds,
                                        Map<String, Object> params) {
        Map<String, Object> allocParams = params == null ? new HashMap<>(0) : params;
        // An empty or missing status falls back to the allocated status.
        String status = CadEmptyUtils.isEmpty((String) allocParams.get("status"))
                ? ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue() : (String) allocParams.get("status");
        Map<Object, Object> driverParam = allocParams.get("costdriver") instanceof Map
                ? (Map<Object, Object>) allocParams.get("costdriver") : new HashMap<>(0);
        Map<Object, Object> allocdimParam = allocParams.get("allocdim") instanceof Map
                ? (Map<Object, Object>) allocParams.get("allocdim") : new HashMap<>(0);

        Map<Long, String> errors = new LinkedHashMap<>();
        // Null or empty billIds loads nothing; the call still writes an empty report.
        DynamicObject[] bills = billIds == null || billIds.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(ENTITY));
        // 单据的成本动因、分配维度：参数中按单据指定的优先
        Map<Long, Long> billDriver = new HashMap<>(bills.length);
        Map<Long, String> billAllocdim = new HashMap<>(bills.length);
        List<DynamicObject> toAlloc = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            Object driver = driverParam.get(billId);
            // An override is parsed with Long.valueOf on its text, so "1001" and 1001 both give
            // 1001; without one, the bill's own cost driver is used.
            Long driverId = driver == null ? bill.getLong("costdriver.id") : Long.valueOf(driver.toString());
            Object dim = allocdimParam.get(billId);
            // The dimension is recorded for every bill, including failing ones, but is saved only
            // on bills that succeed.
            billAllocdim.put(billId, dim == null ? bill.getString("allocdim") : dim.toString());
            // Confirmation is checked before the driver, so a confirmed bill without a driver
            // reports the confirmation message.
            if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(bill.getString("allocstatus"))) {
                errors.put(billId, ResManager.loadKDString("单据已确认，不能分配。", "PctMatAllocService_0", "macc-pct", new Object[0]));
            } else if (CadEmptyUtils.isEmpty(driverId)) {
                errors.put(billId, ResManager.loadKDString("分配标准为空，不能分配。", "PctMatAllocService_1", "macc-pct", new Object[0]));
            } else {
                billDriver.put(billId, driverId);
                toAlloc.add(bill);
            }
        }

        Map<Long, List<Object[]>> allocRows = new HashMap<>(toAlloc.size());
        if (!toAlloc.isEmpty()) {
            // The application number of the first bill to allocate is used for all bills, with pct
            // as the default.
            String appNum = CadEmptyUtils.isEmpty(toAlloc.get(0).getString("appnum")) ? "pct" : toAlloc.get(0).getString("appnum");
            // Values are read once for the distinct drivers of all bills.
            Map<Long, Map<Long, Map<Long, BigDecimal>>> driverValues = this.getDriverValues(orgId, costAccountId, periodId,
                    appNum, new HashSet<>(billDriver.values()));
            allocRows = this.allocate(toAlloc, billDriver, billAllocdim, driverValues, errors);
        }

        Long reportId = this.saveResult(orgId, costAccountId, periodId, bills, toAlloc, billDriver, billAllocdim, allocRows,
                status, errors);
        Map<String, Object> result = new HashMap<>(2);
        result.put("reportStatus", errors.isEmpty() ? RESULT_SUCCESS : RESULT_FAIL);
        result.put("reportId", reportId);
        return result;
    }

    /**
     * 成本动因的分配标准值：成本动因 -> 成本中心（0为不限成本中心）-> 成本核算对象 -> 标准值。
     * 普通动因取自定义动因值、工时和资源耗用（MfgfeeAllocHelper），复合动因按公式计算（FormulaUtil）。
     */
    private Map<Long, Map<Long, Map<Long, BigDecimal>>> getDriverValues(Long orgId, Long costAccountId, Long periodId,
                                                                       String appNum, Set<Long> driverIds) {
        Set<Long> simpleIds = new HashSet<>(driverIds.size());
        List<Long> complexIds = new ArrayList<>(driverIds.size());
        // Only the complex flag decides the source here; drivers missing from cad_costdriver end
        // up in neither list.
        for (DynamicObject driver : QueryServiceHelper.query("cad_costdriver", "id,iscomplexcd",
                new QFilter[]{new QFilter("id", "in", driverIds)})) {
            if (driver.getBoolean("iscomplexcd")) {
                complexIds.add(driver.getLong("id"));
            } else {
                simpleIds.add(driver.getLong("id"));
            }
        }
        Tuple2<Boolean, String> groupCostaccountType = GroupCostHelper.getGroupCostaccountType(costAccountId);
        MfgfeeAllocHelper helper = new MfgfeeAllocHelper();
        List<DataSet> valueDsList = new ArrayList<>(2);
        if (!simpleIds.isEmpty()) {
            // Every non-complex driver, of whatever kind, goes through the cost-object standard
            // data query.
            valueDsList.add(helper.getCostObjectStdData(orgId, costAccountId, periodId, appNum, simpleIds, groupCostaccountType));
        }
        if (!complexIds.isEmpty()) {
            DataSet complexDs = helper.getComplexValueDiy(orgId, costAccountId, periodId, appNum, complexIds, "COSTOBJECT",
                    OrgHelper.isOrgEnableMultiFactory(orgId), groupCostaccountType);
            if (complexDs != null) {
                valueDsList.add(complexDs);
            }
        }
        Map<Long, Map<Long, Map<Long, BigDecimal>>> values = new HashMap<>(driverIds.size());
        for (DataSet valueDs : valueDsList) {
            // Projecting to the four needed columns lets both sources be read the same way;
            // try-with-resources closes the projection.
            try (DataSet ds = valueDs.select("costdriver,costcenter,costobject,value")) {
                for (Row row : ds) {
                    Long costObject = row.getLong("costobject");
                    BigDecimal value = row.getBigDecimal("value");
                    // Rows without a cost object or value are skipped.
                    if (CadEmptyUtils.isEmpty(costObject) || value == null) {
                        continue;
                    }
                    // A missing cost center becomes 0, the key for values that apply to any cost
                    // center.
                    Long costCenter = row.getLong("costcenter") == null ? 0L : row.getLong("costcenter");
                    // Values for the same driver, cost center and cost object are summed across
                    // both sources; the inner TreeMap keeps cost objects sorted by id.
                    values.computeIfAbsent(row.getLong("costdriver"), k -> new HashMap<>(4))
                            .computeIfAbsent(costCenter, k -> new TreeMap<>())
                            .merge(costObject, value, BigDecimal::add);
                }
            }
        }
        return values;
    }

    /**
     * 按单据分配：取单据成本中心（及不限成本中心）的标准值行，经分配维度、利润中心过滤后按比例分配，
     * 按精度舍入并把尾差计入标准值最大的一行。返回单据 -> 分配结果行（ALLOC_ROW_META）。
     */
    private Map<Long, List<Object[]>> allocate(List<DynamicObject> bills, Map<Long, Long> billDriver,
                                               Map<Long, String> billAllocdim,
                                               Map<Long, Map<Long, Map<Long, BigDecimal>>> driverValues,
                                               Map<Long, String> errors) {
        Set<Long> costObjectIds = new HashSet<>(16);
        driverValues.values().forEach(centers -> centers.values().forEach(cos -> costObjectIds.addAll(cos.keySet())));
        Map<Long, DynamicObject> costObjects = new HashMap<>(costObjectIds.size());
        // Only cost objects with billstatus C are loaded; values for any other cost object are
        // ignored below.
        for (DynamicObject co : QueryServiceHelper.query("cad_costobject",
                "id,projectnumber.id projectnumber,wbs.id wbs,profitcenter.id profitcenter",
                new QFilter[]{new QFilter("id", "in", costObjectIds), new QFilter("billstatus", "=", "C")})) {
            costObjects.put(co.getLong("id"), co);
        }

        // 1. 候选行：单据成本中心及不限成本中心的标准值
        List<Object[]> rows = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            Long driverId = billDriver.get(billId);
            Map<Long, Map<Long, BigDecimal>> centers = driverValues.getOrDefault(driverId, new HashMap<>(0));
            Map<Long, BigDecimal> values = new TreeMap<>();
            // The set means that a bill whose cost center is 0 reads that entry once, not twice;
            // otherwise both entries are summed per cost object, e.g. 2 under 0 and 3 under the
            // bill's center give 5.
            for (Long center : new HashSet<>(List.of(0L, bill.getLong("costcenter.id")))) {
                centers.getOrDefault(center, new HashMap<>(0)).forEach((co, v) -> {
                    if (costObjects.containsKey(co)) {
                        values.merge(co, v, BigDecimal::add);
                    }
                });
            }
            if (values.isEmpty()) {
                // The driver name is fetched only for the message; when the driver no longer
                // exists, its id is shown instead.
                DynamicObject driver = QueryServiceHelper.queryOne("cad_costdriver", "name",
                        new QFilter[]{new QFilter("id", "=", driverId)});
                String driverName = driver == null ? String.valueOf(driverId) : driver.getString("name");
                errors.put(billId, String.format(ResManager.loadKDString("分配标准“%s”没有对应的分配标准值。",
                        "PctMatAllocService_2", "macc-pct", new Object[0]), driverName));
                continue;
            }
            // seq numbers each bill's candidates from 1 in ascending cost-object order.
            int seq = 1;
            for (Map.Entry<Long, BigDecimal> value : values.entrySet()) {
                DynamicObject co = costObjects.get(value.getKey());
                // Values follow ALLOC_ROW_META order; allocqty and allocamount start as null and
                // are filled in step 3.
                rows.add(new Object[]{billId, seq++, value.getKey(), value.getValue(), billAllocdim.get(billId),
                        idOrNull(bill.getLong("projectnumber.id")), idOrNull(bill.getLong("wbs.id")),
                        idOrNull(co.getLong("projectnumber")), idOrNull(co.getLong("wbs")),
                        idOrNull(bill.getLong("profitcenter.id")), idOrNull(co.getLong("profitcenter")),
                        bill.getBigDecimal("useqty"), bill.getBigDecimal("useamount"),
                        bill.getInt("material.baseunit.precision"), bill.getInt("currency.amtprecision"), null, null});
            }
        }
        // When every bill failed in step 1 there is nothing to filter.
        if (rows.isEmpty()) {
            return new HashMap<>(0);
        }

        // 2. 按分配维度、利润中心过滤（利润中心全不符时保留一行并清空成本核算对象）
        String[] billKey = new String[]{"billid"};
        DataSet allocDs = Algo.create("PctMatAllocService.allocate").createDataSet(rows.iterator(), ALLOC_ROW_META);
        // Each filter runs once per billid group, the dimension filter first and then the
        // profit-center filter.
        allocDs = allocDs.groupBy(billKey).reduceGroup(new AllocDimFilterFunction(ALLOC_ROW_META));
        allocDs = allocDs.groupBy(billKey).reduceGroup(new ProfitCenterFilterFunction(ALLOC_ROW_META, new String[]{"costobject", "value"}));

        // 3. 比例：标准值 / 标准值合计（12位小数，四舍五入）
        Map<Long, List<Object[]>> filtered = new LinkedHashMap<>(bills.size());
        for (Row row : allocDs) {
            // Row values are copied into plain arrays so that step 3 can edit them and build a new
            // DataSet from them.
            Object[] values = new Object[ALLOC_ROW_META.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            filtered.computeIfAbsent(row.getLong("billid"), k -> new ArrayList<>(4)).add(values);
        }
        int iCo = ALLOC_ROW_META.getFieldIndex("costobject");
        int iValue = ALLOC_ROW_META.getFieldIndex("value");
        List<Object[]> shared = new ArrayList<>(rows.size());
        Set<Integer> precisions = new HashSet<>(2);
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            // Bills that failed in step 1 have no rows and are skipped.
            if (errors.containsKey(billId)) {
                continue;
            }
            List<Object[]> billRows = new ArrayList<>(4);
            BigDecimal total = BigDecimal.ZERO;
            for (Object[] row : filtered.getOrDefault(billId, new ArrayList<>(0))) {
                // Rows with no cost object, or with a null or zero value, are left out of both the
                // share list and the total.
                if (row[iCo] != null && row[iValue] != null && ((BigDecimal) row[iValue]).signum() != 0) {
                    billRows.add(row);
                    total = total.add((BigDecimal) row[iValue]);
                }
            }
            if (billRows.isEmpty()) {
                errors.put(billId, ResManager.loadKDString("所选分配标准和分配维度没有对应的分配标准值。", "PctMatAllocService_3", "macc-pct", new Object[0]));
                continue;
            }
            // Values can be negative, so the total is checked on its own, e.g. 5 and -5 sum to 0
            // and the bill fails.
            if (total.signum() <= 0) {
                errors.put(billId, ResManager.loadKDString("分配标准值合计小于或等于0，不能分配。", "PctMatAllocService_4", "macc-pct", new Object[0]));
                continue;
            }
            for (Object[] row : billRows) {
                // Example: values 2 and 3 give total 5 and ratios 0.4 and 0.6; useqty 10 and
                // useamount 25 then become 4 and 6, and 10 and 15, before rounding.
                BigDecimal rate = ((BigDecimal) row[iValue]).divide(total, 12, RoundingMode.HALF_UP);
                row[ALLOC_ROW_META.getFieldIndex("allocqty")] = zeroIfNull((BigDecimal) row[ALLOC_ROW_META.getFieldIndex("baseqty")]).multiply(rate);
                row[ALLOC_ROW_META.getFieldIndex("allocamount")] = zeroIfNull((BigDecimal) row[ALLOC_ROW_META.getFieldIndex("amount")]).multiply(rate);
                // Collects the distinct amount precisions so that step 4 runs once per precision.
                precisions.add((Integer) row[ALLOC_ROW_META.getFieldIndex("amtprecision")]);
                shared.add(row);
            }
        }

        // 4. 按精度舍入，尾差计入标准值最大的一行（按币别金额精度分批）
        Map<Long, List<Object[]>> result = new HashMap<>(bills.size());
        if (shared.isEmpty()) {
            return result;
        }
        DataSet sharedDs = Algo.create("PctMatAllocService.allocate").createDataSet(shared.iterator(), ALLOC_ROW_META);
        for (Integer precision : precisions) {
            // sharedDs is copied for each precision so that it can be read again; each pass keeps
            // only the rows of that precision and runs MatAllocFunction per bill.
            DataSet precisionDs = sharedDs.copy().filter("amtprecision = " + precision).groupBy(billKey)
                    .reduceGroup(new MatAllocFunction(ALLOC_ROW_META, precision));
            for (Row row : precisionDs) {
                Object[] values = new Object[ALLOC_ROW_META.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                // Rows from every precision pass are gathered by bill id.
                result.computeIfAbsent(row.getLong("billid"), k -> new ArrayList<>(4)).add(values);
            }
        }
        return result;
    }

    /**
     * 写分配结果：成功的单据重写分配明细、成本动因、分配维度和分配状态；失败的单据不变。全部单据写入分配报告。
     */
    private Long saveResult(Long orgId, Long costAccountId, Long periodId, DynamicObject[] bills,
                            List<DynamicObject> toAlloc, Map<Long, Long> billDriver, Map<Long, String> billAllocdim,
                            Map<Long, List<Object[]>> allocRows, String status, Map<Long, String> errors) {
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> materialIds = new HashSet<>(toAlloc.size());
        toAlloc.forEach(bill -> materialIds.add(bill.getLong("material.id")));
        // Default element and sub-element per material, looked up once for all materials being
        // allocated.
        Map<Long, Long[]> defSubEles = ElementHelper.getDefSubEles(orgId, materialIds);
        List<DynamicObject> saved = new ArrayList<>(toAlloc.size());
        for (DynamicObject bill : toAlloc) {
            Long billId = bill.getLong("id");
            List<Object[]> rows = allocRows.get(billId);
            // Failed bills, and bills without result rows, are left unchanged and are not saved.
            if (errors.containsKey(billId) || rows == null) {
                continue;
            }
            Long[] subEle = defSubEles.get(bill.getLong("material.id"));
            int priceprecision = bill.getInt("currency.priceprecision");
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            // Old entries are cleared, so a rerun replaces the previous allocation.
            entries.clear();
            for (Object[] row : rows) {
                DynamicObject entry = entries.addNew();
                BigDecimal qty = (BigDecimal) row[ALLOC_ROW_META.getFieldIndex("allocqty")];
                BigDecimal amount = (BigDecimal) row[ALLOC_ROW_META.getFieldIndex("allocamount")];
                entry.set("costobejctentry", row[ALLOC_ROW_META.getFieldIndex("costobject")]);
                entry.set("allocvalue", row[ALLOC_ROW_META.getFieldIndex("value")]);
                entry.set("qty", qty);
                entry.set("amount", amount);
                // Unit price is amount over quantity at the currency price precision, e.g. 10 over
                // 4 at precision 2 gives 2.50; a zero quantity gives price 0 without dividing.
                entry.set("price", qty.signum() == 0 ? BigDecimal.ZERO : amount.divide(qty, priceprecision, RoundingMode.HALF_UP));
                // Element fields are set only when the material has default elements.
                if (subEle != null) {
                    entry.set("elemententry", subEle[0]);
                    entry.set("subelemententry", subEle[1]);
                }
            }
            // The driver and dimension actually used, including any overrides from params, are
            // written back to the bill.
            bill.set("costdriver", billDriver.get(billId));
            bill.set("allocdim", billAllocdim.get(billId));
            bill.set("allocstatus", status);
            bill.set("allocatedate", now);
            bill.set("alloctor", userId);
            saved.add(bill);
        }
        if (!saved.isEmpty()) {
            // Successful bills are saved in one batch before the report is built.
            SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        }

        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(REPORT_ENTITY);
        // One number is taken from the coding rule for the report.
        report.set("billno", CodeRuleServiceHelper.getBatchNumber(REPORT_ENTITY, report, String.valueOf(orgId), 1)[0]);
        report.set("taskname", REPORT_TASK_NAME);
        // appnum comes from the first loaded bill, or is pct when no bill was loaded.
        report.set("appnum", bills.length == 0 ? "pct" : bills[0].getString("appnum"));
        report.set("entity", ENTITY);
        report.set("org", orgId);
        report.set("costaccount", costAccountId);
        report.set("period", periodId);
        report.set("executor", userId);
        report.set("createtime", now);
        // billcount counts all loaded bills and failcount all bills with an error, e.g. 4 loaded
        // with 1 failure give 4 and 1.
        report.set("billcount", bills.length);
        report.set("failcount", errors.size());
        DynamicObjectCollection reportRows = report.getDynamicObjectCollection("entryentity");
        for (DynamicObject bill : bills) {
            DynamicObject row = reportRows.addNew();
            row.set("billid", bill.getLong("id"));
            row.set("allocbillno", bill.getString("billno"));
            String error = errors.get(bill.getLong("id"));
            // A bill is reported as a success exactly when it has no entry in errors.
            row.set("result", error == null ? RESULT_SUCCESS : RESULT_FAIL);
            row.set("message", error == null ? ResManager.loadKDString("分配成功。", "PctMatAllocService_5", "macc-pct", new Object[0]) : error);
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
        if (!errors.isEmpty()) {
            logger.info("物料费用分配存在失败的单据：{}", errors);
        }
        return (Long) report.getPkValue();
    }

    /**
     * Any id that CadEmptyUtils treats as empty becomes null in the row.
     */
    private static Long idOrNull(Long id) {
        return CadEmptyUtils.isEmpty(id) ? null : id;
    }

    /**
     * A missing quantity or amount is prorated as zero.
     */
    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
