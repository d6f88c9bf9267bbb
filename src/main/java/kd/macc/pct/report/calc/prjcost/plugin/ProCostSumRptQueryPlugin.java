/*
 * Builds the project cost summary report from the report filter and the clicked tree node. It
 * first works out which projects, WBS elements and cost-object groups to read. Inside one AlgoX
 * job session it then reads allocation, cost-center transfer-in and initial balance data, plus
 * optional fee-transfer, project investment, order cost and statistical manufacturing fee data,
 * each pre-aggregated by its own query method. The sources are unioned, merged by dimension into
 * detail rows tagged "30", and extended with summary rows and, when required, grand total rows
 * tagged "05". They are then joined to project, WBS, org, element and sub-element numbers and
 * sorted. Nothing runs until the session is committed, and every early exit returns an empty data
 * set with the fixed row layout.
 */
package kd.macc.pct.report.calc.prjcost.plugin;

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.pct.algox.utils.DatSetXUtils;
import kd.macc.pct.report.calc.prjcost.function.ProCostSumRowFunction;
import kd.macc.pct.report.calc.prjcost.model.CostObjectGroup;
import kd.macc.pct.report.calc.prjcost.model.CurrencyRateInfo;
import kd.macc.pct.report.calc.prjcost.model.QueryScope;

/**
 * 项目成本汇总表
 * 属性条件：项目、WBS、期间
 */
public class ProCostSumRptQueryPlugin extends AbstractProCostRptQueryPlugin {

	private static final Log logger = LogFactory.getLog(ProCostSumRptQueryPlugin.class);

	/**
	 * 算法key
	 */
	private static final String ALGO_KEY = "ProCostSumRptQueryPlugin";

	/**
	 * The key returned here is also the AlgoX session name in query and the prefix of every
	 * OrmInput name built in this class.
	 */
	@Override
	protected String getAlgoKey() {
		return ALGO_KEY;
	}

	/**
	 * Row layout used by buildEmptyDataSet, so an empty report still shows the expected columns in
	 * this order.
	 */
	private RowMeta buildResultRowMeta() {
		RowMeta resultMeta = new RowMeta(new Field[] {
				new Field("org", DataType.LongType),
				new Field("costaccount", DataType.LongType),
				new Field("project", DataType.LongType),
				new Field("wbs", DataType.LongType),
				new Field("currency", DataType.LongType),
				new Field("projectcny", DataType.LongType),
				new Field("costobject", DataType.LongType),
				new Field("element", DataType.LongType),
				new Field("subelement", DataType.LongType),
				// 费用类型，如 REAL 实际结转、STATISTICAL 统计数、OTHER 其他数据
				new Field("posttype", DataType.StringType),
				// 项目本位币的折算汇率表
				new Field("exratetable", DataType.LongType),
				new Field("curramt", DataType.BigDecimalType), // 本位币金额
				new Field("currpjamt", DataType.BigDecimalType), // 项目本位币金额
				new Field("sumtype", DataType.StringType) // 汇总行类型
				});
		return resultMeta;
	}

	/**
	 * 组装报表查询
	 * 汇总费用一次分配、成本分配中间费用转入、初始化及可选的区间周转差异、项目投资、生产工单结转、制造费用统计数，
	 * 按 org,costaccount,project,wbs,currency,projectcny,costobject,posttype,element,subelement 合并后生成汇总行与总计行
	 * @param reportQueryParam
	 * @param o
	 * @return DataSet
	 * @throws Throwable
	 */
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		logger.info("ProCostSumRptQueryPlugin query start, treeNode:{}", o);

		FilterInfo filterInfo = reportQueryParam.getFilter();
		// With no project selected there is nothing to read, so the report is empty before any
		// session is created.
		Set<Long> allProjectIds = extractIds(filterInfo, "mulproject");
		Set<Long> selectedWbsIds = extractIds(filterInfo, "mulwbs");
		if (allProjectIds.isEmpty()) {
			return buildEmptyDataSet();
		}

		// 解析树节点：项目、WBS
		long treeNodeProjectId = 0L;
		long treeNodeWbsId = 0L;
		// The tree node is either absent, empty, "root_all", or a JSON text holding project and
		// wbs ids. fastjson's getLongValue yields 0 for a missing key, so a project node ends up
		// with wbs 0. For the root both ids stay 0, and these ids are later written into grand
		// total rows and used for the sum view.
		String treeNode = o != null ? o.toString() : "";
		if (!treeNode.isEmpty() && !"root_all".equals(treeNode)) {
			JSONObject nodeJson = JSONObject.parseObject(treeNode);
			treeNodeProjectId = nodeJson.getLongValue("project");
			treeNodeWbsId = nodeJson.getLongValue("wbs");
		}

		// 解析过滤条件
		DynamicObject endPeriodObj = filterInfo.getDynamicObject("endperiod");
		// The end period is the upper period bound for every period-filtered source, so without it
		// no query can be formed.
		if (endPeriodObj == null) {
			return buildEmptyDataSet();
		}
		Long endPeriodId = endPeriodObj.getLong("id");

		boolean hasFeetranbill = getBooleanParam(filterInfo, "hasfeetranbill");
		getBooleanParam(filterInfo, "hascosttranbill");
		boolean hasOrdercost = getBooleanParam(filterInfo, "hasordercost");
		boolean hasProjectinv = getBooleanParam(filterInfo, "hasprojectinv");
		boolean hasStaticcost = getBooleanParam(filterInfo, "hasstaticcost");
		boolean sumView = getBooleanParam(filterInfo, "sumview");

		// buildQueryScope parses the tree node again on its own; the ids parsed above are used
		// only for the sum view and the total rows.
		QueryScope scope = buildQueryScope(o, allProjectIds, selectedWbsIds);
		if (scope.getProjectIds().isEmpty() && scope.getWbsIds().isEmpty()) {
			return buildEmptyDataSet();
		}

		// 构建查询组
		List<CostObjectGroup> groups = buildCostObjectGroups(scope, endPeriodId);
		// Each group carries one org, one cost account, its cost object ids and the earliest
		// period to read from. Every source query issues one read per group, so an empty list
		// means no reads at all.
		if (groups.isEmpty()) {
			return buildEmptyDataSet();
		}

		// 创建会话
		JobSession session = AlgoX.createSession(ALGO_KEY);

		// 汇总所需的基础数据源
		List<DataSetX> dataSetXs = new ArrayList<>();
		// 【必须】费用一次分配,实结数metamodelid：pct_matalloc
		DataSetX matAllocX = queryMatAlloc(session, groups, endPeriodId, hasStaticcost);
		// The three sources in this block are read on every run; the optional ones below depend on
		// the filter flags.
		addIfNotNullX(dataSetXs, matAllocX);
		// 【必须】成本分配中间费用转入,实结数metamodelid：pct_costcenterinalloc
		DataSetX costCenterInAlloc = queryCostCenterInAlloc(session, groups, endPeriodId);
		addIfNotNullX(dataSetXs, costCenterInAlloc);
		// 【必须】初始化,实结数metamodelid：pct_init
		DataSetX initX = queryPctInit(session, groups, endPeriodId);
		addIfNotNullX(dataSetXs, initX);
		// 可选数据源
		if (hasFeetranbill) {
			// 【可选】区间周转差异单据转入,metamodelid：pct_feetransresult
			DataSetX feeTransInX = queryFeeTransIn(session, groups, endPeriodId);
			addIfNotNullX(dataSetXs, feeTransInX);
			// 【可选】区间周转差异单据转出,metamodelid：pct_feetransresult
			DataSetX feeTransOutX = queryFeeTransOut(session, groups, endPeriodId);
			addIfNotNullX(dataSetXs, feeTransOutX);
		}
		// 【可选】生产工单结转、项目投资
		if (hasProjectinv || hasOrdercost) {
			// Project investment and order cost are read by one method so their rows are merged
			// and given default elements together.
			DataSetX projectInvOrderCostX = queryProjectInvAndOrderCost(session, groups, endPeriodId, scope, hasProjectinv, hasOrdercost);
			addIfNotNullX(dataSetXs, projectInvOrderCostX);
		}
		// 【可选】制造费用-统计数,metamodel:pct_mfgfee
		if (hasStaticcost) {
			DataSetX mfgfeeX = queryStatisticCost(session, groups, endPeriodId);
			addIfNotNullX(dataSetXs, mfgfeeX);
		}
		// Reached after the session is created when every source returned null; an empty result is
		// returned and the session is never committed.
		if (dataSetXs.isEmpty()) {
			return buildEmptyDataSet();
		}

		// 合并所有数据源
		// org,costaccount,project,wbs,currency,projectcny,costobject,element,subelement,posttype,exratetable,curramt,currpjamt
		DataSetX resultX = unionAllDataSetXs(dataSetXs);
		// 若存在-项目投资、生产工单结转,补充项目本位币及汇率
		if (hasProjectinv || hasOrdercost) {
			// Project currency and rates are filled only when investment or order cost rows exist.
			// Those rows come in with projectcny and exratetable 0 and currpjamt zero. The end
			// period's date is passed for the rate lookup.
			Date endPeriodDate = queryEndPeriodDate(endPeriodId);
			Map<Long, CurrencyRateInfo> currencyInfoMap = buildCurrencyInfoMap(allProjectIds, scope.getWbsIds(), endPeriodDate, groups);
			resultX = fillProjectCurrencyAndRate(resultX, currencyInfoMap, endPeriodDate);
		}
		// 汇总视图：WBS统一为树节点WBS，成本对象置0
		if (sumView) {
			// In the sum view every row's wbs becomes the tree node WBS (0 on the root or a
			// project node) and its costobject becomes 0. The merge below then folds all WBS and
			// cost objects of a project into one set of rows. Example: rows on WBS 11 and 12 under
			// tree node WBS 10 both get wbs 10 and become one row per element.
			long newWbsId = 0;
			boolean goWbsLevel = false;
			if (treeNodeWbsId != 0L) {
				newWbsId = treeNodeWbsId;
				goWbsLevel = true;
			}

			long finalTargetWbsId = newWbsId;
			// 匿名类中引用的外部变量需为final
			resultX = resultX.map(new MapFunction() {
				private int wbsIndex = -1;
				private int costobjectIndex = -1;

				@Override
				public RowX map(RowX rowX) {
					// Field positions are looked up on the first row only and cached in this
					// function instance for later rows.
					if (wbsIndex < 0) {
						wbsIndex = sourceRowMeta.getFieldIndex("wbs");
						costobjectIndex = sourceRowMeta.getFieldIndex("costobject");
					}
					rowX.set(wbsIndex, finalTargetWbsId);
					rowX.set(costobjectIndex, 0L);
					return rowX;
				}

				@Override
				public RowMeta getResultRowMeta() {
					return sourceRowMeta;
				}
			});

			// 后续wbs编码的处理
			scope.getWbsIds().clear();
			// From here on the scope's WBS ids drive only the WBS number lookup in
			// joinCodesAndSort. They are reset to match the rewritten wbs column: just the tree
			// node WBS, or none, in which case the WBS numbers come out empty.
			if (goWbsLevel) {
				scope.getWbsIds().add(newWbsId);
			}
		}

		// =========== 按维度合并金额 ===========
		resultX = resultX.groupBy(new String[] { "org", "costaccount", "project", "wbs", "currency", "projectcny", "costobject",
				"posttype", "element", "subelement" }).sum("curramt").sum("currpjamt");
		// 明细行类型，便于生成汇总行
		resultX = resultX.addFields(new Field[] { new Field("sumtype", DataType.StringType) }, new Object[] { "30" });

		// =========== 生成汇总行：按（核算组织+成本账户+项目+WBS+币别+项目本位币）分组 ===========
		resultX = buildSumRows(resultX);

		// ============== 总计行 ==============
		boolean isRootNode = treeNode.isEmpty() || "root_all".equals(treeNode);
		// 非汇总视图时生成总计行；汇总视图仅在根节点且项目多于一个时生成
		boolean hasTotalRows = (!sumView) || (sumView && isRootNode && allProjectIds.size() > 1);
		if (hasTotalRows) {
			// Total rows take the tree node's project and wbs ids, 0 on the root, so the project
			// and WBS number joins match that node.
			resultX = buildGrandTotalRows(resultX, treeNodeProjectId, treeNodeWbsId);
		}

		// 左连接补充编号信息
		resultX = joinCodesAndSort(session, resultX, allProjectIds, scope, groups);

		// 输出结果
		DataSetOutput resultOutput = new DataSetOutput(resultX.getRowMeta());
		// The output must be registered before commit. Its id is the only handle for reading the
		// result back after the job has run.
		String resultName = resultOutput.getId();
		resultX.output(resultOutput);

		// 提交会话并获取结果
		try {
			// Commit runs the whole job graph built above and waits up to 60 minutes. Commit or
			// running timeouts are logged and rethrown as a business exception with a localized
			// message; other exceptions propagate through the method's throws clause.
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException | RunningTimeoutException e) {
			logger.error("ProCostSumRptQueryPlugin session commit error", e);
			throw new KDBizException(String.format(ResManager.loadKDString("报表查询异常：%s", "ProCostSumRptQueryPlugin_0", "macc-pct", new Object[0]), e.getMessage()));
		}

		// The data set read here is the sorted, code-joined result of joinCodesAndSort.
		DataSet ds = session.readDataSet(resultName);
		return ds;
	}


	/**
	 * 构建查询范围（项目IDs + WBS IDs）
	 *
	 * 根据树节点和过滤条件，确定需要查询的项目和WBS范围
	 *
	 * @param o                  树节点（项目/WBS节点）
	 * @param allProjectIds      所有项目ID
	 * @param selectedWbsIds     用户选择的WBS ID集合
	 * @return 查询范围对象（包含项目IDs和WBS IDs）
	 */
	private QueryScope buildQueryScope(Object o, Set<Long> allProjectIds, Set<Long> selectedWbsIds) {
		QueryScope scope = new QueryScope();
		// The WBS-by-project map is loaded once for all projects and passed to whichever case
		// applies.
		Map<Long, List<Long>> wbsByProject = queryWbsByProject(allProjectIds);

		// 情况1：点击根节点（查询所有项目所有WBS）
		String treeNode = o != null ? o.toString() : "";
		// An empty or "root_all" node means the whole selection; the other cases narrow the scope
		// to one project or one WBS.
		if (treeNode.isEmpty() || "root_all".equals(treeNode)) {
			buildScopeForRoot(scope, allProjectIds, selectedWbsIds, wbsByProject);
			return scope;
		}

		// 情况2：点击项目节点
		JSONObject nodeJson = JSONObject.parseObject(treeNode);
		// A project node carries wbs 0 because getLongValue returns 0 for the missing key. That is
		// why a zero wbs selects the project case.
		long projectId = nodeJson.getLongValue("project");
		long wbsId = nodeJson.getLongValue("wbs");

		// 情况2a：项目节点且WBS=0
		if (wbsId == 0L) {
			buildScopeForProject(scope, projectId, selectedWbsIds, wbsByProject);
			return scope;
		}

		// 情况3：点击WBS节点（WBS不为0）
		buildScopeForWbs(scope, projectId, wbsId, selectedWbsIds, wbsByProject);
		return scope;
	}

	/**
	 * 构建查询范围（情况2a：点击项目节点）
	 */
	private void buildScopeForProject(QueryScope scope, long projectId, Set<Long> selectedWbsIds,
			Map<Long, List<Long>> wbsByProject) {

		// A project missing from the map gets an empty list and so is treated as a project without
		// WBS.
		List<Long> projectWbsIds = wbsByProject.getOrDefault(projectId, Collections.emptyList());

		// A project without WBS is read by its project id. One with WBS goes into the scope only
		// through its WBS ids and never by project id.
		if (projectWbsIds.isEmpty()) {
			// 项目下无WBS → 直接查询该项目
			scope.getProjectIds().add(projectId);
		} else {
			// 项目下有WBS → 查询用户选择的WBS范围
			addWbsToScope(scope, projectWbsIds, selectedWbsIds);
		}
	}

	/**
	 * 构建查询范围（情况3：点击WBS节点）
	 */
	private void buildScopeForWbs(QueryScope scope, long projectId, long wbsId,
			Set<Long> selectedWbsIds, Map<Long, List<Long>> wbsByProject) {

		List<Long> projectWbsIds = wbsByProject.getOrDefault(projectId, Collections.emptyList());
		// The set returned by queryChildWbsIds is the default scope for the clicked WBS.
		Set<Long> wbsAndDescendants = queryChildWbsIds(wbsId, projectWbsIds);

		// An empty WBS selection keeps the whole set from queryChildWbsIds.
		if (!selectedWbsIds.isEmpty()) {
			// 步骤1：求交集得到选中的后代WBS（不含wbsId本身）
			Set<Long> intersected = new HashSet<>(wbsAndDescendants);
			intersected.retainAll(selectedWbsIds);
			// wbsId is removed so that selecting only the clicked WBS itself gives an empty
			// intersection and keeps the full set. Example: set {10, 11, 12} with selection {11,
			// 20} gives {11}. Selection {10} or {20} gives an empty intersection, so all of {10,
			// 11, 12} stays.
			intersected.remove(wbsId);

			// 步骤2：处理非空交集
			if (!intersected.isEmpty()) {
				// 2.1：筛选有效WBS
				Set<Long> effectiveWbs = computeEffectiveWbsIds(intersected, projectWbsIds);
				// 2.2：加入当前WBS自身
				effectiveWbs.add(wbsId);
				// The clicked WBS is always added back to the narrowed set, so it stays in scope
				// next to the selected descendants.
				wbsAndDescendants = effectiveWbs;
			}
		}

		// 加入最终WBS集合
		scope.getWbsIds().addAll(wbsAndDescendants);
	}

	/**
	 * 查询：费用一次分配（pct_matalloc）
	 *
	 * 筛选条件：
	 * - 核算组织 + 成本账户 + 成本对象（IN）+ 期间范围 + 状态=已分配
	 * - 不含统计数时只取 posttype=REAL
	 */
	private DataSetX queryMatAlloc(JobSession session, List<CostObjectGroup> groups, Long endPeriodId,
			boolean hasStaticCost) {

		// The aliases rename entry-level fields to the shared column names that the union in query
		// relies on. The field path costobejctentry is used exactly as the entity defines it.
		String selectFields = "org,costaccount,entryentity.costobejctentry.projectnumber as project,entryentity.costobejctentry.wbs as wbs,currency,entryentity.projectcny as projectcny,entryentity.costobejctentry as costobject,entryentity.elemententry as element,entryentity.subelemententry as subelement,posttype,entryentity.exratetable as exratetable,entryentity.amount as curramt,entryentity.projectamt as currpjamt";
		DataSetX resultX = null;

		// One read per group limits each read to that group's org, cost account and cost objects.
		// Periods run from the group's earliest period up to the end period, with both bounds
		// inclusive.
		for (CostObjectGroup group : groups) {
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("org", QCP.equals, group.getOrgId()));
			filters.add(new QFilter("costaccount", QCP.equals, group.getCostAccountId()));
			filters.add(new QFilter("entryentity.costobejctentry", QCP.in, group.getCostObjectIds()));
			filters.add(new QFilter("period", QCP.large_equals, group.getEarliestPeriodId()));
			filters.add(new QFilter("period", QCP.less_equals, endPeriodId));
			filters.add(new QFilter("allocstatus", QCP.equals, "2"));// 分配状态，已分配
			// When statistical cost is requested, posttype is not filtered here, so allocation
			// rows of every posttype are read.
			if (!hasStaticCost) {
				filters.add(new QFilter("posttype", QCP.equals, "REAL"));
			}

			// The input name embeds the org id to label this group's read within the session.
			OrmInput input = new OrmInput(
					ALGO_KEY + "_matAlloc_" + group.getOrgId(),
					"pct_matalloc",
					selectFields,
					filters.toArray(new QFilter[0])
					);
			DataSetX dsx = session.fromInput(input);
			// The first group's data set starts the chain and each later group is unioned onto it.
			resultX = resultX == null ? dsx : resultX.union(dsx);
		}
		// Pre-aggregation sums rows that share all eleven dimension values, including exratetable,
		// which shrinks the data before the global union.
		if (resultX != null) {
			// 预聚合：同一维度下合并金额
			resultX = resultX.groupBy(
					new String[]{"org", "costaccount", "project", "wbs", "currency", "projectcny", "costobject", "element", "subelement", "posttype", "exratetable"}
					).sum("curramt").sum("currpjamt");
		}

		// Null only when the group list is empty.
		return resultX;
	}

	/**
	 * 查询：成本分配中间费用转入（pct_costcenterinalloc）
	 *
	 * posttype='REAL'
	 * 从 entryentity 子体展开
	 * 筛选条件：
	 * - 核算组织 + 成本账户 + 成本对象（IN）+ 期间范围 + 状态=已分配
	 *
	 */
	private DataSetX queryCostCenterInAlloc(JobSession session, List<CostObjectGroup> groups, Long endPeriodId) {

		// Element and sub-element come from the header, while amounts, rate table and project
		// currency come from the entries. posttype is the literal 'REAL', so only real costs are
		// produced.
		String selectFields = "org,costaccount,entryentity.costobject.projectnumber as project,entryentity.costobject.wbs as wbs,currency,entryentity.projectcny as projectcny,entryentity.costobject as costobject,element,subelement,entryentity.exratetable as exratetable,entryentity.allocamt as curramt,entryentity.projectamt as currpjamt,'REAL' as posttype";
		DataSetX resultX = null;

		for (CostObjectGroup group : groups) {
			List<QFilter> filters = new ArrayList<>();
			// metamodel:pct_costcenterinalloc
			filters.add(new QFilter("org", QCP.equals, group.getOrgId()));
			filters.add(new QFilter("costaccount", QCP.equals, group.getCostAccountId()));
			filters.add(new QFilter("entryentity.costobject", QCP.in, group.getCostObjectIds()));
			filters.add(new QFilter("period", QCP.large_equals, group.getEarliestPeriodId()));
			filters.add(new QFilter("period", QCP.less_equals, endPeriodId));
			filters.add(new QFilter("allocstatus", QCP.equals, "2"));// 分配状态，已分配

			// An explicit row meta fixes the column types, including the literal posttype column,
			// so the result lines up with the other sources.
			RowMeta rowMeta = new RowMeta(new Field[] {
					new Field("org", DataType.LongType),
					new Field("costaccount", DataType.LongType),
					new Field("project", DataType.LongType),
					new Field("wbs", DataType.LongType),
					new Field("currency", DataType.LongType),
					new Field("projectcny", DataType.LongType),
					new Field("costobject", DataType.LongType),
					new Field("element", DataType.LongType),
					new Field("subelement", DataType.LongType),
					new Field("exratetable", DataType.LongType),
					new Field("curramt", DataType.BigDecimalType),
					new Field("currpjamt", DataType.BigDecimalType),
					new Field("posttype", DataType.StringType)
					});

			OrmInput input = new OrmInput(
					ALGO_KEY + "_ccInAlloc_" + group.getOrgId(),
					"pct_costcenterinalloc",
					selectFields,
					filters.toArray(new QFilter[0]),
					rowMeta
					);
			DataSetX dsx = session.fromInput(input);
			resultX = resultX == null ? dsx : resultX.union(dsx);
		}

		if (resultX == null) {
			return null;
		}
		// 预聚合
		resultX = resultX.groupBy(new String[]{
				"org", "costaccount", "project", "wbs", "currency",
				"projectcny", "costobject", "element", "subelement", "exratetable"
				, "posttype"
		}).sum("curramt").sum("currpjamt");
		return resultX;
	}

	/**
	 * 期初导入查询，pct_init
	 *
	 * posttype='REAL'
	 * 从 entryentity 子体展开
	 * 筛选条件：
	 * - 核算组织 + 成本账户 + 成本对象（IN）+ 单据状态=已审核
	 */
	private DataSetX queryPctInit(JobSession session, List<CostObjectGroup> groups, Long endPeriodId) {
		// Amounts are uncarried plus carried amounts, and exratetable is the literal 0. There is
		// no period filter, so initial balances count for any chosen end period.
		String selectFields = "org,costaccount,costobject.projectnumber as project,costobject.wbs as wbs,currency,projectcurrency as projectcny,costobject,entryentity.element as element,entryentity.subelement as subelement,0L exratetable,entryentity.uncarryamount + entryentity.carryamount as curramt,entryentity.uncarryprojectamount + entryentity.carryprojectamount as currpjamt,'REAL' as posttype";

		// 构造结果集结构
		RowMeta rowMeta = new RowMeta(new Field[] {
				new Field("org", DataType.LongType),
				new Field("costaccount", DataType.LongType),
				new Field("project", DataType.LongType),
				new Field("wbs", DataType.LongType),
				new Field("currency", DataType.LongType),
				new Field("projectcny", DataType.LongType),
				new Field("costobject", DataType.LongType),
				new Field("element", DataType.LongType),
				new Field("subelement", DataType.LongType),
				new Field("exratetable", DataType.LongType),
				new Field("curramt", DataType.BigDecimalType),
				new Field("currpjamt", DataType.BigDecimalType),
				new Field("posttype", DataType.StringType)
				});

		DataSetX resultX = null;
		for (CostObjectGroup group : groups) {
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("org", QCP.equals, group.getOrgId()));// 账簿组织
			filters.add(new QFilter("costaccount", QCP.equals, group.getCostAccountId())); // 成本账户
			filters.add(new QFilter("costobject", QCP.in, group.getCostObjectIds())); // 成本对象
			// The existing billstatus filter is the only status condition applied to initial
			// balance documents.
			filters.add(new QFilter("billstatus", QCP.equals, "C")); // 单据状态

			OrmInput input = new OrmInput(
					ALGO_KEY + "_init_" + group.getOrgId(),
					"pct_init",
					selectFields,
					filters.toArray(new QFilter[0]),
					rowMeta);
			DataSetX dsx = session.fromInput(input);
			resultX = (resultX == null ? dsx : resultX.union(dsx));
		}
		if (resultX == null) {
			return null;
		}
		// 预聚合
		resultX = resultX.groupBy(new String[] { "org", "costaccount", "project", "wbs", "currency",
				"projectcny", "costobject", "element", "subelement", "exratetable"
				, "posttype"
		}).sum("curramt").sum("currpjamt");
		return resultX;
	}

	/**
	 * 转入 区间周转差异单据(pct_feetransresult)：
	 * - 转入：取 entryentity.subentryentity 子体的 targetamt、targetprojectamt
	 *
	 * @param session   会话
	 * @param groups    组列表
	 * @return DataSetX
	 */
	private DataSetX queryFeeTransIn(JobSession session, List<CostObjectGroup> groups, Long endPeriodId) {
		// Rows come from the target side of each sub-entry, so the amount lands on the receiving
		// org, cost account and cost object with the target rate table. Example: a transfer of 100
		// from cost object A to B with both in scope gives +100 on B here and −100 on A in
		// queryFeeTransOut.
		String selectFields = "entryentity.subentryentity.targetorg as org,entryentity.subentryentity.targetcostaccount as costaccount,entryentity.subentryentity.targetcostobject.projectnumber as project,entryentity.subentryentity.targetcostobject.wbs as wbs,currency,entryentity.subentryentity.targetprojectcny as projectcny,entryentity.subentryentity.targetcostobject as costobject,entryentity.element as element,entryentity.subelement as subelement,entryentity.subentryentity.targetprjratetable as exratetable,entryentity.subentryentity.targetamt as curramt,entryentity.subentryentity.targetprojectamt as currpjamt,posttype";

		DataSetX resultX = null;
		for (CostObjectGroup group : groups) {

			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("entryentity.subentryentity.targetorg", QCP.equals, group.getOrgId())); // 转入组织
			filters.add(new QFilter("entryentity.subentryentity.targetcostaccount", QCP.equals, group.getCostAccountId())); // 成本账户
			filters.add(new QFilter("entryentity.subentryentity.targetcostobject", QCP.in, group.getCostObjectIds())); // 转入成本对象IN
			// Transfer documents are bounded by their end period rather than by a single posting
			// period.
			filters.add(new QFilter("endperiod", QCP.large_equals, group.getEarliestPeriodId())); // 结束期间下限
			filters.add(new QFilter("endperiod", QCP.less_equals, endPeriodId)); // 结束期间上限
			filters.add(new QFilter("billstatus", QCP.equals, "C")); // 单据状态
			OrmInput input = new OrmInput(
					ALGO_KEY + "_feeTransIn_" + group.getOrgId()
					, "pct_feetransresult"
					, selectFields
					, filters.toArray(new QFilter[0])
					);
			DataSetX dsx = session.fromInput(input);
			resultX = resultX == null ? dsx : resultX.union(dsx);
		}
		if (resultX == null) {
			return null;
		}

		// 预聚合
		resultX = resultX.groupBy(new String[]{
				"org", "costaccount", "project", "wbs", "currency",
				"projectcny", "costobject", "element", "subelement", "exratetable", "posttype"
				}).sum("curramt").sum("currpjamt");

		return resultX;
	}

	/**
	 * 转出 区间周转差异单据(pct_feetransresult)：
	 * - 转出：取 entryentity 的 amt、projectamt，金额取反
	 */
	private DataSetX queryFeeTransOut(JobSession session, List<CostObjectGroup> groups, Long endPeriodId) {
		// Rows come from the source side at entry level, with exratetable fixed to 0 and the row
		// meta given explicitly.
		String selectFields = "org,costaccount,costobject.projectnumber as project,costobject.wbs as wbs,currency,projectcny,costobject,entryentity.element as element,entryentity.subelement as subelement, 0L as exratetable,entryentity.amt as curramt,entryentity.projectamt as currpjamt,posttype";
		RowMeta rowMeta = new RowMeta(new Field[] {
				new Field("org", DataType.LongType),
				new Field("costaccount", DataType.LongType),
				new Field("project", DataType.LongType),
				new Field("wbs", DataType.LongType),
				new Field("currency", DataType.LongType),
				new Field("projectcny", DataType.LongType),
				new Field("costobject", DataType.LongType),
				new Field("element", DataType.LongType),
				new Field("subelement", DataType.LongType),
				new Field("exratetable", DataType.LongType),
				new Field("curramt", DataType.BigDecimalType),
				new Field("currpjamt", DataType.BigDecimalType),
				new Field("posttype", DataType.StringType)
				});
		DataSetX resultX = null;
		for (CostObjectGroup group : groups) {

			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("org", QCP.equals, group.getOrgId())); // 转出组织
			filters.add(new QFilter("costaccount", QCP.equals, group.getCostAccountId())); // 成本账户
			filters.add(new QFilter("costobject", QCP.in, group.getCostObjectIds())); // 转出成本对象IN
			filters.add(new QFilter("endperiod", QCP.large_equals, group.getEarliestPeriodId())); // 结束期间下限
			filters.add(new QFilter("endperiod", QCP.less_equals, endPeriodId)); // 结束期间上限
			filters.add(new QFilter("billstatus", QCP.equals, "C"));

			OrmInput input = new OrmInput(
					ALGO_KEY + "_feeTransOut_" + group.getOrgId()
					, "pct_feetransresult"
					, selectFields
					, filters.toArray(new QFilter[0])
					, rowMeta
					);
			DataSetX dsx = session.fromInput(input);
			resultX = resultX == null ? dsx : resultX.union(dsx);
		}
		if (resultX == null) {
			return null;
		}

		// Amounts are negated so transfers out reduce the source cost object once summed with the
		// other sources.
		resultX = resultX.map(new MapFunction() {
			private int amtindex = -1;
			private int pjamtindex = -1;

			@Override
			public RowX map(RowX rowX) {
				if (amtindex < 0) {
					amtindex = sourceRowMeta.getFieldIndex("curramt");
					pjamtindex = sourceRowMeta.getFieldIndex("currpjamt");
				}
				// Null amounts become zero before negation, so no null reaches the sums. Example:
				// amt 250 becomes −250 and a null amt becomes 0.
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

		// 预聚合
		resultX = resultX.groupBy(new String[]{
				"org", "costaccount", "project", "wbs", "currency",
				"projectcny", "costobject", "element", "subelement", "exratetable", "posttype"
				}).sum("curramt").sum("currpjamt");

		return resultX;
	}

	/**
	 * 项目投资、生产工单结转
	 * 合并金额后补充默认要素、费用要素，posttype=OTHER
	 * @param scope
	 *
	 */
	private DataSetX queryProjectInvAndOrderCost(JobSession session, List<CostObjectGroup> groups, Long endPeriodId, QueryScope scope, boolean hasProjectInv, boolean hasOrderCost) {
		DataSetX resultX = null;

		// 项目投资
		if (hasProjectInv) {
			// A null result from queryProjectInv just leaves this side out of the union.
			DataSetX projInvX = queryProjectInv(session, groups, endPeriodId);
			if (projInvX != null) {
				resultX = projInvX;
			}
		}
		// 生产工单结转
		if (hasOrderCost) {
			// Order cost is the only source here that also receives the query scope.
			DataSetX orderCostX = queryOrderCost(session, groups, endPeriodId, scope);
			if (orderCostX != null) {
				// 只保留所需字段
				orderCostX = orderCostX.select(new String[] { "org", "costaccount", "project", "wbs", "currency", "curramt" });
				resultX = (resultX == null ? orderCostX : DatSetXUtils.unionIfRowDiff(resultX, orderCostX));
			}
		}
		// Null when neither selected source produced a data set.
		if (resultX == null) {
			return null;
		}

		// 合并（sum(curramt)）
		resultX = resultX.groupBy(new String[] { "org", "costaccount", "project", "wbs", "currency" }).sum("curramt");
		// 补充默认要素、费用要素
		Map<Long, Long[]> orgDefEleMap = new HashMap<>();
		// The merge above keeps only the five keys and curramt, so the other columns are added
		// back below. Default element ids are fetched once per distinct org, not once per group.
		for (CostObjectGroup group : groups) {
			// 大类号码形如 "001"
			if (!orgDefEleMap.containsKey(group.getOrgId())) {
				Long[] defIds = SubElementHelper.getDefSubEleAndEleId(group.getOrgId(), "001");
				orgDefEleMap.put(group.getOrgId(), defIds);
			}
		}
		// Element and sub-element start as 0 placeholders so the map below can write into fields
		// that already exist.
		resultX = resultX.addFields(new Field[] { new Field("element", DataType.LongType), new Field("subelement", DataType.LongType) }, new Object[] { 0L, 0L });

		resultX = resultX.map(new MapFunction() {

			@Override
			public RowX map(RowX rowX) {
				int orgIndex = sourceRowMeta.getFieldIndex("org");
				int elementIndex = sourceRowMeta.getFieldIndex("element");
				int subelementIndex = sourceRowMeta.getFieldIndex("subelement");

				Long orgId = rowX.getLong(orgIndex);
				// An org missing from the map, or a null entry, yields 0. defIds[0] fills element
				// and defIds[1] fills sub-element.
				Long[] defIds = orgDefEleMap.getOrDefault(orgId, new Long[] { 0L, 0L });
				rowX.set(elementIndex, defIds[0] != null ? defIds[0].longValue() : 0L);
				rowX.set(subelementIndex, defIds[1] != null ? defIds[1].longValue() : 0L);
				return rowX;
			}

			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}
		});
		// These rows get costobject 0 and posttype OTHER, so they never split by cost object.
		// projectcny, exratetable and currpjamt stay zero until fillProjectCurrencyAndRate runs in
		// query.
		resultX = resultX.addFields(
				new Field[] { new Field("projectcny", DataType.LongType), new Field("costobject", DataType.LongType), new Field("posttype", DataType.StringType),
						new Field("exratetable", DataType.LongType), new Field("currpjamt", DataType.BigDecimalType) },
				new Object[] { 0L, 0L, "OTHER", 0L, BigDecimal.ZERO });
		return resultX;
	}

	/**
	 * 制造费用-统计数（pct_mfgfee）
	 * 通过费用项目关联 cad_subelementexpense 取要素、费用要素
	 */
	private DataSetX queryStatisticCost(JobSession session, List<CostObjectGroup> groups, Long endPeriodId) {
		// expenseitem is read only as a join key to find element and sub-element. It is dropped by
		// the select after the join.
		String selectFields = "org,costaccount,costobject.projectnumber as project,costobject.wbs as wbs,currency,projectcny,costobject,exratetable,totalamount as curramt,projectamt as currpjamt,posttype,expenseitem";

		// Org ids are collected so the element mapping read is limited to the orgs actually
		// queried.
		Set<Long> allOrgIds = new HashSet<>(10);
		DataSetX resultX = null;
		for (CostObjectGroup group : groups) {
			allOrgIds.add(group.getOrgId());
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("org", QCP.equals, group.getOrgId())); // 核算组织
			filters.add(new QFilter("costaccount", QCP.equals, group.getCostAccountId())); // 成本账户
			filters.add(new QFilter("costobject", QCP.in, group.getCostObjectIds())); // 成本对象IN
			filters.add(new QFilter("period", QCP.large_equals, group.getEarliestPeriodId())); // 期间下限
			filters.add(new QFilter("period", QCP.less_equals, endPeriodId)); // 期间上限
			// Because this filter keeps only STATISTICAL rows, the manufacturing fee source adds
			// no real costs.
			filters.add(new QFilter("posttype", QCP.equals, "STATISTICAL")); // 制造费用的数据只取统计数

			OrmInput input = new OrmInput(
					ALGO_KEY + "_mfgfee_" + group.getOrgId()
					, "pct_mfgfee"
					, selectFields
					, filters.toArray(new QFilter[0])
					);
			DataSetX dsx = session.fromInput(input);
			resultX = resultX == null ? dsx : resultX.union(dsx);
		}
		if (resultX == null) {
			return null;
		}

		// The mapping columns are renamed to exp_org and exp_key so the join keys do not clash
		// with the fee rows' own org and expenseitem.
		OrmInput expSubInput = new OrmInput(
				ALGO_KEY + "_expSubMap"
				, "cad_subelementexpense"
				, "org as exp_org,expenseitem as exp_key,element,subelement"
				, new QFilter[] { new QFilter("org", QCP.in, allOrgIds)
				, new QFilter("appnum", QCP.equals, "pct") }
				);

		DataSetX expSubX = session.fromInput(expSubInput);
		// The left join matches on both expense item and org. Fee rows without a mapping keep null
		// element and sub-element instead of being dropped, and rows whose amounts are both zero
		// are removed before the merge.
		resultX = resultX.leftJoin(expSubX).on("expenseitem", "exp_key")
			.on("org", "exp_org")
			.select(new String[]{"org", "costaccount", "project", "wbs", "currency", "projectcny", "costobject", "exratetable", "element", "subelement", "curramt", "currpjamt", "posttype"})
			// 去除0金额
			.filter("curramt!=0 or currpjamt!=0");

		// 合并
		resultX = resultX.groupBy(new String[] { "org", "costaccount", "project", "wbs"
			, "currency", "projectcny", "costobject", "exratetable", "element", "subelement"
			, "posttype"
		}).sum("curramt").sum("currpjamt");
		return resultX;
	}

	/**
	 * 汇总行生成。
	 *
	 * 按 (org, costaccount, project, wbs, currency, projectcny) 分组，由 ProCostSumRowFunction 生成汇总行，合并回原始明细
	 *
	 * @param resultX 明细数据（sumtype="30"）
	 * @return 包含汇总行的 DataSetX
	 */
	private DataSetX buildSumRows(DataSetX resultX) {
		// Each group of detail rows sharing these six keys is handed to ProCostSumRowFunction. Its
		// output rows are appended to the unchanged detail rows.
		DataSetX sumrowX = resultX.groupBy(new String[]{"org", "costaccount", "project", "wbs",
				"currency", "projectcny"})
				.reduceGroup(new ProCostSumRowFunction());

		return resultX.union(sumrowX);
	}

	/**
	 * 处理总计行（sumtype=05）
	 * @param detailAndSumRowsX 含汇总行的数据
	 * @param treeNodeProjectId 树节点所在项目ID
	 * @param treeNodeWbsId 树节点所在WBS ID
	 * @return 经过【总计行】组装后的 DataSetX
	 */
	private DataSetX buildGrandTotalRows(DataSetX detailAndSumRowsX, long treeNodeProjectId, long treeNodeWbsId) {
		// 筛选出所有【汇总行】（sumtype = '10'）
		DataSetX detailAllSumRowsX = detailAndSumRowsX.filter("sumtype='10'");
		// 总计行：按（币别、项目本位币）汇总
		DataSetX grandTotalX = detailAllSumRowsX.groupBy(new String[] {"currency", "projectcny"}).sum("curramt").sum("currpjamt");
		// 增加字段: sumtype (固定=05)，并将project、wbs设置为树节点的值
		grandTotalX = grandTotalX.addFields(
						new Field[]{new Field("sumtype", DataType.StringType), new Field("project", DataType.LongType), new Field("wbs", DataType.LongType)},
						new Object[]{"05", treeNodeProjectId, treeNodeWbsId}
						);

		// Totals sum only rows tagged '10', never the '30' detail rows, so each amount is counted
		// once. One total row is produced per currency and project currency pair. Example: summary
		// rows of 100 and 50 with the same currency and projectcny give one '05' row of 150.
		return DatSetXUtils.unionIfRowDiff(detailAndSumRowsX, grandTotalX);
	}

	/**
	 * 补充项目、WBS、组织、要素、费用要素编码并排序
	 */
	private DataSetX joinCodesAndSort(JobSession session, DataSetX resultX, Set<Long> projectIds, QueryScope scope, List<CostObjectGroup> groups) {
		// The org ids for the org number lookup come from the cost-object groups, not from the
		// result rows.
		Set<Long> orgIds = new HashSet<>(10);
		for (CostObjectGroup group : groups) {
			orgIds.add(group.getOrgId());
		}

		// 左连接项目
		if (projectIds != null && !projectIds.isEmpty()) {
			// The project dictionary is limited to the selected projects. Rows whose project is
			// outside it, such as totals with project 0, get a null number.
			OrmInput pjInput = new OrmInput(ALGO_KEY + "_pjDict", "bd_project", "id as pj_key,number as projectnumber", new QFilter[]{ new QFilter("id", QCP.in, projectIds) });
			DataSetX pjDictX = session.fromInput(pjInput);
			// Each join's select repeats every column kept so far, and a column left out of any
			// select is gone from then on. New columns must be added to every later select.
			resultX = resultX.leftJoin(pjDictX).on("project", "pj_key")
					.select(new String[] {"org", "costaccount", "project", "wbs", "currency", "projectcny", "costobject", "element", "subelement", "posttype", "curramt", "currpjamt", "sumtype", "projectnumber"});
		} else {
			// Without project ids the column is still added with empty text, so later selects can
			// name projectnumber.
			resultX = resultX.addFields(new Field[] { new Field("projectnumber", DataType.StringType) }, new Object[] { "" });
		}

		if (scope.getWbsIds() != null && !scope.getWbsIds().isEmpty()) {
			// The WBS ids are copied before being used as the filter for the WBS dictionary read.
			Set<Long> wbsIdSet = new HashSet<>(scope.getWbsIds());
			OrmInput wbsInput = new OrmInput(ALGO_KEY + "_wbsDict", "bd_wbs", "id as wbs_key,number as wbsnumber,longnumber as wbslongnumber", new QFilter[]{ new QFilter("id", QCP.in, wbsIdSet) });
			DataSetX wbsDictX = session.fromInput(wbsInput);
			resultX = resultX.leftJoin(wbsDictX).on("wbs", "wbs_key")
				.select(new String[] {"org", "costaccount", "project", "wbs", "currency", "projectcny", "costobject", "element", "subelement", "posttype", "curramt", "currpjamt", "sumtype", "projectnumber", "wbsnumber", "wbslongnumber"});
		} else {
			resultX = resultX.addFields(
					new Field[] { new Field("wbsnumber", DataType.StringType), new Field("wbslongnumber", DataType.StringType) },
					new Object[] { "", "" });
		}

		// Org numbers are joined only for orgs from the groups; otherwise the column is filled
		// with empty text.
		if (!orgIds.isEmpty()) {
			// 查询组织编码
			OrmInput orgInput = new OrmInput(ALGO_KEY + "_orgDict", "bos_org", "id as org_key,number as orgnumber", new QFilter[]{ new QFilter("id", QCP.in, orgIds) });
			DataSetX orgDictX = session.fromInput(orgInput);
			// 左连接组织编码
			resultX = resultX.leftJoin(orgDictX).on("org", "org_key").select(new String[] {
					"org", "costaccount", "project", "wbs", "currency",
					"projectcny", "costobject", "element", "subelement", "posttype",
					"curramt", "currpjamt", "sumtype"
					// 新增字段
					, "projectnumber", "wbsnumber", "wbslongnumber", "orgnumber"
			});
		} else {
			resultX = resultX.addFields(new Field[]{ new Field("orgnumber", DataType.StringType)}, new Object[] { ""});
		}

		// 要素字典
		OrmInput eleInput = new OrmInput(ALGO_KEY + "_eleDict", "cad_element", "id as ele_key,number as elementnumber", new QFilter[0]);
		// The element and sub-element dictionaries are read without any filter, so any element id
		// in the rows can find its number.
		DataSetX eleDictX = session.fromInput(eleInput);
		resultX = resultX.leftJoin(eleDictX).on("element", "ele_key")
			.select(new String[] {
					"org", "costaccount", "project", "wbs", "currency",
					"projectcny", "costobject", "element", "subelement", "posttype",
					"curramt", "currpjamt", "sumtype"
					// 新增字段
					, "projectnumber", "wbsnumber", "wbslongnumber", "orgnumber", "elementnumber"
			});
		// 费用要素字典
		OrmInput subInput = new OrmInput(ALGO_KEY + "_subDict", "cad_subelement", "id as sub_key,number as subelementnumber", new QFilter[0]);
		DataSetX subDictX = session.fromInput(subInput);
		resultX = resultX.leftJoin(subDictX).on("subelement", "sub_key")
				.select(new String[] { "org", "costaccount", "project", "wbs", "currency",
						"projectcny", "costobject", "element", "subelement", "posttype",
						"curramt", "currpjamt", "sumtype"
						// 新增字段
						, "projectnumber", "wbsnumber", "wbslongnumber", "orgnumber", "elementnumber", "subelementnumber"
				});
		// Rows sort by project number, WBS long number, org number and posttype, then sumtype as
		// text. Within equal earlier keys, "05" comes before "10", which comes before "30".
		resultX = resultX.orderBy(new String[]{
			"projectnumber", "wbslongnumber", "orgnumber", "posttype", "sumtype", "elementnumber", "subelementnumber"
		});

		return resultX;
	}


	/**
	 * 构建空结果集
	 */
	private DataSet buildEmptyDataSet() {
		// Built with Algo rather than inside an AlgoX session, so empty results need no job
		// commit.
		DataSetBuilder ds = Algo.create(ALGO_KEY).createDataSetBuilder(buildResultRowMeta());
		return ds.build();
	}

}
