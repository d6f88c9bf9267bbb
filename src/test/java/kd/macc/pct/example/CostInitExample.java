/*
 * Starts a host on the base fixture and, acting as user 10, adds a cost init bill through the
 * pct_init list and bill views. It searches by org and cost account before "new" so the new bill
 * opens with those values, enters two rows of 100.00 and 50.00, saves, and reloads the stored bill
 * to print its number, total and row count. try-with-resources closes the host even if a step
 * throws.
 */
package kd.macc.pct.example;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.form.BillView;
import kd.bos.host.form.Forms;
import kd.bos.host.form.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 示例：宿主打开归集项期初列表，新增单据、录入两行并保存，打印保存后的合计
 */
public class CostInitExample {

    public static void main(String[] args) {
        try (Host host = Host.start("fixture/base.json")) {
            host.setCurrentUser(10L);
            ListView list = Forms.openList("pct_init", null);
            list.search(Map.of("org", "100001", "costaccount", "200002"));
            list.invokeOperation("new");
            // "new" opens the bill form; openLastShown returns that form's view.
            BillView bill = list.openLastShown();
            bill.getModel().setValue("costobject", 600001L);
            for (String amount : new String[]{"100.00", "50.00"}) {
                // createNewEntryRow returns the index of the new row, which the next setValue
                // calls write into.
                int row = bill.getModel().createNewEntryRow("entryentity");
                bill.getModel().setValue("subelement", 710001L, row);
                bill.getModel().setValue("uncarryamount", new BigDecimal(amount), row);
            }
            bill.invokeOperation("save");
            // Reloads by primary key so the printed total is the stored value, not the value held
            // in the view.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(), "pct_init");
            System.out.println(stored.getString("billno") + " 未结转金额合计 " + stored.getBigDecimal("totaluncarryamount")
                    + "，分录 " + stored.getDynamicObjectCollection("entryentity").size() + " 行");
        }
    }
}
