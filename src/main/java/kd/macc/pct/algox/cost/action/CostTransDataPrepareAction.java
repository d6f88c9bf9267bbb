/*
 * Prepares the inputs for a cost carry-over calculation. It selects cost objects flagged as
 * construction contracts under the org and cost account in the shared args, keeps those whose WBS
 * or project has a usable carry method, and enriches each result VO in place. doExecute runs the
 * steps in a fixed order: query the objects, set the enable period on args, attach the latest
 * earlier carry-over result, attach currency scale and exchange rate, then fetch revenue and
 * contract amounts and derive a carry-over rate for PERCENT objects. The args and taskRecorder
 * fields are assigned at the start of doExecute and read by the later helpers, so those helpers
 * must only run after it. The finished list is handed to the context only when every step
 * succeeds.
 */
package kd.macc.pct.algox.cost.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.algox.cost.CostTransCalcArgs;
import kd.macc.pct.algox.cost.CostTransCalcConstants;
import kd.macc.pct.algox.cost.CostTransCalcTaskType;
import kd.macc.pct.algox.cost.record.CostTransTaskRecorder;
import kd.macc.pct.algox.cost.vo.PctResultFinalResultVO;

/**
 * <h3>成本结转计算-准备阶段</h3>
 * 获取待结转的成本核算对象
 * <p>
 * 准备成本结转的核算对象列表、启用期间、最后一次核算成本ID和期间、汇率，取得收入确认金额和合同金额、计算结转率
 * </p>
 * @see AbstractCostTransCalcAction
 */
public class CostTransDataPrepareAction extends AbstractCostTransCalcAction {

    private static final Log logger = LogFactory.getLog(CostTransDataPrepareAction.class);

    /**
     * 无效的成本结转方式标识,NOT
     */
    private static final String COST_CARRY_NOT = "NOT";

    /**
     * 任务记录器
     */
    private CostTransTaskRecorder taskRecorder;

    /**
     * 计算参数：
     * - 核算组织ID
     * - 会计期间ID
     * - 项目会计ID
     * - 项目会计核算启用期间
     * - 结转日期
     * - 金额精度
     * - 基准币ID
     * - 计算WBS范围
     * - 计算项目范围
     */
    private CostTransCalcArgs args;

    /**
     * 模板方法
     * <p>
     * - 成本对象范围
     * - 启用期间
     * - 最后一次成本核算期间
     * - 汇率
     * - 收入确认金额和合同金额
     * </p>
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void doExecute() {
        //初始化任务记录器
        taskRecorder = this.getResultManager().getTaskRecorder();
        // Marks the data-preparation detail with status "2" before any query runs; the same detail
        // is set to "4" through the inherited helper only after all enrichment steps have
        // finished.
        taskRecorder.upateTaskRecordDetail(CostTransCalcConstants.DATAPREPARE, "2");

        //查询成本核算对象，确定查询范围
        args = getContext().getInputArgs();
        // args must be assigned first because queryCostObjects and every later helper build their
        // filters and parameters from it.
        List<PctResultFinalResultVO> resultList = queryCostObjects();
        if (resultList.isEmpty()) {
            CostTransCalcTaskType taskType = this.getContext().getTaskType();
            // An empty selection is an error for every task type except CostTransCalcCheck; a
            // check run records progress 15 and returns without setting a result list on the
            // context.
            if (taskType != CostTransCalcTaskType.CostTransCalcCheck) {
                throw new KDBizException(ResManager.loadKDString("未找到需要结转的成本核算对象范围。", "CostTransDataPrepareAction_0", "macc-pct"));
            } else {
                taskRecorder.upateTaskRecord(15, null);
                return;
            }

        }

        //初始化启用期间
        this.initEnablePeriod();
        //查询最后一次核算期间
        this.fillLastCalcPeriod(resultList);

        // 获取汇率
        this.fillExchangeRate(resultList);

        // 获取收入确认金额和合同金额
        try {
            // Any exception from the remote revenue and invoice calls, including a failed cast of
            // their results, is logged with its stack and rethrown as a KDBizException that
            // carries only the original message.
            this.fillRevenueAndContract(resultList);
        } catch (Exception ex) {
            logger.error("获取收入和合同金额时出错", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("获取收入确认金额和合同金额时出错：%s",
                    "CostTransDataPrepareAction_1",
                    "macc-pct"),
                    ex.getMessage()));
        }
        // Reached only after all fill steps succeed, so this path never hands the context a partly
        // enriched list.
        this.getContext().setResultList(resultList);

        //任务详情-数据准备
        upateTaskRecordDetail(CostTransCalcConstants.DATAPREPARE, "4");
        // The normal path and the empty check path both finish by recording progress 15.
        taskRecorder.upateTaskRecord(15, null);
    }

    /**
     * 查询成本核算对象，确定查询范围
     */
    private List<PctResultFinalResultVO> queryCostObjects() {
        // Filters always restrict to the input org, cost account and construction-contract flag.
        // The WBS filter takes precedence over the project filter, and when both id lists are
        // empty every matching cost object of the org and account is read.
        List<QFilter> filters = new ArrayList<>();
        // 核算组织 = 输入参数的核算组织
        filters.add(new QFilter("org", "=", args.getOrgId()));
        // 会计主体 = 输入参数的会计主体
        filters.add(new QFilter("costaccount", "=", args.getCostAccountId()));
        // 是建造合同
        filters.add(new QFilter("ispct", "=", true));

        // 输入参数存在WBS时，WBS = 输入参数的WBS；否则按输入参数的项目过滤
        if (!CadEmptyUtils.isEmpty(args.getWbsIds())) {
            filters.add(new QFilter("wbs", "in", args.getWbsIds()));
        } else if (!CadEmptyUtils.isEmpty(args.getProjectIds())) {
            filters.add(new QFilter("projectnumber", "in", args.getProjectIds()));
        }
        // 执行查询：cad_costobject
        String selectFields = "id,billno,"
                + "wbs.costcarrymethod as wbscostcarrymethod,projectnumber.costcarrymethod as pjcostcarrymethod,"
                + "projectnumber,"
                + "projectnumber.currency as pjcurrency,"
                + "projectnumber.exratetable as pjexratetable,"
                + "wbs,wbs.currency as wbscurrency,wbs.exratetable as wbsexratetable";
        // Each row carries the carry method, currency and exchange-rate table of both its WBS and
        // its project, so buildResultVO can pick the dimension without another query.
        DynamicObjectCollection dataSet = QueryServiceHelper.query("cad_costobject",
                selectFields, filters.toArray(new QFilter[0]));

        // 过滤数据，只有WBS或项目存在有效成本结转方式时，封装PctResultFinalResultVO对象
        List<PctResultFinalResultVO> resultList = new ArrayList<>();
        for (DynamicObject row : dataSet) {
            // Rows whose chosen dimension has no usable carry method come back as null and are
            // dropped, so the returned list can be empty even when the query found rows.
            PctResultFinalResultVO vo = buildResultVO(row);
            if (vo != null) {
                resultList.add(vo);
            }
        }
        return resultList;
    }

    /**
     * 根据成本对象数据行构建结果对象
     *
     * @param row 成本对象DynamicObject
     * @return PctResultFinalResultVO对象，如果不符合条件则返回null
     */
    private PctResultFinalResultVO buildResultVO(DynamicObject row) {
        Long costobjectId = row.getLong("id");
        String costobjectNumber = row.getString("billno");
        Long wbsId = row.getLong("wbs");
        Long projectId = row.getLong("projectnumber");

        // 判断维度并提取对应的成本结算方式
        if (!CadEmptyUtils.isEmpty(wbsId)) {
            // WBS维度：提取WBS成本结算方式
            String wbsCostCarryMethod = row.getString("wbscostcarrymethod");
            // The WBS dimension has priority. A row with a WBS whose carry method is blank or NOT
            // returns null and never falls back to the project's method, even if that method is
            // valid.
            if (isValidCostCarryMethod(wbsCostCarryMethod)) {
                PctResultFinalResultVO vo = new PctResultFinalResultVO();
                vo.setCostobjectId(costobjectId);
                vo.setCostobjectNumber(costobjectNumber);
                vo.setProjectId(projectId);
                vo.setWbsId(wbsId);
                vo.setCostcarrymethod(wbsCostCarryMethod);
                // Currency and rate table come from the same dimension as the carry method, so a
                // WBS-level object is converted with the WBS settings, not the project's.
                vo.setProjectcny(row.getLong("wbscurrency"));
                vo.setExratetable(row.getLong("wbsexratetable"));
                return vo;
            }
        } else if (!CadEmptyUtils.isEmpty(projectId)) {
            // 项目维度：提取项目成本结算方式
            String pjCostCarryMethod = row.getString("pjcostcarrymethod");
            if (isValidCostCarryMethod(pjCostCarryMethod)) {
                PctResultFinalResultVO vo = new PctResultFinalResultVO();
                vo.setCostobjectId(costobjectId);
                vo.setCostobjectNumber(costobjectNumber);
                vo.setProjectId(projectId);
                // Project-level objects store a null wbsId; fillRevenueAndContract relies on this
                // to group them and key their amounts by projectId.
                vo.setWbsId(null);
                vo.setCostcarrymethod(pjCostCarryMethod);
                vo.setProjectcny(row.getLong("pjcurrency"));
                vo.setExratetable(row.getLong("pjexratetable"));
                return vo;
            }
        }
        // Reached when neither id counts as non-empty, or when the chosen dimension's method is
        // unusable.
        return null;
    }

    /**
     * 判断成本结算方式是否有效（非空且不为NOT）
     *
     * @param method 成本结算方式
     * @return true：有效；false：无效
     */
    private boolean isValidCostCarryMethod(String method) {
        if (CadEmptyUtils.isEmpty(method)) {
            return false;
        }
        // Trimming lets padded values such as " NOT " count as invalid. The caller still stores
        // the untrimmed string on the VO, so the later exact comparison with PERCENT sees the
        // original padding.
        String trimmed = method.trim();
        return !trimmed.isEmpty() && !COST_CARRY_NOT.equals(trimmed);
    }

    /**
     * 初始化启用期间
     * 从项目会计核算主体获取启用期间ID
     */
    private void initEnablePeriod() {
        // A returned 0 is treated as a missing enable period and stops the run with a business
        // error.
        long enablePeriodId = PeriodHelper.getProjectCostAccountStartPeriod(args.getCostAccountId());
        if (enablePeriodId == 0L) {
            throw new KDBizException(ResManager.loadKDString("获取启用期间失败，请检查系统配置。", "CostTransDataPrepareAction_1", "macc-pct"));
        }
        // The period is stored on the shared args rather than on each VO; this action itself does
        // not read it again.
        this.args.setEnablePeriodId(enablePeriodId);
    }

    /**
     * 查询成本对象在当前期间之前最后一次结转结果的ID和期间
     *
     * @param resultList 待结转的成本对象结果列表
     */
    private void fillLastCalcPeriod(List<PctResultFinalResultVO> resultList) {
        // resultList is non-empty here because doExecute returns or throws on an empty selection,
        // so the in filter always has at least one id.
        List<Long> costObjectIds = resultList.stream()
                .map(PctResultFinalResultVO::getCostobjectId)
                .collect(Collectors.toList());
        // Only results of earlier periods are considered; the strict less-than excludes any result
        // already saved for the current period.
        QFilter[] filters = new QFilter[] {
                new QFilter("org", "=", args.getOrgId()),
                new QFilter("costaccount", "=", args.getCostAccountId()),
                new QFilter("costobject", "in", costObjectIds),
                new QFilter("period", "<", args.getPeriodId())
        };

        // 查询每个成本对象的最后一个期间的id和period
        Map<Long, long[]> latestMap = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("CostTransDataPrepare_lastCalcPeriod", "pct_costtranresult",
                "id,costobject,period", filters, null)){
            // 使用分组取最大period的逻辑，获取每个成本对象的最后一条记录的id
            DataSet maxDs = ds.groupBy(new String[]{"costobject"}).maxP("period", "id").finish();
            List<Long> latestIds = new ArrayList<>();
            Map<Long, Long> idToCostObjectMap = new HashMap<>();
            try {
                for (Row row : maxDs) {
                    long id = row.getLong("id");
                    long costObjectId = row.getLong("costobject");
                    latestIds.add(id);
                    idToCostObjectMap.put(id, costObjectId);
                }
            } finally {
                // The grouped DataSet is closed in its own finally block because the
                // try-with-resources closes only the source ds.
                maxDs.close();
            }

            // 通过id查询period
            if (!latestIds.isEmpty()) {
                // The second query looks up the period for each selected id. The id-to-cost-object
                // map ties each answer back to its cost object, and ids with no mapping are
                // skipped.
                DynamicObjectCollection periodRows = QueryServiceHelper.query("pct_costtranresult",
                        "id,period", new QFilter[]{new QFilter("id", "in", latestIds)});
                for (DynamicObject periodRow : periodRows) {
                    long id = periodRow.getLong("id");
                    long period = periodRow.getLong("period");
                    Long costObjectId = idToCostObjectMap.get(id);
                    if (costObjectId != null) {
                        latestMap.put(costObjectId, new long[]{id, period});
                    }
                }
            }
        }

        // Cost objects with no earlier result get no last-calc id or period set here.
        for (PctResultFinalResultVO vo : resultList) {
            long[] vals = latestMap.get(vo.getCostobjectId());
            if (vals != null) {
                vo.setLastCalcCostId(vals[0]);
                vo.setLastCalcPeriodId(vals[1]);
            }
        }
    }

    /**
     * 填充基准币到外币的汇率
     *
     * @param resultList 结果VO列表
     */
    private void fillExchangeRate(List<PctResultFinalResultVO> resultList) {
        // Rates convert from the base currency in args to each project currency, at the args end
        // date.
        Long baseCurrencyId = args.getCurrencyId();
        Date exchDate = args.getEndDate();

        //查询项目币种的金额精度
        Set<Long> cnyIds = new HashSet<>();
        for (PctResultFinalResultVO vo : resultList) {
            if (!CadEmptyUtils.isEmpty(vo.getProjectcny())) {
                cnyIds.add(vo.getProjectcny());
            }
        }
        Map<Long, Integer> cnyScaleMap = new HashMap<>(cnyIds.size());
        if (!cnyIds.isEmpty()) {
            // Amount precision is looked up once, in a single query, for all distinct non-empty
            // project currencies.
            DynamicObjectCollection cnyDataSet = QueryServiceHelper.query("bd_currency", "id,amtprecision", new QFilter[]{new QFilter("id", "in", cnyIds)});
            for (DynamicObject cnyRow : cnyDataSet) {
                cnyScaleMap.put(cnyRow.getLong("id"), cnyRow.getInt("amtprecision"));
            }
        }

        // 缓存已查询的汇率，key: projectcny_exratetable, value: exchangeRate
        Map<String, BigDecimal> rateCache = new HashMap<>(16);

        for (PctResultFinalResultVO vo : resultList) {
            Long projectCurrency = vo.getProjectcny();
            Integer cnyScale = cnyScaleMap.get(projectCurrency);
            // Falls back to the args amount scale when the project currency is empty or is not
            // found in bd_currency.
            vo.setCnyAmtScale(cnyScale != null ? cnyScale : args.getAmtScale());

            // 无币种，汇率为0；同币种，汇率为1
            if (CadEmptyUtils.isEmpty(projectCurrency)) {
                // A rate of 0 marks an object with no project currency. A rate of 1 is used when
                // the project currency equals the base currency, and no lookup is made.
                vo.setExchrate(BigDecimal.ZERO);
                continue;
            }
            if (projectCurrency.equals(baseCurrencyId)) {
                vo.setExchrate(BigDecimal.ONE);
                continue;
            }

            // 查询汇率
            Long exrateTable = vo.getExratetable();
            // 使用项目币种+exratetable作为缓存key
            String rateKey = String.format("%s_%s",projectCurrency,exrateTable);
            BigDecimal rate = rateCache.get(rateKey);
            if (rate == null) {
                // The rate starts at 0, so a missing table or a null answer from the service still
                // yields a rate. That zero is cached too, so the warning is logged once per key.
                rate = BigDecimal.ZERO;
                if (!CadEmptyUtils.isEmpty(exrateTable)) {
                    BigDecimal queriedRate = BaseDataServiceHelper.getExchangeRate(exrateTable, baseCurrencyId,
                            projectCurrency, exchDate);
                    if (queriedRate != null) {
                        rate = queriedRate;
                    } else {
                        logger.warn("成本核算对象[{}]未获取到汇率，本位币[{}]，项目币种[{}]，汇率表[{}]",
                                vo.getCostobjectId(), baseCurrencyId, projectCurrency, exrateTable);
                    }
                }
                rateCache.put(rateKey, rate);
            }
            vo.setExchrate(rate);
        }
    }

    /**
     * 填充收入确认金额和合同金额
     * <p>
     * 收入确认金额：按维度自动选择WBS或项目维度
     * 合同金额：按维度基于开票计划查询开票金额汇总
     * 计算结转率：收入确认金额 / 合同金额（封顶100%，合同为0时为0）
     *
     * @param resultList 核算对象列表
     */
    private void fillRevenueAndContract(List<PctResultFinalResultVO> resultList) {

        // Guard for direct calls; doExecute already rejects an empty list.
        if (resultList.isEmpty()) {
            return;
        }

        // 按维度分组收集：WBS维度使用wbsId，项目维度使用projectId
        List<PctResultFinalResultVO> wbsGroup = new ArrayList<>(10);      // wbsId不为空
        List<PctResultFinalResultVO> projectGroup = new ArrayList<>(10);   // wbsId为空，使用projectId
        for (PctResultFinalResultVO vo : resultList) {
            // Only PERCENT objects get revenue, contract amount and carry-over rate set; the other
            // VOs are left untouched by this method.
            if (!"PERCENT".equals(vo.getCostcarrymethod())) {
                continue;
            }
            if (!CadEmptyUtils.isEmpty(vo.getWbsId())) {
                wbsGroup.add(vo);
            } else {
                projectGroup.add(vo);
            }
        }

        // With no PERCENT objects, no remote service is called.
        if (wbsGroup.isEmpty() && projectGroup.isEmpty()) {
            return;
        }

        // == 收入确认金额：分别调用WBS和项目方法 ==
        // key: wbsId或projectId, value: 收入确认金额
        Map<Long, BigDecimal> revenueMap = new HashMap<>();

        // 1. WBS维度收入：传wbsIds
        if (!wbsGroup.isEmpty()) {
            // Both revenue calls use the same service method and differ only in whether wbsIds or
            // projectIds is put in the parameter map. A null answer adds nothing to revenueMap.
            Set<Long> wbsIds = wbsGroup.stream()
                    .map(PctResultFinalResultVO::getWbsId)
                    .collect(Collectors.toSet());
            Map<String, Object> revenueParam = new HashMap<>();
            revenueParam.put("orgIds", Collections.singleton(args.getOrgId()));
            revenueParam.put("date", args.getEndDate());
            revenueParam.put("wbsIds", wbsIds);
            Map<Long, BigDecimal> wbsRevenueResult = (Map<Long, BigDecimal>) DispatchServiceHelper.invokeBizService(
                    "fi", "ar", "ProjectSaleCostTransferService",
                    "queryConfirmedPriceTax", new Object[]{revenueParam});
            logger.debug("WBS维度收入确认金额查询结果：{}", wbsRevenueResult);
            if (wbsRevenueResult != null) {
                revenueMap.putAll(wbsRevenueResult);
            }
        }

        // 2. 项目维度收入：传projectIds
        if (!projectGroup.isEmpty()) {
            // Null project ids are filtered out, and the call is skipped when none remain.
            Set<Long> projectIds = projectGroup.stream()
                    .map(PctResultFinalResultVO::getProjectId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            if (!projectIds.isEmpty()) {
                Map<String, Object> revenueParam = new HashMap<>();
                revenueParam.put("orgIds", Collections.singleton(args.getOrgId()));
                revenueParam.put("date", args.getEndDate());
                revenueParam.put("projectIds", projectIds);
                Map<Long, BigDecimal> projectRevenueResult = (Map<Long, BigDecimal>) DispatchServiceHelper.invokeBizService(
                        "fi", "ar", "ProjectSaleCostTransferService",
                        "queryConfirmedPriceTax", new Object[]{revenueParam});
                logger.debug("项目维度收入确认金额查询结果：{}", projectRevenueResult);
                if (projectRevenueResult != null) {
                    revenueMap.putAll(projectRevenueResult);
                }
            }
        }

        // == 合同金额：分别调用WBS和项目方法 ==
        // key: wbsId或projectId, value: 开票金额汇总
        Map<Long, BigDecimal> contractMap = new HashMap<>();

        // 1. WBS维度合同金额：传wbsIds
        if (!wbsGroup.isEmpty()) {
            Set<Long> wbsIds = wbsGroup.stream()
                    .map(PctResultFinalResultVO::getWbsId)
                    .collect(Collectors.toSet());
            // The invoice service takes projectIds first and wbsIds second, so the project slot is
            // null here. Each row is read by its wbsId and invoiceAmount keys; a null amount
            // becomes 0 and rows without a wbsId are ignored.
            List<Map<String, Object>> wbsInvoiceResult = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                    "mpscmm", "msbd", "InvoicePlanQueryService",
                    "sumAmountByWbsOrProject", new Object[]{null, wbsIds});
            logger.debug("WBS维度开票计划汇总结果：{}", wbsInvoiceResult);
            if (wbsInvoiceResult != null) {
                for (Map<String, Object> row : wbsInvoiceResult) {
                    // A wbsId value that is not a Long throws ClassCastException, which doExecute
                    // rethrows as a business error.
                    Long wbsId = (Long) row.get("wbsId");
                    BigDecimal amount = (BigDecimal) row.get("invoiceAmount");
                    if (wbsId != null) contractMap.put(wbsId, amount != null ? amount : BigDecimal.ZERO);
                }
            }
        }

        // 2. 项目维度合同金额：传projectIds
        if (!projectGroup.isEmpty()) {
            Set<Long> projectIds = projectGroup.stream()
                    .map(PctResultFinalResultVO::getProjectId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            if (!projectIds.isEmpty()) {
                // Same service with the roles swapped: projectIds go in the first slot, null goes
                // in the WBS slot, and rows are keyed by projectId.
                List<Map<String, Object>> projectInvoiceResult = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                        "mpscmm", "msbd", "InvoicePlanQueryService",
                        "sumAmountByWbsOrProject", new Object[]{projectIds, null});
                logger.debug("项目维度开票计划汇总结果：{}", projectInvoiceResult);
                if (projectInvoiceResult != null) {
                    for (Map<String, Object> row : projectInvoiceResult) {
                        Long projectId = (Long) row.get("projectId");
                        BigDecimal amount = (BigDecimal) row.get("invoiceAmount");
                        if (projectId != null) contractMap.put(projectId, amount != null ? amount : BigDecimal.ZERO);
                    }
                }
            }
        }

        // 合并：按维度遍历填充，收入或合同金额未命中时置0
        List<PctResultFinalResultVO> pctVOs = new ArrayList<>(wbsGroup.size() + projectGroup.size());
        pctVOs.addAll(wbsGroup);
        pctVOs.addAll(projectGroup);
        for (PctResultFinalResultVO vo : pctVOs) {
            // WBS维度用wbsId作key，项目维度用projectId作key
            Long dimensionId = !CadEmptyUtils.isEmpty(vo.getWbsId()) ? vo.getWbsId() : vo.getProjectId();
            BigDecimal revenue = revenueMap.get(dimensionId);
            vo.setRevenueConfirmAmount(revenue != null ? revenue : BigDecimal.ZERO);
            BigDecimal contract = contractMap.get(dimensionId);
            vo.setContractAmount(contract != null ? contract : BigDecimal.ZERO);

            // 计算结转率 = 收入确认金额 / 合同金额
            vo.setCarryoverRate(calcCarryoverRate(vo.getRevenueConfirmAmount(), vo.getContractAmount()));
        }

    }

    /**
     * 计算结转率
     * 收入确认金额 / 合同金额（封顶100%，合同金额为0时结转率为0）
     *
     * @param revenueConfirmAmount 收入确认金额
     * @param contractAmount       合同金额
     * @return 结转率，任一金额为空时返回null
     */
    private BigDecimal calcCarryoverRate(BigDecimal revenueConfirmAmount, BigDecimal contractAmount) {
        // 任一金额为空时，返回null
        if (revenueConfirmAmount == null || contractAmount == null) {
            return null;
        }
        // 合同金额为0时，结转率为0
        if (contractAmount.compareTo(BigDecimal.ZERO) == 0) {
            // Checked before dividing, so a zero contract returns 0 instead of raising
            // ArithmeticException; revenue with no contract amount gives a rate of 0.
            return BigDecimal.ZERO;
        }

        // 收入确认金额 > 合同金额时，封顶100%
        if (revenueConfirmAmount.compareTo(contractAmount) > 0) {
            // Example: revenue 150 against a contract of 100 returns 1. Revenue 30 against 120
            // falls through to the division and gives 0.2500000000, always at scale 10 with
            // HALF_UP rounding.
            return BigDecimal.ONE;
        }

        // 计算比率：收入确认金额 / 合同金额
        return revenueConfirmAmount.divide(contractAmount, 10, RoundingMode.HALF_UP);
    }

}
