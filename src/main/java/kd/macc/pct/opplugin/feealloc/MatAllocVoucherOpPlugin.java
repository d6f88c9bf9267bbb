/*
 * Operation plugin that loads the fields the voucher check needs and registers
 * MatAllocVoucherValidator for the operation.
 */
package kd.macc.pct.opplugin.feealloc;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class MatAllocVoucherOpPlugin extends AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These are the fields the validator reads; without them billno, period, cost account or
        // allocation status would not be loaded for it.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("period");
        fieldKeys.add("costaccount");
        fieldKeys.add("allocstatus");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MatAllocVoucherValidator());
    }

}
