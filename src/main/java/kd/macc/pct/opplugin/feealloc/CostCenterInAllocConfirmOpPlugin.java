/*
 * Confirms in-cost-center apportion bills. It loads the header fields and the entry fields needed
 * for currency conversion, and registers the confirm validator. Inside the transaction it marks
 * each bill confirmed and stamps the audit fields. It then recomputes each entry's exchange rate
 * and project amount from the allocation amount, and saves everything in one batch. A rate cache
 * is shared by all bills in the operation, so each combination of rate table, currency pair and
 * date is looked up only once.
 */
package kd.macc.pct.opplugin.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * 成本中心内费用分摊/最终分摊【确认】操作插件
 */
public class CostCenterInAllocConfirmOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CostCenterInAllocConfirmOpPlugin.class);

    /**
     * The entryentity keys load the entry columns read and written by fillEntryRateAndAmt.
     * projectcny also loads the currency whose amtprecision sets the rounding scale.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("benefcostcenter");//受益成本中心
        fieldKeys.add("allocstatus");//分配状态
        fieldKeys.add("org");//组织
        fieldKeys.add("costaccount");//成本账簿
        fieldKeys.add("manuorg");//生产组织
        fieldKeys.add("period");//期间
        fieldKeys.add("billstatus");//单据状态
        fieldKeys.add("vouchernum");//凭证号
        fieldKeys.add("entryentity.costobject");//成本对象
        fieldKeys.add("entryentity.allocamt");//分配金额
        fieldKeys.add("entryentity.exchrate");//项目金额汇率
        fieldKeys.add("entryentity.projectamt");//项目金额
        fieldKeys.add("entryentity.projectcny");//项目币别
        fieldKeys.add("entryentity.exratetable");//汇率表
        fieldKeys.add("entryentity.convermethod");//换算方法
        fieldKeys.add("auditdate");//审核日期
        fieldKeys.add("auditor");//审核人
        fieldKeys.add("modifytime");//修改时间
        fieldKeys.add("modifier");//修改人
        fieldKeys.add("currency");//币别
        fieldKeys.add("exchdate");//汇率日期
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostCenterInAllocConfirmValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // One timestamp and user id are reused for every bill, so the batch gets identical audit
        // values.
        Date curDate = TimeServiceHelper.now();
        Long curUserId = RequestContext.get().getCurrUserId();

        // The cache lives only for this one call, so rates are fetched again on each new
        // operation.
        Map<String, BigDecimal> rateCache = new HashMap<>(16);

        for (DynamicObject dyn : e.getDataEntities()) {
            dyn.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            dyn.set("billstatus", "C");
            dyn.set("auditdate", curDate);
            dyn.set("auditor", curUserId);
            dyn.set("modifytime", curDate);
            dyn.set("modifier", curUserId);

            //填充分录的汇率，金额
            fillEntryRateAndAmt(dyn, rateCache);
        }
        SaveServiceHelper.save(e.getDataEntities());
    }

    /**
     * Rewrites exchrate and projectamt on each entry, converting from the bill currency to the
     * entry's project currency at the bill's exchange date.
     */
    private void fillEntryRateAndAmt(DynamicObject bill, Map<String, BigDecimal> rateCache) {
        //单据币别
        long billCurrency = bill.getLong("currency.id");
        //汇率日期
        Date exchdate = bill.getDate("exchdate");

        DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryList) {
            long projectCny = entry.getLong("projectcny.id");
            int amtPrecision = entry.getInt("projectcny.amtprecision");
            long entryExrateTable = entry.getLong("exratetable.id");

            // An entry with a missing bill currency or project currency (id 0 or less) is left
            // unchanged.
            if (billCurrency <= 0 || projectCny <= 0) {
                continue;
            }
            BigDecimal allocamt = entry.getBigDecimal("allocamt");
            // A null allocation amount is treated as zero, which gives a project amount of zero at
            // the currency's precision.
            if (allocamt == null) {
                allocamt = BigDecimal.ZERO;
            }
            BigDecimal exchrate = null;
            // When the currencies are the same the rate is 1, and no rate table is needed.
            if (billCurrency == projectCny) {
                exchrate = BigDecimal.ONE;
            } else if (entryExrateTable > 0) {
                // For example, table 5, bill currency 1 and project currency 2 give the key
                // "5_1_2_" followed by the date text. A null exchdate appears as "null".
                String rateKey = entryExrateTable + "_" + billCurrency + "_" + projectCny + "_" + exchdate;
                // containsKey is used rather than a null check on get, so a null rate from the
                // lookup is also cached and not requested again.
                if (rateCache.containsKey(rateKey)) {
                    exchrate = rateCache.get(rateKey);
                } else {
                    exchrate = BaseDataServiceHelper.getExchangeRate(entryExrateTable, billCurrency, projectCny, exchdate);
                    rateCache.put(rateKey, exchrate);
                }
            }

            // When the rate is null, the previous rate and amount are kept.
            if (exchrate != null) {
                entry.set("exchrate", exchrate);
                // For example, allocamt 100 at rate 0.14567 with precision 2 gives 14.567, which
                // HALF_UP rounds to 14.57.
                entry.set("projectamt", allocamt.multiply(exchrate).setScale(amtPrecision, RoundingMode.HALF_UP));
            }
        }
    }
}
