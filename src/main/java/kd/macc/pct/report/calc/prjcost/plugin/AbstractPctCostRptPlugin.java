/*
 * Base report form plugin that constrains the F7 pickers and the query parameters for project cost
 * reports. It registers itself on the project, WBS and end-period pickers and routes each picker
 * opening to a filter method. Those methods read the selected projects from the model and append
 * QFilters, or cancel the picker with a tip when a prerequisite is missing. A change of project
 * clears the WBS and end period, then fills end period with the current period of the single cost
 * account linked to those projects. verifyQuery refuses to run the report until a project and an
 * end period are present.
 */
package kd.macc.pct.report.calc.prjcost.plugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * PCT工程项目成本报表基础插件，
 * 	抽取公共过滤规则，
 * 	包括：
 	1、项目过滤：当前用户下核算范围内的项目
 	2、WBS任务过滤：选择的项目下的任务
 	3、期间过滤：根据“项目号”查询到的“核算期间类型”
 	4、结束期间默认值：根据“项目号”所到项目已关联的成本账簿中查询“当前期间”
 */
public abstract class AbstractPctCostRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	
	/**
	 * Entity queried by setCurrentPeriod for each cost account's current period, through its
	 * entry.costaccount and entry.currentperiod fields.
	 */
	protected static final String CAL_SYSCTRLENTITY = "cal_sysctrlentity";
	
	/**
	 * 注册 mulproject、mulwbs、endperiod 的 beforeF7SelectListener
	 */
	@Override
	public void registerListener(EventObject e) {
		// The three controls are used without a null check, so every form using this plugin must
		// contain mulproject, mulwbs and endperiod; otherwise a NullPointerException is thrown
		// here.
		super.registerListener(e);
		BasedataEdit projectInput = this.getControl("mulproject");
		projectInput.addBeforeF7SelectListener(this);
		BasedataEdit wbsInput = this.getControl("mulwbs");
		wbsInput.addBeforeF7SelectListener(this);
		BasedataEdit endPeriodInput = this.getControl("endperiod");
		endPeriodInput.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Subclasses may register other fields with this same listener. Unless they override this
		// method, those fields reach the default branch and get no extra filter.
		String fieldName = evt.getProperty().getName();
		switch (fieldName) {
		case "mulproject":
			filterProject(evt);
			break;
		case "mulwbs":
			filterWbs(evt);
			break;
		case "endperiod":
			filterPeriod(evt);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 项目（mulproject）字段按了下列过滤条件
	 * @param evt
	 */
	protected void filterProject(BeforeF7SelectEvent evt) {
		// 过滤：当前用户下核算范围内的项目
		String entityId = this.getView().getEntityId();
		String appId = this.getView().getFormShowParameter().getAppId();
		// If the user has no accounting org for this entity and app, the picker is cancelled after
		// a tip, so no unfiltered project list is ever shown.
		List<Long> permOrgIds = OrgHelper.getCurrAccountOrg(entityId, appId);
		if (CadEmptyUtils.isEmpty(permOrgIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前用户无核算组织权限。", "AbstractPctCostRptPlugin_0", "macc-pct"));
			evt.setCancel(true);
			return;
		}
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = showParameter.getListFilterParameter();
		// The filters are appended to the picker's existing QFilter list, so they combine with any
		// conditions already configured on it.
		List<QFilter> qFilters = filterParameter.getQFilters();
		qFilters.add(new QFilter("accountorg", "in", permOrgIds));
		// 排除指定项目状态的项目
		qFilters.add(new QFilter("prostatus.id", "not in", EXCLUDED_PROSTATUS_IDS));
	}
	
	/**
	 * wbs（mulwbs）字段按了下列过滤条件
	 * @param evt
	 */
	protected void filterWbs(BeforeF7SelectEvent evt) {
		// 过滤：所选项目下的任务（mulproject）
		Set<Long> projectIds = this.getSelectedProjectIds();
		// WBS can only be picked after at least one project is chosen; with none selected the
		// picker is cancelled.
		if (projectIds.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入项目。", "AbstractPctCostRptPlugin_1", "macc-pct"));
			evt.setCancel(true);
			return;
		}
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = showParameter.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		// Keeps only tasks of the selected projects, and drops tasks whose project is in an
		// excluded status, matching the project picker rule.
		qFilters.add(new QFilter("project", "in", projectIds));
		// 排除指定项目状态的项目
		qFilters.add(new QFilter("project.prostatus.id", "not in", EXCLUDED_PROSTATUS_IDS));
	}
	
	/**
	 * 结束期间（endperiod）字段按了下列过滤条件
	 * @param evt
	 */
	protected void filterPeriod(BeforeF7SelectEvent evt) {
		// 过滤：根据“项目号”查询到的“核算期间类型”
		Set<Long> projectIds = this.getSelectedProjectIds();
		if (projectIds.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入项目。", "AbstractPctCostRptPlugin_1", "macc-pct"));
			evt.setCancel(true);
			return;
		}
		// A null result means a tip has already been shown and the event cancelled, so the method
		// only needs to stop.
		Long periodTypeId = resolveUniquePeriodTypeIdOrTip(projectIds, evt);
        if (periodTypeId == null) {
            return;
        }
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = showParameter.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		// Only non-adjustment periods of the single resolved period type remain selectable.
		qFilters.add(new QFilter("periodtype", "=", periodTypeId));
		qFilters.add(new QFilter("isadjustperiod", "=", Boolean.FALSE));
	}
	
	/**
	 * 根据录入的项目定位期间类型，结果为空或不唯一时前端提示并阻断
	 * @param projectIds 项目ID集合
	 * @param evt
	 */
	protected Long resolveUniquePeriodTypeIdOrTip(Set<Long> projectIds, BeforeF7SelectEvent evt) {
		// Resolves in two steps: projects go to cost accounts through cost objects marked ispct
		// "1" with billstatus "C", then cost accounts go to period types through their calculation
		// policy. Zero ids are discarded at each step. For example, projects on accounts 1 and 2
		// whose policies both use period type 7 give {7}, and 7 is returned. If the types are 7
		// and 8 the set has two entries, so the user gets a tip, the event is cancelled and null
		// is returned.
		DynamicObjectCollection costObjects = QueryServiceHelper.query(
				"cad_costobject",
				"costaccount.id AS costAccountId",
				new QFilter[] {
						new QFilter("projectnumber", "in", projectIds),
						new QFilter("ispct", "=", "1"),
						new QFilter("billstatus", "=", "C")
				});
		Set<Long> costAccountIds = costObjects.stream()
				.map(o -> o.getLong("costAccountId"))
				.filter(id -> id != 0)
				.collect(Collectors.toSet());
        if (costAccountIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的项目未找到对应的成本账簿。", "AbstractPctCostRptPlugin_2", "macc-pct"));
            evt.setCancel(true);
            return null;
        }
		
		DynamicObjectCollection costAccountRes = QueryServiceHelper.query(
				"cal_bd_costaccount",
				"calpolicy.periodtype.id AS periodTypeId",
				new QFilter[] { new QFilter("id", "in", costAccountIds) });
		Set<Long> periodTypeIds = costAccountRes.stream()
				.map(o -> o.getLong("periodTypeId"))
				.filter(id -> id != 0)
				.collect(Collectors.toSet());
        if (periodTypeIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("根据项目号查询到的期间类型为空。", "AbstractPctCostRptPlugin_3", "macc-pct"));
            evt.setCancel(true);
            return null;
        }
        if (periodTypeIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("根据项目号查询到的期间类型存在多个，请检查项目对应成本账簿的期间类型一致性。", "AbstractPctCostRptPlugin_4", "macc-pct"));
            evt.setCancel(true);
            return null;
        }
        // At this point the set holds exactly one element.
        return periodTypeIds.iterator().next();
    }
	
	/**
	 * 项目变更时清空WBS、结束期间，并重新设置结束期间默认值
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldName = e.getProperty().getName();
		switch (fieldName) {
		case "mulproject":
			// Only the project field is handled here. Subclasses add their own cases by overriding
			// this method and calling super.
			this.onProjectChanged();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 清空wbs、结束期间，更新结束期间默认值
	 */
	protected void onProjectChanged() {
		// The dependent fields are cleared first, so a WBS or period from the previous project
		// selection never survives, even when no default can be found.
		this.getModel().setValue("mulwbs", null);
		this.getModel().setValue("endperiod", null);
		Set<Long> projectIds = this.getSelectedProjectIds();
		if (projectIds.isEmpty()) {
			return;
		}
		// This is the same cost-object query as in resolveUniquePeriodTypeIdOrTip. A default end
		// period is written only when the selected projects map to exactly one cost account; with
		// zero or several accounts endperiod stays empty.
		DynamicObjectCollection costObjects = QueryServiceHelper.query(
				"cad_costobject",
				"costaccount.id AS costAccountId",
				new QFilter[] {
						new QFilter("projectnumber", "in", projectIds),
						new QFilter("ispct", "=", "1"),
						new QFilter("billstatus", "=", "C")
				});
		Set<Long> costAccountIds = costObjects.stream()
				.map(o -> o.getLong("costAccountId"))
				.filter(id -> id != 0)
				.collect(Collectors.toSet());
		if (costAccountIds.size() != 1) {
			// 成本账簿不唯一时不赋值
			return;
		}
		Long costAccountId = costAccountIds.iterator().next();
		this.setCurrentPeriod(costAccountId);
	}
	
	/**
	 * 默认值：取成本账簿的当前期间
	 * @param costAccountId
	 */
	protected void setCurrentPeriod(Long costAccountId) {
		// When several rows match, only the first row's current period is used. A null or 0 period
		// leaves endperiod untouched.
		QFilter costAccountQF = new QFilter("entry.costaccount", "=", costAccountId);
		DynamicObjectCollection res = QueryServiceHelper.query(
				CAL_SYSCTRLENTITY,
				"id, entry.currentperiod AS currentperiod",
				new QFilter[] { costAccountQF });
		if (res != null && !res.isEmpty()) {
			Long currentPeriodId = res.get(0).getLong("currentperiod");
			if (currentPeriodId != null && currentPeriodId != 0) {
				this.getModel().setValue("endperiod", currentPeriodId);
				// The view is refreshed so the defaulted value shows on the filter panel.
				this.getView().updateView("endperiod");
			}
		}
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Both checks read the submitted filter rather than the form model, and each failure shows
		// a tip and blocks the query before the parent check runs.
		FilterInfo filterInfo = queryParam.getFilter();
		DynamicObjectCollection mulproject = (DynamicObjectCollection) filterInfo.getValue("mulproject");
		DynamicObject endperiod = filterInfo.getDynamicObject("endperiod");
		if (CadEmptyUtils.isEmpty(mulproject)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目号。", "AbstractPctCostRptPlugin_5", "macc-pct"));
            return false;
        }
		if (endperiod == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择结束期间。", "AbstractPctCostRptPlugin_6", "macc-pct"));
            return false;
        }
		return super.verifyQuery(queryParam);
	}
	
	////////////////////////////////// protected methods, 某些默认取值、校验操作时会用到 ////////////////////////////////
	
	/**
	 * 获取当前选择的项目ID集合
	 * @return Set<Long> 项目ID集合，如果未选择项目则返回空集合
	 */
	@SuppressWarnings("unchecked")
	protected Set<Long> getSelectedProjectIds() {
		// Each row of the multi-basedata value holds the chosen record under fbasedataid, and rows
		// without one are skipped. Duplicates collapse in the HashSet and order is not kept. The
		// empty result is an immutable set, so callers must not add to it.
		DynamicObjectCollection projects = (DynamicObjectCollection) this.getModel().getValue("mulproject");
		if (CadEmptyUtils.isEmpty(projects)) {
			return Collections.emptySet();
		}
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject obj : projects) {
			DynamicObject basedata = obj.getDynamicObject("fbasedataid");
			if (basedata != null) {
				ids.add(basedata.getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * 获取当前选择的WBS ID集合
	 * @return Set<Long> WBS ID集合，如果未选择WBS则返回空集合
	 */
	@SuppressWarnings("unchecked")
	protected Set<Long> getSelectedWbsIds() {
		// Built the same way as getSelectedProjectIds, from the mulwbs field.
		DynamicObjectCollection wbs = (DynamicObjectCollection) this.getModel().getValue("mulwbs");
		if (CadEmptyUtils.isEmpty(wbs)) {
			return Collections.emptySet();
		}
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject obj : wbs) {
			DynamicObject basedata = obj.getDynamicObject("fbasedataid");
			if (basedata != null) {
				ids.add(basedata.getLong("id"));
			}
		}
		return ids;
	}
	
	/**
     * 过滤时排除的项目状态(prostatus) ID
     */
    protected static final long[] EXCLUDED_PROSTATUS_IDS = new long[] { 696208189016036352L };
}
