/*
 * Adds the field keys of a legality check result record on top of the inherited bill keys;
 * CHECKRESULTID is the only one written in mixed case, so lookups must use that exact spelling.
 */
package kd.macc.pct.common;

/**
 * 合法性检查结果属性
 *
 */
public class CheckResultProp extends BaseBillProp {

    public static final String ITEM = "item";

    public static final String RESULT= "result";

    public static final String CHECKDESC = "checkdesc";

    public static final String CHECKRESULTID = "checkResultId";

    public static final String BILLTYPE = "billtype";

    public static final String EXECUTOR = "executor";

    public static final String CALCDATE = "calcdate";

    public static final String PARAM = "param";

    public static final String RESULTDESC = "resultdesc";

    public static final String CNSMTIME = "cnsmtime";
}
