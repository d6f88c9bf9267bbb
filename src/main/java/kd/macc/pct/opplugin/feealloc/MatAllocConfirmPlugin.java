/*
 * Confirms material allocation bills inside the operation transaction. Before a bill's status
 * changes, each entry is given a project currency, a rate table, an exchange rate and a project
 * currency amount. One query loads the currency data of every cost object referenced in the batch
 * into a map. Each entry then takes its values from that map, and rates are cached in a map shared
 * by all bills, keyed by date, currencies and table. The bills are then set to confirmed and
 * audited with an audit date, and everything is saved in one call. MatAllocConfirmValidator is
 * registered to run on the bills.
 */
package kd.macc.pct.opplugin.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description: 物料分摊单确认插件（事务开始时，补齐项目币种、汇率、项目币种金额）
 */
public class MatAllocConfirmPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MatAllocConfirmPlugin.class);

    /**
     * 审核状态
     */
    private static final String BILL_STATUS_AUDITED = "C";
    private static final String FIELD_ENTRY = "entryentity";
    private static final String FIELD_COST_OBJECT = "costobejctentry";
    private static final String FIELD_AMOUNT = "amount";
    private static final String FIELD_PROJECT_CNY = "projectcny";
    private static final String FIELD_EXRATE_TABLE = "exratetable";
    private static final String FIELD_EXCH_RATE = "exchrate";
    private static final String FIELD_PROJECT_AMT = "projectamt";

    /**
     * 成本核算对象查询字段
     */
    private static final String COSTOBJ_QUERY_FIELDS =
            "id,biztype,projectnumber,projectnumber.currency pjcurrency,projectnumber.currency.amtprecision pjamtprecision,projectnumber.exratetable pjexratetable,"
                    + "wbs,wbs.currency wbscurrency,wbs.currency.amtprecision wbsamtprecision,wbs.exratetable wbsexratetable";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Entry fields are loaded as well, so the fill step can read amount and the cost object
        // and write the project currency fields.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
        fieldKeys.add("allocstatus");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditdate");
        fieldKeys.add("currency");
        fieldKeys.add("exchdate");
        fieldKeys.add("useamount");
        fieldKeys.add(FIELD_COST_OBJECT);
        fieldKeys.add(FIELD_AMOUNT);
        fieldKeys.add(FIELD_PROJECT_CNY);
        fieldKeys.add(FIELD_EXRATE_TABLE);
        fieldKeys.add(FIELD_EXCH_RATE);
        fieldKeys.add(FIELD_PROJECT_AMT);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MatAllocConfirmValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // An empty batch does nothing and saves nothing.
        if (entities == null || entities.length == 0) {
            return;
        }
        // Rates and amounts are filled before the status change, and the single save at the end
        // persists both in the same transaction.
        this.fillProjectRateAndAmt(entities);
        this.confirmEntities(entities);
        SaveServiceHelper.save(entities);
    }

    /**
     * 将分摊单状态改为已确认、已审核，并设置审核日期
     */
    private void confirmEntities(DynamicObject[] entities) {
        // One timestamp is used as the audit date for every bill of the batch.
        Date now = TimeServiceHelper.now();
        for (DynamicObject entity : entities) {
            entity.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            entity.set("billstatus", BILL_STATUS_AUDITED);
            entity.set("auditdate", now);
        }
    }

    /**
     * 批量获取项目币种、汇率并计算项目币种金额
     */
    private void fillProjectRateAndAmt(DynamicObject[] entities) {
        // The cost object map is built once for the whole batch, and the rate cache spans all
        // bills, so repeated cost objects and currency pairs cost no extra queries.
        Map<Long, CostObjectCurrencyInfo> currencyInfoMap = this.buildCostObjectCurrencyMap(entities);
        Map<String, BigDecimal> rateCache = new HashMap<>(16);

        for (DynamicObject entity : entities) {
            Long currencyId = entity.getLong("currency.id");
            // The resolved date drives both the rate lookup and the cache key, so bills that fall
            // back to the same date share cached rates.
            Date exchdate = this.resolveExchDate(entity);
            String dateStr = DateUtils.formatDate(exchdate, "yyyy-MM-dd");
            DynamicObjectCollection entryList = entity.getDynamicObjectCollection(FIELD_ENTRY);

            for (DynamicObject entry : entryList) {
                this.fillEntryRateAndAmt(entry, currencyId, exchdate, dateStr, currencyInfoMap, rateCache);
            }
        }

    }

    /**
     * 填充分录的项目币种、汇率表、汇率及项目币种金额
     */
    private void fillEntryRateAndAmt(
            DynamicObject entry,
            Long currencyId,
            Date exchdate,
            String dateStr,
            Map<Long, CostObjectCurrencyInfo> currencyInfoMap,
            Map<String, BigDecimal> rateCache) {

        BigDecimal amount = BigDecimalUtils.getBigDecimalOrZero(entry.getBigDecimal(FIELD_AMOUNT));
        Long costObjectId = entry.getLong("costobejctentry.id");
        CostObjectCurrencyInfo info = currencyInfoMap.get(costObjectId);

        // No info means the cost object id was 0, was not found, or had no currency. The entry
        // then stays in the bill currency with rate 1, the rate table is cleared, and the project
        // amount is the unrounded amount.
        if (info == null) {
            entry.set("projectcny_id", currencyId);
            entry.set(FIELD_EXRATE_TABLE, null);
            entry.set(FIELD_EXCH_RATE, BigDecimal.ONE);
            entry.set(FIELD_PROJECT_AMT, amount);
            logger.info("成本核算对象[{}]未获取汇率信息", costObjectId);
            return;
        }

        Long projectCurrency = info.getCurrency();
        Long exrateTable = info.getExrateTable();
        entry.set("projectcny_id", projectCurrency);
        entry.set("exratetable_id", exrateTable);

        BigDecimal rate;
        // When both currencies match, the rate is 1 and no lookup or cache entry is made.
        if (currencyId.equals(projectCurrency)) {
            rate = BigDecimal.ONE;
        } else {
            String rateKey = String.format("%s_%s_%s_%s", dateStr, currencyId, projectCurrency, exrateTable);
            rate = this.resolveExchangeRate(rateCache, rateKey, exrateTable, currencyId, projectCurrency, exchdate);
        }

        entry.set(FIELD_EXCH_RATE, rate);
        // The project amount is amount times rate, rounded half-up to the precision. Example:
        // amount 10.5, rate 0.3333 and precision 2 give 3.49965, which rounds to 3.50.
        entry.set(
                FIELD_PROJECT_AMT,
                amount.multiply(rate)
                        .setScale(info.getAmtPrecision().intValue(), RoundingMode.HALF_UP));
    }

    /**
     * 批量预加载成本核算对象的项目币种、汇率表信息
     */
    private Map<Long, CostObjectCurrencyInfo> buildCostObjectCurrencyMap(DynamicObject[] entities) {
        // Ids of 0 are kept out of the query; those entries find no map entry and take the
        // fallback in fillEntryRateAndAmt.
        Set<Long> costObjectIds = new HashSet<>(16);
        for (DynamicObject entity : entities) {
            DynamicObjectCollection entryList = entity.getDynamicObjectCollection(FIELD_ENTRY);
            for (DynamicObject entry : entryList) {
                long costObjId = entry.getLong("costobejctentry.id");
                if (costObjId != 0) {
                    costObjectIds.add(costObjId);
                }
            }
        }

        // The capacity is sized for the default load factor. For example, 10 ids give (int)(13.33)
        // + 1 = 14.
        Map<Long, CostObjectCurrencyInfo> result = new HashMap<>((int) (costObjectIds.size() / 0.75) + 1);
        if (costObjectIds.isEmpty()) {
            return result;
        }

        QFilter filter = new QFilter("id", "in", costObjectIds);
        // try-with-resources closes the DataSet after iteration.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "queryDs",
                "pct_costobject",
                COSTOBJ_QUERY_FIELDS,
                filter.toArray(),
                null)) {

            for (Row row : dataSet) {
                String biztype = row.getString("biztype");
                Long currency;
                Long exrateTable;
                Long amtPrecision;

                // Project-type cost objects take currency, rate table and precision from the
                // project; every other biztype takes them from the WBS.
                if (CostObjectEnum.BIZTYPE_XM.getValue().equals(biztype)) {
                    currency = row.getLong("pjcurrency");
                    exrateTable = row.getLong("pjexratetable");
                    amtPrecision = row.getLong("pjamtprecision");
                } else {
                    currency = row.getLong("wbscurrency");
                    exrateTable = row.getLong("wbsexratetable");
                    amtPrecision = row.getLong("wbsamtprecision");
                }

                // Cost objects without a currency are left out of the map, so their entries fall
                // back to the bill currency.
                if (!CadEmptyUtils.isEmpty(currency)) {
                    result.put(row.getLong("id"), new CostObjectCurrencyInfo(currency, amtPrecision, exrateTable));
                } else {
                    logger.info("成本核算对象[{}]未获取汇总信息", row.getLong("id"));
                }
            }
        }

        return result;
    }

    /**
     * 获取汇率日期：为空时取期间结束日期，无期间时取本月第一天
     */
    private Date resolveExchDate(DynamicObject entity) {
        // The bill's own exchange date is used first. Without one, the period end date is used,
        // and without a period, the first day of the current month.
        Date exchdate = entity.getDate("exchdate");
        if (exchdate != null) {
            return exchdate;
        }
        DynamicObject period = entity.getDynamicObject("period");
        return period != null ? period.getDate("enddate") : DateUtils.getThisMonthFirstDay();
    }

    /**
     * 获取汇率（带缓存），无汇率表或未取到汇率时为1
     */
    private BigDecimal resolveExchangeRate(
            Map<String, BigDecimal> cache,
            String key,
            Long exrateTable,
            Long fromCurrency,
            Long toCurrency,
            Date exchdate) {

        // A missing rate table or a null result gives rate 1 rather than an error, so the project
        // amount equals the amount rounded to the precision. A returned rate is used as it is.
        BigDecimal cachedRate = cache.get(key);
        if (cachedRate != null) {
            return cachedRate;
        }

        BigDecimal rate = BigDecimal.ONE;
        if (!CadEmptyUtils.isEmpty(exrateTable)) {
            BigDecimal queriedRate =
                    BaseDataServiceHelper.getExchangeRate(exrateTable, fromCurrency, toCurrency, exchdate);
            if (queriedRate != null) {
                rate = queriedRate;
            }
        }
        // The fallback 1 is cached too, so a failed lookup is not repeated for the same key.
        cache.put(key, rate);
        return rate;
    }
}
