/*
 * Builds the left-hand navigation tree of the cost summary report from the project and WBS
 * multi-select filters. query reads both selections, loads the chosen projects from bd_project and
 * their WBS rows with status C from bd_wbs, and hangs one subtree per project under a single
 * virtual root. For each project it picks the WBS rows to show (the selected ones plus the
 * descendants of any selected WBS that has no selected descendant, or every WBS when none of the
 * project's WBS are selected), then nests each shown WBS under its nearest shown ancestor, found
 * by trimming its long number. Every node id is a JSON string carrying project, wbs and extype,
 * which the report side parses back when a node is selected.
 */
package kd.macc.pct.report.calc.prjcost.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目/WBS树插件
 *
 * 树形结构：
 * - 虚拟根节点（parent=root, id=root_all, text=全部）
 *   - 项目节点（parent=root_all, id={"project":projectId,"wbs":0,"extype":...}, text=项目编号[项目名称]）
 *     - WBS节点（parent=上级节点ID, id={"project":projectId,"wbs":wbsId,"extype":...}, text=wbs编号[wbs名称]）
 */
public class PctCostSumRptTreePlugin extends AbstractReportTreeDataPlugin {

    /**
     * Parent id given to the virtual root node; ROOT_NODE_ID is the id project nodes point to, and
     * the report plugin also checks for it.
     */
    private static final String TREE_ROOT = "root";
    private static final String ROOT_NODE_ID = "root_all";
    private static final String ROOT_NODE_TEXT = "全部";

    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String paramString) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();

        // 1. 提取筛选多选控件的ID集合
        Set<Long> projectIds = extractIds(filterInfo, "mulproject");
        // An empty WBS selection is valid and means every WBS of each project is shown; only an
        // empty project selection ends the query.
        Set<Long> selectedWbsIds = extractIds(filterInfo, "mulwbs");

        // 数据项目未选择时返回空树
        if (projectIds.isEmpty()) {
            // Returns before any database query, so the report shows no tree at all, not even the
            // root.
            return Collections.emptyList();
        }

        // 2. 获取WBS长编码分隔符
        String longNumberDLM = resolveLongNumberDLM();

        // 3. 查询项目和WBS数据
        List<ProjectInfo> projectList = queryProjects(projectIds);
        // Fetched once for all projects and grouped in memory, so the loop below issues no further
        // queries.
        Map<Long, List<WbsInfo>> wbsByProject = queryWbsGroupByProject(projectIds);

        // 4. 构建虚拟根节点
        TreeNode rootNode = new TreeNode(TREE_ROOT, ROOT_NODE_ID, ROOT_NODE_TEXT, true);

        // 5. 为每个项目构建子树
        for (ProjectInfo proj : projectList) {
            // A selected project with no WBS rows of status C gets an empty list and becomes a
            // leaf node.
            List<WbsInfo> wbsList = wbsByProject.getOrDefault(proj.id, Collections.emptyList());
            // Projects are visited in project-number order because queryProjects sorts by number.
            buildProjectNodes(rootNode, proj, wbsList, selectedWbsIds, longNumberDLM);
        }

        List<TreeNode> resultList = new ArrayList<>(1);
        resultList.add(rootNode);
        return resultList;
    }

    /**
     * 通过获取bd_wbs的ParentBasedataProp动态获取WBS长编码分隔符
     *
     * @return WBS长编码分隔符
     */
    private String resolveLongNumberDLM() {
        try {
            // The delimiter is read from the first ParentBasedataProp on the bd_wbs entity; a
            // missing type, no such property or any exception falls back to ".".
            IDataEntityType wbsEntityType = EntityMetadataCache.getDataEntityType("bd_wbs");
            if (wbsEntityType != null && wbsEntityType.getProperties() != null) {
                for (IDataEntityProperty property : wbsEntityType.getProperties()) {
                    if (property instanceof ParentBasedataProp) {
                        return ((ParentBasedataProp) property).getLongNumberDLM();
                    }
                }
            }
        } catch (Exception e) {
            // ignore, 使用默认分隔符
        }
        // 默认分隔符
        return ".";
    }

    /**
     * 为单个项目构建树节点（项目节点 + WBS节点）
     * 选中的WBS若没有任何下级被选中，会补充显示其全部下级节点
     *
     * @param rootNode        虚拟根节点
     * @param proj            项目信息
     * @param wbsList         该项目所有WBS列表
     * @param selectedWbsIds  筛选中选择的WBS（为空则显示全部WBS）
     * @param longNumberDLM   WBS长编码分隔符
     */
    private void buildProjectNodes(TreeNode rootNode, ProjectInfo proj, List<WbsInfo> wbsList,
                                   Set<Long> selectedWbsIds, String longNumberDLM) {
        // 情况1：项目下没有任何WBS -> 项目节点为叶子
        if (wbsList.isEmpty()) {
            // A project without WBS gets extype "00" and the three-argument TreeNode constructor,
            // the same form used for WBS leaves.
            String nodeId = buildNodeId(proj.id, 0L, "00");
            rootNode.addChild(new TreeNode(ROOT_NODE_ID, nodeId, buildNodeText(proj.number, proj.name)));
            return;
        }

        // 收集要展示的WBS（选中的WBS + 补充的下级节点）
        Map<Long, WbsInfo> displayWbsMap = new LinkedHashMap<>();
        // Stays false when WBS were selected but none belong to this project, which makes step 3
        // show this project's whole WBS list.
        boolean hasSelected = false;

        // 步骤1：如果筛选中选择了该项目的WBS，先将这些节点加入展示集合
        if (!selectedWbsIds.isEmpty()) {
            for (WbsInfo wbs : wbsList) {
                if (selectedWbsIds.contains(wbs.id)) {
                    // The map is a LinkedHashMap fed in wbsList order, i.e. WBS-number order,
                    // which later fixes sibling order in the tree.
                    displayWbsMap.put(wbs.id, wbs);
                    hasSelected = true;
                }
            }
        }

        // 步骤2：如果有选择WBS，补充选中WBS的下级节点
        if (hasSelected) {
            // Example: with selected {A, C} where C is a grandchild of A, A keeps only the path
            // shown through C, while every descendant of C is added because C has no selected
            // descendant.
            addImplicitDescendants(selectedWbsIds, wbsList, displayWbsMap);
        }

        // 步骤3：如果没有选择WBS，则加入该项目下的全部WBS
        if (!hasSelected) {
            for (WbsInfo wbs : wbsList) {
                displayWbsMap.put(wbs.id, wbs);
            }
        }

        // 构建项目节点
        String projectNodeId = buildNodeId(proj.id, 0L, "01");
        TreeNode projectNode = new TreeNode(ROOT_NODE_ID, projectNodeId,
                buildNodeText(proj.number, proj.name), true);

        // 递归构建WBS子树
        buildWbsTree(projectNode, projectNodeId, proj, wbsList, displayWbsMap, longNumberDLM);
        rootNode.addChild(projectNode);
    }

    /**
     * 构建WBS子树
     * 核心思路：通过WBS的longNumber找到最近的已展示祖先作为父节点，避免因跳级导致孤儿节点
     * 例如：选择了3.5（未选其子节点3.5.1.1），则3.5.1.1的父为3.5
     *
     * @param parentNode    项目节点
     * @param parentNodeId  项目节点ID
     * @param proj          项目信息
     * @param wbsList       该项目完整WBS列表
     * @param displayWbsMap 要展示的WBS（选中的 + 补充的下级节点）
     * @param longNumberDLM WBS长编码分隔符
     */
    private void buildWbsTree(TreeNode parentNode, String parentNodeId,
                              ProjectInfo proj, List<WbsInfo> wbsList,
                              Map<Long, WbsInfo> displayWbsMap, String longNumberDLM) {
        // 建立longNumber->id的反向映射，用于按层级查找祖先
        Map<String, Long> longNumberToId = new LinkedHashMap<>();
        for (WbsInfo wbs : wbsList) {
            if (wbs.longNumber != null && !wbs.longNumber.isEmpty()) {
                longNumberToId.put(wbs.longNumber, wbs.id);
            }
        }

        // 为每个要展示的WBS找到其在展示集合中的最近祖先
        Map<Long, List<WbsInfo>> childrenMap = new LinkedHashMap<>();
        for (WbsInfo wbs : displayWbsMap.values()) {
            Long nearestAncestorId = findNearestAncestorInDisplay(
                    wbs, displayWbsMap, longNumberToId, longNumberDLM);
            // Key 0L collects the WBS nodes that have no shown ancestor; they become direct
            // children of the project node.
            childrenMap.computeIfAbsent(nearestAncestorId, k -> new ArrayList<>()).add(wbs);
        }

        // 递归构建节点
        addWbsChildrenRecursive(parentNode, parentNodeId, proj, childrenMap, 0L);
    }

    /**
     * 补齐选中WBS的隐含子节点
     * 如果选中的WBS没有任何后代被选中，则其全部后代都应显示
     *
     * @param selectedWbsIds 筛选中选中的WBS ID集合
     * @param allWbsList     该项目的全部WBS
     * @param displayWbsMap  要展示的WBS（直接修改）
     */
    private void addImplicitDescendants(Set<Long> selectedWbsIds,
                                        List<WbsInfo> allWbsList,
                                        Map<Long, WbsInfo> displayWbsMap) {
        // 构建parentId->children映射
        Map<Long, List<WbsInfo>> parentChildMap = new LinkedHashMap<>();
        for (WbsInfo wbs : allWbsList) {
            // Grouped by parent id from the full list, so descendants are found through parent
            // links here while buildWbsTree uses long numbers.
            parentChildMap.computeIfAbsent(wbs.parentId, k -> new ArrayList<>()).add(wbs);
        }

        // 收集所有应展示的隐含子节点
        Set<Long> toAdd = new HashSet<>();
        // selectedWbsIds may hold WBS of other projects; their ids match nothing in this project's
        // parentChildMap, so they add nothing.
        for (Long selectedWbsId : selectedWbsIds) {
            // 如果选中的节点没有后代节点在选中集合中，把它的所有子树加入展示
            if (!hasSelectedDescendant(selectedWbsId, parentChildMap, selectedWbsIds)) {
                collectAllDescendants(selectedWbsId, parentChildMap, toAdd);
            }
        }

        // 加入展示集合
        for (WbsInfo wbs : allWbsList) {
            if (toAdd.contains(wbs.id) && !displayWbsMap.containsKey(wbs.id)) {
                displayWbsMap.put(wbs.id, wbs);
            }
        }
    }

    /**
     * 判断该WBS是否有后代节点在选中集合中
     */
    private boolean hasSelectedDescendant(Long wbsId, Map<Long, List<WbsInfo>> parentChildMap,
                                          Set<Long> selectedWbsIds) {
        // A depth-first search that returns true at the first selected child or deeper descendant
        // and false for a node with no children.
        List<WbsInfo> children = parentChildMap.getOrDefault(wbsId, Collections.emptyList());
        for (WbsInfo child : children) {
            if (selectedWbsIds.contains(child.id)) {
                return true;
            }
            // 也递归检查更深层
            if (hasSelectedDescendant(child.id, parentChildMap, selectedWbsIds)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 递归收集所有后代WBS ID
     */
    private void collectAllDescendants(Long wbsId, Map<Long, List<WbsInfo>> parentChildMap,
                                       Set<Long> result) {
        // Adds every child and then recurses, so the whole subtree below wbsId ends up in result,
        // with wbsId itself left out.
        List<WbsInfo> children = parentChildMap.getOrDefault(wbsId, Collections.emptyList());
        for (WbsInfo child : children) {
            result.add(child.id);
            collectAllDescendants(child.id, parentChildMap, result);
        }
    }

    /**
     * 在展示集合中找到展示该WBS的最近祖先节点
     * 通过将WBS的longNumber按分隔符逐级截断，逐级向上查找
     *
     * @param wbs           要找祖先的WBS
     * @param displayWbsMap 已展示的WBS集合
     * @param longNumberToId longNumber到ID的映射
     * @param longNumberDLM 长编码分隔符
     * @return 最近祖先的ID，如果找不到返回0L（挂到项目下）
     */
    private Long findNearestAncestorInDisplay(WbsInfo wbs, Map<Long, WbsInfo> displayWbsMap,
                                              Map<String, Long> longNumberToId,
                                              String longNumberDLM) {
        // A WBS with no long number cannot be placed by level and goes straight under the project.
        if (wbs.longNumber == null || wbs.longNumber.isEmpty()) {
            return 0L;
        }

        // 通过longNumber的层级向上查找
        // 例如 wbs.longNumber = "1.2.3"，则向上查找 "1.2" -> "1"
        String[] parts = wbs.longNumber.split(Pattern.quote(longNumberDLM), -1);
        // No delimiter in the long number means a single part, i.e. a top-level WBS.
        if (parts.length <= 1) {
            // 自身就是顶层节点
            return 0L;
        }

        // 从倒数第二级开始向上逐级查找
        for (int i = parts.length - 2; i >= 0; i--) {
            String ancestorLongNumber = String.join(longNumberDLM,
                    Arrays.copyOfRange(parts, 0, i + 1));
            Long ancestorId = longNumberToId.get(ancestorLongNumber);
            if (ancestorId != null && displayWbsMap.containsKey(ancestorId)) {
                return ancestorId;
            }
        }

        // 所有祖先都不在展示集合中，挂到项目节点下
        return 0L;
    }

    /**
     * 递归添加WBS子节点
     */
    private void addWbsChildrenRecursive(TreeNode parentNode, String parentNodeId,
                                         ProjectInfo proj,
                                         Map<Long, List<WbsInfo>> childrenMap,
                                         Long parentWbsId) {
        List<WbsInfo> children = childrenMap.getOrDefault(parentWbsId, Collections.emptyList());
        for (WbsInfo wbs : children) {
            // A node counts as a parent only when some shown WBS chose it as its nearest ancestor,
            // which sets both its extype and its constructor.
            boolean hasChildren = childrenMap.containsKey(wbs.id)
                    && !childrenMap.get(wbs.id).isEmpty();

            // Example: project 10 and WBS 7 with shown children give
            // {"project":10,"wbs":7,"extype":"01"}; a leaf gets "00".
            String wbsNodeId = buildNodeId(proj.id, wbs.id, hasChildren ? "01" : "00");
            TreeNode wbsNode;
            if (hasChildren) {
                wbsNode = new TreeNode(parentNodeId, wbsNodeId,
                        buildNodeText(wbs.number, wbs.name), true);
            } else {
                wbsNode = new TreeNode(parentNodeId, wbsNodeId,
                        buildNodeText(wbs.number, wbs.name));
            }
            parentNode.addChild(wbsNode);

            // 递归添加子节点
            if (hasChildren) {
                // Recursion depth follows the nesting of shown WBS; children are added in the
                // order stored in childrenMap.
                addWbsChildrenRecursive(wbsNode, wbsNodeId, proj, childrenMap, wbs.id);
            }
        }
    }

    /**
     * 从过滤信息中提取ID集合
     */
    private Set<Long> extractIds(FilterInfo filterInfo, String fieldKey) {
        // The filter value is cast to DynamicObjectCollection, so the field must hold a
        // multi-select base-data value or be absent.
        DynamicObjectCollection collection = (DynamicObjectCollection) filterInfo.getValue(fieldKey);
        if (collection == null || collection.isEmpty()) {
            return Collections.emptySet();
        }
        // Null primary keys and id 0 are dropped, so a collection holding only such entries
        // behaves like an empty selection.
        Set<Long> ids = new HashSet<>(collection.size() * 2);
        for (DynamicObject obj : collection) {
            Object pkValue = obj.getPkValue();
            if (pkValue != null) {
                long id = ((Number) pkValue).longValue();
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * 查询项目列表（按编码排序）
     */
    private List<ProjectInfo> queryProjects(Set<Long> projectIds) {
        // The filter is built only after query has checked that projectIds is not empty; rows come
        // back sorted by number.
        QFilter idFilter = new QFilter("id", "in", projectIds);
        List<ProjectInfo> result = new ArrayList<>(projectIds.size());
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "PctCostSumRptTreePlugin", "bd_project",
                "id,number,name", new QFilter[]{idFilter}, "number")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                result.add(new ProjectInfo(row.getLong("id"), row.getString("number"),
                        row.getString("name")));
            }
        }
        return result;
    }

    /**
     * 批量查询状态为C的WBS，按项目分组
     */
    private Map<Long, List<WbsInfo>> queryWbsGroupByProject(Set<Long> projectIds) {
        QFilter projectFilter = new QFilter("project", "in", projectIds);
        // Only WBS rows with status C are loaded, so other WBS rows never appear in the tree and
        // cannot act as long-number ancestors.
        QFilter statusFilter = new QFilter("status", "=", "C");
        Map<Long, List<WbsInfo>> wbsByProject = new LinkedHashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "PctCostSumRptTreePlugin", "bd_wbs",
                "id,number,name,project.id,parent,longnumber",
                new QFilter[]{projectFilter, statusFilter}, "number")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Grouping by project.id lets one query serve all projects; each list keeps the
                // number order of the query.
                long projectId = row.getLong("project.id");
                WbsInfo wbs = new WbsInfo(row.getLong("id"), row.getString("number"),
                        row.getString("name"), row.getLong("parent"),
                        row.getString("longnumber"));
                wbsByProject.computeIfAbsent(projectId, k -> new ArrayList<>()).add(wbs);
            }
        }
        return wbsByProject;
    }

    private static final String EXTYPE_NO_EXPAND = "00";
    private static final String EXTYPE_EXPAND_ALL = "01";

    /**
     * 构建节点ID - 使用 JSON 格式
     * 格式：{"project":projectId, "wbs":wbsId, "extype":"00|01"}
     */
    private String buildNodeId(long projectId, long wbsId, String extype) {
        // The LinkedHashMap backing keeps the key order project, wbs, extype, so the same node
        // always gives the same id string.
        JSONObject obj = new JSONObject(new LinkedHashMap<>(8));
        obj.put("project", projectId);
        obj.put("wbs", wbsId);
        obj.put("extype", extype);
        return obj.toJSONString();
    }

    /**
     * 构建节点显示文本
     */
    private String buildNodeText(String number, String name) {
        // Both parts are never null because the info constructors replace null with "", so text
        // reads e.g. "P001[Main]" and never "null".
        return number + "[" + name + "]";
    }

    // ==================== 内部数据类 ====================

    private static class ProjectInfo {
        final long id;
        final String number;
        final String name;

        ProjectInfo(long id, String number, String name) {
            this.id = id;
            // Null number or name become "" so node text and later string use need no null checks.
            this.number = number != null ? number : "";
            this.name = name != null ? name : "";
        }
    }

    private static class WbsInfo {
        final long id;
        final String number;
        final String name;
        final long parentId;
        final String longNumber;

        WbsInfo(long id, String number, String name, long parentId, String longNumber) {
            this.id = id;
            this.number = number != null ? number : "";
            this.name = name != null ? name : "";
            this.parentId = parentId;
            // A null long number becomes "", which the tree builder treats as a top-level WBS and
            // leaves out of the long-number index.
            this.longNumber = longNumber != null ? longNumber : "";
        }
    }
}
