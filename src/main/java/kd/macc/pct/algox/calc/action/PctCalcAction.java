/*
 * Runs the project fee carry-over calculation one cost-object level at a time, in the order of the
 * level list from the transfer relation result. For each level it records a task entry and works
 * out the first period to include from earlier results in pct_feetransresult. It then merges the
 * material, manufacturing-fee, project and first-time initial-fee inputs in a fresh AlgoX session.
 * The merged rows are summed, joined with cost object attributes and handed to
 * PctFeeTransferSaveFunction, one group per cost object. The session is committed, the saved
 * batches are counted and the level's task entry is updated; a failed commit records an error
 * entry and stops all later levels.
 */
package kd.macc.pct.algox.calc.action;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.LogUtils;
import kd.macc.pct.algox.calc.PctCostCalcArgs;
import kd.macc.pct.algox.calc.PctTaskRecorder;
import kd.macc.pct.algox.calc.function.PctFeeTransferSaveFunction;
import kd.macc.pct.algox.task.TaskConfigConstant;
import kd.macc.pct.algox.utils.DataSetXHelper;
import kd.macc.pct.common.utils.PctTransferCheckHelper;

/**
 * 按级次计算项目费用结转
 */
public class PctCalcAction extends AbstractPctCalcAction {

    protected final static Log logger = LogFactory.getLog(PctCalcAction.class);

    private static final String ALGOKEY_PRE = "PctCalc-";

    protected PctCostCalcDataInputFactory datainputFactory=null;

    /**
     * Must run before the level loop, because the loop reads datainputFactory, taskRecorder and
     * args. The factory is created only when it is still null, so one set by a subclass or an
     * earlier run is kept.
     */
    private void init() {
        if(datainputFactory==null){
            this.datainputFactory=new PctCostCalcDataInputFactory();
        }
        this.taskRecorder=this.getResultManager().getTaskRecorder();
        this.args = getContext().getInputArgs();
    }

    /** 任务记录，{@link TaskConfigConstant} */
    protected PctTaskRecorder taskRecorder;
    protected PctCostCalcArgs args;

    @Override
    protected void doExecute() {

        // Exits before init(), so nothing is recorded in the task log when calculation is switched
        // off.
        if (!getContext().getInputArgs().getCalc()) {
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                    ResManager.loadKDString("PctCalcAction 项目费用结转：退出，isCalc = false", "PctCalcAction_78", "macc-pct-algox"));
            return;
        }


        init();

        // Each set holds the cost object ids of one level, and the list order is the processing
        // order. Level i is logged and recorded as layer i + 1.
        List<Set<Long>> matList = getContext().getTransferRelationResult().getCostObjectLevelList();
        if (CollectionUtils.isEmpty(matList)) {//低阶码
            logger.info("PctCalcAction 项目费用结转计算：退出，低阶码 mats.size()==0");
            return;
        }
        logger.info("【按级次费用结转】开始");
        // 按级次执行
        long start = System.currentTimeMillis();
        int matListSize = matList.size();
        for (int i = 0; i < matListSize; i++) {
            String curItem = String.format(ResManager.loadKDString("第%d层项目费用结转", "PctCalcAction_164", "macc-pct-algox"), i + 1);

            Set<Long> costobjectIds = matList.get(i);

            String infoMsg = String.format(ResManager.loadKDString("本层成本核算对象编码范围：%1$s", "PctCalcAction_276", "macc-pct-algox"),
                    costobjectIds);

            // t1 is the entry sequence, used later to mark this level finished. t2 is stored on
            // args, which carries it into the data input builders and the save function below.
            Tuple2<Integer, Long> tuple = this.saveTaskRecordEntryRtEntryId(curItem,
                    TaskConfigConstant.PCT_PENIODEND_COSTCALC,
                    "2", infoMsg);
            int taskSeq = tuple.t1;
            args.setLevelEntryId(tuple.t2);

            // 计算结转费用
            Map<Long, Set<Long>> coStartPeriodMap = getCoStartPeriod(costobjectIds, args.getPeriodId());
            Long startPeriodId;
            // With no earlier result, the range starts at the current period. With one shared last
            // end period, it starts at the next one: if A and B both last ended at P5, the start
            // is the period after P5. If A ended at P4 and B at P5, the map has two keys and the
            // level is rejected. Objects with no earlier result are not in the map, so they follow
            // the others' start period.
            if (coStartPeriodMap.isEmpty()) {
                startPeriodId = args.getPeriodId();
            } else if (coStartPeriodMap.size() > 1) {
                throw new KDBizException(String.format(ResManager.loadKDString("上次计算完成的结束期间不一致，请检查！", "PctCalcAction_289", "macc-pct-algox"), coStartPeriodMap.keySet()));
            } else {
                startPeriodId = PeriodHelper.getNextPeriodId(coStartPeriodMap.keySet().iterator().next());
            }
            // Each level gets its own session, so its data is committed and read back before the
            // next level begins.
            JobSession session = AlgoX.createSession(ALGOKEY_PRE + "levelCalc");

            OrmInput matAllocDataSet = datainputFactory.buildMaterialAllocDataSet(this.args, costobjectIds, startPeriodId,
                    args.getPeriodId());
            OrmInput mfgAllocDataSet = datainputFactory.buildMfgFeeAllocDataSet(this.args, costobjectIds, startPeriodId,
                    args.getPeriodId());
            OrmInput projectAllocDataSet = datainputFactory.buildProjectAllocDataSet(this.args, costobjectIds, startPeriodId,
                    args.getPeriodId());
            DataSetX matAllocDx = session.fromInput(matAllocDataSet);
            DataSetX mfgAllocDx = session.fromInput(mfgAllocDataSet);
            DataSetX projectAllocDx = session.fromInput(projectAllocDataSet);
            DataSetX detailDataSetX = DataSetXHelper.unionIfRowDiff(matAllocDx, mfgAllocDx);
            detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, projectAllocDx);

            // 判断本级是否需要加 pct_init 初始化金额
            // 条件：成本对象首次参与项目费用结转（历史中无结转记录）
            Set<Long> everTransferred = PctTransferCheckHelper.queryEverTransferredCostObjects(costobjectIds);
            Set<Long> firstTransferCoIds;
            // When nothing was transferred before, the level's own set is reused unchanged.
            // Otherwise a copy is made, so removeAll does not shrink the set held in the level
            // list.
            if (everTransferred.isEmpty()) {
                firstTransferCoIds = costobjectIds;
            } else {
                firstTransferCoIds = new HashSet<>(costobjectIds);
                firstTransferCoIds.removeAll(everTransferred);
            }
            if (!firstTransferCoIds.isEmpty()) {
                DataSetX initFeeDx = datainputFactory.buildInitFeeDataSet(session, this.args, firstTransferCoIds);
                detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, initFeeDx);
                logger.info("【项目费用结转】第{}层 union pct_init 初始化金额（首次结转成本对象数={}/{}）",
                        i + 1, firstTransferCoIds.size(), costobjectIds.size());
            }

            DataSetX costobjectDx = session.fromInput(datainputFactory.buildCostObjectDataSet(this.args, costobjectIds));

            // Rows from all sources that share cost object, element, sub-element, data type,
            // project currency, rate and rate table collapse into one row, with amount and
            // projectamt summed.
            detailDataSetX = detailDataSetX
                    .groupBy(new String[]{"costObjectId", "elementId", "subElementId", "datatype", "projectcnyId", "exchrate", "exratetableId"})
                    .sum("amount")
                    .sum("projectamt");

            // The join adds org, cost account, currency, project and WBS from the cost object
            // input to each summed row, before the rows are grouped per cost object for saving.
            detailDataSetX = detailDataSetX.join(costobjectDx)
                    .on("costObjectId", "costObjectId")
                    .select(new String[]{"costObjectId", "elementId", "subElementId", "amount", "projectamt", "datatype", "projectcnyId", "exchrate", "exratetableId"}, new String[]{"orgId","costaccountId","currencyId","projectId","wbsId"});

            // 保存计算结果
            DataSetX saveResultDx = detailDataSetX.groupBy(new String[]{"costObjectId"}).reduceGroup(
                    new PctFeeTransferSaveFunction(this.args, startPeriodId, args.getPeriodId(),
                            getContext().getTransferRelationResult().getWbsRuleMap(),
                            getContext().getTransferRelationResult().getProjectRuleMap(),
                            getContext().getTransferRelationResult().getProjectRelationMap(),
                            getContext().getTransferRelationResult().getWbsRelationMap(),
                            getContext().getTransferRelationResult().getWbsCostObjectMap(),
                            getContext().getTransferRelationResult().getProjectCostObjectMap(),
                            getContext().getTransferRelationResult().getCostObjectInfoMap(),
                            getContext().getTransferRelationResult().getWbsCarryMethodMap())
            );

            // The output has to be attached before commit, so the save function's result rows can
            // be read back by id once the job has run.
            DataSetOutput result = new DataSetOutput(saveResultDx.getRowMeta());
            saveResultDx.output(result);


            // The job runs only on commit and is given up to two hours. On failure, a separate
            // entry for this level is written with status "3" and the exception is rethrown, so no
            // later level is processed.
            try {
                session.commit(2, TimeUnit.HOURS);
                logger.info("【项目费用结转】第{}层执行完成，耗时：{}ms", i + 1, System.currentTimeMillis() - start);
            } catch (Exception e) {
                logger.error("【项目费用结转】第{}层计算出错", i + 1, e);
                this.saveTaskRecordEntryRtEntryId(curItem,
                        TaskConfigConstant.PCT_PENIODEND_COSTCALC,
                        "3", " ");
                throw e;
            }

            // Each result row stands for one saved batch, and its "size" column is how many
            // records it saved. The sums are only logged.
            DataSet resultDs = session.readDataSet(result.getId());
            int batch = 0;
            int saveSize = 0;
            for (Row row : resultDs) {
                batch++;
                saveSize += row.getInteger("size");
            }
            logger.info("【项目费用结转】第{}层 保存批次：{}，保存数据：{}，成本对象数：{}",
                    i + 1, batch, saveSize, costobjectIds.size());

            upateTaskRecordDetail(TaskConfigConstant.PCT_PENIODEND_COSTCALC,
                    "4",
                    taskSeq,
                    null);

            // The timer is restarted here, so each level's logged time covers only that level's
            // work.
            start = System.currentTimeMillis();
        }
    }

    /**
     * 获取每个成本对象的数据开始计算期间（上次计算完成的期间）
     * 用于确定本次计算前期成本的起始期间
     *
     * @param costobjectIds 成本对象ID集合
     * @param periodId      当前期间ID
     * @return Map<期间ID, Set<成本对象ID>> 按期间分组的成本对象集合
     */
    private Map<Long, Set<Long>> getCoStartPeriod(Set<Long> costobjectIds, Long periodId) {
        // An empty or null id set returns an empty map, which makes the caller start at the
        // current period.
        if (CollectionUtils.isEmpty(costobjectIds)) {
            return new HashMap<>();
        }

        // Only results ending strictly before the current period count, so results already ending
        // at the current period do not move the start forward.
        QFilter filter = new QFilter("costobject", "in", costobjectIds);
        filter.and(new QFilter("endperiod", "<", periodId));

        // 查询每个成本对象的最大结束期间
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getCoStartPeriod",
                "pct_feetransresult", "costobject,endperiod", filter.toArray(), null)) {

            // Keeps the latest end period per cost object. For example, rows (A,P3), (A,P5) and
            // (B,P5) become A→P5 and B→P5, which is returned as {P5:{A,B}}.
            DataSet maxPeriodDs = dataSet
                    .groupBy(new String[]{"costobject"})
                    .max("endperiod")
                    .finish();

            Map<Long, Set<Long>> result = new HashMap<>();
            for (Row row : maxPeriodDs) {
                Long costobjectId = row.getLong("costobject");
                Long endPeriodId = row.getLong("endperiod");

                // Rows with a null id or period are skipped, so they cannot create a null key.
                if (endPeriodId != null && costobjectId != null) {
                    result.computeIfAbsent(endPeriodId, k -> new HashSet<>()).add(costobjectId);
                }
            }
            return result;
        }
    }

}
