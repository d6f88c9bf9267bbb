/*
 * Runs a wizard form for project cost transfer. The user picks an accounting org, a cost book and
 * a period, then either starts an asynchronous calculation task or opens a validity-check form;
 * both receive the same JSON parameter string built from those three fields after the same
 * validation chain. The org and book pickers are narrowed to permitted accounting orgs and to a
 * book filter keyed on the chosen org. Changing the org reloads all defaults, and changing the
 * book fills a missing org and moves the period to the book's current period. A filter grid over
 * project master data fills the entry grid with matching projects. Its condition is stored as JSON
 * in the "projectfilter" field before a scheme is saved and restored after one is selected.
 */
package kd.macc.pct.formplugin.calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.enums.ValidityCheckTypeEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.algox.TerminalCalcCheck;
import kd.macc.pct.algox.utils.PctAlgoxTimeUtils;
import kd.macc.pct.algox.utils.TaskHelper;
import kd.macc.pct.common.PctMutexEnum;
import kd.macc.pct.common.PctMutexHelper;
import kd.macc.pct.common.TerminalCalcEnum;
import kd.macc.pct.common.utils.PctCostAccountHelper;
import kd.macc.pct.formplugin.SchemeSettingPlugin;

import net.sf.json.JSONObject;

public class PctFeetransWizardsPlugin extends SchemeSettingPlugin
{

	private static final String FILTER_GRID_AP_KEY = "filtergridap";
	private static final String ENTRY_ENTITY_KEY = "entryentity";

   public PctFeetransWizardsPlugin()
   {
      // The three keys are the header fields that the rest of this class reads, validates and
      // resets. How the scheme-setting base class uses them is decided there.
      super(null, Arrays.asList(new String[] { "org", "costaccount", "period" }), false);
   }


   @Override
   public void registerListener(EventObject e)
   {
	   super.registerListener(e);
   	   
	   BasedataEdit orgControl = (BasedataEdit)this.getControl("org");
	   // Limits the org picker to the ids from getHasPermAccountOrgIds. setFilter replaces
	   // whatever filter the list parameter already had, so this is the only org filter applied.
	   orgControl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
		   ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		   ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
		   List<Long> hasPermAccountOrgIds = getHasPermAccountOrgIds();
		   QFilter orgIdsFilter = new QFilter("id","in",hasPermAccountOrgIds);
		   listFilterParameter.setFilter(orgIdsFilter);                             
    });
	   
	   BasedataEdit costAccount = (BasedataEdit)this.getControl("costaccount");   
	   costAccount.addBeforeF7SelectListener(beforeF7SelectEvent ->{
			ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			List<QFilter> filters = filterParameter.getQFilters();

       		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
       		// The book filter below needs the org's primary key, so opening the book picker with
       		// no org shows a tip and cancels the picker instead of listing every book.
       		if(org == null) {
       			this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
       	                 "PctFeetransWizardsPlugin_0", "macc-pct", new Object[0]));
       			beforeF7SelectEvent.setCancel(true);
       			return ;
       		}
 
			// Unlike the org picker, this adds to the QFilters already on the list parameter, so
			// filters set elsewhere stay in force.
			filters.add(StartCostHelper.getEndInitCostAccountIdsFilter((Long)org.getPkValue(),"pct"));
      });	   
   }


   @Override
   public void click(EventObject evt)
   {
      super.click(evt);

      Control source = (Control)evt.getSource();
   }

   @Override
   public void beforeBindData(EventObject e)
   {
      super.beforeBindData(e);
      initData();
   }



   protected String getBillEntityId()
   {
      return this.getView().getEntityId();
   }

   @Override
   public void afterDoOperation(AfterDoOperationEventArgs e)
   {
      super.afterDoOperation(e);
      // Follow-up work runs only after an operation reports success. A null or failed result
      // leaves the form untouched.
      if(e.getOperationResult() == null || !e.getOperationResult().isSuccess())
      {
         return;
      }
      String operateKey = e.getOperateKey();
      switch(operateKey)
      {
         case "calc":
            doCalc();
            break;
         case "check":
            doCheck();
            break;
		case "projectserch":
			loadProjectDataToEntry(); // 从过滤条件表格加载数据到分录
			break;

         default:
            break;
      }
   }

   @Override
   public void propertyChanged(PropertyChangedArgs e)
   {
      super.propertyChanged(e);
      String proName = e.getProperty().getName();
      switch(proName) {
         // Re-running initData here recalculates the book, period and close flag for the new org,
         // so no stale book from another org stays selected.
         case "org":
	     	  this.initData();
	     	  break;
         case "costaccount":
         	// The org is filled before the period because setPeriod returns early while the org is
         	// empty.
         	setOrgByCostAccount();
        	 setPeriod();//切换成本账簿，自动切换会计会计期间;
             break;
         default:
           break; 
      }
   }
   
   
   
   private void doCalc()
   {
	   // Validation must pass before anything else. setPeriod then replaces the chosen period with
	   // the book's current period whenever one is found, so the calculation runs for that period
	   // rather than for an older one the user picked.
	   if (!conditionVilidator(TerminalCalcEnum.TERMINAL_CALC)) {
	           return;
	       }
	       setPeriod();

		   DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		   String orgName = org.getLocaleString("name").getLocaleValue();

	       //互斥锁
		   DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
		   Long costAccountId = costAccount.getLong("id");
		   try {
	           //互斥检查
	           String lockErrStr = PctMutexHelper.requireMutex(PctMutexEnum.CALC_CALCULATE, costAccountId);
	           if (StringUtils.isNotEmpty(lockErrStr)) {
	               this.getView().showErrorNotification(String.format(lockErrStr, orgName));
	               return;
	           }
	           // 构造calcParam
			   String calcParam = buildCalcParam();
			   if(CadEmptyUtils.isEmpty(calcParam)){
				   this.getView().showErrorNotification(ResManager.loadKDString("没有符合条件的核算范围，不能继续期末成本结算。",
							"PctFeetransWizardsPlugin_2", "macc-pct", new Object[0]));
			   	   return;
			   }
			   JSONObject calcParamJs = JSONObject.fromObject(calcParam);
		      //提交异步任务
	          Long calcTaskConfigId = TerminalCalcCheck.FEETRANSTASK;
	          // The task parameter is the same JSON as the check path, plus checkConfigId 0. It is
	          // submitted under the task config TerminalCalcCheck.FEETRANSTASK.
	          calcParamJs.accumulate("checkConfigId", 0L);
	          TaskHelper.startTask(this.getView(), this.getModel(), calcTaskConfigId, calcParamJs.toString(), "2");

	      } catch (Exception e) {
	          // Any exception after the lock is taken releases it before being rethrown as a
	          // business exception with the same message.
	          PctMutexHelper.releaseMutex(PctMutexEnum.CALC_CALCULATE, costAccountId);
	          throw new KDBizException(e.getMessage());
	      }
   }

    private void doCheck()
    {//合法性检查 （cad_checktasksetting）

		if (!conditionVilidator(TerminalCalcEnum.TERMINAL_CHECK)) {
			return;
		}
		// Uses the same parameter string as the calculation, so the check form sees exactly the
		// scope a calculation would use. That form opens in a new main tab with check type
		// CHECK_TER.
		String checkParam = buildCalcParam();
		if(CadEmptyUtils.isEmpty(checkParam)){
			this.getView().showErrorNotification(ResManager.loadKDString("没有符合条件的核算范围，不能继续合法性检查。",
					"PctFeetransWizardsPlugin_3", "macc-pct", new Object[0]));
			return;
		}
		FormShowParameter lsp = new FormShowParameter();
		lsp.setFormId("cad_checktasksetting");
		lsp.setCustomParam("checktype", ValidityCheckTypeEnum.CHECK_TER.getValue());
		lsp.setCustomParam("calcParam", checkParam);
		lsp.setCustomParam("calType","pct_terminalcalwizards");
		lsp.setCaption(ResManager.loadKDString("项目费用结转合法性检查",
				"PctFeetransWizardsPlugin_4", "macc-pct", new Object[0]));
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(lsp);
    }

	/**
	 * Precondition: org and costaccount are set, since both are dereferenced without null checks;
	 * both callers validate first. The org is sent by its masterid and the book by its id. The
	 * period id and its begin and end dates, formatted "yyyy-MM-dd HH:mm:ss", are added only when
	 * a period is present.
	 */
	private String buildCalcParam() {
		JSONObject calcParamJs = new JSONObject();
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		calcParamJs.accumulate("org", org.getLong("masterid"));
		DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
		calcParamJs.accumulate("costaccount", costAccount.getLong("id"));

		DynamicObject period = (DynamicObject)this.getModel().getValue("period");
		if (period != null) {
			calcParamJs.accumulate("period", period.getLong("id"));
			calcParamJs.accumulate("startDate", PctAlgoxTimeUtils.formatDate(period.getDate("begindate"),"yyyy-MM-dd HH:mm:ss"));
			calcParamJs.accumulate("endDate", PctAlgoxTimeUtils.formatDate(period.getDate("enddate"),"yyyy-MM-dd HH:mm:ss"));
		}

		return calcParamJs.toString();
	}

	// 核算参数校验
	private boolean conditionVilidator(TerminalCalcEnum terminalType) {
		// The checks short-circuit in the order org, book, period, so only the first failure is
		// reported. Each message is prefixed with the operation name.
		String operationName = getOperationName(terminalType);
		return validateOrg(operationName)
				&& validateCostAccount(operationName)
				&& validatePeriod(operationName);
	}

	private String getOperationName(TerminalCalcEnum terminalType) {
		// Only TERMINAL_CALC yields the calculation prefix. Any other type gets the validity-check
		// prefix.
		if (TerminalCalcEnum.TERMINAL_CALC.getValue().equals(terminalType.getValue())) {
			return ResManager.loadKDString("计算失败。",
					"PctFeetransWizardsPlugin_5", "macc-pct", new Object[0]);
		} else {
			return ResManager.loadKDString("合法性检查失败。", "PctFeetransWizardsPlugin_6", "macc-pct", new Object[0]);
		}
	}

	private boolean validateOrg(String operationName) {

		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s核算组织为空。",
					"PctFeetransWizardsPlugin_7", "macc-pct", new Object[0]), operationName));
			return false;
		}
		return true;
	}

	private boolean validateCostAccount(String operationName) {

		DynamicObject acct = this.getModel().getDataEntity().getDynamicObject("costaccount");
		if (acct == null) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s成本账簿为空。",
					"PctFeetransWizardsPlugin_8", "macc-pct", new Object[0]), operationName));
			return false;
		}

		// The form value alone is not trusted: the book is reloaded from cache and rejected if it
		// no longer exists or its enable flag is false. Only then is the "pct" initialisation
		// state checked.
		DynamicObject costaccountDyn = BusinessDataServiceHelper.loadSingleFromCache(acct.getLong("id"), "cal_bd_costaccount");
		if (costaccountDyn == null || !costaccountDyn.getBoolean("enable")) {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("%s账簿不存在或被禁用，请重新选择。",
							"PctFeetransWizardsPlugin_9", "macc-pct", new Object[0]), operationName));
			return false;
		}
		// 是否已结束成本初始化
		boolean isInit = StartCostHelper.isInit((Long)acct.getPkValue(), "pct");
		if (!isInit) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s账簿未结束初始化。",
					"PctFeetransWizardsPlugin_10", "macc-pct", new Object[0]), operationName));
			return false;
		}
		return true;
	}

	private boolean validatePeriod(String operationName) {
		DynamicObject period = this.getModel().getDataEntity().getDynamicObject("period");
		if (period == null) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s核算期间为空。",
					"PctFeetransWizardsPlugin_11", "macc-pct", new Object[0]), operationName));
			return false;
		}
		return true;
	}


	// 默认会计期间为当前会计期间
	private void setPeriod() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
		if (org == null || costaccount == null ) {
			return;
		}

		Long costAccountId = costaccount.getLong("id");
		// A null or 0 id means the book has no current period, and the field is left as it is. The
		// period is written only when it differs from the current one, which avoids a needless
		// value change.
		Long currentPeriodId = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);
		if (currentPeriodId != null && currentPeriodId != 0L) {
			DynamicObject periodDyn = this.getModel().getDataEntity().getDynamicObject("period");
			if (periodDyn == null || currentPeriodId != periodDyn.getLong("id")) {
				this.getModel().setValue("period", currentPeriodId);
			}
		}
	}


	// 组织为空时根据账簿带出组织
	private void setOrgByCostAccount() {
		// Only fills an empty org, so a book chosen under an existing org never overrides that
		// org. If the book cannot be loaded, the org is set to null.
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if (org != null ) {
			return;
		}

		DynamicObject account = (DynamicObject)this.getModel().getValue("costaccount");
		if (account == null) {
			return;
		}
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(account.getPkValue(),
				"cal_bd_costaccount");
		this.getModel().setValue("org", costAccount != null ? costAccount.getLong("calorg.id") : null);
	}

	private void initData() {
		//设置默认值
		Long accountOrgId = getDefaultOrg();
		this.getModel().setValue("org", accountOrgId);
		Long costAccountId = PctCostAccountHelper.getCostAccountByAccoutOrg(accountOrgId, AppIdHelper.getCurAppNum(this.getView()));
		// A 0 result means no book was found for the org and app, so the book field is cleared.
		if(costAccountId != 0L){
			this.getModel().setValue("costaccount", costAccountId);
		}else {
			this.getModel().setValue("costaccount", null);
		}
		// 会计期间默认为当前期间
		DynamicObject periodObj = PeriodHelper.getCurrentPeriodByApp(costAccountId, "pct");
		this.getModel().setValue("period", periodObj);
		this.setCloseAccount();
		this.setPeriod();
	}

	// 设置关账行
	private void setCloseAccount() {
		// Reset to false first, so every early return below leaves the flag off.
		this.getView().getModel().setValue("closeaccount", Boolean.FALSE);
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if (org == null) {
			return;
		}
		DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
		if (costAccount == null) {
			return;
		}

		DynamicObject period = (DynamicObject)this.getModel().getValue("period");
		if (period == null) {
			return;
		}

		// 账簿帐务系统
		Long calsystem = costAccount.getLong("calsystem.id");
		// Finds the accounting system used by the book where this org is the accounting org of an
		// entry with a non-zero business org. queryOne returns one matching row.
		QFilter qfOrg = new QFilter("bizorgentry.bizorg", "<>", 0L);
		qfOrg.and("bizorgentry.bizacctorg", "=", org.getPkValue());
		qfOrg.and("id", "=", calsystem);
		DynamicObject accSys = QueryServiceHelper.queryOne("bd_accountingsys", "bizorgentry.bizorg", new QFilter[] {qfOrg});
		if(accSys == null){
			return;
		}
		// The owner used for the close-account lookup is taken from the book's accounting system
		// entry that matches the selected organisation.
		Long ownerIds = accSys.getLong("bizorgentry.bizorg");

		// 关账截止时间是否存在
		QFilter q = new QFilter("owner", "=", ownerIds);
		q.and("isleaf", "=", Boolean.TRUE);
		DynamicObject infos =
				BusinessDataServiceHelper.loadSingle("cal_closeaccounttable", "owner,closedate", new QFilter[] {q});
		if (infos == null) {
			return;
		}
		// 截止日期是否存在
		Date colseDate = infos.getDate("closedate");
		if (colseDate == null) {
			return;
		}
		// The close flag is set when the period begins on or before the close date, equal dates
		// included. It is reset to false at the start of this method.
		if (period.getDate("begindate").compareTo(colseDate) <= 0) {
			this.getView().getModel().setValue("closeaccount", Boolean.TRUE);
		}
	}

    //设置默认核算组织
    private Long getDefaultOrg()
    {
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if(!CadEmptyUtils.isEmpty(org)){
			return org.getLong("masterid");
		}
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if(isaccount)
        {
           return currentOrgId;
        }
        return 0L;
    }


	private List<Long> getHasPermAccountOrgIds()
	{
		// The user's permitted orgs are narrowed to those with duty "10". Only when both lists are
		// empty does it fall back to every org with that duty. If the user has permitted orgs but
		// none with that duty, an empty list is returned.
		List<Long> permOrgIds = PermissionServiceHelper
				.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
		List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
		if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) {
			orgIds = OrgUnitServiceHelper.getAllOrg("10");
		}
		return orgIds;
	}


	/**
	 * 从过滤条件表格加载项目数据到分录
	 */
	private void loadProjectDataToEntry() {

		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTER_GRID_AP_KEY);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition filterCondition = filterGridState != null ? filterGridState.getFilterCondition() : null;

		// A grid with no condition rows would match every project, so at least one filter row is
		// required before querying.
		if (filterCondition == null || filterCondition.getFilterRow() == null ||
			filterCondition.getFilterRow().isEmpty()) {
			this.getView().showTipNotification(
				ResManager.loadKDString("请输入项目过滤条件。", "PctFeetransWizardsPlugin_12", "macc-pct", new Object[0]));
			return;
		}

		// 构造查询条件
		List<QFilter> filters = new ArrayList<>();

		// 获取项目实体类型
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("bd_project");

		// 使用FilterBuilder构建过滤条件
		FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
		filterBuilder.buildFilter();

		// 添加构建的过滤条件
		List<QFilter> conditionFilters = filterBuilder.getQFilters();
		if (conditionFilters != null && !conditionFilters.isEmpty()) {
			filters.addAll(conditionFilters);
		}

		// 查询项目数据
		DynamicObjectCollection projects =
			QueryServiceHelper.query("bd_project", "id,number,name,createorg", filters.toArray(new QFilter[0]));

		if (projects == null || projects.isEmpty()) {
			this.getView().showTipNotification(
				ResManager.loadKDString("未找到符合条件的项目数据。", "PctFeetransWizardsPlugin_13", "macc-pct", new Object[0]));
			return;
		}

		// 清空现有分录数据
		IDataModel dataModel = this.getModel();
		int entryRowCount = dataModel.getEntryRowCount(ENTRY_ENTITY_KEY);
		// Rows are deleted from the last index down, so removing a row never shifts the index of a
		// row still to be deleted.
		for (int i = entryRowCount - 1; i >= 0; i--) {
			dataModel.deleteEntryRow(ENTRY_ENTITY_KEY, i);
		}

		// 将查询到的项目数据添加到分录中
		for (DynamicObject project : projects) {
			// Adds one entry row per matching project and writes the project id into its "project"
			// field. For example, three projects found give three new rows after all old rows are
			// removed.
			int newRowIndex = dataModel.createNewEntryRow(ENTRY_ENTITY_KEY);
			dataModel.setValue("project", project.getLong("id"), newRowIndex); // 项目字段

		}
		// 更新视图
		this.getView().updateView(ENTRY_ENTITY_KEY);

		this.getView().showSuccessNotification(
			String.format(ResManager.loadKDString("成功加载%s条项目数据。", "PctFeetransWizardsPlugin_14", "macc-pct", new Object[0]),
				projects.size()));
	}

    /**
     * 初始化 filtergridap 控件 设置过滤表格的实体编码
     */
    private void initFilterGridAp() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTER_GRID_AP_KEY);

        // 设置项目实体编码
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("bd_project");
        filterGrid.setEntityNumber(entityType.getName());

        // 刷新视图
        this.getView().updateView(FILTER_GRID_AP_KEY);
    }

    @Override
    protected void afterSelScheme() {
        // Runs after the base class has applied the selected scheme, so "projectfilter" already
        // holds the scheme's stored condition when the grid is rebuilt from it.
        super.afterSelScheme();
        loadFilterConditionToFilterGrid();
    }

    /**
     * 从表单模型中读取过滤条件并加载到过滤控件中
     */
    private void loadFilterConditionToFilterGrid() {
        // 从表单模型中读取过滤条件
        String filterConditionJson = (String) this.getModel().getValue("projectfilter");

        // 获取过滤表格控件
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTER_GRID_AP_KEY);
        // On an empty or unparseable stored value, the grid is left cleared rather than keeping
        // the previous scheme's condition.
        if (filterGrid == null) {
            return;
        }

        // 清空当前过滤控件
        filterGrid.SetValue(new FilterCondition());

        // 如果有过滤条件，则加载到控件中
        if (StringUtils.isNotBlank(filterConditionJson)) {
            try {
                // 使用 SerializationUtils 将 JSON 字符串转换为 FilterCondition 对象
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionJson, FilterCondition.class);

                if (filterCondition != null) {
                    // 设置过滤条件到过滤表格控件
                    filterGrid.SetValue(filterCondition);
                }
            } catch (Exception e) {
                // 解析失败时保留空的过滤条件
            }
        }

        // 刷新视图
        this.getView().updateView(FILTER_GRID_AP_KEY);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String opKey = formOperate.getOperateKey();

        // 在保存方案前，将过滤表格的条件保存到表单模型
        if ("savescheme".equals(opKey)) {
            saveFilterConditionToModel();
        }
    }

    /**
     * 将过滤表格的条件保存到表单模型中
     */
    private void saveFilterConditionToModel() {
        // 获取过滤表格控件
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTER_GRID_AP_KEY);
        if (filterGrid == null) {
            return;
        }

        // 获取过滤条件
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState != null ? filterGridState.getFilterCondition() : null;

        // With no grid state or condition, "projectfilter" keeps its earlier value instead of
        // being cleared.
        if (filterCondition != null) {
            // 使用 SerializationUtils 将 FilterCondition 对象序列化为 JSON 字符串
            String filterConditionJson = SerializationUtils.toJsonString(filterCondition);

            this.getModel().setValue("projectfilter", filterConditionJson);

        }
    }

    @Override
    protected void reloadPageDyn() {
        // After the base class reloads the page data, the filter grid is emptied so no earlier
        // condition stays visible.
        super.reloadPageDyn();
        clearFilterGrid();
    }

    /**
     * 清空过滤表格
     */
    private void clearFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTER_GRID_AP_KEY);
        if (filterGrid != null) {
            filterGrid.SetValue(new FilterCondition());
            this.getView().updateView(FILTER_GRID_AP_KEY);
        }

    }

}
