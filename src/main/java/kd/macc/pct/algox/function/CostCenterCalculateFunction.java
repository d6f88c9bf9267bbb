/*
 * Evaluates a postfix arithmetic expression over cost-driver rows for one group and emits one
 * value per org, cost center and beneficiary cost center. reduce walks the token list with two
 * stacks kept in step: one holds a DataSet for each operand, and the other holds a map that is
 * either empty or has the DIGITAL key with a constant. Each operator pops the right operand and
 * then the left one, and renames the left's value to firstValue. It then calls a do* helper, which
 * joins the two sides on costcenter and benefcostcenter, plus manuorg when enableMulFactory is
 * true. The last operator's result is written back out as rows laid out by rowMeta.
 */
package kd.macc.pct.algox.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.pct.algox.utils.DatSetXUtils;

import org.apache.commons.lang3.StringUtils;

public class CostCenterCalculateFunction  extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;
	
	/**
	 * A token that is found as a substring of this string is treated as an operator, but only the
	 * four arithmetic signs have a case in reduce.
	 */
	private static final String OPERATOR = "+-*/()";
	/**
	 * Key that marks an operand as a plain constant in its type map; the map value holds the
	 * parsed number.
	 */
	private static final String DIGITAL = "DIGITAL";

	/**
	 * When either side of the join has no match the product is null, so the value becomes 0.
	 */
	private static final String FIRST_MUL_VALUE = "(case when (firstValue * value) != null then (firstValue * value) else 0 end) as value";
	/**
	 * Gives 0 when the divisor is 0 or either side is missing.
	 */
	private static final String FIRST_DIV_VALUE = "(case when value != 0 and (firstValue / value) != null then (firstValue / value) else 0 end) as value";
	
	/**
	 * Layout of both the incoming group rows and the emitted rows.
	 */
	public RowMeta rowMeta;
	
	/**
	 * Must hold "exp", the postfix token list, and "enableMulFactory"; a missing flag fails when
	 * reduce unboxes it.
	 */
	public Map<String,Object> paramMap;
	
	public CostCenterCalculateFunction(RowMeta rowMeta, Map<String,Object> param) {
		this.rowMeta = rowMeta;
		this.paramMap = param;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@SuppressWarnings({ "rawtypes", "static-access" })
	public void reduce(Iterable<RowX> rows, Collector collector) {
		DataSet ds = DatSetXUtils.getDsFromAlgoxRows(rows, null, rowMeta);
		@SuppressWarnings("unchecked")
		List<String> postfixExp = (List<String>) paramMap.get("exp");
		boolean enableMulFactory = (boolean) paramMap.get("enableMulFactory");
		Stack<DataSet> opDsStack = new Stack<>();
		Stack<Map<String, Double>> opTypeAndNumberStack = new Stack<>();
		DataSet opResult = null;
		for(String number : postfixExp){
			if(OPERATOR.indexOf(number) >= 0){
				Map.Entry<String, Double> entry = null;
				// In postfix order the right operand is on top of the stack, so it is popped
				// first, and an expression with too few operands makes pop throw
				// EmptyStackException.
				DataSet opDs = opDsStack.pop();
				Map<String, Double> opTypeMap = opTypeAndNumberStack.pop();
				String numberType1 = "";
				double number1 = 0;
				// The map has at most one entry, so this leaves DIGITAL with its constant, or an
				// empty type and 0 for a data operand.
				for (Iterator iterator = opTypeMap.entrySet().iterator(); iterator.hasNext();) {
					entry = (Entry) iterator.next();
					numberType1 = (String) ((Map.Entry) (entry)).getKey();
					number1 = ((Number) ((Map.Entry) (entry)).getValue()).doubleValue();
				}
				DataSet temDs = opDsStack.pop();
				Map<String, Double> temTypeMap = opTypeAndNumberStack.pop();
				String numberType3 = "";
				double number3 = 0;
				for (Iterator iterator = temTypeMap.entrySet().iterator(); iterator.hasNext();) {
					entry = (Entry) iterator.next();
					numberType3 = (String) ((Map.Entry) (entry)).getKey();
					number3 = ((Number) ((Map.Entry) (entry)).getValue()).doubleValue();
				}
				
				// Renaming the left value to firstValue lets both sides' amounts be told apart
				// after the join.
				temDs = temDs.executeSql("select org,manuorg,costcenter,benefcostcenter,value as firstValue");
				Map<String, Double> opResultTypeMap = new HashMap<String, Double>(16);
				
				switch (number) {
				case "+":
					//加法
					opResult = doAddOnCostCenter(temDs, opDs, enableMulFactory);
					break;
				case "-":
					//减法
					opResult = doSubtractOnCostCenter(temDs, opDs, enableMulFactory);
					break;
				case "*":
					//乘法,并且参与运算的有数字
					if (numberType3.equals(DIGITAL)) {
						opResult = doMultiplyOnDigToCostCenter(opDs, number3, false);
						break;
					} else if(numberType1.equals(DIGITAL)) {
						opResult = doMultiplyOnDigToCostCenter(temDs, number1, true);
						break;
					} else {
						//两个成本对象做乘法
						opResult = doMultiplyOnCostCenter(temDs, opDs, enableMulFactory);
					}
					break;
				case "/":
					// Only a constant divisor takes the scalar path; a constant dividend goes
					// through the dataset join.
					if (numberType1.equals(DIGITAL)) {
						opResult = doDivideOnDigToCostCenter(temDs, number1);
						break;
					} else {
						opResult = doDivideOnCostCenter(temDs, opDs, enableMulFactory);
					}
				default:
					break;
				}
				// Results are given an empty type map, so a later operator never treats an
				// intermediate result as a constant.
				if(opResult != null) {
					opDsStack.push(opResult);
					opTypeAndNumberStack.add(opResultTypeMap);
				}
			} else {
				// Each operand gets the group rows whose costdriver equals the token, and + and -
				// never read the type map, so a constant there acts only through this dataset.
				DataSet diyCostDriverDs = ds.copy().filter("costdriver = " + number);
				//判断是否costdrider维度的id
				boolean isExist = false;
				// A token counts as a constant only if it parses as a number and is not the id of
				// an existing cad_costdriver record.
				if (isInteger(number)) {
					isExist = QueryServiceHelper.exists("cad_costdriver", Long.parseLong(number));
				}
				Map<String, Double> typeMap = new HashMap<String, Double>(16);
				if (!isExist && isNumeric(number)) {//纯数字表达式
					typeMap.put(DIGITAL, Double.parseDouble(number));
				}
				opTypeAndNumberStack.push(typeMap);
				opDsStack.push(diyCostDriverDs);
			}
		}
		
		// If the expression has no operator, opResult stays null and the group emits nothing.
		if (opResult != null) {
			for (@SuppressWarnings("rawtypes")
			Iterator iterator = opResult.iterator(); iterator.hasNext();) {
				Row row = (Row) iterator.next();
				RowX targetRow = new RowX(rowMeta.getFieldCount());
				targetRow.set(rowMeta.getFieldIndex("org"), row.get("org"));
				// When the flag is off, manuorg is left unset in the emitted row.
				if (enableMulFactory) {
					targetRow.set(rowMeta.getFieldIndex("manuorg"), row.get("manuorg"));
				}
				targetRow.set(rowMeta.getFieldIndex("costcenter"), row.get("costcenter"));
				targetRow.set(rowMeta.getFieldIndex("benefcostcenter"), row.get("benefcostcenter"));
				targetRow.set(rowMeta.getFieldIndex("value"), row.getBigDecimal("value") == null ? BigDecimal.ZERO : row.getBigDecimal("value"));
				collector.collect(targetRow);
			}
		}
	}

	/**
	 * True only for a non-blank string made of digits alone, such as "101"; a sign or a decimal
	 * point makes it false.
	 */
	public static boolean isInteger(String str) {
		if (StringUtils.isBlank(str)) {
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * 判断一个字符串是否数字，包括正负整数、小数。
	 */
	public static boolean isNumeric(String str) {
		if (kd.bos.dataentity.utils.StringUtils.isBlank(str)) {
			return false;
		}
		Pattern pattern = Pattern.compile("-?[0-9]+.?[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * When the constant is 0 every row gets 0; otherwise, for example, a firstValue of 10 divided
	 * by 4 gives 2.5.
	 */
	private DataSet doDivideOnDigToCostCenter(DataSet opDs,double opValue) {
		DataSet opResult;
		if (opValue != 0) {
			opResult = opDs.executeSql("select org, manuorg, costcenter, benefcostcenter,firstValue / " + opValue + " as value");
		} else {
			opResult = opDs.executeSql("select org, manuorg, costcenter, benefcostcenter,0 as value");
		}
		return opResult;
	}

	/**
	 * isReverse selects firstValue when the dataset is the renamed left operand, and value when it
	 * is the right operand.
	 */
	private DataSet doMultiplyOnDigToCostCenter(DataSet opDs, double opValue, boolean isReverse) {
		String sql;
		if(isReverse){
		 sql = "select org, manuorg, costcenter, benefcostcenter," + opValue + " * firstValue as value";
		} else {
		 sql = "select org, manuorg, costcenter, benefcostcenter," + opValue + " * value as value";
		}
		DataSet opResult = opDs.executeSql(sql);
		return opResult;
	}

	/**
	 * The left join keeps only the minuend's keys: a key missing from the subtrahend keeps
	 * firstValue, and a key found only in the subtrahend is dropped. With first {A:10} and second
	 * {A:3, B:5} the result is {A:7}.
	 */
	private static DataSet doSubtractOnCostCenter(DataSet firstDs,
			DataSet secondDs, boolean enableMulFactory) {
		DataSet opResult;
		if (enableMulFactory) {
			opResult = firstDs.leftJoin(secondDs).on("manuorg", "manuorg")
					.on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter","(case when (firstValue - value) != null then (firstValue - value) else firstValue end) as value"})
					.finish();
		} else {
			// Without the flag, manuorg is not a join key and every result row gets 0 for it.
			opResult = firstDs.leftJoin(secondDs).on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter","(case when (firstValue - value) != null then (firstValue - value) else firstValue end) as value"})
					.finish();
		}
		return opResult;
	}

	/**
	 * Joins in both directions and unions the two results, so keys from either side survive and an
	 * unmatched key keeps its own amount. distinct then collapses the duplicate row that a matched
	 * key produces from both joins, so first {A:10} and second {A:3, B:5} give A 13 and B 5.
	 */
	private static DataSet doAddOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
		DataSet leftDs;
		DataSet rightDs;
		if (enableMulFactory) {
			leftDs =  secondDs.leftJoin(firstDs)
					.on("manuorg", "manuorg")
					.on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter","(case when (firstValue + value) != null then (firstValue + value) else value end) as value"})
					.finish();

			rightDs =  firstDs.leftJoin(secondDs)
					.on("manuorg", "manuorg")
					.on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter","(case when (firstValue + value) != null then (firstValue + value) else firstValue end) as value"})
					.finish();	
		} else {
			leftDs =  secondDs.leftJoin(firstDs)
					.on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[]{"org", "0 as manuorg", "costcenter", "benefcostcenter","(case when (firstValue + value) != null then (firstValue + value) else value end) as value"})
					.finish();
			rightDs =  firstDs.leftJoin(secondDs)
					.on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[]{"org", "0 as manuorg", "costcenter", "benefcostcenter","(case when (firstValue + value) != null then (firstValue + value) else firstValue end) as value"})
					.finish();
		}
		DataSet opResult = leftDs.union(rightDs).distinct();
		return opResult;
	}

	/**
	 * Uses the same two-way join as addition, but an unmatched key gets 0, so first {A:2} and
	 * second {A:3, B:5} give A 6 and B 0.
	 */
	private static DataSet doMultiplyOnCostCenter(DataSet firstDs,
			DataSet secondDs, boolean enableMulFactory) {
		DataSet leftDs;
		DataSet rightDs;
		if (enableMulFactory) {
			leftDs = secondDs.leftJoin(firstDs)
					.on("manuorg", "manuorg")
					.on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter",FIRST_MUL_VALUE})
					.finish();

			rightDs = firstDs.leftJoin(secondDs)
					.on("manuorg", "manuorg")
					.on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", FIRST_MUL_VALUE})
					.finish();
		} else {
			leftDs = secondDs.leftJoin(firstDs)
					.on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[]{"org", "0 as manuorg", "costcenter", "benefcostcenter", FIRST_MUL_VALUE})
					.finish();

			rightDs = firstDs.leftJoin(secondDs)
					.on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[]{"org", "0 as manuorg", "costcenter", "benefcostcenter", FIRST_MUL_VALUE})
					.finish();
		}
		DataSet opResult = leftDs.union(rightDs).distinct();
		return opResult;
	}

	/**
	 * Only the dividend's keys are kept, and a key with no divisor or a divisor of 0 yields 0.
	 */
	private static DataSet doDivideOnCostCenter(DataSet firstDs,
			DataSet secondDs, boolean enableMulFactory) {
		DataSet opResult;
		if (enableMulFactory) {
			opResult = firstDs.leftJoin(secondDs)
					.on("manuorg", "manuorg")
					.on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", FIRST_DIV_VALUE})
					.finish();
		} else {
			opResult = firstDs.leftJoin(secondDs)
					.on("costcenter", "costcenter")
					.on("benefcostcenter", "benefcostcenter")
					.select(new String[]{"org", "0 as manuorg", "costcenter", "benefcostcenter", FIRST_DIV_VALUE})
					.finish();
		}
		return opResult;
	}
}
