/*
 * Builds the project cost detail report. query() reads the filter, narrows the chosen projects and
 * WBS nodes into a QueryScope, groups cost objects, and then picks which source bills to read
 * based on the pricing type and the checkboxes. Each source method returns a DataSetX on one
 * shared JobSession, built by a union over the groups, or null. query() merges these results,
 * fills in currency rates, filters the rows, adds grand-total rows, joins the code tables and
 * sorts. It then writes the output, commits the session and reads the DataSet back. Any early exit
 * returns an empty set with a fixed 19-column layout.
 */
package kd.macc.pct.report.calc.prjcost.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.algox.utils.DatSetXUtils;
import kd.macc.pct.report.calc.prjcost.function.DetailCurrencyRateFillFunction;
import kd.macc.pct.report.calc.prjcost.model.CostObjectGroup;
import kd.macc.pct.report.calc.prjcost.model.CurrencyRateInfo;
import kd.macc.pct.report.calc.prjcost.model.QueryScope;

/**
 * 项目成本明细表查询插件。
 *
 * <p>查询各业务源的明细行，使用 AlgoX 构建 {@link DataSetX}
 * 进行查询与合并，最后一步转换为 {@link DataSet} 返回给容器。</p>
 */
public class ProCostDetailRptQueryPlugin extends AbstractProCostRptQueryPlugin {

    private static final Log logger = LogFactory.getLog(ProCostDetailRptQueryPlugin.class);

    /**
     * Used as the AlgoX session name, as the Algo name for the empty result, and as the prefix of
     * every OrmInput id below.
     */
    private static final String ALGO_KEY = "ProCostDetailRptQueryPlugin";

    /**
     * Reports to the base class the same key that the session and the inputs in this class use.
     */
    @Override
    protected String getAlgoKey() {
        return ALGO_KEY;
    }

    /**
     * 构建明细报表统一元数据。
     */
    private RowMeta buildResultRowMeta() {
        // Used only by buildEmptyDataSet. The 19 columns follow the same order as the first 19
        // columns that joinCodesAndSortDetail selects, so the empty result lines up with the
        // leading part of a normal result.
        return new RowMeta(new Field[]{
                new Field("org", DataType.LongType),
                new Field("costaccount", DataType.LongType),
                new Field("project", DataType.LongType),
                new Field("wbs", DataType.LongType),
                new Field("targetwbs", DataType.LongType),
                new Field("currency", DataType.LongType),
                new Field("projectcny", DataType.LongType),
                new Field("costobject", DataType.LongType),
                new Field("element", DataType.LongType),
                new Field("subelement", DataType.LongType),
                new Field("posttype", DataType.StringType),
                new Field("exratetable", DataType.LongType),
                new Field("curramt", DataType.BigDecimalType),
                new Field("currpjamt", DataType.BigDecimalType),
                new Field("sumtype", DataType.StringType),
                new Field("billno", DataType.StringType),
                new Field("billtype", DataType.StringType),
                new Field("exchrate", DataType.BigDecimalType),
                new Field("period", DataType.LongType)});
    }

    /**
     * Runs in a fixed order: read and validate the filter, build the scope and groups, register
     * the source inputs, then transform, output, commit and read back. Nothing executes on the
     * data until session.commit, so every step before it only builds the job graph.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object options) throws Throwable {
        logger.info("ProCostDetailRptQueryPlugin query start");
        FilterInfo filterInfo = reportQueryParam.getFilter();

        // 1. 提取筛选参数
        Set<Long> allProjectIds = extractIds(filterInfo, "mulproject");
        Set<Long> selectedWbsIds = extractIds(filterInfo, "mulwbs");
        // With no project chosen, the method returns before any session is created, so no AlgoX
        // job is ever started for an empty query.
        if (allProjectIds.isEmpty()) {
            return buildEmptyDataSet();
        }

        // The end period is required. It becomes the upper bound of the period filters for
        // matalloc, cost-center-in, fee-transfer and mfgfee rows.
        DynamicObject endPeriodObj = filterInfo.getDynamicObject("endperiod");
        if (endPeriodObj == null) {
            return buildEmptyDataSet();
        }
        Long endPeriodId = endPeriodObj.getLong("id");

        // 读取复选框
        boolean hasFeetranbill = getBooleanParam(filterInfo, "hasfeetranbill");
        getBooleanParam(filterInfo, "hascosttranbill");
        // hasProjectInv and hasOrderCost together decide whether the OTHER source is read.
        // hasStaticCost both adds the mfgfee source and, in the default branch, lets STATISTICAL
        // matalloc rows through.
        boolean hasOrderCost = getBooleanParam(filterInfo, "hasordercost");
        boolean hasProjectInv = getBooleanParam(filterInfo, "hasprojectinv");
        boolean hasStaticCost = getBooleanParam(filterInfo, "hasstaticcost");
        // sumView matters only when a single WBS node is selected. It then switches the scope from
        // that node alone to the node's lower-level nodes.
        boolean sumView = getBooleanParam(filterInfo, "sumview");

        // 读取树形结构工作分解（WBS）
        Long selwbsId = null;
        // A missing selwbs object and an id of 0 both leave selwbsId null, which sends
        // buildDetailScope down its project-and-checked-WBS path.
        DynamicObject selwbsObj = filterInfo.getDynamicObject("selwbs");
        if (selwbsObj != null) {
            long id = selwbsObj.getLong("id");
            if (id != 0L) {
                selwbsId = id;
            }
        }

        // 读取子要素
        Long qsubelementId = null;
        // An id of 0 is turned into null, so the subelement filter further down is skipped rather
        // than matching subelement=0.
        DynamicObject qsubelementObj = filterInfo.getDynamicObject("qsubelement");
        if (qsubelementObj != null) {
            qsubelementId = qsubelementObj.getLong("id");
            if (qsubelementId != null && qsubelementId == 0L) {
                qsubelementId = null;
            }
        }

        // 读取计价方式
        String qposttype = null;
        // A value that is missing, not a String, or empty leaves qposttype null. That chooses the
        // "all" branch below and skips the posttype filter.
        Object qposttypeVal = filterInfo.getValue("qposttype");
        if (qposttypeVal instanceof String && !((String) qposttypeVal).isEmpty()) {
            qposttype = (String) qposttypeVal;
        }

        // 2. 构建查询范围
        QueryScope scope = buildDetailScope(allProjectIds, selectedWbsIds, selwbsId, sumView);
        // When scope-building finds neither projects nor WBS nodes, nothing can be grouped, so the
        // method returns early.
        if (scope.getProjectIds().isEmpty() && scope.getWbsIds().isEmpty()) {
            return buildEmptyDataSet();
        }

        // 3. 构建成本对象分组
        List<CostObjectGroup> groups = buildCostObjectGroups(scope, endPeriodId);
        // If no cost-object groups exist, every source loop would yield null, so the method
        // returns an empty result instead of opening a session.
        if (groups.isEmpty()) {
            return buildEmptyDataSet();
        }

        // Created only after all cheap checks pass. Every source query, dictionary join and the
        // final output are registered on this one session, which must be committed before
        // readDataSet is called.
        JobSession session = AlgoX.createSession(ALGO_KEY);

        // 按计价方式决定要查询的业务对象
        List<DataSetX> dataSetXs = new ArrayList<>();
        // Only "OTHER", "REAL" and "STATISTICAL" pick a narrowed set of sources. Any other
        // non-empty value falls into the "all" branch and is then applied as a posttype filter.
        if ("OTHER".equals(qposttype)) {
            // 其它：仅查询项目公共费用源单、订单余额分摊源单
            if (hasProjectInv || hasOrderCost) {
                addIfNotNullX(dataSetXs, queryProjectInvAndOrderCostDetail(session, groups, endPeriodId, scope,
                        hasProjectInv, hasOrderCost));
            }
        } else if ("REAL".equals(qposttype)) {
            // 实际：结转单、成本中心转入、期间转入、期间转出、
            // 期初金额表，以及项目公共费用/订单余额分摊源单
            addIfNotNullX(dataSetXs, queryMatAllocDetail(session, groups, endPeriodId, false));
            // The matalloc call just above passes false, which limits that source to posttype REAL
            // rows at query time instead of relying only on the later posttype filter.
            addIfNotNullX(dataSetXs, queryCostCenterInAllocDetail(session, groups, endPeriodId));
            addIfNotNullX(dataSetXs, queryPctInitDetail(session, groups, endPeriodId));
            // Transfer-in and transfer-out are always added together. Out rows are negated, so a
            // transfer between two cost objects in scope nets out in the totals.
            if (hasFeetranbill) {
                addIfNotNullX(dataSetXs, queryFeeTransInDetail(session, groups, endPeriodId));
                addIfNotNullX(dataSetXs, queryFeeTransOutDetail(session, groups, endPeriodId));
            }
            if (hasProjectInv || hasOrderCost) {
                addIfNotNullX(dataSetXs, queryProjectInvAndOrderCostDetail(session, groups, endPeriodId, scope,
                hasProjectInv, hasOrderCost));
            }
        } else if ("STATISTICAL".equals(qposttype)) {
            // 统计：结转单、制造费用表
            addIfNotNullX(dataSetXs, queryMatAllocDetail(session, groups, endPeriodId, true));
            // Matalloc is read here with true, so it returns both REAL and STATISTICAL rows. The
            // posttype='STATISTICAL' filter after the union then keeps only the statistical ones.
            if (hasStaticCost) {
                addIfNotNullX(dataSetXs, queryStatisticCostDetail(session, groups, endPeriodId));
            }
        } else {
            // 全部：结转单（按参数控制 REAL/STATISTICAL）、成本中心转入、期间转入、期间转出、
            // 期初金额表、项目公共费用/订单余额分摊源单、制造费用表
            addIfNotNullX(dataSetXs, queryMatAllocDetail(session, groups, endPeriodId, hasStaticCost));
            // In the "all" branch, hasStaticCost both widens matalloc to non-REAL posttypes and
            // adds the mfgfee source, so unchecking it removes statistical amounts from both
            // places.
            addIfNotNullX(dataSetXs, queryCostCenterInAllocDetail(session, groups, endPeriodId));
            addIfNotNullX(dataSetXs, queryPctInitDetail(session, groups, endPeriodId));
            if (hasFeetranbill) {
                addIfNotNullX(dataSetXs, queryFeeTransInDetail(session, groups, endPeriodId));
                addIfNotNullX(dataSetXs, queryFeeTransOutDetail(session, groups, endPeriodId));
            }
            if (hasProjectInv || hasOrderCost) {
                addIfNotNullX(dataSetXs, queryProjectInvAndOrderCostDetail(session, groups, endPeriodId, scope,
                hasProjectInv, hasOrderCost));
            }
            if (hasStaticCost) {
                addIfNotNullX(dataSetXs, queryStatisticCostDetail(session, groups, endPeriodId));
            }
        }

        // 4. 多源合并 + 币别赋值 + 过滤 + 汇总行
        if (dataSetXs.isEmpty()) {
            // This happens when every source was skipped or returned null, for example OTHER with
            // neither the public-expense nor the order-cost box checked.
            return buildEmptyDataSet();
        }
        // All non-null source sets are merged into a single DataSetX before the currency fill,
        // filters and totals.
        DataSetX resultX = unionAllDataSetXs(dataSetXs);

        // 获取结束期间日期并计算汇率
        Date endPeriodDate = queryEndPeriodDate(endPeriodId);
        // Rates are built for the chosen projects, the scope's WBS nodes and the groups as of the
        // end-period date. They are then applied to each row by DetailCurrencyRateFillFunction
        // before any filtering.
        Map<Long, CurrencyRateInfo> currencyInfoMap = buildCurrencyInfoMap(allProjectIds, scope.getWbsIds(),
        endPeriodDate, groups);
        resultX = resultX.map(new DetailCurrencyRateFillFunction(currencyInfoMap, endPeriodDate));

        // 计价方式过滤
        if (!CadEmptyUtils.isEmpty(qposttype)) {
            // Applied after the union, so it also trims sources that return mixed posttypes. For
            // example, with STATISTICAL, the REAL rows read from matalloc are dropped here.
            resultX = resultX.filter("posttype='" + qposttype + "'");
        }
        // 子要素过滤
        if (!CadEmptyUtils.isEmpty(qsubelementId)) {
            // OTHER-type rows carry their org's default subelement, so they pass this filter only
            // when that default equals the chosen subelement.
            resultX = resultX.filter("subelement=" + qsubelementId);
        }

        // Every row present at this point is tagged as a detail row ('30'). This has to come
        // before buildGrandTotalRows, which selects exactly the '30' rows to total, and the total
        // rows it adds are tagged '05'.
        resultX = resultX.addFields(new Field[]{new Field("sumtype", DataType.StringType)}, new Object[]{"30"});
        // 构建汇总行
        resultX = buildGrandTotalRows(resultX);

        // 6. 字典关联 + 排序
        resultX = joinCodesAndSortDetail(session, resultX, allProjectIds, scope, groups);

        // 7. 输出与转换
        // 输出获取结果数据
        DataSetOutput output = new DataSetOutput(resultX.getRowMeta());
        // The output id is captured before output is wired in, because it is the only handle for
        // reading the result back after the commit.
        String resultId = output.getId();
        resultX.output(output);
        try {
            // The commit runs the whole registered job: every source query, join, group and sort.
            // It waits up to 60 minutes.
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            // Both commit and running timeouts are logged and rethrown as a KDBizException, with
            // the timeout's message inserted into a localized text.
            logger.error("ProCostDetailRptQueryPlugin session commit error", e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("报表查询异常：%s", "ProCostDetailRptQueryPlugin_0", "macc-pct", new Object[0]),
                    e.getMessage()));
        }

        // Reads the rows written to the output registered above. The read is valid only after a
        // successful commit.
        return session.readDataSet(resultId);
    }

    /**
     * 构建明细查询范围。
     *
     * <p>分支：</p>
     * <ol>
     *   <li>未选中工作分解（WBS）节点：按选中项目与勾选的工作分解（WBS）构建范围</li>
     *   <li>选中工作分解（WBS）节点且 sumView=false：仅查询该节点</li>
     *   <li>选中工作分解（WBS）节点且 sumView=true：查询该节点的下级节点；
     *       若所属项目中有勾选的工作分解（WBS），再与其有效范围取交集，交集为空时仅查询该节点</li>
     * </ol>
     *
     * @param allProjectIds   所有选中项目 ID
     * @param selectedWbsIds  勾选的工作分解（WBS）节点
     * @param selwbsId         选中的工作分解（WBS）节点
     * @param sumView          是否查看汇总数据
     */
    private QueryScope buildDetailScope(
            Set<Long> allProjectIds, Set<Long> selectedWbsIds,
            Long selwbsId, boolean sumView) {
        // Every branch returns the same QueryScope object after adding WBS ids to it, or, in the
        // no-node branch, after buildScopeForRoot fills it.
        QueryScope scope = new QueryScope();
        // Queried once up front, even though the non-sumView branch returns without using it.
        Map<Long, List<Long>> wbsByProject = queryWbsByProject(allProjectIds);

        if (selwbsId != null) {
            // Without sumView, exactly one WBS id is in scope: the selected node, whatever the
            // checked list holds.
            if (!sumView) {
                // 不查看汇总数据：仅查询选中节点
                scope.getWbsIds().add(selwbsId);
                return scope;
            }

            // 1）在所属项目的 WBS 列表中查找选中节点的下级节点
            List<Long> ownerProjectWbsList = Collections.emptyList();
            // Takes the first project whose WBS list contains the selected node. If no project has
            // it, the list stays empty and the child lookup gets nothing to search.
            for (Map.Entry<Long, List<Long>> entry : wbsByProject.entrySet()) {
                if (entry.getValue() != null && entry.getValue().contains(selwbsId)) {
                    ownerProjectWbsList = entry.getValue();
                    break;
                }
            }
            Set<Long> descendantSet = queryChildWbsIds(selwbsId, ownerProjectWbsList);
            // When no lower-level node is found, the selected node itself becomes the only scope
            // entry, so the query still returns that node's own rows.
            if (descendantSet.isEmpty()) {
                // 未找到下级节点，兜底：将自身作为查询范围
                scope.getWbsIds().add(selwbsId);
                return scope;
            }

            // 2）取该项目在筛选器里被勾选的工作分解（WBS）节点作为交集边界
            Set<Long> selectedInProject = new HashSet<>();
            // Only checked WBS ids that belong to the owning project are kept, so checks in other
            // selected projects do not narrow this node's subtree.
            if (selectedWbsIds != null && !selectedWbsIds.isEmpty()
                    && !ownerProjectWbsList.isEmpty()) {
                for (Long wbsId : ownerProjectWbsList) {
                    if (selectedWbsIds.contains(wbsId)) {
                        selectedInProject.add(wbsId);
                    }
                }
            }

            if (!selectedInProject.isEmpty()) {
                // 下级节点与勾选节点的有效范围取交集
                Set<Long> effectiveMulWbsIds =
                        computeEffectiveWbsIds(selectedInProject, ownerProjectWbsList);
                Set<Long> intersection = new HashSet<>();
                // Example: lower-level nodes {11,12,13} and an effective set {12,13,20} give the
                // intersection {12,13}. Only those two WBS ids go into the scope.
                for (Long id : descendantSet) {
                    if (effectiveMulWbsIds.contains(id)) {
                        intersection.add(id);
                    }
                }
                // If the checked nodes share nothing with the subtree, the method falls back to
                // the selected node alone rather than returning an empty scope.
                if (intersection.isEmpty()) {
                    scope.getWbsIds().add(selwbsId);
                    return scope;
                }
                scope.getWbsIds().addAll(intersection);
                return scope;
            }

            // 所属项目无勾选节点：传递全部下级节点（WBS）
            scope.getWbsIds().addAll(descendantSet);
            return scope;
        }

        // 未选中工作分解（WBS）节点（保持 selectedWbsIds 不变）
        Set<Long> normalizedWbsIds =
                selectedWbsIds == null ? Collections.<Long>emptySet() : selectedWbsIds;
        buildScopeForRoot(scope, allProjectIds, normalizedWbsIds, wbsByProject);
        return scope;
    }

    // ======================== 各成本业务对象明细行查询 ========================

    /**
     * 查询结转单（pct_matalloc）已分摊的明细，未包含统计成本时仅查询 posttype='REAL' 的行。
     */
    private DataSetX queryMatAllocDetail(JobSession session, List<CostObjectGroup> groups, Long endPeriodId,
                                         boolean hasStaticCost) {
        // The select list gives the column set shared by all sources. targetwbs is fixed at 0 for
        // matalloc rows, and billtype is the literal 'pct_matalloc'.
        String selectFields =
                "org,costaccount," + "entryentity.costobejctentry.projectnumber as project,"
                        + "entryentity.costobejctentry.wbs as wbs," + "0L as targetwbs,currency,"
                        + "entryentity.projectcny as projectcny," + "entryentity.costobejctentry as costobject,"
                        + "entryentity.elemententry as element,"
                        + "entryentity.subelemententry as subelement,posttype,"
                        + "entryentity.exratetable as exratetable,entryentity.exchrate as exchrate,"
                        + "entryentity.amount as curramt,"
                        + "entryentity.projectamt as currpjamt," + "billno,'pct_matalloc' as billtype,period";
        // The types here are listed in the same order as the aliases in selectFields, which is how
        // OrmInput pairs the columns with their types.
        RowMeta rowMeta = new RowMeta(
                new Field[]{
                        new Field("org", DataType.LongType),
                        new Field("costaccount", DataType.LongType),
                        new Field("project", DataType.LongType),
                        new Field("wbs", DataType.LongType),
                        new Field("targetwbs", DataType.LongType),
                        new Field("currency", DataType.LongType),
                        new Field("projectcny", DataType.LongType),
                        new Field("costobject", DataType.LongType),
                        new Field("element", DataType.LongType),
                        new Field("subelement", DataType.LongType),
                        new Field("posttype", DataType.StringType),
                        new Field("exratetable", DataType.LongType),
                        new Field("exchrate", DataType.BigDecimalType),
                        new Field("curramt", DataType.BigDecimalType),
                        new Field("currpjamt", DataType.BigDecimalType),
                        new Field("billno", DataType.StringType),
                        new Field("billtype", DataType.StringType),
                        new Field("period", DataType.LongType)});

        DataSetX resultX = null;
        // Each group adds one OrmInput, and the results are chained with union. The method returns
        // null only when the group list is empty.
        for (CostObjectGroup group : groups) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "=", group.getOrgId()));
            filters.add(new QFilter("costaccount", "=", group.getCostAccountId()));
            filters.add(new QFilter("entryentity.costobejctentry", "in", group.getCostObjectIds()));
            filters.add(new QFilter("period", ">=", group.getEarliestPeriodId()));
            filters.add(new QFilter("period", "<=", endPeriodId));
            // Besides the org, account, cost object and period range, only rows with allocstatus
            // "2" are read.
            filters.add(new QFilter("allocstatus", "=", "2"));
            // When false, REAL is enforced at the source. When true, every posttype is read, and
            // query's later posttype filter decides which rows remain.
            if (!hasStaticCost) {
                filters.add(new QFilter("posttype", "=", "REAL"));
            }

            // Input ids combine the key, a source tag and the group's org id.
            OrmInput input = new OrmInput(ALGO_KEY + "_matAlloc_" + group.getOrgId(), "pct_matalloc", selectFields,
                    filters.toArray(new QFilter[0]), rowMeta);
            DataSetX dsx = session.fromInput(input);
            resultX = resultX == null ? dsx : resultX.union(dsx);
        }
        return resultX;
    }

    /**
     * 查询成本中心转入（pct_costcenterinalloc）已分摊的明细，posttype 固定为 'REAL'。
     */
    private DataSetX queryCostCenterInAllocDetail(JobSession session, List<CostObjectGroup> groups,
                                                  Long endPeriodId) {
        // Element and subelement come from the header rather than the entries, and posttype is
        // always the literal 'REAL', so these rows never survive an OTHER or STATISTICAL filter.
        String selectFields =
                "org," + "costaccount,entryentity.costobject.projectnumber as project,"
                        + "entryentity.costobject.wbs as wbs," + "0L as targetwbs,currency,"
                        + "entryentity.projectcny as projectcny," + "entryentity.costobject as costobject,"
                        + "element,subelement,"
                        + "entryentity.exratetable as exratetable," + "entryentity.exchrate as exchrate,"
                        + "entryentity.allocamt as curramt,"
                        + "entryentity.projectamt as currpjamt," + "'REAL' as posttype,"
                        + "billno,'pct_costcenterinalloc' as billtype,period";
        RowMeta rowMeta = new RowMeta(
                new Field[]{
                        new Field("org", DataType.LongType),
                        new Field("costaccount", DataType.LongType),
                        new Field("project", DataType.LongType),
                        new Field("wbs", DataType.LongType),
                        new Field("targetwbs", DataType.LongType),
                        new Field("currency", DataType.LongType),
                        new Field("projectcny", DataType.LongType),
                        new Field("costobject", DataType.LongType),
                        new Field("element", DataType.LongType),
                        new Field("subelement", DataType.LongType),
                        new Field("exratetable", DataType.LongType),
                        new Field("exchrate", DataType.BigDecimalType),
                        new Field("curramt", DataType.BigDecimalType),
                        new Field("currpjamt", DataType.BigDecimalType),
                        new Field("posttype", DataType.StringType),
                        new Field("billno", DataType.StringType),
                        new Field("billtype", DataType.StringType),
                        new Field("period", DataType.LongType)});
        DataSetX resultX = null;
        // Same per-group union as matalloc, with the same period range and allocstatus "2"
        // restriction.
        for (CostObjectGroup group : groups) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "=", group.getOrgId()));
            filters.add(new QFilter("costaccount", "=", group.getCostAccountId()));
            filters.add(new QFilter("entryentity.costobject", "in", group.getCostObjectIds()));
            filters.add(new QFilter("period", ">=", group.getEarliestPeriodId()));
            filters.add(new QFilter("period", "<=", endPeriodId));
            filters.add(new QFilter("allocstatus", "=", "2"));

            OrmInput input = new OrmInput(ALGO_KEY + "_ccInAlloc_" + group.getOrgId(), "pct_costcenterinalloc",
                    selectFields, filters.toArray(new QFilter[0]), rowMeta);
            DataSetX dsx = session.fromInput(input);
            resultX = resultX == null ? dsx : resultX.union(dsx);
        }
        return resultX;
    }

    /**
     * 查询项目期初金额（pct_init）已审核单据的明细，金额为未结转与已结转之和，posttype 固定为 'REAL'。
     */
    private DataSetX queryPctInitDetail(JobSession session, List<CostObjectGroup> groups, Long endPeriodId) {
        // Amounts are the sum of uncarried and carried values. For example, uncarry 300 and carry
        // 200 give curramt 500. Period, exratetable and exchrate are fixed at 0.
        String selectFields =
                "org,costaccount," + "costobject.projectnumber as project,costobject.wbs as wbs,"
                        + "0L as targetwbs,currency,projectcurrency as projectcny," + "costobject,"
                        + "entryentity.element as element,"
                        + "entryentity.subelement as subelement,0L exratetable,0.0 as exchrate,"
                        + "entryentity.uncarryamount + entryentity.carryamount as curramt,"
                        + "entryentity.uncarryprojectamount + entryentity.carryprojectamount as currpjamt,"
                        + "'REAL' as posttype,"
                        + "billno," + "'pct_init' as billtype," + "0L as period";
        RowMeta rowMeta = new RowMeta(
                new Field[]{
                        new Field("org", DataType.LongType),
                        new Field("costaccount", DataType.LongType),
                        new Field("project", DataType.LongType),
                        new Field("wbs", DataType.LongType),
                        new Field("targetwbs", DataType.LongType),
                        new Field("currency", DataType.LongType),
                        new Field("projectcny", DataType.LongType),
                        new Field("costobject", DataType.LongType),
                        new Field("element", DataType.LongType),
                        new Field("subelement", DataType.LongType),
                        new Field("exratetable", DataType.LongType),
                        new Field("exchrate", DataType.BigDecimalType),
                        new Field("curramt", DataType.BigDecimalType),
                        new Field("currpjamt", DataType.BigDecimalType),
                        new Field("posttype", DataType.StringType),
                        new Field("billno", DataType.StringType),
                        new Field("billtype", DataType.StringType),
                        new Field("period", DataType.LongType)});
        DataSetX resultX = null;

        for (CostObjectGroup group : groups) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "=", group.getOrgId()));
            filters.add(new QFilter("costaccount", "=", group.getCostAccountId()));
            filters.add(new QFilter("costobject", "in", group.getCostObjectIds()));
            // Rows are limited by org, account, cost object and billstatus "C" only. The period
            // range is not applied, so opening balances are read no matter which end period is
            // chosen.
            filters.add(new QFilter("billstatus", "=", "C"));

            OrmInput input = new OrmInput(ALGO_KEY + "_init_" + group.getOrgId(), "pct_init", selectFields,
                    filters.toArray(new QFilter[0]), rowMeta);
            DataSetX dsx = session.fromInput(input);
            resultX = resultX == null ? dsx : resultX.union(dsx);
        }
        return resultX;
    }

    /**
     * 查询期间转入明细：从 pct_feetransresult 按转入方（目标组织、目标成本账簿、目标成本对象）取数，
     * billtype 为 'pct_feetransresult_in'。
     */
    private DataSetX queryFeeTransInDetail(JobSession session, List<CostObjectGroup> groups, Long endPeriodId) {
        // Reads the receiving side of each transfer: org, account, cost object and amounts come
        // from the sub-entry's target fields. targetwbs holds the WBS of the sending cost object.
        String selectFields =
                "entryentity.subentryentity.targetorg as org,"
                        + "entryentity.subentryentity.targetcostaccount as costaccount,"
                        + "entryentity.subentryentity.targetcostobject.projectnumber as project,"
                        + "entryentity.subentryentity.targetcostobject.wbs as wbs,"
                        + "costobject.wbs as targetwbs," + "currency,"
                        + "entryentity.subentryentity.targetprojectcny as projectcny,"
                        + "entryentity.subentryentity.targetcostobject as costobject,"
                        + "entryentity.element as element,entryentity.subelement as subelement,"
                        + "entryentity.subentryentity.targetprjratetable as exratetable,"
                        + "entryentity.subentryentity.targetprojectrate as exchrate,"
                        + "entryentity.subentryentity.targetamt as curramt,"
                        + "entryentity.subentryentity.targetprojectamt as currpjamt,"
                        + "posttype,billno," + "endperiod as period";
        DataSetX resultX = null;
        for (CostObjectGroup group : groups) {
            List<QFilter> filters = new ArrayList<>();
            // Filtering on the target fields means a group sees the transfers coming into its cost
            // objects, within endperiod bounds and with billstatus "C".
            filters.add(new QFilter("entryentity.subentryentity.targetorg", "=", group.getOrgId()));
            filters.add(new QFilter("entryentity.subentryentity.targetcostaccount", "=", group.getCostAccountId()));
            filters.add(new QFilter("entryentity.subentryentity.targetcostobject", "in", group.getCostObjectIds()));
            filters.add(new QFilter("endperiod", ">=", group.getEarliestPeriodId()));
            filters.add(new QFilter("endperiod", "<=", endPeriodId));
            filters.add(new QFilter("billstatus", "=", "C"));

            OrmInput input = new OrmInput(ALGO_KEY + "_feeTransIn_" + group.getOrgId(), "pct_feetransresult",
                    selectFields, filters.toArray(new QFilter[0]));
            DataSetX dsx = session.fromInput(input);
            resultX = resultX == null ? dsx : resultX.union(dsx);
        }
        // billtype is not in the select list and is appended after the union, so it is the last
        // column of this source.
        if (resultX != null) {
            resultX = resultX.addFields(new Field[]{new Field("billtype", DataType.StringType)},
                    new Object[]{"pct_feetransresult_in"});
        }
        return resultX;
    }

    /**
     * 查询期间转出明细：从 pct_feetransresult 按转出方取数，金额取反，billtype 为 'pct_feetransresult_out'。
     */
    private DataSetX queryFeeTransOutDetail(JobSession session, List<CostObjectGroup> groups, Long endPeriodId) {
        // Reads the sending side, using the header org, cost object and amounts. targetwbs holds
        // the WBS of the receiving cost object. Rate columns are fixed at 0.
        String selectFields =
                "org,costaccount," + "costobject.projectnumber as project,costobject.wbs as wbs,"
                        + "entryentity.subentryentity.targetcostobject.wbs as targetwbs," + "currency,projectcny,"
                        + "costobject,entryentity.element as element,"
                        + "entryentity.subelement as subelement, 0L as exratetable, 0.0 as exchrate,"
                        + "entryentity.subentryentity.transferamt as curramt,"
                        + "entryentity.subentryentity.transferprojectamt as currpjamt,"
                        + "posttype," + "billno," + "'pct_feetransresult_out' as billtype,endperiod as period";
        RowMeta rowMeta = new RowMeta(
                new Field[]{
                        new Field("org", DataType.LongType),
                        new Field("costaccount", DataType.LongType),
                        new Field("project", DataType.LongType),
                        new Field("wbs", DataType.LongType),
                        new Field("targetwbs", DataType.LongType),
                        new Field("currency", DataType.LongType),
                        new Field("projectcny", DataType.LongType),
                        new Field("costobject", DataType.LongType),
                        new Field("element", DataType.LongType),
                        new Field("subelement", DataType.LongType),
                        new Field("exratetable", DataType.LongType),
                        new Field("exchrate", DataType.BigDecimalType),
                        new Field("curramt", DataType.BigDecimalType),
                        new Field("currpjamt", DataType.BigDecimalType),
                        new Field("posttype", DataType.StringType),
                        new Field("billno", DataType.StringType),
                        new Field("billtype", DataType.StringType),
                        new Field("period", DataType.LongType)});
        DataSetX resultX = null;

        for (CostObjectGroup group : groups) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "=", group.getOrgId()));
            filters.add(new QFilter("costaccount", "=", group.getCostAccountId()));
            filters.add(new QFilter("costobject", "in", group.getCostObjectIds()));
            filters.add(new QFilter("endperiod", ">=", group.getEarliestPeriodId()));
            filters.add(new QFilter("endperiod", "<=", endPeriodId));
            filters.add(new QFilter("billstatus", "=", "C"));

            OrmInput input = new OrmInput(ALGO_KEY + "_feeTransOut_" + group.getOrgId(), "pct_feetransresult",
                    selectFields, filters.toArray(new QFilter[0]), rowMeta);
            DataSetX dsx = session.fromInput(input);
            resultX = resultX == null ? dsx : resultX.union(dsx);
        }
        // Returned before the map so no negating step is added to an empty group list.
        if (resultX == null) {
            return null;
        }

        // 转出金额转为负数
        resultX = resultX.map(new MapFunction() {
            private int amtindex = -1;
            private int pjamtindex = -1;

            @Override
            public RowX map(RowX rowX) {
                // The field indexes are looked up on the first row and cached in the function's
                // fields. Every later row reuses them.
                if (amtindex < 0) {
                    amtindex = sourceRowMeta.getFieldIndex("curramt");
                    pjamtindex = sourceRowMeta.getFieldIndex("currpjamt");
                }
                // A null amount is treated as zero before negating, so the row gets 0 rather than
                // a null.
                BigDecimal curramt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(amtindex));
                BigDecimal currpjamt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(pjamtindex));
                rowX.set(amtindex, curramt.negate());
                rowX.set(pjamtindex, currpjamt.negate());
                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }
        });
        return resultX;
    }

    /**
     * 查询项目公共费用（billtype=pct_inv）和订单余额分摊（billtype=pct_order）明细，分别处理后合并，
     * 按 org+costaccount+project+wbs+currency+billtype 汇总金额，要素和子要素取核算组织的默认值，
     * posttype 固定为 'OTHER'。
     */
    private DataSetX queryProjectInvAndOrderCostDetail(
            JobSession session, List<CostObjectGroup> groups,
            Long endPeriodId, QueryScope scope,
            boolean hasProjectInv, boolean hasOrderCost) {

        // Either part may be absent. The result is null only when both flags are off or both
        // queries return null.
        DataSetX resultX = null;
        // 1. 查询项目公共费用
        if (hasProjectInv) {
            DataSetX projInvX = queryProjectInv(session, groups, endPeriodId);
            if (projInvX != null) {
                // 标记单据类型
                projInvX = projInvX.addFields(new Field[]{new Field("billtype", DataType.StringType)},
                        new Object[]{"pct_inv"});
                resultX = projInvX;
            }
        }
        // 2. 查询订单余额分摊
        if (hasOrderCost) {
            DataSetX orderCostX = queryOrderCost(session, groups, endPeriodId, scope);
            if (orderCostX != null) {
                // Order cost rows are cut down to the six grouping and amount columns before
                // billtype is added, so the union and the groupBy below work on those columns.
                orderCostX = orderCostX.select(new String[]{"org", "costaccount", "project", "wbs",
                        "currency", "curramt"});
                orderCostX = orderCostX.addFields(new Field[]{new Field("billtype", DataType.StringType)},
                        new Object[]{"pct_order"});
                // When public-expense rows exist, order rows are combined with them through
                // DatSetXUtils.unionIfRowDiff. Otherwise the order rows stand alone.
                resultX = resultX == null ? orderCostX : DatSetXUtils.unionIfRowDiff(resultX, orderCostX);
            }
        }
        if (resultX == null) {
            return null;
        }
        // 按 org+costaccount+project+wbs+currency+billtype 分组汇总金额
        resultX = resultX.groupBy(new String[]{"org", "costaccount", "project", "wbs",
                "currency", "billtype"}).sum("curramt");
        // 根据核算组织取默认要素和子要素
        Map<Long, Long[]> orgDefEleMap = new HashMap<>();
        // Defaults are fetched once per distinct org id, with the same "001" argument, before the
        // map runs. Index 0 is used as the element and index 1 as the subelement.
        for (CostObjectGroup group : groups) {
            if (!orgDefEleMap.containsKey(group.getOrgId())) {
                Long[] defIds = SubElementHelper.getDefSubEleAndEleId(group.getOrgId(), "001");
                orgDefEleMap.put(group.getOrgId(), defIds);
            }
        }
        // Placeholder zero columns are added so the map below has fixed indexes to overwrite.
        resultX = resultX.addFields(new Field[]{new Field("element", DataType.LongType),
                new Field("subelement", DataType.LongType)}, new Object[]{0L, 0L});
        resultX = resultX.map(new MapFunction() {
            @Override
            public RowX map(RowX rowX) {
                // Indexes are looked up again for every row, unlike the cached lookup in the
                // transfer-out map.
                int orgIndex = sourceRowMeta.getFieldIndex("org");
                int elementIndex = sourceRowMeta.getFieldIndex("element");
                int subelementIndex = sourceRowMeta.getFieldIndex("subelement");
                Long orgId = rowX.getLong(orgIndex);
                // An org missing from the map, or a null entry in its pair, leaves 0 in element or
                // subelement.
                Long[] defIds = orgDefEleMap.getOrDefault(orgId, new Long[]{0L, 0L});
                rowX.set(elementIndex, defIds[0] != null ? defIds[0] : 0L);
                rowX.set(subelementIndex, defIds[1] != null ? defIds[1] : 0L);
                return rowX;
            }
            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }
        });

        // 补齐公共费用/订单余额分摊缺失的字段
        resultX = resultX.addFields(new Field[]{new Field("projectcny", DataType.LongType),
                new Field("costobject", DataType.LongType), new Field("targetwbs", DataType.LongType),
                new Field("posttype", DataType.StringType), new Field("exratetable", DataType.LongType),
                new Field("exchrate", DataType.BigDecimalType), new Field("currpjamt", DataType.BigDecimalType),
                new Field("billno", DataType.StringType), new Field("period", DataType.LongType)},
                new Object[]{0L, 0L, 0L, "OTHER", 0L, BigDecimal.ZERO, BigDecimal.ZERO, "", 0L});
        // The filled columns are constants: posttype 'OTHER', empty billno, period 0 and zero
        // currpjamt. Only curramt carries an amount for these rows.
        return resultX;
    }

    /**
     * 查询制造费用表（pct_mfgfee）posttype='STATISTICAL' 的明细，按 org + expenseitem 关联
     * cad_subelementexpense 取要素与子要素，billtype 为 'pct_mfgfee'。
     */
    private DataSetX queryStatisticCostDetail(JobSession session, List<CostObjectGroup> groups, Long endPeriodId) {
        // expenseitem is read only to look up element and subelement. Those two columns come from
        // the join below, not from pct_mfgfee.
        String selectFields =
                "org,costaccount," + "costobject.projectnumber as project,"
                        + "costobject.wbs as wbs," + "0L as targetwbs," + "currency," + "projectcny," + "costobject,exratetable,"
                        + "exchrate," + "totalamount as curramt," + "projectamt as currpjamt," + "posttype,"
                        + "expenseitem,billno,period";

        RowMeta rowMeta = new RowMeta(
                new Field[]{
                        new Field("org", DataType.LongType),
                        new Field("costaccount", DataType.LongType),
                        new Field("project", DataType.LongType),
                        new Field("wbs", DataType.LongType),
                        new Field("targetwbs", DataType.LongType),
                        new Field("currency", DataType.LongType),
                        new Field("projectcny", DataType.LongType),
                        new Field("costobject", DataType.LongType),
                        new Field("exratetable", DataType.LongType),
                        new Field("exchrate", DataType.BigDecimalType),
                        new Field("curramt", DataType.BigDecimalType),
                        new Field("currpjamt", DataType.BigDecimalType),
                        new Field("posttype", DataType.StringType),
                        new Field("expenseitem", DataType.LongType),
                        new Field("billno", DataType.StringType),
                        new Field("period", DataType.LongType)});

        // 收集所有核算组织，用于后续批量获取费用与要素/子要素映射
        Set<Long> allOrgIds = new HashSet<>(10);
        // While looping, the org ids of all groups are collected so one lookup input can cover
        // every org.
        DataSetX resultX = null;
        for (CostObjectGroup group : groups) {
            allOrgIds.add(group.getOrgId());

            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "=", group.getOrgId()));
            filters.add(new QFilter("costaccount", "=", group.getCostAccountId()));
            filters.add(new QFilter("costobject", "in", group.getCostObjectIds()));
            filters.add(new QFilter("period", ">=", group.getEarliestPeriodId()));
            filters.add(new QFilter("period", "<=", endPeriodId));
            // Only STATISTICAL rows are read from the mfgfee source.
            filters.add(new QFilter("posttype", "=", "STATISTICAL"));

            OrmInput input = new OrmInput(ALGO_KEY + "_mfgfee_" + group.getOrgId(), "pct_mfgfee", selectFields,
                    filters.toArray(new QFilter[0]), rowMeta);
            DataSetX dsx = session.fromInput(input);
            resultX = resultX == null ? dsx : resultX.union(dsx);
        }
        if (resultX == null) {
            return null;
        }

        // 关联cad_subelementexpense，按 org + expenseitem 匹配要素与子要素
        OrmInput expSubInput = new OrmInput(
                ALGO_KEY + "_expSubMap",
                "cad_subelementexpense",
                "org as exp_org,expenseitem as exp_key,element,subelement",
                new QFilter[]{new QFilter("org", "in", allOrgIds), new QFilter("appnum", "=", "pct")});

        // Only the "pct" application's mapping rows for the collected orgs are used.
        DataSetX expSubX = session.fromInput(expSubInput);
        // Matching needs both the expense item and the org. Rows without a mapping keep null
        // element and subelement. The amount filter then drops rows where both amounts are zero.
        resultX = resultX
                .leftJoin(expSubX).on("expenseitem", "exp_key").on("org", "exp_org")
                .select(new String[]{"org", "costaccount", "project", "wbs", "targetwbs", "currency",
                        "projectcny", "costobject", "exratetable", "exchrate", "element",
                        "subelement", "curramt", "currpjamt", "posttype", "billno", "period"})
                .filter("curramt!=0 or currpjamt!=0"); // 为了减少明细

        // billtype is appended after the select, as the last column of this source.
        resultX = resultX.addFields(
                new Field[]{new Field("billtype", DataType.StringType)},
                new Object[]{"pct_mfgfee"});
        return resultX;
    }

    // ======================== 汇总 / 排序 / 输出 ========================

    /**
     * 构建总计行：对 sumtype='30' 的明细行按币别和项目币别汇总金额，总计行 sumtype='05'。
     */
    private DataSetX buildGrandTotalRows(DataSetX resultX) {
        // 基于当前已包含 sumtype 明细行构建汇总行
        DataSetX detailRowsX = resultX.filter("sumtype='30'");
        // Totals are grouped by currency and project currency only. For example, detail rows of
        // 100 and 200 in the same currency pair give one total row of 300 with sumtype '05' and no
        // other keys.
        DataSetX grandTotalX = detailRowsX.groupBy(new String[]{"currency", "projectcny"})
                .sum("curramt").sum("currpjamt");
        grandTotalX = grandTotalX.addFields(new Field[]{new Field("sumtype", DataType.StringType)},
                new Object[]{"05"});
        // The total rows hold just the grouped keys, the sums and sumtype. They are combined with
        // the detail rows through DatSetXUtils.unionIfRowDiff.
        return DatSetXUtils.unionIfRowDiff(resultX, grandTotalX);
    }

    /**
     * 关联字典获取编码，按项目+工作分解（WBS）+核算组织+计价方式+单据类型+单据号+要素+子要素升序排列。
     * 查询cad_element获取要素编码，cad_subelement获取子要素编码。
     */
    private DataSetX joinCodesAndSortDetail(JobSession session,
                                            DataSetX resultX, Set<Long> allProjectIds, QueryScope scope,
                                            List<CostObjectGroup> groups) {
        // 收集所有核算组织 ID
        Set<Long> orgIds = new HashSet<>(10);
        // The group org ids limit the org lookup below. When there are no groups, an empty
        // orgnumber column is added instead.
        for (CostObjectGroup group : groups) {
            orgIds.add(group.getOrgId());
        }

        // 项目字典
        if (allProjectIds != null && !allProjectIds.isEmpty()) {
            // Projects are looked up only among the ids chosen in the filter. Rows whose project
            // falls outside that set get a null projectnumber from the left join.
            OrmInput pjInput = new OrmInput(ALGO_KEY + "_pjDict", "bd_project",
                    "id as pj_key,number as projectnumber", new QFilter[]{new QFilter("id", "in", allProjectIds)});
            DataSetX pjDictX = session.fromInput(pjInput);
            // Each join is followed by a select that lists the columns explicitly. This drops the
            // key column and keeps a fixed order that the next join's select extends by one name.
            resultX = resultX
                    .leftJoin(pjDictX).on("project", "pj_key")
                    .select(new String[]{"org", "costaccount", "project", "wbs", "targetwbs", "currency",
                            "projectcny", "costobject", "element", "subelement", "posttype", "exratetable",
                            "curramt", "currpjamt", "sumtype", "billno", "billtype", "exchrate", "period",
                            "projectnumber"});
        } else {
            // The empty-string column keeps the column set the same as in the joined path, so the
            // later selects and the sort key still resolve.
            resultX = resultX.addFields(new Field[]{new Field("projectnumber", DataType.StringType)},
                    new Object[]{""});
        }

        // 工作分解（WBS）节点字典（编码、长编码）
        if (scope.getWbsIds() != null && !scope.getWbsIds().isEmpty()) {
            // WBS codes are looked up only for scope ids. Rows with a wbs outside the scope, total
            // rows among them, get null codes.
            Set<Long> wbsIdSet = new HashSet<>(scope.getWbsIds());
            OrmInput wbsInput = new OrmInput(ALGO_KEY + "_wbsDict", "bd_wbs",
                    "id as wbs_key,number as wbsnumber,longnumber as wbslongnumber",
                    new QFilter[]{new QFilter("id", "in", wbsIdSet)});
            DataSetX wbsDictX = session.fromInput(wbsInput);
            resultX = resultX
                    .leftJoin(wbsDictX).on("wbs", "wbs_key")
                    .select(new String[]{"org", "costaccount", "project", "wbs", "targetwbs", "currency",
                            "projectcny", "costobject", "element", "subelement", "posttype", "exratetable",
                            "curramt", "currpjamt", "sumtype", "billno", "billtype", "exchrate", "period",
                            "projectnumber", "wbsnumber", "wbslongnumber"});
        } else {
            // Both code columns are added as empty strings so the later selects that list them
            // still work.
            resultX = resultX.addFields(new Field[]{new Field("wbsnumber", DataType.StringType),
                    new Field("wbslongnumber", DataType.StringType)}, new Object[]{"", ""});
        }

        // 核算组织字典
        if (!orgIds.isEmpty()) {
            OrmInput orgInput = new OrmInput(ALGO_KEY + "_orgDict", "bos_org",
                    "id as org_key,number as orgnumber", new QFilter[]{new QFilter("id", "in", orgIds)});
            DataSetX orgDictX = session.fromInput(orgInput);
            resultX = resultX.leftJoin(orgDictX).on("org", "org_key")
                    .select(new String[]{"org", "costaccount", "project", "wbs", "targetwbs", "currency",
                            "projectcny", "costobject", "element", "subelement", "posttype", "exratetable",
                            "curramt", "currpjamt", "sumtype", "billno", "billtype", "exchrate", "period",
                            "projectnumber", "wbsnumber", "wbslongnumber", "orgnumber"});
        } else {
            resultX = resultX.addFields(new Field[]{new Field("orgnumber", DataType.StringType)},
                    new Object[]{""});
        }

        // 要素字典
        OrmInput eleInput = new OrmInput(ALGO_KEY + "_eleDict", "cad_element", "id as ele_key,number as elementnumber",
                new QFilter[0]);
        // The element lookup has no filter, so the whole cad_element table is read and matched on
        // id.
        DataSetX eleDictX = session.fromInput(eleInput);
        resultX = resultX
                .leftJoin(eleDictX).on("element", "ele_key")
                .select(new String[]{"org", "costaccount", "project", "wbs", "targetwbs", "currency",
                        "projectcny", "costobject", "element", "subelement", "posttype", "exratetable", "curramt",
                        "currpjamt", "sumtype", "billno", "billtype", "exchrate", "period", "projectnumber",
                        "wbsnumber", "wbslongnumber", "orgnumber", "elementnumber"});

        // 子要素字典
        OrmInput subInput = new OrmInput(ALGO_KEY + "_subDict", "cad_subelement",
                "id as sub_key,number as subelementnumber", new QFilter[0]);
        // Like the element lookup, the subelement table is read without a filter and left-joined
        // on id.
        DataSetX subDictX = session.fromInput(subInput);
        resultX = resultX
                .leftJoin(subDictX).on("subelement", "sub_key")
                .select(new String[]{"org", "costaccount", "project", "wbs", "targetwbs", "currency",
                        "projectcny", "costobject", "element", "subelement", "posttype", "exratetable", "curramt",
                        "currpjamt", "sumtype", "billno", "billtype", "exchrate", "period", "projectnumber",
                        "wbsnumber", "wbslongnumber", "orgnumber", "elementnumber", "subelementnumber"});

        // 排序：项目+工作分解（WBS）+核算组织+计价方式+单据类型+单据号+要素+子要素
        resultX = resultX.orderBy(new String[]{"projectnumber", "wbslongnumber", "orgnumber", "posttype", "billtype",
                "billno", "elementnumber", "subelementnumber"});
        // Sorting runs last because its keys are the code columns added by the joins. Ordering
        // uses the project code, the WBS long number, the org code, posttype, billtype, billno,
        // then the element and subelement codes.
        return resultX;
    }

    /**
     * 构建空结果 DataSet（统一元数据）。
     */
    private DataSet buildEmptyDataSet() {
        // Uses the non-session Algo API and builds no rows, so early returns never open or commit
        // a JobSession.
        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(buildResultRowMeta());
        return builder.build();
    }
}
