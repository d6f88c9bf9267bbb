/*
 * Configures the unaudit operation: it loads the bill number, period, cost account and voucher
 * number, and registers CostTransResultUnAuditValidator, which reads those fields.
 */
package kd.macc.pct.opplugin.cost;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class CostTransResultUnAuditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> preparePropertysEventArgs = e.getFieldKeys();
        preparePropertysEventArgs.add("id");
        preparePropertysEventArgs.add("billno");
        preparePropertysEventArgs.add("period");
        preparePropertysEventArgs.add("costaccount");
        // The validator needs vouchernum to block unaudit of bills that already carry a voucher
        // number.
        preparePropertysEventArgs.add("vouchernum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CostTransResultUnAuditValidator());
    }
}
