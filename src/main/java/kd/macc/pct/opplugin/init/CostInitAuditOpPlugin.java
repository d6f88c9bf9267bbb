/*
 * Prepares the audit operation of the collection-item opening bill. It asks for the bill id, cost
 * object, the cost object's ficlose property, cost account and every field listed in
 * CostInitEditPlugin.AMOUNT_FIELD to be loaded, then registers the cost-object and cost-account
 * validators that read them.
 */
package kd.macc.pct.opplugin.init;

import java.util.Map;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.macc.pct.formplugin.init.CostInitEditPlugin;
import kd.macc.pct.opplugin.init.validate.CostAccountInitEndValidator;
import kd.macc.pct.opplugin.init.validate.CostObjectFiCloseValidator;

/**
 * 归集项期初
 */
public class CostInitAuditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);

        e.getFieldKeys().add("id");
        e.getFieldKeys().add("costobject");
        e.getFieldKeys().add("costaccount");
        // A dotted key loads a property of the referenced cost object, not of the bill itself.
        e.getFieldKeys().add("costobject".concat(".ficlose"));
        for(Map.Entry<String, String> amountFieldMap : CostInitEditPlugin.AMOUNT_FIELD.entrySet()){
            e.getFieldKeys().add(amountFieldMap.getKey());
            e.getFieldKeys().add(amountFieldMap.getValue());
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CostObjectFiCloseValidator());
        e.addValidator(new CostAccountInitEndValidator());
    }
}
