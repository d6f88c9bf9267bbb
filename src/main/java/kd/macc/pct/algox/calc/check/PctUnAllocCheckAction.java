/*
 * Fails the check when the context's org, cost account and period have bills with posttype "REAL"
 * and allocstatus other than "2". The bills come from pct_matalloc and pct_costcenterinalloc. Each
 * table with such bills adds one message naming the org number and listing the bill numbers, and
 * the messages are joined with "；" into the check result. When neither table has such bills, the
 * pass state is left untouched.
 */
package kd.macc.pct.algox.calc.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;

/**
 * 未分配检查
 */
public class PctUnAllocCheckAction extends AbstractSingleCalcCheckAction {
    @Override
    protected void doCheck() {
        Long orgId = getContext().getOrgId();
        Long periodId = getContext().getPeriodId();
        Long costAccountId = getContext().getCostAccountId();
        List<String> errorMessages = new ArrayList<>();

        // 取组织编号
        String orgNumber = String.valueOf(orgId);
        // The org number starts as the id's text and stays that way when bos_org returns no row.
        try (DataSet orgDs = QueryServiceHelper.queryDataSet(
                "PctUnAllocCheck_org", "bos_org", "id,number",
                new QFilter[]{new QFilter("id", "=", orgId)}, null)) {
            if (orgDs.hasNext()) {
                orgNumber = orgDs.next().getString("number");
            }
        }

        // 查未分配物料费用
        QFilter matFilter = new QFilter("org", "=", orgId);
        matFilter.and("costaccount", "=", costAccountId);
        matFilter.and("period", "=", periodId);
        matFilter.and("posttype", "=", "REAL");
        matFilter.and("allocstatus", "!=", "2");

        try (DataSet matDs = QueryServiceHelper.queryDataSet("PctUnAllocCheck_mat",
                "pct_matalloc", "id,billno", new QFilter[]{matFilter}, null)) {
            // Null bill numbers are dropped, and the rest are joined with "、", e.g. "M001、M002".
            List<String> billNos = new ArrayList<>();
            while (matDs.hasNext()) {
                Row row = matDs.next();
                String billno = row.getString("billno");
                if (billno != null) {
                    billNos.add(billno);
                }
            }
            if (!billNos.isEmpty()) {
                errorMessages.add(String.format(
                        ResManager.loadKDString("核算组织\"%1$s\"存在未分配物料费用（单据编号：%2$s）",
                                "PctUnAllocCheckAction_0", "macc-pct"),
                        orgNumber, String.join("、", billNos)));
            }
        }

        // 查未分配实际费用
        QFilter mfgFilter = new QFilter("org", "=", orgId);
        mfgFilter.and("costaccount", "=", costAccountId);
        mfgFilter.and("period", "=", periodId);
        mfgFilter.and("posttype", "=", "REAL");
        mfgFilter.and("allocstatus", "!=", "2");

        try (DataSet mfgDs = QueryServiceHelper.queryDataSet("PctUnAllocCheck_mfg",
                "pct_costcenterinalloc", "id,billno", new QFilter[]{mfgFilter}, null)) {
            List<String> billNos = new ArrayList<>();
            while (mfgDs.hasNext()) {
                Row row = mfgDs.next();
                String billno = row.getString("billno");
                if (billno != null) {
                    billNos.add(billno);
                }
            }
            if (!billNos.isEmpty()) {
                errorMessages.add(String.format(
                        ResManager.loadKDString("核算组织\"%1$s\"存在未分配实际费用（单据编号：%2$s）",
                                "PctUnAllocCheckAction_1", "macc-pct"),
                        orgNumber, String.join("、", billNos)));
            }
        }

        // With both kinds found, the result is the material message, then "；", then the
        // actual-cost message.
        if (!errorMessages.isEmpty()) {
            getSingleCheckContext().setPass(false);
            getSingleCheckContext().setCheckResult(String.join("；", errorMessages));
        }
    }
}
