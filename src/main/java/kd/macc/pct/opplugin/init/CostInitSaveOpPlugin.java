/*
 * Runs the save operation of the opening bill. It loads the same fields as the audit plugin and
 * registers the cost-object and cost-account validators. Inside the save transaction it overwrites
 * each header total with the figure TotalAmountValidator.getEntryAmount computes from the matching
 * entry column. On save, totals are corrected rather than rejected.
 */
package kd.macc.pct.opplugin.init;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.macc.pct.formplugin.init.CostInitEditPlugin;
import kd.macc.pct.opplugin.init.validate.CostAccountInitEndValidator;
import kd.macc.pct.opplugin.init.validate.CostObjectFiCloseValidator;
import kd.macc.pct.opplugin.init.validate.TotalAmountValidator;

public class CostInitSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Each AMOUNT_FIELD entry pairs a header total (key) with its entry field (value); both
        // must be loaded for the recalculation in beginOperationTransaction.
        for(Map.Entry<String, String> amountFieldMap : CostInitEditPlugin.AMOUNT_FIELD.entrySet()){
            e.getFieldKeys().add(amountFieldMap.getKey());
            e.getFieldKeys().add(amountFieldMap.getValue());
        }
        e.getFieldKeys().add("costobject");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("costobject".concat(".ficlose"));

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CostObjectFiCloseValidator());
        e.addValidator(new CostAccountInitEndValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dataEntity : dataEntities){
            // Reads the entry rows named entryentity; the same collection serves every amount
            // pair.
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            for(Map.Entry<String, String> amountMap : CostInitEditPlugin.AMOUNT_FIELD.entrySet()){
                BigDecimal totalAmount = dataEntity.getBigDecimal(amountMap.getKey());
                BigDecimal entryAmount = TotalAmountValidator.getEntryAmount(collection, amountMap.getValue());
                // BigDecimal.equals also compares scale, so 10.0 against 10.00 counts as a change;
                // the header then takes the entry value, which is the same number.
                if(!totalAmount.equals(entryAmount)){
                    // Setting the total here, inside the transaction, makes the saved header match
                    // the entry figure.
                    dataEntity.set(amountMap.getKey(), entryAmount);
                }

            }
        }
    }
}
