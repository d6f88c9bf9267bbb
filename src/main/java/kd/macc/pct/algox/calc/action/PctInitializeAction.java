/*
 * Validates the cost calculation input arguments and fills in any that are missing, before later
 * actions run. doExecute loads the cost account record once into costAcctObj. It then runs the
 * org, period, currency, cost type and check-way steps in a fixed order, and each step reads and
 * updates the shared args object. The order matters: the period lookup filters on the org id that
 * checkAndInitOrg settles, and the currency and cost type steps read costAcctObj. For fee-transfer
 * calculation tasks it also loads the configured check-item warning levels into the context.
 */
package kd.macc.pct.algox.calc.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.pct.algox.calc.PctCalcTaskType;
import kd.macc.pct.algox.calc.PctCostCalcArgs;

/**
 * @Description 项目成本计算初始化action
 */
public class PctInitializeAction  extends AbstractPctCalcAction {

	private static final Log logger = LogFactory.getLog(PctInitializeAction.class);
	
	private static final String CARRYNOTINAMT = "carrynotinamt";//是否自动化结转已到货未入库金额
	
	private static final String WIPCOSTIN_BIND_CUSTOM = "wipcostinbindcustom";//委外加工绑定客户项目生成在制品成本
	
	private static final String WIPCOSTIN_ALLOC = "wipcostinalloc";//生成的在制品入库金额方式
	
	/**
	 * Taken from the context at the start of doExecute; every step below reads and updates this
	 * object in place.
	 */
	private PctCostCalcArgs args;//参数
	
	/**
	 * Holds only the calorg, costtype, calpolicy and calpolicy.calbycostelement fields; it is set
	 * once per run and read by the org, currency and cost type steps.
	 */
	private DynamicObject costAcctObj;  //账簿信息
	
	/**
	 * 实现对应的计算动作
	 */
	@Override
	protected void doExecute() {
		args = getContext().getInputArgs();  //输入参数
		// A null or zero cost account id stops the run before any lookup, because every later step
		// depends on the account.
		if(null==args.getCostAccountId() || Long.compare(0, args.getCostAccountId()) == 0){
			throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入成本账簿参数值。", "PctInitializeAction_0", "macc-pct"));
		 }
		//1.获取成本账簿为核算组织字段
		List<String> selectFields = new ArrayList<String>(4);
        selectFields.add("calorg");
        selectFields.add("costtype");
        selectFields.add("calpolicy");
        selectFields.add("calpolicy.calbycostelement");
        // The sub-entity type limits the cached load to the four fields listed above.
        MainEntityType subCostAcctType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount",
                selectFields);
        costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(args.getCostAccountId(), subCostAcctType);
        
		//2.校验并初始化核算组织 参数和账簿中核算组织不一致则报错，参数和账簿中都为空 也报错
		checkAndInitOrg();   
		//3.校验初始化期间
		checkAndInitPeriod();
		//4.校验初始化币别
		checkAndInitCurrency();
		//5.校验初始化成本类型
		checkAndInitCostType();
		//6.校验初始化检查方式 默认检查
		initCheckWay();
		
		// Warning levels are loaded only for fee-transfer calculation, and only after all args are
		// settled.
		if(getContext().getTaskType()== PctCalcTaskType.FeeTransCalc){
			initCalcCheck();
			setInitParam();
		}
		
	}

	private void setInitParam(){
		
	}
	
	private void initCalcCheck(){
		//获取校验任务，并配置层级级别
		QFilter filter=new QFilter("caltype","=", "pct_feetrans_in");// 计算类型
		filter.and("entryentity.isenable", "=", Boolean.TRUE);// 是否启用
		filter.and("appnum", "=", "pct");
		DataSet resultDs=QueryServiceHelper.queryDataSet("checktask", "cad_checktask",
				"entryentity.checkitem.number as checkitemnum,entryentity.level as level",
				new QFilter[] { filter }, null);
		// If two rows share a check item number, the later row overwrites the earlier one in the
		// map.
		for(Row row:resultDs){
			getContext().getCalcCheckWarnLevelMap().put(row.getString("checkitemnum"), row.getString("level"));
		}
	}
	/**
	 * @Description: 描述 校验并初始化核算组织
	 *
	 */
	private void  checkAndInitOrg() {
		logger.info("PctInitializeAction");
		// A missing account yields 0, so it is treated the same as an account with no org.
		Long calOrgId = costAcctObj == null ? 0L :  costAcctObj.getLong("calorg.id");
		// Rules: if the account has no org, args must already carry one; if args has none, the
		// account org is copied in; if both are set, they must match. Example: args 0 and account
		// 100 gives args 100; args 200 and account 100 throws.
		if(calOrgId==null || Long.compare(0, calOrgId) == 0){
			if(args.getOrgId()==null || Long.compare(0, args.getOrgId()) == 0){
				throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入核算组织参数值。", "PctInitializeAction_1", "macc-pct"));
			}
			return;
		}
		if(args.getOrgId()==null || Long.compare(0, args.getOrgId()) == 0){
			args.setOrgId(calOrgId);
			return;
		}
		if(Long.compare(args.getOrgId(), calOrgId) != 0){
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("执行成本计算时，传入的核算组织参数值%1$s，和账簿的核算组织%2$s不一致。", "PctInitializeAction_2", "macc-pct"),args.getOrgId(),calOrgId));
		}
	}
	/**
	 * @Description: 描述 校验并初始化期间
	 */
	private void checkAndInitPeriod() {
		//未传入期间时从结账表取当前期间
		if(args.getPeriodId()==null || Long.compare(0, args.getPeriodId()) == 0){
			// Falls back to the current period in cal_sysctrlentity for this org and cost account;
			// if no row is found, the period stays empty and the check below throws.
			QFilter qfOrg = new QFilter("org", "=", args.getOrgId());
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", args.getCostAccountId());
            DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
                    "id,entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
            if(sysCtrlEntity!=null){
            	args.setPeriodId(sysCtrlEntity.getLong("currentperiod"));
            }
		}
		if(args.getPeriodId()==null || Long.compare(0, args.getPeriodId()) == 0){
			throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入期间参数值。", "PctInitializeAction_3", "macc-pct"));
		}
		// The start date, end date and neighbouring period ids are all derived from the resolved
		// period.
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(args.getPeriodId(), "bd_period");
		args.setStartDate(period.getDate("begindate"));
		args.setEndDate(period.getDate("enddate"));
		args.setNextPeriodId(PeriodHelper.getNextPeriodId(args.getPeriodId()));
		args.setPrePeriodId(PeriodHelper.getPrePeriodId(args.getPeriodId()));
	}
	/**
	 * @Description: 描述 校验并初始化币别
	 */
	private void  checkAndInitCurrency() {
		// A missing currency defaults to the calc policy's currency; if the account has no policy,
		// the currency stays unset and the precision scales are left untouched.
		if(args.getCurrencyId()==null || Long.compare(0, args.getCurrencyId()) == 0){
			Long calpolicy = costAcctObj.getLong("calpolicy.id");
			if(calpolicy==null || Long.compare(0, calpolicy) == 0){
				return;
			}
			DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
            		new QFilter[] { new QFilter("id", "=", calpolicy) });
			args.setCurrencyId(result.getLong("currency"));
		}
		// The currency's amount and price precisions become the scales used for amounts and
		// prices.
		if(args.getCurrencyId()!=null){
			DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(args.getCurrencyId(), "bd_currency");
			//初始设置精度
			args.setAmtScale(dyo.getInt("amtprecision"));

			args.setPriceScale(dyo.getInt("priceprecision"));
			
		}
	}
	/**
	 * @Description: 描述 校验并初始化成本类型
	 */
	private void  checkAndInitCostType() {
		// The cost type always comes from the account's costtype.masterid and overwrites any value
		// already in args.
		Long costTypeId = costAcctObj.getLong("costtype.masterid");
		args.setCostTypeId(costTypeId);
	}
	
    /**
     * @Description: 初始化检查方式 
     */
	private void initCheckWay() {
		// The check way is 0 only for the fee-transfer check task; every other task type gets 1.
		if(getContext().getTaskType()== PctCalcTaskType.FeeTransCalcCheck){
			args.setCheckWay(0);
		}else{
			args.setCheckWay(1);
		}
	}
    
}
