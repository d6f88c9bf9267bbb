/*
 * Before a carry-forward calculation, marks the existing carry-forward results for the current
 * org, cost account, period and the context's cost objects by overwriting their cost account
 * column with a fixed value instead of deleting the rows. It does nothing when the calc flag is
 * off. Otherwise it marks the cleanup detail as in progress, logs the elapsed time, marks the
 * detail finished, and sets overall task progress to 15.
 */
package kd.macc.pct.algox.cost.action;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.pct.algox.cost.CostTransCalcArgs;
import kd.macc.pct.algox.cost.CostTransCalcConstants;
import kd.macc.pct.algox.cost.CostTransCalcContext;
import kd.macc.pct.algox.cost.record.CostTransTaskRecorder;
import kd.macc.pct.algox.cost.vo.PctResultFinalResultVO;

public class CostTransCalcResultClearAction extends AbstractCostTransCalcAction {

    private static final Log logger = LogFactory.getLog(CostTransCalcResultClearAction.class);

    private static final String ALGOKEY_PRE = "CostTransCalc-";

    @Override
    protected void doExecute() {
        final CostTransCalcContext context = getContext();
        final CostTransCalcArgs inputArgs = context.getInputArgs();
        if (!inputArgs.getCalc()) {
            logger.info("CostTransCalcResultClearAction: 退出，isCalc = false");
            return;
        }
        final CostTransTaskRecorder taskRecorder = this.getResultManager().getTaskRecorder();
        final CostTransCalcArgs args = context.getInputArgs();
        this.upateTaskRecordDetail(CostTransCalcConstants.CLEANUPDATA, "2");
        final long start = System.currentTimeMillis();
        // 伪删除本期结转单
        deleteCurrentPeriodCostTransResult(args);
        logger.info( String.format("【删除本期项目成本结转单】耗时：%s",System.currentTimeMillis() - start));
        this.upateTaskRecordDetail(CostTransCalcConstants.CLEANUPDATA, "4");

        taskRecorder.upateTaskRecord(15, null);
    }

    /**
     * Ids are first queried through the ORM by org, cost account, period and cost object. They are
     * collected into a set so each id is updated once, and nothing is written when no row matches.
     */
    private void deleteCurrentPeriodCostTransResult(final CostTransCalcArgs args) {
        final List<PctResultFinalResultVO> resultList = getContext().getResultList();
        if (resultList == null || resultList.isEmpty()) {
            logger.info("CostTransCalcResultClearAction: resultList为空，跳过删除");
            return;
        }
        final List<Long> costObjectIds = resultList
                .stream()
                .map(PctResultFinalResultVO::getCostobjectId)
                .collect(Collectors.toList());
        // 1.查找单据id
        final QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount","=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", costObjectIds);
        final Set<Long> ids = new HashSet<>();
        try(final DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costTransResult", "pct_costtranresult", "id",
                new QFilter[] { filter }, null)){
            while(dataSet.hasNext()){
                final Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }
        // 2.伪删除单据
        logger.info(String.format("伪删除本期项目成本结转单，共取出单据%s张，成本核算对象数量：%s，取数条件：%s", ids.size(), costObjectIds.size(), filter.toString()));
        if(ids.isEmpty()){
            return;
        }
        // Example: 1,234 ids give three updates covering 500, 500 and 234 ids. Each update runs in
        // its own TX.requiresNew handle on the cal route.
        final List<List<Long>> splitLists = Lists.partition(new ArrayList<>(ids), 500);
        for(final List<Long> spids : splitLists){
            final String sql = String.format("update t_pct_costtranresult set fcostaccountid = %s where fid in (%s)", 999999L, getUpdateInSql(spids));
            try(final TXHandle handle = TX.requiresNew()){
                DB.execute(new DBRoute("cal"), sql);
            }
        }
    }

    // 拼接伪删除用的 in 条件，空列表返回 "0"
    private String getUpdateInSql(final List<Long> ids) {
        if ((ids == null) || ids.isEmpty()) {
            return "0";
        }
        final StringBuilder sb = new StringBuilder();
        for (final Long id : ids) {
            // Every id gets a leading comma, and substring(1) then removes the first one, so [3,
            // 8] becomes "3,8".
            sb.append(",").append(id);
        }
        return sb.substring(1);
    }

}
