/*
 * Holds the field keys of the calculation record bill as string constants so code reads and writes
 * those fields through one shared name; BaseBillProp is extended for its own keys.
 */
package kd.macc.pct.algox;

import kd.macc.pct.common.BaseBillProp;

/**
 *执行计算记录单
 *
 */
public class CalcReportProp extends BaseBillProp{

	public static final String ITEM = "item";
	public static final String RESULT = "result";//结果（成功，失败）
	public static final String CHECKDESC = "checkdesc";//检查项描述
	public static final String CHECKRESULTID = "checkResultId";//检查结果id
	public static final String BILLTYPE = "billtype";//计算类型
	public static final String EXECUTOR = "executor";//执行人
	public static final String CALCDATE = "calcdate";//执行时间
	public static final String PARAM = "param";//查询参数
	public static final String RESULTDESC = "resultdesc";//执行结果
	public static final String SUBNEXTENTITY = "subnextentity";
	public static final String SUBPARAM = "subparam";//执行参数
	/**
	 * CNSMTIME and USETIME share the elapsed-time description but are separate keys; the entry row
	 * stores cnsmtime while the header stores usetime.
	 */
	public static final String CNSMTIME = "cnsmtime";//耗时
	public static final String SEQ = "seq";//序号
	public static final String CALCREPORTID = "calcReportId";//执行记录ID
	/**
	 * RESULTDESC and BIGTEXT share a description but are distinct field keys.
	 */
	public static final String BIGTEXT = "bigtext";//执行结果
	public static final String USETIME = "usetime";//耗时
	public static final String TYPE = "type";//类型
	public static final String PROGRESS = "progress";//百分比
}
