/*
 * Parses cost-driver formulas made of driver ids, + - * / and parentheses into postfix token
 * lists, and evaluates them over driver values per cost center or per cost object. analyticFormula
 * produces the postfix list. doCalculateOnCostCenter and doCalculateOnCostObject treat the
 * all-digit tokens as driver ids and gather each driver's value rows into one DataSet. They then
 * run an AlgoX job that groups those rows and hands each group, with the postfix list, to a reduce
 * function. getCompleteFormula runs before parsing; it expands nested complex drivers into one
 * flat formula and rejects unapproved, disabled or self-referencing drivers.
 */
package kd.macc.pct.algox.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.pct.algox.function.CostCenterCalculateFunction;
import kd.macc.pct.algox.function.CostObjectCalculateFunction;
import kd.macc.pct.common.constants.CommonConstant;

/**
 * @Description 公式通用方法(兼容简单公式/复杂公式)
 */
public class FormulaUtil {
    /**
     * Written to only when analyticFormula meets an unbalanced parenthesis.
     */
    private static final Log logger = LogFactory.getLog(FormulaUtil.class);

    /**
     * 操作符
     */
    private static final String OPERATOR = "+-*/()";

    /**
     * 优先级
     */
    private static final String[] PRIORITY = {"+-", "*/", "()"};

    /**
     * COSTCENTER and COSTOBJECT are the allocclass values that getDiyCostDriverOnCostObject
     * branches on; any other class adds no rows.
     */
    private static final String COSTCENTER = "COSTCENTER";
    private static final String COSTOBJECT = "COSTOBJECT";
    private static final String COSTOBJECTJOIN = "COSTOBJECTJOIN";

    private static final String MATERIAL = "MATERIAL";

    private static final String MATERIALGROUP = "MATERIALGROUP";

    /**
     * Cost driver entity, read for status, allocclass and formula.
     */
    private static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";

    /**
     * Entity holding cost-object custom driver values; its name is also written into the
     * billtypenum column of those rows.
     */
    private static final String ENTITY_DIYCOSTDRIVER = "sca_diycostdriver";

    /**
     * 两个操作符的优先级比较
     */
    private static final Comparator<String> comp = (first, second) -> {
        // Each operator's rank is the index of the PRIORITY group that contains it. For example,
        // compare("*", "+") gives 1 - 0 = 1, so "*" outranks "+", while two operators of the same
        // group give 0.
        int fIndex = 0;
        int sIndex = 0;
        for (int i = 0; i < PRIORITY.length; i++) {
            if (PRIORITY[i].indexOf(first) >= 0) {
                fIndex = i;
            }
            if (PRIORITY[i].indexOf(second) >= 0) {
                sIndex = i;
            }
        }
        // A result of zero or below means the incoming operator ranks no higher than the stack
        // top, which is what analyticFormula pops on.
        return fIndex - sIndex;
    };

    /**
     * 将表达式拆解成逆波兰表达式
     * @param formula 表达式
     * @return 逆波兰表达式，表达式非法时返回null
     */
    public static List<String> analyticFormula(String formula) {
        // An empty formula returns null, the same result as an illegal one.
        if (StringUtils.isEmpty(formula)) {
            return null;
        }
        // All whitespace is removed first, so "12 + 34" and "12+34" yield the same tokens.
        formula = formula.replaceAll("\\s*", "");
        List<String> suffixList = new ArrayList<String>(10);
        Stack<String> opStack = new Stack<String>();
        // Collects consecutive non-operator characters into one operand, so a multi-digit id such
        // as 345 becomes a single token.
        StringBuilder buf = new StringBuilder();
        for (char c : formula.toCharArray()) {
            // Any operator character closes the operand collected so far before the operator
            // itself is handled.
            if (FormulaUtil.OPERATOR.indexOf(c) >= 0) {
                if (buf.length() > 0) {
                    suffixList.add(buf.toString());
                    buf.delete(0, buf.length());
                }
                if (c == '(') {
                    // 左括号，压入栈顶
                    opStack.push(String.valueOf(c));
                } else if (c == ')') {
                    // 右括号，将栈顶的左括号以上操作符弹出
                    String last = "";
                    // Pops operators into the output until the matching "(" appears; the "("
                    // itself is dropped rather than output.
                    while (opStack.size() > 0) {
                        last = opStack.pop();
                        if (last.equals("(")) {
                            break;
                        }
                        suffixList.add(last);
                    }
                    // If the stack ran out without a "(", the ")" had no partner and the whole
                    // formula is rejected with null.
                    if ("(".equals(last)) {
                        continue;
                    }
                    logger.error("illegal express. exp is :{}", formula);
                    return null;
                }
                // +-*/
                else {
                    if (opStack.size() > 0) {
                        /*
                         * 如果栈非空，则将优先级较高或相同的运算符出栈，并追加到后缀表达式中
                         */
                        String currentOp = String.valueOf(c);
                        String last = opStack.peek();
                        // Shunting-yard step: pops while the top is not "(" and ranks at least as
                        // high, giving left-to-right evaluation. For example, "1-2+3" becomes 1 2
                        // - 3 +, not 1 2 3 + -.
                        while (!last.equals("(") && FormulaUtil.comp.compare(currentOp, last) <= 0) {
                            suffixList.add(opStack.pop());
                            if (opStack.isEmpty()) {
                                break;
                            }
                            last = opStack.peek();
                        }
                        opStack.push(currentOp);
                    } else {
                        opStack.push(String.valueOf(c));
                    }
                }
            } else {
                // 数字
                buf.append(c);
            }
        }
        // Flushes the last operand. As a trace, "(1+2)*3" gives [1, 2, +, 3, *]: the ")" pops "+",
        // and "*" is pushed onto the emptied stack, then popped at the end.
        if (buf.length() > 0) {
            suffixList.add(buf.toString());
        }
        String last;
        while (opStack.size() > 0) {
            last = opStack.pop();
            // 剩余括号说明括号不匹配
            if (FormulaUtil.OPERATOR.substring(4, FormulaUtil.OPERATOR.length()).indexOf(last) >= 0) {
                logger.error("illegal express. exp is :{}", formula);
                return null;
            }
            suffixList.add(last);
        }
        return suffixList;
    }

    /**
     * 按【成本中心-组织】核算
     * @param postfixExp 逆波兰表达式
     * @param orgId 生效组织
     * @param costAccountId 成本账簿
     * @param periodId 成本期间
     * @param appId 模块编码
     * @param enableMulFactory 允许多工厂-单级交互
     */
    public static DataSet doCalculateOnCostCenter(List<String> postfixExp, Long orgId, Long costAccountId,
        Long periodId, String appId, boolean enableMulFactory, Tuple2<Boolean, String> groupCostaccountType) {
        // Only tokens made entirely of ASCII digits are read as driver ids. Operators and other
        // operands stay in postfixExp for the reduce function but are not queried.
        List<Long> costDriverIds = new ArrayList<>();
        for (String exp : postfixExp) {
            if (FormulaUtil.OPERATOR.indexOf(exp) < 0 && FormulaUtil.isInteger(exp)) {
                costDriverIds.add(Long.valueOf(exp));
            }
        }
        // Custom (manually entered) values for every driver in the formula.
        DataSet diyCostDriverDs = getDiyDsOnCostCenter(costDriverIds, orgId, costAccountId, periodId, appId,
            groupCostaccountType);
        // Sums value per driver, org, manuorg, costcenter and benefcostcenter; this drops the
        // bill-level columns id, billno and billtypenum.
        diyCostDriverDs = diyCostDriverDs.executeSql(
            "select costdriver,org,manuorg,costcenter,benefcostcenter,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter");
        DataSet totalDs = null;
        // With no custom rows the method returns null. Emptiness is tested on a copy, and
        // diyCostDriverDs itself is kept for the merge below.
        if (diyCostDriverDs == null || diyCostDriverDs.copy().isEmpty()) {
            return totalDs;
        }
        // 获取非自定义公式标准值
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        // Standard values of the same drivers that come from non-custom sources.
        DataSet notDiyDs =
            mfgfeeAllocHelper.getStdValueNotDiyByIds(costDriverIds, orgId, periodId, appId, costAccountId,
                groupCostaccountType);
        notDiyDs = notDiyDs.executeSql(
            "select costdriver,org,manuorg,costcenter,benefcostcenter,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter");
        // With no standard values, the custom rows alone go into the job.
        if (notDiyDs == null || notDiyDs.copy().isEmpty()){
            totalDs = diyCostDriverDs;
        }else {
            // Keeps only the columns the merge in getTotalDsOnCostCenter joins and selects on.
            notDiyDs = notDiyDs.select("costdriver,org,manuorg,benefcostcenter,value");
            totalDs = getTotalDsOnCostCenter(diyCostDriverDs, notDiyDs, enableMulFactory);
            // Drops merged rows whose costcenter is null or 0, so every group in the job below has
            // a real cost center.
            totalDs =totalDs.filter("costcenter is not null and costcenter != 0");
        }

        // AlgoX job: rows are grouped by costcenter, and each group is reduced by
        // CostCenterCalculateFunction with the postfix list and the factory flag. The output uses
        // the input row meta, so the function must emit rows in that same layout.
        JobSession session = AlgoX.createSession("FormulaUtil.doCalculateOnCostCenter");
        Input processingAllocInput = new DataSetInput(totalDs);
        DataSetX dataSetX = session.fromInput(processingAllocInput);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("exp", postfixExp);
        paramMap.put("enableMulFactory", enableMulFactory);
        CostCenterCalculateFunction function = new CostCenterCalculateFunction(totalDs.getRowMeta(), paramMap);
        DataSetX mainDataSet = dataSetX.groupBy(new String[] {"costcenter"}).reduceGroup(function);
        DataSetOutput dataSetOutput = new DataSetOutput(totalDs.getRowMeta());
        String resultId = dataSetOutput.getId();
        mainDataSet.output(dataSetOutput);
        try {
            // Blocks for up to 60 minutes; commit or running timeouts reach the caller unchanged.
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }
        // The result is fetched by the id of the output created above.
        return session.readDataSet(resultId);
    }

    /**
     * 得到总的中心动因数据
     */
    private static DataSet getTotalDsOnCostCenter(DataSet diyCostDriverDs, DataSet notDiyDs, boolean enableMulFactory) {
        DataSet totalDs;
        // With multiple factories enabled, rows match on manuorg and benefcostcenter; otherwise
        // they match on benefcostcenter alone.
        if (enableMulFactory) {
            DataSet ds = diyCostDriverDs.leftJoin(notDiyDs).on("manuorg", "manuorg")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[] {"costdriver", "org", "manuorg", "costcenter", "benefcostcenter", "value"})
                    .finish();
            DataSet ds1 = notDiyDs.leftJoin(diyCostDriverDs).on("manuorg", "manuorg")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[] {"costdriver", "org", "manuorg", "costcenter", "benefcostcenter", "value"})
                    .finish();
            // The two opposite left joins, combined with a distinct union, keep matched rows plus
            // unmatched rows from either side.
            totalDs = ds.union(ds1).distinct();
        } else {
            DataSet ds = diyCostDriverDs.leftJoin(notDiyDs).on("benefcostcenter", "benefcostcenter")
                    .select(new String[] {"costdriver", "org", "costcenter", "benefcostcenter", "value"}).finish();
            DataSet ds1 = notDiyDs.leftJoin(diyCostDriverDs).on("benefcostcenter", "benefcostcenter")
                    .select(new String[] {"costdriver", "org", "costcenter", "benefcostcenter", "value"}).finish();

            totalDs = ds.union(ds1).distinct();

            // In the single-factory case manuorg is fixed to 0, so both branches return the same
            // column layout.
            totalDs = totalDs.select(new String[] {"costdriver", "org", "0 as manuorg", "costcenter", "benefcostcenter",
                    "value"});
        }
        // Sums value again, since the union can leave several rows with the same key.
        totalDs = totalDs.executeSql(
            "select costdriver,org,manuorg,costcenter,benefcostcenter,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter");

        return totalDs;
    }

    /**
     * 获取标准值/手工分配值自定义公式数据
     */
    public static DataSet getDiyDsOnCostCenter(List<Long> costDriverId, Long orgId, Long costAccountId, Long periodId,
        String appId, Tuple2<Boolean, String> groupCostaccountType) {

        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);
        // 取标准值(sca_diycostdriver)
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        DataSet diyCostDriverDs = mfgfeeAllocHelper.getStdValueDiy(orgId, costAccountId, periodId, appId,
            new HashSet<>(costDriverId), groupCostaccountType);

        // Summing by id, billno and billtypenum as well keeps each source bill's value separate
        // per driver and center.
        diyCostDriverDs = diyCostDriverDs.executeSql(
            "select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum");

        // Fixes the column order that callers union against.
        return diyCostDriverDs.select(
            new String[] {"costdriver", "id", "billno", "org", "manuorg", "costcenter",
                "benefcostcenter", "value", "billtypenum"});
    }

    /**
     * 取成本动因的标准值：系统工时动因取资源耗用，其余按自定义动因取值
     * @param costdriverId 动因ID
     * @param orgId 成本核算组织ID
     * @param costAccountId 成本核算账簿ID
     * @param periodId 成本期间Id
     * @param appId 模块编码
     */
    public static DataSet getCostdriverStdValOnCostObject(Long costdriverId, Long orgId, Long costAccountId,
        Long periodId, String appId, boolean enableMulFactory, boolean containJoin) {
        GroupCostHelper.getGroupCostaccountType(costAccountId);
        String costdriverNumber = String.valueOf(costdriverId);
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();

        DataSet diyCostDriverDs = null;
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);
        QFilter bookDateFilter = mfgfeeAllocHelper.getBookDateFilter(periodId);
        boolean isSys = true;
        DataSet totalDriverDs = null;
        // The three system driver ids in the cases read hours from resource use through
        // getAllHourOnCostObject plus a per-type helper. Every other id is handled as a custom
        // driver.
        switch (costdriverNumber){
            // 机时（系统）
            case "2427018616748108800":
                // 查询出人工工时和机器工时
                DataSet humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                diyCostDriverDs = mfgfeeAllocHelper.getMachineHourOnCostObject(humanAndMachineHour,
                        CommonConstant.MACHINE_HOUR_PCT);
                break;
            // 工时（系统）
            case "2427018949012605952":
                DataSet humanAndMachineHours = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                diyCostDriverDs = mfgfeeAllocHelper.getHumanHourOnCostObject(humanAndMachineHours,
                        CommonConstant.HUMAN_HOUR_PCT);
                break;
            // 实际工时（系统）
            case "2427019086694706176":
                DataSet actualHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                diyCostDriverDs = mfgfeeAllocHelper.getActualHourOnCostObject(actualHour,
                        CommonConstant.ACTUAL_HOUR_PCT);
                break;
            // 自定义动因
            default:
                isSys = false;
                diyCostDriverDs =
                        getDiyCostDriverOnCostObject(Long.valueOf(costdriverNumber), orgId, costAccountId, periodId, appId, totalDriverDs);
                break;
        }
        // System-driver rows are reshaped into the common cost-object layout, with benefcostcenter
        // copied from costcenter. Custom rows already come in that layout.
        if (diyCostDriverDs != null && isSys) {
            diyCostDriverDs = diyCostDriverDs.executeSql(
                    "select costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,costobject,project,value,billtypenum");
        }

        return diyCostDriverDs;
    }

    /**
     * 按【成本对象-组织-成本账簿】核算
     * @param complexDriverId 复杂动因Id
     * @param postfixExp 逆波兰表达式
     * @param orgId 生效组织
     * @param costAccountId 成本账簿
     * @param periodId 成本期间
     * @param appId 模块编码
     * @param enableMulFactory 允许多工厂单级交互
     */
    public static DataSet doCalculateOnCostObject(Long complexDriverId, List<String> postfixExp, Long orgId,
        Long costAccountId, Long periodId, String appId, boolean enableMulFactory, Tuple2<Boolean, String> groupCostaccountType) {
        DataSet totalDriverDs = null;
        // Builds separate org filters for the two source entities, based on the group cost-account
        // type.
        QFilter orgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId,
            "cad_factnedoutputbill", groupCostaccountType.t1.booleanValue(), groupCostaccountType.t2);
        QFilter resourceOrgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId,
            "sca_resourceuse", groupCostaccountType.t1.booleanValue(), groupCostaccountType.t2);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);
        DataSet diyCostDriverDs = null;
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        QFilter bookDateFilter = mfgfeeAllocHelper.getBookDateFilter(periodId);
        Map<String, Object> paramMap = new HashMap<>(16);
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        // These filters reach CostObjectCalculateFunction through paramMap under "qfilters".
        paramMap.put("qfilters", filters);
        // Each all-digit token adds its driver's rows to totalDriverDs. A repeated id, as in
        // "5+5", is queried twice, and its identical rows are later removed by distinct in
        // startCostObjectCalculate.
        for (String number : postfixExp) {
            if (FormulaUtil.OPERATOR.indexOf(number) < 0 && FormulaUtil.isInteger(number)) {
                boolean isSys = true;
                switch (number){
                    // 机时（系统）
                    case "2427018616748108800":
                        // 查询出人工工时和机器工时
                        DataSet humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(resourceOrgFilter, bookDateFilter, baseFilter);
                        diyCostDriverDs = mfgfeeAllocHelper.getMachineHourOnCostObject(humanAndMachineHour,
                                CommonConstant.MACHINE_HOUR_PCT);
                        break;
                    // 工时（系统）
                    case "2427018949012605952":
                        DataSet humanAndMachineHours = mfgfeeAllocHelper.getAllHourOnCostObject(resourceOrgFilter, bookDateFilter, baseFilter);
                        diyCostDriverDs = mfgfeeAllocHelper.getHumanHourOnCostObject(humanAndMachineHours,
                                CommonConstant.HUMAN_HOUR_PCT);
                        break;
                    // 实际工时（系统）
                    case "2427019086694706176":
                        DataSet actualHour = mfgfeeAllocHelper.getAllHourOnCostObject(resourceOrgFilter, bookDateFilter, baseFilter);
                        diyCostDriverDs = mfgfeeAllocHelper.getActualHourOnCostObject(actualHour,
                                CommonConstant.ACTUAL_HOUR_PCT);
                        break;
                    // 自定义动因
                    default:
                        isSys = false;
                        totalDriverDs =
                                getDiyCostDriverOnCostObject(Long.valueOf(number), orgId, costAccountId, periodId, appId, totalDriverDs);
                        break;
                }

                // System-driver rows are reshaped to the common layout here and then appended to
                // the running total.
                if (diyCostDriverDs != null && isSys) {
                    diyCostDriverDs = diyCostDriverDs.executeSql(
                            "select costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,costobject,project,value,billtypenum");
                    totalDriverDs = union(totalDriverDs, diyCostDriverDs);
                }
            }
        }
        // If no driver produced any rows, the method returns null and no job is started.
        if (totalDriverDs != null && !totalDriverDs.isEmpty()) {
            paramMap.put("exp", postfixExp);
            paramMap.put("orgId", orgId);
            paramMap.put("costAccountId", costAccountId);
            paramMap.put("periodId", periodId);
            paramMap.put("appId", appId);
            paramMap.put("enableMulFactory", enableMulFactory);
            paramMap.put("isDisableAllocCalcReport", true);
            return startCostObjectCalculate(paramMap, totalDriverDs);
        } else {
            return null;
        }

    }

    /**
     * Reads the background parameter isSumAllocValue, which defaults to "1", so summing is on
     * unless the parameter is set to another value.
     */
    private static Boolean isSumAllocValue() {
        String sumAllocValue = CadBgParamUtils.getCadBgParamForString("isSumAllocValue", "1");
        return "1".equals(sumAllocValue);
    }

    public static DataSet startCostObjectCalculate(Map<String, Object> paramMap, DataSet allDriverDs) {
        // paramMap must carry orgId, costAccountId and enableMulFactory; a missing entry fails
        // when it is unboxed.
        long orgId = (Long)paramMap.get("orgId");
        long costAccountId = (Long)paramMap.get("costAccountId");
        boolean enableMulFactory = (Boolean)paramMap.get("enableMulFactory");
        boolean isSumAllocValue = isSumAllocValue();
        // Removes exactly identical rows, such as those added twice for a driver that appears
        // twice in the formula.
        allDriverDs = allDriverDs.distinct();
        if (isSumAllocValue){
            // When summing, rows collapse to one per driver, org, manuorg, costcenter,
            // benefcostcenter, costobject and project.
            allDriverDs = allDriverDs.groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter", "benefcostcenter", "costobject", "project"})
                    .sum("value")
                    .finish();
            // Puts back the bill columns lost in the grouping as constants (id 1, empty billno and
            // billtypenum), so the reduce function still finds them.
            allDriverDs = allDriverDs.addFields(new String[]{"1L","''","''"},new String[]{"id","billno","billtypenum"});
        }
        JobSession session = AlgoX.createSession("FormulaUtil.doCalculateOnCostObject");
        Input processingAllocInput = new DataSetInput(allDriverDs);
        DataSetX dataSetX = session.fromInput(processingAllocInput);
        // 考虑多工厂单级交互
        CostObjectCalculateFunction function = new CostObjectCalculateFunction(allDriverDs.getRowMeta(), paramMap);
        // Groups rows by benefcostcenter, so each reduce call sees every cost object tied to one
        // beneficiary center.
        DataSetX mainDataSet = dataSetX.groupBy(new String[] {"benefcostcenter"}).reduceGroup(function);
        DataSetOutput dataSetOutput = new DataSetOutput(allDriverDs.getRowMeta());
        String resultId = dataSetOutput.getId();
        mainDataSet.output(dataSetOutput);
        try {
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }
        return session.readDataSet(resultId);
    }

    // 整数正则表达式
    private static final Pattern PATTERN_INTEGER = Pattern.compile("[0-9]*");

    /**
     * 判断是否为整数
     * @param str 传入的字符串
     * @return 是整数返回true,否则返回false
     */
    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        return FormulaUtil.PATTERN_INTEGER.matcher(str).matches();
    }

    /**
     * 合并dataset
     */
    private static DataSet union(DataSet dataSet1, DataSet dataSet2) {
        // Null-tolerant union: returns the non-null side, or null if both sides are null.
        if (dataSet1 == null && dataSet2 == null) {
            return null;
        }
        if (dataSet1 == null) {
            return dataSet2;
        }
        if (dataSet2 == null) {
            return dataSet1;
        }
        return dataSet1.union(dataSet2);
    }

    // 获取自定义动因数据并合并到总动因数据
    private static DataSet getDiyCostDriverOnCostObject(Long costDriverId, Long orgId, Long costAccountId,
        Long periodId, String appId, DataSet totalDriverDs) {
        // Only an approved (status C) driver of this app is used; otherwise totalDriverDs comes
        // back unchanged.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("appnum", "=", appId).and("id", "=", costDriverId);
        DynamicObject costDriver =
            QueryServiceHelper.queryOne(FormulaUtil.ENTITY_CAD_COSTDRIVER, "id,allocclass", qFilter.toArray());
        if (costDriver != null) {
            String algoKey = "kd.macc.cad.algox.utils.FormulaUtil#getDiyCostDriverOnCostObject";
            String allocClass = costDriver.getString("allocclass");
            MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
            // Cost-center drivers combine custom and standard values, summed per bill key. Their
            // costobject and project are set to 0, so the rows fit the cost-object layout while
            // keeping their own benefcostcenter.
            if (FormulaUtil.COSTCENTER.equals(allocClass)) {
                Tuple2<Boolean, String> groupCostaccountType = GroupCostHelper.getGroupCostaccountType(costAccountId);
                List<Long> costDriverIds = new ArrayList<>();
                costDriverIds.add(costDriverId);
                DataSet diyCostDriverDs = getDiyDsOnCostCenter(costDriverIds, orgId, costAccountId, periodId, appId,
                    groupCostaccountType);
                // 获取非自定义公式标准值
                DataSet notDiyDs =
                    mfgfeeAllocHelper.getStdValueNotDiyByIds(costDriverIds, orgId, periodId, appId, costAccountId,
                        groupCostaccountType);
                DataSet totalDs = diyCostDriverDs.union(notDiyDs);
                totalDs = totalDs.executeSql(
                    "select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum");
                totalDs = totalDs.executeSql(
                    "select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,0 as costobject,0 as project,value,billtypenum");
                totalDriverDs = union(totalDriverDs, totalDs);
            } else if (FormulaUtil.COSTOBJECT.equals(allocClass)) {
                // 生效维度过滤
                List<QFilter> filters = new ArrayList<>(10);
                QFilter orgFilter = new QFilter("org", "=", orgId);
                QFilter baseFilter = new QFilter("billstatus", "=", "C");
                baseFilter.and("appnum", "=", appId);
                filters.add(orgFilter);
                filters.add(new QFilter("appnum", "=", appId));
                filters.add(new QFilter("costdriver.id", "=", costDriverId));
                filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
                filters.add(new QFilter("effectperiod", "!=", 0L));
                filters.add(new QFilter("costaccount", "=", costAccountId));
                filters.add(getEffectDateFilter(periodId));

                // Flattens the entry rows, giving one row per cost object entry of each custom
                // bill.
                DataSet allDiyCostDriverDs =
                    QueryServiceHelper.queryDataSet(algoKey, FormulaUtil.ENTITY_DIYCOSTDRIVER,
                        "costdriver,id,billno,org,manuorg,costcenter,costcentergroup,entryentity.costobject as costobject,entryentity.costobject.projectnumber as project,"
                            + "entryentity.entryqty value,'" + FormulaUtil.ENTITY_DIYCOSTDRIVER + "' as billtypenum",
                        filters.toArray(new QFilter[] {}), null);
                // Splits the rows three ways: rows with an explicit center; rows with neither
                // center nor group, kept with center 0; and rows with only a group, which are
                // expanded below.
                DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");
                //存一个赋值外面用，为了处理ID是0的情况。因为要分摊到所有中心
                DataSet noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");
                //过滤出成本中心组不等于0的，后续要分摊到组，需要移除成本中心字段
                DataSet groupDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0").removeFields(new String[]{"costcenter"});
                //获取成本中心组明细
                DataSet costCenterGroupDs = MfgfeeAllocHelper.getCostCenterGroupDs(orgId, periodId);
                //已成本中心分摊的成本中心明细
                Set<Long> costCenterIds = new HashSet<>(16);
                centerDiyCostDriverDs.copy().forEach(s -> {costCenterIds.add(s.getLong("costcenter"));});
                if (!CadEmptyUtils.isEmpty(costCenterIds)){
                    //过滤出除去存在成本中心的，避免重复分摊
                    costCenterGroupDs = costCenterGroupDs.filter("costcenter not in " + CadUtils.setToSql(costCenterIds));
                }
                //关联对应的成本中心组获取成本中心，并替换ID
                groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER)
                        .on("costcentergroup", "id")
                        .select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costcenter"})
                        .finish();
                //合并，然后移除成本中心组字段
                DataSet diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs)
                        .union(noCenterDs)
                        .removeFields(new String[]{"costcentergroup"});
                // ------begingetCOResourceUse----
                QFilter bookDateFilter = mfgfeeAllocHelper.getBookDateFilter(periodId);
                Set<Long> costDriverIds = new HashSet<>();
                costDriverIds.add(costDriverId);
                // Adds this driver's cost-object resource-use values, then sums all rows per bill,
                // center and cost object.
                DataSet costObjectResourceUse = MfgfeeAllocHelper.getCOResourceUse(appId, orgFilter, bookDateFilter,
                    baseFilter, costDriverIds, costAccountId, periodId);
                costObjectResourceUse = costObjectResourceUse
                    .select("costdriver,id,billno,org,manuorg,costcenter,costobject,project,value,billtypenum");
                diyCostDriverDs = DataSetUtils.union(costObjectResourceUse, diyCostDriverDs);
                diyCostDriverDs = diyCostDriverDs.executeSql(
                    "select costdriver,id,billno,org,manuorg,costcenter,costobject,project,billtypenum,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,project,billtypenum");
                // 成本对象的关联成本中心与成本中心一致
                diyCostDriverDs = diyCostDriverDs.executeSql(
                    "select costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,costobject,project,value,billtypenum");
                // ------endgetCOResourceUse----
                totalDriverDs = union(totalDriverDs, diyCostDriverDs);
            }
        }
        return totalDriverDs;
    }

    /**
     * Keeps records valid on the period end date: effectdate <= end < expdate.
     */
    public static QFilter getEffectDateFilter(Long periodId){
        Date date = getEndDateByPeriod(periodId);
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        return dateFilter;
    }

    private static Date getEndDateByPeriod(Long periodId) {
        QFilter qFilter = new QFilter("id","=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period","id,enddate", qFilter.toArray());
        // An unknown period falls back to the current time.
        if (period == null){
            return new Date();
        }
        return period.getDate("enddate");
    }

    /**
     * Matches bizdate within the period's begin and end dates. An unknown period yields bizdate
     * from now onward.
     */
    private static QFilter getDatefilter(Long periodId) {
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        if (period == null) {
            return new QFilter("bizdate", ">=", new Date());
        }
        QFilter datefilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
        datefilter.and("bizdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    /**
     * 获得复杂动因所有子动因
     * @param formula 包含子动因的公式
     * @param currentNumber 当前复杂动因编码
     * @param currentName 当前复杂动因名称
     * @return 完整复杂公式
     * @throws KDBizException
     */
    public static String getCompleteFormula(String formula, String currentNumber, String currentName, long costDriverId)
        throws KDBizException {
        // An empty formula is returned as it is.
        if (StringUtils.isNotEmpty(formula)) {
            List<Long> costDriverIds = getCostDriverIds(formula);
            QFilter qFilter = new QFilter("id", "in", costDriverIds);
            // !=C 或者 是禁用的
            QFilter statusFilter = new QFilter("status", "!=", "C");
            statusFilter.or(new QFilter("enable", "=", "0"));
            // 查找当前公式中是否存在非已审核或禁用的动因
            boolean isExists = QueryServiceHelper.exists(FormulaUtil.ENTITY_CAD_COSTDRIVER, new QFilter[] {qFilter, statusFilter});
            if (isExists) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("“%1$s/%2$s”公式中存在非已审核或禁用状态的成本动因，请修改。", "FormulaUtil_0", "macc-pct"),
                        currentNumber, currentName));
            }
            // Narrows the lookup to complex drivers among those referenced, since only they have
            // sub-formulas to expand.
            qFilter.and(new QFilter("iscomplexcd", "=", Boolean.TRUE));
            DynamicObjectCollection costDrivers =
                QueryServiceHelper.query(FormulaUtil.ENTITY_CAD_COSTDRIVER, "id,formula,name", qFilter.toArray());
            for (DynamicObject costDriver : costDrivers) {
                String subFormula = costDriver.getString("formula");
                // 动因id
                String id = costDriver.getString("id");
                List<Long> costDriverIdList = getCostDriverIds(subFormula);
                // A sub-formula that refers back to the driver being built counts as nesting and
                // is rejected.
                if (costDriverIdList.contains(costDriverId)) {
                    throw new KDBizException(String
                        .format(ResManager.loadKDString("“%1$s/%2$s”公式中存在嵌套，请修改。", "FormulaUtil_1", "macc-pct"),
                            currentNumber, currentName));
                }
                if (StringUtils.isNotBlank(subFormula)) {
                    // The parentheses keep precedence. For example, "10*7" with driver 7 = "3+4"
                    // becomes "10*(3+4)", not "10*3+4".
                    subFormula = "(" + subFormula + ")";
                }
                // Replaces every occurrence of the id text, then recurses, so deeper complex
                // drivers are expanded and checked against costDriverId in the same way.
                formula = formula.replaceAll(id, subFormula);
                formula = getCompleteFormula(formula, currentNumber, currentName, costDriverId);
            }

        }
        return formula;
    }

    /**
     * 获取公式中的动因id
     * @param formula 公式
     * @return 动因Id
     */
    private static List<Long> getCostDriverIds(String formula) {
        String formulaString = formula.replaceAll("\\s*", "");
        List<Long> costDriverIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(formulaString)) {
            // Splits on every non-digit, so "(12+345)*6" gives [12, 345, 6]. Duplicates are kept,
            // and a formula with no digits gives an empty list.
            for (String id : formulaString.split("\\D")) {
                if (StringUtils.isNotBlank(id)) {
                    costDriverIds.add(Long.valueOf(id));
                }
            }
        }
        return costDriverIds;
    }

}
