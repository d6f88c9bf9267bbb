/*
 * Sets up the submit operation of the opening bill. It loads the same fields as the save and audit
 * plugins and registers four validators, adding the total-amount and project-amount checks to the
 * cost-object and cost-account ones. Unlike the save plugin it does not rewrite header totals, so
 * a total that disagrees with its entries is not corrected here and only the validators see it.
 */
package kd.macc.pct.opplugin.init;

import java.util.Map;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.macc.pct.formplugin.init.CostInitEditPlugin;
import kd.macc.pct.opplugin.init.validate.CostAccountInitEndValidator;
import kd.macc.pct.opplugin.init.validate.CostObjectFiCloseValidator;
import kd.macc.pct.opplugin.init.validate.ProjectAmountExistValidator;
import kd.macc.pct.opplugin.init.validate.TotalAmountValidator;

public class CostInitSubmitPlugin extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        for(Map.Entry<String, String> amountFieldMap : CostInitEditPlugin.AMOUNT_FIELD.entrySet()){
            e.getFieldKeys().add(amountFieldMap.getKey());
            e.getFieldKeys().add(amountFieldMap.getValue());
        }
        e.getFieldKeys().add("costobject");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("costobject".concat(".ficlose"));
        e.getFieldKeys().add("costaccount");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CostObjectFiCloseValidator());
        e.addValidator(new CostAccountInitEndValidator());
        e.addValidator(new TotalAmountValidator());
        e.addValidator(new ProjectAmountExistValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

}
