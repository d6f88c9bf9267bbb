/*
 * Collects entity keys as string constants so code across the project refers to forms, bills and
 * reports by one name each. The keys span several applications, told apart by the prefix before
 * the first underscore. Each constant is a compile-time string, so users in other classes get the
 * value inlined and must be recompiled when one changes. The fee transfer wizard key in the
 * trailing block has the same value as ENTITY in PctFeeTransCheckTask. The cost transfer wizard
 * key is the entity key that PctMutexEnum.COST_TRANSFER locks on.
 */
package kd.macc.pct.common;

/**
 * 实体常量
 */
public class EntityConstants {

    /**
     * ENTITY_BD_MATCOSTINFO further down holds the same key, so both names point to one entity.
     */
    public static final String ENTITY_CAD_MATCOSTINFO = "cad_matcostinfo";
    public static final String ENTITY_CAD_SUBELEMENT = "cad_subelement";
    public static final String ENTITY_MFGFEEALLOC_COSTCENTER = "cad_mfgfeeallocco";
    public static final String ENTITY_CAL_SYSCTRLENTITY  = "cal_sysctrlentity";
    public static final String ENTITY_BD_PERIOD  = "bd_period";
    public static final String ENTITY_CAD_FACTNEDOUTPUTBILL  = "cad_factnedoutputbill";
    public static final String ENTITY_CAD_PLANNEDOUTPUTBILL = "cad_plannedoutputbill";
    public static final String ENTITY_BOS_COSTCENTER = "bos_costcenter";
    public static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";
    public static final String ENTITY_SCA_RESOURCEUSE = "sca_resourceuse";
    public static final String ENTITY_PCT_RESOURCEUSE = "pct_resourceuse";
    public static final String ENTITY_SCA_TASKCONFIG = "sca_taskconfig";
    /**
     * PctFeeTransCheckTask opens this as a bill page to show the check report, passing the
     * engine's check result id as its id parameter.
     */
    public static final String ENTITY_PCT_CALCREPORT = "pct_calcreport";
    public static final String ENTITY_PCT_CALCREPORTDETAIL = "pct_calcreportdetail";
    public static final String ENTITY_SCA_CHECKCONFIG = "sca_checkconfig";
    public static final String ENTITY_SCA_TASKRECORD = "sca_taskrecord";
    public static final String ENTITY_PCT_TASKRUNNING = "pct_taskrunning";
    public static final String ENTITY_SCA_MATALLOC = "sca_matalloc";
    /**
     * PctMutexHelper loads the name field of this entity by id to put the cost account's name into
     * mutex error messages.
     */
    public static final String ENTITY_CAL_BD_COSTACCOUNT  = "cal_bd_costaccount";
    public static final String ENTITY_ACA_STARTSTDCOST = "aca_startstdcost";
    public static final String ENTITY_SCA_MATALLOCSTD = "sca_matallocstd";
    public static final String ENTITY_CAL_COSTRECORD_SUBENTITY = "cal_costrecord_subentity";
    public static final String ENTITY_CAL_COSTADJUST_SUBENTITY = "cal_costadjust_subentity";
    public static final String ENTITY_SCA_MATUSECOLLECT = "sca_matusecollect";
    public static final String ENTITY_COSTTYPE  = "cad_costtype";
    /**
     * This key is distinct from ENTITY_CAD_SUBELEMENT at the top, so the two constants name
     * different entities.
     */
    public static final String ENTITY_CAD_SUBELEMENT_MATERIAL  = "cad_subelement_material";
    /**
     *产品所属核算组
     */
    public static final String ENTITY_CAD_PRODUCTINTOGROUP  = "cad_productintogroup";
    /**
     * 成本对象(模型)
     */
    public static final String ENTITY_CAD_COSTOBJECT = "cad_costobject";
    /**
     * 成本对象(F7)
     */
    public static final String ENTITY_CAD_COSTOBJECTF7 = "cad_costobjectf7";
    /**
     *物料
     */
    public static final String ENTITY_BD_MATERIAL  = "bd_material";
    /**
     * 成本对象规则(模型)
     */
    public static final String ENTITY_CAD_COSTOBJECTRULE = "cad_costobjectrule";
    public static final String ENTITY_IM_MDC_MFTPROORDER = "im_mdc_mftproorder";
    public static final String ENTITY_POM_MFTORDER_F7 = "pom_mftorder_f7";
    public static final String ENTITY_POM_MFTORDER = "pom_mftorder";
    public static final String ENTITY_MDC_MFTMANUINBILL = "im_mdc_mftmanuinbill";
    public static final String ENTITY_IM_PRODUCTINBILL = "im_productinbill";
    public static final String ENTITY_MDC_MFTREQOUTBILL = "mdc_mftreqoutbill";
    public static final String ENTITY_IM_MATERIALREQOUTBILL = "im_materialreqoutbill";
    public static final String ENTITY_BD_ACCOUNTINGSYS = "bd_accountingsys";
    public static final String ENTITY_CAL_CLOSEACCOUNTTABLE = "cal_closeaccounttable";
    public static final String ENTITY_PCT_CALCRESULT = "pct_calcresult";
    /**
     * This duplicates the value of ENTITY_CAD_MATCOSTINFO, so either constant loads the same
     * entity.
     */
    public static final String ENTITY_BD_MATCOSTINFO = "cad_matcostinfo";
    public static final String ENTITY_CAD_CALCEFFECTIVERESULT = "cad_calceffectiveresult";
    public static final String ENTITY_BD_CURRENCY = "bd_currency";
    public static final String ENTITY_CAD_DEBUGSETTING = "cad_debugsetting";
    public static final String ENTITY_BOS_ORG = "bos_org";
    public static final String ENTITY_CAL_CALCULATEOUTRPT ="cal_calculateoutrpt";
    public static final String ENTITY_CAD_CALCSIMULATIONRESULT = "cad_calcsimulationresult";
    /**
     * INV_TYPE and the AUX_ and COST_CENTER_ keys below drop the ENTITY_ prefix, so search by
     * value as well as by naming pattern when looking one up.
     */
    public static final String INV_TYPE = "bd_invtype";
    /** 辅助属性 */
    public static final String AUX_TYPE = "bd_auxproperty";
    public static final String AUX_VALUE = "bd_flexauxprop";
    /** 辅助资料详情 */
    public static final String AUX_DETAIL = "bos_assistantdata_detail";
    public static final String COST_CENTER_MAT_ALLOC = "cad_costcenteralloc";

    // 项目成本计算结果汇总报表
    public static final String ENTITY_PCT_COSTREPORT = "pct_costreport";
    // 项目成本计算结果明细报表
    public static final String ENTITY_PCT_COSTREPORTDETAIL = "pct_costreportdetail";
    // 项目费用结转结果报表
    public static final String ENTITY_PCT_FEETRANSRESULT = "pct_feetransresult";
    // 项目费用结转向导
    public static final String ENTITY_PCT_FEETRANSWIZARDS = "pct_feetranswizards";
    // 项目销售成本分配
    public static final String ENTITY_PCT_MATALLOC = "pct_matalloc";
    // 车间投入归集
    public static final String ENTITY_PCT_COSTCENTERINALLOC = "pct_costcenterinalloc";
    // 项目成本结转结果报表
    public static final String ENTITY_PCT_COSTTRANRESULT = "pct_costtranresult";
    // 项目成本结转向导
    public static final String ENTITY_PCT_COSTRANSWIZARDS = "pct_costranswizards";
    // 期初项目
    public static final String ENTITY_PCT_INIT = "pct_init";
    // 车间分配
    public static final String ENTITY_PCT_COSTCENTERALLOC = "pct_costcenteralloc";
}
