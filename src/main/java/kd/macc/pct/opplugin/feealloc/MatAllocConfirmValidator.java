/*
 * Checks material fee allocation bills before they are confirmed. Each failed rule adds its own
 * message to the bill, and checking continues after a failure. validate makes four passes over the
 * same dataEntities: allocation status, the current period of the bill's cost account, the header
 * amount against the sum of the entries, and exchange rates. The rate pass collects cost object
 * ids from all entries and reads their currency and rate table in one query through
 * queryCostObjectCurrencyInfo. It then fetches each needed rate once per day, currency pair and
 * table, using a local cache.
 */
package kd.macc.pct.opplugin.feealloc;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 材料费用分配确认操作校验器。
 * <p>
 * 本校验器在确认操作执行前校验待确认单据是否满足继续执行的前置条件。
 * <ul>
 *   <li>校验单据分配状态必须为“已分配”（1），否则不允许确认</li>
 *   <li>校验单据所属期间必须为与成本账簿一致的当前期间</li>
 *   <li>校验单据主表金额与分配明细合计金额保持一致</li>
 *   <li>校验成本核算对象币别的汇率已维护</li>
 * </ul>
 * @see kd.bos.entity.validate.AbstractValidator
 */
public class MatAllocConfirmValidator extends AbstractValidator {

    /**
     * Allocation status a bill must hold to be confirmed. The comparison uses equals on this
     * constant, so a null status also fails.
     */
    private static final String ALLOC_STATUS_ALLOCATED = "1";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Used as a prefix, so COST_OBJECT_ENTRY + ".id" reads the cost object id of an entry row.
     */
    private static final String COST_OBJECT_ENTRY = "costobejctentry";
    /**
     * 成本核算对象查询字段：包含项目币别和WBS币别。
     */
    private static final String COSTOBJ_QUERY_FIELDS =
            "id,billno,biztype," +
            "projectnumber,projectnumber.currency pjcurrency,projectnumber.currency.name pjcurrencyname,projectnumber.exratetable pjexratetable," +
            "wbs,wbs.currency wbscurrency,wbs.currency.name wbscurrencyname,wbs.exratetable wbsexratetable";

    /**
     * 服务端算法校验。
     * <p>
     * 遍历所有待确认单据，依次校验分配状态为“已分配”、所属期间为当前期间、金额一致性及汇率，
     * 任一校验不通过则返回错误消息，阻止确认操作。
     * </p>
     */
    public void validate() {
        // There is nothing to check when the operation carries no bills.
        if (CadEmptyUtils.isEmpty(dataEntities)) {
            return;
        }

        // The cost account ids gathered here feed a single current-period lookup for all bills in
        // the next pass.
        Set<Long> costAccountSet = new HashSet<>(dataEntities.length);
        // 只允许已分配的单据进行确认
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            costAccountSet.add(CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount"));
            String allocStatus = dynamicObject.getString("allocstatus");
            // The status check only records an error. The bill still goes through the later
            // checks, so one bill may collect several messages.
            if (!ALLOC_STATUS_ALLOCATED.equals(allocStatus)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("分配状态不是“已分配”，不能确认。", "MatAllocConfirmValidator_4", "macc-pct"));
            }
        }

        // 只允许当前期间进行确认
        Map<Long, Long> accountCurrentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountSet);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // If the period lookup returns nothing, every bill gets the lookup-failure message
            // instead of a period comparison.
            if (CadEmptyUtils.isEmpty(accountCurrentPeriod)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("获取成本账簿当前期间失败。", "MatAllocConfirmValidator_1", "macc-pct"));
            } else {
                DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                // 非成本账簿当前期间数据不允许确认
                Long costAccount = CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount");
                Long period = CostCenterAllocHelper.getLongValue(dynamicObject, "period");
                // A cost account with no entry in the map gives null, so the bill fails unless its
                // own period is also null. For example, period 300 against current 300 passes, and
                // against 301 fails.
                if (!Objects.equals(period, accountCurrentPeriod.get(costAccount))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("非成本账簿当前期间，不能确认。", "MatAllocConfirmValidator_5", "macc-pct"));
                }
            }
        }

        // 校验金额必须相等
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // validateAmount compares the header use amount with the summed entry amounts.
            if (!validateAmount(dynamicObject)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("金额与分配明细金额合计不一致，不能确认。", "MatAllocConfirmValidator_6", "macc-pct"));
            }
        }

        // 校验汇率表维护
        validateExchangeRate();
    }

    /**
     * 校验单据的成本核算对象币别与汇兑日期对应的汇率是否已维护，
     * 汇率缺失或成本核算对象币别为空时添加错误消息。
     */
    private void validateExchangeRate() {
        // 1. 收集所有单据分录中的成本核算对象ID
        Set<Long> costObjectIds = new HashSet<>(16);
        // This first pass only gathers distinct non-zero cost object ids, so their currencies can
        // be read in one query.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryList = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
            if (CadEmptyUtils.isEmpty(entryList)) {
                continue;
            }
            for (DynamicObject entry : entryList) {
                long costObjId = entry.getLong(COST_OBJECT_ENTRY + ".id");
                // An id of 0 means the entry has no cost object. Such entries are skipped here and
                // again in the check below.
                if (costObjId != 0) {
                    costObjectIds.add(costObjId);
                }
            }
        }

        // With no cost object there is no target currency, so no rate check applies.
        if (costObjectIds.isEmpty()) {
            return;
        }

        // 2. 批量查询成本核算对象的币别信息
        Map<Long, String> costObjectNumberMap = new HashMap<>(16);
        Map<Long, String> currencyNameMap = new HashMap<>(16);
        // The two maps passed in are filled by the query as side outputs: the bill number and the
        // currency name for each cost object id.
        Map<Long, CostObjectCurrencyInfo> currencyInfoMap = queryCostObjectCurrencyInfo(costObjectIds, costObjectNumberMap, currencyNameMap);

        // 3. 汇率缓存，避免同一币别重复查询
        Map<String, BigDecimal> rateCache = new HashMap<>(16);

        // 4. 逐单检查汇率
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // The bill's own currency is the source side of every rate lookup for its entries.
            Long currencyId = dynamicObject.getLong("currency.id");
            Date exchdate = resolveExchDate(dynamicObject);
            DynamicObjectCollection entryList = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);

            if (CadEmptyUtils.isEmpty(entryList)) {
                continue;
            }

            for (DynamicObject entry : entryList) {
                long costObjId = entry.getLong(COST_OBJECT_ENTRY + ".id");
                if (costObjId == 0) {
                    continue;
                }
                CostObjectCurrencyInfo info = currencyInfoMap.get(costObjId);
                // A cost object missing from the map had no non-empty currency in the query. One
                // error is added, and the break skips the rest of this bill's entries.
                if (info == null) {
                    // Falls back to the numeric id as text when no bill number was read.
                    String costObjNumber = costObjectNumberMap.getOrDefault(costObjId, String.valueOf(costObjId));
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("成本核算对象“%s”未获取到项目币种，请确认项目上的币种。",
                                            "MatAllocConfirmValidator_7", "macc-pct"),
                                    costObjNumber));
                    break;
                }
                Long projectCurrency = info.getCurrency();
                // Equal currencies need no conversion, so this entry needs no rate.
                if (currencyId.equals(projectCurrency)) {
                    continue;
                }

                Long exrateTable = info.getExrateTable();
                BigDecimal rate = null;
                // With no rate table on the cost object, rate stays null and the entry fails
                // below.
                if (!CadEmptyUtils.isEmpty(exrateTable)) {
                    // The key joins the day, source currency, target currency and rate table. For
                    // example, currencies 10 and 20 with table 5 give <day>_10_20_5, so bills that
                    // share these values reuse one lookup.
                    String cacheKey = String.format("%s_%s_%s_%s", DateUtils.formatDate(exchdate, "yyyy-MM-dd"), currencyId, projectCurrency, exrateTable);
                    rate = rateCache.get(cacheKey);
                    if (rate == null) {
                        rate = BaseDataServiceHelper.getExchangeRate(exrateTable, currencyId, projectCurrency, exchdate);
                        rateCache.put(cacheKey, rate);
                    }
                }

                // A missing, zero or negative rate counts as not maintained. As above, only the
                // first failing entry of a bill is reported.
                if (rate == null || rate.compareTo(BigDecimal.ZERO) <= 0) {
                    // Uses the cost object's currency name, or the target currency id as text if
                    // no name was read.
                    String currencyName = currencyNameMap.getOrDefault(costObjId, String.valueOf(projectCurrency));
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("单据未获取到项目币种“%s”的有效汇率，请检查汇率表配置。",
                                            "MatAllocConfirmValidator_8", "macc-pct"),
                                    currencyName));
                    break;
                }
            }
        }
    }

    /**
     * 批量查询成本核算对象的币别信息、单据编号和币别名称。
     * <p>
     * 根据成本核算对象的业务类型，取值方式如下：
     * <ul>
     *   <li>项目类型 —— 取项目相关币别（projectnumber.currency / projectnumber.currency.name / projectnumber.exratetable）；</li>
     *   <li>其他类型 —— 取WBS相关币别（wbs.currency / wbs.currency.name / wbs.exratetable）。</li>
     * </ul>
     * </p>
     *
     * @param costObjectIds     成本核算对象ID集合
     * @param numberMap         输出参数：成本核算对象ID → 单据编号
     * @param currencyNameMap   输出参数：成本核算对象ID → 币别名称
     * @return 成本核算对象ID → 币别/汇率表信息映射
     */
    private Map<Long, CostObjectCurrencyInfo> queryCostObjectCurrencyInfo(
            Set<Long> costObjectIds, Map<Long, String> numberMap,
            Map<Long, String> currencyNameMap) {

        // Sized so the ids fit without a rehash at the default 0.75 load factor. For example, 3
        // ids give a capacity of 5.
        Map<Long, CostObjectCurrencyInfo> result = new HashMap<>((int)(costObjectIds.size() / 0.75) + 1);

        QFilter filter = new QFilter("id", "in", costObjectIds);
        // One query reads both the project and the WBS currency columns for all ids. Which set
        // applies is chosen per row below.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "queryDs", "pct_costobject",
                COSTOBJ_QUERY_FIELDS,
                filter.toArray(), null);
        try {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                // The bill number is stored for every returned row, even one with no currency, so
                // the error messages can name the cost object.
                numberMap.put(id, row.getString("billno"));

                String biztype = row.getString("biztype");
                Long currency;
                Long exrateTable;
                String currencyName;
                // The project business type reads the project's currency and rate table. Any other
                // type, including a null type, reads the WBS ones.
                if (CostObjectEnum.BIZTYPE_XM.getValue().equals(biztype)) {
                    // 业务类型为项目：使用项目相关币别
                    currency = row.getLong("pjcurrency");
                    exrateTable = row.getLong("pjexratetable");
                    currencyName = row.getString("pjcurrencyname");
                } else {
                    // 其他业务类型：使用WBS相关币别
                    currency = row.getLong("wbscurrency");
                    exrateTable = row.getLong("wbsexratetable");
                    currencyName = row.getString("wbscurrencyname");
                }
                // Rows with an empty currency are left out of the result, which makes
                // validateExchangeRate report a missing project currency for them.
                if (!CadEmptyUtils.isEmpty(currency)) {
                    result.put(id, new CostObjectCurrencyInfo(currency, null, exrateTable));
                    currencyNameMap.put(id, currencyName);
                }
            }
        } finally {
            // Closing in finally releases the DataSet even when reading a row throws.
            dataSet.close();
        }
        return result;
    }

    /**
     * 解析单据的汇兑日期。优先取单据上的exchdate字段；
     * 若为空，取会计期间的结束日期；
     * 若无会计期间，取当前月第一天。
     *
     * @param entity 材料费用分配单据
     * @return 解析后的汇兑日期
     */
    private Date resolveExchDate(DynamicObject entity) {
        // Fallback order: the bill's exchange date, then the end date of its period, then the
        // first day of the current month.
        Date exchdate = entity.getDate("exchdate");
        if (exchdate != null) {
            return exchdate;
        }
        DynamicObject period = entity.getDynamicObject("period");
        if (period != null) {
            return period.getDate("enddate");
        }
        return DateUtils.getThisMonthFirstDay();
    }

    /**
     * 校验主表“使用金额”字段与明细分录“金额”字段的合计是否相等。
     *
     * @param mainData 单据主表数据包
     * @return {@code true}表示合计一致；{@code false}表示合计不一致
     */
    private boolean validateAmount(DynamicObject mainData){
        BigDecimal useAmount = mainData.getBigDecimal("useamount");    // 主表-使用金额
        // A null use amount is treated as zero, so a bill with no amount and no entries passes.
        if (useAmount == null) {
            useAmount = BigDecimal.ZERO;
        }
        DynamicObjectCollection rows = mainData.getDynamicObjectCollection(ENTRY_ENTITY);
        BigDecimal entryAmount = BigDecimal.ZERO; // 明细表-金额合计
        if(!CadEmptyUtils.isEmpty(rows)){
            for (DynamicObject row : rows) {
                BigDecimal rowAmount = row.getBigDecimal("amount");
                // Entries with a null amount add nothing to the sum.
                if(rowAmount != null){
                    entryAmount = entryAmount.add(rowAmount);
                }
            }
        }
        // compareTo ignores scale, so 100.00 and 100 count as equal, where equals would not.
        if(useAmount.compareTo(entryAmount) != 0){
            return false;
        }
        return true;
    }

}
