/*
 * Provides the shared groundwork for project-cost report queries. It reads filter values, expands
 * WBS selections into a QueryScope, groups cost objects by accounting org and cost account,
 * resolves currencies and exchange rates, and builds DataSetX sources from calculation results and
 * balance tables. A subclass supplies getAlgoKey, which names the DataSet and OrmInput queries
 * here. buildCostObjectGroups must run before queryOrderCost, queryProjectInv and the
 * four-argument buildCurrencyInfoMap, because it fills each group's appnum, book currency and
 * earliest period. The resulting datasets are merged with unionAllDataSetXs and enriched by
 * fillProjectCurrencyAndRate.
 */
package kd.macc.pct.report.calc.prjcost.plugin;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.helper.ScaCalcDiffSendCalHelper;
import kd.macc.pct.algox.utils.DatSetXUtils;
import kd.macc.pct.report.calc.prjcost.function.ProjectCurrencyRateFillFunction;
import kd.macc.pct.report.calc.prjcost.model.CostObjectGroup;
import kd.macc.pct.report.calc.prjcost.model.CurrencyRateInfo;
import kd.macc.pct.report.calc.prjcost.model.QueryScope;

/**
 * @description 项目成本报表取数插件抽象基类
 *              提供参数提取、WBS层级计算、成本对象组构建、币别汇率处理、数据来源获取等通用基础逻辑
 */
public abstract class AbstractProCostRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(AbstractProCostRptQueryPlugin.class);

    /** 根节点ID 虚拟值，表示查询全部 */
    protected static final String ROOT_NODE_ID = "root_all";

    protected static final String POSTTYPE_REAL = "REAL";
    protected static final String POSTTYPE_STATISTICAL = "STATISTICAL";

    /**
     * 返回查询的 algoKey，子类返回自定义格式的 algoKey
     */
    protected abstract String getAlgoKey();

    // ==================================================================================
    // 一、参数提取公共工具方法
    // ==================================================================================

    /**
     * 从 FilterInfo 中提取 base_datalist 类型过滤项的ID集合
     *
     * @param filterInfo 过滤条件信息
     * @param fieldKey   字段标识
     * @return ID集合，过滤掉无效ID（null/0）
     */
    protected Set<Long> extractIds(FilterInfo filterInfo, String fieldKey) {
        // The filter value is cast directly to a collection of base-data objects. A missing or
        // empty selection returns an immutable empty set, so callers must not add to the result.
        DynamicObjectCollection collection = (DynamicObjectCollection) filterInfo.getValue(fieldKey);
        if (collection == null || collection.isEmpty()) {
            return Collections.emptySet();
        }
        // A capacity of twice the selection size keeps the set below its resize threshold even
        // when every row yields an id.
        Set<Long> ids = new HashSet<>(collection.size() * 2);
        for (DynamicObject obj : collection) {
            Object pkValue = obj.getPkValue();
            if (pkValue != null) {
                // Primary keys are read as any Number and widened to long. A key of zero is
                // dropped, so a selection holding only zero-key rows yields an empty set.
                long id = ((Number) pkValue).longValue();
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * 从 FilterInfo 中提取布尔型参数值
     *
     * @param filterInfo 过滤条件信息
     * @param key        参数键
     * @return 布尔值，若参数为空或非 Boolean 类型则默认 false
     */
    protected boolean getBooleanParam(FilterInfo filterInfo, String key) {
        Object value = filterInfo.getValue(key);
        // Only a real Boolean is honoured. A null value, or a string such as "true", gives false.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return false;
    }

    // ==================================================================================
    // 二、WBS层级处理公共工具方法
    // ==================================================================================

    /**
     * 查询项目下所有 WBS 节点ID（按项目分组）
     *
     * @param projectIds 项目 ID 集合
     * @return projectId -> wbsId列表 的映射
     */
    protected Map<Long, List<Long>> queryWbsByProject(Set<Long> projectIds) {
        // An empty project set returns an immutable empty map before any in-filter is built.
        if (projectIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Insertion order follows the query rows. A project with no matching WBS never gets a key,
        // which buildScopeForRoot treats as a project without WBS.
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        QFilter projectFilter = new QFilter("project", "in", projectIds);
        // 只取状态为 C 的 WBS
        QFilter statusFilter = new QFilter("status", "=", "C");
        // Each row appends the WBS id to its project's list, and the list is created the first
        // time that project is seen.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_wbs", "id,project.id",
                new QFilter[]{projectFilter, statusFilter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long pid = row.getLong("project.id");
                result.computeIfAbsent(pid, k -> new ArrayList<>()).add(row.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 按 longnumber 层级查询 WBS 及其所有子节点（向下递归）
     * 通过 longnumber 前缀匹配替代自引用递归查询
     *
     * @param parentWbsId  父 WBS 节点 ID
     * @param allProjectWbs 该项目下所有 WBS 节点 ID 列表
     * @return 包含该节点自身及所有子节点的ID集合
     */
    protected Set<Long> queryChildWbsIds(long parentWbsId, List<Long> allProjectWbs) {
        // The parent is always in the result, so every early return below still yields at least a
        // one-element set.
        Set<Long> result = new HashSet<>();
        result.add(parentWbsId);
        if (allProjectWbs.isEmpty()) {
            return result;
        }
        // 获取父节点的 longnumber
        DynamicObject parentWbs = BusinessDataServiceHelper.loadSingleFromCache(parentWbsId, "bd_wbs");
        if (parentWbs == null) {
            return result;
        }
        String parentLN = parentWbs.getString("longnumber");
        if (parentLN == null || parentLN.isEmpty()) {
            return result;
        }
        // 从元数据动态获取 longnumber 层级分隔符
        String longNumberDLM = resolveLongNumberDLM();
        // Appending the separator stops false prefix matches. With longnumber 01.02 and separator
        // '.', the test accepts 01.02 and 01.02.05 but rejects 01.020, which shares only the text
        // prefix.
        String parentLNWithDLM = parentLN + longNumberDLM;
        // 一次查询项目下所有WBS的longnumber，用内存中的 startsWith 过滤
        QFilter idFilter = new QFilter("id", "in", allProjectWbs);
        // Only WBS ids from the given list are scanned, so descendants outside allProjectWbs are
        // never returned.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_wbs", "id,longnumber",
                new QFilter[]{idFilter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String ln = row.getString("longnumber");
                if (ln != null && !ln.isEmpty()
                        && (ln.equals(parentLN) || ln.startsWith(parentLNWithDLM))) {
                    result.add(row.getLong("id"));
                }
            }
        }
        return result;
    }


    // 读取 bd_wbs 元数据中 ParentBasedataProp 的 longnumber 层级分隔符，取不到时默认 "."
    private String resolveLongNumberDLM() {
        // The first ParentBasedataProp among the bd_wbs properties supplies the separator. Any
        // exception while reading metadata falls through to the dot default.
        try {
            IDataEntityType wbsEntityType = EntityMetadataCache.getDataEntityType("bd_wbs");
            if (wbsEntityType != null && wbsEntityType.getProperties() != null) {
                for (IDataEntityProperty property : wbsEntityType.getProperties()) {
                    if (property instanceof ParentBasedataProp) {
                        return ((ParentBasedataProp) property).getLongNumberDLM();
                    }
                }
            }
        } catch (Exception e) {
            // 静默降级处理
        }
        return ".";
    }


    /**
     * 计算有效的 WBS 节点ID集合
     * 选中节点全部保留；对后代中没有其他选中节点的选中节点，补充其全部后代节点
     *
     * @param selectedWbsIds 用户选中的 WBS 节点ID集合
     * @param allProjectWbs 当前项目下所有 WBS 节点ID列表
     * @return 有效的 WBS 节点ID集合
     */
    protected Set<Long> computeEffectiveWbsIds(Set<Long> selectedWbsIds, List<Long> allProjectWbs) {
        // Passing null makes the three-argument form query the parent links itself.
        return computeEffectiveWbsIds(selectedWbsIds, allProjectWbs, null);
    }

    /**
     * 计算有效的WBS节点ID集合（支持传入预构建的parentMap以避免重复查询）
     *
     * @param selectedWbsIds 用户选中的WBS节点
     * @param allProjectWbs  项目下所有WBS节点
     * @param prebuiltParentMap 预构建的 wbsId->parentId 映射，传 null 时自动查询
     */
    protected Set<Long> computeEffectiveWbsIds(Set<Long> selectedWbsIds, List<Long> allProjectWbs,
                                               Map<Long, Long> prebuiltParentMap) {
        // With no selection or no project WBS, the selection is returned as a new set, so the
        // caller may modify it without touching the input.
        if (selectedWbsIds.isEmpty() || allProjectWbs.isEmpty()) {
            return new HashSet<>(selectedWbsIds);
        }
        // A supplied parent map is used as is. It may cover more WBS than allProjectWbs, because
        // buildScopeForRoot passes one map built for all projects.
        Map<Long, Long> wbsParentMap = prebuiltParentMap != null ? prebuiltParentMap
                : queryWbsParentMap(allProjectWbs);
        // Inverting the child-to-parent links gives a list of children per parent, ordered as the
        // parent map iterates.
        Map<Long, List<Long>> parentChildrenMap = new LinkedHashMap<>();
        for (Map.Entry<Long, Long> entry : wbsParentMap.entrySet()) {
            parentChildrenMap.computeIfAbsent(entry.getValue(), k -> new ArrayList<>()).add(entry.getKey());
        }
        Set<Long> effectiveIds = new HashSet<>(selectedWbsIds);
        // Only selected nodes with no selected descendant are expanded. Example: tree A->B->C and
        // A->D with selection {A, C}. A has the selected descendant C, so it stays alone; C has
        // none, so its whole subtree is added. B and D stay out, giving {A, C} plus C's
        // descendants.
        for (Long wbsId : selectedWbsIds) {
            if (!hasSelectedDescendant(wbsId, parentChildrenMap, selectedWbsIds)) {
                collectAllDescendants(wbsId, parentChildrenMap, effectiveIds);
            }
        }
        return effectiveIds;
    }

    /**
     * 批量查询 WBS 节点的父子关系 map
     */
    protected Map<Long, Long> queryWbsParentMap(List<Long> wbsIds) {
        // Null or empty input returns an immutable empty map without querying.
        if (wbsIds == null || wbsIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Long> result = new HashMap<>();
        QFilter idFilter = new QFilter("id", "in", wbsIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                getAlgoKey(), "bd_wbs", "id,parent", new QFilter[]{idFilter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Each row maps a WBS id to its parent id. If an id appeared on two rows, the last
                // row would win.
                result.put(row.getLong("id"), row.getLong("parent"));
            }
        }
        return result;
    }

    /**
     * 检查指定节点的后代中是否存在被选中的节点
     */
    protected boolean hasSelectedDescendant(Long wbsId, Map<Long, List<Long>> parentChildrenMap,
                                            Set<Long> selectedWbsIds) {
        // This is an iterative depth-first search with an explicit stack. The visited set stops a
        // cycle in the parent links from looping forever.
        Set<Long> visited = new HashSet<>(10);
        ArrayDeque<Long> stack = new ArrayDeque<>();
        stack.push(wbsId);
        while (!stack.isEmpty()) {
            Long currentId = stack.pop();
            if (!visited.add(currentId)) {
                continue;
            }
            List<Long> children = parentChildrenMap.getOrDefault(currentId, Collections.emptyList());
            for (Long childId : children) {
                // The method returns on the first selected child found. The start node itself is
                // never tested; only its descendants are.
                if (selectedWbsIds.contains(childId)) {
                    return true;
                }
                stack.push(childId);
            }
        }
        return false;
    }

    /**
     * 收集指定节点的所有后代ID（非递归，避免栈溢出）
     */
    protected void collectAllDescendants(Long wbsId, Map<Long, List<Long>> parentChildrenMap,
                                         Set<Long> result) {
        // Uses the same traversal as hasSelectedDescendant, but adds every child reached to
        // result. The start node is not added here, because computeEffectiveWbsIds already holds
        // it.
        Set<Long> visited = new HashSet<>(10);
        ArrayDeque<Long> stack = new ArrayDeque<>();
        stack.push(wbsId);
        while (!stack.isEmpty()) {
            Long currentId = stack.pop();
            if (!visited.add(currentId)) {
                continue;
            }
            List<Long> children = parentChildrenMap.getOrDefault(currentId, Collections.emptyList());
            for (Long childId : children) {
                result.add(childId);
                stack.push(childId);
            }
        }
    }

    // ==================================================================================
    // 三、QueryScope 构建公共工具方法
    // ==================================================================================

    /**
     * 构建根节点的 QueryScope（无 WBS 的项目按项目收集，有 WBS 的项目收集有效 WBS）
     *
     * @param scope          查询作用域（追加写入）
     * @param allProjectIds  项目ID集合
     * @param selectedWbsIds 用户选中的 WBS 节点（为空时收集全部）
     * @param wbsByProject   项目 -> WBS列表 映射
     */
    protected void buildScopeForRoot(QueryScope scope, Set<Long> allProjectIds,
                                     Set<Long> selectedWbsIds, Map<Long, List<Long>> wbsByProject) {
        // 预收集所有有 WBS 的项目的 WBS ID，批量查询 parentMap 一次查询
        Set<Long> allWbsIds = new HashSet<>();
        // All projects' WBS ids are pooled so that queryWbsParentMap runs once instead of once per
        // project. When no project has any WBS, the query is skipped.
        for (List<Long> list : wbsByProject.values()) {
            allWbsIds.addAll(list);
        }
        Map<Long, Long> prebuiltParentMap = allWbsIds.isEmpty() ? Collections.emptyMap()
                : queryWbsParentMap(new ArrayList<>(allWbsIds));

        // A project absent from wbsByProject, or with an empty list, is scoped by its project id.
        // Otherwise its WBS ids go through addWbsToScope with the shared parent map.
        for (Long projectId : allProjectIds) {
            List<Long> wbsList = wbsByProject.getOrDefault(projectId, Collections.emptyList());
            if (wbsList.isEmpty()) {
                scope.getProjectIds().add(projectId);
            } else {
                addWbsToScope(scope, wbsList, selectedWbsIds, prebuiltParentMap);
            }
        }
    }

    /**
     * 将项目下的WBS节点添加到查询作用域
     */
    protected void addWbsToScope(QueryScope scope, List<Long> allWbs,
                                 Set<Long> selectedWbsIds) {
        // With a null parent map, computeEffectiveWbsIds queries the parent links for this
        // project's WBS.
        addWbsToScope(scope, allWbs, selectedWbsIds, null);
    }

    /**
     * 将项目下的WBS节点添加到查询作用域（支持传入预构建parentMap）
     */
    protected void addWbsToScope(QueryScope scope, List<Long> allWbs,
                                 Set<Long> selectedWbsIds, Map<Long, Long> prebuiltParentMap) {
        // An empty selection means the whole project, so every WBS of the project is added.
        if (selectedWbsIds.isEmpty()) {
            scope.getWbsIds().addAll(allWbs);
        } else {
            // The selection is narrowed to this project, because selectedWbsIds can hold WBS of
            // other projects.
            Set<Long> selectedInProject = new HashSet<>();
            for (Long wbsId : allWbs) {
                if (selectedWbsIds.contains(wbsId)) {
                    selectedInProject.add(wbsId);
                }
            }
            // A project with none of its WBS selected is taken whole. For example, project WBS {1,
            // 2, 3} with selection {7} adds 1, 2 and 3.
            if (selectedInProject.isEmpty()) {
                scope.getWbsIds().addAll(allWbs);
            } else {
                // Otherwise only the selected nodes are added, plus the full subtrees of those
                // with no selected descendant.
                Set<Long> effectiveWbsIds = computeEffectiveWbsIds(selectedInProject, allWbs, prebuiltParentMap);
                scope.getWbsIds().addAll(effectiveWbsIds);
            }
        }
    }

    // ==================================================================================
    // 四、成本对象分组构建公共工具方法
    // ==================================================================================

    /**
     * 构建成本对象分组（分项目/WBS两类构建，按 orgId + costAccountId 分组）
     *
     * @param scope        查询作用域
     * @param endPeriodId  结束期间ID
     * @return 成本对象分组列表
     */
    protected List<CostObjectGroup> buildCostObjectGroups(QueryScope scope, Long endPeriodId) {
        // Project-based groups are appended before WBS-based ones. The two builders keep separate
        // maps, so one org and cost account can yield two groups, one per business type.
        List<CostObjectGroup> groups = new ArrayList<>();
        if (!scope.getProjectIds().isEmpty()) {
            buildProjectCostObjectGroups(scope.getProjectIds(), endPeriodId, groups);
        }
        if (!scope.getWbsIds().isEmpty()) {
            buildWbsCostObjectGroups(scope.getWbsIds(), endPeriodId, groups);
        }
        return groups;
    }

    /**
     * 按项目构建成本对象分组
     */
    protected void buildProjectCostObjectGroups(List<Long> projectIds, Long endPeriodId,
                                                List<CostObjectGroup> groups) {
        // 查询项目的核算组织
        Map<Long, Long> projectOrgMap = new HashMap<>();
        // Each project is first mapped to its accounting org. Projects not found drop out, and if
        // none are found no groups are added.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_project",
                "id,accountorg", new QFilter[]{new QFilter("id", "in", projectIds)}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                projectOrgMap.put(row.getLong("id"), row.getLong("accountorg"));
            }
        }
        if (projectOrgMap.isEmpty()) {
            return;
        }

        // 查询各组织启用的成本账簿
        Set<Long> orgIds = new HashSet<>(projectOrgMap.values());
        // queryEnabledCostAccounts gives at most one account per org. Without any enabled account,
        // nothing is added.
        Map<Long, Long> orgCostAccountMap = queryEnabledCostAccounts(orgIds);
        if (orgCostAccountMap.isEmpty()) {
            return;
        }

        // 查询成本对象并按组织+成本账簿分组
        Set<Long> costAccountIds = new HashSet<>(orgCostAccountMap.values());
        Map<String, CostObjectGroup> groupMap = new LinkedHashMap<>();
        // A cost object must match all five conditions: an org and an account taken from the maps
        // above, the ispct flag, one of the scoped projects, and business type XM.
        QFilter[] coFilters = new QFilter[]{
                new QFilter("org", "in", orgIds),
                new QFilter("ispct", "=", "1"),
                new QFilter("costaccount", "in", costAccountIds),
                new QFilter("projectnumber", "in", projectIds),
                new QFilter("biztype", "=", "XM")
        };
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), "cad_costobject",
                "id,org,costaccount,projectnumber,createtime,bookdate", coFilters, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long orgId = row.getLong("org");
                long costAccountId = row.getLong("costaccount");
                // Groups are keyed by org and cost account joined with an underscore; org 100 with
                // account 200 gives key 100_200. The LinkedHashMap keeps first-seen order for the
                // output list.
                String key = orgId + "_" + costAccountId;
                CostObjectGroup group = groupMap.computeIfAbsent(key, k -> {
                    CostObjectGroup g = new CostObjectGroup();
                    g.setOrgId(orgId);
                    g.setCostAccountId(costAccountId);
                    g.setBizType("XM");
                    return g;
                });
                // Every matching cost object id is added. Project ids are added only once each,
                // through the contains check.
                group.getCostObjectIds().add(row.getLong("id"));
                long projectNumber = row.getLong("projectnumber");
                if (!group.getProjectIds().contains(projectNumber)) {
                    group.getProjectIds().add(projectNumber);
                }
                // Each row may move the group's earliest time back. That time later selects the
                // group's earliest period.
                updateGroupEarliestTime(group, row.getDate("createtime"), row.getDate("bookdate"));
            }
        }

        // Appnum, book currency and earliest period are filled before the groups are handed out,
        // because the cost, balance and currency queries read them.
        resolveAppnumAndStartPeriod(groupMap, endPeriodId);
        groups.addAll(groupMap.values());
    }

    /**
     * 按 WBS 构建成本对象分组
     */
    protected void buildWbsCostObjectGroups(List<Long> wbsIds, Long endPeriodId,
                                            List<CostObjectGroup> groups) {
        // Mirrors the project builder, but reads the WBS accounting org and matches cost objects
        // by wbs with business type WBS.
        Map<Long, Long> wbsOrgMap = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_wbs",
                "id,accountingorg", new QFilter[]{new QFilter("id", "in", wbsIds)}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                wbsOrgMap.put(row.getLong("id"), row.getLong("accountingorg"));
            }
        }
        if (wbsOrgMap.isEmpty()) {
            return;
        }

        Set<Long> orgIds = new HashSet<>(wbsOrgMap.values());
        Map<Long, Long> orgCostAccountMap = queryEnabledCostAccounts(orgIds);
        if (orgCostAccountMap.isEmpty()) {
            return;
        }

        Set<Long> costAccountIds = new HashSet<>(orgCostAccountMap.values());
        Map<String, CostObjectGroup> groupMap = new LinkedHashMap<>();
        QFilter[] coFilters = new QFilter[]{
                new QFilter("org", "in", orgIds),
                new QFilter("ispct", "=", "1"),
                new QFilter("costaccount", "in", costAccountIds),
                new QFilter("wbs", "in", wbsIds),
                new QFilter("biztype", "=", "WBS")
        };
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), "cad_costobject",
                "id,org,costaccount,wbs,createtime,bookdate", coFilters, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long orgId = row.getLong("org");
                long costAccountId = row.getLong("costaccount");
                String key = orgId + "_" + costAccountId;
                CostObjectGroup group = groupMap.computeIfAbsent(key, k -> {
                    CostObjectGroup g = new CostObjectGroup();
                    g.setOrgId(orgId);
                    g.setCostAccountId(costAccountId);
                    g.setBizType("WBS");
                    return g;
                });
                group.getCostObjectIds().add(row.getLong("id"));
                long wbsId = row.getLong("wbs");
                // WBS ids are kept unique within a group, while cost object ids are added without
                // a check.
                if (!group.getWbsIds().contains(wbsId)) {
                    group.getWbsIds().add(wbsId);
                }
                updateGroupEarliestTime(group, row.getDate("createtime"), row.getDate("bookdate"));
            }
        }

        resolveAppnumAndStartPeriod(groupMap, endPeriodId);
        groups.addAll(groupMap.values());
    }

    /**
     * 批量查询各组织启用的成本账簿
     */
    protected Map<Long, Long> queryEnabledCostAccounts(Set<Long> orgIds) {
        // Only settings with appnum pct and an enabled entry count. If an org has several such
        // rows, the last one read overwrites the earlier ones, so each org maps to exactly one
        // account.
        Map<Long, Long> orgCostAccountMap = new HashMap<>();
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter enabledFilter = new QFilter("entryentity.isenabled", "=", true);
        QFilter appFilter = new QFilter("appnum", "=", "pct");
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), "sca_startstdcost",
                "org,entryentity.costaccount as costaccount",
                new QFilter[]{orgFilter, enabledFilter, appFilter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                orgCostAccountMap.put(row.getLong("org"), row.getLong("costaccount"));
            }
        }
        return orgCostAccountMap;
    }

    /**
     * 查询成本账簿对应的应用编码、起始期间及本位币，并确定各分组的最早期间
     */
    protected void resolveAppnumAndStartPeriod(Map<String, CostObjectGroup> groupMap, Long endPeriodId) {
        if (groupMap.isEmpty()) {
            return;
        }

        Set<Long> costAccountIds = new HashSet<>(10);
        for (CostObjectGroup group : groupMap.values()) {
            costAccountIds.add(group.getCostAccountId());
        }

        // This lookup takes settings of any app other than pct for the same accounts. The appnum
        // found here decides which calculation result table queryOrderCostForGroup reads.
        QFilter appFilter = new QFilter("appnum", "<>", "pct");
        QFilter caFilter = new QFilter("entryentity.costaccount", "in", costAccountIds);

        Map<Long, String> costAccountAppnumMap = new HashMap<>();
        Map<Long, Long> costAccountStartPeriodMap = new HashMap<>();

        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), "sca_startstdcost",
                "appnum,entryentity.costaccount as costaccount,entryentity.startperiod as startperiod",
                new QFilter[]{appFilter, caFilter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // For each account, the last row read sets the appnum. A zero start period is not
                // stored, leaving any value already taken from another row.
                long costAccount = row.getLong("costaccount");
                costAccountAppnumMap.put(costAccount, row.getString("appnum"));
                long startPeriod = row.getLong("startperiod");
                if (startPeriod != 0L) {
                    costAccountStartPeriodMap.put(costAccount, startPeriod);
                }
            }
        }

        Map<Long, Long> costAccountPeriodTypeMap = queryCostAccountPeriodType(costAccountIds);
        Map<Long, Long> costAccountBookCurrencyMap = queryCostAccountBookCurrency(costAccountIds);

        for (CostObjectGroup group : groupMap.values()) {
            // Accounts with no row default to appnum sca. The book currency stays null when
            // cal_bd_costaccount gave none.
            group.setAppnum(costAccountAppnumMap.getOrDefault(group.getCostAccountId(), "sca"));
            group.setBookCurrency(costAccountBookCurrencyMap.get(group.getCostAccountId()));
            // 使用组内最早时间查询成本账簿期间类型对应的具体期间ID
            Long earliestPeriodId = null;
            // The earliest period falls back in this order: the period of the account's period
            // type that contains the group's earliest time, then the account's start period, then
            // endPeriodId. This costs one bd_period query per group that has both a time and a
            // period type.
            if (group.getEarliestTime() != null) {
                Long periodTypeId = costAccountPeriodTypeMap.get(group.getCostAccountId());
                if (periodTypeId != null && periodTypeId != 0L) {
                    earliestPeriodId = queryPeriodIdByDate(periodTypeId, group.getEarliestTime());
                }
            }
            if (earliestPeriodId == null || earliestPeriodId == 0L) {
                earliestPeriodId = costAccountStartPeriodMap.get(group.getCostAccountId());
            }
            // Because endPeriodId is the last resort, the result is null or zero only when
            // endPeriodId is.
            if (earliestPeriodId == null || earliestPeriodId == 0L) {
                earliestPeriodId = endPeriodId;
            }
            group.setEarliestPeriodId(earliestPeriodId);
        }
    }

    /**
     * 更新分组的最早时间（取 createtime 与 bookdate 中较早的，忽略 null）
     */
    protected void updateGroupEarliestTime(CostObjectGroup group, Date createtime, Date bookdate) {
        Date time;
        // Picks the earlier non-null date: createtime when bookdate is null or later, otherwise
        // bookdate, including when both are equal. If both are null, the group is left unchanged.
        if (createtime != null && (bookdate == null || createtime.before(bookdate))) {
            time = createtime;
        } else {
            time = bookdate;
        }
        if (time == null) {
            return;
        }
        // The group keeps the minimum over all its rows. Rows whose chosen times are day 10 and
        // then day 3 leave day 3.
        if (group.getEarliestTime() == null || time.before(group.getEarliestTime())) {
            group.setEarliestTime(time);
        }
    }

    /**
     * 查询成本账簿的期间类型，返回 costaccountId -> periodType(calpolicy.periodtype) 映射
     */
    protected Map<Long, Long> queryCostAccountPeriodType(Set<Long> costAccountIds) {
        Map<Long, Long> map = new HashMap<>();
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return map;
        }
        // Links come from cal_sysctrlentity entries. For an account seen on several rows, the
        // first non-zero period type wins and later rows are ignored.
        QFilter caFilter = new QFilter("entry.costaccount", "in", costAccountIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), "cal_sysctrlentity",
                "entry.costaccount as costaccount,entry.calpolicy.periodtype as periodtype",
                new QFilter[]{caFilter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long ca = row.getLong("costaccount");
                long pt = row.getLong("periodtype");
                if (pt != 0L && !map.containsKey(ca)) {
                    map.put(ca, pt);
                }
            }
        }
        return map;
    }

    /**
     * 查询成本账簿的本位币，返回 costaccountId -> bookCurrencyId(calpolicy.currency) 映射
     */
    protected Map<Long, Long> queryCostAccountBookCurrency(Set<Long> costAccountIds) {
        Map<Long, Long> map = new HashMap<>();
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return map;
        }
        // The book currency is the account's calculation policy currency. Zero currencies are left
        // out, so get returns null for them.
        QFilter idFilter = new QFilter("id", "in", costAccountIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), "cal_bd_costaccount",
                "id,calpolicy.currency as currency", new QFilter[]{idFilter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long ca = row.getLong("id");
                long currency = row.getLong("currency");
                if (currency != 0L) {
                    map.put(ca, currency);
                }
            }
        }
        return map;
    }

    /**
     * 按期间类型和日期查询匹配的期间ID
     */
    protected Long queryPeriodIdByDate(Long periodTypeId, Date date) {
        if (periodTypeId == null || periodTypeId == 0L || date == null) {
            return null;
        }
        // A period matches when its begin and end dates enclose the date, both bounds inclusive.
        // Sorting by begindate makes the earliest-beginning match win if periods overlap.
        QFilter[] filters = {
                new QFilter("periodtype", "=", periodTypeId),
                new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", date)
        };
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), "bd_period",
                "id", filters, "begindate")) {
            if (ds.hasNext()) {
                // Only the first row is read. No match gives null, which makes
                // resolveAppnumAndStartPeriod fall back.
                return ds.next().getLong("id");
            }
        }
        return null;
    }

    // ==================================================================================
    // 五、币别汇率处理公共工具方法
    // ==================================================================================

    /**
     * 构建项目+WBS 联合的币别汇率信息 Map
     *
     * @param projectIds 项目ID集合（可为 null 或空）
     * @param wbsIds     WBS 节点ID列表（可为 null 或空）
     * @param exchDate   汇率日期（可为 null）
     * @return id -> CurrencyRateInfo 映射
     */
    protected Map<Long, CurrencyRateInfo> buildCurrencyInfoMap(Set<Long> projectIds,
                                                               List<Long> wbsIds, Date exchDate) {
        // Null groups give an empty book-currency map, so every rate in the result is null.
        return buildCurrencyInfoMap(projectIds, wbsIds, exchDate, null);
    }

    /**
     * 构建项目+WBS 联合的币别汇率信息 Map（含账簿本位币）
     *
     * @param projectIds 项目ID集合
     * @param wbsIds     WBS 节点ID列表
     * @param exchDate   汇率日期
     * @param groups     成本对象分组（含 bookCurrency，为空时不查询汇率）
     * @return id -> CurrencyRateInfo 映射
     */
    protected Map<Long, CurrencyRateInfo> buildCurrencyInfoMap(Set<Long> projectIds,
                                                               List<Long> wbsIds, Date exchDate,
                                                               List<CostObjectGroup> groups) {
        Map<Long, CurrencyRateInfo> resultMap = new HashMap<>(16);

        // 构建 id -> bookCurrency 映射（只在有 groups 时生效）
        Map<Long, Long> idToBookCurrency = buildIdToBookCurrencyMap(groups);

        // Project rows are written first and WBS rows second into the same id-keyed map, so an id
        // present in both would keep the WBS entry.
        if (projectIds != null && !projectIds.isEmpty()) {
            queryCurrencyRateInfo(resultMap, "bd_project", projectIds, exchDate, idToBookCurrency);
        }
        if (wbsIds != null && !wbsIds.isEmpty()) {
            queryCurrencyRateInfo(resultMap, "bd_wbs", new HashSet<>(wbsIds), exchDate, idToBookCurrency);
        }
        return resultMap;
    }

    /**
     * 从 groups 构建 projectId/wbsId -> bookCurrencyId 映射
     */
    private Map<Long, Long> buildIdToBookCurrencyMap(List<CostObjectGroup> groups) {
        // Null or empty groups return an immutable empty map, which queryCurrencyRateInfo only
        // reads with get.
        if (groups == null || groups.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Long> map = new HashMap<>(16);
        for (CostObjectGroup group : groups) {
            Long bookCurrency = group.getBookCurrency();
            // Groups without a book currency contribute nothing.
            if (bookCurrency == null || bookCurrency == 0L) {
                continue;
            }
            if (group.getProjectIds() != null) {
                for (Long pid : group.getProjectIds()) {
                    if (pid != null && pid != 0L) {
                        // putIfAbsent keeps the first group's currency when a project or WBS sits
                        // in several groups, so group order decides.
                        map.putIfAbsent(pid, bookCurrency);
                    }
                }
            }
            if (group.getWbsIds() != null) {
                for (Long wid : group.getWbsIds()) {
                    if (wid != null && wid != 0L) {
                        map.putIfAbsent(wid, bookCurrency);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 查询币别汇率基础信息，结果写入 resultMap（不带账簿本位币映射，汇率不查询）
     */
    protected void queryCurrencyRateInfo(Map<Long, CurrencyRateInfo> resultMap,
                                         String entityName, Set<Long> ids, Date exchDate) {
        // With an empty book-currency map, no exchange rate is looked up and every rate is null.
        queryCurrencyRateInfo(resultMap, entityName, ids, exchDate, Collections.emptyMap());
    }

    /**
     * 查询币别汇率基础信息，结果写入 resultMap
     *
     * @param resultMap       结果 map
     * @param entityName      实体名称（bd_project / bd_wbs）
     * @param ids             ID集合
     * @param exchDate        汇率日期
     * @param idToBookCurrency id -> 账簿本位币 ID 映射（无对应本位币时汇率为 null）
     */
    protected void queryCurrencyRateInfo(Map<Long, CurrencyRateInfo> resultMap,
                                         String entityName, Set<Long> ids, Date exchDate,
                                         Map<Long, Long> idToBookCurrency) {
        // Reads each object's currency, the amount precision through the currency reference, and
        // its exchange-rate table.
        QFilter filter = new QFilter("id", "in", ids);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey(), entityName,
                "id,currency,currency.amtprecision as amtprecision,exratetable",
                new QFilter[]{filter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("id");
                Long currency = row.getLong("currency");
                Long exrateTable = row.getLong("exratetable");
                Integer amtprecision = row.getInteger("amtprecision");
                BigDecimal rate = null;
                // A rate is fetched only when currency, rate table and date are all set and the
                // object has a book currency that differs from its own. In every other case the
                // info carries a null rate.
                if (currency != null && currency != 0L
                        && exrateTable != null && exrateTable != 0L
                        && exchDate != null) {
                    // 对象币与账簿本位币相同时不查询汇率
                    Long bookCurrency = idToBookCurrency != null ? idToBookCurrency.get(id) : null;
                    if (bookCurrency != null && bookCurrency != 0L
                            && !bookCurrency.equals(currency)) {
                        // The arguments go table, book currency, object currency, date. There is
                        // one call per qualifying row, so large id sets mean many calls.
                        rate = BaseDataServiceHelper.getExchangeRate(exrateTable, bookCurrency,
                                currency, exchDate);
                    }
                }
                // Every returned row gets an entry even without a rate, so callers can still read
                // currency and precision. Ids the query does not return get no entry.
                resultMap.put(id, new CurrencyRateInfo(currency, exrateTable, rate, amtprecision));
            }
        }
    }

    /**
     * 查询期间的结束日期
     *
     * @param endPeriodId 期间ID
     * @return 期间结束日期
     */
    protected Date queryEndPeriodDate(Long endPeriodId) {
        // A null or zero id returns null without loading, and a missing period also gives null.
        if (endPeriodId != null && endPeriodId != 0L) {
            DynamicObject period = BusinessDataServiceHelper.loadSingle(endPeriodId,
                    "bd_period", "enddate");
            return period != null ? period.getDate("enddate") : null;
        }
        return null;
    }

    /**
     * 使用 ProjectCurrencyRateFillFunction 对数据集填充币别及汇率信息
     */
    protected DataSetX fillProjectCurrencyAndRate(DataSetX resultX,
                                                  Map<Long, CurrencyRateInfo> currencyInfoMap,
                                                  Date endPeriodDate) {
        // Each row passes through ProjectCurrencyRateFillFunction with the currency map and the
        // period end date. The mapped set is returned in place of the input.
        resultX = resultX.map(new ProjectCurrencyRateFillFunction(currencyInfoMap, endPeriodDate));
        return resultX;
    }

    // ==================================================================================
    // 六、数据来源查询公共工具方法
    // ==================================================================================

    /**
     * 查询成本归集结果（按成本对象分组逐组查询后合并）
     *
     * @param session      DataSetX 查询会话
     * @param groups       成本对象分组列表
     * @param endPeriodId  结束期间ID
     * @param scope        查询作用域
     * @return 成本归集结果 DataSetX（归集金额字段名：curramt）
     */
    protected DataSetX queryOrderCost(JobSession session, List<CostObjectGroup> groups,
                                      Long endPeriodId, QueryScope scope) {
        // Groups for which queryOrderCostForGroup returns null are skipped. The result stays null
        // when no group produces a dataset, so callers must check for null.
        DataSetX resultX = null;
        for (CostObjectGroup group : groups) {
            DataSetX groupDsX = queryOrderCostForGroup(session, group, endPeriodId, scope);
            if (groupDsX != null) {
                resultX = resultX == null ? groupDsX : DatSetXUtils.unionIfRowDiff(resultX, groupDsX);
            }
        }
        return resultX;
    }

    /**
     * 查询单个成本对象分组的成本归集结果
     * 归集金额字段名统一为 curramt
     */
    protected DataSetX queryOrderCostForGroup(JobSession session, CostObjectGroup group,
                                              Long endPeriodId, QueryScope scope) {
        String appnum = group.getAppnum();
        // The source is chosen by appnum. For sca, sca_calcresult is read when the account's flag
        // from ScaCalcDiffSendCalHelper is true, and sca_diffcalcresult otherwise. aca reads
        // aca_calcresult, and any other appnum returns null.
        if ("sca".equals(appnum)) {
            boolean isComprehensive = ScaCalcDiffSendCalHelper.getCostparamReduct(group.getCostAccountId());
            if (isComprehensive) {
                return queryScaCalcResult(session, group, endPeriodId, scope);
            }
            return queryScaDiffCalcResult(session, group, endPeriodId, scope);
        } else if ("aca".equals(appnum)) {
            return queryAcaCalcResult(session, group, endPeriodId, scope);
        }
        return null;
    }

    /**
     * 从 sca_calcresult 查询成本归集数据，并在 SQL 层直接附加项目/WBS范围过滤
     * 归集金额字段：curramt
     */
    protected DataSetX queryScaCalcResult(JobSession session, CostObjectGroup group,
                                          Long endPeriodId, QueryScope scope) {
        // Each source aliases its columns to org, costaccount, project, wbs, currency and curramt,
        // so the three calculation result queries share one row layout.
        String selectFields = "org,costaccount,entryentity.obj.projectnumber as project,"
                + "entryentity.obj.wbs as wbs,currency,entryentity.pdendamount as curramt";
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", group.getOrgId()));
        filters.add(new QFilter("costaccount", "=", group.getCostAccountId()));
        // Rows are limited to entry calc type 5 in the end period, for the group's org and
        // account.
        filters.add(new QFilter("entryentity.caltype", "=", "5"));
        filters.add(new QFilter("period", "=", endPeriodId));
        // The project or WBS in-filter is placed on this table's cost object path, depending on
        // the group's business type.
        addCostObjectScopeFilter(filters, group, scope,
                "entryentity.obj.projectnumber", "entryentity.obj.wbs");
        // The input is named from the algo key, the source and the group's org id.
        OrmInput input = new OrmInput(getAlgoKey() + "_scaCalc_" + group.getOrgId(),
                "sca_calcresult", selectFields, filters.toArray(new QFilter[0]));
        return session.fromInput(input);
    }

    /**
     * 从 sca_diffcalcresult 查询成本归集数据，并在 SQL 层直接附加项目/WBS范围过滤
     * 归集金额字段：curramt
     */
    protected DataSetX queryScaDiffCalcResult(JobSession session, CostObjectGroup group,
                                              Long endPeriodId, QueryScope scope) {
        // Uses the same layout as the sca_calcresult query, but reads entryentity1 and its end
        // actual cost amount as curramt.
        String selectFields = "org,costaccount,entryentity1.relacostobject1.projectnumber as project,"
                + "entryentity1.relacostobject1.wbs as wbs,currency,entryentity1.endactcostupamt1 as curramt";
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", group.getOrgId()));
        filters.add(new QFilter("costaccount", "=", group.getCostAccountId()));
        filters.add(new QFilter("entryentity1.type1", "=", "5"));
        filters.add(new QFilter("period", "=", endPeriodId));
        addCostObjectScopeFilter(filters, group, scope,
                "entryentity1.relacostobject1.projectnumber", "entryentity1.relacostobject1.wbs");
        OrmInput input = new OrmInput(getAlgoKey() + "_scaDiffCalc_" + group.getOrgId(),
                "sca_diffcalcresult", selectFields, filters.toArray(new QFilter[0]));
        return session.fromInput(input);
    }

    /**
     * 从 aca_calcresult 查询成本归集数据，并在 SQL 层直接附加项目/WBS范围过滤
     * 归集金额字段：curramt（pdendamount + endadjamt）
     */
    protected DataSetX queryAcaCalcResult(JobSession session, CostObjectGroup group,
                                          Long endPeriodId, QueryScope scope) {
        String selectFields = "org,costaccount,entryentity.relacostobject.projectnumber as project,"
                + "entryentity.relacostobject.wbs as wbs,currency,"
                + "entryentity.pdendamount + entryentity.endadjamt as curramt";
        // The row layout is declared explicitly, with curramt typed as BigDecimal because it is
        // the sum of two amount fields.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("org", DataType.LongType),
                new Field("costaccount", DataType.LongType),
                new Field("project", DataType.LongType),
                new Field("wbs", DataType.LongType),
                new Field("currency", DataType.LongType),
                new Field("curramt", DataType.BigDecimalType)
        });
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", group.getOrgId()));
        filters.add(new QFilter("costaccount", "=", group.getCostAccountId()));
        // 只取最终分摊结果行
        filters.add(new QFilter("entryentity.type", "=", "finalResult"));
        filters.add(new QFilter("period", "=", endPeriodId));
        addCostObjectScopeFilter(filters, group, scope,
                "entryentity.relacostobject.projectnumber",
                "entryentity.relacostobject.wbs");
        OrmInput input = new OrmInput(getAlgoKey() + "_acaCalc_" + group.getOrgId(),
                "aca_calcresult", selectFields, filters.toArray(new QFilter[0]), rowMeta);
        return session.fromInput(input);
    }

    // ==================================================================================
    // 七、项目投资查询公共工具方法
    // ==================================================================================

    /**
     * 查询项目投资数据
     *
     * <p>表由 CalBalanceService.isNewPeriodBal() 动态判断：</p>
     * <ul>
     *   <li>true  → {@code cal_bal}，金额字段 {@code actualcost_bal}</li>
     *   <li>false → {@code cal_balance}，金额字段 {@code periodendactualcost}</li>
     * </ul>
     *
     * @param session     DataSetX 查询会话
     * @param groups      成本对象分组列表
     * @param endPeriodId 结束期间 ID
     * @return 项目投资 DataSetX（金额字段为 {@code curramt}）；期间不存在或 groups 为空时返回 null
     */
    protected DataSetX queryProjectInv(JobSession session, List<CostObjectGroup> groups,
                                       Long endPeriodId) {
        // ① 调用 CalBalanceService.isNewPeriodBal() 判断使用哪张表
        boolean isNewPeriodBal = false;
        // The table choice comes from a remote fi/cal service call. A failure is logged and leaves
        // the flag false, which selects cal_balance.
        try {
            Object isNewPeriodBalObj = DispatchServiceHelper.invokeBizService(
                    "fi", "cal", "CalBalanceService", "isNewPeriodBal", new Object[0]);
            isNewPeriodBal = Boolean.TRUE.equals(isNewPeriodBalObj);
        } catch (Exception e) {
            logger.warn("CalBalanceService.isNewPeriodBal 调用失败，降级使用 cal_balance", e);
        }

        // ② 计算 periodNum：periodyear * 100 + periodnumber
        DynamicObject periodInfo = BusinessDataServiceHelper.loadSingle(endPeriodId,
                "bd_period", "periodyear,periodnumber");
        // An unknown end period returns null before any balance query runs.
        if (periodInfo == null) {
            return null;
        }
        // Encodes the period as year*100+number. Period 5 of year Y gives Y*100+5, so period 12 of
        // one year sorts below period 1 of the next.
        int periodNum = periodInfo.getInt("periodyear") * 100
                + periodInfo.getInt("periodnumber");

        // ③ 按表类型确定实体名 / 金额字段名
        String entityName = isNewPeriodBal ? "cal_bal" : "cal_balance";
        String amtField   = isNewPeriodBal ? "actualcost_bal" : "periodendactualcost";
        // Both tables expose the same aliases as the calculation result queries, with the amount
        // column chosen per table.
        String selectFields = "calorg as org,costaccount,project,wbs,currency," + amtField + " as curramt";

        // ④ 按成本对象分组循环查询（每组使用自身组织 + 成本账簿）
        DataSetX resultX = null;
        // One input is built per group, using its own org and account. An empty group list leaves
        // the result null.
        for (CostObjectGroup group : groups) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("calorg", "=", group.getOrgId()));
            filters.add(new QFilter("costaccount", "=", group.getCostAccountId()));
            // period <= periodNum < endperiod：当前期间落在有效区间内
            filters.add(new QFilter("period", "<=", periodNum));
            filters.add(new QFilter("endperiod", ">", periodNum));
            // 成本对象为项目则过滤 project in，为 WBS 则过滤 wbs in
            if ("XM".equals(group.getBizType())) {
                filters.add(new QFilter("project", "in", group.getProjectIds()));
            } else {
                filters.add(new QFilter("wbs", "in", group.getWbsIds()));
            }
            OrmInput input = new OrmInput(
                    getAlgoKey() + "_projInvRaw_" + group.getOrgId(),
                    entityName, selectFields, filters.toArray(new QFilter[0]));
            DataSetX dsx = session.fromInput(input);
            // Groups are chained with plain union here, because every input uses the same select
            // list.
            resultX = resultX == null ? dsx : resultX.union(dsx);
        }
        return resultX;
    }

    // ==================================================================================
    // 八、DataSetX 辅助方法
    // ==================================================================================

    /**
     * 若 dsx 非 null 则添加到列表，避免重复的 null 检查代码
     *
     * @param list 目标列表
     * @param dsx  待添加的数据集（可为 null）
     */
    protected void addIfNotNullX(List<DataSetX> list, DataSetX dsx) {
        // Null datasets, such as queryOrderCost's result when no group yields data, are left out.
        if (dsx != null) {
            list.add(dsx);
        }
    }

    /**
     * 将列表中所有 DataSetX 串联合并（使用 unionIfRowDiff 处理行结构差异）
     * 列表为空时返回 null，单条时直接返回该条目
     *
     * @param list 待合并的 DataSetX 列表
     * @return 合并结果，列表为空返回 null
     */
    protected DataSetX unionAllDataSetXs(List<DataSetX> list) {
        if (list.isEmpty()) {
            return null;
        }
        DataSetX result = list.get(0);
        // Folds from the left, merging each further element into the running result in list order.
        for (int i = 1; i < list.size(); i++) {
            result = DatSetXUtils.unionIfRowDiff(result, list.get(i));
        }
        return result;
    }

    /**
     * 根据成本对象类型（XM/WBS）将 in 过滤条件追加到 filters 列表末尾
     *
     * <p>XM 类型使用 projectField，其他类型使用 wbsField</p>
     *
     * @param filters      过滤条件列表（会被追加）
     * @param group        成本对象分组
     * @param scope        查询作用域
     * @param projectField 项目字段名
     * @param wbsField     WBS 字段名
     */
    protected void addCostObjectScopeFilter(List<QFilter> filters, CostObjectGroup group,
                                            QueryScope scope, String projectField, String wbsField) {
        // A group whose bizType is null also takes the WBS branch and filters on its WBS id list.
        if ("XM".equals(group.getBizType())) {
            filters.add(new QFilter(projectField, "in", group.getProjectIds()));
        } else {
            filters.add(new QFilter(wbsField, "in", group.getWbsIds()));
        }
    }

}
