/*
 * Runs a period-close screen for cost accounts. It fills a check-item entry from CalcCheckHelper
 * and builds a close-info entry with one row per initialized cost account and its current period,
 * then lets the user close or reopen the selected rows. Rows come from cal_sysctrlentity, filtered
 * by the chosen or permitted accounting orgs and cost accounts, and are kept only if
 * sca_startstdcost marks them initialized for app "pct". Toolbar operations are routed through
 * beforeDoOperation and the query button through click, while the F7 listeners narrow the org and
 * cost-account pickers. The operator is created lazily and reused, so the check, the close and the
 * lock-release calls inside one close action all reach the same instance.
 */
package kd.macc.pct.formplugin.closeaccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.pct.formplugin.SchemeSettingPlugin;

/**
 * PCT 结账主界面插件
 */
public class PctCloseAccountPlugin extends SchemeSettingPlugin implements ItemClickListener, BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(PctCloseAccountPlugin.class);

    /**
     * Operation and control keys matched in beforeDoOperation and click; BTN_CLOSE_ACCOUNT is also
     * written to the close log as the operation type.
     */
    private static final String BTN_CLOSE_ACCOUNT = "closeaccount";
    private static final String BTN_UNDO_CLOSE_ACCOUNT = "uncloseaccount";
    private static final String BTN_REFRESH = "refresh";
    private static final String BTN_CLOSE = "close";
    private static final String BTN_QUERY = "query";
    private static final String BTN_QUERY_LOG = "querylog";

    /**
     * Entry keys: the check-item grid holds the ticked checks sent to the operator, and the
     * close-info grid holds one cost account and period per row.
     */
    private static final String CHECK_ENTRY = "entrycheckitem";
    private static final String CLOSE_ENTRY = "entrycloseinfo";

    private static final String CHECK_ISCHECK = "ischeck";
    private static final String CHECK_ITEM_ID = "checkitemid";
    private static final String CHECK_ITEM_NAME = "checkitemname";
    private static final String CHECK_ITEM_DESC = "checkitemdesc";
    private static final String CHECK_LEVEL = "checklevel";

    /**
     * Algorithm identifier passed to CalcCheckHelper.getCheckItems to select the check items that
     * belong to this close screen.
     */
    private static final String CALC_TYPE = "pct_closeaccount";

    // ==================== 业务操作器 ====================

    private PctCloseAccountOperator closeAccountOperator;

    /**
     * The base class receives only the close-info entry key in its list; the check-item entry is
     * filled separately by loadCheckItems in this class.
     */
    public PctCloseAccountPlugin() {
        super(Collections.singletonList(CLOSE_ENTRY), null, false);
    }

    /**
     * Rebuilds the check entry from scratch. loadCheckItems deletes all rows first, so any ticks
     * the user changed are reset to checked.
     */
    @Override
    protected void reloadPageDyn() {
        // 重新加载检查项
        loadCheckItems();
    }

    /**
     * The check entry is loaded only when it is empty, so the user's ticks survive a scheme
     * change, but the close-info entry is always rebuilt from the current filter values.
     */
    @Override
    protected void afterSelScheme() {
        // 检查项数据处理
        int checkEntryCount = getModel().getEntryRowCount(CHECK_ENTRY);
        if (checkEntryCount == 0) {
            loadCheckItems();
        }
        // 结账信息数据处理
        loadCloseEntryData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds item listeners for the log, refresh and select-all/clear-all toolbar keys; the
        // query button is a plain control click and is handled in click.
        this.addItemClickListeners(
                BTN_QUERY_LOG, BTN_QUERY_LOG,
                BTN_REFRESH,
                "openall", "closeall");
        this.addClickListeners(BTN_QUERY);

        // 成本账簿 F7 过滤：只能选择所选核算组织主数据(cal_sysctrlentity)下的账簿
        BasedataEdit costAccountsEdit = (BasedataEdit) this.getView().getControl("costaccounts");
        // Both pickers share this plugin as their listener, and beforeF7Select tells them apart by
        // field name.
        costAccountsEdit.addBeforeF7SelectListener(this);
        // 核算组织 F7 过滤：只显示当前用户有权限的组织
        BasedataEdit orgsEdit = (BasedataEdit) this.getView().getControl("orgs");
        orgsEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 设置结账检查项的全选或全清状态
     *
     * @param isOpen true为全选, false为全清
     */
    private void changeCheckEntryStatus(boolean isOpen) {
        // Writes the flag straight onto the entry rows instead of calling model.setValue per row,
        // so the explicit updateView below is what makes the grid show the change.
        var checkEntry = getModel().getEntryEntity(CHECK_ENTRY);
        for (DynamicObject item : checkEntry) {
            item.set(CHECK_ISCHECK, isOpen);
        }
        getView().updateView(CHECK_ENTRY);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base handling runs first, then the operation key picks the action; keys not listed
        // here fall through and do nothing extra.
        super.beforeDoOperation(args);
        var operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "openall":
                changeCheckEntryStatus(true);
                break;
            case "closeall":
                changeCheckEntryStatus(false);
                break;
            case BTN_QUERY_LOG:
                handleQueryLog();
                break;
            case BTN_CLOSE_ACCOUNT:
                doCloseAccount();
                break;
            case BTN_UNDO_CLOSE_ACCOUNT:
                doUndoCloseAccount();
                break;
            case BTN_REFRESH:
                loadCloseEntryData();
                break;
            case BTN_CLOSE:
                getView().close();
                break;
            default:
                break;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the query button is handled here; it reloads the close-info entry with the current
        // org and cost-account filters.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_QUERY:
                loadCloseEntryData();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // When the org list is empty the picker is cancelled with a tip, rather than opening a
        // list with no id restriction.
        if ("orgs".equals(fieldKey)) {
            // 核算组织 F7 过滤：只显示当前用户有权限的组织
            List<Long> permOrgIds = getAllPermOrgs();
            if (permOrgIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可用的核算组织", "PctCloseAccountPlugin_0", "macc-pct"));
                e.setCancel(true);
                return;
            }
            var listShowParameter = (ListShowParameter) e.getFormShowParameter();
            // Appends an id-in filter to the list's existing filters, so any filters the picker
            // already had are kept alongside it.
            listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", QCP.in, permOrgIds));
        } else if ("costaccounts".equals(fieldKey)) {
            // 成本账簿 F7 过滤：只能选择所选核算组织主数据(cal_sysctrlentity)下的账簿
            List<Long> orgIds = extractIdsFromMultiSelect(getModel().getValue("orgs"));

            // Cost accounts are derived from the selected orgs, so the picker cannot open until at
            // least one org is chosen.
            if (orgIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织", "PctCloseAccountPlugin_1", "macc-pct"));
                e.setCancel(true);
                return;
            }

            QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
            // Returns one row per cost-account line of each matching master record, so the same
            // account can appear under several orgs; zero ids and repeats are dropped below. For
            // example, rows 11, 11 and 0 give the list [11].
            var records = QueryServiceHelper.query("cal_sysctrlentity",
                    "entry.costaccount costaccount",
                    new QFilter[]{orgFilter}, null);

            List<Long> costAccountIds = new ArrayList<>();
            if (records != null) {
                for (DynamicObject record : records) {
                    Long costAccountId = record.getLong("costaccount");
                    if (costAccountId != 0 && !costAccountIds.contains(costAccountId)) {
                        costAccountIds.add(costAccountId);
                    }
                }
            }

            // Cancels the picker when the chosen orgs yield no cost account, because an empty
            // id-in filter would leave nothing to select.
            if (costAccountIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选核算组织下没有可用的成本账簿", "PctCloseAccountPlugin_2", "macc-pct"));
                e.setCancel(true);
                return;
            }

            var listShowParameter = (ListShowParameter) e.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", QCP.in, costAccountIds));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Clearing the cost accounts keeps them consistent with the org-based filter in
        // beforeF7Select. That setValue raises a change for "costaccounts", which this branch
        // ignores, so there is no loop.
        if ("orgs".equals(fieldKey)) {
            // 核算组织变更时，清空已选的成本账簿
            getModel().setValue("costaccounts", null);
        }
    }

    // ==================== 检查项加载 ====================

    /**
     * 加载检查项：调用公共 API，使用本插件的算法标识
     */
    public void loadCheckItems() {
        IDataModel model = this.getModel();
        // Deleting first means repeated loads replace the rows instead of appending duplicates,
        // and an empty or null result leaves the entry empty.
        model.deleteEntryData(CHECK_ENTRY);

        String appNum = getAppNum();
        var checkItems = CalcCheckHelper.getCheckItems(CALC_TYPE, null, appNum);
        if (checkItems == null || checkItems.isEmpty()) {
            return;
        }

        for (var checkItem : checkItems) {
            int row = model.createNewEntryRow(CHECK_ENTRY);
            // Every loaded check item starts ticked; the user can untick rows, or use the
            // select-all and clear-all operations.
            model.setValue(CHECK_ISCHECK, Boolean.TRUE, row);
            Long checkItemId = checkItem.getLong(CHECK_ITEM_ID);
            // Only the id is written into the basedata field "checkitem";
            // collectEnabledCheckItemIds reads it back through "checkitem.id".
            model.setValue("checkitem", checkItemId, row);
        }
        getView().updateView(CHECK_ENTRY);
    }

    /**
     * 收集勾选的检查项ID列表
     */
    public List<Long> collectEnabledCheckItemIds() {
        // Returns the ids of the ticked rows in grid order; if nothing is ticked, an empty list is
        // passed on to the operator's check.
        List<Long> enabledIds = new ArrayList<>();
        var checkItems = getModel().getEntryEntity(CHECK_ENTRY);
        for (var item : checkItems) {
            if (item.getBoolean(CHECK_ISCHECK)) {
                enabledIds.add(item.getLong("checkitem.id"));
            }
        }
        return enabledIds;
    }

    // ==================== 账簿信息加载 ====================

    /**
     * 加载结账信息分录：
     * 1. 根据过滤条件查询主数据，获取 costAccountId -> orgId 的 Map
     * 2. 移除未初始化的账簿
     * 3. 取各账簿的当前期间，取不到则从主数据的当前期间（或启用期间）补建一行记录
     * 4. 将取到期间的账簿按行插入分录
     */
    public void loadCloseEntryData() {
        IDataModel model = getModel();
        // The entry is cleared up front, so every early return below leaves the grid empty rather
        // than showing stale rows.
        model.deleteEntryData(CLOSE_ENTRY);

        List<Long> orgIds = extractIdsFromMultiSelect(model.getValue("orgs"));
        List<Long> costAccountIds = extractIdsFromMultiSelect(model.getValue("costaccounts"));

        // 1. 过滤条件构建
        if (costAccountIds.isEmpty() && orgIds.isEmpty()) {
            // 组织和成本账簿都为空时，查询所有权限组织的主数据
            orgIds = getAllPermOrgs();
            // With no org or cost account chosen, the permitted orgs are used. If there are none,
            // nothing is queried. When only cost accounts are chosen, orgIds stays empty and the
            // query filters by account alone.
            if (orgIds.isEmpty()) {
                return;
            }
        }

        // 2. 查出主数据
        Map<Long, Long> costAccountOrgMap = queryCostAccountOrgMap(orgIds, costAccountIds);
        // An empty map means no master data row matched the filters.
        if (costAccountOrgMap.isEmpty()) {
            return;
        }

        // 3. 对 map 进行过滤，移除未初始化的账簿
        Set<Long> initializedCostAccountIds = getInitializedCostAccountIds(costAccountOrgMap.keySet());
        // retainAll on the key set removes the map entries themselves while keeping insertion
        // order; for example, keys [11, 12, 13] with only 11 and 13 initialized leave [11, 13].
        costAccountOrgMap.keySet().retainAll(initializedCostAccountIds);
        if (costAccountOrgMap.isEmpty()) {
            return;
        }

        // 3.1 取成本账簿的当前期间，取不到则从 cal_sysctrlentity 补建
        for (var entry : costAccountOrgMap.entrySet()) {
            Long costAccountId = entry.getKey();
            // The service's existing or initialized current period is preferred; a null or zero
            // result triggers the master-data fallback, which also writes a pct_costaccountperiod
            // record.
            Long periodId = PctCloseAccountService.getOrInitCurrentPeriod(costAccountId);
            // 未取到期间时，从主数据期间补一行初始数据
            if (periodId == null || periodId == 0) {
                periodId = initPeriodFromCalSysCtrl(costAccountId);
            }
            // Accounts that still have no period get no row, so they cannot be selected for
            // closing.
            if (periodId == null || periodId == 0) {
                continue;
            }

            // Rows follow the map's query order. The org is not stored on the row;
            // getCloseEntryOrgId later reads it from the cost account's calorg.
            int row = model.createNewEntryRow(CLOSE_ENTRY);
            model.setValue("costaccount", costAccountId, row);
            model.setValue("period", periodId, row);
        }
        getView().updateView(CLOSE_ENTRY);
    }

    // ==================== 结账操作 ====================

    /**
     * 结账操作
     * 使用 PctCloseAccountOperator 检查并加锁，对检查通过的账簿执行结账。
     * 结账成功后自动刷新当前信息。
     */
    public void doCloseAccount() {
        int[] selectedRows = getCloseEntrySelectedRows();
        // Closing works on the selected close-info rows only; with no selection, it stops after a
        // tip.
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要结账的行", "PctCloseAccountPlugin_11", "macc-pct"));
            return;
        }

        // 1. 收集结账明细信息
        List<PctCloseAccountOperator.CloseEntryInfo> entries = collectCloseEntryInfos(selectedRows);

        // 2. 获取勾选的检查项ID列表
        List<Long> enabledCheckItemIds = collectEnabledCheckItemIds();

        String appNum = getAppNum();

        // 3. 使用 Operator 执行检查并加锁
        PctCloseAccountOperator.CheckSummary summary;
        try {
            // The summary maps each cost account id to its check results (getAllResults) and to
            // its check task id (getCheckTaskIds); a lock failure ends the action before anything
            // is closed.
            summary = getCloseAccountOperator().executeCheckWithLock(entries, enabledCheckItemIds, appNum);
        } catch (PctCloseAccountOperator.LockAcquireException e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        } catch (Exception e) {
            logger.error("结账操作异常", e);
            this.getView().showErrorNotification(ResManager.loadKDString("结账操作异常，请查看日志", "PctCloseAccountPlugin_12", "macc-pct"));
            return;
        }

        // 4. 过滤掉有错误级别检查未通过的账簿，仅对无错误（含仅警告）的成本账簿继续执行结账
        List<Long> passedCostAccountIds = new ArrayList<>();
        for (PctCloseAccountOperator.CloseEntryInfo entry : entries) {
            Long costAccountId = entry.getCostAccountId();
            // An account with no entry in the results map counts as passed and goes on to closing.
            List<PctCloseAccountCheckExecutor.CheckResult> results = summary.getAllResults().get(costAccountId);
            if (results != null && hasError(results)) {
                // 有错误级别检查未通过，跳过结账
                continue;
            }
            passedCostAccountIds.add(costAccountId);
            // 如果仅有警告级检查未通过，记录到结账日志
            Long checkTaskId = summary.getCheckTaskIds().get(costAccountId);
            // When only non-blocking checks failed, a close log row is written with result true
            // and the check task id. Accounts whose checks all passed get no log row here.
            if (results != null && hasOnlyWarn(results)) {
                Long periodId = findPeriodId(entries, costAccountId);
                PctCloseAccountLogService.createLog(costAccountId, periodId, BTN_CLOSE_ACCOUNT, true, checkTaskId);
            }
        }

        if (passedCostAccountIds.isEmpty()) {
            // 全部有错误不通过，释放已获取的锁并提示
            getCloseAccountOperator().releaseHeldLocks();
            this.getView().showErrorNotification(ResManager.loadKDString("合法性检查不通过，请查看日志", "PctCloseAccountPlugin_13", "macc-pct"));
            return;
        }

        // 5. 执行业务结账
        try {
            // Closes only the passed accounts, then reloads the entry so the rows show each
            // account's new current period.
            getCloseAccountOperator().executeCloseAndRelease(passedCostAccountIds);
            loadCloseEntryData();
            // 提示信息：区分全部成功和部分失败
            if (summary.isHasAnyError()) {
                this.getView().showTipNotification(ResManager.loadKDString("部分账簿结账成功，部分未通过检查请查看日志", "PctCloseAccountPlugin_21", "macc-pct"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("结账成功", "PctCloseAccountPlugin_14", "macc-pct"));
            }
        } catch (Exception e) {
            logger.error("结账操作异常", e);
            // If closing throws, the held locks are released through the same operator instance
            // before the failure is reported.
            getCloseAccountOperator().releaseHeldLocks();
            this.getView().showErrorNotification(ResManager.loadKDString("结账失败，请查看日志", "PctCloseAccountPlugin_15", "macc-pct"));
        }
    }

    /**
     * 判断检查结果列表中是否有需要拦截的错误级别未通过检查（仅警告不拦截）
     */
    private boolean hasError(List<PctCloseAccountCheckExecutor.CheckResult> results) {
        // Only a failed result with level "2" blocks closing; failures at any other level do not.
        // For example, [failed "1", passed] returns false.
        for (PctCloseAccountCheckExecutor.CheckResult r : results) {
            if (!r.isPassed() && "2".equals(r.getLevel())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断检查结果列表中是否仅有警告级未通过检查
     */
    private boolean hasOnlyWarn(List<PctCloseAccountCheckExecutor.CheckResult> results) {
        // Returns true only if at least one check failed and none of the failures has level "2".
        // For example, [failed "1"] gives true, [failed "1", failed "2"] gives false at the second
        // item, and an all-passed list gives false.
        boolean hasWarn = false;
        for (PctCloseAccountCheckExecutor.CheckResult r : results) {
            if (!r.isPassed()) {
                if ("2".equals(r.getLevel())) {
                    return false;
                }
                hasWarn = true;
            }
        }
        return hasWarn;
    }

    /**
     * 根据成本账簿ID查找对应的期间ID
     *
     * @param entries 结账明细列表
     * @param costAccountId 成本账簿ID
     * @return 期间ID，未找到返回null
     */
    private Long findPeriodId(List<PctCloseAccountOperator.CloseEntryInfo> entries, Long costAccountId) {
        // Returns the period of the first entry with this account; entries hold one account per
        // selected row.
        for (PctCloseAccountOperator.CloseEntryInfo entry : entries) {
            if (costAccountId.equals(entry.getCostAccountId())) {
                return entry.getPeriodId();
            }
        }
        return null;
    }

    // ==================== 反结账操作 ====================

    /**
     * 反结账操作
     * 使用 PctCloseAccountOperator.executeUndoCloseAccount 进行反结账。
     * 反结账成功后自动刷新当前信息。
     */
    public void doUndoCloseAccount() {
        int[] selectedRows = getCloseEntrySelectedRows();
        // Reopening also works on the selected rows only.
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要反结账的行", "PctCloseAccountPlugin_16", "macc-pct"));
            return;
        }

        // 1. 收集反结账明细信息
        List<PctCloseAccountOperator.CloseEntryInfo> entries = collectCloseEntryInfos(selectedRows);

        // 2. 使用 Operator 执行反结账
        try {
            // Unlike closing, reopening sends all selected entries to the operator in one call,
            // with no check items and no per-account filtering here.
            getCloseAccountOperator().executeUndoCloseAccount(entries);
            loadCloseEntryData();
            this.getView().showSuccessNotification(ResManager.loadKDString("反结账成功", "PctCloseAccountPlugin_17", "macc-pct"));
        } catch (PctCloseAccountOperator.LockAcquireException e) {
            // A lock failure shows the operator's own message as a tip; any other exception is
            // logged and reported as a failure.
            this.getView().showTipNotification(e.getMessage());
        } catch (Exception e) {
            logger.error("反结账操作异常", e);
            this.getView().showErrorNotification(ResManager.loadKDString("反结账失败，请查看日志", "PctCloseAccountPlugin_18", "macc-pct"));
        }
    }

    // ==================== 私有工具方法 ====================

    /**
     * 获取当前App编号
     */
    private String getAppNum() {
        // The app id from the form's show parameter serves as the app number for check items,
        // permissions and the log list.
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * 批量查询成本账簿与核算组织的映射
     * <p>
     * 单次查询 cal_sysctrlentity 获取 costaccount → org 映射。
     *
     * @param orgIds         核算组织ID列表
     * @param costAccountIds 用户指定的成本账簿ID列表（可为空）
     * @return costAccountId → orgId 的有序映射
     */
    private Map<Long, Long> queryCostAccountOrgMap(List<Long> orgIds, List<Long> costAccountIds) {
        // LinkedHashMap keeps query order. A repeated cost account overwrites its org but keeps
        // its first position; for example, rows (11→A), (12→B), (11→C) give {11→C, 12→B}.
        Map<Long, Long> result = new LinkedHashMap<>();

        List<QFilter> filters = new ArrayList<>();
        if (!orgIds.isEmpty()) {
            filters.add(new QFilter("org", QCP.in, orgIds));
        }
        if (!costAccountIds.isEmpty()) {
            filters.add(new QFilter("entry.costaccount", QCP.in, costAccountIds));
        }

        // 都没有过滤条件时返回空结果
        if (filters.isEmpty()) {
            return result;
        }

        var records = QueryServiceHelper.query("cal_sysctrlentity",
                "org,entry.costaccount costaccount",
                filters.toArray(new QFilter[0]), null);
        if (records != null) {
            for (DynamicObject record : records) {
                Long costAccountId = record.getLong("costaccount");
                Long orgId = record.getLong("org");
                if (costAccountId != 0 && orgId != 0) {
                    result.put(costAccountId, orgId);
                }
            }
        }

        return result;
    }

    /**
     * 过滤出已初始化的成本账簿ID（sca_startstdcost 中 pct 应用已初始化的账簿）
     *
     * @param costAccountIds 待过滤的成本账簿ID集合
     * @return 已初始化的成本账簿ID集合
     */
    private Set<Long> getInitializedCostAccountIds(Set<Long> costAccountIds) {
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return Collections.emptySet();
        }
        // The three filters are combined with AND: app "pct", an initialized line, and a cost
        // account in the given set.
        QFilter appFilter = new QFilter("appnum", QCP.equals, "pct");
        QFilter initFilter = new QFilter("entryentity.isinit", QCP.equals, true);
        QFilter costAccountFilter = new QFilter("entryentity.costaccount", QCP.in, costAccountIds);
        var records = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount costaccount",
                new QFilter[]{appFilter, initFilter, costAccountFilter}, null);

        Set<Long> result = new HashSet<>();
        if (records != null) {
            for (DynamicObject record : records) {
                Long id = record.getLong("costaccount");
                // Null and zero ids are skipped, so only real account ids are kept in the result.
                if (id != null && id != 0) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    /**
     * 从主数据（cal_sysctrlentity）的当前期间（无则取启用期间）补一行 pct_costaccountperiod 初始化数据
     * <p>
     * 若主数据无效（无数据/未取到期间），返回 null，由调用方跳过该账簿。
     */
    private Long initPeriodFromCalSysCtrl(Long costAccountId) {
        QFilter costAccountFilter = new QFilter("entry.costaccount", QCP.equals, costAccountId);
        // Queries by cost account only; if the account appears under several master records, the
        // first returned record decides the period.
        var records = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.currentperiod currentperiod,entry.startperiod startperiod,entry.calpolicy calpolicy",
                new QFilter[]{costAccountFilter}, null);
        if (records != null && !records.isEmpty()) {
            var record = records.get(0);
            // The current period is preferred and the start period is the fallback; if neither is
            // set, the method returns null and the caller skips the account.
            Long periodId = record.getLong("currentperiod");
            if (periodId == null || periodId == 0) {
                periodId = record.getLong("startperiod");
            }
            if (periodId != null && periodId != 0) {
                // 写入 pct_costaccountperiod
                Long calPolicyId = record.getLong("calpolicy");
                try {
                    DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject("pct_costaccountperiod");
                    newRecord.set("costaccount", costAccountId);
                    newRecord.set("period", periodId);
                    // Calpolicy is set only when the master line has one; otherwise the new
                    // record's field is left unset.
                    if (calPolicyId != null && calPolicyId != 0) {
                        newRecord.set("calpolicy", calPolicyId);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{newRecord});
                } catch (Exception e) {
                    logger.error("补建 pct_costaccountperiod 记录失败，costAccountId={}", costAccountId, e);
                }
                return periodId;
            }
        }
        return null;
    }

    // ==================== 结账信息分录辅助方法 ====================

    /**
     * 收集结账信息分录选中行的成本账簿ID列表（去重）
     */
    private List<Long> collectCloseEntryCostAccountIds(int[] rowIndexes) {
        // LinkedHashSet drops repeats while keeping selection order; for example, rows 0 and 2
        // holding the same account give a single id.
        Set<Long> costAccountIds = new LinkedHashSet<>();
        IDataModel model = getModel();
        for (int i : rowIndexes) {
            // The field value may come back as a loaded object or a raw id; values of any other
            // type are skipped.
            Object costAccountObj = model.getValue("costaccount", i);
            if (costAccountObj instanceof DynamicObject) {
                costAccountIds.add(((DynamicObject) costAccountObj).getLong("id"));
            } else if (costAccountObj instanceof Long) {
                costAccountIds.add((Long) costAccountObj);
            }
        }
        return new ArrayList<>(costAccountIds);
    }

    /**
     * 获取结账信息分录指定行的成本账簿ID
     */
    private Long getCloseEntryCostAccountId(int rowIndex) {
        Object obj = getModel().getValue("costaccount", rowIndex);
        // Same type handling as for the account list: a loaded object yields its id, a raw Long is
        // returned as is, and anything else gives null.
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        } else if (obj instanceof Long) {
            return (Long) obj;
        }
        return null;
    }

    /**
     * 获取结账信息分录指定行的核算组织ID（从成本账簿的 calorg 字段取值）
     */
    private Long getCloseEntryOrgId(int rowIndex) {
        Object costAccount = getModel().getValue("costaccount", rowIndex);
        // The org can only be read from a loaded cost account object; a raw id or an unset value
        // gives null.
        if (costAccount != null && costAccount instanceof DynamicObject) {
            Object obj = ((DynamicObject) costAccount).get("calorg");
            if (obj instanceof DynamicObject) {
                return ((DynamicObject) obj).getLong("id");
            } else if (obj instanceof Long) {
                return (Long) obj;
            }
            return null;
        }
        return null;
    }

    /**
     * 获取结账信息分录指定行的期间ID
     */
    private Long getCloseEntryPeriodId(int rowIndex) {
        Object obj = getModel().getValue("period", rowIndex);
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        } else if (obj instanceof Long) {
            return (Long) obj;
        }
        return null;
    }

    /**
     * 获取结账信息分录选中行索引
     */
    private int[] getCloseEntrySelectedRows() {
        // Row indexes refer to the close-info grid's current rows, which loadCloseEntryData
        // rebuilds after each close and reopen.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(CLOSE_ENTRY);
        return entryGrid.getSelectRows();
    }

    /**
     * 从多选基础资料字段取值，提取实体ID列表
     */
    private List<Long> extractIdsFromMultiSelect(Object multiSelectValue) {
        List<Long> ids = new ArrayList<>();
        // Each multi-select item is a link row whose referenced record sits under "fbasedataid"; a
        // value that is not a collection, including null, gives an empty list.
        if (multiSelectValue instanceof DynamicObjectCollection) {
            for (DynamicObject item : (DynamicObjectCollection) multiSelectValue) {
                DynamicObject fbasedataid = item.getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    ids.add(fbasedataid.getLong("id"));
                }
            }
        }
        return ids;
    }

    /**
     * 获取当前用户有权限的核算组织ID列表
     *
     * @return 组织ID列表
     */
    private List<Long> getAllPermOrgs() {
        // Permission is checked for the current user against this app and the "pct_closeaccount"
        // form with the permission item string exactly as written.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = this.getAppNum();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, "pct_closeaccount", "47150e89000000ac");
        // A user with all-org permission gets the full org list from OrgUnitServiceHelper;
        // otherwise only the orgs the permission result lists are returned.
        if (rs.hasAllOrgPerm()) {
            return OrgUnitServiceHelper.getAllOrg("10");
        }
        return rs.getHasPermOrgs();
    }

    // ==================== 结账日志相关方法 ====================

    /**
     * 查询结账日志
     * 打开结账日志列表窗口，根据选中行的成本账簿进行过滤
     */
    private void handleQueryLog() {
        int[] selectedRows = getCloseEntrySelectedRows();
        // The log list is filtered by the selected rows' cost accounts, so at least one row must
        // be selected.
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中至少一条结账信息", "PctCloseAccountPlugin_19", "macc-pct"));
            return;
        }

        // 收集选中行的成本账簿ID列表
        List<Long> costAccountIds = collectCloseEntryCostAccountIds(selectedRows);
        if (costAccountIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中至少一条结账信息", "PctCloseAccountPlugin_19", "macc-pct"));
            return;
        }

        // 【pct_closeaccountlog】查询结账日志，打开结账日志列表窗口
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("pct_closeaccountlog");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setAppId(this.getAppNum());
        // Hands the deduplicated account ids to the log list form as the custom parameter
        // "costAccountIds".
        listShowParameter.setCustomParam("costAccountIds", costAccountIds);

        getView().showForm(listShowParameter);
    }

    /**
     * 创建结账日志（通用方法）
     * 收集选中行的成本账簿信息，调用 PctCloseAccountLogService 写入结账日志
     *
     * @param operateType   操作类型
     * @param operateResult 操作结果
     */
    private void createLogsForSelectedRows(String operateType, boolean operateResult) {
        // Writes one log row per selected row that has an account id, using the task ids found in
        // the page cache, then removes that cache entry.
        int[] selectedRows = getCloseEntrySelectedRows();
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }

        // 从页面缓存获取 checkTaskIds
        String cachedTaskIds = this.getView().getPageCache().get("checkTaskIds");
        Map<Long, Long> checkTaskIdMap = parseCheckTaskIds(cachedTaskIds);

        for (int rowIdx : selectedRows) {
            Long costAccountId = getCloseEntryCostAccountId(rowIdx);
            Long periodId = getCloseEntryPeriodId(rowIdx);
            if (costAccountId == null || costAccountId == 0) {
                continue;
            }
            Long checkTaskId = checkTaskIdMap.get(costAccountId);
            PctCloseAccountLogService.createLog(costAccountId, periodId, operateType, operateResult, checkTaskId);
        }

        // 清除缓存
        getView().getPageCache().remove("checkTaskIds");
    }
    /**
     * 解析检查任务ID缓存字符串，格式为 "costAccountId:checkTaskId,costAccountId:checkTaskId,..."
     *
     * @param cachedStr 缓存字符串
     * @return costAccountId → checkTaskId 映射
     */
    private Map<Long, Long> parseCheckTaskIds(String cachedStr) {
        Map<Long, Long> map = new HashMap<>();
        if (cachedStr == null || cachedStr.isEmpty()) {
            return map;
        }
        // For example, "101:9001,102:x" gives {101→9001}: the bad number is logged as a warning,
        // and pairs without exactly one colon are skipped silently.
        for (String pair : cachedStr.split(",")) {
            String[] parts = pair.split(":");
            if (parts.length == 2) {
                try {
                    map.put(Long.parseLong(parts[0]), Long.parseLong(parts[1]));
                } catch (NumberFormatException e) {
                    logger.warn("解析检查任务ID失败: {}", pair);
                }
            }
        }
        return map;
    }

    // ==================== 结账明细信息辅助方法 ====================

    /**
     * 收集结账明细信息
     *
     * @param selectedRows 选中行索引
     * @return 结账明细信息列表
     */
    private List<PctCloseAccountOperator.CloseEntryInfo> collectCloseEntryInfos(int[] selectedRows) {
        // Rows without an account id are dropped. The org and period ids may still be null, and
        // they are passed to the operator as they are.
        List<PctCloseAccountOperator.CloseEntryInfo> entries = new ArrayList<>();
        for (int rowIdx : selectedRows) {
            Long costAccountId = getCloseEntryCostAccountId(rowIdx);
            Long orgId = getCloseEntryOrgId(rowIdx);
            Long periodId = getCloseEntryPeriodId(rowIdx);
            if (costAccountId != null && costAccountId != 0) {
                entries.add(new PctCloseAccountOperator.CloseEntryInfo(costAccountId, orgId, periodId));
            }
        }
        return entries;
    }

    // ==================== Operator 管理 ====================

    /**
     * 获取 PctCloseAccountOperator 实例（延迟初始化）
     */
    protected PctCloseAccountOperator getCloseAccountOperator() {
        // Created on first use and then kept in the field, so later calls in the same close action
        // work on the instance that holds the locks.
        if (closeAccountOperator == null) {
            closeAccountOperator = new PctCloseAccountOperator();
        }
        return closeAccountOperator;
    }
}
