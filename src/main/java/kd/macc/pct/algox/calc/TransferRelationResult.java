/*
 * Holds the relation results that the allocation calculation produces and later actions read:
 * project and WBS dependency maps, cost objects grouped into levels, cycle errors by cost object,
 * rule and cost object version lookups, cost object details and carry methods by WBS. Each field
 * starts as an empty mutable collection, so a getter returns a usable collection until a setter
 * puts in something else. Getters hand back the stored collection itself, so callers can fill it
 * in place or replace it whole through the matching setter. PctAfterCalcAction adds up the set
 * sizes in the level list to count cost objects.
 */
package kd.macc.pct.algox.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分摊计算规则关系信息<br>
 * 
 */
public class TransferRelationResult {

	/**
	 * 项目级的依赖关系,起点项目初始化
	 */
	private Map<Long, Set<Long>> projectRelationMap = Maps.newHashMap();

	/**
	 * wbs级的依赖关系,起点wbs
	 */
	private Map<Long, Set<Long>> wbsRelationMap = Maps.newHashMap();

	/**
	 * 成本对象分层结果
	 */
	private List<Set<Long>> costObjectLevelList = Lists.newArrayList();

	/**
	 * 存在环构式结构的成本对象<br>
	 * key=成本对象id<br>
	 * value=环构式错误提示语<br>
	 */
	private Map<Long, String> cycleErrorMap = Maps.newHashMap();

	/**
	 * 分摊规则WBS维度<br>
	 * key=wbsId<br>
	 * value=规则版本id<br>
	 */
	private Map<Long, Long> wbsRuleMap = Maps.newHashMap();

	/**
	 * 分摊规则项目维度<br>
	 * key=projectId<br>
	 * value=规则版本id<br>
	 */
	private Map<Long, Long> projectRuleMap = Maps.newHashMap();

	/**
	 * 存在成本对象的wbs<br>
	 * key=wbsId<br>
	 * value=成本对象版本id<br>
	 */
	private Map<Long, Long> wbsCostObjectMap = Maps.newHashMap();

	/**
	 * 存在成本对象的项目<br>
	 * key=projectId<br>
	 * value=成本对象版本id<br>
	 */
	private Map<Long, Long> projectCostObjectMap = Maps.newHashMap();

	/**
	 * 成本对象信息<br>
	 * key=costObjectId<br>
	 * value=CostObjectInfo<br>
	 */
	private Map<Long, CostObjectInfo> costObjectInfoMap = Maps.newHashMap();

	/**
	 * 拔走法成本项目wbs分摊前结转方式<br>
	 * key=wbsId<br>
	 * value=结转方式<br>
	 */
	private Map<Long, String> wbsCarryMethodMap = Maps.newHashMap();

	/**
	 * 项目级的依赖关系,起点项目初始化
	 * 
	 * @return
	 */
	public Map<Long, Set<Long>> getProjectRelationMap() {
		// Returns the stored map itself, so an entry a caller adds here is seen by every later
		// reader of this result.
		return projectRelationMap;
	}

	/**
	 * Keeps the passed reference, so later changes the caller makes to that map still show here;
	 * passing null replaces the default empty map with null.
	 */
	public void setProjectRelationMap(Map<Long, Set<Long>> projectRelationMap) {
		this.projectRelationMap = projectRelationMap;
	}

	/**
	 * wbs级的依赖关系,起点wbs
	 * 
	 * @return
	 */
	public Map<Long, Set<Long>> getWbsRelationMap() {
		return wbsRelationMap;
	}

	public void setWbsRelationMap(Map<Long, Set<Long>> wbsRelationMap) {
		this.wbsRelationMap = wbsRelationMap;
	}

	/**
	 * Each set in the list is one level of cost object ids. PctAfterCalcAction adds up their
	 * sizes, so levels {1,2} and {3} count as 3 cost objects.
	 */
	public List<Set<Long>> getCostObjectLevelList() {
		return costObjectLevelList;
	}

	/**
	 * Replaces the whole level list; any code that kept the old list reference will not see the
	 * new one.
	 */
	public void setCostObjectLevelList(List<Set<Long>> costObjectLevelList) {
		this.costObjectLevelList = costObjectLevelList;
	}

	/**
	 * 存在环构式结构的成本对象<br>
	 * key=成本对象id<br>
	 * value=环构式错误提示语<br>
	 * 
	 * @return
	 */
	public Map<Long, String> getCycleErrorMap() {
		// Returns the live map; a cost object id that appears here has a cycle, and its value is
		// the message text to show.
		return cycleErrorMap;
	}

	public void setCycleErrorMap(Map<Long, String> cycleErrorMap) {
		this.cycleErrorMap = cycleErrorMap;
	}

	/**
	 * 分摊规则WBS维度<br>
	 * key=wbsId<br>
	 * value=规则版本id<br>
	 * 
	 * @return
	 */
	public Map<Long, Long> getWbsRuleMap() {
		// The values are rule version ids keyed by WBS id; the same lookup by project id is kept
		// in a separate map.
		return wbsRuleMap;
	}

	public void setWbsRuleMap(Map<Long, Long> wbsRuleMap) {
		this.wbsRuleMap = wbsRuleMap;
	}

	/**
	 * 分摊规则项目维度<br>
	 * key=projectId<br>
	 * value=规则版本id<br>
	 * 
	 * @return
	 */
	public Map<Long, Long> getProjectRuleMap() {
		return projectRuleMap;
	}

	public void setProjectRuleMap(Map<Long, Long> projectRuleMap) {
		this.projectRuleMap = projectRuleMap;
	}

	/**
	 * 存在成本对象的wbs<br>
	 * key=wbsId<br>
	 * value=成本对象版本id<br>
	 * 
	 * @return
	 */
	public Map<Long, Long> getWbsCostObjectMap() {
		// The values are cost object version ids keyed by WBS id; project-level entries are kept
		// in a separate map.
		return wbsCostObjectMap;
	}

	public void setWbsCostObjectMap(Map<Long, Long> wbsCostObjectMap) {
		this.wbsCostObjectMap = wbsCostObjectMap;
	}

	/**
	 * 存在成本对象的项目<br>
	 * key=projectId<br>
	 * value=成本对象版本id<br>
	 * 
	 * @return
	 */
	public Map<Long, Long> getProjectCostObjectMap() {
		return projectCostObjectMap;
	}

	public void setProjectCostObjectMap(Map<Long, Long> projectCostObjectMap) {
		this.projectCostObjectMap = projectCostObjectMap;
	}

	/**
	 * 成本对象信息<br>
	 * key=costObjectId<br>
	 * value=CostObjectInfo<br>
	 * 
	 * @return
	 */
	public Map<Long, CostObjectInfo> getCostObjectInfoMap() {
		// Returns the live map, so CostObjectInfo objects added through it are shared with every
		// other reader.
		return costObjectInfoMap;
	}

	public void setCostObjectInfoMap(Map<Long, CostObjectInfo> costObjectInfoMap) {
		this.costObjectInfoMap = costObjectInfoMap;
	}

	/**
	 * 拔走法成本项目wbs分摊前结转方式<br>
	 * key=wbsId<br>
	 * value=结转方式<br>
	 * 
	 * @return
	 */
	public Map<Long, String> getWbsCarryMethodMap() {
		// Values are carry-method strings keyed by WBS id, for WBS cost items under the pull-out
		// method before allocation.
		return wbsCarryMethodMap;
	}

	public void setWbsCarryMethodMap(Map<Long, String> wbsCarryMethodMap) {
		this.wbsCarryMethodMap = wbsCarryMethodMap;
	}

}
