/*
 * Runs the project cost carry-forward calculation for the cost objects held in the context's
 * result list, splitting them into batches of at most 500. Each batch builds one AlgoX job:
 * opening amounts come from the previous carry-forward result or, for objects without one, from
 * pct_init records; current amounts come from three allocation and transfer sources and are kept
 * only for periods after each object's last calculated period. The rows are summed per cost
 * object, element and subelement, and each object's group goes to CostTransCalcFunction together
 * with prefetched bill numbers. Task record updates bracket the work, and the final detail status
 * depends on what dealLevelCalcError reports.
 */
package kd.macc.pct.algox.cost.action;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.macc.pct.algox.cost.CostTransCalcArgs;
import kd.macc.pct.algox.cost.CostTransCalcConstants;
import kd.macc.pct.algox.cost.CostTransCalcContext;
import kd.macc.pct.algox.cost.CostTransCalcHelper;
import kd.macc.pct.algox.cost.function.CostTransCalcFunction;
import kd.macc.pct.algox.cost.function.InitCurrsumCalcMapFunction;
import kd.macc.pct.algox.cost.vo.PctResultFinalResultVO;
import kd.macc.pct.algox.utils.DatSetXUtils;

public class CostTransCalcAction extends AbstractCostTransCalcAction{

    protected static final Log logger = LogFactory.getLog(CostTransCalcAction.class);
    // 默认分批大小，单批次成本核算对象数量上限
    private static final int DEFAULT_BATCH_SIZE = 500;
    // 算法标识前缀
    private static final String ALGO_KEY_PREFIX = "pct_costTransCalc_";

    /**
     * Returns at once when the calc flag is off or the result list is null or empty, so no task
     * record entry is touched in those cases. Otherwise the steps run in a fixed order: the record
     * entry is fetched and marked, the batches run one after another, overall progress is set to
     * 30, and only then is the detail status written.
     */
    protected void doExecute()  {
        final CostTransCalcContext context = getContext();
        final CostTransCalcArgs args = context.getInputArgs();
        if(!args.getCalc()){
            return;
        }
        final List<PctResultFinalResultVO> resultList = context.getResultList();
        if (resultList == null || resultList.isEmpty()) {
            return;
        }
        logger.info("项目成本结转计算开始，成本核算对象数量：{}", resultList.size());
        final String curItem = ResManager.loadKDString("项目成本结转", "CostTransCalcAction_0", "macc-pct");
        // 任务记录布点 - 计算后处理
        final Tuple2<Integer, Long> tuple = this.getResultManager().getTaskRecorder()
                .getTaskRecordEntryRtEntryId(CostTransCalcConstants.DEALCALCRESULT);
        // t2 is the detail entry id; t1 is kept and passed back when the final status is written
        // below.
        final Long entryId = tuple.t2;
        // The entry id is stored on args before any batch runs, because args is handed to every
        // batch's CostTransCalcFunction and dealLevelCalcError reads the id back from args
        // afterwards.
        args.setLevelEntryId(entryId);
        // 任务记录更新：计算中
        this.upateTaskRecordDetail(CostTransCalcConstants.DEALCALCRESULT, "2");
        // Example: 1,200 objects become batches of 500, 500 and 200, and each batch builds and
        // commits its own session before the next one starts. With 500 objects or fewer, a single
        // call handles them all. An exception in any batch propagates and skips the progress and
        // status updates below.
        if(resultList.size() > DEFAULT_BATCH_SIZE){
            final List<List<PctResultFinalResultVO>> batches = Lists.partition(resultList, DEFAULT_BATCH_SIZE);
            logger.info("成本核算对象共{}个，每批{}个，共{}批", resultList.size(), DEFAULT_BATCH_SIZE, batches.size());
            for(int i=0; i<batches.size(); i++){
                logger.info("第{}批开始，本批{}个成本核算对象", i+1, batches.get(i).size());
                costTransBatchCalc(batches.get(i), args);
            }
        }else{
            costTransBatchCalc(resultList, args);
        }
        this.getResultManager().getTaskRecorder().upateTaskRecord(30, null);
        final String calcInfoMsg = ResManager.loadKDString("结转过程中存在警告项，请点击查看。",
                "CostTransCalcAction_1", "macc-pct");
        // Returns true when calculation check details were recorded under the level entry. That
        // case writes status "7" with t1 and the warning text; otherwise status "4" is written
        // with t1.
        final boolean isHasCalcCheckDetail = CostTransCalcHelper.dealLevelCalcError(args, args.getLevelEntryId(), curItem);
        if(isHasCalcCheckDetail){
            this.upateTaskRecordDetail(CostTransCalcConstants.DEALCALCRESULT, "7", tuple.t1, calcInfoMsg);
            logger.info("项目成本结转计算完成，存在警告项");
        }else{
            this.upateTaskRecordDetail(CostTransCalcConstants.DEALCALCRESULT, "4", tuple.t1);
            logger.info("项目成本结转计算完成");
        }
    }

    private void costTransBatchCalc(final List<PctResultFinalResultVO> batchList, final CostTransCalcArgs args) {
        // 构建 costObjectIdSet 和 costObjectVoMap
        final Set<Long> costObjectIdSet = new HashSet<>(batchList.size());
        // Keyed by cost object id. If two VOs share an id, the later one wins in this map, while
        // the id set holds that id only once.
        final Map<Long, PctResultFinalResultVO> costObjectVoMap = new HashMap<>(batchList.size());
        for (final PctResultFinalResultVO vo : batchList) {
            costObjectIdSet.add(vo.getCostobjectId());
            costObjectVoMap.put(vo.getCostobjectId(), vo);
        }

        // 预取单据编号
        final Queue<String> billNoQueue = prefetchBillNumbers(batchList.size());

        // 创建 AlgoX 会话，try-with-resources 自动管理生命周期
        try (final AlgoContext ctx = Algo.newContext()) {
            // The pipeline built below works in stages. Opening rows (start and cumulative
            // amounts, with current amounts at zero) are unioned with current rows (curramt and
            // currcnyamt only) and then summed per cost object, element and subelement. Example:
            // an opening row with startamt 100 and two current rows with curramt 30 and 20 for the
            // same element and subelement merge into one row with startamt 100 and curramt 50. Six
            // zero-valued plan, completion and ending fields are added for CostTransCalcFunction,
            // which receives all rows of one cost object at a time. Its output is discarded, and
            // the commit waits up to 60 minutes.
            final JobSession session = AlgoX.createSession(ALGO_KEY_PREFIX + "batchCalc");

            // 1. 构建 lastData DataSetX：上期末/初始数据统一为本期期初格式
            DataSetX lastDataX = buildLastUnTransferredDataX(session, batchList, costObjectIdSet, args);

            // 2. 构建当期新增数据（各来源表），拆分到对象级别，只取期间号 > 上期间的数据
            DataSetX currentInputX = buildCurrentInputDataX(session, costObjectIdSet, costObjectVoMap, args);

            // 3. union lastData + currentInput
            DataSetX mergedX = DatSetXUtils.unionIfRowDiff(lastDataX, currentInputX);

            // 4. 按核算对象、要素、子要素 groupBy 汇总金额
            mergedX = mergedX.groupBy(new String[]{"costobject", "element", "subelement"})
                    .sum("startamt").sum("startcnyamt")
                    .sum("curramt").sum("currcnyamt")
                    .sum("currsumamt").sum("currsumcnyamt")
                    .sum("comsumamt").sum("comsumcnyamt");
            // 新增计算字段并置为 0，供 Function 内部填充
            mergedX = mergedX.addFields(
                    new Field[]{
                            new Field("planamt", DataType.BigDecimalType),
                            new Field("plancnyamt", DataType.BigDecimalType),
                            new Field("comamt", DataType.BigDecimalType),
                            new Field("comcnyamt", DataType.BigDecimalType),
                            new Field("endamt", DataType.BigDecimalType),
                            new Field("endcnyamt", DataType.BigDecimalType)},
                    new Object[]{
                            BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO}
                    );

            // 5. groupBy(costobject).reduceGroup → CostTransCalcFunction
            DataSetX resultX = mergedX.groupBy(new String[]{"costobject"})
                    .reduceGroup(new CostTransCalcFunction(costObjectVoMap, args, billNoQueue));

            // 6. 输出，结果本身忽略
            resultX.output(new IgnoreOutput());

            // 提交 AlgoX 会话
            session.commit(60, TimeUnit.MINUTES);
        }

    }

    /**
     * 预取单据编号，通过编码规则预取一批编号。
     * 预取失败时返回空队列，消费方可降级为自行生成编号。
     */
    private Queue<String> prefetchBillNumbers(final int batchSize) {
        // Asks the code rule service for batchSize numbers for pct_costtranresult, using a new
        // blank object. A null array or any exception leaves the queue empty instead of failing
        // the batch; the error is only logged, so the consumer can receive fewer numbers than
        // there are cost objects, or none.
        final Queue<String> billNoQueue = new LinkedList<>();
        try {
            final String[] billNos = CodeRuleServiceHelper.getBatchNumber(
                    "pct_costtranresult",
                    BusinessDataServiceHelper.newDynamicObject("pct_costtranresult"),
                    "", batchSize);
            if (billNos != null) {
                Collections.addAll(billNoQueue, billNos);
            }
        } catch (final Exception e) {
            logger.error("预取单据编号失败，将降级使用 ID 生成器。batchSize={}", batchSize, e);
        }
        return billNoQueue;
    }

    /*
     * 构造上期末/初始未结转DataSetX，转为当前期间期初=上期末的统一格式
     */
    private DataSetX buildLastUnTransferredDataX(final JobSession session, final List<PctResultFinalResultVO> batchList,
                                                  final Set<Long> costObjectIdSet, final CostTransCalcArgs args) {
        // 分组：有 lastCalcCostId 的从 pct_costtranresult 取，无的从 pct_init 取
        final Set<Long> lastCalcCostIdSet = new HashSet<>();
        final Set<Long> initCostObjectIdSet = new HashSet<>();
        // Each VO takes exactly one path. A VO with a last calculation id is read through that
        // previous carry-forward result; the rest are looked up in pct_init by cost object id.
        for (final PctResultFinalResultVO vo : batchList) {
            if (vo.getLastCalcCostId() != null) {
                lastCalcCostIdSet.add(vo.getLastCalcCostId());
            } else {
                initCostObjectIdSet.add(vo.getCostobjectId());
            }
        }

        DataSetX resultX = null;

        // 从上期结转单取数，上期期末金额作为本期期初
        if (!lastCalcCostIdSet.isEmpty()) {
            // Previous ending amounts are renamed to this period's opening amounts, and the
            // cumulative amounts carry over. Only the result ids are filtered, so no org or cost
            // account condition applies on this path.
            final OrmInput lastTransInput = new OrmInput(
                    ALGO_KEY_PREFIX + "lastTransfer",
                    "pct_costtranresult",
                    "costobject,"
                            + "entryentity.element as element,"
                            + "entryentity.subelement as subelement,"
                            + "entryentity.endamt as startamt,"
                            + "entryentity.endcnyamt as startcnyamt,"
                            + "entryentity.currsumamt as currsumamt,"
                            + "entryentity.currsumcnyamt as currsumcnyamt,"
                            + "entryentity.comsumamt as comsumamt,"
                            + "entryentity.comsumcnyamt as comsumcnyamt",
                    new QFilter[]{new QFilter("id", "in", lastCalcCostIdSet)});
            // Zero current amounts are added so these rows carry the same amount columns as the
            // init rows.
            resultX = session.fromInput(lastTransInput)
                    .addFields(
                            new Field[]{
                                    new Field("curramt", DataType.BigDecimalType),
                                    new Field("currcnyamt", DataType.BigDecimalType)},
                            new Object[]{BigDecimal.ZERO, BigDecimal.ZERO}
                    );
        }

        // 从初始化 pct_init 取数，补齐本期字段后经 InitCurrsumCalcMapFunction 处理
        if (!initCostObjectIdSet.isEmpty()) {
            // Init records are read only with billstatus C, for the same org and cost account.
            // Uncarried amounts become the opening amounts, and carried amounts become the
            // completed cumulative amounts.
            final OrmInput initInput = new OrmInput(
                    ALGO_KEY_PREFIX + "lastInit",
                    "pct_init",
                    "costobject,"
                            + "entryentity.element as element,"
                            + "entryentity.subelement as subelement,"
                            + "entryentity.uncarryamount as startamt,"
                            + "entryentity.uncarryprojectamount as startcnyamt,"
                            + "entryentity.carryamount as comsumamt,"
                            + "entryentity.carryprojectamount as comsumcnyamt",
                    new QFilter[]{
                            new QFilter("org", "=", args.getOrgId()),
                            new QFilter("costaccount", "=", args.getCostAccountId()),
                            new QFilter("billstatus", "=", "C"),
                            new QFilter("costobject", "in", initCostObjectIdSet)
                    });
            // Zero defaults for the current and current-cumulative fields give the init rows the
            // same columns as the previous-result rows before InitCurrsumCalcMapFunction processes
            // each row.
            final DataSetX initX = session.fromInput(initInput)
                    .addFields(
                            new Field[]{
                                    new Field("curramt", DataType.BigDecimalType),
                                    new Field("currcnyamt", DataType.BigDecimalType),
                                    new Field("currsumamt", DataType.BigDecimalType),
                                    new Field("currsumcnyamt", DataType.BigDecimalType)},
                            new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO}
                    );
            final DataSetX mapInitX = initX.map(new InitCurrsumCalcMapFunction());
            // When both paths produced data the two sets are unioned; otherwise the single set is
            // used directly.
            if (resultX != null) {
                resultX = DatSetXUtils.unionIfRowDiff(resultX, mapInitX);
            } else {
                resultX = mapInitX;
            }
        }

        // When neither source was queried, an empty set with the same row layout lets the later
        // union and groupBy still run.
        if (resultX == null) {
            // 无上期及初始数据，使用空数据集作为底座
            final DataSet emptyDs = Algo.create(ALGO_KEY_PREFIX + "emptyLast")
                    .createDataSet(Collections.emptyIterator(), buildLastDataRowMeta());
            resultX = session.fromInput(new DataSetInput(emptyDs));
        }
        return resultX;
    }

    /** lastData DataSet 行结构 */
    private RowMeta buildLastDataRowMeta() {
        // Matches the columns that the previous-result path produces after its added fields: three
        // long keys followed by eight amount fields.
        return new RowMeta(new Field[]{
                new Field("costobject", DataType.LongType),
                new Field("element", DataType.LongType),
                new Field("subelement", DataType.LongType),
                new Field("startamt", DataType.BigDecimalType),
                new Field("startcnyamt", DataType.BigDecimalType),
                new Field("curramt", DataType.BigDecimalType),
                new Field("currcnyamt", DataType.BigDecimalType),
                new Field("currsumamt", DataType.BigDecimalType),
                new Field("currsumcnyamt", DataType.BigDecimalType),
                new Field("comsumamt", DataType.BigDecimalType),
                new Field("comsumcnyamt", DataType.BigDecimalType)
        });
    }


    /**
     * 构建当期新增数据，拆分到对象级别，只取期间号 > 上期间的数据。
     * 三个来源表各自按 costobject 取数，然后 union
     */
    private DataSetX buildCurrentInputDataX(final JobSession session, final Set<Long> costObjectIdSet,
                                             final Map<Long, PctResultFinalResultVO> costObjectVoMap,
                                             final CostTransCalcArgs args) {
        // 分别为三个来源表创建 OrmInput，按 costobject 过滤，字段规范为对象级别
        final OrmInput matAllocInput = new OrmInput(
                ALGO_KEY_PREFIX + "matAlloc",
                "pct_matalloc",
                "entryentity.costobejctentry as costobject,"
                        + "period,"
                        + "entryentity.elemententry as element,"
                        + "entryentity.subelemententry as subelement,"
                        + "entryentity.amount as curramt,"
                        + "entryentity.projectamt as currcnyamt",
                new QFilter[]{
                        new QFilter("org", "=", args.getOrgId()),
                        new QFilter("costaccount", "=", args.getCostAccountId()),
                        new QFilter("entryentity.costobejctentry", "in", costObjectIdSet),
                        new QFilter("period", "<=", args.getPeriodId()),
                        new QFilter("allocstatus", "=", "2"),
                        new QFilter("posttype", "=", "REAL")
                });

        // Cost center allocations use allocstatus 2 and periods up to and including the current
        // one, like the material allocations above, which additionally require posttype REAL. Here
        // element and subelement are read from the header rather than from the entry.
        final OrmInput ccInAllocInput = new OrmInput(
                ALGO_KEY_PREFIX + "ccInAlloc",
                "pct_costcenterinalloc",
                "entryentity.costobject as costobject,"
                        + "period,"
                        + "element,"
                        + "subelement,"
                        + "entryentity.allocamt as curramt,"
                        + "entryentity.projectamt as currcnyamt",
                new QFilter[]{
                        new QFilter("org", "=", args.getOrgId()),
                        new QFilter("costaccount", "=", args.getCostAccountId()),
                        new QFilter("entryentity.costobject", "in", costObjectIdSet),
                        new QFilter("period", "<=", args.getPeriodId()),
                        new QFilter("allocstatus", "=", "2")
                });

        // Fee transfer results are matched on the target org, cost account and cost object of each
        // sub-entry. They use endperiod as the period and require billstatus C.
        final OrmInput feeTransInput = new OrmInput(
                ALGO_KEY_PREFIX + "feeTrans",
                "pct_feetransresult",
                "entryentity.subentryentity.targetcostobject as costobject,"
                        + "endperiod as period,"
                        + "entryentity.element as element,"
                        + "entryentity.subelement as subelement,"
                        + "entryentity.subentryentity.targetamt as curramt,"
                        + "entryentity.subentryentity.targetprojectamt as currcnyamt",
                new QFilter[]{
                        new QFilter("entryentity.subentryentity.targetorg", "=", args.getOrgId()),
                        new QFilter("entryentity.subentryentity.targetcostaccount", "=", args.getCostAccountId()),
                        new QFilter("entryentity.subentryentity.targetcostobject", "in", costObjectIdSet),
                        new QFilter("billstatus", "=", "C"),
                        new QFilter("endperiod", "<=", args.getPeriodId())
                });

        // 从 session 创建 DataSetX
        final DataSetX matAllocDsX = session.fromInput(matAllocInput);
        final DataSetX ccInAllocDsX = session.fromInput(ccInAllocInput);
        final DataSetX feeTransDsX = session.fromInput(feeTransInput);

        // union
        DataSetX inputX = DatSetXUtils.unionIfRowDiff(matAllocDsX, ccInAllocDsX);
        // All three sources expose the same columns: costobject, period, element, subelement,
        // curramt and currcnyamt.
        inputX = DatSetXUtils.unionIfRowDiff(inputX, feeTransDsX);

        // 按 costobject 过滤，只取期间号 > 上期间的数据：
        // 通过 costObjectVoMap 中的 lastCalcPeriodId 构建 lastPeriod DataSetX，再 leftJoin 过滤
        final RowMeta lastPeriodMeta = new RowMeta(new Field[]{
                new Field("co_id", DataType.LongType),
                new Field("lastperiod", DataType.LongType)
        });
        // One row per VO maps its cost object id to its last calculated period. When there is none
        // the value is 0, so any period id above 0 passes the filter below.
        final List<Object[]> periodRows = new ArrayList<>(10);
        for (final PctResultFinalResultVO vo : costObjectVoMap.values()) {
            final long lastPeriod = (vo.getLastCalcPeriodId() != null) ? vo.getLastCalcPeriodId() : 0L;
            periodRows.add(new Object[]{vo.getCostobjectId(), lastPeriod});
        }
        final DataSet periodDs = Algo.create(ALGO_KEY_PREFIX + "lastPeriodMap")
                .createDataSet(periodRows.iterator(), lastPeriodMeta);
        final DataSetX lastPeriodDsX = session.fromInput(new DataSetInput(periodDs));

        // leftJoin 过滤：只保留 period > lastperiod 的数据
        inputX = inputX.leftJoin(lastPeriodDsX).on("costobject", "co_id")
                .select(
                        new String[]{"costobject", "period", "element", "subelement", "curramt", "currcnyamt"},
                        new String[]{"lastperiod"});
        // Example: with lastperiod 5 and current period 7, rows from periods 6 and 7 are kept, and
        // rows from period 5 or earlier are dropped. Every cost object in the id set has a row in
        // the map, so lastperiod is always filled.
        inputX = inputX.filter("period > lastperiod");
        // period and lastperiod are dropped so that only the columns summed after the union with
        // the opening rows remain.
        inputX = inputX.select(new String[]{"costobject", "element", "subelement", "curramt", "currcnyamt"});

        return inputX;
    }

}
