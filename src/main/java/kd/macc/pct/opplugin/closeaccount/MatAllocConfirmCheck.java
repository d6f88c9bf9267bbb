/*
 * Runs as one pre-close check. It queries the material allocation bills that match the context's
 * organisation, cost account and period, whose allocstatus is not "2" and whose posttype is
 * "REAL", ordered by bill number. It adds one detail line per bill to the shared single-check
 * context. If that context's detail list is then non-empty, it sets a count summary and fails the
 * check.
 */
package kd.macc.pct.opplugin.closeaccount;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 项目成本结账前校验=》材料分配单必须确认
 *
 */
public class MatAllocConfirmCheck extends AbstractSingleCalcCheckAction {

    @Override
    protected void doCheck() {
        CalcCheckContext calcCheckContext = this.getContext();
        QFilter filterOrg = new QFilter("org", "=", calcCheckContext.getOrgId());
        QFilter filterCostAccount = new QFilter("costaccount", "=", calcCheckContext.getCostAccountId());
        QFilter filterPeriod = new QFilter("period", "=", calcCheckContext.getPeriodId());
        // Both conditions sit in one filter, so a bill is reported only when its status differs
        // from "2" and it is a REAL posting.
        QFilter filterAllocStatus = new QFilter("allocstatus", "!=", "2").and("posttype", "=", "REAL");
        DataSet matAlloces = QueryServiceHelper.queryDataSet(
                this.getAlgoKey("doCheck"), "pct_matalloc", "billno",
                new QFilter[]{filterOrg, filterCostAccount, filterPeriod, filterAllocStatus}, "billno");
        String checkResultTmpl = ResManager.loadKDString("存在%s张未确认的材料分配单，请确认后再结账。", "MatAllocConfirmCheck_0",
                "macc-pct", new Object[0]);
        String detailMsgTmpl = ResManager.loadKDString("材料分配单“%s”未确认。",
                "MatAllocConfirmCheck_1", "macc-pct", new Object[0]);

        while (matAlloces.hasNext()) {
            Row bill = matAlloces.next();
            CalcCheckDetailResultInfo checkDetailResultInfo = new CalcCheckDetailResultInfo();
            checkDetailResultInfo.setCheckDetailResult(String.format(detailMsgTmpl, bill.getString("billno")));
            this.getSingleCheckContext().getCheckDetailResult().add(checkDetailResultInfo);
        }
        // With no detail lines, the pass flag and summary are left as they were.
        if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        // The count is the size of the whole detail list, so three reported bills fill the
        // template with 3.
        String result = String.format(checkResultTmpl, this.getSingleCheckContext().getCheckDetailResult().size());
        this.getSingleCheckContext().setCheckResult(result);
        this.getSingleCheckContext().setPass(false);
    }

}
