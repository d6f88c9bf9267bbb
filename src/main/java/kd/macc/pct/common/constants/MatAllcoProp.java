/*
 * Field keys of the material allocation bill. The class extends BaseBillProp so that shared keys
 * and bill-specific keys are reachable through one class. Several constants declare inherited
 * names again with identical strings; this hides the parent field but leaves the value the same.
 */
package kd.macc.pct.common.constants;

public class MatAllcoProp extends BaseBillProp {
    /**
     * 业务日期
     */
    public static final String BIZDATE = "bizdate";

    /**
     * 会计期间
     */
    public static final String PERIOD = "period";

    /**
     * 业务类型
     */
    public static final String BIZTYPE = "biztype";

    /**
     * 按物料汇总
     */
    public static final String MATCOLLECT = "matcollect";

    /**
     * 使用数量
     */
    public static final String USEQTY = "useqty";

    /**
     * 使用金额
     */
    public static final String USEAMOUNT = "useamount";

    /**
     * 分配状态
     */
    public static final String ALLOCSTATUS = "allocstatus";

    /**
     * 分配类型
     */
    public static final String ALLOCTYPE = "alloctype";

    /**
     * 分配人
     */
    public static final String ALLOCTOR = "alloctor";

    /**
     * 分配日期
     */
    public static final String ALLOCATEDATE = "allocatedate";

    /**
     * 使用类别
     */
    public static final String USETYPE = "usetype";

    /**
     * Key of the material cost info field.
     */
    public static final String MATCOSTINFO = "matcostinfo";

    /**
     * Same string as the inherited AUDITDATE, but under a different constant name.
     */
    public static final String AUDIT_DATE = "auditdate";

    public static final String VOUCHERNUM = "vouchernum";

    public static final String PROCESS_COST_DRIVER = "processcostdriver";

    public static final String MATERIAL = "material";

    public static final String MATVERSION = "matversion";

    public static final String AUXPTY = "auxpty";

    public static final String WAREHOUSE = "warehouse";

    public static final String LOCATION = "location";

    public static final String COSTOBJECT = "costobject";

    public static final String LOTCODERULE = "lotcoderule";

    public static final String UNIT = "unit";
    
    /**
     * Same value as the inherited ENTRYENTITY, so both constants name the same entry collection.
     */
    public static final String ENTRY_ENTITY = "entryentity";
    /**
     * 供应物料
     */
    public static final String SUBMAT = "submat";

    /**
     * 成本对象明细
     */
    public static final String COSTOBEJCTENTRY = "costobejctentry";

    public static final String QTY = "qty";

    public static final String PRICE = "price";

    public static final String AMOUNT = "amount";

    /**
     * The string is subcostobejct while the constant name ends in ENTRY; lookups match the string,
     * not the constant name.
     */
    public static final String SUBCOSTOBEJCTENTRY = "subcostobejct";

    public static final String PROBILL = "probill";

    public static final String PROBILLROW = "probillrow";

    /**
     * Key of the allocation value field.
     */
    public static final String ALLOCVALUE = "allocvalue";

    public static final String SUBENTRYENTITY = "subentryentity";

    public static final String ELEMENT = "element";

    public static final String SUBELEMENT = "subelement";

    public static final String STANDARDCOST = "standardcost";

    public static final String STANDARDAMT = "standardamt";

    /**
     * Application number key, the same literal as the appnum that PctCostAccountHelper filters on
     * with the value pct.
     */
    public static final String APPNUM = "appnum";

    public static final String SRCBILLTYPE = "srcbilltype";

    /**
     * Allocation dimension key; PctMatAllocHelper reads this property from the bill and sends it
     * to the allocation service in a map keyed by bill id.
     */
    public static final String ALLOCDIM = "allocdim";
}
