/*
 * Holds the field and operation keys shared by bill entities as string constants, so that queries
 * and form code name properties in one place. Subclasses such as MatAllcoProp inherit these keys
 * and add their own.
 */
package kd.macc.pct.common.constants;

public class BaseBillProp {
    /**
     * Key of the primary id field; the helpers' QFilter lookups, such as a cost object by id,
     * match against it.
     */
    public static final String ID = "id";
    public static final String BILLNO="billno";
    public static final String ORG = "org";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String AUDITOR = "auditor";
    public static final String BILLSTATUS = "billstatus";
    public static final String AUDITDATE = "auditdate";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
    public static final String MASTERID = "masterid";
    /**
     * Key of a bill's entry row collection; SUBENTRYENTITY names the collection nested inside each
     * entry row.
     */
    public static final String ENTRYENTITY = "entryentity";
    public static final String SUBENTRYENTITY = "subentryentity";
    public static final String AMOUNT="amount";
    /**
     * 制造组织
     */
    public static final String MANUORG = "manuorg";
    /**
     * 成本中心
     */
    public static final String COSTCENTER = "costcenter";
    /**
     * 成本对象
     */
    public static final String COSTOBJECT = "costobject";
    /**
     * 成本账户
     */
    public static final String COSTACCOUNT = "costaccount";
    /**
     * 币种
     */
    public static final String CURRENCY = "currency";
    /**
     * 生产仓库
     */
    public static final String WAREHOUSE = "warehouse";
    /**
     * 生产仓位
     */
    public static final String LOCATION = "location";

    /**
     * Material version key; MatAllcoProp declares it again with the same value.
     */
    public static final String MATVERSION = "matversion";
    /**
     * 产品属性
     */
    public static final String AUXPTY = "auxpty";
    /**
     * 批号
     */
    public static final String LOTCODERULE = "lotcoderule";
    /**
     * 成本动因
     */
    public static final String COSTDRIVER = "costdriver";

    /**
     * Process cost driver key, which MatAllcoProp also declares again unchanged, so both classes
     * resolve to the same string.
     */
    public static final String PROCESS_COST_DRIVER = "processcostdriver";
    /**
     * 费用项目
     */
    public static final String EXPENSEIMTEM = "expenseitem";

    /**
     * Key benefcostcenter, kept under this name so other code can refer to it without repeating
     * the literal.
     */
    public static final String BENEFCOSTCENTER = "benefcostcenter";

    /**
     * 保存
     */
    public static final String SAVE = "save";

    /**
     * 提交
     */
    public static final String SUBMIT = "submit";
    /**
     * 撤销
     */
    public static final String UNSUBMIT = "unsubmit";
    /**
     * 审核
     */
    public static final String AUDIT = "audit";

    /**
     * 反审核
     */
    public static final String UNAUDIT = "unaudit";


}
