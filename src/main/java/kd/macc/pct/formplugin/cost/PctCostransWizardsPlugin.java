/*
 * Backs a wizard form for period-end project cost transfer, where the user picks an accounting
 * org, cost account book, period, currency, projects and WBS elements. Lookup (F7) handlers narrow
 * each picker to rows that fit the current org and selection. Change handlers keep the header
 * fields in step: the org drives the book, and the book drives the org, currency and period. After
 * a successful "calc" or "check" operation, the inputs are validated and packed into one JSON
 * parameter. That parameter either starts the cost transfer task under a mutex keyed by the cost
 * account, or opens the validity-check form. All state lives in the form model that these handlers
 * read and write.
 */
package kd.macc.pct.formplugin.cost;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.enums.ValidityCheckTypeEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.algox.TerminalCalcCheck;
import kd.macc.pct.algox.cost.CostTransCalcConstants;
import kd.macc.pct.algox.utils.PctAlgoxTimeUtils;
import kd.macc.pct.algox.utils.TaskHelper;
import kd.macc.pct.common.PctMutexEnum;
import kd.macc.pct.common.PctMutexHelper;
import kd.macc.pct.common.TerminalCalcEnum;
import kd.macc.pct.common.utils.PctCostAccountHelper;
import kd.macc.pct.formplugin.SchemeSettingPlugin;

import net.sf.json.JSONObject;

/**
 * Listens for lookups on its own fields, so the same class both handles form events and filters
 * the lookup lists.
 */
public class PctCostransWizardsPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener {

    /**
     * Project status ids that both the project and WBS lookups exclude through a "not in" filter;
     * both lists must stay in sync with this one array.
     */
    private static final long[] FORBID_PROJECT_STATUS = {696208189016036352L};

    public PctCostransWizardsPlugin() {
        // Hands the base scheme-setting plugin the keys of the four header fields org,
        // costaccount, period and currency, together with null and false.
        super(null, Arrays.asList("org", "costaccount", "period", "currency"), false);
    }

    @Override
    public void registerListener(EventObject e) {
        // The base listeners are registered first; this plugin then adds itself to the four
        // basedata fields whose lookups beforeF7Select narrows.
        super.registerListener(e);
        BasedataEdit orgControl = getControl("org");
        orgControl.addBeforeF7SelectListener(this);
        BasedataEdit costAccount = getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit project = getControl("mulproject");
        project.addBeforeF7SelectListener(this);
        BasedataEdit wbs = getControl("mulwbs");
        wbs.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The org lookup replaces the list filter outright, while the other three append to the
        // QFilters the list already has. The book, project and WBS lookups all need an org:
        // without one they show a tip and cancel, so the list never opens unfiltered.
        String fieldName = e.getProperty().getName();
        switch (fieldName) {
            case "org":
                ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                List<Long> hasPermAccountOrgIds = getHasPermAccountOrgIds();
                QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
                // setFilter swaps out any earlier list filter, so the org list shows only ids from
                // getHasPermAccountOrgIds.
                listFilterParameter.setFilter(orgIdsFilter);
                break;
            case "costaccount":
                formShowParameter = (ListShowParameter) e.getFormShowParameter();
                ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
                List<QFilter> filters = filterParameter.getQFilters();
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // The book filter below is built from the org's primary key, so the lookup cannot
                // go on without an org.
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "PctCostransWizardsPlugin_0", "macc-pct", new Object[0])); // 核算组织
                    e.setCancel(true);
                    return;
                }
                // 非期初的成本账簿
                filters.add(StartCostHelper.getEndInitCostAccountIdsFilter((Long)org.getPkValue(), "pct"));
                break;
            case "mulproject":
                // 项目视图
                org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "PctCostransWizardsPlugin_0", "macc-pct", new Object[0])); // 核算组织
                    e.setCancel(true);
                    return;
                }
                formShowParameter = (ListShowParameter) e.getFormShowParameter();
                filters = formShowParameter.getListFilterParameter().getQFilters();
                // 核算组织、审核状态及项目状态
                QFilter projectFilter = new QFilter("accountorg", "=", org.getLong("id"));
                // Projects must belong to the chosen accounting org, have status 'C', and not
                // carry any status in FORBID_PROJECT_STATUS.
                projectFilter.and(new QFilter("status", "=", 'C'));
                projectFilter.and(new QFilter("prostatus.id", "not in", FORBID_PROJECT_STATUS));
                filters.add(projectFilter);
                break;
            case "mulwbs":
                // WBS视图
                org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "PctCostransWizardsPlugin_0", "macc-pct", new Object[0])); // 核算组织
                    e.setCancel(true);
                    return;
                }
                formShowParameter = (ListShowParameter) e.getFormShowParameter();
                filters = formShowParameter.getListFilterParameter().getQFilters();
                // 核算组织
                QFilter wbsFilter = new QFilter("accountingorg", "=", org.getLong("id"));
                // 所在项目: 如果选择项目只能选择对应项目的wbs
                DynamicObjectCollection projects = (DynamicObjectCollection)this.getModel().getValue("mulproject");
                // Once projects are picked, WBS choices are limited to those projects. Ids are
                // read through "fbasedataid.id" because each multi-select entry wraps the basedata
                // row, and the set drops duplicates.
                if (!CadEmptyUtils.isEmpty(projects)) {
                    Set<Long> projectIds = new HashSet<>(16);
                    projects.forEach(p -> {
                        projectIds.add(p.getLong("fbasedataid.id"));
                    });
                    wbsFilter.and(new QFilter("project", "in", projectIds));
                }
                // 审核状态
                wbsFilter.and(new QFilter("status", "=", 'C'));
                // 项目状态
                wbsFilter.and(new QFilter("prostatus.id", "not in", FORBID_PROJECT_STATUS));
                // 费用结转方法
                wbsFilter.and("costcarrymethod", "not in", new String[]{" ", "NOT"});
                // Besides the org, project and status checks, a WBS must have a cost carry method
                // other than the blank " " or "NOT" to reach the list.
                filters.add(wbsFilter);
                break;
            default:
                break;
        }
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 事件源
        Control source = (Control)evt.getSource();

    }

    @Override
    public void beforeBindData(EventObject e) {
        // initData runs before binding, so the default org, book, period and currency are already
        // in the model on first display.
        super.beforeBindData(e);
        // 初始数据
        initData();
    }

    protected String getBillEntityId() {
        // Returns the entity id of the current view rather than a fixed key.
        return this.getView().getEntityId();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Does nothing when the operation has no result or did not succeed, so calc and check only
        // follow a successful operation.
        if(e.getOperationResult() == null || !e.getOperationResult().isSuccess()){
            return;
        }
        String key = e.getOperateKey();
        switch (key) {
            case "calc":    // 计算
                doCalc();
                break;
            case "check":   // 检查
                doCheck();
                break;
            default:
                break;
        }
    }


    /**
     * 值 改变 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each branch keeps dependent fields consistent with the field just changed; any other
        // field needs no follow-up.
        super.propertyChanged(e);
        // 源字段
        String proName = e.getProperty().getName();
        switch (proName) {
            case "org":
                // 初始数据
                initData();
                break;
            case "costaccount":
                // The org is filled first because setPeriod returns early when the org is empty.
                // Currency and period are then derived from the new book.
                setOrgByCostAccount();
                setCurrency();
                setPeriod();
                break;
            case "mulproject":
                // 当选择项目时，手动清空WBS因为会导致用户选择了无法使用的WBS
                this.getModel().setValue("mulwbs", null);
                break;
            case "mulwbs":
                // 根据WBS填充项目
                fillProjectFromWbs();
                break;
            default:
                break;
        }
    }

    /**
     * 计算
     */
    private void doCalc(){
        // Validation stops at the first missing or invalid input; the validators show the error
        // themselves.
        if(!conditionVilidator(TerminalCalcEnum.TERMINAL_CALC)){
            return ;
        }
        // Resets the period to the book's current period when they differ, so the task runs on the
        // current period even if the user picked another one.
        setPeriod();
        // The validators above have already checked that org and book are set, so they can be used
        // without null checks here.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        String orgName = org.getLocaleString("name").getLocaleValue();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        Long costAccountId = costAccount.getLong("id");
        try {
            String calcParam = buildCalcParam();
            if (CadEmptyUtils.isEmpty(calcParam)) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有符合条件的核算范围，不能继续期末成本结算。", "PctCostransWizardsPlugin_1", "macc-pct", new Object[0]));
                return;
            }
            // A non-empty return means the cost-transfer lock for this book was not obtained. The
            // text holds a %s that receives the org name.
            String lockErrStr = PctMutexHelper.requireMutex(PctMutexEnum.COST_TRANSFER, costAccountId);
            if(StringUtils.isNotEmpty(lockErrStr)){
                getView().showErrorNotification(String.format(lockErrStr, orgName));
                return;
            }

            // The built parameter is parsed again so the check configuration id can be added as
            // one more key before it is handed to the task.
            JSONObject calcParamJs = JSONObject.fromObject(calcParam);
            Long calcTaskConfigId = CostTransCalcConstants.COSTTRANSTASK;
            calcParamJs.accumulate("checkConfigId", TerminalCalcCheck.FEETRANSTASKCHECKCONFIGID);
            TaskHelper.startCostTransTask(this.getView(), this.getModel(), calcTaskConfigId, calcParamJs.toString(), "2");
        }catch (Exception e){
            // Any failure while the task is being prepared or started releases the book's lock,
            // then surfaces the message as a business exception.
            PctMutexHelper.releaseMutex(PctMutexEnum.COST_TRANSFER, costAccountId);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 检查
     */
    private void doCheck(){
        // Same validation as calc, but without resetting the period or taking the mutex. The check
        // runs in a separate form that receives the same JSON parameter.
        if(!conditionVilidator(TerminalCalcEnum.TERMINAL_CHECK)){
            return ;
        }
        String checkParam = buildCalcParam();
        if (CadEmptyUtils.isEmpty(checkParam)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有符合条件的核算范围，不能继续合法性检查。", "PctCostransWizardsPlugin_2", "macc-pct", new Object[0]));
            return;
        }
        FormShowParameter lsp = new FormShowParameter();
        // Opens the check-task setting form in a new main tab, passing the check type, the
        // parameters and the caller key "pct_costranswizards".
        lsp.setFormId("cad_checktasksetting");
        //期末检查
        lsp.setCustomParam("checktype", ValidityCheckTypeEnum.CHECK_TER.getValue());
        lsp.setCustomParam("calcParam", checkParam);
        lsp.setCustomParam("calType", "pct_costranswizards");
        lsp.setCaption(ResManager.loadKDString("期末成本计算合法性检查", "PctCostransWizardsPlugin_3", "macc-pct", new Object[0]));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }


    /**
     * 构建核算参数
     */
    private String buildCalcParam(){
        // Callers must run conditionVilidator first, because org and book are read here without
        // null checks. Period, project and WBS keys are added only when present. For example,
        // projects 11 and 12 with no WBS give "projectIds":[11,12] and no "wbsIds" key.
        JSONObject calcParamJs = new JSONObject();
        // 组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The org is sent by its masterid, not its row id, while the book is sent by its id.
        calcParamJs.accumulate("orgId", org.getLong("masterid"));
        // 项目成本核算账簿
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        calcParamJs.accumulate("costAccountId", costAccount.getLong("id"));
        // 核算期间
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (period != null) {
            calcParamJs.accumulate("periodId", period.getLong("id"));
            // Begin and end dates go out as "yyyy-MM-dd HH:mm:ss" strings taken from the period's
            // begindate and enddate.
            calcParamJs.accumulate("startDate", PctAlgoxTimeUtils.formatDate(period.getDate("begindate"), "yyyy-MM-dd HH:mm:ss"));
            calcParamJs.accumulate("endDate", PctAlgoxTimeUtils.formatDate(period.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));
        }
        // 项目
        DynamicObjectCollection projects = (DynamicObjectCollection)this.getModel().getValue("mulproject");
        if (!CadEmptyUtils.isEmpty(projects)) {
            List<Long> projectIds = projects.stream().map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toList());
            calcParamJs.accumulate("projectIds", projectIds);
        }
        // WBS
        DynamicObjectCollection wbsList = (DynamicObjectCollection) this.getModel().getValue("mulwbs");
        if (!CadEmptyUtils.isEmpty(wbsList)) {
            List<Long> wbsIds = wbsList.stream().map(w -> w.getLong("fbasedataid.id")).collect(Collectors.toList());
            calcParamJs.accumulate("wbsIds", wbsIds);
        }
        return calcParamJs.toString();
    }

    /**
     * 检查基本信息
     */
    private boolean conditionVilidator(TerminalCalcEnum terminalType) {
        String operationName = getOperationName(terminalType);
        // The && chain stops at the first failure, so at most one error shows, checked in the
        // order org, book, period, projects. WBS is not required.
        return validateOrg(operationName) && validateCostAccount(operationName) && validatePeriod(operationName) && validateProject(operationName);
    }

    private String getOperationName(TerminalCalcEnum terminalType) {
        // Only the calc type gets the calculation-failure prefix; every other type gets the
        // check-failure prefix.
        if (TerminalCalcEnum.TERMINAL_CALC.getValue().equals(terminalType.getValue())) {
            return ResManager.loadKDString("计算失败。", "PctCostransWizardsPlugin_4", "macc-pct", new Object[0]); // 计算失败。
        } else {
            return ResManager.loadKDString("合法性检查失败。", "PctCostransWizardsPlugin_5", "macc-pct", new Object[0]); // 合法性检查失败。
        }
    }

    private boolean validateOrg(String operationName) {
        // The returned operation name fills the %s prefix in each validator's message.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s核算组织为空。", "PctCostransWizardsPlugin_6", "macc-pct", new Object[0]), operationName));
            return false;
        }
        return true;
    }

    private boolean validateCostAccount(String operationName) {
        DynamicObject acct = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (acct == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s成本账簿为空。", "PctCostransWizardsPlugin_7", "macc-pct", new Object[0]), operationName));
            return false;
        }
        // The book is reloaded by id from cache to confirm it still exists and is enabled, since
        // the form may hold an outdated reference.
        DynamicObject costaccountDyn = BusinessDataServiceHelper.loadSingleFromCache(acct.getLong("id"), "cal_bd_costaccount");
        if (costaccountDyn == null || !costaccountDyn.getBoolean("enable")) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s账簿不存在或被禁用，请重新选择。", "PctCostransWizardsPlugin_8", "macc-pct", new Object[0]), operationName)); // 成本账簿不存在或被禁用，重新选择。
            return false;
        }
        // 初始化结束
        boolean isInit = StartCostHelper.isInit((Long)acct.getPkValue(), "pct");
        if (!isInit) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s账簿未结束初始化。", "PctCostransWizardsPlugin_9", "macc-pct", new Object[0]), operationName)); // 账簿未结束初始化
            return false;
        }
        return true;
    }

    private boolean validatePeriod(String operationName) {
        DynamicObject period = this.getModel().getDataEntity().getDynamicObject("period");
        if (period == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s核算期间为空。", "PctCostransWizardsPlugin_10", "macc-pct", new Object[0]), operationName)); // 核算期间为空。
            return false;
        }
        return true;
    }

    private boolean validateProject(String operationName) {
        // At least one project is required for both calc and check.
        DynamicObjectCollection projects = (DynamicObjectCollection)this.getModel().getValue("mulproject");
        if (CadEmptyUtils.isEmpty(projects)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s项目号为空。", "PctCostransWizardsPlugin_11", "macc-pct", new Object[0]), operationName));
            return false;
        }
        return true;
    }

    /**
     * 根据wbs填充项目
     */
    private void fillProjectFromWbs() {
        // Only fills an empty project field, so projects the user picked are never overwritten by
        // ones derived from WBS.
        DynamicObjectCollection projects = (DynamicObjectCollection)this.getModel().getValue("mulproject");
        if(!CadEmptyUtils.isEmpty(projects)) {
            return ;
        }
        DynamicObjectCollection wbsList = (DynamicObjectCollection) this.getModel().getValue("mulwbs");
        if (CadEmptyUtils.isEmpty(wbsList)) {
            return;
        }
        Set<Long> projectIds = new HashSet<>(16);
        // 遍历wbs列表
        DynamicObject wbs;
        Long projectId;
        // Collects the distinct project ids of the chosen WBS elements. Entries with no basedata
        // row or an empty project id are skipped.
        for(DynamicObject wbsEntry : wbsList){
            wbs = wbsEntry.getDynamicObject("fbasedataid");
            if (wbs == null) {
                continue;
            }
            projectId = wbs.getLong("project.id");
            if(!CadEmptyUtils.isEmpty(projectId)){
                projectIds.add(projectId);
            }
        }
        if(!projectIds.isEmpty()){
            // The write happens between beginInit and endInit, and the view is refreshed by hand.
            // If it were handled as a user edit, the mulproject branch of propertyChanged would
            // clear the very WBS list the projects came from.
            this.getModel().beginInit();
            this.getModel().setValue("mulproject", projectIds.toArray(new Long[0]));
            this.getView().updateView("mulproject");
            this.getModel().endInit();
        }
    }

    /**
     * 设置核算期间
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        // The period comes from the book, and both org and book must be set.
        if (org == null || costaccount == null) {
            return;
        }
        long costAccountId = costaccount.getLong("id");
        long currentPeriodId = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);
        // A current period id of 0 means none was found, so the period already in the model is
        // left as it is.
        if(currentPeriodId == 0){
            return;
        }
        DynamicObject periodDyn = this.getModel().getDataEntity().getDynamicObject("period");
        // Writes only when the period is empty or differs, which avoids a change event that would
        // do nothing.
        if(periodDyn == null || currentPeriodId != periodDyn.getLong("id")){
            this.getModel().setValue("period", currentPeriodId);
        }

    }

    /**
     * 选择成本账簿，带出币别
     */
    private void setCurrency(){
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        // Currency is taken from the book's calculation policy. A missing book, a missing policy,
        // or a policy row not found each clear the currency.
        if(costaccount == null){
            this.getModel().setValue("currency", null);
            return;
        }

        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if(calpolicy == null){
            this.getModel().setValue("currency", null);
            return;
        }
        // Only the policy's currency column is read, filtered by the policy id.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        this.getModel().setValue("currency", result.getLong("currency"));
        this.getView().updateView("currency");
    }
    private void setOrgByCostAccount(){
        // Fills the org only when it is empty, so a chosen book never overwrites an org the user
        // already picked.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            return;
        }
        DynamicObject account = (DynamicObject) this.getModel().getValue("costaccount");
        if (account == null) {
            return;
        }
        // 根据成本账簿 更新核算组织
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(account.getPkValue(), "cal_bd_costaccount");
        this.getModel().setValue("org", costAccount != null ? costAccount.getLong("calorg.id") : null);
    }

    /**
     * 初始化数据
     */
    private void initData(){
        // The order matters: org first, then the book for that org and the current app number,
        // then that book's period, then the currency from the book just set.
        Long accountOrgId = getDefaultOrg();
        // 核算组织
        this.getModel().setValue("org", accountOrgId);
        // 项目成本账簿
        Long costAccountId = PctCostAccountHelper.getCostAccountByAccoutOrg(accountOrgId, AppIdHelper.getCurAppNum(getView()));
        // A book id of 0 from the helper means no book was found, so the field is cleared instead
        // of set to 0.
        if(costAccountId.longValue() != 0){
            this.getModel().setValue("costaccount", costAccountId);
        }else{
            this.getModel().setValue("costaccount", null);
        }

        // 核算期间
        long periodId = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);
        // A period id of 0 likewise becomes null in the model.
        this.getModel().setValue("period", periodId == 0 ? null : periodId);
        // 币别需要带出
        setCurrency();
    }

    /**
     * 获取默认的核算组织
     */
    private Long getDefaultOrg(){
        // An org already on the form wins, returned by its masterid. Otherwise the request's
        // current org is used if it passes the duty "10" check. If neither applies, 0L is
        // returned.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(!CadEmptyUtils.isEmpty(org)){
            return org.getLong("masterid");
        }
        // 获取当前组织是否为核算组织
        final long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10"); // 10核算组织职能
        if(isaccount){
            return currentOrgId;
        }
        return 0l;
    }
    
    /**
     * 成本核算组织列表
     */
    private List<Long> getHasPermAccountOrgIds() {
        // The current user's permitted orgs are kept only if they have duty "10". When both the
        // permitted list and the filtered list are empty, every org with duty "10" is offered
        // instead.
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) {
            orgIds = OrgUnitServiceHelper.getAllOrg("10");
        }
        return orgIds;
    }
}
