/*
 * Evaluates a cost-allocation formula, given as postfix tokens, over the rows of one group and
 * emits one output row per resulting record. reduce turns the grouped rows into a DataSet and
 * walks the tokens with two parallel stacks: one holds a DataSet per operand and the other holds a
 * one-entry map naming its kind (cost center, cost object or literal number). Each operator pops
 * two operands and dispatches on the operator and both kinds to a private helper. Each helper
 * joins, groups or projects DataSets and returns rows in the same column layout an operand has, so
 * the result can be pushed back and used by later operators. The last operator's result is copied
 * field by field into rows shaped by rowMeta.
 */
package kd.macc.pct.algox.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.pct.algox.utils.DatSetXUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * A group-reduce step whose behaviour is set entirely by the constructor arguments; it keeps no
 * state between calls to reduce apart from the two final fields.
 */
public class CostObjectCalculateFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Tokens are classed as operators by indexOf on this string, so a token that is one of these
     * characters goes down the operator branch in reduce.
     */
    private static final String OPERATOR = "+-*/()";
    /**
     * Kind tags used as the single key of each operand's type map. COSTCENTER data carries
     * benefcostcenter, COSTOBJECT data carries costobject and project, and DIGITAL marks a literal
     * whose number is the map value.
     */
    private static final String COSTCENTER = "COSTCENTER";
    private static final String COSTOBJECT = "COSTOBJECT";
    private static final String DIGITAL = "DIGITAL";
    /**
     * Product of the two join sides, falling back to 0 when the product is null, for example when
     * one side's value is missing.
     */
    private static final String FIRST_MUL_VALUE = "(case when (firstvalue * value) != null then (firstvalue * value) else 0 end) as value";
    private static final String FIRST_DIV_VALUE = "(case when value != 0 and (firstvalue / value) != null then (firstvalue / value) else 0 end) as value";
    /**
     * Reciprocal of value, 0 when value is 0, so division by a DataSet can reuse the
     * multiplication join. Example: value 4 gives 0.25.
     */
    private static final String DIV_VALUE = "(case when value != 0 and (1.0/value) != null then (1.0/value) else 0 end) as value";
    /**
     * Used with matches(), so the whole token must be digits: "123" passes, while "-1" and "1.5"
     * do not and are never looked up as cost drivers.
     */
    private static final Pattern PATTERN_INTEGER = Pattern.compile("[0-9]*");
    /**
     * Used with matches() to accept literals such as "-3" or "12.5" once the token has failed the
     * cost-driver check.
     */
    private static final Pattern PATTERN_NUMERIC = Pattern.compile("-?[0-9]+.?[0-9]*");

    /**
     * Layout of the incoming grouped rows and of the rows emitted by reduce; fields are found by
     * name through getFieldIndex, so org, costcenter, costobject, project and value must exist in
     * it, and manuorg too when the multi-factory flag is on.
     */
    private final RowMeta rowMeta;
    /**
     * Must hold "exp" (postfix token list), "enableMulFactory" (unboxed, so it must not be null)
     * and "costObjectId" (a set of Long ids, may be empty).
     */
    private final Map<String, Object> paramMap;

    /**
     * Stores both references as given; the map is read again on every reduce call.
     */
    public CostObjectCalculateFunction(RowMeta rowMeta, Map<String, Object> param) {
        this.rowMeta = rowMeta;
        this.paramMap = param;
    }

    /**
     * Returns the inherited sourceRowMeta, not the rowMeta passed to the constructor, while reduce
     * sizes and fills its output rows from rowMeta.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    /**
     * Evaluates the postfix list once per group. An operand token pushes a filtered copy of the
     * group's rows with its kind; an operator pops right then left, computes, and pushes the
     * result with its kind. Only the result of the last operator is emitted.
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // 将分组后的归集明细转换为dataset
        DataSet ds = DatSetXUtils.getDsFromAlgoxRows(rows, null, this.rowMeta);
        // Tokens are in postfix order, e.g. "101 102 +" adds the rows of cost drivers 101 and 102;
        // an operand token is either a cost-driver id or a literal number.
        List<String> postfixExp = (List<String>)this.paramMap.get("exp");
        // When true, manuorg becomes an extra join and grouping key in every helper; when false,
        // helpers write a constant 0L manuorg.
        boolean enableMulFactory = (boolean)this.paramMap.get("enableMulFactory");
        // Driver ids found in this set are typed as COSTOBJECT without reading their allocation
        // class.
        Set<Long> costObjectIdSet = (Set<Long>)this.paramMap.get("costObjectId");

        // The two stacks are pushed and popped together, so the n-th DataSet always pairs with the
        // n-th type map.
        Stack<DataSet> opDsStack = new Stack<>();// 操作数dataset栈
        Stack<Map<String, Double>> opTypeAndNumberStack = new Stack<>();
        // Holds the latest operator result only; if the token list has no operator, it stays null
        // and the group emits nothing.
        DataSet opResult = null;

        for (String number : postfixExp) {

            // Operator path: needs at least two operands on each stack, or pop throws
            // EmptyStackException.
            if (OPERATOR.indexOf(number) >= 0) {
                String firstType = "";
                String secondType = "";

                // The right operand is popped first, so for "a b -" second is b and first is a,
                // giving a - b; swapping the pops would reverse subtraction and division.
                DataSet secondDs = opDsStack.pop();
                Map<String, Double> secondTypeMap = opTypeAndNumberStack.pop();

                // Kind and number come from the map's single entry; the number matters only for
                // DIGITAL, while the data-set kinds store 0.0.
                Map.Entry<String, Double> secondEntry = secondTypeMap.entrySet().iterator().next();
                secondType = secondEntry.getKey();

                double secondValue = secondEntry.getValue();

                DataSet firstDs = opDsStack.pop();
                Map<String, Double> firstTypeMap = opTypeAndNumberStack.pop();

                Map.Entry<String, Double> firstEntry = firstTypeMap.entrySet().iterator().next();
                firstType = firstEntry.getKey();

                // Kept for the DIGITAL-first multiplication, where the left literal scales the
                // right DataSet.
                double firstvalue = firstEntry.getValue();

                // The left DataSet's value column is renamed firstvalue so that joins with the
                // right side, which keeps value, can refer to both amounts without a name clash. A
                // DIGITAL left operand keeps its DataSet unchanged because it is never joined.
                switch (firstType) {
                    case COSTCENTER:
                        firstDs = firstDs.executeSql("select id,billno,org,manuorg,costcenter,benefcostcenter,value as firstvalue,billtypenum");
                        break;
                    case COSTOBJECT:
                        firstDs = firstDs.executeSql("select id,billno,org,manuorg,costcenter,costobject,project,value as firstvalue,billtypenum");
                        break;
                    default:
                        break;
                }

                // Reset per operator so that an unsupported kind combination leaves it null, which
                // the push check below relies on.
                opResult = null;
                // Replaced by the helper's result kind; the result's kind decides how the next
                // operator treats it.
                Map<String, Double> opResultTypeMap = new HashMap<>(16);
                switch (number) {
                    case "+":
                        // Addition needs both sides of the same data-set kind; two DIGITAL
                        // operands match here but hit the default case, so no result is pushed.
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doAddOnCostCenter(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doAddOnCostObject(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "-":
                        // Subtraction follows the same rule as addition: only cost center minus
                        // cost center or cost object minus cost object yields a result.
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doSubtractOnCostCenter(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doSubtractOnCostObject(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "*":
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doMultiplyOnCostCenter(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doMultiplyOnCostObject(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (firstType) {
                                case COSTCENTER:
                                    if (COSTOBJECT.equals(secondType)) {
                                        // The cost center is on the left here, so the object
                                        // DataSet (still named value) goes in as the helper's
                                        // first argument and the flag asks it to swap the column
                                        // names.
                                        opResult = doMulOnCostObjectToCenter(secondDs, firstDs, true, enableMulFactory);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (DIGITAL.equals(secondType)) {
                                        opResult = doMultiplyOnDigToCostCenter(firstDs, secondValue, true);
                                        opResultTypeMap = buildResultType(COSTCENTER);
                                    }
                                    break;
                                case COSTOBJECT:
                                    if (COSTCENTER.equals(secondType)) {
                                        opResult = doMulOnCostObjectToCenter(firstDs, secondDs, false, enableMulFactory);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (DIGITAL.equals(secondType)) {
                                        opResult = doMultiplyOnDigToCostObject(firstDs, secondValue, true);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    break;
                                case DIGITAL:
                                    if (COSTCENTER.equals(secondType)) {
                                        // A literal on the left, e.g. "2 101 *": the DataSet is
                                        // the right operand and still has value, hence false.
                                        opResult = doMultiplyOnDigToCostCenter(secondDs, firstvalue, false);
                                        opResultTypeMap = buildResultType(COSTCENTER);
                                    }
                                    if (COSTOBJECT.equals(secondType)) {
                                        opResult = doMultiplyOnDigToCostObject(secondDs, firstvalue, false);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "/":
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doDivideOnCostCenter(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doDivisideOnCostObject(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (firstType) {
                                case COSTCENTER:
                                    if (COSTOBJECT.equals(secondType)) {
                                        opResult = doDivOnCostCenterToObject(firstDs, secondDs, enableMulFactory);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (DIGITAL.equals(secondType)) {
                                        opResult = doDivideOnDigToCostCenter(firstDs, secondValue);
                                        opResultTypeMap = buildResultType(COSTCENTER);
                                    }
                                    break;
                                case COSTOBJECT:
                                    if (COSTCENTER.equals(secondType)) {
                                        opResult = doDivOnCostObjectToCenter(firstDs, secondDs, enableMulFactory);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (DIGITAL.equals(secondType)) {
                                        opResult = doDivideOnDigToCostObject(firstDs, secondValue);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // When no branch applied, nothing is pushed, and the two popped operands are gone
                // from both stacks.
                if (opResult != null) {
                    opDsStack.push(opResult);
                    opTypeAndNumberStack.add(opResultTypeMap);
                }

            } else { // 操作数 id,costcenter,costobject,value
                // Operand path; the type map stays empty unless the token resolves to a driver
                // kind or a number.
                Map<String, Double> typeMap = new HashMap<>(16);
                // 重新新建，不影响原本的ds
                DataSet diyCostDriverDs = ds.copy().filter("costdriver = " + number);
                boolean isExist = false;
                // 判断是否为已存在的成本动因
                if (isInteger(number)) {
                    isExist = QueryServiceHelper.exists("cad_costdriver", Long.parseLong(number));
                }
                if (isExist) {
                    // If the set is empty or lacks this driver id, the kind comes from the
                    // driver's allocclass; otherwise it is fixed as COSTOBJECT.
                    if (CadEmptyUtils.isEmpty(costObjectIdSet) || !costObjectIdSet.contains(Long.parseLong(number))) {
                        // 按成本动因的分配类别确定类型
                        QFilter qFilter = new QFilter("id", "=", Long.parseLong(number));
                        DynamicObject costDriverObject = QueryServiceHelper.queryOne("cad_costdriver", "allocclass", qFilter.toArray());
                        // If no record comes back, or allocclass names neither kind
                        // (buildResultType then returns an empty map), the operand is pushed with
                        // an empty type map.
                        if (costDriverObject != null) {
                            String allocClass = costDriverObject.getString("allocclass");
                            typeMap = buildResultType(allocClass);
                        }
                    } else {
                        typeMap = buildResultType(COSTOBJECT);
                    }
                } else if (isNumeric(number)) { // 判断是否数字
                    typeMap.put(DIGITAL, Double.parseDouble(number));
                }
                // Pushed even when empty, keeping the two stacks aligned.
                opTypeAndNumberStack.push(typeMap);
                opDsStack.push(diyCostDriverDs);
            }
        }

        // Copies the final result into rows shaped by rowMeta; fields absent from rowMeta are
        // never written, and the result's id, billno and billtypenum are not copied.
        if (opResult != null) {
            for (Row row : opResult) {
                RowX targetRow = new RowX(rowMeta.getFieldCount());
                targetRow.set(rowMeta.getFieldIndex("org"), row.get("org"));
                // manuorg is written only in multi-factory mode, and as 0L if the result has no
                // manuorg field (looked up with case sensitivity off).
                if (enableMulFactory) {
                    Field manuOrgField = opResult.getRowMeta().getField("manuorg", false);
                    targetRow.set(rowMeta.getFieldIndex("manuorg"), manuOrgField == null ? 0L : row.get("manuorg"));
                }
                targetRow.set(rowMeta.getFieldIndex("costcenter"), row.get("costcenter"));
                targetRow.set(rowMeta.getFieldIndex("costobject"), row.get("costobject"));
                targetRow.set(rowMeta.getFieldIndex("project"), row.get("project"));
                // A null amount is emitted as BigDecimal.ZERO so downstream sums never see null.
                targetRow.set(rowMeta.getFieldIndex("value"), row.getBigDecimal("value") == null ? BigDecimal.ZERO : row.getBigDecimal("value"));
                collector.collect(targetRow);
            }
        }
    }

    /**
     * 是否为整数
     * @param text
     * @return
     */
    private boolean isInteger(String text) {
        // The pattern also matches zero digits, so blank input, including whitespace only, is
        // rejected here before matching.
        if (StringUtils.isBlank(text)){
            return false;
        }
        return PATTERN_INTEGER.matcher(text).matches();
    }

    /**
     * 是否为数字
     * @param text
     * @return
     */
    private boolean isNumeric(String text) {
        // The same blank guard as isInteger runs before the numeric pattern is applied.
        if (StringUtils.isBlank(text)){
            return false;
        }
        return PATTERN_NUMERIC.matcher(text).matches();
    }

    /**
     * Blank kinds never count as equal; two DIGITAL operands do, which sends them into the
     * same-kind branches in reduce.
     */
    private boolean isSameType(String firstType, String secondType) {
        if (!StringUtils.isAnyBlank(firstType, secondType)) {
            return StringUtils.equals(firstType, secondType);
        } else {
            return false;
        }
    }

    /**
     * Builds the one-entry type map for a data-set kind with a 0.0 placeholder number; any other
     * class string yields an empty map.
     */
    private Map<String, Double> buildResultType(String type) {
        Map<String, Double> resultType = new HashMap<>();
        switch (type) {
            case COSTCENTER:
                resultType.put(COSTCENTER, 0.0);
                break;
            case COSTOBJECT:
                resultType.put(COSTOBJECT, 0.0);
                break;
            default:
                break;
        }
        return resultType;
    }

    /**
     * 成本对象-数字
     *
     * @param opDs
     * @param opValue
     * @return
     */
    private DataSet doDivideOnDigToCostObject(DataSet opDs, double opValue) {
        DataSet opResult;
        // The left operand is a cost-object set already renamed to firstvalue; a zero divisor
        // gives 0 instead of dividing. Example: firstvalue 50 with "4" gives 50 / 4.0 = 12.5.
        if (opValue != 0) {
            // The double is concatenated into the expression text, so 4 appears as "4.0".
            opResult = opDs.executeSql("select id,billno,org, manuorg, costcenter, costobject," +
                    "project,firstvalue / " + opValue + " as value,billtypenum");
        } else {
            opResult = opDs.executeSql("select id,billno,org, manuorg, costcenter, costobject,project,0 as value,billtypenum");
        }
        return opResult;
    }

    /**
     * 成本中心-数字
     *
     * @param opDs
     * @param opValue
     * @return
     */
    private DataSet doDivideOnDigToCostCenter(DataSet opDs, double opValue) {
        DataSet opResult;
        // Same as the cost-object case but keeps benefcostcenter: firstvalue 90 divided by 3 gives
        // 30, and a zero divisor gives 0.
        if (opValue != 0) {
            opResult = opDs.executeSql("select id,billno,org, manuorg, costcenter, benefcostcenter,firstvalue / " + opValue + " as value,billtypenum");
        } else {
            opResult = opDs.executeSql("select id,billno,org, manuorg, costcenter, benefcostcenter,0 as value,billtypenum");
        }
        return opResult;
    }

    /**
     * 数字-成本中心 或者 成本中心-数字
     *
     * @param opDs
     * @param opValue
     * @param isReverse
     * @return
     */
    private DataSet doMultiplyOnDigToCostCenter(DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        // True when the DataSet was the left operand (renamed to firstvalue), false when a literal
        // was on the left and the DataSet still has value. Example: 2.0 * value 15 gives 30.
        if (isReverse) {
            sql = "select id,billno,org, manuorg, costcenter, benefcostcenter," + opValue + " * firstvalue as value,billtypenum";
        } else {
            sql = "select id,billno,org, manuorg, costcenter, benefcostcenter," + opValue + " * value as value,billtypenum";
        }
        return opDs.executeSql(sql);
    }

    /**
     * 成本对象-数字 或者 数字-成本对象
     *
     * @param opDs
     * @param opValue
     * @param isReverse
     * @return
     */
    private DataSet doMultiplyOnDigToCostObject(DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        // Same choice of column for cost-object rows, keeping costobject and project.
        if (isReverse) {
            sql = "select id,billno,org, manuorg, costcenter, costobject,project," + opValue + " * firstvalue as value,billtypenum";
        } else {
            sql = "select id,billno,org, manuorg, costcenter, costobject,project," + opValue + " * value as value,billtypenum";
        }
        return opDs.executeSql(sql);
    }

    /**
     * 成本对象-成本对象
     *
     * @param firstDs
     * @param secondDs
     * @return
     */
    private DataSet doMultiplyOnCostObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        // Inner join, so only keys present on both sides survive; a row of either side without a
        // partner is dropped, and a null product becomes 0.
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "project", FIRST_MUL_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            // Without multi-factory, manuorg is left out of the keys and written as the constant
            // 0L.
            opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("costObject", "costObject").select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "project", FIRST_MUL_VALUE,
                            "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                    new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // Reshapes to the common operand layout, with id -1 and blank bill fields because a row
        // may now combine several bills; reduce's firstvalue rename needs exactly these column
        // names.
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,project,value,'' billtypenum");
        return opResult;
    }

    /**
     * 成本对象与成本对象
     *
     * @param firstDs
     * @param secondDs
     * @return
     */
    private DataSet doSubtractOnCostObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        // Left join from the left operand: a matched key gives firstvalue - value, while an
        // unmatched key makes the difference null, so firstvalue is kept. Example: 100 minus a
        // match of 30 gives 70, and 100 with no match stays 100. Keys only on the right side do
        // not appear.
        if (enableMulFactory) {
            opResult = firstDs.leftJoin(secondDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "project",
                                    "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.leftJoin(secondDs)
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "project",
                                    "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // Brings the subtraction back to the common cost-object operand layout.
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,project,value,'' billtypenum");
        return opResult;
    }

    /**
     * 成本对象与成本对象
     *
     * @param firstDs
     * @param secondDs
     * @return
     */
    private DataSet doAddOnCostObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet leftDs;
        DataSet rightDs;
        // Two opposite left joins stand in for a full outer join. leftDs keeps every right-side
        // key and falls back to value, rightDs keeps every left-side key and falls back to
        // firstvalue. Example: left 10 only on key A gives 10, right 5 only on key B gives 5, and
        // both on C give 15.
        if (enableMulFactory) {
            leftDs = secondDs.leftJoin(firstDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "project", "(case when (firstvalue + value) != null then (firstvalue + value) else value end) as value",
                                    "value as secvalue", "id as secid", "billtypenum as secbilltypenum","billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "project", "(case when (firstvalue + value) != null then (firstvalue + value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            leftDs = secondDs.leftJoin(firstDs).on("costcenter", "costcenter").on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "project", "(case when (firstvalue + value) != null then (firstvalue + value) else value end) as value",
                                    "value as secvalue", "id as secid", "billtypenum as secbilltypenum","billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "project", "(case when (firstvalue + value) != null then (firstvalue + value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // Keys found on both sides come out of both joins; distinct is applied to the union while
        // the bill-tracking columns are still present, then the select narrows to the operand
        // layout.
        DataSet opResult = DataSetUtils.union(leftDs, rightDs).distinct();
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,project,value,'' billtypenum");
        return opResult;
    }

    /**
     * 成本对象-成本中心 或者 成本中心-成本对象
     *
     * @param firstDs
     * @param secondDs
     * @param isReverse
     * @return
     */
    private DataSet doMulOnCostObjectToCenter(DataSet firstDs, DataSet secondDs, boolean isReverse, boolean enableMulFactory) {
        // The product uses the cost-object amount (firstvalue) and the cost-center amount (value);
        // a missing match or null gives 0.
        String value = "(case when (value * firstvalue) != null then (value * firstvalue) else 0 end) as value";
        // With the flag set, the caller passed an object set still named value and a center set
        // already named firstvalue, so the names are swapped to the layout the join below expects.
        if (isReverse) {
            firstDs = firstDs.executeSql("select id,billno,org,manuorg,costcenter,costobject,project,value as firstvalue,billtypenum");
            secondDs = secondDs.executeSql("select id,billno,org,manuorg,costcenter,benefcostcenter,firstvalue as value,billtypenum");
        }
        DataSet opResult;
        // A cost-object row's costcenter is matched to a center row's benefcostcenter. Example:
        // object row on center C1 with 200 and center row benefiting C1 with 0.25 gives 50. Object
        // rows with no such center row are dropped.
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "project", "firstvalue as firvalue",
                                    "id as firid", "billtypenum as firbilltypenum", "billno as firbillno", value},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "project", "firstvalue as firvalue",
                                    "id as firid", "billtypenum as firbilltypenum", "billno as firbillno", value},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,project,value,'' billtypenum");
        return opResult;
    }

    /**
     * 成本对象与成本中心（成本对象为被除数）
     *
     * @param firstDs
     * @param secondDs
     * @return
     */
    private DataSet doDivOnCostObjectToCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // The center side's value is replaced by its reciprocal, then multiplied: object 200 over
        // center 4 becomes 200 * 0.25 = 50, and a center value of 0 yields 0.
        secondDs = secondDs.executeSql("select id,billno,org,manuorg,costcenter,benefcostcenter," + DIV_VALUE + ",billtypenum");
        return doMulOnCostObjectToCenter(firstDs, secondDs, false, enableMulFactory);
    }

    /**
     * 成本对象与成本中心（成本中心为被除数）
     *
     * @param firstDs
     * @param secondDs
     * @return
     */
    private DataSet doDivOnCostCenterToObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // The object side gets the reciprocal and the reversed multiplication swaps names.
        // Example: center 300 benefiting C1 and object row on C1 with 60 give 300 * (1/60) = 5,
        // returned as cost-object rows.
        secondDs = secondDs.executeSql("select id,billno,org,manuorg,costcenter,costobject,project," + DIV_VALUE + ",billtypenum");
        return doMulOnCostObjectToCenter(secondDs, firstDs, true, enableMulFactory);
    }

    /**
     * 成本对象-成本对象
     *
     * @param firstDs
     * @param secondDs
     * @return
     */
    private DataSet doDivisideOnCostObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // Divides group totals rather than row amounts, so every matched row of a key carries the
        // same quotient; a zero or null total gives 0.
        String divValue = "(case when totalvalue != 0 and (totalfirstvalue / totalvalue) != null then (totalfirstvalue / totalvalue) else 0 end) as value";
        DataSet opResult;
        if (enableMulFactory) {
            // The left side is totalled per manuorg, cost center and cost object. Each row then
            // carries its group total in totalfirstvalue.
            DataSet firstCostObjectGroupDs = firstDs.groupBy(new String[]{"manuorg", "costcenter", "costObject"}).sum("firstvalue").finish();
            // The summed column is renamed totalfirstvalue so it can be joined back next to the
            // row's own firstvalue.
            firstCostObjectGroupDs = firstCostObjectGroupDs.select("manuorg,costcenter,costObject,firstvalue as totalfirstvalue");
            // 计算出被除脚成本对象总和
            firstDs = firstDs.leftJoin(firstCostObjectGroupDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(firstDs.getRowMeta().getFieldNames(), new String[]{"totalfirstvalue"})
                    .finish();
            // The divisor side is totalled with manuorg as an extra key. The join below also
            // matches on manuorg.
            DataSet costObjectGroupDs = secondDs.groupBy(new String[]{"manuorg", "costcenter", "costObject"}).sum("value").finish();
            // Renamed to totalvalue for the same reason on the divisor side.
            costObjectGroupDs = costObjectGroupDs.select("manuorg,costcenter,costObject,value as totalvalue");
            // 计算出除脚成本对象总和
            secondDs = secondDs.leftJoin(costObjectGroupDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(secondDs.getRowMeta().getFieldNames(), new String[]{"totalvalue"})
                    .finish();
            // Inner join of the two enriched sides. Example: left rows 30 and 70 on key K (total
            // 100) and one right row 4 on K give two joined rows, each 100 / 4 = 25.
            opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter").on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "project", divValue,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            // Same totalling without multi-factory, keyed by cost center and cost object only,
            // with manuorg written as 0L below.
            DataSet firstCostObjectGroupDs = firstDs.groupBy(new String[]{"costcenter", "costObject"}).sum("firstvalue").finish();
            firstCostObjectGroupDs = firstCostObjectGroupDs.select("costcenter,costObject,firstvalue as totalfirstvalue");
            // 计算出被除脚成本对象总和
            firstDs = firstDs.leftJoin(firstCostObjectGroupDs)
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(firstDs.getRowMeta().getFieldNames(), new String[]{"totalfirstvalue"})
                    .finish();
            DataSet costObjectGroupDs = secondDs.groupBy(new String[]{"costcenter", "costObject"}).sum("value").finish();
            costObjectGroupDs = costObjectGroupDs.select("costcenter,costObject,value as totalvalue");
            // 计算出除脚成本对象总和
            secondDs = secondDs.leftJoin(costObjectGroupDs)
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(secondDs.getRowMeta().getFieldNames(), new String[]{"totalvalue"})
                    .finish();
            opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "project", divValue,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // distinct runs after the bill columns are dropped, so the two rows of 25 in the example
        // above become one when their org and project also match.
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,project,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * 成本中心-成本中心
     *
     * @param firstDs
     * @param secondDs
     * @return
     */
    private DataSet doSubtractOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        // The same left-join subtraction as the cost-object case, keyed by cost center and
        // benefiting cost center: unmatched left rows keep firstvalue, right-only keys are
        // dropped.
        if (enableMulFactory) {
            opResult = firstDs.leftJoin(secondDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter",
                                    "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno" },
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.leftJoin(secondDs)
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter",
                                    "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno" },
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // Returns cost-center operand layout: benefcostcenter instead of costobject and project.
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum");
        return opResult;
    }

    /**
     * 成本中心-成本中心
     *
     * @param firstDs
     * @param secondDs
     * @return
     */
    private DataSet doAddOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet leftDs;
        DataSet rightDs;
        // The paired left joins keep keys from either side, summing where both sides have the key,
        // exactly as in the cost-object addition.
        if (enableMulFactory) {
            leftDs = secondDs.leftJoin(firstDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", "(case when (firstvalue + value) != null then (firstvalue + value) else value end) as value",
                                    "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", "(case when (firstvalue + value) != null then (firstvalue + value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            leftDs = secondDs.leftJoin(firstDs).on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter", "(case when (firstvalue + value) != null then (firstvalue + value) else value end) as value",
                                    "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter", "(case when (firstvalue + value) != null then (firstvalue + value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // Union then distinct before narrowing to the cost-center layout, as in the cost-object
        // addition.
        DataSet opResult = DataSetUtils.union(leftDs, rightDs).distinct();
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum");
        return opResult;
    }

    /**
     * 成本中心-成本中心
     *
     * @param firstDs
     * @param secondDs
     * @return
     */
    private DataSet doMultiplyOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // Inner join on the cost-center keys; unmatched rows are dropped and a null product
        // becomes 0.
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", FIRST_MUL_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter", FIRST_MUL_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum");
        return opResult;
    }

    /**
     * 成本中心-成本中心
     *
     * @param firstDs
     * @param secondDs
     * @return
     */
    private DataSet doDivideOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        // Row-by-row division on matched keys, unlike the cost-object division, which divides
        // totals. Example: 90 / 3 gives 30; a divisor of 0 gives 0.
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter",
                                    "(case when value != 0 and (firstvalue / value) != null then (firstvalue / value) else 0 end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter",
                                    "(case when value != 0 and (firstvalue / value) != null then (firstvalue / value) else 0 end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // Brings the quotient rows back to the common cost-center operand layout so a later
        // operator can use them.
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum");
        return opResult;
    }
}
