/*
 * Keeps each cost transfer result row's balances consistent when its actual completed-inbound
 * amounts are edited. propertyChanged dispatches on the edited field. A change to comactamt
 * recomputes comactcnyamt from its difference to comamt and an exchange rate, and either change
 * then recomputes the ending balance and consumed amount in both currencies through
 * recalcEndAndCumSum. All writes happen in init mode and are followed by an explicit refresh of
 * the entry grid.
 */
package kd.macc.pct.formplugin.cost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本结转检查结果编辑插件
 * 当修改"完工入库实际金额"（comactamt）字段时：
 * 1. 计算完工入库实际金额与完工入库金额的差额，用于实际金额换算本位币
 * 2. 计算期末余额（endamt, endcnyamt）
 * 3. 计算消耗金额（comsumamt, comsumcnyamt）= 累计金额 - 期末余额
 */
public class CostTransResultEditPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(CostTransResultEditPlugin.class);

    private static final String ENTRY = "entryentity";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldName = e.getProperty().getName();
        // Only the first entry of the change set is handled, so only one row is recalculated per
        // event.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        switch (fieldName) {
            case "comactamt":
                onComActAmtChanged(rowIndex);
                break;
            case "comactcnyamt":
                onComActCnyAmtChanged(rowIndex);
                break;
        }
    }

    /**
     * 当"完工入库实际金额"字段变化时触发
     */
    private void onComActAmtChanged(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        // An out-of-range row index, such as a header field change reporting -1, ends the method
        // without any writes.
        if (entries == null || rowIndex < 0 || rowIndex >= entries.size()) {
            return;
        }

        DynamicObject entry = entries.get(rowIndex);

        // 1. 获取完工入库实际金额、完工入库金额、完工入库本位币金额
        BigDecimal comactamt = getBd(entry, "comactamt");
        BigDecimal comamt = getBd(entry, "comamt");
        BigDecimal comcnyamt = getBd(entry, "comcnyamt");

        // 2. 获取汇率和本位币精度
        BigDecimal updamt = comamt.subtract(comactamt);
        BigDecimal exchrate = getOrFetchExchrate(bill);

        // The precision is 2 unless a project currency is set, in which case its amount precision
        // is used for rounding.
        int cnyPrecision = 2;
        if (bill.get("projectcny") != null) {
            cnyPrecision = bill.getInt("projectcny.amtprecision");
        }

        // 3. 重算完工入库实际本位币金额
        BigDecimal updcnyamt = updamt.multiply(exchrate).setScale(cnyPrecision, RoundingMode.HALF_UP);
        BigDecimal comactcnyamt = comcnyamt.subtract(updcnyamt);

        // Init mode keeps the setValue calls below from raising propertyChanged, so writing
        // comactcnyamt does not re-enter onComActCnyAmtChanged; endInit in finally restores normal
        // events even if a write throws.
        model.beginInit();
        try {
            model.setValue("comactcnyamt", comactcnyamt, rowIndex);
            recalcEndAndCumSum(model, entry, rowIndex, comactamt, comactcnyamt);
        } finally {
            model.endInit();
        }
        // Values written in init mode are not pushed to the client by themselves, so the entry
        // grid is refreshed explicitly.
        this.getView().updateView(ENTRY);
    }

    /**
     * 当"完工入库实际本位币金额"（comactcnyamt）手动修改时触发
     * 反向推算：期末余额 = 期初余额 + 本期发生额 - 完工入库实际金额(不变)
     */
    private void onComActCnyAmtChanged(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        if (entries == null || rowIndex < 0 || rowIndex >= entries.size()) {
            return;
        }

        DynamicObject entry = entries.get(rowIndex);
        // The manually entered comactcnyamt is kept as it is; only the derived fields change, and
        // nothing is rounded here.
        BigDecimal comactamt = getBd(entry, "comactamt");
        BigDecimal comactcnyamt = getBd(entry, "comactcnyamt");

        model.beginInit();
        try {
            recalcEndAndCumSum(model, entry, rowIndex, comactamt, comactcnyamt);
        } finally {
            model.endInit();
        }
        this.getView().updateView(ENTRY);
    }

    /**
     * 根据完工入库实际金额和完工入库实际本位币金额，重算期末余额和消耗金额
     */
    private void recalcEndAndCumSum(IDataModel model, DynamicObject entry, int rowIndex,
            BigDecimal comactamt, BigDecimal comactcnyamt) {
        BigDecimal startamt = getBd(entry, "startamt");
        BigDecimal curramt = getBd(entry, "curramt");
        BigDecimal startcnyamt = getBd(entry, "startcnyamt");
        BigDecimal currcnyamt = getBd(entry, "currcnyamt");
        BigDecimal currsumamt = getBd(entry, "currsumamt");
        BigDecimal currsumcnyamt = getBd(entry, "currsumcnyamt");

        // Example: startamt 200, curramt 1000 and comactamt 900 give endamt 300; with currsumamt
        // 1200, comsumamt is 900.
        BigDecimal endamt = startamt.add(curramt).subtract(comactamt);
        BigDecimal endcnyamt = startcnyamt.add(currcnyamt).subtract(comactcnyamt);
        BigDecimal comsumamt = currsumamt.subtract(endamt);
        BigDecimal comsumcnyamt = currsumcnyamt.subtract(endcnyamt);

        model.setValue("endamt", endamt, rowIndex);
        model.setValue("endcnyamt", endcnyamt, rowIndex);
        model.setValue("comsumamt", comsumamt, rowIndex);
        model.setValue("comsumcnyamt", comsumcnyamt, rowIndex);
    }

    /**
     * 获取汇率：
     * 优先取单据上的 exchrate 字段，币种相同时为1，其次按汇率表和记账日期查询汇率，仍为空则默认为1
     */
    private BigDecimal getOrFetchExchrate(DynamicObject bill) {
        // 优先取已有的汇率
        BigDecimal exchrate = bill.getBigDecimal("exchrate");
        // A zero or negative rate on the bill is ignored, and the lookup falls through to the next
        // source.
        if (!CadEmptyUtils.isEmpty(exchrate) && exchrate.compareTo(BigDecimal.ZERO) > 0) {
            return exchrate;
        }

        Long fromCurrency = bill.getLong("currency.id");
        Long toCurrency = bill.getLong("projectcny.id");
        // The same source and target currency means a rate of 1 with no table lookup.
        if (!CadEmptyUtils.isEmpty(fromCurrency) && fromCurrency.equals(toCurrency)) {
            return BigDecimal.ONE;
        }

        // 按汇率表查询
        Long exrateTable = bill.getLong("exratetable.id");
        Date bookdate = bill.getDate("bookdate");
        // The rate table, both currencies and the book date are all required before the table is
        // queried.
        if (!CadEmptyUtils.isEmpty(exrateTable) && !CadEmptyUtils.isEmpty(fromCurrency)
                && !CadEmptyUtils.isEmpty(toCurrency) && bookdate != null) {
            BigDecimal queried = BaseDataServiceHelper.getExchangeRate(
                    exrateTable, fromCurrency, toCurrency, bookdate);
            if (queried != null && queried.compareTo(BigDecimal.ZERO) > 0) {
                return queried;
            }
        }

        // 都取不到时默认1
        logger.info("未获取到汇率，使用默认值1");
        return BigDecimal.ONE;
    }

    /**
     * Missing amounts count as zero, so the arithmetic above never meets a null.
     */
    private BigDecimal getBd(DynamicObject obj, String field) {
        BigDecimal val = obj.getBigDecimal(field);
        return val == null ? BigDecimal.ZERO : val;
    }
}
