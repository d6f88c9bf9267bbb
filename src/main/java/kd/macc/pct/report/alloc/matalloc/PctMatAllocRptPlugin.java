/*
 * Drives the filter panel and row links of a report on material cost allocation bills. When a
 * lookup on one of nine filter fields opens, `beforeF7Select` narrows its list using the org and
 * cost account already chosen in the data model, and most lookups are cancelled until an org is
 * set. Field changes and first binding fill in defaults in order: org, then cost account, then
 * currency and periods. `verifyQuery` checks five required filters and packs all filter values
 * into a `PctMatAllocRptParam` kept in the query's custom params. Other handlers open an
 * allocation bill from a report row, edit bill numbers in a modal, reset part of the filter and
 * log each query.
 */
package kd.macc.pct.report.alloc.matalloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 归集同时分配材料费用 — 报表
 * 
 */
public class PctMatAllocRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Used only by `afterQuery`, which writes one log entry after each query.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	private static final String CAL_SYSCTRLENTITY = "cal_sysctrlentity";

	// 同时归集分配材料费参数标识
	private final static String MAT_ALLOC_BILLNO = "matcollectbillnos";
	/**
	 * Report column whose hyperlink opens the bill; it is also in `FILTER_NOTCONTAIN_FIELDS`, so
	 * it is dropped from the common filter grid.
	 */
	private final static String ALLOC_BILL = "allocbillno";

	/**
	 * Entity id of the current view, passed to the permission-aware org and cost center lookups.
	 */
	protected String getBillEntityId() {
		return this.getView().getEntityId();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 核算组织
		BasedataEdit orgInput = this.getControl("org");
		orgInput.addBeforeF7SelectListener(this);
		// 成本账簿
		BasedataEdit costaccountInput = this.getControl("costaccount");
		costaccountInput.addBeforeF7SelectListener(this);
		// 起始期间
		BasedataEdit beginPeriodInput = this.getControl("beginperiod");
		beginPeriodInput.addBeforeF7SelectListener(this);
		// 截止期间
		BasedataEdit endPeriodInput = this.getControl("endperiod");
		endPeriodInput.addBeforeF7SelectListener(this);
		// 成本中心
		BasedataEdit costcenterInput = this.getControl("mulcostcenter");
		costcenterInput.addBeforeF7SelectListener(this);
		// 成本对象
		BasedataEdit costobejctentryInput = this.getControl("mulcostobejctentry");
		costobejctentryInput.addBeforeF7SelectListener(this);
		// 项目代码
		BasedataEdit projectInput = this.getControl("mulproject");
		projectInput.addBeforeF7SelectListener(this);
		// 项目任务
		BasedataEdit wbsInput = this.getControl("mulwbs");
		wbsInput.addBeforeF7SelectListener(this);
		// 物料
		BasedataEdit materialInput = this.getControl("mulmaterial");
		materialInput.addBeforeF7SelectListener(this);

		// Without this registration `click` is never raised for the text field, and the
		// bill-number dialog cannot open.
		addClickListeners(new String[] { MAT_ALLOC_BILLNO });

		// 设置报表行点击事件
		ReportList control = (ReportList) this.getControl("reportlistap");
		// `onHyperLinkClick` acts only on the allocation bill number column and ignores links in
		// every other column.
		control.addHyperClickListener(this::onHyperLinkClick);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		final String fieldName = evt.getProperty().getName();
		switch (fieldName) {
		case "org":
			filterOrg(evt);
			break;
		case "costaccount":
			filterCostaccount(evt);
			break;
		case "beginperiod":
		case "endperiod":
			filterPeriod(evt);
			break;
		case "mulcostcenter":
			filterCostcenter(evt);
			break;
		case "mulcostobejctentry":
			filterCostobject(evt);
			break;
		case "mulproject":
			filterProject(evt);
			break;
		case "mulwbs":
			filterWbs(evt);
			break;
		case "mulmaterial":
			filterMaterial(evt);
			break;
		default:
			break;
		}
	}

	/**
	 * 核算组织
	 * 
	 * @param evt
	 */
	private void filterOrg(BeforeF7SelectEvent evt) {
		// Narrows the org lookup to ids returned by `getHasPermAccountOrgIds` for this entity and
		// app, so the user sees only accounting orgs they are permitted to use.
		ListFilterParameter filterParameter = (ListFilterParameter) ((ListShowParameter) evt.getFormShowParameter())
				.getListFilterParameter();
		List<Long> orgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
				this.getView().getFormShowParameter().getAppId());
		filterParameter.getQFilters().add(new QFilter("id", "in", orgIds));
	}

	/**
	 * 成本账簿
	 * 
	 * @param evt
	 */
	private void filterCostaccount(BeforeF7SelectEvent evt) {
		// A cost account depends on an org. Cancelling here stops the lookup from opening with no
		// org condition at all.
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PctMatAllocRptPlugin_0", "macc-pct", new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListFilterParameter filterParameter = (ListFilterParameter) ((ListShowParameter) evt.getFormShowParameter())
				.getListFilterParameter();
		// 仅启用的成本账簿
		QFilter enabledFilter = StartCostHelper.getEnableQfilterByOrg(org.getLong("id"), null,
				this.getView().getFormShowParameter().getAppId());
		filterParameter.getQFilters().add(enabledFilter);

	}

	/**
	 * 开始期间/截止期间
	 *
	 * @param evt
	 */
	private void filterPeriod(BeforeF7SelectEvent evt) {
		// Both org and cost account are needed. Org is checked first, so when both are empty the
		// org message is the one shown.
		DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
		if (accountOrg == null) {
			evt.setCancel(true);
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PctMatAllocRptPlugin_0", "macc-pct", new Object[0]));
			return;
		}
		DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
		if (costAccount == null) {
			evt.setCancel(true);
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PctMatAllocRptPlugin_1", "macc-pct", new Object[0]));
			return;
		}

		ListFilterParameter filterParameter = (ListFilterParameter) ((ListShowParameter) evt.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		// The period type depends on the org and cost account pair, so the choice of periods
		// changes when either of them changes.
		qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
				accountOrg.getLong("id"), costAccount.getLong("id")));
		// 非调整期
		qFilters.add(new QFilter("isadjustperiod", "=", false));
	}

	/**
	 * 成本中心多选
	 * 
	 * @param evt
	 */
	private void filterCostcenter(BeforeF7SelectEvent evt) {
		// Only the org is required here. The cost account is optional and serves only to choose
		// between the two ways of filtering.
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
		if (org == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "PctMatAllocRptPlugin_2", "macc-pct", new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListFilterParameter filterParameter = (ListFilterParameter) ((ListShowParameter) evt.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		// With a cost account for which `isEliminPrice` is true, the group cost center filter is
		// used. Otherwise, including when no cost account is set, the multi-factory list filter is
		// used.
		if (costAccount != null && GroupCostHelper.isEliminPrice((costAccount.getLong("id")))) {
			qFilters.add(GroupCostHelper.getCostCenterFilter(org.getLong("id"), costAccount.getLong("id")));
		} else {
			qFilters.add(CostCenterHelper.getCostCenterByMultFactoryForList(org.getLong("id"), null,
					this.getView().getFormShowParameter().getAppId(), this.getBillEntityId()));
		}
	}

	/**
	 * 成本对象多选
	 * 
	 * @param evt
	 */
	private void filterCostobject(BeforeF7SelectEvent evt) {
		// Both org and cost account are required, because every branch below needs the cost
		// account id.
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
		if (org == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "PctMatAllocRptPlugin_2", "macc-pct", new Object[0]));
			evt.setCancel(true);
			return;
		}
		if (costAccount == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请确认成本账簿后再查询。", "PctMatAllocRptPlugin_3", "macc-pct", new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListFilterParameter filterParameter = (ListFilterParameter) ((ListShowParameter) evt.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		if (GroupCostHelper.isEliminPrice((costAccount.getLong("id")))) {
			qFilters.add(GroupCostHelper.getGroupOrgCostaccountQFilter(org.getLong("id"),
					costAccount.getLong("id"), "cad_costobject"));
		} else {
			// Keeps cost objects of this org that are bound either to the chosen cost account or
			// to cost account id 0.
			QFilter qfId = new QFilter("org", "=", org.getLong("id"));
			qfId.and(new QFilter("costaccount", "in", new long[] { costAccount.getLong("id"), 0 }));
			qFilters.add(qfId);
		}
	}

	/**
	 * 项目代码
	 * 
	 * @param evt
	 */
	private void filterProject(BeforeF7SelectEvent evt) {
		// Narrows projects to the ones referenced by the chosen cost objects. With no cost objects
		// chosen, or none of them carrying a project, the lookup shows projects without an extra
		// condition.
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "PctMatAllocRptPlugin_2", "macc-pct", new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListFilterParameter filterParameter = (ListFilterParameter) ((ListShowParameter) evt.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		// Model values of multi-select fields are entry rows, and each row's `fbasedataid` holds
		// the referenced cost object.
		DynamicObjectCollection costObjects = (DynamicObjectCollection) getModel().getValue("mulcostobejctentry");
		if (CadEmptyUtils.isEmpty(costObjects)) {
			return;
		}
		Set<Long> projectIds = new HashSet<>(16);// 项目id集合
		for (DynamicObject co : costObjects) {
			DynamicObject costObj = co.getDynamicObject("fbasedataid");
			if (costObj != null) {
				Long projectId = costObj.getLong("projectnumber.id");
				if (!CadEmptyUtils.isEmpty(projectId)) {
					projectIds.add(projectId);
				}
			}
		}
		if (!projectIds.isEmpty()) {
			qFilters.add(new QFilter("id", "in", projectIds));
		}
	}

	/**
	 * wbs
	 * 
	 * @param evt
	 */
	private void filterWbs(BeforeF7SelectEvent evt) {
		// Builds up to two conditions. WBS ids come from the chosen cost objects. Project ids come
		// from both the cost objects and the selected projects. Example: cost object wbs 5 with
		// project 9, plus selected project 12, gives `id in {5}` and `project in {9,12}`.
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "PctMatAllocRptPlugin_2", "macc-pct", new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListFilterParameter filterParameter = (ListFilterParameter) ((ListShowParameter) evt.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		DynamicObjectCollection costObjects = (DynamicObjectCollection) getModel().getValue("mulcostobejctentry");
		// 过滤项目id
		Set<Long> projectIds = new HashSet<>(16);// 项目id集合
		if (!CadEmptyUtils.isEmpty(costObjects)) {
			Set<Long> wbsIds = new HashSet<>(16);// wbs id集合
			for (DynamicObject co : costObjects) {
				DynamicObject costObj = co.getDynamicObject("fbasedataid");
				if (costObj != null) {
					Long wbsId = costObj.getLong("wbs.id");
					Long projectId = costObj.getLong("projectnumber.id");
					if (!CadEmptyUtils.isEmpty(wbsId)) {
						wbsIds.add(wbsId);
					}
					if (!CadEmptyUtils.isEmpty(projectId)) {
						projectIds.add(projectId);
					}
				}
			}
			if (!wbsIds.isEmpty()) {
				qFilters.add(new QFilter("id", "in", wbsIds));
			}
		}
		// Selected projects are added even when no cost objects are chosen, so picking a project
		// alone already narrows the WBS list.
		DynamicObjectCollection projects = (DynamicObjectCollection) getModel().getValue("mulproject");
		if (!CadEmptyUtils.isEmpty(projects)) {
			projects.forEach(p -> {
				projectIds.add(p.getLong("fbasedataid.id"));
			});
		}
		if (!projectIds.isEmpty()) {
			qFilters.add(new QFilter("project", "in", projectIds));
		}
	}

	/**
	 * 物料
	 * 
	 * @param evt
	 */
	private void filterMaterial(BeforeF7SelectEvent evt) {
		// Adds no query condition. It only checks for an org and then sets a custom param on the
		// lookup form.
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "PctMatAllocRptPlugin_2", "macc-pct", new Object[0]));
			evt.setCancel(true);
			return;
		}
		// 显示不受组织限制的全部物料
		((ListShowParameter) evt.getFormShowParameter()).setCustomParam("isShowAllNoOrg", "true");
	}

	/**
	 * 联查分配单
	 * 
	 * @param e
	 */
	private void onHyperLinkClick(HyperLinkClickEvent e) {
		// Finds the bill by its number together with the row's org. Clicks on empty numbers, on
		// rows without an org and on numbers with no match all do nothing.
		ReportList rptList = (ReportList) e.getSource();
		DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
		String fieldName = e.getFieldName();
		if (!ALLOC_BILL.equals(fieldName)) {// 不是分配单号字段点击
			return;
		}
		Object billnoObj = row.getString(fieldName);
		if (CadEmptyUtils.isEmpty(billnoObj)) {
			return;
		}
		String billno = row.getString(fieldName);
		DynamicObject org = row.getDynamicObject("org");
		if (org == null) {
			return;
		}
		QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
		// 单据编码
		QFilter billnoQF = new QFilter("billno", "=", billno);
		DynamicObject allocbill = QueryServiceHelper.queryOne("pct_matalloc", "id", new QFilter[] { billnoQF, orgQF });
		if (allocbill == null) {
			return;
		}
		// 设置查询单据参数
		BaseShowParameter bsp = new BaseShowParameter();
		bsp.setFormId("pct_matalloc");
		bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		bsp.setPkId(allocbill.getLong("id"));
		bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
		bsp.setStatus(OperationStatus.VIEW);
		bsp.setCustomParam("viewOnly", "view");
		rptList.getView().showForm(bsp);
	}

	/**
	 * 值改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Cascades defaults. An org change picks a cost account. A cost account change sets the
		// currency and both periods. A period change keeps begin no later than end.
		super.propertyChanged(e);
		switch (e.getProperty().getName()) {
		case "org":
			// 核算组织更改时,成本账簿与币别跟随更改
			this.setCostaccount();
			break;
		case "costaccount":
			// 成本账簿改变，币别与期间对应改变
			this.setCurrency();
			this.setPeriod();
			break;
		// 期间的更改
		case "beginperiod":
			// The flag names the side the user edited, so `setPeriodRange` moves the other side.
			this.setPeriodRange("begin");
			break;
		case "endperiod":
			this.setPeriodRange("end");
			break;
		default:
			break;
		}
	}

	// 不需要被联动的字段集合
	private final static List<String> FILTER_NOTCONTAIN_FIELDS = Arrays.asList("org", "orgnum", "costaccount",
			"costaccountnum", "currency", "periodnum", "costcenter", "costcenternum", "profitcenter", "profitcenternum",
			"costobejct", "costobejctnum", "project", "wbs", "material", "materialnum", "auxpty", "baseunit", // 基本单位
			"period", "exratetablenum", // 汇率
			"posttype",
			"matversion",
			"elementnum", "subelementnum", ALLOC_BILL // 分配单号
	);

	/**
	 * 去掉筛选区需要联动更新的字段
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Rebuilds the columns of the common filter grid `commonfs`, keeping only those whose
		// field name starts with none of the listed prefixes.
		super.afterCreateNewData(e);
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("commonfs");
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
		for (Map<String, Object> info : filterColumns) {
			String fieldName = (String) info.get("fieldName");
			if (!isFilterField(fieldName)) {
				cols.add(info);
			}
		}
		filterGrid.setFilterColumns(cols);
	}

	/**
	 * 判断是否需要过滤的字段
	 * 
	 * @param fieldName
	 * @return
	 */
	private boolean isFilterField(String fieldName) {
		// Returns true at the first matching prefix. Example: "materialnum" matches "material",
		// while "elementnum" matches only its own entry.
		for (String key : FILTER_NOTCONTAIN_FIELDS) {
			if (fieldName.startsWith(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 未设置核算组织时自动带出核算组织、成本账簿、币别和期间
	 */
	@Override
	public void beforeBindData(EventObject e) {
		// Runs the default chain only while org is empty. Cost account, currency and periods are
		// filled only if no cost account is set after `setOrg`.
		super.beforeBindData(e);
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (CadEmptyUtils.isEmpty(org)) {
			// 核算组织，成本账簿，币别,期间
			this.setOrg();
			DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
			if (costAccount == null) {
				this.setCostaccount();
				this.setCurrency();
				this.setPeriod();
			}

		}
	}

	/**
	 * 过滤条件检查 用于存放报表查询参数
	 * 
	 * @param queryParam
	 * @return
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Returning false stops the query after a tip is shown. Any one of org, cost account,
		// currency, begin period or end period missing is enough.
		FilterInfo filterInfo = queryParam.getFilter();

		DynamicObject org = filterInfo.getDynamicObject("org");
		DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
		DynamicObject currency = filterInfo.getDynamicObject("currency");
		DynamicObject beginperiod = filterInfo.getDynamicObject("beginperiod");
		DynamicObject endperiod = filterInfo.getDynamicObject("endperiod");
		// 判断必录项是否输入
		if (org == null || costaccount == null || currency == null || beginperiod == null || endperiod == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("有内容未按要求填写。", "PctMatAllocRptPlugin_4", "macc-pct", new Object[0]));
			return false;
		}
		PctMatAllocRptParam rptParam = buildRptParam(filterInfo);
		// 将查询参数存入报表参数
		this.getQueryParam().getCustomParam().put(PctMatAllocRptParam.class.getName(), rptParam);
		return true;
	}

	/**
	 * Copies each filter into the param object. Null or empty filters leave their setter uncalled.
	 * Each multi-select collection is turned into a list of its `id` values.
	 */
	private PctMatAllocRptParam buildRptParam(FilterInfo filter) {
		PctMatAllocRptParam param = new PctMatAllocRptParam();
		DynamicObject org = filter.getDynamicObject("org");
		// 核算组织ID
		if (!CadEmptyUtils.isEmpty(org)) {
			param.setOrgId(org.getLong("id"));
		}

		// 成本账簿
		DynamicObject costaccount = filter.getDynamicObject("costaccount");
		if (costaccount != null) {
			param.setCostAccountId(costaccount.getLong("id"));
		}

		// 币别
		DynamicObject currency = filter.getDynamicObject("currency");
		if (currency != null) {
			param.setCurrencyId(currency.getLong("id"));
			// 获取币别精度
			param.setPricePrecision(currency.getInt("priceprecision"));
		}
		// 起始期间
		DynamicObject beginperiod = filter.getDynamicObject("beginperiod");
		if (beginperiod != null) {
			param.setBeginPeriodId(beginperiod.getLong("id"));
		}
		// 截止期间
		DynamicObject endperiod = filter.getDynamicObject("endperiod");
		if (endperiod != null) {
			param.setEndPeriodId(endperiod.getLong("id"));
		}
		// 成本中心
		DynamicObjectCollection mulcostcenter = filter.getDynamicObjectCollection("mulcostcenter");
		if (!CadEmptyUtils.isEmpty(mulcostcenter)) {
			param.setCostCenterIds(
					mulcostcenter.stream().map(p -> p.getLong("id")).collect(Collectors.toList()));
		}
		// 成本对象
		DynamicObjectCollection mulcostobejctentry = filter.getDynamicObjectCollection("mulcostobejctentry");
		if (!CadEmptyUtils.isEmpty(mulcostobejctentry)) {
			param.setCostObjectIds(
					mulcostobejctentry.stream().map(p -> p.getLong("id")).collect(Collectors.toList()));
		}

		// 项目代码
		DynamicObjectCollection mulproject = filter.getDynamicObjectCollection("mulproject");
		if (!CadEmptyUtils.isEmpty(mulproject)) {
			param.setProjectIds(mulproject.stream().map(p -> p.getLong("id")).collect(Collectors.toList()));
		}
		// wbs
		DynamicObjectCollection mulwbs = filter.getDynamicObjectCollection("mulwbs");
		if (!CadEmptyUtils.isEmpty(mulwbs)) {
			param.setWbsIds(mulwbs.stream().map(p -> p.getLong("id")).collect(Collectors.toList()));
		}

		// 归集材料费用编号
		String matAllocBillnos = filter.getString(MAT_ALLOC_BILLNO);
		// The bill-number string is passed on as typed or as written back by `closedCallBack`,
		// usually comma-separated.
		if (!CadEmptyUtils.isEmpty(matAllocBillnos)) {
			param.setMatAllocBillnos(matAllocBillnos);
		}

		// 物料
		DynamicObjectCollection mulmaterial = filter.getDynamicObjectCollection("mulmaterial");
		if (!CadEmptyUtils.isEmpty(mulmaterial)) {
			param.setMaterialIds(mulmaterial.stream().map(p -> p.getLong("id")).collect(Collectors.toList()));
		}
		// 是否包含统计项
		boolean includeStatistical = filter.getBoolean("includestatistical");
		param.setIncludeStatistical(includeStatistical);

		return param;
	}

	/**
	 * 按钮点击
	 * 
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		// Only a click on the text field with key `MAT_ALLOC_BILLNO` opens the dialog; other
		// clicks fall through after `super`.
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof TextEdit) {
			TextEdit textEdit = (TextEdit) source;
			// 同时归集分配材料费编号
			if (MAT_ALLOC_BILLNO.equals(textEdit.getKey())) {
				showBillnosDialog(textEdit.getKey());
			}
		}
	}

	/**
	 * 展示编号窗口
	 */
	private void showBillnosDialog(String actionId) {
		// Passes the field's current value to the `sca_billnos` modal as "params". The field key
		// serves as both target key and callback action id, so `closedCallBack` knows which field
		// to write.
		Object value = this.getModel().getValue(actionId);
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setTargetKey(actionId);
		parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("params", value);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// 归集同时分配材料费用单编号
		parameter.setFormId("sca_billnos");
		parameter.setCaption(ResManager.loadKDString("物料费用分配单号", "PctMatAllocRptPlugin_5", "macc-pct", new Object[0]));

		parameter.setCloseCallBack(new CloseCallBack(this, actionId));
		this.getView().showForm(parameter);
	}

	/**
	 * 弹窗关闭回调，写入当前页面的文本框
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Ignores return data that is not a map. Only the "btnok" operate type writes back.
		String actionId = closedCallBackEvent.getActionId();
		Object returnDataObj = closedCallBackEvent.getReturnData();
		if (!(returnDataObj instanceof Map)) {
			return;
		}

		Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
		String value = String.valueOf(returnData.get("content"));
		String operateType = String.valueOf(returnData.get("operateType"));
		if ("btnok".equals(operateType)) {
			// Turns one number per line into a comma list. Example: "A001\nA002" becomes
			// "A001,A002".
			value = value.replaceAll("\n", ",");
			// 将字符串写入选择的过滤条件中
			this.getModel().setValue(actionId, value);
		}
	}

	/**
	 * 重置按钮的拦截事件，区别过滤区的重置
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		// Replaces the standard reset: the operation is cancelled and `selfClean` clears a chosen
		// set of fields instead.
		super.beforeDoOperation(evt);
		FormOperate operate = (FormOperate) evt.getSource();
		if ("reset".equals(operate.getOperateKey())) {
			evt.setCancel(true);
			this.selfClean();
		}
	}

	/**
	 * 查询后写日志
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		// Log text is loaded through `ResManager` with resource keys, so it follows the user's
		// language.
		String opName = ResManager.loadKDString("查询", "PctMatAllocRptPlugin_6", "macc-pct", new Object[0]);
		String opDescription = ResManager.loadKDString("查询成功", "PctMatAllocRptPlugin_7", "macc-pct", new Object[0]);
		WriteLogUtils.writeLog(this.logService, RequestContext.get(), opName, opDescription, "pct_matalloc_repo",
				this.getView().getFormShowParameter().getAppId());
	}

	/**
	 * 关闭页面前执行，清除session
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// 清除缓存的过滤条件
		SessionManager.getCurrent().remove(getFilterCacheKey());
		super.beforeClosed(e);
	}

	/**
	 * 返回过滤条件缓存的key
	 *
	 * @return
	 */
	private String getFilterCacheKey() {
		// Key layout is account id, user id and the report form id joined by underscores. Example:
		// account "1001" and user 7 give "1001_7_pct_matalloc_repo".
		return RequestContext.get().getAccountId() + "_" + RequestContext.get().getCurrUserId() + "_" + "pct_matalloc_repo";
	}

	/**
	 * 重置行为：清空期间、成本中心、成本对象、物料及分配单号
	 */
	private void selfClean() {
		// Clears periods, cost centers, cost objects, materials and bill numbers. Org, cost
		// account, currency, projects and WBS keep their values.
		this.getModel().setValue("beginperiod", null);
		this.getModel().setValue("endperiod", null);
		this.getModel().setValue("mulcostcenter", null);
		this.getModel().setValue("mulcostobejctentry", null);
		this.getModel().setValue("mulmaterial", null);
		this.getModel().setValue(MAT_ALLOC_BILLNO, null);
	}

	/**
	 * 核算组织
	 */
	private void setOrg() {
		// Takes the org from the request context. It is assigned only when `checkOrgFunction` with
		// "10" returns true; otherwise org stays empty.
		Long orgId = RequestContext.get().getOrgId();
		// 校验是否为核算组织
		boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
		if (!isAccounting) {
			return;
		}
		this.getModel().setValue("org", orgId);
		this.getView().updateView("org");
	}

	/**
	 * 成本账簿
	 * 
	 */
	private void setCostaccount() {
		// Clears the cost account when there is no org. Otherwise it sets the default account that
		// `getCostAccountByAccoutOrg` finds for the org, or null when that id is empty.
		IDataModel model = this.getModel();
		DynamicObject org = model.getDataEntity().getDynamicObject("org");
		if (org == null) {
			model.setValue("costaccount", null);
			return;
		}
		Long costAccountId = StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"),
				this.getView().getFormShowParameter().getAppId());
		model.setValue("costaccount", CadEmptyUtils.isEmpty(costAccountId) ? null : costAccountId);
		this.getView().updateView("costaccount");
	}

	/**
	 * 币别
	 */
	private void setCurrency() {
		// Follows cost account, then calc policy, then the policy's currency. A missing link at
		// any step clears the currency.
		DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
		if (costaccount == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
		if (calpolicy == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
				new QFilter[] { new QFilter("id", "=", calpolicy.getLong("id")) });
		if (result == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		this.getModel().setValue("currency", result.getLong("currency"));
		this.getView().updateView("currency");
	}

	/**
	 * 起始期间、截止期间
	 */
	private void setPeriod() {
		// Sets both periods to the cost account's current period, so the default range is one
		// period. If no current period is found, both are cleared.
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
		if (org == null || costaccount == null) {
			this.getModel().setValue("beginperiod", null);
			this.getModel().setValue("endperiod", null);
			return;
		}

		long currentPeriodId = PeriodHelper.getProjectCostAccountCurrentPeriod(costaccount.getLong("id"));
		if (!CadEmptyUtils.isEmpty(currentPeriodId)) {
			this.getModel().setValue("beginperiod", currentPeriodId);
			this.getModel().setValue("endperiod", currentPeriodId);
		} else {
			this.getModel().setValue("beginperiod", null);
			this.getModel().setValue("endperiod", null);
		}
		this.getView().updateView("beginperiod");
		this.getView().updateView("endperiod");
	}

	/**
	 * 判断先选的开始期间或结束期间，使另一个期间范围与已经选择的期间相匹配
	 * 
	 * @param flag begin 表示修改了开始期间，end 表示修改了结束期间
	 */
	private void setPeriodRange(String flag) {
		// Compares the begin dates of the two periods. Equal dates are allowed. If either period
		// is empty, nothing changes.
		DynamicObject beginperiod = this.getModel().getDataEntity().getDynamicObject("beginperiod");
		DynamicObject endperiod = this.getModel().getDataEntity().getDynamicObject("endperiod");
		if (beginperiod == null || endperiod == null) {
			return;
		}
		Date bgd = beginperiod.getDate("begindate");
		Date edd = endperiod.getDate("begindate");
		if (bgd.compareTo(edd) <= 0) {
			// 起始期间不晚于结束期间
			return;
		}
		// 到这里就是起始日期晚于结束期间
		if ("begin".equals(flag)) {
			// Example: begin set to March while end is January, so end becomes March. If this
			// assignment raises its own change event, the second check finds equal dates and
			// returns.
			this.getModel().setValue("endperiod", beginperiod);
		} else if ("end".equals(flag)) {
			this.getModel().setValue("beginperiod", endperiod);
		}
	}
}
