/*
 * Stops a cost transfer run when transfer result bills for the same cost objects already have
 * vouchers. doCheck takes the cost object ids from the result list in the check context's params.
 * It queries pct_costtranresult for rows in the context's org, cost account and period whose
 * voucher flag is set, and adds a detail message for each bill number found. If any are found, the
 * check is marked failed with a count and a warning is logged.
 */
package kd.macc.pct.algox.cost.check;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.pct.algox.cost.vo.PctResultFinalResultVO;

/**
 * 项目成本结转 - 凭证生成状态校验
 * <p>
 * 校验项目成本结转单据是否已经生成了凭证。如果已生成，则不允许执行费用结转，
 * 用户必须先删除已生成的凭证，才能继续执行项目成本结转计算。
 * </p>
 *
 */
public class CostTransVoucherGeneratedCheck extends AbstractSingleCalcCheckAction {

    private static final Log logger = LogFactory.getLog(CostTransVoucherGeneratedCheck.class);

    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        @SuppressWarnings("unchecked")
        List<PctResultFinalResultVO> resultList = (List<PctResultFinalResultVO>) context.getParams()
                .get(CostTransCheckConstants.PARAM_RESULT_LIST);

        // Starts empty, so a missing or empty result list reaches the early return below without
        // any query.
        List<Long> costObjectIds = new ArrayList<>();
        if (resultList != null && !resultList.isEmpty()) {
            costObjectIds = resultList.stream()
                    .map(PctResultFinalResultVO::getCostobjectId)
                    .collect(Collectors.toList());
        }

        if (costObjectIds.isEmpty()) {
            return;
        }

        // Rows must match all five conditions: the run's org, cost account and period, one of the
        // run's cost objects, and a voucher already created.
        QFilter qOrg = new QFilter("org", "=", context.getOrgId());
        QFilter qCostAccount = new QFilter("costaccount", "=", context.getCostAccountId());
        QFilter qPeriod = new QFilter("period", "=", context.getPeriodId());
        QFilter qCostObject = new QFilter("costobject", "in", costObjectIds);
        QFilter qVoucher = new QFilter("creatvoucher", "=", Boolean.TRUE);

        // 拼成一个 selectFields 字符串
        String selectFields = "id,billno,costobject";

        List<String> voucherBillNos = new ArrayList<>();

        DataSet ds = QueryServiceHelper.queryDataSet(
                "CostTransVoucherGeneratedCheck_query",
                "pct_costtranresult",
                selectFields,
                new QFilter[]{qOrg, qCostAccount, qPeriod, qCostObject, qVoucher},
                null
        );

        try {
            //遍历结果集
            for (Row row : ds) {
                String billno = row.getString("billno");
                // Rows without a bill number are ignored, so they neither add a detail entry nor
                // count toward the total.
                if (billno != null) {
                    voucherBillNos.add(billno);
                    CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                    String msg =
                            String.format(ResManager.loadKDString("完工成本结转单据%s已生成凭证，请先删除凭证再进行项目成本结转。",
                                    "CostTransVoucherGeneratedCheck_0", "macc-pct"), billno);
                    info.setCheckDetailResult(msg);
                    getSingleCheckContext().getCheckDetailResult().add(info);
                }
            }
        } finally {
            // DataSet 资源关闭（必须！）
            ds.close();
        }

        // The count is of returned rows that have a bill number; for example, two such rows give
        // “有2条” in the summary. With none, the check result is left as it was.
        if (!voucherBillNos.isEmpty()) {
            String checkDesc = String.format(
                    ResManager.loadKDString("项目成本结转失败，有%s条项目成本结转单已经生成了凭证，请先删除凭证再进行项目成本结转。",
                            "CostTransVoucherGeneratedCheck_1", "macc-pct"), voucherBillNos.size());

            getSingleCheckContext().setCheckResult(checkDesc);
            getSingleCheckContext().setPass(false);

            logger.warn("CHECK_002 存在已生成凭证的结转单，count={}",
                    voucherBillNos.size());
        }
    }
}
