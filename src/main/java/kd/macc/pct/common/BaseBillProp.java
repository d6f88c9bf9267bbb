/*
 * Holds shared bill field keys and operation keys as string constants, so code names properties
 * through one place. Subclasses such as CheckResultProp inherit these keys and add their own.
 */
package kd.macc.pct.common;

public class BaseBillProp {
    /**
     * This is the same key that PctFeeTransCheckTask puts into the report page parameters and that
     * PctMutexHelper filters cost accounts by, written there as the literal "id".
     */
    public static final String ID = "id";

    public static final String BILLNO = "billno";

    /**
     * ORG and COSTACCOUNT match the parameter keys that getSourcePageParam passes to the fee
     * transfer wizard.
     */
    public static final String ORG = "org";

    public static final String CREATOR = "creator";

    public static final String MODIFIER = "modifier";

    public static final String AUDITOR = "auditor";

    public static final String BILLSTATUS = "billstatus";

    public static final String AUDITDATE = "auditdate";

    public static final String CREATETIME = "createtime";

    public static final String MODIFYTIME = "modifytime";

    public static final String MASTERID = "masterid";

    public static final String ENTRYENTITY = "entryentity";

    public static final String SUBENTRYENTITY = "subentryentity";

    public static final String AMOUNT = "amount";

    public static final String COSTCENTER = "costcenter";

    public static final String COSTOBJECT = "costobject";

    public static final String COSTACCOUNT = "costaccount";

    public static final String CALSCHEME = "calscheme";

    public static final String PERIOD = "period";

    public static final String CURRENCY = "currency";

    public static final String WAREHOUSE = "warehouse";

    public static final String LOCATION = "location";

    public static final String MATVERSION = "matversion";

    public static final String AUXPTY = "auxpty";

    public static final String LOTCODERULE = "lotcoderule";

    public static final String COSTDRIVER = "costdriver";

    public static final String EXPENSEITEM = "expenseitem";

    public static final String APPNUM = "appnum";

    public static final String BENEFCOSTCENTER = "benefcostcenter";


    // 相关操作
    public static final String SAVE = "save";

    /**
     * These are operation keys rather than field keys, but they share one class, so a new name
     * must not clash with an existing field key constant.
     */
    public static final String SUBMIT = "submit";

    public static final String UNSUBMIT = "unsubmit";

    public static final String AUDIT = "audit";

    public static final String UNAUDIT = "unaudit";
}
