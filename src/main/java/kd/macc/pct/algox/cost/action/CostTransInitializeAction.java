/*
 * Prepares the calculation arguments for a project cost transfer run. doExecute reads the
 * context's input args and requires a cost account id. It then loads a trimmed cost account record
 * (calc org, cost type, calc policy and its by-element flag). Next it fills in and checks the org,
 * the period dates, the currency with its amount and price precision, and the check mode. Every
 * step writes into the same args object held in a field, and the account record is loaded first
 * because the org and currency steps read it.
 */
package kd.macc.pct.algox.cost.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.pct.algox.cost.CostTransCalcArgs;
import kd.macc.pct.algox.cost.CostTransCalcTaskType;

public class CostTransInitializeAction extends AbstractCostTransCalcAction {

    private static final Log logger = LogFactory.getLog(CostTransInitializeAction.class);

    /**
     * Input args taken from the context in initCostTransParam; each later step reads and updates
     * this same object.
     */
    private CostTransCalcArgs args;

    /**
     * Cost account loaded with only the four selected fields; the org and currency steps read
     * values from it.
     */
    private DynamicObject costAcctObj;

    @Override
    protected void doExecute() {
        this.initCostTransParam();
    }

    /**
     * 初始化算法参数
     */
    private void initCostTransParam() {
        args = getContext().getInputArgs();
        // Long.compare(0, id) returns 0 only when the id equals 0, so both a missing and a zero
        // account id stop the run here.
        if (args.getCostAccountId() == null || 0L == Long.compare(0,args.getCostAccountId())) {
            throw new KDBizException(ResManager.loadKDString("执行成本计算时，请传入成本账簿参数值。","CostTransInitializeAction_0", "macc-pct"));
        }
        List<String> selectFields = new ArrayList<String>(4);
        selectFields.add("calorg");
        selectFields.add("costtype");
        selectFields.add("calpolicy");
        selectFields.add("calpolicy.calbycostelement");
        MainEntityType subCostAcctType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount", selectFields);
        costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(args.getCostAccountId(), subCostAcctType);
        // 处理组织参数
        this.checkAndInitOrg();
        // 初始化开始时间、结束时间
        this.checkAndInitPeriod();
        // 初始化币别和精度要求
        this.checkAndInitCurrency();
        // 初始化校验方法
        this.initCheckWay();
    }

    /**
     * 检查和初始化核算组织
     */
    private void checkAndInitOrg() {
        logger.info("CostTransInitializeAction");
        // A missing account record is treated the same as an account with no calc org.
        Long calOrgId = costAcctObj == null ? 0L : costAcctObj.getLong("calorg.id");
        // With no org on the account, a caller-supplied nonzero org is accepted as it is; the run
        // fails only when both the account and the args lack an org.
        if (calOrgId == null || 0L == Long.compare(0,calOrgId)) {
            if (args.getOrgId() != null && 0L != Long.compare(0,args.getOrgId())) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("执行成本计算时，请传入核算组织参数值。","CostTransInitializeAction_1", "macc-pct"));

        }
        // Otherwise the account's org fills an empty args org, and a supplied org must equal it;
        // for example, args org 100 against account org 200 throws with both ids in the message.
        if(args.getOrgId() == null || 0L == Long.compare(0,args.getOrgId())){
            args.setOrgId(calOrgId);
        }else{
            if (0 != Long.compare(args.getOrgId(), calOrgId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("执行成本计算时，传入的核算组织参数值%1$s，和账簿的核算组织%2$s不一致。",
                        "CostTransInitializeAction_2", "macc-pct"), args.getOrgId(), calOrgId));

            }
        }
    }

    /**
     * 检查和初始化期间。当期初始化
     */
    private void checkAndInitPeriod() {
        // When no period is given, the account's current period is used; a lookup result of 0
        // leaves the args period as it was, so the load below gets the original value.
        if (args.getPeriodId() == null || 0L == Long.compare(0,args.getPeriodId())) {
            long currentPeriodId = PeriodHelper.getProjectCostAccountCurrentPeriod(args.getCostAccountId());
            // 将账簿当期的期间Id写入参数中
            if (currentPeriodId != 0) {
                args.setPeriodId(currentPeriodId);
            }
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(args.getPeriodId(), "bd_period");

        // A period that cannot be loaded stops the run; otherwise its begin and end dates become
        // the calculation window in the args.
        if(period == null){
            throw new KDBizException(String.format(ResManager.loadKDString("找不到期间数据，期间ID：%s，请确认期间配置是否正确。",
                    "CostTransInitializeAction_3", "macc-pct"), args.getPeriodId()));
        }
        args.setStartDate(period.getDate("begindate"));
        args.setEndDate(period.getDate("enddate"));
    }

    /**
     * 检查和初始化币别
     */
    private void checkAndInitCurrency(){
        // A caller-supplied currency is kept; otherwise the currency comes from the account's calc
        // policy. With no policy id or no policy row, the method returns before any precision is
        // set.
        if (args.getCurrencyId() == null || 0L == Long.compare(0,args.getCurrencyId())) {
            Long calpolicy = costAcctObj.getLong("calpolicy.id");
            if(calpolicy == null || 0L == Long.compare(0,calpolicy)){
                return;
            }

            DynamicObject result = QueryServiceHelper
                    .queryOne("cal_bd_calpolicy","currency",new QFilter[]{new QFilter("id","=",calpolicy)});
            if (result == null) {
                return;
            }
            args.setCurrencyId(result.getLong("currency"));
        }
        if (args.getCurrencyId() == null) {
            return;
        }

        // Amount and price precision are both taken from the chosen currency record.
        DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(args.getCurrencyId(), "bd_currency");
        args.setAmtScale(dyo.getInt("amtprecision"));
        args.setPriceScale(dyo.getInt("priceprecision"));
    }

    private void initCheckWay(){
        // Check-only tasks get check way 0; every other task type, including full calculation,
        // gets 1.
        if(getContext().getTaskType() == CostTransCalcTaskType.CostTransCalcCheck){
            args.setCheckWay(0);
        }else{
            args.setCheckWay(1);
        }
    }

}
