/*
 * Carries the two ID lists that make up a project cost report query.
 */
package kd.macc.pct.report.calc.prjcost.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目成本报表的查询范围：按项目查询的项目ID与按WBS查询的WBS ID。
 * The lists start empty and are changed in place by the callers.
 */
public class QueryScope {
	private final List<Long> projectIds = new ArrayList<>(); // 直接按项目查询的项目ID
	private final List<Long> wbsIds = new ArrayList<>(); // 按WBS查询的WBS ID

	/**
	 * Returns the field itself, so every holder of this scope sees what any caller adds.
	 */
	public List<Long> getProjectIds() {
		return projectIds;
	}

	public List<Long> getWbsIds() {
		return wbsIds;
	}
}
