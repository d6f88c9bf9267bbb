/*
 * Holds the field keys of the calculation task detail bill, its entries and sub-entries, as shared
 * string constants on top of BaseBillProp.
 */
package kd.macc.pct.algox;

import kd.macc.pct.common.BaseBillProp;

/**
 *计算任务明细 
 *
 */
public class TaskConfigProp extends BaseBillProp{

	public static final String NUMBER = "number";//编号
	public static final String NAME = "name";//名称
	public static final String NEXTENTITY = "nextentity";
	public static final String DOCLASS="class";//执行类
	public static final String ENTITYENTRY="entryentity";//分录
	public static final String SEQ = "seq";
	public static final String SUBNAME = "subname";//名称
	/**
	 * Carries the same key text as SUBNAME, so both names address the subname field.
	 */
	public static final String item = "subname";//名称
	public static final String SUBNEXTENTITY = "subnextentity";

}
