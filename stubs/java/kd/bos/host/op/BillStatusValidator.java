// The in-process host stand-in: the standard check that a bill is in a status the operation starts from.
package kd.bos.host.op;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/** Refuses bills whose billstatus is not one of the allowed ones; entities without billstatus pass. */
final class BillStatusValidator extends AbstractValidator {

    private final Set<String> allowed;

    BillStatusValidator(Set<String> allowed) {
        this.allowed = allowed;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity row : dataEntities) {
            DynamicObject bill = row.getDataEntity();
            if (!StandardActions.has(bill, "billstatus")) {
                continue;
            }
            String status = bill.getString("billstatus");
            status = status == null ? "" : status.trim();
            if (!allowed.contains(status)) {
                String billNo = StandardActions.has(bill, "billno") ? bill.getString("billno") : null;
                String name = StandardActions.isBlank(billNo) ? String.valueOf(bill.getPkValue()) : billNo;
                addErrorMessage(row, String.format("单据“%s”的状态为“%s”，不能%s。", name, statusName(status),
                        getOperationName()));
            }
        }
    }

    private static String statusName(String status) {
        return switch (status) {
            case "A" -> "暂存";
            case "B" -> "已提交";
            case "C" -> "已审核";
            default -> status;
        };
    }
}
