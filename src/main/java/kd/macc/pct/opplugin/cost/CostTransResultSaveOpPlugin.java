/*
 * Handles saving a cost transfer result bill. It asks the framework to load the header and entry
 * amount fields, and registers CostTransResultSaveValidator to reject bills outside the cost
 * account's current period. Inside the operation transaction, it recomputes each entry's ending
 * and completed amounts from the loaded figures and writes them back onto the bill objects. Any
 * values already held in the four derived fields are replaced.
 */
package kd.macc.pct.opplugin.cost;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class CostTransResultSaveOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Key of the entry collection whose rows hold the amounts recomputed by recalcEntries.
     */
    private static final String ENTRY = "entryentity";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field that recalcEntries reads or writes is listed here, so that it is loaded onto
        // the bills handed to the transaction event.
        List<String> preparePropertysEventArgs = e.getFieldKeys();
        preparePropertysEventArgs.add("id");
        preparePropertysEventArgs.add("billno");
        preparePropertysEventArgs.add("period");
        preparePropertysEventArgs.add("costaccount");
        preparePropertysEventArgs.add("startamt");
        preparePropertysEventArgs.add("curramt");
        preparePropertysEventArgs.add("startcnyamt");
        preparePropertysEventArgs.add("currcnyamt");
        preparePropertysEventArgs.add("currsumamt");
        preparePropertysEventArgs.add("currsumcnyamt");
        preparePropertysEventArgs.add("comactamt");
        preparePropertysEventArgs.add("comactcnyamt");
        preparePropertysEventArgs.add("endamt");
        preparePropertysEventArgs.add("endcnyamt");
        preparePropertysEventArgs.add("comsumamt");
        preparePropertysEventArgs.add("comsumcnyamt");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CostTransResultSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] billDatas = e.getDataEntities();
        if (billDatas == null || billDatas.length == 0) {
            return;
        }
        for (DynamicObject bill : billDatas) {
            recalcEntries(bill);
        }
    }

    /**
     * 实时计算结转金额
     *
     * @param bill
     */
    private void recalcEntries(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        if (entries == null) {
            return;
        }
        for (DynamicObject entry : entries) {
            BigDecimal startamt = getBd(entry, "startamt");
            BigDecimal curramt = getBd(entry, "curramt");
            BigDecimal startcnyamt = getBd(entry, "startcnyamt");
            BigDecimal currcnyamt = getBd(entry, "currcnyamt");
            BigDecimal currsumamt = getBd(entry, "currsumamt");
            BigDecimal currsumcnyamt = getBd(entry, "currsumcnyamt");
            BigDecimal comactamt = getBd(entry, "comactamt");
            BigDecimal comactcnyamt = getBd(entry, "comactcnyamt");

            // Ending amount is opening plus current minus completed actual, e.g. 100 + 50 - 30 =
            // 120. The cny fields follow the same formula on their own values.
            BigDecimal endamt = startamt.add(curramt).subtract(comactamt);
            BigDecimal endcnyamt = startcnyamt.add(currcnyamt).subtract(comactcnyamt);

            // Completed sum is the cumulative current amount minus the ending amount, so
            // currsumamt 200 with endamt 120 gives 80. It depends on endamt, which must therefore
            // be computed first.
            BigDecimal comsumamt = currsumamt.subtract(endamt);
            BigDecimal comsumcnyamt = currsumcnyamt.subtract(endcnyamt);

            entry.set("endamt", endamt);
            entry.set("endcnyamt", endcnyamt);
            entry.set("comsumamt", comsumamt);
            entry.set("comsumcnyamt", comsumcnyamt);
        }
    }

    /**
     * Reads a decimal field and treats null as zero, so the arithmetic in recalcEntries never
     * meets a null operand.
     */
    private BigDecimal getBd(DynamicObject entry, String field) {
        BigDecimal val = entry.getBigDecimal(field);
        return val == null ? BigDecimal.ZERO : val;
    }
}
