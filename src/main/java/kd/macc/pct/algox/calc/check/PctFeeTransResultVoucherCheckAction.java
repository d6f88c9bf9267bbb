/*
 * Blocks a fee transfer re-run for any WBS whose fee transfer result in the context period already
 * has a voucher. It queries pct_feetransresult for cost objects in the given WBS ids, with
 * endperiod equal to the period, creatvoucher true and billstatus "C". It adds one message for
 * each row whose WBS number is present. The messages, joined with "；", become the failed check
 * result.
 */
package kd.macc.pct.algox.calc.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;

@SuppressWarnings("unchecked")
public class PctFeeTransResultVoucherCheckAction extends AbstractSingleCalcCheckAction {

	@Override
	protected void doCheck() {
		Long periodId = getContext().getPeriodId();
		Set<Long> wbsIds = (Set<Long>)getContext().getParams().get("wbsIds");
		// No WBS ids means there is nothing to check, and the check passes.
		if(wbsIds == null || wbsIds.isEmpty()){
			return;
		}
		QFilter filter = new QFilter("costobject.wbs", "in", wbsIds);
		filter.and("endperiod", "=", periodId);
		filter.and("creatvoucher", "=", true);
		filter.and("billstatus", "=", "C");
		List<String> errorMessages = new ArrayList<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet("PctVoucherCheck",
				"pct_feetransresult", "id,costobject.wbs costobjectWbs,costobject.wbs.number wbsNumber,costobject.wbs.name wbsName",
				new QFilter[]{filter}, null)) {
			while(ds.hasNext()){
				Row row = ds.next();
				String wbsNumber = row.getString("wbsNumber");
				String wbsName = row.getString("wbsName");
				// Rows with a null WBS number are skipped. Several matching results for one WBS
				// each add a message, so a WBS can appear more than once.
				if(wbsNumber != null){
					errorMessages.add(String.format(ResManager.loadKDString("WBS\"%1$s %2$s\"已存在当前期间项目费用结转单，且已生成凭证，不能再重新做费用结转，请先删除对应凭证","PctFeeTransResultVoucherCheckAction_0","macc-pct"),  wbsNumber, wbsName));
				}
			}
		}
		if(!errorMessages.isEmpty()){
			 this.getSingleCheckContext().setPass(false);
			 this.getSingleCheckContext().setCheckResult(String.join("；", errorMessages));
		}
	}

}
