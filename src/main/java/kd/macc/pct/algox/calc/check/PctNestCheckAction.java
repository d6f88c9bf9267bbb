/*
 * Reports fee transfer rule cycles that are passed in the params as "cycleErrorMap", whose values
 * are id paths joined by " -> ". It parses all ids, looks up their number and name in bd_wbs
 * first, then looks up the remaining ids in bd_project. Each path is rebuilt as labelled entries
 * joined by "、" plus the cycle message, and paths are separated by "；". A non-empty map always
 * fails the check.
 */
package kd.macc.pct.algox.calc.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;

@SuppressWarnings({ "unchecked", "restriction" })
public class PctNestCheckAction extends AbstractSingleCalcCheckAction {

	@Override
	protected void doCheck() {
		Map<Long, String> cycleErrorMap = (Map<Long, String>) getContext().getParams().get("cycleErrorMap");
		// An absent or empty map means no cycle was found, and the check passes untouched.
		if (cycleErrorMap == null || cycleErrorMap.isEmpty()) {
			return;
		}
		// 收集所有参与循环的项目Id和WBSId
		Set<Long> allIds = new HashSet<>();
		for (String pathStr : cycleErrorMap.values()) {
			String[] ids = pathStr.split(" -> ");
			for (String idStr : ids) {
				try {
					// Non-numeric segments are dropped from the lookup, but they still appear as
					// raw text in the message below.
					allIds.add(Long.parseLong(idStr.trim()));
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
		// 查询WBS编号和名称
		Map<Long, String> numberMap = new HashMap<>();
		Map<Long, String> nameMap = new HashMap<>();
		if (!allIds.isEmpty()) {
			QFilter wbsFilter = new QFilter("id", "in", allIds);
			try (DataSet ds = QueryServiceHelper.queryDataSet("PctNestCheck_wbs", "bd_wbs",
					"id,number,name", new QFilter[] { wbsFilter }, null)) {
				while (ds.hasNext()) {
					Row row = ds.next();
					numberMap.put(row.getLong("id"), row.getString("number"));
					nameMap.put(row.getLong("id"), row.getString("name"));
				}
			}
			// 查询项目编号和名称
			Set<Long> remainIds = new HashSet<>(allIds);
			// The WBS lookup takes priority: an id found in bd_wbs is never looked up in
			// bd_project.
			remainIds.removeAll(numberMap.keySet());
			if (!remainIds.isEmpty()) {
				QFilter projFilter = new QFilter("id", "in", remainIds);
				try (DataSet ds = QueryServiceHelper.queryDataSet("PctNestCheck_proj",
						"bd_project", "id,number,name", new QFilter[] { projFilter }, null)) {
					while (ds.hasNext()) {
						Row row = ds.next();
						numberMap.put(row.getLong("id"), row.getString("number"));
						nameMap.put(row.getLong("id"), row.getString("name"));
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String pathStr : cycleErrorMap.values()) {
			List<String> wbsDescList = new ArrayList<>();
			for (String idStr : pathStr.split(" -> ")) {
				try {
					Long id = Long.parseLong(idStr.trim());
					// An id found in neither table shows the id itself as the number and an empty
					// name. Project entries also get the WBS label. Example: path "1 -> 2" with
					// WBS 1 being W1/A and id 2 unknown gives WBS"W1 A"、WBS"2 ".
					String number = numberMap.getOrDefault(id, String.valueOf(id));
					String name = nameMap.getOrDefault(id, "");
					wbsDescList.add("WBS\"" + number + " " + name + "\"");
				} catch (NumberFormatException e) {
					wbsDescList.add("WBS\"" + idStr + "\"");
				}
			}
			if (sb.length() > 0) {
				sb.append("；");
			}
			sb.append(String.join("、", wbsDescList)).append(ResManager.loadKDString("存在循环，请检查费用结转规则",
					"PctNestCheckAction_0", "macc-pct"));
		}
		this.getSingleCheckContext().setPass(false);
		this.getSingleCheckContext().setCheckResult(sb.toString());
	}

}
