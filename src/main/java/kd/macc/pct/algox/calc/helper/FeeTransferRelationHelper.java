/*
 * Builds the fee carry-over graph for one accounting org and every org reachable from it through
 * carry-over rules. A breadth-first walk over orgs loads each org's projects and their WBS, and
 * turns each carry method (NOT, WBS, ASSET, ACCOUNT, RULE) into sender-to-receiver edges in the
 * maps of one shared TransferRelationResult. It then queues the orgs of the rule receivers. After
 * the walk, project and WBS edges are merged, checked for cycles by depth-first search, mapped
 * onto cost objects and layered with Kahn's algorithm, and org, cost account, currency and
 * rate-table data are attached. WBS set to carry to WBS but left without a receiver make the call
 * throw KDBizException.
 */
package kd.macc.pct.algox.calc.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.pct.algox.calc.CostObjectInfo;
import kd.macc.pct.algox.calc.TransferRelationResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用结转关系构建器
 * 构建项目→项目、WBS→WBS的完整结转层级关系
 */
public class FeeTransferRelationHelper {
	
	/**
	 * 构建核算组织的费用结转关系
	 * 遍历项目→项目、WBS→WBS的所有可能路径
	 * 
	 * @param orgId 核算组织ID
	 * @return 结转关系结果对象
	 */
	public static TransferRelationResult buildTransferRelation(Long orgId) {
		// One result object gathers the relation, rule and carry-method maps for all visited orgs,
		// so later orgs add to the maps filled by earlier ones.
		TransferRelationResult result = new TransferRelationResult();
		
		// 使用BFS遍历所有核算组织
		Set<Long> processedOrgs = Sets.newHashSetWithExpectedSize(16);
		// The queue holds orgs still to visit. processedOrgs makes each org run once, so orgs
		// whose rules point at each other still end the loop.
		Queue<Long> orgQueue = new LinkedList<>();
		orgQueue.offer(orgId);
		
		while (!orgQueue.isEmpty()) {
			Long currentOrgId = orgQueue.poll();
			// An org can be queued more than once before it is processed, because offer only
			// checks processedOrgs; this check skips the later copies.
			if (processedOrgs.contains(currentOrgId)) {
				continue;
			}
			processedOrgs.add(currentOrgId);
			
			// 步骤1：查询该核算组织下所有项目
			List<Map<String, Object>> projects = queryProjectsByOrg(currentOrgId);
			// An org without projects adds no edges, and its WBS are never queried, since WBS are
			// found only through project IDs.
			if (CollectionUtils.isEmpty(projects)) {
				continue;
			}
			
			// 步骤2：收集所有项目ID
			Set<Long> projectIds = Sets.newHashSetWithExpectedSize(projects.size());
			// The project IDs are gathered so all WBS of the org are loaded in one batched query
			// instead of one per project.
			for (Map<String, Object> p : projects) {
				projectIds.add((Long) p.get("id"));
			}
			
			// 步骤3：批量查询所有项目下的WBS
			List<Map<String, Object>> wbsList = queryWbsByProjects(projectIds);
			
			// 步骤4：构建项目的结转关系
			Set<Long> targetOrgs = buildProjectTransferRelations(projects, result.getProjectRelationMap(), orgQueue, result.getProjectRuleMap());
			
			// 步骤5：构建WBS的结转关系
			targetOrgs.addAll(buildWbsTransferRelations(wbsList, result.getWbsRelationMap(), orgQueue, result.getWbsRuleMap(), result.getWbsCarryMethodMap()));
			
			// 将可达的核算组织加入队列继续遍历
			for (Long targetOrgId : targetOrgs) {
				// targetOrgs holds the orgs of rule receivers from both steps and may contain the
				// current org; already processed orgs are filtered out here.
				if (!processedOrgs.contains(targetOrgId)) {
					orgQueue.offer(targetOrgId);
				}
			}
		}
		
		// 构建成本对象层级列表（使用拓扑排序）
		buildCostObjectLevelList(result);
		
		// 校验：结转方式为WBS的WBS，必须存在上级WBS可结转
		Set<Long> noTargetWbsIds = Sets.newHashSet();
		// An empty receiver set comes from ASSET/ACCOUNT, from a RULE with no usable receivers, or
		// from a WBS-method WBS whose parent was null, 0 or itself. Only the last case is
		// reported, because only WBS and ACCOUNT methods are recorded in wbsCarryMethodMap.
		for (Map.Entry<Long, Set<Long>> entry : result.getWbsRelationMap().entrySet()) {
			if (entry.getValue() != null && entry.getValue().isEmpty()) {
				String carryMethod = result.getWbsCarryMethodMap().get(entry.getKey());
				if ("WBS".equals(carryMethod)) {
					noTargetWbsIds.add(entry.getKey());
				}
			}
		}
		if (!noTargetWbsIds.isEmpty()) {
			StringBuilder errMsg = new StringBuilder();
			QFilter wbsFilter = new QFilter("id", "in", noTargetWbsIds);
			// WBS numbers are loaded only to build the message. IDs with no row in bd_wbs add
			// nothing, and if none match, no exception is thrown.
			try (DataSet ds = QueryServiceHelper.queryDataSet("FeeTransferRelationHelper.checkNoParentWbs", "bd_wbs", "id,number", new QFilter[]{wbsFilter}, null)) {
				while (ds.hasNext()) {
					Row row = ds.next();
					String wbsNumber = row.getString("number");
					if (errMsg.length() > 0) {
						errMsg.append("、");
					}
					// For numbers W1 and W2 the list reads "W1"、"W2", with each number quoted and
					// the separator placed between items.
					errMsg.append("\"").append(wbsNumber).append("\"");
				}
			}
			if (errMsg.length() > 0) {
				// The exception discards the result, even though the level list and cycle map were
				// already built above.
				throw new KDBizException(String.format(ResManager.loadKDString("WBS%s的费用结转方式为\"结转到WBS\"，但该WBS没有上级WBS可结转，请检查WBS的费用结转方式配置", "FeeTransferRelationHelper_0", "macc-pct"), errMsg.toString()));
			}
		}
		
		return result;
	}
	
	/**
	 * 查询组织下所有项目
	 */
	private static List<Map<String, Object>> queryProjectsByOrg(Long orgId) {
		List<Map<String, Object>> resultList = Lists.newArrayList();
		QFilter orgFilter = new QFilter("accountorg", "=", orgId);
		// Returns one map per project of the org, holding id, carry method and org, in the order
		// the query yields them.
		try (DataSet ds = QueryServiceHelper.queryDataSet("FeeTransferRelationHelper.queryProjectsByOrg", "bd_project", "id,feecarrymethod,accountorg", new QFilter[]{orgFilter}, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Map<String, Object> map = Maps.newHashMap();
				map.put("id", row.getLong("id"));
				map.put("feecarrymethod", row.getString("feecarrymethod"));
				map.put("accountorg", row.getLong("accountorg"));
				resultList.add(map);
			}
		}
		return resultList;
	}
	
	/**
	 * 批量查询所有项目下的WBS
	 */
	private static List<Map<String, Object>> queryWbsByProjects(Set<Long> projectIds) {
		List<Map<String, Object>> resultList = Lists.newArrayList();
		// An empty ID set returns an empty list without running a query.
		if (CollectionUtils.isEmpty(projectIds)) {
			return resultList;
		}
		QFilter projectFilter = new QFilter("project", "in", projectIds);
		// Excludes WBS whose businessstate is E or whose carry method is NOT, and keeps only rows
		// with ischeck '1'. Excluded WBS never enter any relation map.
		projectFilter.and("businessstate", "!=", "E");
		projectFilter.and("feecarrymethod", "!=", "NOT");
		projectFilter.and("ischeck", "=", '1');
		try (DataSet ds = QueryServiceHelper.queryDataSet("FeeTransferRelationHelper.queryWbsByProjects", "bd_wbs", "id,project,feecarrymethod,accountingorg,parent", new QFilter[]{projectFilter}, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Map<String, Object> map = Maps.newHashMap();
				map.put("id", row.getLong("id"));
				map.put("project", row.getLong("project"));
				map.put("feecarrymethod", row.getString("feecarrymethod"));
				map.put("accountingorg", row.getLong("accountingorg"));
				// The parent is stored as read; later code treats null, 0 and the WBS's own ID as
				// having no parent.
				map.put("parent", row.getLong("parent"));
				resultList.add(map);
			}
		}
		return resultList;
	}
	
	/**
	 * 构建项目的费用结转关系（批量版本）
	 * 根据项目结转方式填充关系Map
	 * 
	 * @param projects 项目列表
	 * @param relationMap 关系Map：项目ID → 接收项目ID集合
	 * @param orgQueue 核算组织队列
	 * @param projectRuleMap 项目ID → 结转规则单ID映射表
	 * @return 目标核算组织ID集合
	 */
	private static Set<Long> buildProjectTransferRelations(List<Map<String, Object>> projects, Map<Long, Set<Long>> relationMap, Queue<Long> orgQueue, Map<Long, Long> projectRuleMap) {
		// Orgs are returned rather than queued here; orgQueue is passed in but the caller does the
		// queueing.
		Set<Long> targetOrgs = Sets.newHashSet();
		
		// 收集所有需要查询的项目ID（RULE类型项目的接收项目）
		Set<Long> allRecProjectIds = Sets.newHashSet();
		Map<Long, Set<Long>> projectRulesMap = Maps.newHashMap(); // projectId -> 接收项目ID集合
		
		// NOT and WBS projects, and any carry method not listed below, get no relationMap entry,
		// so they are absent from the merged graph and the cost object lookups. ASSET and ACCOUNT
		// get an empty set, which makes them leaf nodes.
		for (Map<String, Object> project : projects) {
			Long projectId = (Long) project.get("id");
			String carryMethod = (String) project.get("feecarrymethod");
			
			// NOT：不结转，自行归集
			if ("NOT".equals(carryMethod)) {
				continue;
			}
			
			// WBS：结转到WBS，不放报表树
			if ("WBS".equals(carryMethod)) {
				continue;
			}
			
			// ASSET/ACCOUNT：无接收项目，目标为空
			if ("ASSET".equals(carryMethod) || "ACCOUNT".equals(carryMethod)) {
				relationMap.put(projectId, Sets.newHashSet());
				continue;
			}
			
			// RULE：收集规则，后续批量查询
			if ("RULE".equals(carryMethod)) {
				// Runs one rule query per RULE project. A RULE project with no approved rule rows
				// gets no entry at all, unlike one whose rows only name invalid receivers.
				List<Map<String, Object>> rules = queryTransferRulesByProject(projectId);
				if (rules == null || rules.isEmpty()) {
					continue;
				}
				// 收集接收项目ID
				Set<Long> targetProjects = Sets.newHashSet();
				// 记录规则单ID（取第一条规则）
				projectRuleMap.put(projectId, (Long) rules.get(0).get("id"));
				for (Map<String, Object> rule : rules) {
					Long recProjectId = (Long) rule.get("targetproject");
					// Drops null, 0 and self receivers, so no self-loop edge is created. Example:
					// project 10 with rows naming 20, 10 and 0 ends with receivers {20}.
					if (recProjectId != null && recProjectId != 0L && !recProjectId.equals(projectId)) {
						targetProjects.add(recProjectId);
						allRecProjectIds.add(recProjectId);
					}
				}
				if (!targetProjects.isEmpty()) {
					projectRulesMap.put(projectId, targetProjects);
				} else {
					// A RULE project whose rows name no valid receiver is treated like
					// ASSET/ACCOUNT and becomes a node with no outgoing edges.
					relationMap.put(projectId, Sets.newHashSet());
				}
			}
		}
		
		// 批量查询接收项目的核算组织
		if (!allRecProjectIds.isEmpty()) {
			// Receiver orgs feed the org walk. A receiver whose org is null is left out of the org
			// map, but it stays in relationMap.
			Map<Long, Long> recProjectOrgMap = queryProjectOrgs(allRecProjectIds);
			targetOrgs.addAll(recProjectOrgMap.values());
			
			// 记录RULE类型项目的接收项目关系
			for (Map.Entry<Long, Set<Long>> entry : projectRulesMap.entrySet()) {
				// Edges are written only inside this branch. projectRulesMap is non-empty exactly
				// when allRecProjectIds is, so no RULE edge is skipped.
				relationMap.put(entry.getKey(), entry.getValue());
			}
		}
		return targetOrgs;
	}
	
	/**
	 * 批量查询项目的核算组织
	 */
	private static Map<Long, Long> queryProjectOrgs(Set<Long> projectIds) {
		Map<Long, Long> result = Maps.newHashMap();
		if (CollectionUtils.isEmpty(projectIds)) {
			return result;
		}
		
		QFilter idFilter = new QFilter("id", "in", projectIds);
		// Maps project ID to accounting org with one batched query; rows with a null org are left
		// out.
		try (DataSet ds = QueryServiceHelper.queryDataSet("FeeTransferRelationHelper.queryProjectOrgs", "bd_project", "id,accountorg", new QFilter[]{idFilter}, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long projectId = row.getLong("id");
				Long orgId = row.getLong("accountorg");
				if (orgId != null) {
					result.put(projectId, orgId);
				}
			}
		}
		return result;
	}
	
	/**
	 * 构建WBS的费用结转关系（批量版本）
	 * 根据WBS结转方式填充关系Map
	 * 
	 * @param wbsList WBS列表
	 * @param relationMap 关系Map：WBS ID → 接收WBS ID集合
	 * @param orgQueue 核算组织队列
	 * @param wbsRuleMap WBS ID -> 结转规则单ID映射表
	 * @return 目标核算组织ID集合
	 */
	private static Set<Long> buildWbsTransferRelations(List<Map<String, Object>> wbsList, Map<Long, Set<Long>> relationMap, Queue<Long> orgQueue, Map<Long, Long> wbsRuleMap, Map<Long, String> wbsCarryMethodMap) {
		// Mirrors the project builder: WBS edges collect in relationMap, and receiver orgs are
		// returned for the walk.
		Set<Long> targetOrgs = Sets.newHashSet();
		
		// 收集所有需要查询的WBS ID（RULE类型WBS的接收WBS）
		Set<Long> allRecWbsIds = Sets.newHashSet();
		Map<Long, Set<Long>> wbsRulesMap = Maps.newHashMap(); // wbsId -> 接收WBS ID集合
		
		for (Map<String, Object> wbs : wbsList) {
			Long wbsId = (Long) wbs.get("id");
			String carryMethod = (String) wbs.get("feecarrymethod");
			
			// NOT：不结转，不放报表树，无目标
			if ("NOT".equals(carryMethod)) {
				continue;
			}
			
			// WBS：结转到WBS，找上级WBS
			if ("WBS".equals(carryMethod)) {
				// The carry method is recorded only for WBS and ACCOUNT, and the final validation
				// reads it back.
				wbsCarryMethodMap.put(wbsId, carryMethod);
				Long parentWbsId = (Long) wbs.get("parent");
				// A real parent becomes the single receiver. Null, 0 or a self-parent leave an
				// empty set, which the validation then reports.
				if (parentWbsId != null && parentWbsId != 0L && !parentWbsId.equals(wbsId)) {
					// 目标为上级WBS
					relationMap.put(wbsId, Sets.newHashSet(parentWbsId));
				} else {
					// 无上级WBS，目标为空
					relationMap.put(wbsId, Sets.newHashSet());
				}
				continue;
			}
			
			// ACCOUNT：结转到核算组织
			if ("ACCOUNT".equals(carryMethod)) {
				// ACCOUNT carries to the org, not to another WBS, so the WBS is a node with no
				// outgoing edges.
				wbsCarryMethodMap.put(wbsId, carryMethod);
				// 目标为核算组织，不加入WBS关系
				relationMap.put(wbsId, Sets.newHashSet());
				continue;
			}
			
			// RULE：收集规则中的接收WBS
			if ("RULE".equals(carryMethod)) {
				// One rule query per RULE WBS. Without approved rows the WBS gets no entry, and no
				// carry method is recorded for it.
				List<Map<String, Object>> rules = queryTransferRulesByWbs(wbsId);
				if (rules == null || rules.isEmpty()) {
					continue;
				}
				// 记录规则单ID（取第一条规则）
				wbsRuleMap.put(wbsId, (Long) rules.get(0).get("id"));
				// 收集接收WBS ID（只处理WBS类型的规则），并保存到wbsRulesMap
				Set<Long> targetWbsSet = Sets.newHashSet();
				// Only entries of carry type WBS produce edges; entries of other types are
				// skipped, as are null, 0 and self receivers.
				for (Map<String, Object> rule : rules) {
					String ruleCarryType = (String) rule.get("carrytype");
					// 只处理WBS类型的规则
					if (!"WBS".equals(ruleCarryType)) {
						continue;
					}
					Long recWbsId = (Long) rule.get("targetwbs");
					if (recWbsId != null && recWbsId != 0L && !recWbsId.equals(wbsId)) {
						targetWbsSet.add(recWbsId);
						allRecWbsIds.add(recWbsId);
					}
				}
				// 保存每个WBS对应的接收WBS集合
				if (!targetWbsSet.isEmpty()) {
					// Receivers are held back and written to relationMap only after their orgs are
					// queried below.
					wbsRulesMap.put(wbsId, targetWbsSet);
				} else {
					// 如果没有WBS类型的规则，设置空集合
					relationMap.put(wbsId, Sets.newHashSet());
				}
			}
		}
		
		// 批量查询接收WBS的核算组织
		if (!allRecWbsIds.isEmpty()) {
			// Collects the accounting orgs of the receiving WBS, leaving out WBS with a null org,
			// so the walk reaches those orgs too.
			Map<Long, Long> recWbsOrgMap = queryWbsOrgs(allRecWbsIds);
			targetOrgs.addAll(recWbsOrgMap.values());
			
			// 记录RULE类型WBS的接收WBS关系
			for (Map.Entry<Long, Set<Long>> entry : wbsRulesMap.entrySet()) {
				relationMap.put(entry.getKey(), entry.getValue());
			}
		}
		return targetOrgs;
	}
	
	/**
	 * 批量查询WBS的核算组织
	 */
	private static Map<Long, Long> queryWbsOrgs(Set<Long> wbsIds) {
		Map<Long, Long> result = Maps.newHashMap();
		if (CollectionUtils.isEmpty(wbsIds)) {
			return result;
		}
		
		QFilter idFilter = new QFilter("id", "in", wbsIds);
		// Maps WBS ID to accounting org with one batched query; rows with a null org are left out.
		try (DataSet ds = QueryServiceHelper.queryDataSet("FeeTransferRelationHelper.queryWbsOrgs", "bd_wbs", "id,accountingorg", new QFilter[]{idFilter}, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long wbsId = row.getLong("id");
				Long orgId = row.getLong("accountingorg");
				if (orgId != null) {
					result.put(wbsId, orgId);
				}
			}
		}
		return result;
	}
	
	/**
	 * 查询项目的结转规则单（已审核状态）
	 */
	private static List<Map<String, Object>> queryTransferRulesByProject(Long projectId) {
		List<Map<String, Object>> resultList = Lists.newArrayList();
		QFilter filter = new QFilter("project", "=", projectId);
		filter.and("billstatus", "=", "C");
		// Selects approved bills only (billstatus C). Each returned row is one bill entry, and
		// this class reads only its id and targetproject.
		try (DataSet ds = QueryServiceHelper.queryDataSet("FeeTransferRelationHelper.queryTransferRulesByProject", 
				"bd_carryovercostrule", 
				"id," + 
				"entryentity.targetproject targetproject," + 
				"entryentity.accountview accountview," + 
				"entryentity.assetcategory assetcategory," + 
				"entryentity.carryrate carryrate," + 
				"entryentity.carryvalue carryvalue", 
				new QFilter[]{filter}, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Map<String, Object> map = Maps.newHashMap();
				map.put("id", row.getLong("id"));
				map.put("targetproject", row.getLong("targetproject"));
				map.put("accountview", row.getLong("accountview"));
				map.put("assetcategory", row.getLong("assetcategory"));
				map.put("carryrate", row.get("carryrate"));
				map.put("carryvalue", row.get("carryvalue"));
				resultList.add(map);
			}
		}
		return resultList;
	}
	
	/**
	 * 查询WBS的结转规则单（已审核状态）
	 */
	private static List<Map<String, Object>> queryTransferRulesByWbs(Long wbsId) {
		List<Map<String, Object>> resultList = Lists.newArrayList();
		QFilter filter = new QFilter("wbs", "=", wbsId);
		filter.and("billstatus", "=", "C");
		// Same as the project rule query but keyed by WBS. It also returns carrytype, which the
		// WBS builder uses to pick entries.
		try (DataSet ds = QueryServiceHelper.queryDataSet("FeeTransferRelationHelper.queryTransferRulesByWbs", 
				"bd_carryovercostrule", 
				"id," + 
				"entryentity.carrytype carrytype," + 
				"entryentity.targetwbs targetwbs," + 
				"entryentity.accountview accountview," + 
				"entryentity.assetcategory assetcategory," + 
				"entryentity.carryrate carryrate," + 
				"entryentity.carryvalue carryvalue", 
				new QFilter[]{filter}, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Map<String, Object> map = Maps.newHashMap();
				map.put("id", row.getLong("id"));
				map.put("carrytype", row.getString("carrytype"));
				map.put("targetwbs", row.getLong("targetwbs"));
				map.put("accountview", row.getLong("accountview"));
				map.put("assetcategory", row.getLong("assetcategory"));
				map.put("carryrate", row.get("carryrate"));
				map.put("carryvalue", row.get("carryvalue"));
				resultList.add(map);
			}
		}
		return resultList;
	}
	
	/**
	 * 构建成本对象层级列表
	 * 1. 合并项目和WBS的结转关系
	 * 2. 检测循环依赖
	 * 3. 构建成本对象间的关系映射
	 * 4. 使用Kahn拓扑排序(BFS)算法计算层级
	 * 
	 * @param result 结转关系结果对象
	 */
	private static void buildCostObjectLevelList(TransferRelationResult result) {
		// 步骤1：合并项目关系Map和WBS关系Map，构建发出方→接收方关系
		Map<Long, Set<Long>> mergedRelationMap = Maps.newHashMap();
		// 添加项目关系
		mergedRelationMap.putAll(result.getProjectRelationMap());
		// 添加WBS关系
		mergedRelationMap.putAll(result.getWbsRelationMap());
		
		// 步骤2：检测循环依赖
		Map<Long, String> cycleErrors = detectCycles(mergedRelationMap);
		// The cycle map is always set. When a cycle exists, the level list is set empty and the
		// cost object maps and info are not set.
		result.setCycleErrorMap(cycleErrors);
		if (!cycleErrors.isEmpty()) {
			result.setCostObjectLevelList(Lists.newArrayList());
			return;
		}
		
		// 步骤3：批量查询所有项目和WBS的成本对象
		// 收集所有项目ID
		Set<Long> allProjectIds = Sets.newHashSet(result.getProjectRelationMap().keySet());
		// Receivers are added to the ID set so their cost objects are looked up even when they
		// send nothing themselves.
		for (Set<Long> targets : result.getProjectRelationMap().values()) {
			allProjectIds.addAll(targets);
		}
		// 0 is removed so it is not passed to the cost object query as an ID.
		allProjectIds.remove(0L); // 移除0项目ID
		
		// 收集所有WBS ID
		Set<Long> allWbsIds = Sets.newHashSet(result.getWbsRelationMap().keySet());
		for (Set<Long> targets : result.getWbsRelationMap().values()) {
			allWbsIds.addAll(targets);
		}
		allWbsIds.remove(0L); // 移除0WBS ID
		
		// 批量查询项目的成本对象
		Map<Long, Long> projectCostObjectMap = queryCostObjectsByProjects(allProjectIds);
		
		// 批量查询WBS的成本对象
		Map<Long, Long> wbsCostObjectMap = queryCostObjectsByWbs(allWbsIds);
		
		// 步骤4：构建成本对象间的关系Map
		// 关系Map：成本对象 -> 该成本对象结转到的成本对象集合
		Map<Long, Set<Long>> costObjectRelationMap = Maps.newHashMapWithExpectedSize(mergedRelationMap.size());
		// 遍历项目/WBS关系Map，转换为成本对象关系
		for (Map.Entry<Long, Set<Long>> entry : mergedRelationMap.entrySet()) {
			// Each sender ID is looked up in the project map first, then in the WBS map.
			Long senderId = entry.getKey();
			// 查询发出方成本对象
			Long senderCostObjectId = projectCostObjectMap.get(senderId);
			if (senderCostObjectId == null) {
				senderCostObjectId = wbsCostObjectMap.get(senderId);
			}
			if (senderCostObjectId == null) {
				// A sender with no cost object (none found, or ispct not true) contributes no
				// edges.
				continue; // 如果找不到发出方成本对象，跳过
			}
			// 收集接收方成本对象（只包含不同的成本对象，不包含自身，去重）
			Set<Long> targetCostObjectIds = Sets.newHashSet();
			for (Long targetId : entry.getValue()) {
				// 查询接收方成本对象
				Long targetCostObjectId = projectCostObjectMap.get(targetId);
				if (targetCostObjectId == null) {
					targetCostObjectId = wbsCostObjectMap.get(targetId);
				}
				// 排除自身，只添加不同的成本对象
				if (targetCostObjectId != null && !targetCostObjectId.equals(senderCostObjectId)) {
					targetCostObjectIds.add(targetCostObjectId);
				}
			}
			// put replaces any set already stored for the same sender cost object.
			costObjectRelationMap.put(senderCostObjectId, targetCostObjectIds);
		}
		
		// 步骤4.5：收集所有成本对象，将孤立节点添加到关系映射中（无结转关系的成本对象）
		Set<Long> allCostObjectIds = Sets.newHashSet();
		allCostObjectIds.addAll(projectCostObjectMap.values());
		allCostObjectIds.addAll(wbsCostObjectMap.values());
		// Cost objects that neither send nor receive get an empty set, so topologicalSort places
		// them in level 1 and they are passed to queryCostObjectInfos. Receivers need no key,
		// because topologicalSort gathers target nodes itself.
		for (Long costObjectId : allCostObjectIds) {
			if (!costObjectRelationMap.containsKey(costObjectId)) {
				// 检查该成本对象是否出现在其他成本对象的目标集合中
				boolean inValues = false;
				for (Set<Long> targets : costObjectRelationMap.values()) {
					if (targets.contains(costObjectId)) {
						inValues = true;
						break;
					}
				}
				// 既不是发出方也不是接收方的孤立成本对象，添加到关系映射中
				if (!inValues) {
					costObjectRelationMap.put(costObjectId, Sets.newHashSet());
				}
			}
		}
		
		// 步骤5：使用拓扑排序计算层级
		List<Set<Long>> levelList = topologicalSort(costObjectRelationMap);
		
		// 步骤6：设置结果
		result.setCostObjectLevelList(levelList);
		// 设置WBS和项目的成本对象映射
		result.setWbsCostObjectMap(wbsCostObjectMap);
		// The ID-to-cost-object maps are exposed so callers can translate project and WBS IDs into
		// level entries.
		result.setProjectCostObjectMap(projectCostObjectMap);
		// 步骤7：批量查询成本对象的币别和汇率表
		Map<Long, CostObjectInfo> costObjectInfoMap = queryCostObjectInfos(costObjectRelationMap.keySet(), projectCostObjectMap, wbsCostObjectMap);
		// Info is loaded for the sender keys plus all project and WBS cost objects, so receivers
		// are covered as well.
		result.setCostObjectInfoMap(costObjectInfoMap);
	}
	
	/**
	 * 批量查询项目的成本对象
	 */
	private static Map<Long, Long> queryCostObjectsByProjects(Set<Long> projectIds) {
		Map<Long, Long> result = Maps.newHashMap();
		if (CollectionUtils.isEmpty(projectIds)) {
			return result;
		}
		// projectnumber is compared with project IDs, so it holds the project ID. If a project has
		// several matching cost objects, the last row read wins.
		QFilter projectFilter = new QFilter("projectnumber", "in", projectIds);
		projectFilter.and("ispct", "=", Boolean.TRUE);
		projectFilter.and("projectnumber", ">", 0L);
		try (DataSet ds = QueryServiceHelper.queryDataSet("FeeTransferRelationHelper.queryCostObjectsByProjects", "cad_costobject", "id,projectnumber", new QFilter[]{projectFilter}, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long costObjectId = row.getLong("id");
				Long projectId = row.getLong("projectnumber");
				if (projectId != null) {
					result.put(projectId, costObjectId);
				}
			}
		}
		return result;
	}
	
	/**
	 * 批量查询WBS的成本对象
	 */
	private static Map<Long, Long> queryCostObjectsByWbs(Set<Long> wbsIds) {
		Map<Long, Long> result = Maps.newHashMap();
		if (CollectionUtils.isEmpty(wbsIds)) {
			return result;
		}
		// Same lookup keyed by WBS. Only ispct cost objects with a positive wbs are kept, and the
		// last row read wins for a WBS.
		QFilter wbsFilter = new QFilter("wbs", "in", wbsIds);
		wbsFilter.and("ispct", "=", Boolean.TRUE);
		wbsFilter.and("wbs", ">", 0L);
		try (DataSet ds = QueryServiceHelper.queryDataSet("FeeTransferRelationHelper.queryCostObjectsByWbs", "cad_costobject", "id,wbs", new QFilter[]{wbsFilter}, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long costObjectId = row.getLong("id");
				Long wbsId = row.getLong("wbs");
				if (wbsId != null) {
					result.put(wbsId, costObjectId);
				}
			}
		}
		return result;
	}
	
	/**
	 * 检测循环依赖
	 * 使用DFS检测图中是否存在环
	 * 
	 * @param relationMap 关系Map
	 * @return 循环依赖错误信息Map（发出方ID -> 循环路径错误信息）
	 */
	private static Map<Long, String> detectCycles(Map<Long, Set<Long>> relationMap) {
		// visited is shared across all roots, so each node is expanded once in total. path starts
		// fresh for each root.
		Map<Long, String> cycleErrors = Maps.newHashMap();
		Set<Long> visited = Sets.newHashSet();
		Set<Long> recStack = Sets.newHashSet();
		
		for (Long node : relationMap.keySet()) {
			if (!visited.contains(node)) {
				List<Long> path = Lists.newArrayList();
				// The return value is not used; each found cycle is already stored in cycleErrors.
				if (detectCycleDFS(node, relationMap, visited, recStack, path, cycleErrors)) {
					// 已经记录了错误，继续检测其他节点
				}
				// A walk that returns true exits without popping its frames, so the stack is
				// cleared here before the next root.
				recStack.clear();
			}
		}
		
		return cycleErrors;
	}
	
	/**
	 * DFS检测循环依赖
	 * 
	 * @param node 当前节点
	 * @param relationMap 关系Map
	 * @param visited 已访问节点集合
	 * @param recStack 递归栈（用于检测环）
	 * @param path 当前路径
	 * @param cycleErrors 循环依赖错误信息Map
	 * @return 是否存在循环依赖
	 */
	private static boolean detectCycleDFS(Long node, Map<Long, Set<Long>> relationMap,
	                                        Set<Long> visited, Set<Long> recStack, List<Long> path,
	                                        Map<Long, String> cycleErrors) {
		visited.add(node);
		recStack.add(node);
		path.add(node);
		
		// Nodes that only receive have no key and so have no neighbours.
		Set<Long> neighbors = relationMap.getOrDefault(node, Sets.newHashSet());
		for (Long neighbor : neighbors) {
			if (!visited.contains(neighbor)) {
				if (detectCycleDFS(neighbor, relationMap, visited, recStack, path, cycleErrors)) {
					return true;
				}
			} else if (recStack.contains(neighbor)) {
				// 发现环
				int cycleStart = path.indexOf(neighbor);
				List<Long> cyclePath = path.subList(cycleStart, path.size());
				// 构建循环路径字符串
				String cycleStr = StringUtils.join(cyclePath, " -> ");
				cycleErrors.put(node, cycleStr + " -> " + neighbor);
				return true;
			}
		}
		
		// Backtracks so that only the current chain of calls stays in path and recStack.
		path.remove(path.size() - 1);
		recStack.remove(node);
		return false;
	}
	
	/**
	 * 批量查询成本对象信息（核算组织、核算成本要素、币别、汇率表）
	 * 包括：成本对象的组织和核算信息、项目的币别和汇率表
	 * 
	 * @param senderCostObjectIds 发出方成本对象ID集合（关系Map的键）
	 * @param projectCostObjectMap 项目ID → 成本对象ID映射
	 * @param wbsCostObjectMap WBS ID → 成本对象ID映射
	 * @return 成本对象ID → 成本对象信息对象映射
	 */
	private static Map<Long, CostObjectInfo> queryCostObjectInfos(Set<Long> senderCostObjectIds, Map<Long, Long> projectCostObjectMap, Map<Long, Long> wbsCostObjectMap) {
		Map<Long, CostObjectInfo> result = Maps.newHashMap();
		// 收集所有成本对象ID（去重）：发出方 + 项目 + WBS
		Set<Long> allCostObjectIds = Sets.newHashSet();
		// The union covers senders, receivers and isolated cost objects; duplicates collapse in
		// the set.
		allCostObjectIds.addAll(senderCostObjectIds);
		allCostObjectIds.addAll(projectCostObjectMap.values());
		allCostObjectIds.addAll(wbsCostObjectMap.values());
		
		if (CollectionUtils.isEmpty(allCostObjectIds)) {
			return result;
		}
		
		// 批量查询成本对象的组织和核算信息
		QFilter filter = new QFilter("id", "in", allCostObjectIds);
		// One query reads the org and cost account of each cost object, plus the currency and rate
		// table of its project through the projectnumber reference.
		try (DataSet ds = QueryServiceHelper.queryDataSet("FeeTransferRelationHelper.queryCostObjectInfos", "cad_costobject", "id,org,costaccount,projectnumber.currency as projectcurrency,projectnumber.exratetable as projectratetable", new QFilter[]{filter}, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long id = row.getLong("id");
				Long orgId = row.getLong("org");
				Long costaccountId = row.getLong("costaccount");
				Long projectCurrencyId = row.getLong("projectcurrency");
				Long projectRatetableId = row.getLong("projectratetable");
				CostObjectInfo info = new CostObjectInfo(orgId, costaccountId, null);
				info.setProjectCurrencyId(projectCurrencyId);
				info.setProjectRatetableId(projectRatetableId);
				result.put(id, info);
			}
		}
		
		// 批量查询核算成本要素的币别和汇率表（基于calpolicy）
		Set<Long> costaccountIds = Sets.newHashSet();
		// Cost accounts that are null or 0 are skipped, so their cost objects get no currency or
		// rate table.
		for (CostObjectInfo info : result.values()) {
			if (info.getCostaccountId() != null && info.getCostaccountId() != 0L) {
				costaccountIds.add(info.getCostaccountId());
			}
		}
		
		if (!CollectionUtils.isEmpty(costaccountIds)) {
			QFilter caFilter = new QFilter("id", "in", costaccountIds);
			// 查询核算成本要素的币别和汇率表（从calpolicy获取）
			try (DataSet caDs = QueryServiceHelper.queryDataSet("FeeTransferRelationHelper.queryCostAccountCurrency", "cal_bd_costaccount", "id,calpolicy.currency as currency,calpolicy.exratetable as ratetable", new QFilter[]{caFilter}, null)) {
				// 构建核算成本要素ID -> 币别、汇率表映射
				Map<Long, Long> caCurrencyMap = Maps.newHashMapWithExpectedSize(costaccountIds.size());
				Map<Long, Long> caRatetableMap = Maps.newHashMapWithExpectedSize(costaccountIds.size());
				while (caDs.hasNext()) {
					Row caRow = caDs.next();
					Long caId = caRow.getLong("id");
					Long currency = caRow.getLong("currency");
					Long ratetable = caRow.getLong("ratetable");
					caCurrencyMap.put(caId, currency);
					caRatetableMap.put(caId, ratetable);
				}
				
				// 更新成本对象信息，添加币别和汇率表
				for (CostObjectInfo info : result.values()) {
					Long caId = info.getCostaccountId();
					// A cost object whose cost account had no row keeps its currency and rate
					// table unset.
					if (caId != null && caCurrencyMap.containsKey(caId)) {
						info.setCurrencyId(caCurrencyMap.get(caId));
						info.setRatetableId(caRatetableMap.get(caId));
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 拓扑排序（使用Kahn算法，BFS实现）
	 * 入度为0的节点为第1层，逐层移除后得到后续层级
	 * 在计算过程中使用临时的入度Map，不修改原始的relationMap
	 * 
	 * @param relationMap 关系Map（发出方 -> 接收方集合）
	 * @return 成本对象层级列表，下标0为第1层
	 */
	private static List<Set<Long>> topologicalSort(Map<Long, Set<Long>> relationMap) {
		// 使用列表下标表示层级
		List<Set<Long>> levels = Lists.newArrayListWithCapacity(relationMap.size());
		// The node set also includes receivers, which may not be keys of relationMap.
		Set<Long> allNodes = Sets.newHashSetWithExpectedSize(relationMap.size() * 2);
		allNodes.addAll(relationMap.keySet());
		for (Set<Long> targets : relationMap.values()) {
			allNodes.addAll(targets);
		}
		Map<Long, Integer> inDegree = Maps.newHashMapWithExpectedSize(allNodes.size());
		for (Long node : allNodes) {
			inDegree.put(node, 0);
		}
		
		// 只增加入度计数，不修改原始的relationMap
		for (Set<Long> targets : relationMap.values()) {
			for (Long target : targets) {
				// Each edge adds one to its receiver's in-degree; a receiver named by two senders
				// starts at 2.
				inDegree.put(target, inDegree.getOrDefault(target, 0) + 1);
			}
		}
		Set<Long> currentLevel = Sets.newHashSetWithExpectedSize(allNodes.size());
		// Nodes with in-degree 0 form level 1. Example: A→{B}, B→{C}, D→{} gives levels [{A, D},
		// {B}, {C}].
		for (Map.Entry<Long, Integer> entry : inDegree.entrySet()) {
			if (entry.getValue() == 0) {
				currentLevel.add(entry.getKey());
			}
		}
		while (!currentLevel.isEmpty()) {
			// 创建当前层的副本，避免直接引用导致后续修改影响
			Set<Long> snapshot = Sets.newHashSetWithExpectedSize(currentLevel.size());
			snapshot.addAll(currentLevel);
			levels.add(snapshot);
			Set<Long> nextLevel = Sets.newHashSetWithExpectedSize(currentLevel.size());
			for (Long node : currentLevel) {
				// Receivers that never appear as keys have no outgoing edges.
				Set<Long> targets = relationMap.getOrDefault(node, Collections.emptySet());
				for (Long target : targets) {
					int newDegree = inDegree.getOrDefault(target, 0) - 1;
					inDegree.put(target, newDegree);
					// A node joins the next level only once its last sender has been handled, so
					// it always sits below every sender.
					if (newDegree == 0) {
						nextLevel.add(target);
					}
				}
			}
			
			// 直接赋值为下一层
			currentLevel = nextLevel;
		}
		// Nodes whose in-degree never reaches 0, such as members of a cycle, appear in no level.
		return levels;
	}
	
}
